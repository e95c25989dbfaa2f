/*
 * Lays out and draws one of two lists, built on TextBlock's wrapping. The first constructor makes
 * a numbered list whose rows pair a description with a right-aligned number. The second builds,
 * for each type code, a picture of a Building drawn over a background image and a text with its
 * name, explanation and points. Neither constructor measures against the component's width.
 * refresh() must run after width is set, and paint() draws nothing until it has. reset() drops the
 * arrays so the images and strings can be collected.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pl.calmetix.pyton.MainMidlet;

/** Komponent wyświetlający numerowaną listę wpisów z liczbami (tryb 1) albo legendę pokarmów z obrazkami i opisami (tryb 2). */
public final class FoodLegend extends TextBlock {
	/** Liczba identyfikująca typ (tryb działania) aktualnej instancji. */
	private int mode;

	/**
	 * Used only in the first mode. It is null when absent or empty, which makes refresh and paint
	 * skip it.
	 */
	private String title;

	private Image[] images;

	/**
	 * In the first mode, [0] is the numbered, possibly shortened text built by refresh, and [1] is
	 * the number as a string. In the second mode, each entry holds the wrapped lines of its
	 * description.
	 */
	private String[][] rows;
	private String[] descriptions;
	/**
	 * In the first mode, the pixel width of each number string. In the second mode, the top y of
	 * each entry, set by refresh.
	 */
	private int[] offsets;
	/**
	 * In the first mode, the width of the widest number string. In the second mode, the image
	 * width plus a 5 px gap, which is the x where text starts.
	 */
	private int columnWidth;

	/** Flaga wskazująca, czy refresh() przygotował już dane do rysowania w paint(). */
	private boolean laidOut;

	public FoodLegend(String title, Vector rows) {
		super(BitmapFont.defaultFont);

		mode = 1;
		this.title = (title == null || title.length() == 0) ? null : title;
		this.rows = new String[rows.size()][2];
		descriptions = new String[this.rows.length];
		offsets = new int[this.rows.length];
		// Starting at Integer.MIN_VALUE lets the first measured number set the maximum.
		columnWidth = Integer.MIN_VALUE;

		for (int i = 0; i < rows.size(); i++) {
			// Each element must be an Object[] holding a description String or null at index 0 and
			// a Long at index 1; other types fail the casts.
			Object[] elements = (Object[]) rows.elementAt(i);

			this.rows[i][1] = ((Long) elements[1]).toString();
			descriptions[i] = (elements[0] == null) ? "" : (String)elements[0];

			offsets[i] = font.stringWidth(this.rows[i][1]);

			if (offsets[i] > columnWidth)
				columnWidth = offsets[i];
		}
	}

	public FoodLegend(Vector types) {
		super(BitmapFont.defaultFont);

		mode = 2;

		// Without a list, the twelve default type codes are shown in this order.
		if (types == null) {
			types = new Vector(3 * 4);

			types.addElement(new Integer(80));
			types.addElement(new Integer(83));
			types.addElement(new Integer(84));
			types.addElement(new Integer(87));
			types.addElement(new Integer(88));
			types.addElement(new Integer(82));
			types.addElement(new Integer(81));
			types.addElement(new Integer(86));
			types.addElement(new Integer(89));
			types.addElement(new Integer(90));
			types.addElement(new Integer(91));
			types.addElement(new Integer(85));
		}

		this.images = new Image[types.size()];
		this.rows = new String[images.length][];
		this.descriptions = new String[images.length];
		this.offsets = new int[images.length];

		// Loaded once, before any Building below is drawn.
		Tile.loadImages();

		for (int i = 0; i < images.length; i++) {
			int type = ((Integer)types.elementAt(i)).intValue();

			Building bld = new Building(type, 1, 1);
			bld.damaged = true;

			Image grass = MainMidlet.loadPngImage("hb");
			Image img = Image.createImage(grass.getWidth(), grass.getHeight());

			Graphics g = img.getGraphics();
			g.drawImage(grass, 0, 0, Graphics.TOP | Graphics.LEFT);

			int x = bld.col, y = bld.row;

			// The building is moved to cell 1,1 to be drawn into the picture, then moved back to
			// its own cell.
			bld.moveTo(1, 1 ,null);
			bld.draw(g);
			bld.moveTo(x, y, null);

			images[i] = img;

			StringBuffer result = new StringBuffer(300);

			switch (type) {
				case 83:
					result.append("Gwiazdka\n" +
						"Znacznie zwiększa liczbę punktów.");
					break;
				case 80:
					result.append("Jabłko\n" +
						"Po jego zjedzeniu Twój wąż wydłuży się o jedno pole. Jabłko zmniejsza też głód (tylko podczas gry na czas).");
					break;
				case 84:
					result.append("Zgniłe jabłko\n" +
						"Zmniejsza liczbę punktów, więc najlepiej go unikać.");
					break;
				case 87:
					result.append("Uśmiech\n" +
						"Zwiększa mnożnik punktów o 1. Pamiętaj: punkty uzyskane po zjedzeniu pokarmu ZAWSZE mnożą się przez mnożnik. Dopilnuj, aby mnożnik był jak najwyższy, a w mgnieniu oka osiągniesz szczyt rankingu!");
					break;
				case 88:
					result.append("Smutek\n" +
						"Zmniejsza mnożnik punktów o 1. Lepiej nie go zjadaj, bo będziesz dostawać mniej punktów :(");
					break;
				case 86:
					result.append("Przyspieszenie\n" +
						"Zwiększa prędkość węża. Im szybciej tym trudniej, więc raczej unikaj tego pokarmu.");
					break;
				case 82:
					result.append("Skrócenie\n" +
						"Skraca węża o kilka pól. Dzięki temu łatwiej jest poruszać się nim planszy.");
					break;
				case 81:
					result.append("Super wzrost\n" +
						"Znacznie wydłuża węża, ale też daje dużo punktów. Coś za coś...");
					break;
				case 89:
					result.append("Zegar\n" +
						"Zwiększa dostępny czas podczas gry na czas (jeśli czas się skończy, wąż zdechnie).");
					break;
				case 90:
					result.append("Serce\n" +
						"Dostajesz możliwość zwiększenia liczby żyć węża. Jeżeli wąż straci wszystkie życia to koniec, więc czatuj na serce i zgarnij je jak tylko się pojawi!");
					break;
				case 91:
					result.append("Czacha\n" +
						"Unikaj jej jak ognia! Czacha to natychmiastowa śmierć!");
					break;
				case 85:
					result.append("Wrota\n" +
						"(dostępne tylko w grze na czas) Gdy głód spadnie do zera, pojawią się wrota, które prowadzą na nowy poziom. Po trafieniu na wrota zwiększa się też o 1 mnożnik punktów.");
					break;
			}

			// Every entry ends with the Building's cost; a type missing from the switch gets only
			// this line.
			result.append("\nPunkty za zjedzenie: ").append(bld.cost);
			// Unloaded once drawn, since only the picture and the text are kept.
			bld.unload();
			bld = null;

			this.descriptions[i] = result.toString(); 
		}
	}

	public final void refresh() {
		switch (mode) {
			case 1: {
				if (title != null)
					wrapText(width, title);

				// Leaves room for the 2 px left margin, the 10 px right margin of the number
				// column and a 10 px gap. For example, a width of 176 and a widest number of 30
				// leave 124 px.
				int descWidth = width - columnWidth - 2 - 10 - 10;

				for(int i = 0; i < rows.length; i++) {
					StringBuffer newDesc = new StringBuffer(50);

					newDesc.append(i + 1).append(". ");

					int numberWidth = font.stringWidth(newDesc.toString());

					// Rows that do not fit keep their start and end and get "..." in the middle.
					if (numberWidth + font.stringWidth(descriptions[i]) > descWidth) {
						int shortenedWidth = numberWidth + font.stringWidth("...");

						int start = 0;
						int end = descriptions[i].length() - 1;

						int direction = 0;

						// Skraca opis od środka, na zmianę biorąc znaki z początku i z końca
						try {
							// Characters are taken alternately from the start and from the end
							// until the next one would overflow. With room for four characters,
							// "abcdefgh" takes a, h, b, g and becomes "ab...gh".
							while(start < end) {
								direction = (direction == 0) ? 1 : 0;
								int incr;
								
								if (direction != 0) {
									incr = font.charWidth(descriptions[i].charAt(start));
									
									if (shortenedWidth + incr > descWidth)
										break;

									start++;
								} else {
									incr = font.charWidth(descriptions[i].charAt(end));

									if (shortenedWidth + incr > descWidth)
										break;

									end--;
								}

								shortenedWidth += incr;
							}

							newDesc.append(descriptions[i].substring(0, start));
							newDesc.append("...");
							newDesc.append(descriptions[i].substring(end + 1, descriptions[i].length()));
						} catch (Exception e) {
						}
					} else
						newDesc.append(descriptions[i]);

					rows[i][0] = newDesc.toString();
				}

				// Each row adds one line below the title lines that wrapText measured.
				height += font.glyphHeight * rows.length;
				laidOut = true;

				break;
			}
			case 2: {
				int oldWidth = width;

				// The text column is narrowed by the picture column while wrapping. wrapText also
				// overwrites width, so the old value is restored after the loop.
				width -= (columnWidth = images[0].getWidth() + 5);

				int yOffs = 0;

				for(int i = 0; i < rows.length; i++) {
					wrapText(width, descriptions[i]);

					// Each entry is one line taller than its wrapped text and at least as tall as
					// its picture. Three lines of 12 px give 48, which beats a 40 px picture.
					int newHeight = height + font.glyphHeight;

					if (newHeight < images[i].getHeight())
						newHeight = images[i].getHeight();

					// The wrapped lines move into the entry, and lines is cleared because paint in
					// this mode draws only from rows.
					rows[i] = lines;
					lines = null;

					offsets[i] = yOffs;

					yOffs += newHeight;
				}

				width = oldWidth;
				// Total height is the sum of the entry heights.
				height = yOffs;
				laidOut = true;
				
				break;
			}
		}
	}

	public final synchronized void paint(Graphics g) {
		if (!laidOut)
			return;
		
		switch(mode) {
			case 1: {
				int yOffs = 0;

				if (title != null) {
					for(int i = 0; i < lines.length; i++) {
						font.drawString(g, lines[i], 2, yOffs);

						yOffs += font.glyphHeight;
					}
				}

				for(int i = 0; i < rows.length; i++) {
					font.drawString(g, rows[i][0], 2, yOffs);
					// The number is placed so that its right edge sits 10 px from the right side.
					font.drawString(g, rows[i][1], width - 10 - offsets[i], yOffs);

					yOffs += font.glyphHeight;
				}

				break;
			}
			case 2: {
				for(int i = 0; i < images.length; i++) {
					int yOffs = offsets[i];

					// The picture goes at the left, and the text lines start at columnWidth from
					// the entry's top.
					g.drawImage(images[i], 0, yOffs, Graphics.TOP | Graphics.LEFT);

					for(int j = 0; j < rows[i].length; j++) {
						font.drawString(g, rows[i][j], columnWidth, yOffs);

						yOffs += font.glyphHeight;
					}
				}

				break;
			}
		}
	}

	/**
	 * Clears every array element before dropping the arrays themselves.
	 */
	public final synchronized void reset() {
		super.reset();

		title = null;
		offsets = null;

		if (images != null) {
			for(int i = 0; i < images.length; i++)
				images[i] = null;

			images = null;
		}

		if (rows != null) {
			for(int i = 0; i < rows.length; i++) {
				for(int j = 0; j < rows[i].length; j++)
					rows[i][j] = null;

				rows[i] = null;
			}

			rows = null;
		}

		if (descriptions != null) {
			for(int i = 0; i < descriptions.length; i++)
				descriptions[i] = null;

			descriptions = null;
		}
	}
}

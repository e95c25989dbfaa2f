/*
 * Draws text from one image strip that holds every glyph side by side. Each glyph is as wide as
 * its entry in the advance table and as tall as the whole image. A character is first mapped to a
 * glyph index. That index picks the glyph's advance for measuring and, through the running sum of
 * advances, its left edge in the strip for drawing. Each glyph is drawn by clipping to its cell
 * and drawing the whole strip shifted left. The caller's clip is saved in a shared array and
 * restored after every glyph, so the drawing methods are synchronized.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pl.calmetix.pyton.MainMidlet;

/**
 * Czcionka bitmapowa: rysuje znaki wycinane z jednego obrazka z glifami
 * (znaki ASCII od spacji do '~' oraz polskie litery).
 */
public final class BitmapFont {

	private Image image;
	private int[] advances;
	/**
	 * Left x of each glyph in the strip: the sum of the advances of all glyphs before it.
	 */
	private int[] baseAdvances;
	private int spaceWidth;
	public int glyphHeight;
	/**
	 * Scratch copy of the caller's clip rectangle, reused by every draw call.
	 */
	private int[] clip = new int[4];

	private static BitmapFont regularFont = new BitmapFont(MainMidlet.loadPngImage("fB"), new int[] {
		3, 7, 7, 7, 11, 11, 3, 5, 5, 7, 7, 4, 7, 3, 7, 7, 7, 7, 7, 7, 7, 7, 7,
		7, 7, 3, 4, 8, 7, 8, 7, 12, 8, 8, 8, 8, 7, 7, 8, 8, 3, 7, 8, 8, 9, 8, 8,
		8, 9, 8, 7, 9, 8, 9, 9, 9, 9, 7, 4, 7, 4, 6, 8, 4, 7, 7, 7, 7, 7, 7, 7,
		7, 3, 4, 7, 3, 9, 7, 7, 7, 7, 6, 7, 7, 7, 7, 9, 7, 7, 6, 6, 3, 6, 8,
		7, 7, 7, 5, 7, 7, 7, 6, 6, 8, 8, 7, 8, 8, 8, 7, 7, 7
	});

	private static BitmapFont smallFont = new BitmapFont(MainMidlet.loadPngImage("fS"), new int[] {
		2, 5, 8, 6, 10, 8, 2, 4, 4, 6, 6, 3, 5, 2, 4, 5, 4, 5, 6, 7, 5, 5, 7, 5,
		5, 3, 3, 5, 6, 5, 6, 12, 7, 6, 6, 7, 6, 6, 7, 7, 4, 7, 6, 5, 9, 8, 8, 5,
		9, 6, 7, 8, 6, 6, 11, 8, 7, 7, 3, 4, 3, 6, 7, 3, 6, 5, 5, 5, 5, 5, 5, 5,
		3, 3, 5, 3, 8, 5, 5, 5, 5, 4, 5, 4, 5, 5, 8, 6, 6, 5, 4, 2, 4, 7, 6, 5,
		6, 4, 5, 5, 5, 5, 5, 7, 6, 6, 8, 8, 8, 7, 7, 7
	});

	public static BitmapFont defaultFont = regularFont;

	private BitmapFont(Image img, int[] advs) {
		image = img;
		advances = advs;
		spaceWidth = 5;
		glyphHeight = image.getHeight();

		baseAdvances = new int[advances.length];
		baseAdvances[0] = 0;

		// Builds the running sums; for example, advances 3, 7, 7 give left edges 0, 3, 10.
		for (int i = 0; i < advances.length - 1; i++)
			baseAdvances[i + 1] = baseAdvances[i] + advances[i];
	}

	/** Zwraca szerokość znaku; nieznane znaki mają szerokość 0. */
	public final int charWidth(int c) {
		int i;

		// Space maps to -1 and gets the fixed space width. Unmapped characters get
		// Integer.MIN_VALUE, fall to the last branch and have width 0.
		if ((i = glyphIndex(c)) == -1)
			return spaceWidth;
		else if (i >= 0 && i <= 111)
			return advances[i];
		else
			return 0;
	}
	
	/** Zwraca szerokość całego napisu. */
	public final int stringWidth(String str) {
		int width = 0;
		int len = str.length();

		for (int i = 0; i < len; i++)
			width += charWidth(str.charAt(i));

		return width;
	}

	/** Indeks glifu dla znaku: -1 to spacja, Integer.MIN_VALUE to znak nieobsługiwany. */
	private static int glyphIndex(int c) {
		// The code points listed here take indices 94 to 111, directly after the ASCII glyphs.
		if (c > 126) {
			switch (c) {
			case 261:
				return 94;
			case 263:
				return 95;
			case 281:
				return 96;
			case 322:
				return 97;
			case 324:
				return 98;
			case 243:
				return 99;
			case 347:
				return 100;
			case 378:
				return 101;
			case 380:
				return 102;
			case 260:
				return 103;
			case 262:
				return 104;
			case 280:
				return 105;
			case 321:
				return 106;
			case 323:
				return 107;
			case 211:
				return 108;
			case 346:
				return 109;
			case 377:
				return 110;
			case 379:
				return 111;
			default:
				return Integer.MIN_VALUE;
			}
		} else {
			// Characters up to 126 are indexed from '!' as 0, so space becomes -1 and '~' becomes
			// 93. Anything below space ends up under -1 and is rejected.
			c -= 33;

			if (c >= -1 && c <= 111)
				return c;
			else
				return Integer.MIN_VALUE;
		}
	}

	public synchronized final void drawString(Graphics g, String text, int x,
			int y) {
		drawAligned(g, text, x, y, 0);
	}

	/** Rysuje napis; horiz 2 wyśrodkowuje go względem x, 1 wyrównuje do prawej. */
	public synchronized final void drawAligned(Graphics g, String text, int x, int y, int horiz) {
		if (text == null)
			return;

		clip[0] = g.getClipX();
		clip[1] = g.getClipY();
		clip[2] = g.getClipWidth();
		clip[3] = g.getClipHeight();

		int offset = 0;

		// horiz 2 shifts the text left by half its width, so a 41 px string gives offset -20.
		// horiz 1 shifts it by the full width, so the text ends at x. Other values draw from x.
		if (horiz == 2)
			offset = -(stringWidth(text) >> 1);
		else if (horiz == 1)
			offset = -stringWidth(text);

		for (int i = 0, len = text.length(); i < len; i++) {
			int id;

			// Unsupported characters are skipped without moving x, which matches their zero width
			// in stringWidth.
			if ((id = glyphIndex(text.charAt(i))) >= -1) {
				if (id == -1)
					x += spaceWidth;
				else {
					// clipRect intersects with the current clip. The caller's clip must therefore
					// be restored after each glyph, or later cells would intersect with earlier
					// ones and draw nothing.
					g.clipRect(x + offset, y, advances[id], glyphHeight);
					// Drawing the strip baseAdvances[id] pixels to the left puts glyph id exactly
					// in the clipped cell.
					g.drawImage(image, x + offset - baseAdvances[id], y, Graphics.TOP | Graphics.LEFT);

					x += advances[id];

					g.setClip(clip[0], clip[1], clip[2], clip[3]);
				}
			}
		}
	}
}

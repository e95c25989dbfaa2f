package unnamed;

import javax.microedition.lcdui.Image;

import pl.calmetix.pyton.MainMidlet;

/**
 * Efekt w grze: 0 unoszące się punkty za pokarm, 1 błysk na polu nowego pokarmu,
 * 2 dopełnianie paska czasu, 3 unosząca się premia przy pasku czasu.
 */
public final class FloatingText {
	public static Image[][] textImages;

	private static final int[] RISE = {0, 2, 4, 6, 8, 10, 12, 14, 16, 18, 20, 22, 24};

	public final int kind;
	public int x, y;
	public int frame, frame2;
	public int[] offsets;
	public Image[] images;
	public Object value;
	public BitmapFont font;
	public boolean done;

	public FloatingText(int kind, int x, int y, Object value) {
		this.kind = kind;
		this.x = x;
		this.y = y;
		this.value = value;

		switch (kind) {
		case 0:
			font = BitmapFont.defaultFont;
			offsets = RISE;
			break;
		case 1: // pole planszy na współrzędne ekranu
			this.x = MainMidlet.gameState.boardX + x * 9;
			this.y = MainMidlet.gameState.boardY + y * 9;
			images = textImages[0];
			break;
		case 2: // pasek rośnie o brakującą szerokość
			images = textImages[1];
			offsets = new int[8];
			for (int i = 0; i < offsets.length; i++)
				offsets[i] = x * (i + 1) / offsets.length;
			break;
		case 3:
			offsets = RISE;
			break;
		}
	}

	/** Zwalnia zasoby efektu. */
	public final void recycle() {
		done = true;
		value = null;
		images = null;
		offsets = null;
		font = null;
	}
}

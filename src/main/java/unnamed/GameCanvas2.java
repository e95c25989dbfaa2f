package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pl.calmetix.pyton.MainMidlet;

/**
 * Pełnoekranowe płótno pokazujące postęp wgrywania oraz wczytujące piksele obrazków.
 */
public final class GameCanvas2 extends Canvas {
	private int progress;

	public int screenWidth, screenHeight, offset;

	public int imageWidth, imageHeight;
	public int[] bitmapPixels, maskPixels, alternatePixels;

	public long startTime;

	public int delta;

	/**
	 * Creates a new instance of GameCanvas2
	 */
	public GameCanvas2() {
		setFullScreenMode(true);
	}

	protected final void paint(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, getWidth(), getHeight());

		g.setColor(0xd6f0a3);
		g.drawString(new StringBuffer("Wgrywam...").append(progress).append(" %").toString(), getWidth() >> 1, getHeight() >> 1, Graphics.BASELINE | Graphics.HCENTER);
	}

	public final void setProgress(int prog) {
		progress = prog;

		repaint(0, (getHeight() >> 1) - 20, getWidth(), 40);
	}

	public final void loadImages() {
		screenWidth = GameView.screenWidth;
		screenHeight = GameView.screenHeight;
		offset = 0;

		Image img1 = MainMidlet.loadPngImage("lg");
		bitmapPixels = new int[(imageWidth = img1.getWidth()) * (imageHeight = img1.getHeight())];
		img1.getRGB(bitmapPixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);

		Image img3 = MainMidlet.loadPngImage("lw");
		alternatePixels = new int[bitmapPixels.length];
		img3.getRGB(alternatePixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);

		Image img2 = MainMidlet.loadPngImage("lgm");
		maskPixels = new int[bitmapPixels.length];
		img2.getRGB(maskPixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
	}
}

/*
 * Full-screen canvas that shows "Wgrywam..." with a percentage on black. It also reads the pixels
 * of three images into public arrays for use elsewhere. setProgress stores the value and repaints
 * only a 40 px band around the vertical centre, where the text baseline sits.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pl.calmetix.pyton.MainMidlet;

/**
 * Pełnoekranowe płótno pokazujące postęp wgrywania oraz wczytujące piksele obrazków.
 */
public final class LoadingScreen extends Canvas {
	private int progress;

	public int screenWidth, screenHeight, phase;

	public int imageWidth, imageHeight;
	public int[] bitmapPixels, maskPixels, alternatePixels;

	public long startTime;

	public int fadeLevel;

	/**
	 * Creates a new instance of LoadingScreen
	 */
	public LoadingScreen() {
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
		phase = 0;

		Image logo = MainMidlet.loadPngImage("lg");
		// Both dimensions come from this first image. The other two images are read with the same
		// size, so each must be at least that large or getRGB throws.
		bitmapPixels = new int[(imageWidth = logo.getWidth()) * (imageHeight = logo.getHeight())];
		logo.getRGB(bitmapPixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);

		Image target = MainMidlet.loadPngImage("lw");
		alternatePixels = new int[bitmapPixels.length];
		target.getRGB(alternatePixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);

		Image mask = MainMidlet.loadPngImage("lgm");
		maskPixels = new int[bitmapPixels.length];
		mask.getRGB(maskPixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
	}
}

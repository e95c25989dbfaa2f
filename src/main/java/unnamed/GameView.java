/*
 * Drives a full-screen canvas from one render thread and routes key and pointer input to whichever
 * view the shared state selects: a scene (0), a centered menu panel (1), a text box shown in place
 * of the canvas (2), a spinner (3) or a loading-screen fade (4). The private constructor builds a
 * checkerboard tile and starts the thread, which parks while hidden until showNotify wakes it,
 * then paces frames about 30 ms apart and calls renderFrame then flushGraphics. The show methods
 * create menus and switch state; hideMenu returns to the scene. keyLock and dragLock drop
 * overlapping input callbacks, and state changes go through the canvas monitor. In steering mode,
 * direction keys and pointer hits are queued in pendingKeys instead of being handled here.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.GameCanvas;

import pl.calmetix.pyton.MainMidlet;

public final class GameView extends GameCanvas implements Runnable, CommandListener
{
	/**
	 * Single-option label set used by showMenuTitle.
	 */
	public static final String[] okLabels = new String[] { "OK" };

	/**
	 * Set by the render loop on every frame; waitForFrame polls it for a change.
	 */
	public static long lastFrameTime = System.currentTimeMillis();

	/**
	 * Milliseconds since the previous frame, clamped to 30 when the loop had to sleep.
	 */
	public static long frameDelta;

	/**
	 * When true, keyPressed and keyRepeated drop input; pointer callbacks do not check it.
	 */
	public static boolean inputLocked = false;

	public static boolean limitFrameRate = true;

	/**
	 * State saved by showTextBox and restored by commandAction when the text box closes.
	 */
	private int previousState;

	/**
	 * View selector: 0 scene, 1 menu, 2 text box, 3 spinner, 4 loading screen; renderFrame,
	 * keyPressed and dispatchAction all switch on it.
	 */
	private static int state;

	private Command okCommand;

	private boolean running;

	private Component scene;

	private ImageTextPanel menu;

	/**
	 * Cleared on press, release, show and hide; set by keyRepeated so only the first repeat passes
	 * without the 100 ms check.
	 */
	private boolean keyDown;

	private long lastKeyTime;

	/**
	 * When set, mapped direction keys and pointer hits are queued in pendingKeys and bypass the
	 * scene and menu.
	 */
	public static boolean steeringEnabled;

	/**
	 * True once a drag passed the 30 px threshold; suppresses the tap action on release.
	 */
	private static boolean dragged;

	private static int lastY;

	/**
	 * Press and last pointer positions; set to Integer.MIN_VALUE on release, which pointerDragged
	 * treats as no press recorded.
	 */
	private static int pressY;

	private static int lastX;

	private static int pressX;

	/**
	 * Must be assigned before showTextBox, commandAction, setScene or showTransition use it.
	 */
	public static Display display;

	private TextBox textBox;

	private Image tileImage;

	private static GameView instance;

	private GameView()
	{
		// Passing false keeps key events flowing to keyPressed instead of suppressing the game
		// keys.
		super(false);
		setFullScreenMode(true);
		MessageDispatcher.getInstance();
		// Screen size is cached once in statics; all layout and tiling below uses these values.
		screenWidth = getWidth();
		screenHeight = getHeight();
		dragLock = new Object();
		// Eight entries, one per spinner dot; the spinner rotates through them by index.
		spinnerColors = new int[] { 14086307, 12110220, 10990719, 8421986, 7170387, 5194556, 3942957, 0 };
		// 50x50 checkerboard of opaque and translucent black pixels
		int[] tilePixels = new int[2500];
		int rowAlternate = 0;
		int pixelIndex = 0;
		for (int y = 0; y < 50; y++)
		{
			// Each row flips the starting phase, so row 0 begins translucent and row 1 begins
			// opaque, giving a per-pixel checkerboard.
			rowAlternate = ( (rowAlternate == 0) ? 1 : 0);
			int cellAlternate = rowAlternate;
			for (int x = 0; x < 50; x++)
			{
				cellAlternate = ( (cellAlternate == 0) ? 1 : 0);
				if (cellAlternate != 0)
				{
					tilePixels[pixelIndex] = 0xff000000;
				}
				else
				{
					tilePixels[pixelIndex] = 0x6f000000;
				}
				pixelIndex++;
			}
		}
		// Alpha processing is on so the translucent pixels blend over what is underneath.
		tileImage = Image.createRGBImage(tilePixels, 50, 50, true);
		keyLock = new Object();
		pendingKeys = new Vector();
		running = false;
		// The thread starts now but parks in run until showNotify sets running.
		new Thread(this).start();
	}

	public static GameView getInstance()
	{
		// Lazy singleton without a lock, so the first call must not race with another thread.
		if (instance != null)
		{
			return instance;
		}
		instance = new GameView();
		return instance;
	}

	public final void drawBackground(Graphics g)
	{
		// Tiles start at the origin in 50 px steps; tiles on the last row or column may overhang
		// and are clipped.
		for (int pixelY = 0; pixelY < screenHeight; pixelY += 50)
		{
			for (int pixelX = 0; pixelX < screenWidth; pixelX += 50)
			{
				g.drawImage(tileImage, pixelX, pixelY, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	public final void showNotify()
	{
		// Resetting the timestamp keeps the hidden period out of the first frameDelta after
		// returning.
		lastFrameTime = System.currentTimeMillis();
		keyDown = false;
		if (running)
		{
			return;
		}
		running = true;
		// Wakes the render thread parked in run's wait on this same monitor.
		synchronized (this)
		{
			notifyAll();
		}
	}

	public final void hideNotify()
	{
		keyDown = false;
		// The render loop sees this on its next pass and parks.
		running = false;
	}

	public final synchronized ImageTextPanel showMenu(String[] optionTitles, String[] optionValues, Image[] optionIcons)
	{
		// Panel is the screen minus a tenth of the width and a fourteenth of the height; e.g.
		// 240x320 gives 216x298.
		menu = new ImageTextPanel(screenWidth - (screenWidth / 10), screenHeight - (screenHeight / 14), optionTitles, optionValues, optionIcons);
		// Subtraction binds tighter than the shift, so this is (screenWidth - width) / 2; for 240
		// and 216 that is 12.
		menu.x = screenWidth - menu.width >> 1;
		menu.y = screenHeight - menu.height >> 1;
		state = 1;
		// Only the tile is drawn here; the other show methods render the current frame first and
		// then the tile.
		drawBackground(getGraphics());
		return menu;
	}

	public final synchronized ImageTextPanel showMenuItems(FoodLegend foodLegend, String[] descriptions)
	{
		// Draws the current frame and the translucent tile over it before the panel appears.
		renderFrame(getGraphics());
		drawBackground(getGraphics());
		menu = new ImageTextPanel(screenWidth - (screenWidth / 10), screenHeight - (screenHeight / 14), foodLegend, descriptions);
		menu.x = screenWidth - menu.width >> 1;
		menu.y = screenHeight - menu.height >> 1;
		state = 1;
		return menu;
	}

	public final synchronized ImageTextPanel showMenuTitle(String title)
	{
		return showMenuWithImage(title, okLabels, null);
	}

	public final synchronized ImageTextPanel showMenuDelayed(String title, String[] optionLabels)
	{
		ImageTextPanel menu = showMenuWithImage(title, optionLabels, null);
		// The panel is built through showMenuWithImage and then given a delay of 500.
		menu.delay = 500;
		return menu;
	}

	public final synchronized ImageTextPanel showMenuPlain(String title, String[] optionLabels)
	{
		return showMenuWithImage(title, optionLabels, null);
	}

	public final synchronized ImageTextPanel showMenuWithImage(String title, String[] optionLabels, Image partImage)
	{
		renderFrame(getGraphics());
		drawBackground(getGraphics());
		menu = new ImageTextPanel(screenWidth - (screenWidth / 10), screenHeight - (screenHeight / 14), title, optionLabels, partImage);
		menu.x = screenWidth - menu.width >> 1;
		menu.y = screenHeight - menu.height >> 1;
		state = 1;
		return menu;
	}

	public final synchronized boolean isMenuShown()
	{
		return (state == 1);
	}

	/**
	 * Resets and drops the panel and returns to scene state; does nothing when no menu is open.
	 */
	public final synchronized void hideMenu()
	{
		if (menu != null)
		{
			menu.reset();
			menu = null;
			state = 0;
		}
	}

	/**
	 * Replaces this canvas on the display; state 2 makes renderFrame draw nothing and keyPressed
	 * ignore keys.
	 */
	public final synchronized void showTextBox(String title, String text, int maxSize, int constraints)
	{
		textBox = new TextBox(title, text, maxSize, constraints);
		okCommand = new Command("OK", Command.OK, 0);
		textBox.addCommand(okCommand);
		// Any command other than okCommand, including this one, reaches the handler as not OK.
		textBox.addCommand(new Command("Anuluj", Command.CANCEL, 1));
		textBox.setCommandListener(this);
		display.setCurrent(textBox);
		previousState = state;
		state = 2;
	}

	public final synchronized void commandAction(Command c, Displayable d)
	{
		// Text is read before the box is dropped; it is null if no box exists.
		String textContent = (textBox == null) ? null : textBox.getString();
		boolean isOk = c == okCommand;
		textBox = null;
		okCommand = null;
		// Putting the canvas back on the display triggers showNotify, which restarts rendering.
		display.setCurrent(instance);
		int savedState = state;
		state = previousState;
		// Only a command arriving in text-box state is forwarded to the midlet.
		switch (savedState)
		{
			case 2:
				MainMidlet.instance.handleTextInput(isOk, textContent);
				break;

		}
	}

	/**
	 * Horizontal swipe (4 or 5) held in menu state until the release action 6 delivers it; 1 means
	 * none pending.
	 */
	private int pendingAction = 1;

	private int[] spinnerColors;

	/**
	 * Advances 5 per frame and wraps at 80, so the color index shifts every two frames.
	 */
	private int spinnerPhase = 0;

	private Object keyLock;

	private boolean keyBusy;

	/**
	 * Queue of KeyEvent objects guarded by its own monitor; an event is skipped when it repeats
	 * the last queued code.
	 */
	public static Vector pendingKeys;

	private Object dragLock;

	private boolean dragBusy;

	/**
	 * Synchronized on the canvas, so show methods and input handling cannot change state
	 * mid-frame.
	 */
	private synchronized void renderFrame(Graphics g)
	{
		try
		{
			// The clip is reset each frame because earlier drawing may have changed it.
			g.setClip(0, 0, screenWidth, screenHeight);
			Thread.yield();
			switch (state)
			{
				case 0:
					// layout may switch state, for example by opening a menu; the scene is then
					// not drawn and the next frame draws the new view.
					scene.layout();
					if (state != 0)
					{
						break;
					}
					scene.render(g);
					return;

				case 1:
					// On the first frame of a menu, the scene and tile are repainted once
					// underneath; afterwards only the panel is redrawn.
					if (menu.ready)
					{
						try
						{
							if (scene != null)
							{
								scene.render(g);
							}
							drawBackground(g);
						}
						catch (Exception e)
						{
						}
						menu.ready = false;
					}
					menu.layout();
					menu.render(g);
					return;

				// The text box owns the display, so nothing is drawn.
				case 2:
					break;

				case 3:
				{
					// Spinner origin is the horizontal center, 21 px above the bottom edge.
					g.translate((screenWidth >> 1), screenHeight - 21);
					spinnerPhase += 5;
					// With 8 colors the wrap is at 80; since the phase moves in steps of 5,
					// equality always hits it.
					if (spinnerPhase == spinnerColors.length * 10)
					{
						spinnerPhase = 0;
					}
					int phaseStep = spinnerPhase / 10;
					int colorCount = spinnerColors.length;
					// Dot k gets color (phaseStep + k) % 8; with phaseStep 3, dot 1 uses index 4
					// and dot 8 uses index 3.
					g.setColor(spinnerColors[( (phaseStep + 1) % colorCount)]);
					g.fillRoundRect(0, -10, 7, 7, 7, 7);
					g.setColor(spinnerColors[( (phaseStep + 2) % colorCount)]);
					g.fillRoundRect(7, -7, 7, 7, 7, 7);
					g.setColor(spinnerColors[( (phaseStep + 3) % colorCount)]);
					g.fillRoundRect(10, 0, 7, 7, 7, 7);
					g.setColor(spinnerColors[( (phaseStep + 4) % colorCount)]);
					g.fillRoundRect(7, 7, 7, 7, 7, 7);
					g.setColor(spinnerColors[( (phaseStep + 5) % colorCount)]);
					g.fillRoundRect(0, 10, 7, 7, 7, 7);
					g.setColor(spinnerColors[( (phaseStep + 6) % colorCount)]);
					g.fillRoundRect(-7, 7, 7, 7, 7, 7);
					g.setColor(spinnerColors[( (phaseStep + 7) % colorCount)]);
					g.fillRoundRect(-10, 0, 7, 7, 7, 7);
					g.setColor(spinnerColors[( (phaseStep + 8) % colorCount)]);
					g.fillRoundRect(-7, -7, 7, 7, 7, 7);
					// Undoes the translation so the next frame starts at the origin.
					g.translate(-(screenWidth >> 1), -(screenHeight - 21));
					return;
				}

				case 4:
				{
					// loading screen: show image, fade pixels in, hold, then hand over
					LoadingScreen loading = MainMidlet.loadingScreen;
					switch (loading.phase)
					{
						// First frame: black screen with the image centered, then a 1 s hold is
						// timed from here.
						case 0:
							loading.phase = 1;
							g.setColor(0);
							g.fillRect(0, 0, loading.screenWidth, loading.screenHeight);
							g.drawRGB(loading.bitmapPixels, 0, loading.imageWidth, loading.screenWidth - loading.imageWidth >> 1, loading.screenHeight - loading.imageHeight >> 1, loading.imageWidth, loading.imageHeight, true);
							loading.startTime = System.currentTimeMillis();
							return;

						case 1:
							if (System.currentTimeMillis() - loading.startTime > 1000L)
							{
								loading.phase = 2;
							}
							return;

						case 2:
							// Each frame raises the threshold by 13 and swaps in every pixel whose
							// mask low byte is at or below it; from 0 it first reaches 255 or more
							// on the 20th frame (260).
							loading.fadeLevel += 13;
							for (int i = 0; i < loading.bitmapPixels.length; i++)
							{
								if ( (loading.maskPixels[i] & 0xff) <= loading.fadeLevel)
								{
									loading.bitmapPixels[i] = loading.alternatePixels[i];
								}
							}
							g.setColor(0);
							g.fillRect(0, 0, loading.screenWidth, loading.screenHeight);
							g.drawRGB(loading.bitmapPixels, 0, loading.imageWidth, loading.screenWidth - loading.imageWidth >> 1, loading.screenHeight - loading.imageHeight >> 1, loading.imageWidth, loading.imageHeight, true);
							if (loading.fadeLevel >= 255)
							{
								loading.phase = 3;
								loading.startTime = System.currentTimeMillis();
							}
							return;

						case 3:
							// After a 2 s hold the pixel arrays are dropped and collected before
							// the midlet is asked for the next state.
							if (System.currentTimeMillis() - loading.startTime > 2000L)
							{
								loading.phase = 4;
								loading.maskPixels = null;
								loading.alternatePixels = null;
								loading.bitmapPixels = null;
								System.gc();
								try
								{
									Thread.sleep(100L);
								}
								catch (InterruptedException ie)
								{
								}
								MainMidlet.instance.requestForState();
							}
							return;

					}
					return;
				}

			}
		}
		catch (Exception e)
		{
			// A failed draw may leave a translation behind; undoing it keeps later frames aligned.
			g.translate( -g.getTranslateX(), -g.getTranslateY());
			g.setClip(0, 0, screenWidth, screenHeight);
		}
	}

	public final synchronized void setScene(Component newScene)
	{
		scene = newScene;
		// Only the spinner state gives way to the new scene; a menu or loading screen stays in
		// front.
		if (state == 3)
		{
			state = 0;
		}
		if (!isShown())
		{
			display.setCurrent(this);
		}
		return;
	}

	public final void keyRepeated(int keyCode)
	{
		if (inputLocked)
		{
			return;
		}
		long currentTime = System.currentTimeMillis();
		// The first repeat passes at once; after that one repeat per 100 ms, e.g. repeats at 0,
		// 40, 80 and 120 ms fire at 0 and 120.
		if ( (!keyDown) || (currentTime - lastKeyTime >= 100L))
		{
			lastKeyTime = currentTime;
			keyPressed(keyCode);
		}
		keyDown = true;
	}

	public final void keyReleased(int keyCode)
	{
		keyDown = false;
	}

	public final void keyPressed(int keyCode)
	{
		if (inputLocked)
		{
			return;
		}
		if (!isShown())
		{
			return;
		}
		// Only the mapped direction codes -1 to -4 are diverted; any other key falls through to
		// normal handling.
		if (steeringEnabled)
		{
			int mappedKey = MainMidlet.mapKey(keyCode);
			switch (mappedKey)
			{
				case -1:
				case -2:
				case -3:
				case -4:
					// queue direction keys, skipping a repeat of the last queued one
					synchronized (pendingKeys)
					{
						if (pendingKeys.size() > 0)
						{
							KeyEvent lastEvent = (KeyEvent) pendingKeys.elementAt(pendingKeys.size() - 1);
							if (lastEvent.keyCode != mappedKey)
							{
								pendingKeys.addElement(new KeyEvent(mappedKey, System.currentTimeMillis()));
							}
						}
						else
						{
							pendingKeys.addElement(new KeyEvent(mappedKey, System.currentTimeMillis()));
						}
					}
					return;

			}
		}
		// A press that arrives while another is still being handled is dropped, not queued.
		synchronized (keyLock)
		{
			if (keyBusy)
			{
				return;
			}
			keyBusy = true;
		}
		try
		{
			synchronized (this)
			{
				switch (state)
				{
					case 0:
						// The midlet sees the key first; the scene gets it only if that handler
						// left the state at 0.
						MainMidlet.instance.handleKey(keyCode);
						if (state == 0)
						{
							try
							{
								try
								{
									scene.keyPressed(keyCode);
								}
								catch (Exception e)
								{
								}
							}
							catch (Exception e)
							{
							}
						}
						break;

					case 1:
					{
						// The menu receives the mapped key code, not the raw one.
						int menuKey = MainMidlet.mapKey(keyCode);
						menu.keyPressed(menuKey);
						break;
					}

				}
			}
		}
		finally
		{
			// Cleared in finally so an exception in a handler cannot block all later keys.
			synchronized (keyLock)
			{
				keyBusy = false;
			}
		}
	}

	/**
	 * Blocks the caller until the render loop has stamped one new frame, polling every 10 ms;
	 * while the loop is parked it keeps waiting.
	 */
	public static void waitForFrame()
	{
		long currentFrameTime = lastFrameTime;
		while (lastFrameTime == currentFrameTime)
		{
			Thread.yield();
			try
			{
				Thread.sleep(10L);
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	public final void run()
	{
		try
		{
			// One Graphics object is reused for every frame.
			Graphics g = getGraphics();
			while (true)
			{
				if (!running)
				{
					synchronized (this)
					{
						try
						{
							// Rechecked under the monitor so a showNotify that ran since the first
							// check is not missed.
							if (!running)
							{
								wait();
							}
						}
						catch (InterruptedException ie)
						{
						}
					}
					continue;
				}
				long currentTime = System.currentTimeMillis();
				frameDelta = currentTime - lastFrameTime;
				// Pacing on a 30 ms grid: 12 ms after the last frame the loop sleeps 18 ms,
				// advances the stamp by exactly 30 and reports a delta of 30; a slow frame just
				// takes the current time.
				if ( (frameDelta < 30L) && (limitFrameRate))
				{
					try
					{
						Thread.sleep(30L - frameDelta);
					}
					catch (InterruptedException ie)
					{
					}
					lastFrameTime += 30L;
					frameDelta = 30L;
				}
				else
				{
					lastFrameTime = currentTime;
				}
				renderFrame(g);
				// Copies the off-screen buffer to the display after each frame.
				flushGraphics();
			}
		}
		catch (Exception e)
		{
		}
	}

	public final void pointerPressed(int x, int y)
	{
		if (!isShown())
		{
			return;
		}
		if (steeringEnabled)
		{
			// hitTest returns Integer.MIN_VALUE when the point hits no control; other values are
			// direction codes queued like keys.
			int mappedKey = MainMidlet.gameState.hitTest(x, y);
			if (mappedKey != Integer.MIN_VALUE)
			{
				synchronized (pendingKeys)
				{
					if (pendingKeys.size() > 0)
					{
						KeyEvent lastEvent = (KeyEvent) pendingKeys.elementAt(pendingKeys.size() - 1);
						if (lastEvent.keyCode != mappedKey)
						{
							pendingKeys.addElement(new KeyEvent(mappedKey, System.currentTimeMillis()));
						}
					}
					else
					{
						pendingKeys.addElement(new KeyEvent(mappedKey, System.currentTimeMillis()));
					}
				}
				// Direction code -k sets blockTimers[k - 1] to 200, e.g. -3 sets index 2.
				switch (mappedKey)
				{
					case -1:
						MainMidlet.gameState.blockTimers[0] = 200;
						return;

					case -2:
						MainMidlet.gameState.blockTimers[1] = 200;
						return;

					case -3:
						MainMidlet.gameState.blockTimers[2] = 200;
						break;

					case -4:
						MainMidlet.gameState.blockTimers[3] = 200;
						break;

				}
				return;
			}
		}
		synchronized (this)
		{
			// The press point is recorded only when no drag is in progress.
			if (!dragged)
			{
				lastX = x;
				pressX = x;
				lastY = y;
				pressY = y;
			}
		}
	}

	public final void pointerReleased(int x, int y)
	{
		if (!isShown())
		{
			return;
		}
		synchronized (this)
		{
			// A release without a drag counts as a tap (action 0) at the press point; the release
			// itself is always sent as action 6 at the release point.
			if (!dragged)
			{
				dispatchAction(0, pressX, pressY);
			}
			lastX = Integer.MIN_VALUE;
			pressX = Integer.MIN_VALUE;
			lastY = Integer.MIN_VALUE;
			pressY = Integer.MIN_VALUE;
			dragged = false;
			dispatchAction(6, x, y);
		}
	}

	public final void pointerDragged(int x, int y)
	{
		// Drag callbacks that overlap one still running are dropped.
		synchronized (dragLock)
		{
			if (dragBusy)
			{
				return;
			}
			dragBusy = true;
		}
		try
		{
			// no press position recorded yet: treat this point as the press
			if (lastX < 0 || lastY < 0)
			{
				pointerPressed(x, y);
				return;
			}
			int deltaX = x - lastX;
			int deltaY = y - lastY;
			int absDeltaX = (deltaX < 0) ? -deltaX : deltaX;
			int absDeltaY = (deltaY < 0) ? -deltaY : deltaY;
			// Moves within 30 px on both axes are ignored without updating the last point, so
			// small movements accumulate until one axis exceeds 30.
			if ( (absDeltaX <= 30) && (absDeltaY <= 30))
			{
				return;
			}
			dragged = true;
			// Axes that moved 10 px or less are zeroed so a diagonal swipe resolves to its
			// dominant direction.
			if (absDeltaX <= 10)
			{
				deltaX = 0;
				absDeltaX = 0;
			}
			if (absDeltaY <= 10)
			{
				deltaY = 0;
				absDeltaY = 0;
			}
			// Codes: 4 leftward, 5 rightward, 2 upward, 3 downward, 1 none; vertical wins only
			// when it is larger. E.g. (-35, 20) gives 4, and (12, -40) gives 2.
			int action = 1;
			if (deltaX < 0)
			{
				action = 4;
			}
			else
			{
				if (deltaX > 0)
				{
					action = 5;
				}
			}
			if (deltaY < 0)
			{
				if (absDeltaY > absDeltaX)
				{
					action = 2;
				}
			}
			else
			{
				if (deltaY > 0)
				{
					if (absDeltaY > absDeltaX)
					{
						action = 3;
					}
				}
			}
			if (action != 1)
			{
				// The action is reported at the previous point, and that point then moves here so
				// the next drag is measured from it.
				dispatchAction(action, lastX, lastY);
			}
			lastX = x;
			lastY = y;
		}
		finally
		{
			synchronized (dragLock)
			{
				dragBusy = false;
			}
		}
	}

	private synchronized void dispatchAction(int action, int x, int y)
	{
		// Scene state forwards every action; menu state holds horizontal swipes until release and
		// sends the others straight to the panel.
		switch (state)
		{
			case 0:
				try
				{
					scene.pointerAction(action, x, y);
				}
				catch (Exception e)
				{
				}
				break;

			case 1:
				switch (action)
				{
					case 4:
					case 5:
						pendingAction = action;
						break;

					case 6:
						if (pendingAction != 1)
						{
							menu.pointerAction(pendingAction, x, y);
							pendingAction = 1;
						}
						break;

					default:
						menu.pointerAction(action, x, y);
						break;

				}
				break;

		}
	}

	public final synchronized void showWaitScreen()
	{
		state = 3;
	}

	/**
	 * Brings the canvas to the front if needed and switches rendering to the loading screen.
	 */
	public final void showTransition()
	{
		if (!isShown())
		{
			display.setCurrent(this);
		}
		state = 4;
	}

	public final synchronized boolean isWaitScreenShown()
	{
		return (state == 3);
	}

	/**
	 * Set once in the constructor from the canvas size.
	 */
	public static int screenWidth;

	public static int screenHeight;
}

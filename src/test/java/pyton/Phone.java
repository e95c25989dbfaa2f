package pyton;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

import pl.calmetix.pyton.MainMidlet;
import server.GameServer;
import unnamed.GameView;
import unnamed.ImageTextPanel;
import unnamed.SnakeGame;
import unnamed.TextBlock;

/** Starts the MIDlet in MicroEmulator (headless, 240x400) beside the game server stand-in, and plays it with keys. */
public final class Phone {
	/**
	 * The canvas key codes the game reads; TiltSensor queues the same values for tilts.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	public static GameServer server;

	/** Once per JVM (each test class runs in its own): the MIDlet up to its terms dialog. */
	public static synchronized void start() throws Exception {
		// A non-null server marks the MIDlet as already started in this JVM.
		if (server != null)
			return;
		server = new GameServer(0);
		File jad = File.createTempFile("pyton", ".jad");
		jad.deleteOnExit();
		FileWriter out = new FileWriter(jad);
		// The server's address goes into the JAD as Pyton-Serwer, so the MIDlet talks to this
		// server.
		out.write("MIDlet-1: Pyton,,pl.calmetix.pyton.MainMidlet\nMIDlet-Name: Pyton\nMIDlet-Vendor: Calmetix\nMIDlet-Version: 1.0\nPyton-Serwer: " + server.base() + "\n");
		out.close();
		Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "400",
				"--propertiesjad", jad.getPath(), "pl.calmetix.pyton.MainMidlet"});
		// The terms need both the dialog state and a shown panel before choose() can answer them.
		waitFor("the terms dialog", () -> MainMidlet.dialogState == 1 && MainMidlet.gameCanvas.isMenuShown());
	}

	/** From the first start: "Akceptuję", then "Anuluj" on the weekly service offered after it. */
	public static void acceptTerms() {
		choose(0);
		waitFor("the service offer", () -> MainMidlet.dialogState == 853);
		choose(1);
		waitFor("the main menu", () -> MainMidlet.dialogState == 0);
	}

	/**
	 * From the main menu or a mode's menu: the mode's menu (0 timed, 1 classic), "play", a difficulty option; on the
	 * first game the help, the food legend and the tilt question ("Nie") come first. Returns when
	 * the snake waits for a direction after the first apple's legend entry, or runs.
	 */
	public static SnakeGame play(int mode, int difficultyOption) {
		// A panel still shown would take the menu keys.
		waitFor("the main menu", () -> MainMidlet.dialogState == 0 && !MainMidlet.gameCanvas.isMenuShown());
		if (((Integer) field(scene(), "state")).intValue() == 0) { // the main menu
			menuItem(mode);
			// Mode 0 (timed) opens state 2 and mode 1 (classic) state 1.
			waitFor("the mode's menu", () -> ((Integer) field(scene(), "state")).intValue() == 2 - mode);
		}
		menuItem(1); // play
		choose(difficultyOption);
		return started();
	}

	/** After a difficulty is picked: waits for the game, answers the first game's help, legend and tilt question. */
	public static SnakeGame started() {
		return started(false);
	}

	/** As started(), answering the tilt question with tilt steering on or off. */
	public static SnakeGame started(boolean tilt) {
		waitFor("the game", () -> MainMidlet.gameState != null && MainMidlet.gameState.running);
		SnakeGame game = MainMidlet.gameState;
		long settled = 0, end = System.currentTimeMillis() + 30000;
		// The game counts as under way only after 400 ms in a row with no dialog and the snake
		// running or waiting. Any dialog answered resets that count, and the whole wait is limited
		// to 30 s.
		while (settled == 0 || System.currentTimeMillis() - settled < 400) {
			pause(50);
			if (System.currentTimeMillis() > end)
				fail("the game did not get under way (dialogState " + MainMidlet.dialogState + ", state " + game.gameState + ")");
			int state = MainMidlet.dialogState;
			if (state == 400) // the tilt question
				choose(tilt ? 0 : 1);
			else if (state == 401 || state == 405) // calibration: "OK" with the phone still, then its result
				choose(0);
			else if (state >= 300 && state <= 313) // an offer: "Nie"
				choose(1);
			else if (state >= 260 && state <= 264) // help, food legend
				choose(0);
			else if (state == 0 && (game.gameState == 2 || game.gameState == 7)) {
				if (settled == 0)
					settled = System.currentTimeMillis();
				continue;
			}
			settled = 0;
		}
		// In state 7 the snake waits for a direction; UP sends it on upward as it started.
		if (game.gameState == 7)
			key(UP);
		return game;
	}

	/** Opens the game's pause menu (left soft key) when it is not open, and picks an item. */
	public static void pauseMenu(SnakeGame game, int item) {
		if (game.gameState != 5) {
			key(SOFT_LEFT);
			waitFor("the pause menu", () -> game.gameState == 5);
		}
		while (((Integer) field(game, "menuSelection")).intValue() != item)
			key(((Integer) field(game, "menuSelection")).intValue() < item ? DOWN : UP);
		key(FIRE);
	}

	/** Scrolls the shown menu list to an item and picks it. */
	public static void menuItem(int item) {
		Object menu = scene();
		for (int tries = 0; ((Integer) field(menu, "selection")).intValue() != item; tries++) {
			// Nine steps without reaching the item means it is not in the list.
			if (tries > 8)
				fail("the list does not reach item " + item);
			key(((Integer) field(menu, "selection")).intValue() < item ? DOWN : UP);
			// The selection is read again only after the scroll animation ends.
			waitFor("the list to scroll", () -> ((Integer) field(menu, "scrollDirection")).intValue() == 0);
		}
		key(FIRE);
	}

	/** Types into the shown TextBox and presses its OK. */
	public static void type(String text) {
		waitFor("the text box", () -> field(MainMidlet.gameCanvas, GameView.class, "textBox") != null);
		javax.microedition.lcdui.TextBox box = (javax.microedition.lcdui.TextBox) field(MainMidlet.gameCanvas, GameView.class, "textBox");
		box.setString(text);
		// OK is delivered by calling commandAction directly, as the device would on the command.
		MainMidlet.gameCanvas.commandAction((javax.microedition.lcdui.Command) field(MainMidlet.gameCanvas, GameView.class, "okCommand"), box);
	}

	public static Object scene() {
		return field(MainMidlet.gameCanvas, GameView.class, "scene");
	}

	public static void key(int code) {
		// Keys are refused while input is locked or another screen is up, and each key is followed
		// by 80 ms for the game to react.
		waitFor("the input", () -> !GameView.inputLocked && MainMidlet.gameCanvas.isShown());
		MainMidlet.gameCanvas.keyPressed(code);
		pause(80);
	}

	/** Picks option n of the shown panel the way a player does: right n times, then fire. */
	public static void choose(int option) {
		// A panel with a delay left ignores keys.
		waitFor("a panel ready for keys", () -> panel() != null && panel().delay <= 0);
		for (int i = 0; i < option; i++)
			key(RIGHT);
		key(FIRE);
	}

	public static void waitFor(String what, BooleanSupplier condition) {
		// Each condition gets 15 s, and a failure reports the dialog state and shown text.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what + " (dialogState " + MainMidlet.dialogState + ", shown: " + shown() + ")");
			pause(20);
		}
	}

	public static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	public static ImageTextPanel panel() {
		return MainMidlet.gameCanvas.isMenuShown() ? (ImageTextPanel) field(MainMidlet.gameCanvas, GameView.class, "menu") : null;
	}

	/** The text of the shown panel, its lines joined by spaces; null when none is shown. */
	public static String shown() {
		ImageTextPanel panel = panel();
		if (panel == null)
			return null;
		String[] lines = (String[]) field(field(panel, ImageTextPanel.class, "text"), TextBlock.class, "lines");
		// Runs of spaces collapse to one so assertions can compare whole sentences.
		return lines == null ? null : String.join(" ", lines).replaceAll(" +", " ");
	}

	public static Object field(Object owner, String name) {
		return field(owner, owner.getClass(), name);
	}

	public static void set(Object owner, String name, Object value) {
		try {
			// Only the owner's own class is searched; inherited fields need field(owner, type,
			// name).
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			field.set(owner, value);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	public static Object field(Object owner, Class type, String name) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}
}

/*
 * Plays games through the menus and dialogs, then checks what the record stores give back: the
 * settings and a named score in the first test, a saved game in the next two. The tests run in
 * name order on the one MainMidlet instance, so the third picks up the game the second restored.
 * snapshot turns a game into one string, so a saved and a restored game compare with a single
 * assertEquals.
 */
package pyton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import pl.calmetix.pyton.MainMidlet;
import unnamed.SnakeGame;
import unnamed.Tile;

/** The settings, the scores and a game kept in the phone's record stores. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
		Phone.acceptTerms();
	}

	/**
	 * getDeclaredMethod with setAccessible calls the method whatever its access, so a test can
	 * reload the record stores without restarting the midlet.
	 */
	static void loadRecordStore() throws Exception {
		Method load = MainMidlet.class.getDeclaredMethod("loadRecordStore");
		load.setAccessible(true);
		load.invoke(MainMidlet.instance);
	}

	/** All a restored game must hold alike: score, lives, timer, snake, food and obstacles. */
	static String snapshot(SnakeGame game) {
		// The order is score, lives, timeLeft, stepDelay, direction, then head, segments, tail,
		// pickups and obstacles, so a restored game must also keep each list's order.
		StringBuffer s = new StringBuffer();
		s.append(Phone.field(game, "score")).append(' ').append(game.lives).append(' ').append(Phone.field(game, "timeLeft"))
				.append(' ').append(game.stepDelay).append(' ').append(game.viewport.direction);
		tile(s, game.viewport.head);
		for (int i = 0; i < game.viewport.segments.size(); i++)
			tile(s, (Tile) game.viewport.segments.elementAt(i));
		tile(s, game.viewport.tail);
		String[] lists = {"pickups", "obstacles"};
		for (int l = 0; l < lists.length; l++) {
			Vector tiles = (Vector) Phone.field(game, lists[l]);
			for (int i = 0; i < tiles.size(); i++)
				tile(s, (Tile) tiles.elementAt(i));
		}
		return s.toString();
	}

	static void tile(StringBuffer s, Tile tile) {
		// A tile at column 4, row 7 adds " ", its type, then "@4,7".
		s.append(" ").append(tile.type).append('@').append(tile.col).append(',').append(tile.row);
	}

	@Test
	public void aSettingsAndAQualifyingScoreAreKept() throws Exception {
		SnakeGame game = Phone.play(0, 0);
		// Written under the game's monitor so the change does not interleave with code that
		// synchronizes on the same game.
		synchronized (game) {
			Phone.set(game, "score", new Long(5000));
		}
		int[] cell = GameTest.nextCell(game);
		GameTest.ahead(game, new Tile(0x13, cell[0], cell[1]));
		Phone.waitFor("the game over", () -> MainMidlet.dialogState == 200);
		Phone.choose(1);
		Phone.waitFor("the end", () -> "Koniec gry.".equals(Phone.shown()));
		Phone.choose(0);
		Phone.waitFor("the top 5 reached", () -> MainMidlet.dialogState == 245);
		Phone.choose(0);
		// An empty name is refused: the test expects the name question again, state 246.
		Phone.type("");
		Phone.waitFor("the name asked again", () -> MainMidlet.dialogState == 246);
		Phone.choose(0);
		Phone.type("Ola");
		Phone.waitFor("the table", () -> MainMidlet.dialogState == 231);
		Phone.choose(0);
		Phone.waitFor("the online question", () -> MainMidlet.dialogState == 66);
		Phone.choose(1);
		Phone.waitFor("the timed mode's menu", () -> MainMidlet.dialogState == 0);
		Phone.menuItem(3); // sound off
		Phone.waitFor("sound off", () -> MainMidlet.soundManager.disabled);

		// Sound on, an empty score list and termsPending true are the opposite of what was stored,
		// so the assertions below can pass only if loadRecordStore read them back.
		MainMidlet.soundManager.disabled = false;
		Vector scores = (Vector) Phone.field(MainMidlet.instance, "otherScores");
		scores.removeAllElements();
		Phone.set(MainMidlet.instance, "termsPending", Boolean.TRUE);
		loadRecordStore();
		assertTrue(MainMidlet.soundManager.disabled);
		assertFalse(((Boolean) Phone.field(MainMidlet.instance, "termsPending")).booleanValue());
		assertTrue(MainMidlet.instance.introShown); // the help was shown
		assertTrue(MainMidlet.instance.promptShown[0]); // the apple's hint was shown
		Object[] first = (Object[]) scores.elementAt(0);
		assertEquals("Ola", first[0]);
		assertEquals(new Long(5000), first[1]);
	}

	@Test
	public void bAGameLeftThroughThePauseMenuIsRestoredAlike() {
		SnakeGame game = Phone.play(0, 0);
		Phone.pauseMenu(game, 6); // "Wyjdź"
		Phone.waitFor("the question", () -> MainMidlet.dialogState == 290);
		// Taken while the exit question is up, before "Tak", so it holds the game as it was when
		// saved.
		String saved = snapshot(game);
		Phone.choose(1); // "Tak"
		Phone.waitFor("the timed mode's menu", () -> MainMidlet.gameState == null && MainMidlet.dialogState == 0);
		assertTrue(MainMidlet.loadSave(null, true, 2));
		assertFalse(MainMidlet.loadSave(null, true, 1)); // the classic mode's game is kept apart

		Phone.menuItem(1); // play
		Phone.waitFor("the saved game question", () -> MainMidlet.dialogState == 58);
		Phone.choose(0);
		Phone.waitFor("the restored game", () -> MainMidlet.gameState != null && MainMidlet.gameState.running);
		assertEquals(saved, snapshot(MainMidlet.gameState));
	}

	@Test
	public void cNoDeletesTheSavedGame() {
		// Relies on the game that the previous test restored still running.
		SnakeGame game = Phone.started(); // the restored game runs on
		Phone.pauseMenu(game, 6);
		Phone.choose(1);
		Phone.waitFor("the timed mode's menu", () -> MainMidlet.gameState == null && MainMidlet.dialogState == 0);
		Phone.menuItem(1);
		Phone.waitFor("the saved game question", () -> MainMidlet.dialogState == 58);
		Phone.choose(1); // "Nie"
		Phone.waitFor("the difficulty list", () -> MainMidlet.dialogState == 57);
		// Answering "Nie" discarded the timed mode's save, so nothing is left to load.
		assertFalse(MainMidlet.loadSave(null, true, 2));
	}
}

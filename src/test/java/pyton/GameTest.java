/*
 * Plays one timed game from start to finish on a static game that startGame opens once. The tests
 * run in name order and each one picks up where the last left off, so skipping or reordering one
 * breaks the rest. Food, obstacles and body tiles are dropped onto the cell in front of the head
 * through nextCell and ahead. The test then polls game fields, some of them private and read by
 * reflection through Phone.field, until the expected result appears.
 */
package pyton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import pl.calmetix.pyton.MainMidlet;
import unnamed.Building;
import unnamed.GameView;
import unnamed.KeyEvent;
import unnamed.SnakeGame;
import unnamed.Tile;
import unnamed.Viewport;

/** The timed mode played from the menu: moving, turning, eating, colliding, wrapping. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
	static SnakeGame game;

	@BeforeClass
	public static void startGame() throws Exception {
		Phone.start();
		Phone.acceptTerms();
		game = Phone.play(0, 0); // "Norma"
	}

	/** Puts a tile on the cell the head moves to next. */
	static void ahead(Tile tile) {
		ahead(game, tile);
	}

	static void ahead(SnakeGame game, Tile tile) {
		// The tile is placed while holding the game's monitor, the same lock the other tests take
		// before writing game fields, so the placement does not interleave with other code
		// synchronized on the game.
		synchronized (game) {
			tile.moveTo(tile.col, tile.row, game.board);
		}
	}

	static int[] nextCell() {
		return nextCell(game);
	}

	static int[] nextCell(SnakeGame game) {
		Viewport snake = game.viewport;
		// Each row is a step indexed by Viewport.direction (0 up, 1 down, 2 left, 3 right); with
		// the head at column 11, row 5 and direction 0 the result is {11, 4}.
		int[][] steps = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};
		int[] step = steps[snake.direction];
		return new int[] {snake.headCol + step[0], snake.headRow + step[1]};
	}

	static long score() {
		// score is a private long field of the game, read by reflection and boxed as a Long.
		return ((Long) Phone.field(game, "score")).longValue();
	}

	@Test
	public void aFirstGameRunsAfterHelpLegendAndCountdown() {
		// The menu's screen state reads 3 and the game state reads 2 once Phone.play has handed
		// over a running game.
		assertEquals(3, ((Integer) Phone.field(MainMidlet.class, MainMidlet.class, "screenState")).intValue());
		assertEquals(2, game.gameState);
		int row = game.viewport.headRow;
		// The snake starts facing up, so a smaller head row shows that it steps on its own.
		Phone.waitFor("the snake to move up", () -> game.viewport.headRow < row);
		assertTrue(MainMidlet.instance.introShown); // the help is shown once
	}

	@Test
	public void bTurnsButNeverReverses() {
		// The down key goes straight into pendingKeys, the queue the tilt steering also fills;
		// since down reverses the upward run, the direction must still be 0 after one step.
		synchronized (GameView.pendingKeys) {
			GameView.pendingKeys.addElement(new KeyEvent(Phone.DOWN, System.currentTimeMillis()));
		}
		int row = game.viewport.headRow;
		Phone.waitFor("a step", () -> game.viewport.headRow != row);
		assertEquals(0, game.viewport.direction);
		// These are two real turns through keyPressed: left gives direction 2, then up gives 0
		// again, which leaves the snake heading up for the later tests.
		Phone.key(Phone.LEFT);
		Phone.waitFor("the turn", () -> game.viewport.direction == 2);
		Phone.key(Phone.UP);
		Phone.waitFor("the turn", () -> game.viewport.direction == 0);
	}

	@Test
	public void cAnAppleGrowsTheSnakeAndScoresWithRisingPoints() {
		// Obstacles are removed so the snake, still heading up, keeps running through this test
		// and the next one.
		game.removeObstacles();
		long before = score();
		int length = game.viewport.length();
		int[] cell = nextCell();
		// A Building of type 0x50 in front of the head is eaten on the next step. length() counts
		// growth that is still pending, so it rises by one before the body does, and the score
		// rises by 10.
		ahead(new Building(0x50, cell[0], cell[1]));
		Phone.waitFor("the apple eaten", () -> score() > before);
		assertEquals(before + 10, score());
		assertEquals(length + 1, game.viewport.length());
		// The rising points leave at least one entry in the game's effects list, and the list must
		// empty once the animation finishes.
		Vector effects = (Vector) Phone.field(game, "effects");
		assertFalse(effects.isEmpty());
		Phone.waitFor("the effects to end", () -> ((Vector) Phone.field(game, "effects")).isEmpty());
	}

	@Test
	public void dTheSnakeWrapsAtTheEdgeInTheTimedMode() {
		// Heading up with wrapping on, the head reaches row 0 and then comes back in on the last
		// row.
		Phone.waitFor("the top row", () -> game.viewport.headRow == 0);
		Phone.waitFor("the bottom row", () -> game.viewport.headRow == SnakeGame.boardRows - 1);
	}

	@Test
	public void eAnObstacleCostsALifeAndTheSnakeShrinksAndWaits() {
		// With two lives, this crash costs one and the game goes on; the last life is used by the
		// next test.
		game.lives = 2;
		int grown = game.viewport.length();
		// For example, if grown is 1 the body has 4 segments; after the crash it is cut to 3 and
		// growthLeft becomes 1, so length() = 3 - 3 + 1 still equals grown.
		Phone.waitFor("the snake to grow", () -> game.viewport.growthLeft == 0);
		int[] cell = nextCell();
		ahead(new Tile(0x13, cell[0], cell[1]));
		Phone.waitFor("the lost life", () -> MainMidlet.dialogState == 206);
		assertTrue(Phone.shown(), Phone.shown().startsWith("Wąż uderzył w przeszkodę! Tracisz jedno życie!"));
		assertEquals(1, game.lives);
		Phone.choose(0);
		// After the dialog, the game either shrinks the snake and waits in state 7, or first shows
		// an offer (300 or 309), which option 1 declines.
		Phone.waitFor("the shrinking", () -> game.gameState == 7 || MainMidlet.dialogState == 300 || MainMidlet.dialogState == 309);
		if (game.gameState != 7) // an offer after a lost life
			Phone.choose(1);
		Phone.waitFor("the snake waiting for a direction", () -> game.gameState == 7);
		assertEquals(3, game.viewport.segments.size());
		assertEquals(grown, game.viewport.growthLeft); // it grows back
		// Left and then right give the waiting snake a direction, and the test only needs the run
		// to resume in state 2.
		Phone.key(Phone.LEFT);
		Phone.key(Phone.RIGHT);
		Phone.waitFor("the snake to run again", () -> game.gameState == 2);
	}

	@Test
	public void fItsOwnBodyBitesAndTheLastLifeEndsTheGame() {
		Phone.waitFor("the snake to grow", () -> game.viewport.growthLeft == 0);
		int[] cell = nextCell();
		// Type 55 is the tile Viewport.reset uses for body segments, so the head runs into a body
		// tile.
		ahead(new Tile(55, cell[0], cell[1]));
		Phone.waitFor("the last life lost", () -> MainMidlet.dialogState == 200);
		assertTrue(Phone.shown(), Phone.shown().startsWith("Wąż się ugryzł! Nie masz już żyć"));
		// The purchase's SMS is not paid, so the billing answer arrives as dialog 205 and records
		// the number the SMS went to.
		Phone.choose(0); // "Nowe życia": a purchase, unpaid here
		Phone.waitFor("the billing answer", () -> MainMidlet.dialogState == 205);
		assertEquals("7428", org.microemu.cldc.sms.Connection.lastNumber);
		Phone.choose(1); // "Anuluj"
		// Cancelling leads to the game-over panel, whose OK returns to the mode's menu with no
		// game left.
		Phone.waitFor("the end", () -> "Koniec gry.".equals(Phone.shown()));
		Phone.choose(0);
		Phone.waitFor("the mode's menu", () -> MainMidlet.gameState == null && Phone.scene() instanceof unnamed.MenuScreen);
	}
}

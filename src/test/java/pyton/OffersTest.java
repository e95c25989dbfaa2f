/*
 * Plays one timed game and goes through each pause-menu offer, the time bar, the in-game help and
 * a gate, in name order on the shared game. offerAnswered covers the common purchase path. An
 * unpaid SMS fails first with the message checked there, then a paid retry gives the item's
 * confirmation. Its OK returns to the pause menu in state 5. Tests that ask for an item a second
 * time check the refusal panel instead of a new purchase.
 */
package pyton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.cldc.sms.Connection;

import pl.calmetix.pyton.MainMidlet;
import unnamed.Building;
import unnamed.SnakeGame;

/** The pause menu's offers and the in-game help, in the timed mode at the slowest speed ("Banalny"). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OffersTest {
	static SnakeGame game;

	@BeforeClass
	public static void startGame() throws Exception {
		Phone.start();
		Phone.acceptTerms();
		// Option 3 is the difficulty at which cNoSlowerThanTheSlowest finds the speed cannot be
		// lowered.
		game = Phone.play(0, 3);
	}

	static void pauseMenu(int item) {
		Phone.pauseMenu(game, item);
	}

	static void offerAnswered(int offered, String done) {
		Phone.waitFor("the offer", () -> MainMidlet.dialogState == offered);
		Phone.choose(0); // "Tak": a purchase, unpaid
		Phone.waitFor("the billing answer", () -> MainMidlet.dialogState == offered && "Nie udało się wysłać SMSa.".equals(Phone.shown()));
		assertEquals("7428", Connection.lastNumber);
		Connection.paid = true;
		try {
			Phone.choose(0); // "Ponów"
			Phone.waitFor(done, () -> done.equals(Phone.shown()));
		} finally {
			// paid is cleared in finally, so a failed wait does not leave later sends paid.
			Connection.paid = false;
		}
		Phone.choose(0);
		Phone.waitFor("the pause menu", () -> MainMidlet.dialogState == 0 && game.gameState == 5);
	}

	@Test
	public void aThePauseMenuUnfoldsAndFolds() {
		Phone.key(Phone.SOFT_LEFT);
		// The menu passes through unfolding state 4 before it opens in state 5; polling may miss
		// state 4, so either state is accepted.
		Phone.waitFor("the menu unfolding", () -> game.gameState == 4 || game.gameState == 5);
		Phone.waitFor("the pause menu", () -> game.gameState == 5);
		int arrow = MainMidlet.arrowIndex;
		// A change in arrowIndex shows that the scroll arrows animate while the menu is open.
		Phone.waitFor("the scroll arrows to bob", () -> MainMidlet.arrowIndex != arrow);
		pauseMenu(0); // "Powrót do gry"
		Phone.waitFor("the game", () -> game.gameState == 2);
	}

	@Test
	public void a2TheTimeBarRefillsThenRunsOut() {
		int limit = ((Integer) Phone.field(game, "timeLimit")).intValue();
		long score = ((Long) Phone.field(game, "score")).longValue();
		// timeLeft is written while holding the game's monitor, set 100 below timeLimit before the
		// apple is placed in front of the head.
		synchronized (game) {
			Phone.set(game, "timeLeft", new Integer(limit - 100));
		}
		int[] cell = GameTest.nextCell(game);
		GameTest.ahead(game, new Building(0x50, cell[0], cell[1]));
		// The test expects 110 points here, against 10 for the apple in GameTest, and a timeLeft
		// within 2000 of two thirds of timeLimit; with a limit of 90000 that is 60000 plus or
		// minus 2000.
		Phone.waitFor("the refill", () -> ((Long) Phone.field(game, "score")).longValue() == score + 110);
		assertEquals(limit * 2 / 3, ((Integer) Phone.field(game, "timeLeft")).intValue(), 2000);
		Phone.waitFor("the refill animation to end", () -> ((Vector) Phone.field(game, "effects")).isEmpty());
		synchronized (game) {
			// A timeLeft of 1 makes the time run out and raises offer 220; paying renews the time,
			// and the snake then waits in state 7 for a key.
			Phone.set(game, "timeLeft", new Integer(1));
		}
		Phone.waitFor("the time out", () -> MainMidlet.dialogState == 220);
		assertEquals("Koniec czasu. Czy chcesz się uratować?", Phone.shown());
		Connection.paid = true;
		try {
			Phone.choose(0);
			Phone.waitFor("the time renewed", () -> "Czas odnowiony. Ok aby kontynuować.".equals(Phone.shown()));
		} finally {
			Connection.paid = false;
		}
		Phone.choose(0);
		Phone.waitFor("the snake waiting", () -> game.gameState == 7);
		Phone.key(Phone.LEFT);
		Phone.key(Phone.RIGHT);
		Phone.waitFor("the game", () -> game.gameState == 2);
	}

	@Test
	public void bClearingTheBoardOnceThenItIsClear() {
		// Item 1 clears the obstacles; asked again once the board is empty, it answers with dialog
		// 500 instead of an offer.
		pauseMenu(1);
		offerAnswered(281, "Przeszkody zostały usunięte.");
		assertTrue(((Vector) Phone.field(game, "obstacles")).isEmpty());
		pauseMenu(1);
		Phone.waitFor("the answer", () -> MainMidlet.dialogState == 500);
		assertEquals("Na planszy nie ma żadnych przeszkód. Plansza została wyczyszczona wcześniej.", Phone.shown());
		Phone.choose(0);
	}

	@Test
	public void cNoSlowerThanTheSlowest() {
		// At difficulty option 3, item 2 refuses at once with dialog 500.
		pauseMenu(2);
		Phone.waitFor("the answer", () -> MainMidlet.dialogState == 500);
		assertEquals("Nie można zmniejszyć prędkości węża. Wąż porusza się najwolniej jak może.", Phone.shown());
		Phone.choose(0);
	}

	@Test
	public void dAnExtraLife() {
		int lives = game.lives;
		pauseMenu(3);
		// A paid extra life raises lives by exactly one.
		offerAnswered(287, "Masz dodatkowe życie.");
		assertEquals(lives + 1, game.lives);
	}

	@Test
	public void eStoppingTheTimerOnce() {
		pauseMenu(4);
		offerAnswered(289, "Czas został zatrzymany.");
		// Stopping the timer is sold once; the second request only reports that it is already
		// stopped, and item 0 then resumes the game.
		pauseMenu(4);
		Phone.waitFor("the answer", () -> "Czas został już zatrzymany wcześniej.".equals(Phone.shown()));
		Phone.choose(0);
		pauseMenu(0);
		Phone.waitFor("the game", () -> game.gameState == 2);
	}

	@Test
	public void fTheRightSoftKeyShowsTheHelpMidGame() {
		// The right soft key opens the help (265) and then its food legend (266) during play;
		// after both, no dialog is left and the game is active.
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitFor("the help", () -> MainMidlet.dialogState == 265);
		assertTrue(Phone.shown().startsWith("Zjadaj pokarm"));
		Phone.choose(0);
		Phone.waitFor("the food legend", () -> MainMidlet.dialogState == 266);
		Phone.choose(0);
		Phone.waitFor("the game", () -> MainMidlet.dialogState == 0 && game.active);
	}

	@Test
	public void gTheGateRaisesLevelMultiplierAndSpeed() {
		// bonusLevel and scoreMultiplier are private, and the multiplier is a byte. A Building of
		// type 0x55 eaten ahead raises both by one and cuts stepDelay by 7, for example from 100
		// to 93.
		int level = ((Integer) Phone.field(game, "bonusLevel")).intValue();
		byte multiplier = ((Byte) Phone.field(game, "scoreMultiplier")).byteValue();
		int delay = game.stepDelay;
		int[] cell = GameTest.nextCell(game);
		GameTest.ahead(game, new Building(0x55, cell[0], cell[1]));
		Phone.waitFor("the next level", () -> ((Integer) Phone.field(game, "bonusLevel")).intValue() == level + 1);
		assertEquals(multiplier + 1, ((Byte) Phone.field(game, "scoreMultiplier")).byteValue());
		assertEquals(delay - 7, game.stepDelay);
	}
}

/*
 * Drives one MIDlet through every item of the main menu and of a mode's menu with key presses, in
 * name order. Each test leaves the screen that the next one expects, usually the main menu. The
 * exception is b, which ends in the classic mode's menu; c and d use that menu, and d's back()
 * then returns to the main menu. Purchases go through the emulator's SMS connection, which fails
 * unless Connection.paid is set. Any test that sets it clears it in finally. zExitEndsTheMidlet
 * ends the MIDlet, so its name keeps it last.
 */
package pyton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.cldc.sms.Connection;

import pl.calmetix.pyton.MainMidlet;
import unnamed.SnakeGame;

/** Every item of the main menu and of a mode's menu, with keys, as a new user tries them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
		Phone.acceptTerms();
	}

	/**
	 * The scene's state is 0 for the main menu, 2 for the timed mode's menu and 1 for the classic
	 * one. On the main menu the tests use items 0 timed, 1 classic, 2 info, 3 more games, 4 gift
	 * and 6 exit. On a mode's menu they use 0 score table, 1 play, 3 sound, 4 help and 5 back.
	 */
	static int menuState() {
		return ((Integer) Phone.field(Phone.scene(), "state")).intValue();
	}

	static void back() { // a mode's menu: "back" to the main menu
		Phone.menuItem(5);
		Phone.waitFor("the main menu", () -> menuState() == 0);
	}

	/**
	 * Waits for the dialog that answers a failed purchase, then checks the number the last SMS was
	 * sent to.
	 */
	static void unpaid(int state, String number) {
		Phone.waitFor("the billing answer", () -> MainMidlet.dialogState == state);
		assertEquals(number, Connection.lastNumber);
	}

	@Test
	public void aSoundOffIsShownAndTheNextGameLoadsNoPlayers() {
		Phone.menuItem(0);
		Phone.waitFor("the timed mode's menu", () -> menuState() == 2);
		// Item 3 toggles sound; while sound is off, the item's image is the second of the sound
		// images.
		Phone.menuItem(3);
		Image[] images = (Image[]) Phone.field(Phone.scene(), "menuItemImages");
		Image[] sound = (Image[]) Phone.field(Phone.scene(), "soundImages");
		assertTrue(MainMidlet.soundManager.disabled);
		assertSame(sound[1], images[3]);
		SnakeGame game = Phone.play(0, 0);
		// With sound off, the sound manager's players field stays null through the whole game.
		assertNull(Phone.field(MainMidlet.soundManager, "players"));
		// Option 1 of the question after item 6 confirms leaving, so the mode's menu returns with
		// no game.
		Phone.pauseMenu(game, 6); // "Wyjdź"
		Phone.choose(1);
		Phone.waitFor("the timed mode's menu", () -> MainMidlet.gameState == null && MainMidlet.dialogState == 0);
		// Sound is switched back on so the later tests run with the default setting.
		Phone.menuItem(3);
		assertFalse(MainMidlet.soundManager.disabled);
		back();
	}

	@Test
	public void bTheClassicModeOpensOnlyBehindItsPurchaseAndItsEdgeKills() throws Exception {
		Phone.menuItem(1);
		Phone.waitFor("the classic mode's menu", () -> menuState() == 1);
		// Playing the classic mode before buying it shows the lock dialog 50; buying it with an
		// unpaid SMS ends at 53 and leaves the mode locked.
		Phone.menuItem(1);
		Phone.waitFor("the lock", () -> MainMidlet.dialogState == 50);
		Phone.choose(0);
		unpaid(53, "7928");
		assertFalse(MainMidlet.instance.classicUnlocked);
		// The retry is paid, so the unlock dialog 51 follows; paid is cleared in finally even if
		// the wait fails.
		Connection.paid = true;
		try {
			Phone.choose(0); // "Ponów"
			Phone.waitFor("the unlock", () -> MainMidlet.dialogState == 51);
		} finally {
			Connection.paid = false;
		}
		assertEquals("Tryb klasyczny odblokowany", Phone.shown());
		// Clearing the flag in memory and then reloading the record store shows that the unlock
		// was saved, not only set.
		MainMidlet.instance.classicUnlocked = false;
		SaveTest.loadRecordStore();
		assertTrue(MainMidlet.instance.classicUnlocked); // saved
		Phone.choose(0);
		Phone.waitFor("the difficulty list", () -> MainMidlet.dialogState == 55);
		Phone.choose(0);
		SnakeGame game = Phone.started();
		// With no obstacles, the snake heading up reaches the top edge; in this mode the edge does
		// not wrap, and the head stops on row 0.
		game.removeObstacles();
		Phone.waitFor("the edge", () -> MainMidlet.dialogState == 200);
		assertEquals(0, game.viewport.headRow);
		assertTrue(Phone.shown(), Phone.shown().startsWith("Wąż uderzył w przeszkodę!"));
		// Option 1 declines what dialog 200 offers, which leads to game over and back to the
		// classic mode's menu.
		Phone.choose(1);
		Phone.waitFor("the end", () -> "Koniec gry.".equals(Phone.shown()));
		Phone.choose(0);
		Phone.waitFor("the classic mode's menu", () -> MainMidlet.gameState == null && MainMidlet.dialogState == 0 && menuState() == 1);
	}

	@Test
	public void cTheScoreTableResetsAndStaysReset() throws Exception {
		// A made-up top score is written into the live list before the reset, then written again
		// after it. Only a reset that reached the record store brings back the default first entry
		// on reload.
		Vector scores = (Vector) Phone.field(MainMidlet.instance, "topScores");
		scores.setElementAt(new Object[] {"Zenek", new Long(9999)}, 0);
		Phone.menuItem(0);
		Phone.waitFor("the table", () -> MainMidlet.dialogState == 30);
		Phone.choose(1); // "Reset"
		Phone.waitFor("the question", () -> MainMidlet.dialogState == 31);
		Phone.choose(1);
		Phone.waitFor("the table again", () -> MainMidlet.dialogState == 30);
		scores.setElementAt(new Object[] {"Zenek", new Long(9999)}, 0);
		SaveTest.loadRecordStore();
		assertEquals("Jarosław", ((Object[]) scores.elementAt(0))[0]);
		Phone.choose(0);
		Phone.waitFor("the menu", () -> MainMidlet.dialogState == 0);
	}

	@Test
	public void dTheHelpShowsTheFoodLegend() {
		Phone.menuItem(4);
		Phone.waitFor("the help", () -> MainMidlet.dialogState == 71);
		Phone.choose(0);
		// The food legend is drawn from images, so the panel has no text lines and shown() returns
		// null.
		Phone.waitFor("the legend", () -> MainMidlet.dialogState == 500 && Phone.shown() == null);
		Phone.choose(0);
		Phone.waitFor("the menu", () -> MainMidlet.dialogState == 0);
		back();
	}

	@Test
	public void eTheWeeklyServicesAreSoldBySms() {
		Phone.menuItem(2);
		Phone.waitFor("the info", () -> MainMidlet.dialogState == 3);
		// Option 0 on the info panel opens the weekly service; buying it sends an unpaid SMS whose
		// number and text are checked next.
		Phone.choose(0); // "Serwisy"
		Phone.waitFor("the service", () -> MainMidlet.dialogState == 850);
		Phone.choose(0);
		unpaid(851, "7428");
		assertEquals("START NAGRODA", Connection.lastText); // the terms passed on the first service
		Phone.choose(1); // "Anuluj"
		Phone.waitFor("the info", () -> MainMidlet.dialogState == 3);
		Phone.choose(1);
		Phone.waitFor("the menu", () -> MainMidlet.dialogState == 0);
	}

	@Test
	public void fMoreGamesAreOrderedBySms() {
		Phone.menuItem(3);
		Phone.waitFor("the intro", () -> MainMidlet.dialogState == 4);
		Phone.choose(0);
		Phone.waitFor("the games", () -> MainMidlet.dialogState == 5);
		// Option 1 on the games panel orders by SMS, and the fixed SMS text is checked below.
		Phone.choose(1);
		unpaid(7, "8064");
		assertEquals("ATAK#PYTON.", Connection.lastText);
		Phone.choose(1);
		Phone.waitFor("the menu", () -> MainMidlet.dialogState == 0);
		// On the games list, left moves from the first option to the last one.
		Phone.menuItem(3); // no intro the second time
		Phone.waitFor("the games", () -> MainMidlet.dialogState == 5);
		Phone.key(Phone.LEFT); // "Powrót", the last
		Phone.key(Phone.FIRE);
		Phone.waitFor("the menu", () -> MainMidlet.dialogState == 0);
	}

	@Test
	public void gTheGameIsSentToAFriendsValidNumber() {
		Phone.menuItem(4);
		Phone.waitFor("the gift", () -> MainMidlet.dialogState == 20);
		Phone.choose(0);
		// Each wrong number breaks one rule: eight digits, ten digits, a letter, +48 followed by
		// eight digits, and eleven digits without the plus. Each gives dialog 24, and its OK
		// returns to the text box for the next try.
		String[] wrong = {"60123456", "6012345678", "60123456a", "+4860123456", "48601234567"};
		for (int i = 0; i < wrong.length; i++) {
			Phone.type(wrong[i]);
			Phone.waitFor("the number refused", () -> MainMidlet.dialogState == 24);
			assertEquals("Podaj poprawny, 9-cio cyfrowy, numer telefonu (ewentualnie poprzedzony +48)", Phone.shown());
			Phone.choose(0);
		}
		Phone.type("601234567");
		// A bare nine-digit number is sent with +48 in front and a full stop after it.
		unpaid(23, "2800");
		assertEquals("+48601234567.", Connection.lastText);
		Phone.choose(1);
		Phone.menuItem(4);
		Phone.choose(0);
		Phone.type("+48501234567");
		// State 23 may still be set from the first send, so the wait also checks the new SMS text;
		// the +48 form gives the same text as the bare number.
		Phone.waitFor("the billing answer", () -> MainMidlet.dialogState == 23 && "+48501234567.".equals(Connection.lastText));
		Phone.choose(1);
		Phone.waitFor("the menu", () -> MainMidlet.dialogState == 0);
	}

	@Test
	public void hADueUpdateCheckIsAskedBeforeAModesMenu() {
		// A last request time of 0 makes an update check due, so opening a mode's menu asks
		// question 46 first.
		Phone.set(MainMidlet.instance, "lastRequestTime", new Long(0));
		Phone.menuItem(0);
		Phone.waitFor("the question", () -> MainMidlet.dialogState == 46);
		Phone.choose(1); // "Nie"
		Phone.waitFor("the timed mode's menu", () -> menuState() == 2);
		back();
	}

	@Test
	public void iAScreenAskedForAsTheDispatcherFindsItsQueueEmptyIsStillShown() throws Exception {
		Thread worker = (Thread) Phone.field(MainMidlet.navigator, "worker");
		// The supplier is true when the navigator's worker thread is blocked on a monitor that the
		// test thread holds, as reported by the JVM's thread management bean.
		BooleanSupplier workerWaitsForThisThread = () -> ManagementFactory.getThreadMXBean().getThreadInfo(worker.getId()).getLockOwnerId() == Thread.currentThread().getId();
		synchronized (MainMidlet.gameCanvas) { // the worker's screen change waits for the view
			MainMidlet.instance.requestRemote(2);
			Phone.waitFor("the screen change", workerWaitsForThisThread);
			synchronized (MainMidlet.navigator) { // the change done, the worker stops at the dispatcher with its queue empty
				// gameCanvas.wait releases only the view's monitor, so the first change can finish
				// while the navigator's monitor stays held. The loop ends when dispatching is
				// false and the worker is blocked on a lock the test holds. The second request
				// lands at that moment, and the later back() fails if that screen never appears.
				while (((Boolean) Phone.field(MainMidlet.instance, "dispatching")).booleanValue() || !workerWaitsForThisThread.getAsBoolean())
					MainMidlet.gameCanvas.wait(20);
				MainMidlet.instance.requestRemote(2);
			}
		}
		Phone.waitFor("the second screen change", () -> !((Boolean) Phone.field(MainMidlet.instance, "dispatching")).booleanValue());
		back(); // the new menu opens on the mode of the last game played
	}

	@Test
	public void zExitEndsTheMidlet() {
		Phone.menuItem(6);
		// The MIDlet has ended once the emulator's current MIDlet is no longer this instance.
		Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != MainMidlet.instance);
	}
}

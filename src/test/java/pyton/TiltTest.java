/*
 * Starts one game for all the tests, which run in name order and share its state, and steers it
 * through Connection.tilt. tilt sets the reading in m/s^2 along x and y and leaves the rest of
 * gravity on z. The tests cover the first calibration, turns from a tilt, a calibration that fails
 * while the phone shakes and passes once it is still, and switching tilt steering off.
 */
package pyton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.cldc.sensor.Connection;

import pl.calmetix.pyton.MainMidlet;
import unnamed.SnakeGame;

/** Steering by tilting the phone, on the accelerometer stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TiltTest {
	static SnakeGame game;

	@BeforeClass
	public static void startGame() throws Exception {
		Phone.start();
		Phone.acceptTerms();
		Phone.menuItem(0);
		Phone.menuItem(1);
		Phone.choose(0);
		// Phone.started(true) is awaited here, so every test begins with the tilt flags that this
		// first game set.
		game = Phone.started(true);
	}

	static void tiltMenu() {
		Phone.pauseMenu(game, 5); // "Czujnik ruchu"
		Phone.waitFor("its choices", () -> MainMidlet.dialogState == 403);
	}

	@Test
	public void aTheFirstGameCalibratesTheSensorWhenTiltIsChosen() {
		assertTrue(MainMidlet.instance.tiltSupported);
		assertTrue(MainMidlet.instance.tiltCalibrated);
		assertTrue(MainMidlet.instance.tiltHintShown); // asked once
		assertEquals(2, game.gameState);
	}

	@Test
	public void bATiltTurnsTheSnakeAndMovesTheBlueCircle() {
		// x = 5 gives z = sqrt(9.81² - 25), about 8.44; the test expects direction 3, which it
		// calls a right turn.
		Connection.tilt(5, 0);
		Phone.waitFor("a turn to the right", () -> game.viewport.direction == 3);
		assertTrue(game.arrowOffsetX > 0);
		Connection.tilt(0, 5);
		Phone.waitFor("a turn up", () -> game.viewport.direction == 0);
		assertTrue(game.arrowOffsetY < 0);
		Connection.tilt(0, 0);
		Phone.waitFor("the circle back over the dot", () -> game.arrowOffsetX == 0 && game.arrowOffsetY == 0);
	}

	@Test
	public void cAShakenPhoneFailsTheCalibrationThenAStillOnePasses() {
		tiltMenu();
		Phone.choose(1); // "Skalibruj"
		Phone.waitFor("the calibration prompt", () -> MainMidlet.dialogState == 402);
		// Alternates x between 3 and -3 every 20 ms, at most 60 times (about 1.2 s), while prompt
		// 402 is up, then levels the phone.
		Thread shaking = new Thread() {
			public void run() {
				for (int i = 0; i < 60 && MainMidlet.dialogState == 402; i++) {
					Connection.tilt(i % 2 == 0 ? 3 : -3, 0);
					Phone.pause(20);
				}
				Connection.tilt(0, 0);
			}
		};
		// Started before the calibration is confirmed, so the readings it takes are moving.
		shaking.start();
		Phone.choose(0);
		Phone.waitFor("the failed calibration", () -> MainMidlet.dialogState == 410);
		// Retrying only after the thread ends means the calibration reads a level, still phone.
		Phone.waitFor("the phone still", () -> !shaking.isAlive());
		Phone.choose(0); // "Ponów"
		Phone.waitFor("the calibrated sensor", () -> MainMidlet.dialogState == 500);
		assertTrue(Phone.shown(), Phone.shown().startsWith("Czujnik ruchu został skalibrowany."));
		Phone.choose(0);
		Phone.waitFor("the pause menu", () -> MainMidlet.dialogState == 0 && game.gameState == 5);
	}

	@Test
	public void dTiltSteeringSwitchesOff() {
		tiltMenu();
		// The third choice turns tilt steering off and clears tiltCalibrated.
		Phone.choose(2);
		Phone.waitFor("the answer", () -> MainMidlet.dialogState == 500);
		assertFalse(MainMidlet.instance.tiltCalibrated);
		Phone.choose(0);
		Phone.waitFor("the pause menu", () -> MainMidlet.dialogState == 0 && game.gameState == 5);
	}
}

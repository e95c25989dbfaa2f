/*
 * Checks that Phone.start leaves the main menu's scene on the canvas with the terms dialog,
 * holding "Akceptuję", shown.
 */
package pyton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import pl.calmetix.pyton.MainMidlet;
import unnamed.MenuScreen;

public class StartTest {
	@Test
	public void firstStartShowsTheTermsOverTheMainMenu() throws Exception {
		Phone.start();
		// The field is read through GameView.class, the class named as declaring it.
		assertEquals(MenuScreen.class, Phone.field(MainMidlet.gameCanvas, unnamed.GameView.class, "scene").getClass());
		assertTrue(Phone.shown(), Phone.shown().contains("Akceptuję"));
	}
}

/*
 * Drives the game's requests to the GameServer kept in Phone.server: the rules text, a Top20
 * submission, a retry after the server goes away, and the update check. Order matters: b leaves
 * the score from "Ala" in the server's memory, and c replaces the server with a new one on the
 * same port, whose scores start empty. d changes newest on that server.
 */
package pyton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import pl.calmetix.pyton.MainMidlet;
import server.GameServer;
import unnamed.FoodLegend;
import unnamed.MenuScreen;

/** What the game asks of its server (the stand-in): the rules, the Top20 rankings, the update check. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServerTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
		Phone.acceptTerms();
	}

	/**
	 * Reads one of the scene's three FoodLegend tables and joins the first two strings of each row
	 * with a space; b expects "1. Ala 1234" as the first line.
	 */
	static String[] rows(int table) {
		FoodLegend[] legends = (FoodLegend[]) Phone.field(Phone.scene(), "rows");
		String[][] rows = (String[][]) Phone.field(legends[table], "rows");
		String[] lines = new String[rows.length];
		for (int i = 0; i < rows.length; i++)
			lines[i] = rows[i][0] + " " + rows[i][1];
		return lines;
	}

	@Test
	public void aTheRulesAreDownloaded() {
		Phone.menuItem(2); // info
		Phone.waitFor("the info", () -> MainMidlet.dialogState == 3);
		Phone.choose(2); // "Regulamin"
		Phone.waitFor("the rules", () -> MainMidlet.dialogState == 16);
		assertTrue(Phone.shown(), Phone.shown().startsWith("Regulamin gry Pyton"));
		Phone.choose(0);
		Phone.waitFor("the info again", () -> MainMidlet.dialogState == 3);
		Phone.choose(1);
		Phone.waitFor("the menu", () -> MainMidlet.dialogState == 0);
	}

	@Test
	public void bAScoreSentAfterAGameIsPlacedInTheTop20() {
		MenuScreen.setResult(2, 1234); // as a timed game that ended with 1234 points does
		MainMidlet.instance.requestRemote(2);
		Phone.waitFor("the question", () -> MainMidlet.dialogState == 66);
		assertTrue(Phone.shown(), Phone.shown().startsWith("W ostatniej grze zdobyto 1234 punktów."));
		Phone.choose(0);
		Phone.type("");
		Phone.waitFor("the name asked again", () -> MainMidlet.dialogState == 67);
		Phone.choose(0);
		Phone.type("Ala");
		// Waiting for rowMessages as well ensures the server's answer has reached the scene before
		// its rows are read.
		Phone.waitFor("the rankings", () -> MainMidlet.dialogState == 0 && Phone.field(Phone.scene(), "rowMessages") != null);
		assertEquals(3, ((Integer) Phone.field(Phone.scene(), "state")).intValue());
		// It is the only score the server holds, so top20 ranks it first for the week, the month
		// and all time, and sends position 1 for each.
		for (int table = 0; table < 3; table++)
			assertEquals("1. Ala 1234", rows(table)[0]);
		assertEquals("Twoja pozycja: 1", ((String[]) Phone.field(Phone.scene(), "rowMessages"))[0]);
		Phone.key(Phone.RIGHT);
		assertEquals(1, ((Integer) Phone.field(Phone.scene(), "selection")).intValue());
		Phone.key(Phone.SOFT_LEFT); // "Powrót"
		Phone.waitFor("the timed mode's menu", () -> ((Integer) Phone.field(Phone.scene(), "state")).intValue() == 2);
	}

	@Test
	public void cTheRankingsShowWhatWasSentAndAFailedRequestIsRetried() throws Exception {
		int port = Integer.parseInt(Phone.server.base().replaceAll(".*:(\\d+)/", "$1"));
		Phone.server.stop();
		Phone.menuItem(2); // Top20
		Phone.waitFor("the error", () -> MainMidlet.dialogState == 1010);
		assertEquals("Błąd przy połączeniu z serwerem. Spróbuj ponownie za 30 sekund.", Phone.shown());
		// Started before "Ponów" is chosen, so the retried request finds a server.
		Phone.server = new GameServer(port);
		Phone.choose(0); // "Ponów"
		Phone.waitFor("the rankings", () -> MainMidlet.dialogState == 0 && Phone.field(Phone.scene(), "rows") != null);
		assertEquals(0, rows(0).length); // the stand-in restarted empty
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitFor("the menu", () -> ((Integer) Phone.field(Phone.scene(), "state")).intValue() == 2);
		Phone.menuItem(5); // back
		Phone.waitFor("the main menu", () -> ((Integer) Phone.field(Phone.scene(), "state")).intValue() == 0);
	}

	@Test
	public void dTheUpdateCheckAnswersNoNewVersionThenOffersOne() {
		// With newest not above buildNumber, the server answers the "/2888" request with an empty
		// body.
		Phone.menuItem(5);
		Phone.waitFor("no new version", () -> MainMidlet.dialogState == 500);
		Phone.choose(0);
		// Now handle answers "url#PYTON n#2888", which the game turns into the offer with its SMS
		// text.
		Phone.server.newest = MainMidlet.buildNumber + 1;
		Phone.menuItem(5);
		Phone.waitFor("the offer", () -> MainMidlet.dialogState == 41);
		assertTrue(Phone.shown(), Phone.shown().startsWith("Nowa wersja jest już dostępna!"));
		assertTrue(Phone.shown(), Phone.shown().contains("(SMS na numer 2888 o treści PYTON " + (MainMidlet.buildNumber + 1) + " koszt 0,00 zł)"));
	}
}

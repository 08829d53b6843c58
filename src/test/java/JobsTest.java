import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * One test a job of the game, each run in MicroEmulator from cMIDlet as a user plays it. Help
 * prompts are switched off where the job is not about them, so they do not take the keys.
 */
public class JobsTest {
	static final int MENU = 1073741824, OPTIONS = 1073741825, RULES = 1073741828, MODES = 1073741829;
	static final int LIST = 536870914, NAME = 536870915, AVATAR = 536870916, CARD = 536870917;
	static final int COUNTDOWN = 536870918, BONUS = 536870919, RANKING = 536870920, WINNER_TASK = 536870921;

	@After
	public void stop() throws Exception {
		Emulator.stop();
	}

	static String text(int id) throws Exception {
		return Emulator.text((byte[]) Emulator.call("getResourceBytes", 2, id));
	}

	static String shown(int widgetId) throws Exception {
		return (String) Emulator.call(Emulator.widget(widgetId), "getText");
	}

	static int focusId() throws Exception {
		return (Integer) Emulator.get(Emulator.get("focusWidget"), "id");
	}

	static void menuAndNoHelp() throws Exception {
		Emulator.startToMenu(null);
		Emulator.set("musicOn", false);
	}

	@Test
	public void startShowsIntroLoadsAndReachesTheLogoAndTheSoundQuestion() throws Exception {
		Emulator.start(null);
		Emulator.waitFor("the logo screen", 30000, "screenState", 1);
		Emulator.waitFor("the logo's 3 s", 10000, "appState", 12);
		assertNotNull("the logo sprite", Emulator.element("pixelCache", 34));
		assertEquals("the loading bar is full", Emulator.get("frameTimeMs"), Emulator.get("loadProgress"));
		Emulator.waitFor("the sound question after 3 s", 10000, "screenState", 2);
		assertEquals(text(9), shown(2255));
	}

	@Test
	public void soundQuestionLeftKeyTurnsSoundOnThenTitleThenMenu() throws Exception {
		Emulator.start(null);
		Emulator.waitFor("the sound question", 30000, "screenState", 2);
		Emulator.idle();
		Emulator.press(Emulator.LEFT_SOFT);
		assertEquals(true, Emulator.get("soundEnabled"));
		assertEquals(text(11), shown(2255));
		Emulator.waitFor("the title", 10000, "screenState", 3);
		Emulator.press(Emulator.SELECT);
		Emulator.waitFor("the main menu", 10000, "screenState", MENU);
	}

	@Test
	public void mainMenuCellsOpenGameOptionsAndTheFourScreens() throws Exception {
		menuAndNoHelp();
		int[] screens = { RULES, OPTIONS, 7, 8, 9, 10 };
		for (int cell = 0; cell < 6; cell++) {
			// The menu comes back with the cell chosen last in focus.
			if (cell > 0) Emulator.go(Emulator.DOWN);
			Emulator.go(Emulator.SELECT);
			assertEquals("cell " + (3000 + cell), screens[cell], Emulator.screen());
			Emulator.go(cell == 0 ? Emulator.STAR : Emulator.RIGHT_SOFT);
			assertEquals(MENU, Emulator.screen());
		}
	}

	@Test
	public void optionsToggleSoundAndHelpAndHelpIsKeptAfterRestart() throws Exception {
		File store = Files.createTempDirectory("rms").toFile();
		Emulator.startToMenu(store.getPath());
		closeHelp();
		Emulator.go(Emulator.DOWN, Emulator.SELECT);
		closeHelp();
		assertEquals(OPTIONS, Emulator.screen());
		Emulator.go(Emulator.SELECT);
		Emulator.press(Emulator.LEFT_SOFT);
		Emulator.waitFor("the message", 5000, "screenState", 6);
		assertEquals(true, Emulator.get("soundEnabled"));
		assertEquals(text(11), label(802));
		Emulator.waitFor("options again", 10000, "screenState", OPTIONS);
		Emulator.go(Emulator.DOWN, Emulator.SELECT);
		Emulator.press(Emulator.LEFT_SOFT);
		Emulator.waitFor("the message", 5000, "screenState", 6);
		assertEquals(text(16), label(802));
		assertEquals(false, Emulator.get("musicOn"));
		Emulator.start(store.getPath());
		Emulator.waitFor("the sound question", 30000, "screenState", 2);
		assertEquals("help stays off after a restart", false, Emulator.get("musicOn"));
	}

	@Test
	public void playerListSelectsDeselectsClearsOneAndClearsAllAfterConfirming() throws Exception {
		menuAndNoHelp();
		Emulator.go(Emulator.SELECT, Emulator.LEFT_SOFT);
		assertEquals(LIST, Emulator.screen());
		for (int slot = 0; slot < 8; slot++) assertNotNull(Emulator.widget(51 + slot));
		Emulator.go(Emulator.SELECT);
		assertEquals("an empty list goes straight to name entry", NAME, Emulator.screen());
		Emulator.type("2");
		Emulator.go(Emulator.LEFT_SOFT, Emulator.LEFT_SOFT, Emulator.DOWN);
		Emulator.addPlayer("3");
		Emulator.go(Emulator.UP, Emulator.SELECT);
		assertEquals(356, focusId());
		Emulator.go(Emulator.SELECT);
		assertEquals(true, Emulator.element("playerSelected", 0));
		Emulator.go(Emulator.SELECT);
		assertEquals(59, Emulator.get(Emulator.get(Emulator.widget(356), "focused"), "id"));
		Emulator.go(Emulator.SELECT);
		assertEquals(false, Emulator.element("playerSelected", 0));
		Emulator.go(Emulator.DOWN, Emulator.SELECT, Emulator.DOWN, Emulator.DOWN, Emulator.SELECT);
		assertEquals(text(63) + "d?", label(2255));
		Emulator.go(Emulator.LEFT_SOFT);
		assertNull(Emulator.element("playerNames", 1));
		assertNotNull(Emulator.element("playerNames", 0));
		Emulator.go(Emulator.UP, Emulator.SELECT, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.SELECT);
		assertEquals(text(64), label(2255));
		Emulator.go(Emulator.RIGHT_SOFT);
		assertNotNull("no clears everything", Emulator.element("playerNames", 0));
		Emulator.go(Emulator.SELECT);
		assertEquals(text(64), label(2255));
		Emulator.go(Emulator.LEFT_SOFT);
		assertNull(Emulator.element("playerNames", 0));
	}

	@Test
	public void nameEntryTypesWithMultiTapAndModesThenAvatarAndKeepsThePlayerAfterRestart() throws Exception {
		File store = Files.createTempDirectory("rms").toFile();
		Emulator.startToMenu(store.getPath());
		Emulator.set("musicOn", false);
		Emulator.go(Emulator.SELECT, Emulator.LEFT_SOFT, Emulator.SELECT);
		Emulator.type("22");
		Emulator.press(Emulator.POUND);
		assertEquals(text(19), shown(456));
		Emulator.type("333");
		Emulator.press(Emulator.POUND);
		Emulator.type("5", "7");
		assertEquals("bF57", shown(2257));
		Emulator.press(Emulator.LEFT);
		assertEquals("bF5", shown(2257));
		assertEquals("Left: 7", shown(457));
		Emulator.go(Emulator.LEFT_SOFT);
		assertEquals(AVATAR, Emulator.screen());
		Emulator.go(Emulator.RIGHT, Emulator.LEFT_SOFT);
		assertEquals(LIST, Emulator.screen());
		Emulator.start(store.getPath());
		Emulator.waitFor("the sound question", 30000, "screenState", 2);
		assertArrayEquals("bF5".getBytes(), (byte[]) Emulator.element("playerNames", 0));
		assertEquals(26, Emulator.element("playerAvatars", 0));
	}

	@Test
	public void gameModeNeedsTwoPlayersThenPicksTheQuestionBlock() throws Exception {
		menuAndNoHelp();
		Emulator.players(new String[] { "2" });
		Emulator.go(Emulator.RIGHT_SOFT);
		assertEquals("one player is not enough", 12, Emulator.screen());
		Emulator.go(Emulator.LEFT_SOFT, Emulator.DOWN);
		Emulator.addPlayer("3");
		Emulator.go(Emulator.SELECT, Emulator.SELECT, Emulator.RIGHT_SOFT);
		assertEquals(MODES, Emulator.screen());
		Emulator.go(Emulator.DOWN, Emulator.DOWN, Emulator.LEFT_SOFT);
		assertEquals(3, Emulator.get("choiceIndex"));
		assertEquals(14, Emulator.screen());
	}

	@Test
	public void aWholeGameOfThreeScoresEveryTurnRanksBreaksTiesAndNamesTheLoserInTheTask() throws Exception {
		menuAndNoHelp();
		Emulator.players(new String[] { "2" }, new String[] { "3" }, new String[] { "4" });
		Emulator.go(Emulator.RIGHT_SOFT, Emulator.SELECT);
		for (int turn = 0; turn < 3; turn++) {
			assertEquals(14, Emulator.screen());
			Emulator.go(Emulator.LEFT_SOFT);
			Emulator.idle();
			assertEquals("the spin ends on truth or dare", 16, Emulator.screen());
			int player = (Integer) Emulator.get("currentPlayer");
			assertEquals(true, Emulator.element("playerActive", player));
			Emulator.go(turn == 1 ? Emulator.RIGHT_SOFT : Emulator.LEFT_SOFT);
			assertEquals(CARD, Emulator.screen());
			int index = (Integer) Emulator.get("lookupIndex");
			assertEquals(Emulator.text((byte[]) Emulator.call("getResourceBytes", 6, index)), shown(2255));
			assertEquals(((byte[]) Emulator.call("getResourceBytes", 6, index + 1))[0], ((Integer) Emulator.get("timeLimit")).byteValue());
			assertEquals("the first half are truths", turn != 1, index / 2 < (Integer) Emulator.call("resourceCount", 6) / 4);
			Emulator.go(Emulator.LEFT_SOFT, Emulator.LEFT_SOFT);
			assertEquals(COUNTDOWN, Emulator.screen());
			assertTrue("the countdown runs", (Integer) Emulator.get(Emulator.widget(250), "blinkTimer") != -1);
			Emulator.go(Emulator.LEFT_SOFT);
			assertEquals(BONUS, Emulator.screen());
			assertEquals(100, Emulator.element("playerScores", player));
			Emulator.go(Emulator.RIGHT, Emulator.LEFT_SOFT);
			assertEquals("bonus 2 of 5 and the unused swap", 100 + 20 + 25, Emulator.element("playerScores", player));
			assertEquals(268435458, focusId());
			Emulator.go(Emulator.RIGHT_SOFT);
		}
		assertEquals(RANKING, Emulator.screen());
		Emulator.go(Emulator.LEFT_SOFT);
		assertEquals("a tie for first", 19, Emulator.screen());
		Emulator.go(Emulator.LEFT_SOFT);
		Emulator.idle();
		assertEquals("a tie for last", 20, Emulator.screen());
		Emulator.go(Emulator.LEFT_SOFT);
		Emulator.idle();
		assertEquals(WINNER_TASK, Emulator.screen());
		String loser = new String((byte[]) Emulator.element("playerNames", (Integer) Emulator.get("targetPlayer")));
		assertTrue(shown(2255).startsWith(loser + " "));
		Emulator.go(Emulator.LEFT_SOFT, Emulator.LEFT_SOFT, Emulator.LEFT_SOFT);
		assertEquals(23, Emulator.screen());
		assertTrue(shown(2255).startsWith(loser + " "));
		Emulator.go(Emulator.LEFT_SOFT);
		assertEquals(MENU, Emulator.screen());
	}

	@Test
	public void helpPromptShowsAfterTwoSecondsRightClosesLeftTurnsHelpOff() throws Exception {
		Emulator.startToMenu(null);
		closeHelp();
		assertEquals(812, focusId());
		assertEquals(true, Emulator.get("musicOn"));
		Emulator.go(Emulator.DOWN, Emulator.SELECT);
		waitForHelp();
		assertEquals(text(99) + text(101), label(268435457));
		Emulator.go(Emulator.LEFT_SOFT);
		assertEquals(false, Emulator.get("musicOn"));
		Emulator.go(Emulator.RIGHT_SOFT, Emulator.UP, Emulator.SELECT);
		Thread.sleep(3000);
		assertEquals("no help on the rules", 802, focusId());
	}

	@Test
	public void hidingMidCountdownKeepsTimersAndShowingBringsTheResumePrompt() throws Exception {
		menuAndNoHelp();
		Emulator.players(new String[] { "2" }, new String[] { "3" });
		Emulator.go(Emulator.RIGHT_SOFT, Emulator.SELECT, Emulator.LEFT_SOFT);
		Emulator.idle();
		Emulator.go(Emulator.LEFT_SOFT, Emulator.LEFT_SOFT, Emulator.LEFT_SOFT);
		assertEquals(COUNTDOWN, Emulator.screen());
		Object gauge = Emulator.widget(250);
		Emulator.access.getDisplayAccess().setCurrent(new Form("call"));
		Thread.sleep(500);
		int before = (Integer) Emulator.get(gauge, "position");
		Thread.sleep(1500);
		assertEquals("no time passes while hidden", before, Emulator.get(gauge, "position"));
		Emulator.access.getDisplayAccess().setCurrent((javax.microedition.lcdui.Displayable) Emulator.get("activeCanvas"));
		Emulator.idle();
		assertEquals(268435461, focusId());
		assertEquals(text(118), label(268435461));
		assertEquals(before, Emulator.get(gauge, "position"));
		Emulator.go(Emulator.RIGHT_SOFT);
		Thread.sleep(1000);
		assertTrue("the countdown goes on", (Integer) Emulator.get(gauge, "position") > before);
	}

	@Test
	public void quitFromTheExitScreenEndsTheLoopReleasesImagesAndDestroysTheMidlet() throws Exception {
		menuAndNoHelp();
		MIDlet midlet = Emulator.access.midlet;
		Emulator.go(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.SELECT);
		assertEquals(10, Emulator.screen());
		assertNotNull(Emulator.element("pixelCache", 7));
		Emulator.press(Emulator.LEFT_SOFT);
		Emulator.waitFor("the end of the main loop", 5000, "appState", 255);
		Thread.sleep(1000);
		assertNull("images released", Emulator.element("pixelCache", 7));
		assertNull("the MIDlet is destroyed", MIDletBridge.getMIDletContext(midlet));
	}

	/** Waits for the help prompt of the screen and closes it with the right key. */
	static void closeHelp() throws Exception {
		waitForHelp();
		Emulator.go(Emulator.RIGHT_SOFT);
	}

	static void waitForHelp() throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (Emulator.get("focusWidget") == null || focusId() != 268435457) {
			if (System.currentTimeMillis() > end) throw new AssertionError("no help prompt on screen " + Emulator.screen());
			Thread.sleep(50);
		}
		Emulator.idle();
	}

	/** The text of the first child of a container, such as the body of a dialog. */
	static String label(int containerId) throws Exception {
		Object child = ((Object[]) Emulator.get(Emulator.widget(containerId), "children"))[0];
		return (String) Emulator.call(child, "getText");
	}
}

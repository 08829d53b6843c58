/*
 * Checks start-up, the sound question, the main menu, the options with their saved help setting,
 * the help prompt and quitting, all by key presses on a running game. Each test starts its own
 * game, and the inherited @After stops it. The tests that restart use a temp dir record store.
 * They rely on Emulator.start to stop the running copy first, so that the new one reads what the
 * old one saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Jobs 1 to 4, 9 and 11: the start, the sound question, the main menu, the options, the help
 * prompts and quitting.
 * Each test runs cMIDlet in MicroEmulator as a user plays it; help prompts are switched off
 * where the job is not about them, so they do not take the keys.
 */
public class StartAndMenuJobsTest extends Emulator {

	@Test
	public void startShowsIntroLoadsAndReachesTheLogoAndTheSoundQuestion() throws Exception {
		Emulator.start(null);
		Emulator.waitFor("the logo screen", 30000, "screenState", 1);
		// While the logo waits out its time in appState 12, pixelCache entry 34 is filled and
		// loadProgress has reached frameTimeMs.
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
		// Left soft answers yes: soundEnabled turns true and widget 2255 shows text 11, the same
		// text the options screen shows when sound is turned on.
		Emulator.press(Emulator.LEFT_SOFT);
		assertEquals(true, Emulator.get("soundEnabled"));
		assertEquals(text(11), shown(2255));
		Emulator.cutShort("the title", 3, 10000);
		Emulator.waitFor("the main menu", 10000, "screenState", MENU);
	}

	@Test
	public void mainMenuCellsOpenGameOptionsAndTheFourScreens() throws Exception {
		menuAndNoHelp();
		// Cells 3000 to 3005 open RULES, OPTIONS and screens 7 to 10; STAR leaves the rules, right
		// soft every other screen.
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
		// Help stays on, so closeHelp deals with the prompt on the menu and then on the options
		// screen.
		closeHelp();
		Emulator.go(Emulator.DOWN, Emulator.SELECT);
		closeHelp();
		assertEquals(OPTIONS, Emulator.screen());
		Emulator.go(Emulator.SELECT);
		Emulator.press(Emulator.LEFT_SOFT);
		// Each toggle shows a timed message on screen 6 and then goes back to the options; sound
		// on shows text 11, help off shows text 16.
		Emulator.waitFor("the message", 5000, "screenState", 6);
		assertEquals(true, Emulator.get("soundEnabled"));
		assertEquals(text(11), label(802));
		Emulator.waitFor("options again", 10000, "screenState", OPTIONS);
		Emulator.go(Emulator.DOWN, Emulator.SELECT);
		Emulator.press(Emulator.LEFT_SOFT);
		Emulator.waitFor("the message", 5000, "screenState", 6);
		assertEquals(text(16), label(802));
		assertEquals(false, Emulator.get("helpEnabled"));
		Emulator.start(store.getPath());
		Emulator.waitFor("the sound question", 30000, "screenState", 2);
		// Only help is checked after the restart; the false is read back from the store dir.
		assertEquals("help stays off after a restart", false, Emulator.get("helpEnabled"));
	}

	@Test
	public void helpPromptShowsAfterTwoSecondsRightClosesLeftTurnsHelpOff() throws Exception {
		Emulator.startToMenu(null);
		closeHelp();
		// With help on, the menu prompt closes with focus on 812; the options prompt body is text
		// 99 followed by text 101.
		assertEquals(812, focusId());
		assertEquals(true, Emulator.get("helpEnabled"));
		Emulator.go(Emulator.DOWN, Emulator.SELECT);
		waitForHelp();
		assertEquals(text(99) + text(101), label(268435457));
		Emulator.go(Emulator.LEFT_SOFT);
		assertEquals(false, Emulator.get("helpEnabled"));
		// After left soft turns help off, the rules open without a prompt, so focus stays on 802
		// for 3 s.
		Emulator.go(Emulator.RIGHT_SOFT, Emulator.UP, Emulator.SELECT);
		Thread.sleep(3000);
		assertEquals("no help on the rules", 802, focusId());
	}

	@Test
	public void quitFromTheExitScreenEndsTheLoopReleasesImagesAndDestroysTheMidlet() throws Exception {
		menuAndNoHelp();
		MIDlet midlet = Emulator.access.midlet;
		// Five DOWNs reach the sixth cell, screen 10, whose pixelCache entry 7 is filled.
		Emulator.go(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.SELECT);
		assertEquals(10, Emulator.screen());
		assertNotNull(Emulator.element("pixelCache", 7));
		Emulator.press(Emulator.LEFT_SOFT);
		Emulator.waitFor("the end of the main loop", 5000, "appState", 255);
		Thread.sleep(1000);
		assertNull("images released", Emulator.element("pixelCache", 7));
		// A MIDlet with no context is the same test Emulator.stop waits on to know the MIDlet has
		// ended.
		assertNull("the MIDlet is destroyed", MIDletBridge.getMIDletContext(midlet));
	}
}

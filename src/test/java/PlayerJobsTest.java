/*
 * Drives the player list, name entry and mode choice with key presses on a running game, and
 * checks the result by reading statics and widgets through reflection. Each test starts its own
 * game, and the inherited @After stops it. Most keys go through go, which waits for the game to be
 * idle before and after each key. Name entry uses press and type instead, so that repeated taps on
 * a key land close enough together to count as one letter, and type pauses 1300 ms after each
 * letter so it is committed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Jobs 5 to 7: the rules and the player list, name entry with the avatar, and the game mode.
 * Each test runs cMIDlet in MicroEmulator as a user plays it; help prompts are switched off
 * where the job is not about them, so they do not take the keys.
 */
public class PlayerJobsTest extends Emulator {

	@Test
	public void playerListSelectsDeselectsClearsOneAndClearsAllAfterConfirming() throws Exception {
		menuAndNoHelp();
		// Select then left soft open the list, whose eight slots are widgets 51 to 58; with no
		// players, select goes straight to name entry.
		Emulator.go(Emulator.SELECT, Emulator.LEFT_SOFT);
		assertEquals(LIST, Emulator.screen());
		for (int slot = 0; slot < 8; slot++) assertNotNull(Emulator.widget(51 + slot));
		Emulator.go(Emulator.SELECT);
		assertEquals("an empty list goes straight to name entry", NAME, Emulator.screen());
		Emulator.type("2");
		// One tap on key 2 gives "a"; the two left softs confirm the name and the avatar, the same
		// steps addPlayer ends with, and addPlayer then puts "d" in slot 1.
		Emulator.go(Emulator.LEFT_SOFT, Emulator.LEFT_SOFT, Emulator.DOWN);
		Emulator.addPlayer("3");
		Emulator.go(Emulator.UP, Emulator.SELECT);
		assertEquals(356, focusId());
		// Inside widget 356 the first select marks slot 0, the next moves focus to entry 59, and
		// selecting that unmarks the slot.
		Emulator.go(Emulator.SELECT);
		assertEquals(true, Emulator.element("playerSelected", 0));
		Emulator.go(Emulator.SELECT);
		assertEquals(59, Emulator.get(Emulator.get(Emulator.widget(356), "focused"), "id"));
		Emulator.go(Emulator.SELECT);
		assertEquals(false, Emulator.element("playerSelected", 0));
		Emulator.go(Emulator.DOWN, Emulator.SELECT, Emulator.DOWN, Emulator.DOWN, Emulator.SELECT);
		// The clear-one dialog body is text 63 followed by the name "d" and a question mark; left
		// soft clears slot 1 only.
		assertEquals(text(63) + "d?", label(2255));
		Emulator.go(Emulator.LEFT_SOFT);
		assertNull(Emulator.element("playerNames", 1));
		assertNotNull(Emulator.element("playerNames", 0));
		Emulator.go(Emulator.UP, Emulator.SELECT, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.SELECT);
		// The clear-all entry asks with text 64; right soft declines and keeps slot 0, while left
		// soft on the same question empties it.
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
		// A temp dir record store, so that the player written here is read back after the restart
		// at the end.
		File store = Files.createTempDirectory("rms").toFile();
		Emulator.startToMenu(store.getPath());
		Emulator.set("helpEnabled", false);
		Emulator.go(Emulator.SELECT, Emulator.LEFT_SOFT, Emulator.SELECT);
		Emulator.type("22");
		Emulator.press(Emulator.POUND);
		// Two taps on key 2 give "b"; pound switches the input mode, and widget 456 then shows
		// text 19.
		assertEquals(text(19), shown(456));
		Emulator.type("333");
		Emulator.press(Emulator.POUND);
		Emulator.type("5", "7");
		// The mode after the first pound types "F" from three taps on key 3; after the second
		// pound, keys 5 and 7 type digits.
		assertEquals("bF57", shown(2257));
		Emulator.press(Emulator.LEFT);
		// LEFT deletes the last character; with three characters entered, widget 457 shows 7 more
		// allowed.
		assertEquals("bF5", shown(2257));
		assertEquals("Left: 7", shown(457));
		Emulator.go(Emulator.LEFT_SOFT);
		assertEquals(AVATAR, Emulator.screen());
		Emulator.go(Emulator.RIGHT, Emulator.LEFT_SOFT);
		assertEquals(LIST, Emulator.screen());
		// The restart reads the record store before the sound question, so the name bytes and
		// avatar 26 are already back.
		Emulator.start(store.getPath());
		Emulator.waitFor("the sound question", 30000, "screenState", 2);
		assertArrayEquals("bF5".getBytes(), (byte[]) Emulator.element("playerNames", 0));
		assertEquals(26, Emulator.element("playerAvatars", 0));
	}

	@Test
	public void gameModeNeedsTwoPlayersThenPicksTheQuestionBlock() throws Exception {
		menuAndNoHelp();
		Emulator.players(new String[] { "2" });
		// With one selected player, right soft gives screen 12 instead of the modes; a second
		// player is then added, selected and the modes open.
		Emulator.go(Emulator.RIGHT_SOFT);
		assertEquals("one player is not enough", 12, Emulator.screen());
		Emulator.go(Emulator.LEFT_SOFT, Emulator.DOWN);
		Emulator.addPlayer("3");
		Emulator.go(Emulator.SELECT, Emulator.SELECT, Emulator.RIGHT_SOFT);
		assertEquals(MODES, Emulator.screen());
		Emulator.go(Emulator.DOWN, Emulator.DOWN, Emulator.LEFT_SOFT);
		assertEquals(3, Emulator.get("gameMode"));
		// Two DOWNs and left soft set gameMode 3 and reach screen 14, the screen each turn in
		// RoundJobsTest starts on.
		assertEquals(14, Emulator.screen());
	}
}

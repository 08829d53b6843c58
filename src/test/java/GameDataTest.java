/*
 * Tests the game's data routines by calling them through reflection on one running copy of the
 * game in MicroEmulator, shared by every test in the class. load starts the game, waits for the
 * sound question and sets appState to 255 so the main loop ends and no frame changes the statics
 * the tests then write. Tests write player arrays and counters through setPlayer and Emulator.set,
 * call a routine and compare what it returns or stores. The tests that use players first clear all
 * eight slots, because earlier tests leave their values behind in the shared statics.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.util.HashSet;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What the jobs rest on that needs the game's files: the indexed files and their blocks, the
 * question picking, the ranking, the messages with placeholders, the sprites, text wrapping and
 * the records. The game is started once in MicroEmulator, as far as the sound question (all is
 * loaded then), and its main loop is ended so that nothing else changes its state.
 */
public class GameDataTest {

	@BeforeClass
	public static void load() throws Exception {
		Emulator.start(null);
		Emulator.waitFor("the sound question", 30000, "screenState", 2);
		Emulator.idle();
		Emulator.set("appState", 255);
		// 255 is the same value Emulator.stop writes to end the loop; the pause gives the loop
		// time to see it before any test writes statics.
		Thread.sleep(500);
	}

	@AfterClass
	public static void end() throws Exception {
		// With canvas null, the stop inside a later Emulator.start skips writing appState into
		// this class's ended copy and only waits for the MIDlet to go.
		Emulator.canvas = null;
	}

	/**
	 * Entry index of indexed file number file, as getResourceBytes returns it; an index past the
	 * end gives null, as the first test checks.
	 */
	static byte[] bytes(int file, int index) throws Exception {
		return (byte[]) Emulator.call("getResourceBytes", file, index);
	}

	/**
	 * Writes one slot of the three parallel player arrays; a null name leaves the slot with no
	 * name bytes, and a name is stored in the platform's default charset.
	 */
	static void setPlayer(int player, String name, int score, boolean selected) throws Exception {
		Array.set(Emulator.get("playerNames"), player, name == null ? null : name.getBytes());
		Array.set(Emulator.get("playerScores"), player, score);
		Array.set(Emulator.get("playerSelected"), player, selected);
	}

	@Test
	public void indexedFilesAndTheBlocksOfTheTextFileReadByEntry() throws Exception {
		// File 2 holds 120 texts in UTF-16LE, entry 9 being the sound question; index 120 is one
		// past the last entry and yields null.
		assertEquals(120, Emulator.call("resourceCount", 2));
		assertEquals("Turn the sound on?", Emulator.text(bytes(2, 9)));
		assertNull("an index past the end", bytes(2, 120));
		assertEquals("questions come in pairs", 24, Emulator.call("resourceCount", 6));
		// The entry after a question is a single byte, here 30; RoundJobsTest compares that byte
		// with timeLimit on the card.
		assertEquals(1, bytes(6, 1).length);
		assertEquals(30, bytes(6, 1)[0]);
		assertEquals(39, Emulator.call("resourceCount", 9));
		assertTrue(Emulator.text(bytes(9, 38)).contains("%%"));
		assertEquals("sprites stay in the file, read on demand", 38, Emulator.call("resourceCount", 0));
		assertEquals("sprite 22 has five palettes", 5, bytes(0, 22)[0]);
		assertArrayEquals(new int[] { -54, 122, 6, 62 }, (int[]) Emulator.call("readIntTable", 4));
	}

	@Test
	public void pickRandomLineUsesEachLineOfAHalfOnceThenStartsAgain() throws Exception {
		// Clearing entry 2 of usedResourceFlags, the number also passed as pickRandomLine's second
		// argument, makes the picks start from none used.
		Array.set(Emulator.get("usedResourceFlags"), 2, null);
		Set<Integer> truths = new HashSet<Integer>();
		for (int k = 0; k < 6; k++) {
			Emulator.call("pickRandomLine", true, 2);
			truths.add((Integer) Emulator.get("lookupIndex"));
		}
		// Truths are even indices below 12, so there are exactly six of them: six different picks
		// use them all, and a seventh can only repeat one.
		assertEquals("six different truths", 6, truths.size());
		for (int index : truths) assertTrue(index % 2 == 0 && index < 12);
		Emulator.call("pickRandomLine", true, 2);
		assertTrue("a seventh starts the half again", truths.contains(Emulator.get("lookupIndex")));
		Emulator.call("pickRandomLine", false, 2);
		int dare = (Integer) Emulator.get("lookupIndex");
		// A false first argument picks a dare, from the second half of the 24 entries: 12 to 23.
		assertTrue(dare >= 12 && dare < 24);
	}

	@Test
	public void playersAreOrderedByScoreAndTiesShareARank() throws Exception {
		// Scores 9, 5, 5 and 3 are in slots 2, 0, 3 and 5; slot 6 has 99 but is not selected and
		// is left out. The order is by score from high to low, and the tied 5s keep slot order, so
		// 0 comes before 3. Ranks count distinct scores: 9 ranks 1, both 5s rank 2, and 3 ranks 3,
		// not 4. A null order makes playerRank work the order out itself.
		for (int p = 0; p < 8; p++) setPlayer(p, null, 0, false);
		setPlayer(0, "a", 5, true);
		setPlayer(2, "b", 9, true);
		setPlayer(3, "c", 5, true);
		setPlayer(5, "d", 3, true);
		setPlayer(6, "e", 99, false);
		int[] order = (int[]) Emulator.call("sortedPlayerOrder");
		assertArrayEquals(new int[] { 2, 0, 3, 5 }, order);
		assertEquals(1, Emulator.call("playerRank", order, 2));
		assertEquals(2, Emulator.call("playerRank", order, 0));
		assertEquals(2, Emulator.call("playerRank", order, 3));
		assertEquals(3, Emulator.call("playerRank", (Object) null, 5));
	}

	@Test
	public void messagesFillEachPlaceholder() throws Exception {
		// Message 113 fills the current player's name, totalScore, that player's own score and an
		// ordinal rank: Ann with 300 is 2nd behind Bob with 500.
		for (int p = 0; p < 8; p++) setPlayer(p, null, 0, false);
		setPlayer(1, "Ann", 300, true);
		setPlayer(4, "Bob", 500, true);
		Emulator.set("currentPlayer", 1);
		Emulator.set("totalScore", 120);
		assertEquals("Great, Ann! 120 points this turn, 300 in all. You are 2nd.", Emulator.text((byte[]) Emulator.call("buildMessage", 113)));
		// Message 112 names targetPlayer and then nextPlayer; message 109 reads timeLimit;
		// buildNumberText adds the number 7 after text 17.
		Emulator.set("targetPlayer", 1);
		Emulator.set("nextPlayer", 4);
		assertEquals("Ann takes a task from Bob.", Emulator.text((byte[]) Emulator.call("buildMessage", 112)));
		Emulator.set("timeLimit", 45);
		assertTrue(Emulator.text((byte[]) Emulator.call("buildMessage", 109)).startsWith("You have 45 seconds."));
		assertEquals("Left: 7", Emulator.text((byte[]) Emulator.call("buildNumberText", 17, 7)));
	}

	@Test
	public void spritesAreRebuiltFromTheirPackedFormWithPaletteAndTransparency() throws Exception {
		// Sprite 13 frame 0 holds 128 * 35 = 4480 16-bit pixels; the top four bits of each pixel
		// are the alpha, 0 being see-through.
		short[] header = (short[]) Emulator.call("loadSprite", 13, 0);
		assertEquals(128 * 35, header.length);
		assertEquals("the status header is see-through", 0, (header[0] >> 12) & 0xF);
		short[] frame0 = (short[]) Emulator.call("loadSprite", 22, 0);
		// Frames 0 and 2 of sprite 22 start with different pixel values, each taking its own
		// palette out of the five the sprite has.
		short[] frame2 = (short[]) Emulator.call("loadSprite", 22, 2);
		assertEquals(15, ((int[]) Emulator.element("spriteSizes", 22))[0]);
		assertEquals(0xF, (frame0[0] >> 12) & 0xF);
		assertFalse("each pass takes its own palette", frame0[0] == frame2[0]);
	}

	@Test
	public void aLabelWrapsAtSpacesAndGrowsToItsLines() throws Exception {
		Class<?> widget = Emulator.canvas.getClassLoader().loadClass("Widget");
		// The rect is 60 pixels wide and 0 high; createLabel gets a null parent, the rect, the
		// text bytes and then 1, 0 and -1, and sets the height itself.
		Object rect = Emulator.canvas.getClassLoader().loadClass("Rect").getConstructor(int.class, int.class, int.class, int.class).newInstance(0, 0, 60, 0);
		byte[] text = (byte[]) Emulator.call("stringToBytes", "Move with up and down");
		Object label = Emulator.invoke(widget, null, "createLabel", null, rect, text, 1, 0, -1);
		int lines = (Integer) Emulator.get(label, "lineCount");
		int[] starts = (int[]) Emulator.get(label, "lineOffsets");
		assertTrue(lines > 1);
		// Each line after the first starts on a space byte of the text, and the label's height
		// comes out as 16 pixels for each line.
		for (int line = 1; line < lines; line++) assertEquals("line " + line + " starts at a space", ' ', (char) text[starts[line]]);
		assertEquals(lines * 16, Emulator.get(label, "height"));
	}

	@Test
	public void theCameraCentreKeyWithNoSnapshotKeepsThePreviewOpen() throws Exception {
		ClassLoader loader = Emulator.canvas.getClassLoader();
		Class<?> rect = loader.loadClass("Rect");
		Object layout = rect.getConstructor(int.class, int.class, int.class, int.class).newInstance(0, 0, 64, 48);
		// A preview with a 64 by 48 layout and a null canvas; pressing the centre key with "Take"
		// as the centre text must leave images entry 140 null.
		Object preview = loader.loadClass("CameraPreview").getConstructor(rect, loader.loadClass("javax.microedition.lcdui.Canvas")).newInstance(layout, null);
		Emulator.set("centerText", Emulator.call("stringToBytes", "Take"));
		Emulator.callOn(preview, "keyPressed", Emulator.SELECT);
		assertNull("no snapshot is stored", Emulator.element("images", 140));
	}

	@Test
	public void playersAreSavedAndReadBackFromTheRecordStore() throws Exception {
		// saveRecords(-1) must return true. The values are then overwritten, and readRecords(-1)
		// must bring back the saved ones: Zoe with avatar 31 in slot 3, no name in slot 0, and
		// helpEnabled false. With start(null) this runs on the in-memory record store.
		for (int p = 0; p < 8; p++) setPlayer(p, null, 0, false);
		setPlayer(3, "Zoe", 0, false);
		Array.set(Emulator.get("playerAvatars"), 3, 31);
		Emulator.set("helpEnabled", false);
		assertEquals(true, Emulator.call("saveRecords", -1));
		setPlayer(3, "x", 0, false);
		Array.set(Emulator.get("playerAvatars"), 3, 0);
		Emulator.set("helpEnabled", true);
		Emulator.call("readRecords", -1);
		assertArrayEquals("Zoe".getBytes(), (byte[]) Emulator.element("playerNames", 3));
		assertEquals(31, Emulator.element("playerAvatars", 3));
		assertNull(Emulator.element("playerNames", 0));
		assertEquals(false, Emulator.get("helpEnabled"));
	}
}

import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * One full-screen canvas drives the whole game. Nearly all state is static, so only one instance
 * is expected; the constructor stores it in instanceA, instanceB, instanceC and activeCanvas. The
 * screen is 128 by 128 pixels: rows 0..111 hold the widgets and rows 112..127 the soft-key bar.
 * Game logic runs on the thread cMIDlet.startApp starts, one tick per frame of at least 125 ms, and
 * a second short-lived thread does the loading.
 */
public final class TruthOrDareCanvas extends FullCanvas implements Runnable, SoundListener {

	public static TruthOrDareCanvas instanceB;

	public static TruthOrDareCanvas instanceC;

	public static TruthOrDareCanvas instanceA;

	/**
	 * Each row is one timer: [0] elapsed ms (negative when the slot is free), [1] the elapsed
	 * value at which it fires, [2] the action bit sent through sendKey, [3] the repeat period, or
	 * 0 for a one-shot timer.
	 */
	public static int[][] timerSlots = new int[15][4];

	/**
	 * A paused slot does not count time. setTimerSlot pauses one-shot timers, so each caller that
	 * wants one to run clears this flag itself; hideNotify pauses every slot and showNotify
	 * resumes them.
	 */
	public static boolean[] timerSlotPaused = new boolean[15];

	/**
	 * Number of slots ever used; scheduleTimer reuses a free slot below it before growing it.
	 */
	private static int timerSlotCount;

	/**
	 * Wall-clock times of the previous and current updateTimers call; their difference, less any
	 * pendingTimeOffset, is how far each running timer advances.
	 */
	private static long previousTickTime;

	public static long currentTickTime;

	private static int tickDelta;

	/**
	 * Milliseconds that the next updateTimers call must not count, such as time spent decoding
	 * sprites or time while hidden; updateTimers consumes it and resets it to 0.
	 */
	public static long pendingTimeOffset;

	/**
	 * Two 64-bit words forming action bits 0..127. Bits 0..19 come from keys, bit 40 marks any key
	 * press, and others such as 41, 44, 46, 57 and 58 come from timers and animations.
	 */
	public static final long[] actionBits = new long[2];

	/**
	 * Snapshot of actionBits taken before each tick, so run clears only the bits the tick could
	 * see and keeps any that keyPressed set meanwhile.
	 */
	public static long[] lastActionBits = new long[2];

	/**
	 * The array index is the file number. Files 0..4 use resourceOffsets and resourceData at the
	 * same index, while slots 5..9 hold the five blocks packed inside file 3.
	 */
	private static final String[] resourcePaths = { "/gfx", "/snd", "/texts.lib", "/th", "/a" };

	/**
	 * Entries loaded into memory, per slot. Slot 2 holds the texts taken from block 0 of file 3,
	 * and slots 5..9 hold the other blocks when loadJarBlock keeps them.
	 */
	public static byte[][][] resourceData = new byte[10][][];

	/**
	 * One flag per line pair of a text block, marking lines pickRandomLine already handed out, so
	 * lines do not repeat until a half of the block is used up.
	 */
	public static boolean[][] usedResourceFlags = new boolean[5][];

	private static int readOffset;

	/**
	 * Absolute entry offsets per slot. A non-null entry means the slot is still read lazily from
	 * storage; loadResourceBlock sets it to null once all entries sit in resourceData.
	 */
	private static int[][] resourceOffsets = new int[10][];

	public static InputStream[] resourceStreams = new InputStream[5];

	/**
	 * Entry index of the last line returned by pickRandomLine. The entry right after it holds that
	 * line's time limit in its first byte.
	 */
	public static int lookupIndex;

	/**
	 * The eight bytes every PNG stream starts with; loadSprite copies them in before the chunks it
	 * rebuilds.
	 */
	public static final byte[] pngSignature = { -119, 80, 78, 71, 13, 10, 26, 10 };

	/**
	 * Filled by loadParts(1). loadSprite needs it to write chunk checksums.
	 */
	public static final int[] crcTable = new int[256];

	/**
	 * Current scene number. Scenes with bit 0x40000000 set show their help once, tracked in
	 * helpPending by the low bits (0..5); scenes with bit 0x20000000 schedule help on each visit.
	 * 48 and 49 are transition states.
	 */
	public static int screenState;

	/**
	 * Left soft-key label as UTF-16LE bytes, or null when the left key has no action here;
	 * pickKeyAction returns 2 for the left key only while this is set.
	 */
	public static byte[] leftText;

	/**
	 * Right soft-key label; while it is non-null the right soft key yields action 1 in
	 * pickKeyAction.
	 */
	public static byte[] rightText;

	/**
	 * Top-level widgets in paint order, so a later entry draws over an earlier one. addWidget also
	 * links them into a ring through next and previous.
	 */
	public static Widget[] widgets = new Widget[40];

	public static int widgetCount = 0;

	/**
	 * Widget that receives key updates in pickKeyAction. Prompts save the previous one in
	 * linkedWidget before taking focus.
	 */
	public static Widget focusWidget;

	/**
	 * Bit sets over sprite numbers: loadedFlags marks decoded sprites and neededFlags is rebuilt
	 * by refreshSprites from the widgets on screen.
	 */
	private static final int[] loadedFlags = new int[2];

	private static final int[] neededFlags = new int[2];

	/**
	 * Time of the current advanceAnimations pass.
	 */
	private static long animationNow = 0L;

	/**
	 * Reference time for animation delays. addTimedTimer resets it to the present, so each delay
	 * counts from the most recent addTimedTimer call; showNotify moves it forward by the time
	 * spent hidden.
	 */
	private static long nextFrameTime = 0L;

	private static final Random random = new Random();

	/**
	 * Decoded pixels per sprite number. refreshSprites tracks them in neededFlags and loadedFlags,
	 * two 32-bit words, which cover indices 0..63.
	 */
	public static final short[][] pixelCache = new short[56][];

	/**
	 * Width and height per sprite, filled by loadSprite even with pass -2; sprites 41..44 copy the
	 * size of sprite 22.
	 */
	public static final int[][] spriteSizes = new int[56][2];

	/**
	 * Slot 0 holds a picture of the previous screen that restartScene paints before building a
	 * wheel scene, drawn by paintState while the new scene slides in.
	 */
	public static final Image[] overlayImages = new Image[2];

	/**
	 * Image slots of CameraPreview: 127 holds the saved screen and snapshotSlot the snapshot.
	 */
	public static final Image[] images = new Image[141];

	public static int snapshotSlot;

	/**
	 * Centre soft-key label, drawn only by CameraPreview.
	 */
	public static byte[] centerText;

	/**
	 * Screen position of that picture; restartScene animates slot 0 away by 112 rows.
	 */
	public static final Rect[] overlayRects = new Rect[2];

	public static TruthOrDareCanvas activeCanvas = null;

	public static final Rect screenRect = new Rect(0, 0, 128, 112);

	public static final Rect fullScreenRect = new Rect(0, 0, 128, 128);

	public static final Rect bottomBarRect = new Rect(0, 112, 128, 16);

	/**
	 * Title and field areas of the name-entry scene.
	 */
	public static final Rect titleRect = new Rect(16, 6, 96, 24);

	public static final Rect menuRect = new Rect(10, 43, 108, 59);

	/**
	 * Area of the dialogs built by buildChoiceScreen and buildMenuScreen; it spans rows -1..111.
	 */
	public static final Rect dialogRect = new Rect(7, -1, 113, 113);

	/**
	 * Eased percentages read from int table 5; interpolateRect looks up the entry at the same
	 * fraction of the table as the linear progress.
	 */
	public static int[] easeTable;

	/**
	 * Int table 4: entries 0 and 1 are where panels 212 and 213 slide to when a scene opens;
	 * entries 2 and 3 are the positions buildScreen gives them and that exit animations return
	 * them to.
	 */
	public static int[] layoutPositions;

	/**
	 * Time hideNotify ran; showNotify turns it into pausedDuration and then into
	 * pendingTimeOffset.
	 */
	private static long hideTime = 0L;

	private static long pausedDuration = 0L;

	/**
	 * Raised step by step by loadParts and drawn by paintState as a bar whose full width is
	 * reached at frameTimeMs.
	 */
	private static int loadProgress = 0;

	public static boolean soundEnabled = false;

	/**
	 * Persisted in record 2. When false, changeScene schedules no help prompts; the left soft key
	 * on a help prompt clears it.
	 */
	public static boolean helpEnabled = true;

	/**
	 * 1..3 from the game-mode menu; card lines come from text slot 5 + gameMode and
	 * usedResourceFlags[gameMode].
	 */
	public static int gameMode;

	/**
	 * True while the card shows a truth line; the left key on scene 16 sets it and the right key
	 * clears it. It also picks help text 107 instead of 108 and the card colour.
	 */
	public static boolean truthMode = false;

	/**
	 * Six flags, one per 0x40000000 scene, true while that scene's help has not yet been shown.
	 */
	public static boolean[] helpPending;

	/**
	 * Name bytes, at most 10, or null for an unused slot; saved with the avatars in record 1.
	 */
	private static byte[][] playerNames = new byte[8][];

	/**
	 * Avatar sprite number, 25..32 once chosen and -1 after resetPlayer. The avatar minus 25
	 * indexes int table 3 for background colours.
	 */
	public static int[] playerAvatars = new int[8];

	/**
	 * Score, capped at 9999 whenever tickState adds points.
	 */
	public static int[] playerScores = new int[8];

	/**
	 * Whether the player still holds the bonus, worth 25 points in the rating step; it is cleared
	 * when the player swaps a dare card for another dare.
	 */
	private static boolean[] playerBonus = new boolean[8];

	/**
	 * Taking part in the current game, chosen in the player list.
	 */
	private static boolean[] playerSelected = new boolean[8];

	/**
	 * Still due a turn in this round; cleared after the rating step and copied from playerSelected
	 * when a new round starts.
	 */
	private static boolean[] playerActive = new boolean[8];

	/**
	 * Avatar highlighted in the avatar picker; on confirmation it briefly holds the packed sprite
	 * code of the chosen cell.
	 */
	public static int selectedAvatar;

	/**
	 * Name being edited between the name-entry and avatar scenes; it reaches playerNames only when
	 * an avatar is confirmed.
	 */
	public static byte[] pendingName;

	/**
	 * Points gained since the last reset; the score prompt uses text 114 while it is 80 or less
	 * and 113 above that.
	 */
	public static int totalScore;

	/**
	 * Entry of text slot 9 shown as the prompt of scene 536870921, kept across rebuilds until the
	 * results scene resets it to -1.
	 */
	public static int randomPick = -1;

	/**
	 * Index of the player whose turn it is, also the slot edited from the player list.
	 */
	public static int currentPlayer = -1;

	/**
	 * On the end-of-game scenes, the player taken from the top of the ranking.
	 */
	public static int nextPlayer = -1;

	/**
	 * On the end-of-game scenes, the player taken from the bottom of the ranking.
	 */
	public static int targetPlayer = -1;

	/**
	 * Timer slot that sends bit 57 to open help, or -1; any key press cancels it.
	 */
	public static int helpTimerSlot = -1;

	/**
	 * Set only for prompt 110, which then drops from above the screen instead of rising from
	 * below.
	 */
	public static boolean titleAtTop = false;

	/**
	 * Besides naming a frame length, this is the full-scale value of loadProgress. loadParts ends
	 * by setting loadProgress to it, which fills the loading bar.
	 */
	private static int frameTimeMs = 125;

	/**
	 * Sound id played and cleared at the end of tickState; -1 means none.
	 */
	public static int pendingSound = -1;

	/**
	 * Last sound below id 6 that was played; bit 58 replays it, and playSound refuses to start it
	 * again otherwise once it has stopped.
	 */
	public static int lastSoundId = -1;

	public static int currentSoundId;

	/**
	 * Kept by soundStateChanged from the listener callbacks.
	 */
	public static boolean soundPlaying = false;

	private static Sound sound;

	/**
	 * One-shot timer that sends bit 58 when a sound below id 6 is due to be replayed.
	 */
	public static int soundTimerSlot = -1;

	/**
	 * Line heights for font index 0 and 1; a text mode's high byte selects the index.
	 */
	private static final int[] fontHeights = new int[2];

	private static final int[] charSpacing = new int[2];

	/**
	 * Per-index tables that loadLabels reads from the extra chunk of sprites 0 and 1: a character
	 * key and a byte record for each entry.
	 */
	private static byte[][][] labelData = new byte[2][][];

	private static char[][] labelText = new char[2][];

	private static Font[] fonts = new Font[2];

	/**
	 * Colours for drawText, indices 0..6, filled by loadParts.
	 */
	private static int[] textColors = new int[7];

	private static int fontIndex;

	/**
	 * Scene to open after the current transition or hold; tickState also uses special values (-1,
	 * 16, 536870921, 268435458) to decide what happens when animations end.
	 */
	private static int pendingState = -1;

	/**
	 * Scene shown before the last applyScene, ignoring the transition state 48.
	 */
	private static int previousScreen = -1;

	/**
	 * Low 16 bits of a changeScene argument, kept for the second call that runs after the exit
	 * animation.
	 */
	private static int pendingArg = 0;

	private static int pendingFlags = -1;

	public static boolean needRedraw = false;

	/**
	 * Id of the last chosen main-menu cell (3000..3005); buildMainMenu refocuses it and hintMode
	 * keeps only its sprites 5 and 6 loaded.
	 */
	public static int selectedMenuCell = -1;

	/**
	 * Seconds allowed for the current card, from the first byte of the entry after the card's
	 * line.
	 */
	public static int timeLimit = -1;

	/**
	 * Thirty animation slots in parallel arrays: animRects holds the destination, animTargets the
	 * rectangle being moved, animStarts its bounds when the animation began, with flags, duration
	 * and start delay alongside. A null animRects entry marks a free slot.
	 */
	private static Rect[] animRects = new Rect[30];

	private static Rect[] animTargets = new Rect[30];

	private static Rect[] animStarts = new Rect[30];

	private static int[] animFlags = new int[30];

	private static int[] animDurations = new int[30];

	private static int[] animDelays = new int[30];

	/**
	 * Number of widgets present before restartScene built the new scene; they are removed from the
	 * front of the list once the slide ends.
	 */
	public static int widgetsBeforeReset = -1;

	/**
	 * Scene being slid in by restartScene, entered when changeScene handles sceneChanging.
	 */
	public static int targetScreen = -1;

	/**
	 * True from restartScene until changeScene has removed the old widgets.
	 */
	public static boolean sceneChanging = false;

	/**
	 * Set while a wheel scene is prepared after a full-screen snapshot, limiting avatar sprites to
	 * the current player's.
	 */
	public static boolean skipPlayerOrder = false;

	public static boolean hintMode = false;

	/**
	 * Keeps tickState from running twice at once.
	 */
	public boolean updating = false;

	public static DirectGraphics directGraphics = null;

	/**
	 * The from and to of the last three drawText calls, oldest first.
	 */
	public static int[] clipLeftHistory = { 0, 0, 0 };

	public static int[] clipRightHistory = { 0, 0, 0 };

	/**
	 * Area the next paint must redraw; run resets it to zero size before each tick and repaints
	 * only when the tick grew it.
	 */
	public static Rect dirtyRect = new Rect(0, 0, 0, 0);

	public static int messageTimerSlot = -1;

	/**
	 * Set once advanceAnimations reports nothing left to run; appState 10 then performs the
	 * scene's follow-up step.
	 */
	public static boolean animationsDone = false;

	/**
	 * 0 before the first logo, then 1 and 2 while each logo shows for two seconds.
	 */
	public int introStage = 0;

	public long introTime;

	public Image introImage;

	private static long frameStartTime;

	public static int inputMode = 0;

	/**
	 * 0 waits for keys, 1 loading, 2 intro logos, 10 animations running, 12 timed message, 255
	 * ends the run loop.
	 */
	public static int appState = 2;

	public static boolean paused = false;

	/**
	 * Set during paint; the run loop skips work while it is set, and the hide and show
	 * notifications clear it.
	 */
	private static boolean inPaint;

	/**
	 * Makes paint draw only the status text (entry 119) in the soft-key bar, used by
	 * refreshSprites while sprites are decoded.
	 */
	public static boolean statusRepaint = false;

	/**
	 * Sound id that was playing when the canvas was hidden, replayed by showNotify.
	 */
	public static int resumeSound = -1;

	/**
	 * Timer slot of the running countdown gauge found by showNotify; the right soft key on the
	 * pause prompt unpauses it.
	 */
	private static int pausedCountdownSlot = -1;

	/**
	 * Set by showNotify so the run loop waits 300 ms before its next tick, except during loading
	 * and the intro.
	 */
	private static boolean justShown = false;

	/**
	 * Number of paints after showNotify that clip to the whole screen instead of dirtyRect.
	 */
	private static int repaintCountdown = 2;

	/**
	 * Advances each running slot by the time since the previous call and fires the slots that
	 * reached their deadline. A repeating slot moves its deadline on by one period; a one-shot
	 * slot is freed. A slot fires at most once per call, even after a long gap. Example: previous
	 * tick at 1000, now 1500 and pendingTimeOffset 300: previous becomes 1300, so each running
	 * slot gains 200 ms.
	 */
	public static final void updateTimers() {
		previousTickTime = currentTickTime;
		currentTickTime = System.currentTimeMillis();
		if (pendingTimeOffset != 0L) {
			previousTickTime += pendingTimeOffset;
			pendingTimeOffset = 0L;
		}
		tickDelta = (int)(currentTickTime - previousTickTime);
		for (int slot = 0; slot < timerSlotCount; slot++) {
			// A zero or negative gap leaves every slot untouched; the += inside the condition is
			// what advances elapsed time.
			if (tickDelta > 0 && timerSlots[slot][0] >= 0 && !timerSlotPaused[slot] && (timerSlots[slot][0] += tickDelta) >= timerSlots[slot][1]) {
				if (0 != timerSlots[slot][3]) timerSlots[slot][1] += timerSlots[slot][3];
				else timerSlots[slot][0] = -1;
				sendKey(timerSlots[slot][2]);
			}
		}
	}

	/**
	 * Returns the slot used; the timer starts paused unless repeat is true. Example: with slots
	 * 0..2 in use and slot 1 free, the new timer takes slot 1; with none free it takes slot 3 and
	 * timerSlotCount becomes 4.
	 */
	public static final int scheduleTimer(int delay, int code, boolean repeat) {
		int freeSlot = 0;
		int search;
		for (search = 0; search < timerSlotCount; search++) {
			if (timerSlots[search][0] < 0) {
				freeSlot = search;
				break;
			}
		}
		if (search == timerSlotCount) freeSlot = timerSlotCount++;
		setTimerSlot(freeSlot, 0, delay, code, repeat);
		return freeSlot;
	}

	/**
	 * Elapsed time starts at start and the slot fires at start + length. Slots outside 0..14 are
	 * ignored.
	 */
	public static final void setTimerSlot(int slot, int start, int length, int code, boolean repeat) {
		if (slot < 0) return;
		if (slot >= 15) return;
		timerSlots[slot][0] = start;
		timerSlots[slot][1] = start + length;
		timerSlots[slot][2] = code;
		timerSlots[slot][3] = repeat ? length : 0;
		timerSlotPaused[slot] = true;
		if (repeat) timerSlotPaused[slot] = false;
	}

	/**
	 * Sets action bit index (0..127). Synchronized on the class, like the clearing block in run,
	 * so a bit set from the key event thread is not lost while the game thread clears bits.
	 */
	public static final synchronized void sendKey(int index) {
		actionBits[index / 64] |= 1L << index % 64;
	}

	/**
	 * Tests a bit for the current tick; run clears it after the tick.
	 */
	public static final boolean isPressed(int index) {
		if ((actionBits[index / 64] & 1L << index % 64) != 0L) return true;
		return false;
	}

	public static final boolean anyPressed() {
		for (int word = 0; word < 2; word++) {
			if (actionBits[word] != 0L) return true;
		}
		return false;
	}

	/**
	 * Reads the index header of a freshly opened file: a two-byte little-endian count, then that
	 * many four-byte little-endian offsets counted from the end of the header. They are stored as
	 * absolute offsets, so entry k spans offsets k..k+1 and the file holds count - 1 entries.
	 * Example: count 3 makes a 14-byte header, so a stored offset of 0 becomes 14. A repeat call
	 * does nothing, and a read error leaves the slot null.
	 */
	private static final void readResourceIndex(int file) {
		if (resourceOffsets[file] != null) return;
		try {
			int countValue = (resourceStreams[file].read() & 0xFF) + ((resourceStreams[file].read() & 0xFF) << 8);
			resourceOffsets[file] = new int[countValue];
			byte[] raw = new byte[4 * countValue];
			resourceStreams[file].read(raw);
			readOffset = 2 + 4 * countValue;
			for (int k = 0; k < countValue; k++) resourceOffsets[file][k] = readOffset + readInt(raw, k * 4, false);
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Reads every entry of an indexed file into resourceData in order, from the stream left right
	 * after the header. File 3 instead has its five blocks loaded by loadJarBlock. Clearing the
	 * offsets afterwards switches getResourceBytes and resourceCount to the in-memory data.
	 */
	public static final void loadResourceBlock(int file) {
		try {
			if (resourceOffsets[file] != null && resourceOffsets[file].length > 0 && file != 3) resourceData[file] = new byte[resourceOffsets[file].length - 1][];
			if (resourceData[file] != null) {
				for (int k = 0; k < resourceData[file].length; k++) {
					resourceData[file][k] = new byte[resourceOffsets[file][k + 1] - resourceOffsets[file][k]];
					resourceStreams[file].read(resourceData[file][k]);
				}
			} else if (file == 3) {
				for (int k = 0; k < 5; k++) loadJarBlock(k, null, true);
			}
			resourceOffsets[file] = null;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Reads one block of file 3 and parses the block's own index header, laid out like the one
	 * readResourceIndex reads. With keep true all entries go into resourceData[5 + block];
	 * otherwise only their offsets, relative to the block start, go into resourceOffsets[5 +
	 * block], and getResourceBytes later adds the block start. Needs resourceOffsets[3] from
	 * openResource(3, false). The stream is closed at the end, including one passed in by the
	 * caller.
	 */
	public static final void loadJarBlock(int block, InputStream stream, boolean keep) {
		try {
			byte[] raw = new byte[resourceOffsets[3][block + 1] - resourceOffsets[3][block]];
			InputStream input;
			if (stream == null) {
				input = resourcePaths[3].getClass().getResourceAsStream(resourcePaths[3]);
			} else input = stream;
			// skip may move fewer bytes than asked, so it repeats until the block start is
			// reached.
			for (long skipped = 0; skipped < resourceOffsets[3][block]; skipped += input.skip(resourceOffsets[3][block] - skipped)) ;
			input.read(raw);
			input.close();
			System.gc();
			ByteArrayInputStream reader;
			int count;
			int[] offsets = new int[count = ((reader = new ByteArrayInputStream(raw)).read() & 0xFF) + ((reader.read() & 0xFF) << 8)];
			byte[] table = new byte[4 * count];
			reader.read(table);
			int base = 2 + 4 * count;
			for (int k = 0; k < count; k++) offsets[k] = base + readInt(table, k * 4, false);
			if (!keep) resourceOffsets[5 + block] = offsets;
			else {
				resourceData[5 + block] = new byte[offsets.length - 1][];
				for (int k = 0; k < resourceData[5 + block].length; k++) {
					resourceData[5 + block][k] = new byte[offsets[k + 1] - offsets[k]];
					reader.read(resourceData[5 + block][k]);
				}
			}
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Opens the file, reads its index and, when load is true, all of its entries; the stream is
	 * closed either way, so later lazy reads reopen the file.
	 */
	public static final void openResource(int file, boolean load) {
		resourceStreams[file] = resourcePaths[file].getClass().getResourceAsStream(resourcePaths[file]);
		readResourceIndex(file);
		if (load) loadResourceBlock(file);
		try {
			resourceStreams[file].close();
			resourceStreams[file] = null;
		} catch (IOException ex) {
		}
		System.gc();
	}

	/**
	 * Returns one entry: from memory when the slot was fully loaded, else by reopening the file
	 * and skipping to the entry. Slots 5..9 are read from file 3 at the block start plus the entry
	 * offset. A failure, or an index outside the loaded array, gives null, so setTextPair's -1
	 * yields no label.
	 */
	public static final byte[] getResourceBytes(int file, int index) {
		if (resourceOffsets[file] == null && index < resourceData[file].length && index >= 0) return resourceData[file][index];
		if (resourceOffsets[file] != null) {
			try {
				byte[] bytes = new byte[resourceOffsets[file][index + 1] - resourceOffsets[file][index]];
				if (file >= 5) {
					resourceStreams[3] = resourcePaths[3].getClass().getResourceAsStream(resourcePaths[3]);
					int offset = resourceOffsets[3][file - 5] + resourceOffsets[file][index];
					for (long skipped = 0; skipped < offset; skipped += resourceStreams[3].skip(offset - skipped)) ;
					resourceStreams[3].read(bytes);
					resourceStreams[3].close();
					resourceStreams[3] = null;
					System.gc();
					return bytes;
				}
				resourceStreams[file] = resourcePaths[file].getClass().getResourceAsStream(resourcePaths[file]);
				if (resourceStreams[file] != null) for (long skipped = 0; skipped < resourceOffsets[file][index]; skipped += resourceStreams[file].skip(resourceOffsets[file][index] - skipped)) ;
				if (resourceStreams[file] != null) {
					resourceStreams[file].read(bytes);
					if (resourceStreams[file] != null) resourceStreams[file].close();
					resourceStreams[file] = null;
					System.gc();
					return bytes;
				}
				return null;
			} catch (Exception ex) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Entries in the slot, whether loaded or only indexed; 0 when neither exists.
	 */
	public static final int resourceCount(int file) {
		if (resourceOffsets[file] == null) {
			if (resourceData[file] == null) return 0;
			return resourceData[file].length;
		}
		return resourceOffsets[file].length - 1;
	}

	/**
	 * Returns a line of text block 5 + index not handed out recently. Entries come in pairs, a
	 * line at an even index and its data at the next, and for index below 5 the pairs split in
	 * halves: first true draws from the first half, false from the second. Example: 40 entries are
	 * 20 pairs; first draws pair 0..9, otherwise 10..19, and pair 12 yields entry 24. The chosen
	 * pair is marked used and lookupIndex set to its entry index.
	 */
	public static final byte[] pickRandomLine(boolean first, int index) {
		int from = 0;
		int to = 0;
		int slot = 5 + index;
		if (index < 5) {
			from = first ? 0 : resourceCount(slot) >> 2;
			to = first ? resourceCount(slot) >> 2 : (resourceCount(slot) >> 2) * 2;
		}
		// The flag array is sized from the slot's entry count halved plus one, enough for each
		// pair in either the lazy or the loaded form.
		if (usedResourceFlags[index] == null) {
			if (resourceData[slot] == null) usedResourceFlags[index] = new boolean[resourceOffsets[slot].length / 2 + 1];
			else usedResourceFlags[index] = new boolean[resourceData[slot].length / 2 + 1];
			for (int k = 0; k < usedResourceFlags[index].length; k++) usedResourceFlags[index][k] = false;
		}
		int unused = 0;
		for (int k = from; k < to; k++) {
			if (!usedResourceFlags[index][k]) unused++;
		}
		// Once every pair in the half has been used, the half is cleared so drawing starts over.
		if (unused == 0) {
			for (int k = from; k < to; k++) usedResourceFlags[index][k] = false;
			unused = to - from;
		}
		// pick is 1..unused; the scan stops just after the pick-th unused pair, so chosen is that
		// pair.
		int pick = randomInt(unused) + 1;
		int pos;
		for (pos = from; pos < to && pick != 0; pos++) {
			if (!usedResourceFlags[index][pos]) pick--;
		}
		int chosen = pos - 1;
		usedResourceFlags[index][chosen] = true;
		lookupIndex = chosen * 2;
		return getResourceBytes(slot, lookupIndex);
	}

	// Rebuilds a PNG stream from the packed sprite data and reads back its pixels
	public static final short[] loadSprite(int spriteIndex, int pass) {
		// Packed layout: byte 0 counts the alternative nibble-packed chunks, then two big-endian
		// bytes each give width and height, then chunks of a four-byte big-endian length followed
		// by data. pass chooses which alternative is kept: pass 0 keeps the first and caches the
		// pixels, pass n keeps number n and returns the pixels uncached, and pass -2 only records
		// the size. Returns null when the entry is missing.
		Image image = null;
		byte[] src;
		if ((src = getResourceBytes(0, spriteIndex)) == null) return null;
		// Room for the signature, the rebuilt header and the type and checksum words added to each
		// chunk.
		byte[] out = new byte[src.length + 200];
		byte firstByte = src[0];
		int srcPos = 1;
		int outPos = 8;
		int rowCount = 0;
		int seen = 0;
		System.arraycopy(pngSignature, 0, out, 0, pngSignature.length);
		int width = 0;
		int height = 0;
		while (srcPos < src.length) {
			byte[] target = out;
			int chunkStart = outPos;
			int skip = 0;
			int dataLen;
			// The first record is the size; it becomes a header chunk of length 13 built from
			// width, height and the five fixed bytes that follow.
			if (seen == 0) {
				dataLen = 13;
				width = ((src[srcPos++] & 0xFF) << 8) | (src[srcPos++] & 0xFF);
				height = ((src[srcPos++] & 0xFF) << 8) | (src[srcPos++] & 0xFF);
				spriteSizes[spriteIndex][0] = width;
				spriteSizes[spriteIndex][1] = height;
				// Pass -2 only records the size, as loadParts does for every sprite at start-up.
				if (pass == -2) {
					System.gc();
					return null;
				}
				// Length, chunk type, width and height, each four bytes big-endian through
				// toBytes4.
				System.arraycopy(toBytes4(13), 0, out, outPos, 4);
				System.arraycopy(toBytes4(1229472850), 0, out, outPos + 4, 4);
				System.arraycopy(toBytes4(width), 0, out, outPos + 8, 4);
				System.arraycopy(toBytes4(height), 0, out, outPos + 12, 4);
				outPos += 16;
				out[outPos] = 8;
				out[outPos + 1] = 3;
				out[outPos + 2] = 0;
				out[outPos + 3] = 0;
				out[outPos + 4] = 0;
				outPos += 5;
				chunkStart = outPos;
			} else {
				// Each later chunk starts with its data length, read big-endian.
				dataLen = readInt(src, srcPos, true);
				int tag;
				// For sprites 0 and 1 the second chunk is not written to the image; loadLabels
				// reads it below.
				if (spriteIndex < 2 && seen == 1) {
					tag = 1716473428;
					skip = 1;
				} else if (rowCount < firstByte) {
					tag = 1347179589;
					rowCount++;
					if (pass != rowCount - 1) skip = 1;
				} else if (dataLen == 1) tag = 1951551059;
				else tag = 1229209940;
				if (skip == 0) {
					System.arraycopy(src, srcPos, target, chunkStart, 4);
					srcPos += 4;
					System.arraycopy(toBytes4(tag), 0, target, chunkStart + 4, 4);
					chunkStart += 8;
					if (tag == 1347179589) {
						byte[] packed = new byte[dataLen];
						// Each source byte holds two 4-bit values, high nibble first, and each
						// becomes one output byte shifted up by four: source 0x3A gives 0x30 and
						// 0xA0. The source therefore advances by half the output length, rounded
						// up.
						for (int k = 0; k < dataLen; k++) packed[k] = (byte)(((src[srcPos + k / 2] >> (k % 2 == 0 ? 4 : 0)) & 0xF) << 4);
						System.arraycopy(packed, 0, target, chunkStart, dataLen);
						chunkStart += dataLen;
						srcPos += dataLen % 2 == 0 ? dataLen / 2 : dataLen / 2 + 1;
					} else {
						System.arraycopy(src, srcPos, target, chunkStart, dataLen);
						chunkStart += dataLen;
						srcPos += dataLen;
					}
				} else if (tag == 1716473428) {
					if (pass == 0) loadLabels(src, spriteIndex, srcPos + 4);
					srcPos += 4 + dataLen;
				} else {
					// A skipped alternative is stored nibble-packed, so its source size is half
					// dataLen rounded up, plus the four-byte length.
					srcPos += 4 + (dataLen % 2 == 0 ? dataLen / 2 : dataLen / 2 + 1);
				}
			}
			if (skip == 0) {
				int crc = -1;
				// Checksum over the chunk type and data through crcTable, which loadParts(1) must
				// have filled before the first sprite is decoded; the intro in tickState does
				// this.
				for (int k = chunkStart - dataLen - 4; k < chunkStart; k++) crc = crcTable[(crc ^ target[k]) & 0xFF] ^ (crc >> 8) & 0xFFFFFF;
				System.arraycopy(toBytes4(~crc), 0, target, chunkStart, 4);
				chunkStart += 4;
			}
			outPos = (target == out) ? chunkStart : outPos;
			seen++;
		}
		// An empty closing chunk with its fixed checksum ends the stream.
		System.arraycopy(toBytes4(0), 0, out, outPos, 4);
		System.arraycopy(toBytes4(1229278788), 0, out, outPos + 4, 4);
		System.arraycopy(toBytes4(-1371381630), 0, out, outPos + 8, 4);
		outPos += 12;
		try {
			image = DirectUtils.createImage(out, 0, outPos);
		} catch (Exception ex) {
		}
		System.gc();
		// Pixels come back as one short each in the 4444 format of DirectGraphics, row by row with
		// the sprite width as scan length.
		short[] pixels = new short[width * height];
		DirectUtils.getDirectGraphics(image.getGraphics()).getPixels(pixels, 0, spriteSizes[spriteIndex][0], 0, 0, spriteSizes[spriteIndex][0], spriteSizes[spriteIndex][1], 4444);
		System.gc();
		if (pass == 0) pixelCache[spriteIndex] = pixels;
		return pixels;
	}

	/**
	 * Reads one entry of file 4 as consecutive little-endian ints; the new array starts at zero,
	 * so += builds each value. Example: bytes 10 00 00 00 FF 00 00 00 give {16, 255}.
	 */
	public static final int[] readIntTable(int file) {
		byte[] raw;
		int[] table = new int[(raw = getResourceBytes(4, file)).length / 4];
		int outPos = 0;
		int inPos = 0;
		while (inPos < raw.length) {
			for (int shift = 0; shift < 4; shift++) {
				int value;
				if ((value = raw[inPos++]) < 0) value += 256;
				table[outPos] += value << 8 * shift;
			}
			outPos++;
		}
		return table;
	}

	/**
	 * Little-endian, or big-endian when reversed. Bytes 01 02 03 04 give 0x04030201 when reversed
	 * is false and 0x01020304 when it is true.
	 */
	public static final int readInt(byte[] data, int offset, boolean reversed) {
		int result = 0;
		int baseShift = reversed ? 3 : 0;
		int dir = reversed ? -1 : 1;
		for (int k = offset; k < offset + 4; k++) result |= (data[k] & 0xFF) << (baseShift + dir * (k - offset)) * 8;
		return result;
	}

	/**
	 * Big-endian counterpart of readInt: 0x01020304 gives 01 02 03 04.
	 */
	public static final byte[] toBytes4(int value) {
		byte[] out = new byte[4];
		for (int k = 3; k >= 0; k--) {
			out[k] = (byte)(0xFF & value);
			value >>= 8;
		}
		return out;
	}

	/**
	 * Either index may be -1, which leaves that soft key without a label and without an action in
	 * pickKeyAction. The bar is marked for redrawing.
	 */
	public static final void setTextPair(int leftIndex, int rightIndex) {
		leftText = getResourceBytes(2, leftIndex);
		rightText = getResourceBytes(2, rightIndex);
		dirtyRect.union(bottomBarRect);
	}

	/**
	 * Draws the soft-key bar: black strip, left label at x 3, right label right-aligned 3 pixels
	 * from the edge. Scenes 1 and 3 have no bar, and while a timed message runs, or an animation
	 * plays with focus on anything but a fully open player popup, only the black strip is drawn.
	 */
	public static final void drawBottomBar(Graphics graphics) {
		if (screenState == 3 || screenState == 1) return;
		graphics.setClip(0, 112, 128, 16);
		graphics.setColor(-16777216);
		graphics.fillRect(0, 112, 128, 16);
		if (appState == 12 || appState == 10 && focusWidget != null && (focusWidget.id != 356 || focusWidget.width == 0)) return;
		// Ids with bit 0x10000000 mark the prompts built by openPrompt, which get their own
		// soft-key labels.
		if (focusWidget != null && (focusWidget.id & 0x10000000) != 0) {
			if (focusWidget.id == 268435457) {
				byte[] hint;
				drawText(hint = getResourceBytes(2, 115), 0, hint.length, 3, 112, graphics, 54);
			}
			byte[] label;
			// The pause prompt shows text 47 on the right, other prompts text 116.
			if (focusWidget.id == 268435461) label = getResourceBytes(2, 47);
			else label = getResourceBytes(2, 116);
			int labelX = 128 - textWidthBytes(label, 0, label.length, 54) - 1;
			drawText(label, 0, label.length, labelX, 112, graphics, 54);
			return;
		}

		// This identity test matches only the untouched text 31. Once concatBytes appends a suffix
		// below, leftText is a new array, so the suffix is never added twice.
		if (leftText == getResourceBytes(2, 31)) {
			switch (screenState) {
				case 19:
					leftText = concatBytes(leftText, (new String(getResourceBytes(2, 86))).toUpperCase().getBytes());
					break;
				case 20: {
					int[] order;
					// On scene 20 the appended word follows the last player's rank plus one, plus
					// one more if the top two tie. Example: scores 30, 20, 10 rank the last player
					// 3, giving 4 and text 89; scores 30, 30, 10 give 2, then 3, then 4 for the
					// tie.
					int rank = playerRank(order = sortedPlayerOrder(), order[order.length - 1]) + 1;
					if (playerScores[order[0]] == playerScores[order[1]]) rank++;
					switch(rank) {
						case 2: leftText = concatBytes(leftText, (new String(getResourceBytes(2, 87))).toUpperCase().getBytes()); break;
						case 3: leftText = concatBytes(leftText, (new String(getResourceBytes(2, 88))).toUpperCase().getBytes()); break;
						case 4: leftText = concatBytes(leftText, (new String(getResourceBytes(2, 89))).toUpperCase().getBytes()); break;
						case 5: leftText = concatBytes(leftText, (new String(getResourceBytes(2, 90))).toUpperCase().getBytes()); break;
						case 6: leftText = concatBytes(leftText, (new String(getResourceBytes(2, 91))).toUpperCase().getBytes()); break;
						case 7: leftText = concatBytes(leftText, (new String(getResourceBytes(2, 92))).toUpperCase().getBytes()); break;
						default: leftText = concatBytes(leftText, (new String(getResourceBytes(2, 93))).toUpperCase().getBytes()); break;
					}
					break;
				}
				default: break;
			}
		}
		if(leftText != null) drawText(leftText, 0, leftText.length, 3, 112, graphics, 54);
		if(rightText != null) {
			int bottomWidth = textWidthBytes(rightText, 0, rightText.length, 54);
			drawText(rightText, 0, rightText.length, 128 - bottomWidth - 3, 112, graphics, 54);
		}
	}

	/**
	 * Appends a widget and closes the ring: its next is the first widget and its previous the one
	 * added before it. Example: after A and B, adding C sets C.next = A, C.previous = B, B.next =
	 * C and A.previous = C; the first widget links to itself. The first focusable widget takes
	 * focus when none is set. A 41st widget is ignored.
	 */
	public static final void addWidget(Widget added) {
		if (widgetCount < 40) {
			added.owner = cMIDlet.game;
			widgets[widgetCount++] = added;
			if (added.focusable && focusWidget == null) focusWidget = added;
			added.next = widgets[0];
			int prevIndex;
			if ((prevIndex = widgetCount - 2) < 0) prevIndex = 0;
			added.previous = widgets[prevIndex];
			added.previous.next = added;
			added.next.previous = added;
		}
	}

	/**
	 * Unlinks the widget from the ring, calls destroy(1) on it and shifts later widgets down one
	 * place; a widget not in the list is left alone.
	 */
	public static final void removeWidget(Widget target) {
		if (target == null) return;
		int idx = 0;
		while (idx < widgetCount) {
			if (widgets[idx] != target) {
				idx++;
				continue;
			}
			target.previous.next = target.next;
			target.next.previous = target.previous;
			target.destroy(1);
			for (; idx < widgetCount - 1; idx++) widgets[idx] = widgets[idx + 1];
			widgets[widgetCount - 1] = null;
			widgetCount--;
			break;
		}
		System.gc();
	}

	/**
	 * Calls destroy(flags) on every widget. Only bit 1 empties the list and clears focus and both
	 * soft-key labels; changeScene passes 2 before applyScene passes 1.
	 */
	public static final void clearWidgets(int flags) {
		for (int k = 0; k < widgetCount; k++) {
			widgets[k].destroy(flags);
			if ((flags & 1) != 0) {
				widgets[k].owner = null;
				widgets[k] = null;
			}
		}
		if ((flags & 1) != 0) {
			widgetCount = 0;
			focusWidget = null;
			leftText = null;
			rightText = null;
		}
		System.gc();
	}

	/**
	 * Looks one level deep: top-level widgets and the direct children of containers of kind 1. The
	 * first match in list order wins; null when no widget has the id.
	 */
	public static final Widget findWidget(int code) {
		for (int k = 0; k < widgetCount; k++) {
			Widget w;
			if ((w = widgets[k]).id == code) return w;
			if (w.kind == 1) {
				for (int child = 0; child < w.childCount; child++) {
					if (w.children[child].id == code) return w.children[child];
				}
			}
		}
		return null;
	}

	/**
	 * Turns this tick's bits into one result: 1 right soft key, 2 left soft key or select, 32
	 * star, 4, 64 or 128 inside an openPrompt prompt, 8 when the focused widget's update returns
	 * 8, and 16 otherwise. Soft keys count only while their label is set, and no key result
	 * applies while animations run. Bit 57 opens the current scene's help first.
	 */
	public static final int pickKeyAction() {
		if (isPressed(57)) showHelpPrompt();
		else if (helpTimerSlot != -1 && isPressed(40) && helpTimerSlot != -1) {
			timerSlots[helpTimerSlot][0] = -1;
			helpTimerSlot = -1;
			// A key press before the help timer fires cancels it; on a show-once scene the help is
			// marked pending again, so it appears on the next visit.
			if ((screenState & 0x40000000) != 0 && !helpPending[screenState & 0xBFFFFFFF]) helpPending[screenState & 0xBFFFFFFF] = true;
		}
		// Inside a prompt of openPrompt: 4 for '*', 64 for the left soft key, 128 for the right soft
		// key.
		if (focusWidget != null && (focusWidget.id & 0x10000000) != 0 && appState != 10) {
			if (isPressed(10)) return 4;
			if (isPressed(16)) return 64;
			if (isPressed(17)) return 128;
		}
		if (appState != 10) {
			if (isPressed(17)) {
				if (rightText != null) return 1;
			} else if (isPressed(16)) {
				if (leftText != null) return 2;
			} else if (isPressed(10)) return 32;
		}
		int kind = 4;
		if (focusWidget != null) kind = focusWidget.update();
		if (kind == 8) return kind;
		return 16;
	}

	/**
	 * Paints widgets in list order, so later widgets cover earlier ones.
	 */
	public static final void paintWidgets(Graphics graphics) {
		if (graphics != null) directGraphics = DirectUtils.getDirectGraphics(graphics);
		for (int k = 0; k < widgetCount; k++) widgets[k].paint(graphics);
		// The bar is repainted only when the dirty area reaches into it; the dirty area then
		// shrinks back to the widget area.
		if (dirtyRect.getBottom() > 112) {
			dirtyRect.setBounds(screenRect);
			drawBottomBar(graphics);
		}
	}

	/**
	 * Marks in neededFlags each sprite the widget draws, plus the sprite number equal to the low
	 * byte of its font code: font 54 marks 54 and 311 marks 55.
	 */
	private static final void collectSpriteBits(Widget widget) {
		int[] items;
		if ((items = widget.sprites) != null) {
			for (int k = 0; k < items.length; k++) {
				int keyBit;
				if (items[k] != -1 && (keyBit = Widget.spriteIndex(items[k])) != -1) {
					// While skipPlayerOrder is set, only the current player's avatar is kept among
					// sprites 25..32. In hintMode, sprites 5 and 6 are kept only for the selected
					// main menu cell.
					if (!skipPlayerOrder || keyBit < 25 || keyBit >= 33 || keyBit == playerAvatars[currentPlayer]) {
						if (!hintMode || keyBit < 5 || keyBit > 6 || widget.id == selectedMenuCell) neededFlags[keyBit / 32] |= 1 << (keyBit % 32);
					}
				}
			}
		}
		int fontBit;
		if ((fontBit = widget.font & 0xFF) >= 0 && fontBit < pixelCache.length) neededFlags[fontBit / 32] |= 1 << (fontBit % 32);
	}

	/**
	 * Brings pixelCache in line with the widgets on screen, dropping sprites no longer drawn and
	 * decoding missing ones. While decoding it repaints the soft-key bar with the status text,
	 * except on scene 1. The time spent is added to each animation delay and to pendingTimeOffset,
	 * so neither animations nor timers jump ahead afterwards.
	 */
	public static final void refreshSprites() {
		if (screenState != 1) {
			statusRepaint = true;
			cMIDlet.game.repaint();
			cMIDlet.game.serviceRepaints();
			statusRepaint = false;
		}
		if (focusWidget == null) {
			for (int k = 0; k < widgetCount; k++) {
				if (widgets[k].focusable) {
					focusWidget = widgets[k];
					break;
				}
			}
		}
		long startTime = System.currentTimeMillis();
		for (int k = 0; k < neededFlags.length; k++) neededFlags[k] = 0;
		for (int k = 0; k < widgetCount; k++) {
			Widget w;
			collectSpriteBits(w = widgets[k]);
			if (w.kind == 1) {
				for (int child = 0; child < w.childCount; child++) collectSpriteBits(w.children[child]);
			}
		}
		// Sprites 2, 3, 11 and 12 are kept loaded whatever is on screen.
		neededFlags[0] |= 4;
		neededFlags[0] |= 8;
		neededFlags[0] |= 4096;
		neededFlags[0] |= 2048;
		int word = 0;
		int pixel = 0;
		while (pixel < pixelCache.length) {
			int bit = 0;
			while (bit < 32) {
				// A needed sprite already cached clears its needed bit, leaving only those to
				// decode; a sprite not needed is dropped from the cache.
				if ((neededFlags[word] & (1 << bit)) != 0) {
					if (pixelCache[pixel] != null && pixel >= 0) neededFlags[word] &= ~(1 << bit);
				} else if (pixel >= 0 && pixel < pixelCache.length) {
					pixelCache[pixel] = null;
					loadedFlags[word] &= ~(1 << bit);
				}
				bit++;
				pixel++;
			}
			word++;
		}
		System.gc();
		try {
			Thread.sleep(30L);
		} catch (InterruptedException ex) {
		}
		int loadWord = 0;
		int loadPos = 0;
		// Only sprites 0..37 are decoded in this loop; 41..44 are derived from sprite 22 below.
		while (loadPos < 38) {
			for (int bit = 0; bit < 32 && loadPos < 38; bit++, loadPos++) {
				if ((neededFlags[loadWord] & 1 << bit) != 0) {
					loadSprite(loadWord * 32 + bit, 0);
					loadedFlags[loadWord] |= 1 << bit;
					System.gc();
				}
			}
			loadWord++;
		}
		// Sprites 41..44 are frame variants of sprite 22
		for (int sprite = 41; sprite < 45; sprite++) {
			int spriteWord = sprite / 32;
			int spriteBit = sprite % 32;
			if ((neededFlags[spriteWord] & 1 << spriteBit) != 0) {
				// Variant n uses alternative chunk n of sprite 22, so sprite 41 uses pass 1 and 44
				// uses pass 4.
				pixelCache[sprite] = loadSprite(22, sprite - 41 + 1);
				spriteSizes[sprite][0] = spriteSizes[22][0];
				spriteSizes[sprite][1] = spriteSizes[22][1];
				loadedFlags[spriteWord] |= 1 << spriteBit;
				System.gc();
			}
		}
		long elapsed;
		delayAnimations((int)(elapsed = System.currentTimeMillis() - startTime));
		pendingTimeOffset += elapsed;
	}

	/**
	 * Empties a slot completely, name and avatar included; resetRound keeps those.
	 */
	private static final void resetPlayer(int player) {
		playerNames[player] = null;
		playerAvatars[player] = -1;
		playerScores[player] = 0;
		playerBonus[player] = true;
		playerSelected[player] = false;
		playerActive[player] = false;
	}

	private static final void resetAllPlayers() {
		for (int k = 0; k < playerNames.length; k++) resetPlayer(k);
		currentPlayer = 0;
	}

	/**
	 * Starts a new game with the existing roster: clears selection, turns, scores and bonuses but
	 * keeps names and avatars.
	 */
	private static final void resetRound() {
		for (int k = 0; k < playerNames.length; k++) {
			playerSelected[k] = false;
			playerActive[k] = false;
			playerScores[k] = 0;
			playerBonus[k] = true;
		}
		currentPlayer = 0;
		nextPlayer = -1;
		targetPlayer = -1;
	}

	/**
	 * Returns the selected players ordered by score, highest first, by insertion; a later player
	 * goes after earlier ones with an equal score. Example: selected players 0, 2 and 5 with
	 * scores 10, 30 and 10 give {2, 0, 5}.
	 */
	public static final int[] sortedPlayerOrder() {
		int[] order = new int[countPlayers(true)];
		for (int k = 0; k < order.length; k++) order[k] = -1;
		for (int player = 0; player < 8; player++) {
			if (!playerSelected[player]) continue;
			for (int pos = 0; pos < order.length; pos++) {
				if (order[pos] == -1) {
					order[pos] = player;
					break;
				}
				if (playerScores[player] > playerScores[order[pos]]) {
					for (int shift = order.length - 1; shift > pos; shift--) order[shift] = order[shift - 1];
					order[pos] = player;
					break;
				}
			}
		}
		return order;
	}

	/**
	 * Dense rank of player in order, sorted first when order is null: equal scores share a rank
	 * and the next score takes the next number. Example: scores 30, 30, 10 give ranks 1, 1 and 2.
	 */
	public static final int playerRank(int[] order, int player) {
		int[] list;
		if (order == null) list = sortedPlayerOrder();
		else list = order;
		int rank = 0;
		for (int k = 0; k < list.length; k++) {
			rank++;
			if (k != 0) {
				if (playerScores[list[k]] == playerScores[list[k - 1]]) rank--;
			}
			if (list[k] == player) break;
		}
		return rank;
	}

	/**
	 * Counts players taking part when selected is true, else players still due a turn.
	 */
	private static final int countPlayers(boolean selected) {
		int count = 0;
		for (int k = 0; k < 8; k++) {
			if (selected && playerSelected[k] || !selected && playerActive[k]) count++;
		}
		return count;
	}

	/**
	 * Opens the help text for the current scene; the card scene shows help only for a truth card
	 * or while the player still holds the bonus.
	 */
	public static final void showHelpPrompt() {
		if(screenState == 1073741824) openPrompt(98);
		else if(screenState == 1073741825) openPrompt(99);
		else if(screenState == 1073741828) openPrompt(102);
		else if(screenState == 536870914) openPrompt(103);
		else if(screenState == 536870915) openPrompt(104);
		else if(screenState == 536870916) openPrompt(105);
		else if(screenState == 1073741829) openPrompt(106);
		else if(screenState == 536870917) {
			if (truthMode || playerBonus[currentPlayer]) openPrompt(truthMode ? 107 : 108);
		} else if(screenState == 536870918) openPrompt(109);
		else if(screenState == 536870919) openPrompt(110);
		else if(screenState == 536870921) openPrompt(112);
		else if(screenState == 536870920) openPrompt(111);
	}

	/**
	 * Loads a UTF-16LE text and fills its "%%" placeholders. Each insertion shifts the buffer, so
	 * the next placeholder's position is the end of the inserted value plus its distance from the
	 * previous placeholder in the original text. Example: "%% and %%" with "Ann": the first is at
	 * 0, the name ends at 3, the second was 5 characters after the first's end, so it is at 8.
	 * Codes without a case return the text unchanged.
	 */
	public static final byte[] buildMessage(int code) {
		byte[] raw;
		char[] chars = new char[(raw = getResourceBytes(2, code)).length / 2];
		for (int k = 0; k < chars.length; k++) chars[k] = (char)((raw[k * 2] & 0xFF) | (raw[k * 2 + 1] & 0xFF) << 8);
		String text = new String(chars);
		StringBuffer buffer = new StringBuffer(text);
		switch (code) {
			// The on or off wording is appended to the raw bytes.
			case 99: raw = concatBytes(raw, soundEnabled ? getResourceBytes(2, 100) : getResourceBytes(2, 101)); break;
			case 109: {
				int at;
				int pos = at = text.indexOf("%%");
				buffer.delete(pos, pos + 2);
				// Text 109 takes the card's timeLimit.
				buffer.insert(pos, timeLimit);
				raw = stringToBytes(buffer.toString());
				break;
			}
			case 112: {
				int at;
				int pos = at = text.indexOf("%%");
				buffer.delete(pos, pos + 2);
				// Text 112 takes the bottom player's name, then the top player's; names pass
				// through new String and stringToBytes.
				buffer.insert(pos, new String(playerNames[targetPlayer]));
				int afterName = pos + playerNames[targetPlayer].length;
				at += 2;
				int second = afterName + (text.indexOf("%%", at) - at);
				buffer.delete(second, second + 2);
				buffer.insert(second, new String(playerNames[nextPlayer]));
				raw = stringToBytes(buffer.toString());
				break;
			}
			case 113:
			case 114: {
				int at;
				int pos = at = text.indexOf("%%");
				buffer.delete(pos, pos + 2);
				// Texts 113 and 114 take the current name, totalScore, the player's score and the
				// word for the player's rank (texts 86..92, 93 beyond seventh).
				buffer.insert(pos, new String(playerNames[currentPlayer]));
				int afterName = pos + playerNames[currentPlayer].length;
				at += 2;
				int second = afterName + (text.indexOf("%%", at) - at);
				int secondAt = text.indexOf("%%", at);
				buffer.delete(second, second + 2);
				buffer.insert(second, totalScore);
				int afterTotal = second + Integer.toString(totalScore).length();
				secondAt += 2;
				int third = afterTotal + (text.indexOf("%%", secondAt) - secondAt);
				int thirdAt = text.indexOf("%%", secondAt);
				buffer.delete(third, third + 2);
				buffer.insert(third, playerScores[currentPlayer]);
				int afterScore = third + Integer.toString(playerScores[currentPlayer]).length();
				thirdAt += 2;
				int fourth = afterScore + (text.indexOf("%%", thirdAt) - thirdAt);
				buffer.delete(fourth, fourth + 2);
				byte[] rankText;
				switch (playerRank(null, currentPlayer)) {
					case 1: rankText = getResourceBytes(2, 86); break;
					case 2: rankText = getResourceBytes(2, 87); break;
					case 3: rankText = getResourceBytes(2, 88); break;
					case 4: rankText = getResourceBytes(2, 89); break;
					case 5: rankText = getResourceBytes(2, 90); break;
					case 6: rankText = getResourceBytes(2, 91); break;
					case 7: rankText = getResourceBytes(2, 92); break;
					default: rankText = getResourceBytes(2, 93); break;
				}
				char[] rankChars = new char[rankText.length / 2];
				for (int k = 0; k < rankChars.length; k++) rankChars[k] = (char)((rankText[k * 2] & 0xFF) | ((rankText[k * 2 + 1] & 0xFF) << 8));
				buffer.insert(fourth, new String(rankChars));
				raw = stringToBytes(buffer.toString());
				break;
			}
			default: break;
		}
		System.gc();
		return raw;
	}

	/**
	 * Like buildMessage for a text with one "%%", filled with value: "%% left" and 7 give "7 left"
	 * in UTF-16LE.
	 */
	public static final byte[] buildNumberText(int code, int value) {
		byte[] raw;
		char[] chars = new char[(raw = getResourceBytes(2, code)).length / 2];
		for (int k = 0; k < chars.length; k++) chars[k] = (char)((raw[k * 2] & 0xFF) | (raw[k * 2 + 1] & 0xFF) << 8);
		String text = new String(chars);
		StringBuffer buffer = new StringBuffer(text);
		int pos = text.indexOf("%%");
		buffer.delete(pos, pos + 2);
		buffer.insert(pos, value);
		byte[] result = stringToBytes(buffer.toString());
		System.gc();
		return result;
	}

	/**
	 * Builds the six widgets of a prompt, with ids baseId..baseId + 5: the 356 family for the
	 * player popup (mode -1), the 350 family for message prompts that show text mode. They start
	 * below the screen or collapsed, and openPrompt animates them in. baseId itself is added last,
	 * so it draws above the rest.
	 */
	private static final void buildPromptScreen(TruthOrDareCanvas canvas, int mode) {
		int baseId;
		if (mode == -1) baseId = 356;
		else baseId = 350;
		// Each piece starts at y 128, below the screen, until openPrompt places it.
		Rect rect = new Rect(0, 128, 12, 23);
		addWidget(Widget.createImage(canvas, rect, 11, baseId + 1));
		Widget icon = Widget.createImage(canvas, rect, Widget.packSprite(11, 0, 0, 2), baseId + 2);
		addWidget(icon);
		rect.setBounds(icon.x, icon.y, 3, 40);
		addWidget(Widget.createImage(canvas, rect, 12, baseId + 3));
		rect.setSize(3, 40);
		addWidget(Widget.createImage(canvas, rect, 12, baseId + 4));
		rect.setSize(106, -1);
		Widget panel;
		(panel = Widget.createContainer(canvas, rect, 256, -1, baseId + 5)).backgroundColor = -16767088;
		rect.setBounds(0, 0, 71, 3);
		panel.addChild(Widget.createImage(canvas, rect, -16777213, -1));
		rect.translate(rect.width, 0);
		panel.addChild(Widget.createImage(canvas, rect, -16777213, -1));
		rect.setLocation(0, panel.height - rect.height);
		panel.addChild(Widget.createImage(canvas, rect, -16777213, -1));
		rect.translate(rect.width, 0);
		panel.addChild(Widget.createImage(canvas, rect, -16777213, -1));
		addWidget(panel);
		Widget last;
		if (baseId == 356) {
			rect.setBounds(panel.x, panel.y, panel.width, panel.height - 6 - 1);
			last = Widget.createContainer(canvas, rect, -2147483104, -1, baseId);
		} else {
			// A message prompt is two lines of font 54 tall, and its label is centred when it fits
			// in two lines.
			rect.setBounds(panel.x, panel.y, 106, fontHeight(54) * 2);
			last = Widget.createContainer(canvas, rect, 544, -1, baseId);
			rect.setBounds(0, 0, 106, 0);
			Widget label = Widget.createLabel(canvas, rect, buildMessage(mode), 4, 54, -1);
			last.addChild(label);
			if (label.lineCount <= 2) label.align(last, 32);
		}
		addWidget(last);
		last.backgroundColor = -16767088;
		last.scrollFlags = 603979779;
		last.focusable = false;
	}

	/**
	 * Opens a prompt. -1 fills the 356 popup built with the player list; any other value builds a
	 * 350 prompt showing message state. The previous focus is saved in link and restored by
	 * closePrompt.
	 */
	public static final void openPrompt(int state) {
		Rect rect = new Rect();
		int baseId;
		if (state == -1) baseId = 356;
		else {
			baseId = 350;
			if (state == 110) titleAtTop = true;
			else titleAtTop = false;
			buildPromptScreen(activeCanvas, state);
		}
		Widget main = findWidget(baseId);
		if (baseId == 356) {
			int count = 0;
			int[] buttons = new int[5];
			// Buttons depend on the player: 59 when taking part, 58 when named but not taking
			// part, 60 always, 61 when named, 62 always. An unnamed slot gets 60 and 62 only.
			if (playerSelected[currentPlayer]) buttons[count++] = 59;
			else if (playerNames[currentPlayer] != null) buttons[count++] = 58;
			buttons[count++] = 60;
			if (playerNames[currentPlayer] != null) buttons[count++] = 61;
			buttons[count++] = 62;
			// The popup's old buttons are destroyed first, so the same popup can be reopened for
			// another player.
			main.destroy(1);
			main.width = 0;
			main.focusable = true;
			rect.setBounds(main);
			int maxWidth = 0;
			int pad = 0;
			rect.setBounds(1, 0, 8, main.height / 2);
			main.width = 106;
			int shape = 0;
			int[] ids;
			(ids = new int[1])[0] = Widget.packSprite(100663299, 0, (rect.height - 9) / 2 + 1, 0);
			int widest = 0;
			for (int k = 0; k < count; k++) {
				byte[] label;
				int w = textWidthBytes(label = getResourceBytes(2, buttons[k]), 0, label.length, 54);
				// The button column widens to the widest label seen so far.
				if (widest < w) {
					rect.width += w - widest;
					widest = w;
				}
				Widget button = Widget.createItem(activeCanvas, buttons[k], rect, label, packCode(6, (rect.height - fontHeight(54)) / 2), 54, 2, ids);
				main.addChild(button);
				rect.translate(0, button.height);
			}
			// More than two buttons make the popup scroll.
			if (count > 2) main.scrollFlags = 1275068419;
			else main.scrollFlags = 0;
		} else {
			// The id decides soft-key handling later: 268435458 for score prompts, 268435461 for
			// the pause prompt 118, 268435457 for help, which the bar pairs with text 115.
			if(state == 113 || state == 114) main.id = 268435458;
			else if(state == 118) {
				main.id = 268435461;
			} else {
				main.id = 268435457;
			}
			helpTimerSlot = -1;
		}
		main.linkedWidget = focusWidget;
		focusWidget = main;
		main.align(fullScreenRect, 16);
		int top;
		int shift;
		// Title pieces start above the screen (-40) when titleAtTop, else at the bar (112), and
		// the popup sits at y 20 or 52.
		if (titleAtTop) {
			top = -40;
			shift = 20;
		} else {
			top = 112;
			shift = 52;
		}
		main.y = shift;
		int titleY = main.y + 8;
		Rect titleA;
		(titleA = findWidget(baseId + 1)).setLocation(main.x - titleA.width - 3, top);
		rect.setBounds(titleA.x, titleY, titleA.width, titleA.height);
		// Title pieces reach the popup in 400 ms; the sides and body then widen from zero during
		// the next 400 ms.
		addTimedTimer(titleA, rect, 1, 0, 400);
		Rect titleB;
		(titleB = findWidget(baseId + 2)).y = top;
		titleB.x = main.x - 3;
		rect.setBounds(titleB.x, titleY, titleB.width, titleB.height);
		addTimedTimer(titleB, rect, 1, 0, 400);
		rect.x += 6;
		addTimedTimer(titleB, rect, 1, 400, 1);
		rect.x = main.getRight() + 3;
		addTimedTimer(titleB, rect, 1, 401, 399);
		Rect sideA;
		(sideA = findWidget(baseId + 3)).setBounds(main.x - 3, main.y, 3, sideA.height);
		rect.setBounds(sideA);
		sideA.width = 0;
		addTimedTimer(sideA, rect, 1, 400, 1);
		Rect sideB;
		(sideB = findWidget(baseId + 4)).setBounds(main.x, main.y, 3, sideB.height);
		rect.setBounds(sideB);
		sideB.width = 0;
		addTimedTimer(sideB, rect, 1, 400, 1);
		rect.translate(main.width, 0);
		addTimedTimer(sideB, rect, 1, 401, 399);
		Rect body;
		(body = findWidget(baseId + 5)).setBounds(main.x, main.y, main.width, body.height);
		Rect bodyFrom = new Rect(body);
		body.width = 0;
		addTimedTimer(body, bodyFrom, 1, 400, 400);
		main.y += 3;
		rect.setBounds(main);
		main.updateScrollFlags();
		main.width = 0;
		addTimedTimer(main, rect, 1, 400, 400);
		pendingSound = 16;
	}

	/**
	 * Reverses openPrompt. With closing false, the 356 popup collapses but stays. With closing
	 * true, the 350 prompt slides out and all its widgets are removed 400..800 ms later. Focus
	 * goes back to the widget saved in link.
	 */
	public static final void closePrompt(boolean closing) {
		int baseId;
		if (!closing) baseId = 356;
		else baseId = 350;
		Widget main = findWidget(baseId + 1);
		Rect rect = new Rect(main);
		Rect rectCopy = new Rect(rect);
		int startY;
		if (titleAtTop) startY = -23;
		else startY = 128;
		rect.y = startY;
		// The title leaves toward startY after 400 ms, once the sides and body have collapsed to
		// zero width.
		addTimedTimer(main, rect, 1, 400, 400);
		Rect titleB = findWidget(baseId + 2);
		rect.setBounds(rectCopy.getRight() + 6, titleB.y, titleB.width, titleB.height);
		addTimedTimer(titleB, rect, 1, 0, 399);
		rect.x = rectCopy.getRight();
		addTimedTimer(titleB, rect, 1, 399, 1);
		rect.y = startY;
		addTimedTimer(titleB, rect, 1, 400, 400);
		Rect third = findWidget(baseId + 3);
		rect.setBounds(third.x, third.y, 0, third.height);
		addTimedTimer(third, rect, 1, 399, 1);
		Rect fourth = findWidget(baseId + 4);
		rect.setBounds(rectCopy.getRight() + 3, fourth.y, fourth.width, fourth.height);
		addTimedTimer(fourth, rect, 1, 0, 399);
		rect.width = 0;
		addTimedTimer(fourth, rect, 1, 399, 1);
		Rect fifth = findWidget(baseId + 5);
		rect.setBounds(fifth.x, fifth.y, 0, fifth.height);
		addTimedTimer(fifth, rect, 1, 0, 400);
		// A confirmation container (id 2255) shown in the player popup is collapsed and removed
		// along with it.
		if (focusWidget.id == 2255) {
			Rect focusRect = focusWidget;
			rect.setBounds(focusRect.x, focusRect.y, 0, focusRect.height);
			addTimedTimer(focusRect, rect, 1, 0, 400);
			addTimedTimer(focusRect, rect, -2147483648, 400, 0);
		}
		Widget lastWidget;
		if (!closing) lastWidget = findWidget(356);
		else for (int k = 1; (lastWidget = findWidget(k | 0x10000000)) == null && k < 10; k++) ;
		rect.setBounds(lastWidget.x, lastWidget.y, 0, lastWidget.height);
		addTimedTimer(lastWidget, rect, 1, 0, 400);
		lastWidget.focusable = false;
		if (closing) {
			addTimedTimer(main, rect, -2147483648, 800, 0);
			addTimedTimer(titleB, rect, -2147483648, 800, 0);
			addTimedTimer(fifth, rect, -2147483648, 400, 0);
			addTimedTimer(third, rect, -2147483648, 400, 0);
			addTimedTimer(fourth, rect, -2147483648, 400, 0);
			addTimedTimer(lastWidget, rect, -2147483648, 400, 0);
			// Clearing pendingState after a score prompt releases the hold of the rating scene, so
			// the turn moves on once the animation ends.
			if (lastWidget.id == 268435458) pendingState = -1;
		}
		focusWidget = lastWidget.linkedWidget;
		dirtyRect.union(lastWidget);
		lastWidget.updateScrollFlags();
		lastWidget.scrollFlags = 0;
		dirtyRect.union(screenRect);
		pendingSound = 17;
	}

	/**
	 * Packs two values into one int, low byte first: packCode(6, 3) gives 6 + 768 = 774.
	 */
	public static final int packCode(int low, int high) {
		return low + (high << 8);
	}

	/**
	 * Returns 0..bound-1 from the low 24 bits of a random int, which keeps the value non-negative;
	 * bound 0 gives 0.
	 */
	public static final int randomInt(int bound) {
		if (bound == 0) return 0;
		return (random.nextInt() & 0xFFFFFF) % bound;
	}

	public static final int unsignedByte(int value) {
		if (value < 0) value += 256;
		return value;
	}

	/**
	 * Little-endian UTF-16 unit from two signed bytes: -1 and 1 give 255 + 256 = 511.
	 */
	private static final char packChar(int low, int high) {
		if (low < 0) low += 256;
		if (high < 0) high += 256;
		return (char)(low + (high << 8));
	}

	/**
	 * Runs the loading groups chosen by flags, each raising loadProgress: bit 1 the CRC table, 4
	 * the sounds, 2 the texts, 0x100 or 0x200 every sprite size, 0x200 fonts and colours, 0x800 or
	 * 0x1000 together with 0x10000 the indexes of file 3's other blocks, 0x10 the int tables,
	 * 0x200000 the round state and help flags, 8 the saved players. Groups run in the written
	 * order, and progress is set to full at the end.
	 */
	private static final void loadParts(int flags) {
		if ((flags & 1) != 0) {
			for (int k = 0; k < 256; k++) {
				int value = k;
				for (byte bit = 0; bit < 8; bit++) {
					int carry = (value & 1) == 1 ? 1 : 0;
					value = (value >> 1) & 0x7FFFFFFF;
					// Reflected CRC-32 with polynomial 0xEDB88320, as PNG chunk checksums use.
					if (carry != 0) value ^= 0xEDB88320;
				}
				crcTable[k] = value;
			}
			loadProgress += 3;
		}
		if ((flags & 0x4) != 0) {
			openResource(1, true);
			loadProgress += 5;
		}
		if ((flags & 0x2) != 0) {
			// Only the index of file 3 is kept open; block 0 is read whole and becomes text slot
			// 2.
			openResource(3, false);
			loadJarBlock(0, null, true);
			resourceData[2] = resourceData[5];
			resourceData[5] = null;
			loadProgress += 5;
		}
		if ((flags & 0x300) != 0) {
			loadProgress += 5;
			for (int k = 0; k < resourceCount(0); k++) {
				loadSprite(k, -2);
				loadProgress += 2;
			}
		}
		if ((flags & 0x200) != 0) {
			fonts[0] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
			fonts[1] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
			fontHeights[0] = 16;
			fontHeights[1] = 23;
			textColors[0] = 12058624;
			textColors[4] = 203;
			textColors[5] = 16777215;
			textColors[1] = 16515072;
			textColors[6] = 10128;
			textColors[2] = 16777215;
			textColors[3] = 16777215;
			loadProgress++;
		}
		System.gc();
		if ((flags & 0x1800) != 0 && (flags & 65536) != 0) {
			for (int k = 1; k < 5; k++) {
				// Blocks 1..4 stay in storage; only their entry offsets are read, and entries are
				// fetched when needed.
				loadJarBlock(k, null, false);
				loadProgress += 5;
			}
		}
		if ((flags & 0x10) != 0) {
			openResource(4, true);
			easeTable = readIntTable(5);
			layoutPositions = readIntTable(4);
			loadProgress += 5;
		}
		if ((flags & 0x200000) != 0) {
			resetRound();
			helpPending = new boolean[6];
			for (int k = 0; k < helpPending.length; k++) helpPending[k] = true;
			loadProgress++;
		}
		if ((flags & 0x8) != 0) {
			// On first run the blank records are loaded into nothing; the roster is reset and
			// written back.
			if (loadRecords()) readRecords(-1);
			else {
				resetAllPlayers();
				saveRecords(-1);
			}
			loadProgress += 5;
		}
		loadProgress = frameTimeMs;
	}

	/**
	 * Moves to (the rectangle on screen) part of the way from from to target. percent is linear
	 * progress, mapped through easeTable when useEase is set. Example: from.x 0, target.x 100 and
	 * percent 50 with a 20-entry table read entry 10; if it holds 80, to.x becomes 80. Size comes
	 * from the interpolated right and bottom edges. At 100 or more only the location snaps, and
	 * advanceAnimations sets the full bounds once the duration passes. Returns false when nothing
	 * moved.
	 */
	private static final boolean interpolateRect(Rect from, Rect to, Rect target, int percent, boolean useEase) {
		if (percent >= 100) {
			to.setLocation(target.x, target.y);
			return false;
		}
		int easeIndex = easeTable.length * percent / 100;
		if (target.x == to.x && target.y == to.y && target.getRight() == to.getRight() && target.getBottom() == to.getBottom()) return false;
		to.x = (from.x + (target.x - from.x) * (useEase ? easeTable[easeIndex] : percent) / 100);
		to.y = (from.y + (target.y - from.y) * (useEase ? easeTable[easeIndex] : percent) / 100);
		to.width = (from.getRight() + (target.getRight() - from.getRight()) * (useEase ? easeTable[easeIndex] : percent) / 100 - to.x);
		to.height = (from.getBottom() + (target.getBottom() - from.getBottom()) * (useEase ? easeTable[easeIndex] : percent) / 100 - to.y);
		return true;
	}

	/**
	 * Plays ids 0..20 while sound is on. A playing sound below 8 blocks ids 8 and up and is not
	 * restarted by itself; once stopped, the last sound below 6 plays again only on bit 58.
	 * Starting a sound below 6 arms a one-shot timer for bit 58 after 22 s for id 0 or 30 s
	 * otherwise, which tickState turns into a replay.
	 */
	public static final void playSound(int soundId) {
		if (soundEnabled && soundId >= 0 && soundId <= 20) {
			if (soundPlaying && currentSoundId < 8 && soundId >= 8) return;
			if (soundPlaying && soundId == currentSoundId && soundId < 8) return;
			if (!soundPlaying && soundId == lastSoundId && !isPressed(58)) return;
			// One Sound object is reused with new data until stopSound releases it.
			if (sound == null) sound = new Sound(getResourceBytes(1, soundId), 1);
			else sound.init(getResourceBytes(1, soundId), 1);
			sound.setSoundListener(cMIDlet.game);
			sound.setGain(50);
			sound.play(1);
			currentSoundId = soundId;
			if (soundId < 6) {
				lastSoundId = soundId;
				if (soundTimerSlot != -1) {
					timerSlots[soundTimerSlot][0] = -1;
					soundTimerSlot = -1;
				}
				if (soundId == 0) soundTimerSlot = scheduleTimer(22000, 58, false);
				else soundTimerSlot = scheduleTimer(30000, 58, false);
				timerSlotPaused[soundTimerSlot] = false;
			}
		}
	}

	/**
	 * Nokia Sound listener states: 0 is playing and 1 is stopped.
	 */
	public final void soundStateChanged(Sound sound, int state) {
		if (state == 1) {
			soundPlaying = false;
			return;
		}
		if (state == 0) soundPlaying = true;
	}

	/**
	 * Stops and releases the player, forgets the last sound so it is not replayed, and cancels the
	 * replay timer.
	 */
	public static final void stopSound() {
		lastSoundId = -1;
		if (sound != null) {
			try {
				if (soundPlaying) sound.stop();
				sound.release();
				sound = null;
			} catch (Exception ex) {
			}
		}
		if (soundTimerSlot != -1) {
			timerSlots[soundTimerSlot][0] = -1;
			soundTimerSlot = -1;
		}
	}

	/**
	 * The high byte of a text mode selects the font: 54 gives index 0 (16 rows), 257 or 311 index
	 * 1 (23 rows).
	 */
	public static final int fontHeight(int size) {
		return fontHeights[size >> 8];
	}

	/**
	 * Reads the character table of sprite 0 or 1 once per index: a two-byte little-endian count,
	 * two skipped bytes, then per entry a two-byte character and a record of argCount * 6 + 3
	 * bytes that starts with argCount. Example: argCount 2 makes a 15-byte record.
	 */
	public static final boolean loadLabels(byte[] data, int index, int offset) {
		if (labelText[index] != null) return true;
		int pos = offset;
		char count = packChar(data[pos], data[pos + 1]);
		labelText[index] = new char[count];
		labelData[index] = new byte[count][];
		pos += 2;
		charSpacing[index] = 2;
		charSpacing[1] = 4;
		pos += 2;
		for (int k = 0; k < count; k++) {
			char key = packChar(data[pos], data[pos + 1]);
			labelText[index][k] = key;
			pos += 2;
			byte argCount;
			int length = (argCount = data[pos]) * 6 + 3;
			labelData[index][k] = new byte[length];
			System.arraycopy(data, pos, labelData[index][k], 0, length);
			for (int arg = 0; arg < argCount; arg++) {
				for (int b = 1; b <= 4; b++) labelData[index][k][labelData[index][k].length - arg * 6 - 2 - b] = (byte)unsignedByte(labelData[index][k][labelData[index][k].length - arg * 6 - 2 - b]);
			}
			pos += length;
		}
		return true;
	}

	/**
	 * from and to are byte offsets into UTF-16LE text, halved to character positions. Line breaks
	 * are drawn as spaces.
	 */
	public static final void drawText(byte[] raw, int from, int to, int x, int y, Graphics graphics, int mode) {
		fontIndex = mode >> 8;
		char[] chars = new char[raw.length / 2];
		for (int k = 0; k < chars.length; k++) {
			char ch;
			if ((ch = (char)((raw[k * 2] & 0xFF) | ((raw[k * 2 + 1] & 0xFF) << 8))) == '\n' || ch == '\r') chars[k] = ' ';
			else chars[k] = ch;
		}
		String text = new String(chars);
		// The second chain overrides the first for mode 54, so the colour index ends up 5 for mode
		// 54, 6 for 311, 4 for 53, 1 for 257 and 0 otherwise.
		int colorIndex = 0;
		if (mode == 54) colorIndex = 2;
		else if (mode == 311 || mode == 257) colorIndex = 1;
		else if (mode == 54) colorIndex = 3;
		graphics.setFont(fonts[fontIndex]);
		if (mode == 311) colorIndex = 6;
		else if (mode == 53) colorIndex = 4;
		else if (mode == 54) colorIndex = 5;
		graphics.setColor(textColors[colorIndex]);
		graphics.drawString(text.substring(from / 2, to / 2), x, y, Graphics.TOP | Graphics.LEFT);
		// Keeps the last three from and to values, oldest first.
		for (int k = 1; k < clipLeftHistory.length; k++) clipLeftHistory[k - 1] = clipLeftHistory[k];
		clipLeftHistory[clipLeftHistory.length - 1] = from;
		for (int k = 1; k < clipRightHistory.length; k++) clipRightHistory[k - 1] = clipRightHistory[k];
		clipRightHistory[clipRightHistory.length - 1] = to;
	}

	/**
	 * Width of a substring in the given font, at least 1.
	 */
	public static final int textWidth(String text, int from, int to, int mode) {
		int width;
		if ((width = fonts[mode].stringWidth(text.substring(from, to))) > 0) return width;
		return 1;
	}

	/**
	 * Width of the UTF-16LE byte range from..to, halved to characters; only modes 311 and 257 use
	 * the large font. Example: "AB" as 4 bytes with from 0 and to 2 measures "A".
	 */
	public static final int textWidthBytes(byte[] raw, int from, int to, int mode) {
		char[] chars = new char[raw.length / 2];
		for (int k = 0; k < chars.length; k++) chars[k] = (char)((raw[k * 2] & 0xFF) | ((raw[k * 2 + 1] & 0xFF) << 8));
		String text = new String(chars);
		int fontSlot = 0;
		if (mode == 311 || mode == 257) fontSlot = 1;
		String part = text.substring(from / 2, to / 2);
		return fonts[fontSlot].stringWidth(part);
	}

	public static final int textWidthDefault(byte[] raw, int mode) {
		return textWidthBytes(raw, 0, raw.length, mode);
	}

	public static final byte[] concatBytes(byte[] first, byte[] second) {
		byte[] joined = new byte[first.length + second.length];
		System.arraycopy(first, 0, joined, 0, first.length);
		System.arraycopy(second, 0, joined, first.length, second.length);
		return joined;
	}

	/**
	 * Minutes and two-digit seconds in UTF-16LE: 125 gives "2:05".
	 */
	public static final byte[] formatTime(int seconds) {
		String text = seconds / 60 + ":";
		if (seconds % 60 < 10) text += "0";
		return stringToBytes(text + seconds % 60);
	}

	/**
	 * Record 1 holds 8 players of 14 bytes each (10 name bytes, 4 avatar bytes); record 2 holds a
	 * single help byte. Returns false only when the store had no records and was just filled with
	 * blanks.
	 */
	private static final boolean loadRecords() {
		RecordStore store = null;
		boolean found = true;
		try {
			if ((store = RecordStore.openRecordStore("AMATruthOrDare", true)).getNumRecords() < 1) {
				byte[] playerData = new byte[112];
				store.addRecord(playerData, 0, playerData.length);
				helpEnabled = true;
				byte[] helpData = new byte[1];
				store.addRecord(helpData, 0, helpData.length);
				found = false;
			} else found = true;
		} catch (RecordStoreException ex) {
		} finally {
			// The store is closed on every path; a record store error leaves found true.
			try {
				store.closeRecordStore();
			} catch (Exception ex) {
			}
		}
		return found;
	}

	/**
	 * Bit 1 of mask reads the players and bit 2 the help flag; -1 reads both. A name whose first
	 * byte is 0 is an empty slot, otherwise it runs to the first zero byte, up to 10. Avatars are
	 * four-byte little-endian.
	 */
	private static final boolean readRecords(int mask) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("AMATruthOrDare", false);
			if ((mask & 1) != 0) {
				byte[] record = store.getRecord(1);
				int pos = 0;
				byte[] name = new byte[10];
				for (int p = 0; p < 8; p++) {
					if (record[pos] == 0) playerNames[p] = null;
					else {
						System.arraycopy(record, pos, name, 0, 10);
						int len;
						for (len = 0; len < name.length && name[len] != 0; len++) ;
						playerNames[p] = new byte[len];
						System.arraycopy(name, 0, playerNames[p], 0, len);
					}
					pos += 10;
					playerAvatars[p] = 0;
					playerAvatars[p] |= unsignedByte(record[pos++]);
					playerAvatars[p] |= unsignedByte(record[pos++]) << 8;
					playerAvatars[p] |= unsignedByte(record[pos++]) << 16;
					playerAvatars[p] |= unsignedByte(record[pos++]) << 24;
				}
			}
			if ((mask & 2) != 0) {
				helpEnabled = store.getRecord(2)[0] == 1;
			}
		} catch (Exception ex) {
			return false;
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception ex) {
				}
			}
		}
		return false;
	}

	/**
	 * Writes the layout readRecords reads: names shorter than 10 bytes are padded with NUL
	 * characters, an empty slot is ten zero bytes. Returns false when the store cannot be written.
	 */
	private static final boolean saveRecords(int mask) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("AMATruthOrDare", false);
			if ((mask & 1) != 0) {
				byte[] record = new byte[112];
				int pos = 0;
				for (int p = 0; p < 8; p++) {
					byte[] name;
					if ((name = playerNames[p]) == null) {
						name = new byte[10];
						for (int k = 0; k < name.length; k++) name[k] = 0;
					}
					if (name.length < 10) name = padString(new String(name), 10 - name.length).getBytes();
					System.arraycopy(name, 0, record, pos, name.length);
					pos += 10;
					record[pos++] = (byte)(playerAvatars[p] & 0xFF);
					record[pos++] = (byte)(playerAvatars[p] >> 8 & 0xFF);
					record[pos++] = (byte)(playerAvatars[p] >> 16 & 0xFF);
					record[pos++] = (byte)(playerAvatars[p] >> 24 & 0xFF);
				}
				store.setRecord(1, record, 0, record.length);
			}
			if ((mask & 2) != 0) {
				byte[] helpRecord;
				(helpRecord = new byte[1])[0] = (byte)(helpEnabled ? 1 : 0);
				store.setRecord(2, helpRecord, 0, helpRecord.length);
			}
			store.closeRecordStore();
			return true;
		} catch (Exception ex) {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception closeEx) {
				}
			}
			return false;
		}
	}

	/**
	 * Returns raw itself when it fits in maxWidth; otherwise keeps the longest even-length prefix,
	 * at least 4 bytes, that fits beside "..." and appends three '.' characters in UTF-16LE.
	 * Example: when four characters fit, the result is those 8 bytes followed by 2E 00 2E 00 2E
	 * 00.
	 */
	private static final byte[] truncateText(byte[] raw, int mode, int maxWidth) {
		if (textWidthDefault(raw, mode) <= maxWidth) return raw;
		int dotsWidth = textWidthDefault(stringToBytes("..."), mode);
		int end;
		for (end = 4; end < raw.length && dotsWidth + textWidthBytes(raw, 0, end + 2, mode) <= maxWidth; end += 2);
		byte[] cut = new byte[end + 6];
		int k;
		for (k = 0; k < end; k++) cut[k] = raw[k];
		for (; k < cut.length; k++) {
			cut[k] = 46;
			k++;
			cut[k] = 0;
		}
		return cut;
	}

	/**
	 * Appends count NUL characters.
	 */
	private static final String padString(String text, int count) {
		for (int k = 0; k < count; k++) text += '\0';
		return text;
	}

	/**
	 * Builds a dialog from frame 801 with an optional heading (text icon), body container 802
	 * holding text labelCode, and image 804 under it. labelAvatar goes to createLabel unchanged.
	 */
	private static final void buildChoiceScreen(TruthOrDareCanvas canvas, int icon, int labelCode, int labelAvatar) {
		Rect rect = new Rect();
		Widget main;
		addWidget(main = Widget.createContainer(canvas, dialogRect, 256, -16777207, 801));
		if (icon != -1) {
			byte[] iconBytes = getResourceBytes(2, icon);
			rect.setBounds(7, 9, dialogRect.width - 7 - 6, fontHeight(257));
			rect.align(dialogRect, 16);
			if (icon == 48) rect.x += 3;
			Widget iconLabel = Widget.createLabel(canvas, rect, iconBytes, 4, 257, -1);
			main.addChild(iconLabel);
			rect.setBounds(dialogRect.x + 7, dialogRect.y + iconLabel.getBottom() + 5, dialogRect.width - 7 - 6, dialogRect.height - 9 - iconLabel.height - 9 - 9);
			if (iconBytes.length >= 10) {
				rect.y += 2;
				rect.height -= 5;
			}
		} else rect.setBounds(dialogRect.x + 7, dialogRect.y + 9 + 8, dialogRect.width - 6 - 6, dialogRect.height - 18 - fontHeight(0));
		// The body is rounded down to whole lines of font 0 (16 rows): 70 becomes 64.
		rect.setSize(-1, rect.height / fontHeight(0) * fontHeight(0));
		Widget body;
		addWidget(body = Widget.createContainer(canvas, rect, 1056, -1, 802));
		rect.setLocation(2, 0);
		rect.width -= 8;
		Widget choices = Widget.createLabel(canvas, rect, getResourceBytes(2, labelCode), labelAvatar, 0, -1);
		// Text shorter than the body is centred; longer text makes the body scroll.
		if (body.height >= choices.height) choices.align(body, 32);
		else body.scrollFlags = 33554434;
		body.addChild(choices);
		rect.setBounds(55, dialogRect.getBottom() - 15, 19, 72);
		rect.height = 112 - rect.y;
		addWidget(Widget.createImage(canvas, rect, 67108883, 804));
	}

	/**
	 * Header strip for the current player: avatar centred in a 40 by 31 box on its colour from int
	 * table 3, frame 304, name cut to 56 pixels, score label 2351 and bonus icon 2350, which
	 * tickState updates after points are added.
	 */
	private static final Widget buildStatusWidget(TruthOrDareCanvas canvas) {
		Rect rect = new Rect(0, 6, 128, 35);
		int kind = 2;
		if (screenState == 536870918) kind = 258;
		Widget main = Widget.createContainer(canvas, rect, kind, -1, -1);
		int avatar = playerAvatars[currentPlayer];
		rect.setBounds(2, 2, 40, 31);
		Widget avatarWidget;
		(avatarWidget = Widget.createImage(canvas, rect, Widget.packSprite(avatar, rect.width - spriteSizes[avatar][0] >> 1, rect.height - spriteSizes[avatar][1] >> 1, 0), -1)).backgroundColor = readIntTable(3)[avatar - 25];
		main.addChild(avatarWidget);
		rect.setBounds(0, 0, 128, 35);
		main.addChild(Widget.createImage(canvas, rect, 13, 304));
		int nameIndex = 0;
		byte[] nameBytes = Widget.toWide(playerNames[currentPlayer]);
		rect.setBounds(50, 1, 76, fontHeight(53));
		main.addChild(Widget.createLabel(canvas, rect, truncateText(nameBytes, 53, rect.width - 20), 1, 53, -1));
		byte[] scoreLabel = getResourceBytes(2, 84);
		rect.setBounds(50, rect.y + rect.height, textWidthBytes(scoreLabel, 0, scoreLabel.length, 53) + 5, fontHeight(53));
		main.addChild(Widget.createLabel(canvas, rect, scoreLabel, 1, 53, -1));
		byte[] scoreText = stringToBytes(Integer.toString(playerScores[currentPlayer]));
		rect.setLocation(88, 20);
		rect.setSize(29, fontHeight(53));
		main.addChild(Widget.createLabel(canvas, rect, scoreText, 1, 53, 2351));
		rect.setBounds(117, 19, 10, 11);
		main.addChild(Widget.createImage(canvas, rect, playerBonus[currentPlayer] ? 14 : -1, 2350));
		return main;
	}

	/**
	 * Common backdrop: a panel, the content for screenState, panels 212 and 213 at their resting
	 * positions, and the border overlay on top.
	 */
	private static final void buildScreen(TruthOrDareCanvas canvas) {
		Rect rect;
		(rect = new Rect(screenRect)).setBounds(6, 6, 116, 100);
		addWidget(Widget.createPanel(canvas, rect, -13254913));
		switch (screenState) {
			case 16: {
				rect.setBounds(0, 46, 100, 3 * fontHeight(257));
				rect.align(fullScreenRect, 16);
				addWidget(Widget.createLabel(canvas, rect, getResourceBytes(2, 71), 4, 257, -1));
				break;
			}
			case 22: {
				rect.setBounds(0, 91, 116, 15);
				rect.align(fullScreenRect, 16);
				Widget chip;
				(chip = Widget.createImage(canvas, rect, -1, 305)).sprites = new int[2];
				chip.sprites[0] = 37;
				chip.sprites[1] = Widget.packSprite(37, rect.width - 15, 0, 2);
				chip.backgroundColor = -16770988;
				addWidget(chip);
				rect.setBounds(rect.x, rect.y, rect.width, fontHeight(54));
				rect.x += 2;
				addWidget(Widget.createLabel(canvas, rect, truncateText(Widget.toWide(playerNames[nextPlayer]), 54, 90), 4, 54, -1));
				break;
			}
			case 23:
			case 536870921: {
				rect.setBounds(6, 8, 116, 0);
				Widget head = Widget.createLabel(canvas, rect, screenState == 536870921 ? getResourceBytes(2, 72) : getResourceBytes(2, 73), 4, 257, -1);
				Rect headRect = head;
				addWidget(head);
				rect.y = headRect.getBottom() + 5;
				rect.height = 4 * fontHeight(0);
				Widget list;
				(list = Widget.createContainer(canvas, rect, 32, -1, -1)).scrollFlags = 3;
				addWidget(list);
				rect.y = 0;
				Widget first = Widget.createLabel(canvas, rect, getResourceBytes(2, 82), 1, 53, -1);
				list.addChild(first);
				rect.y += first.height;
				Widget nameA = Widget.createLabel(canvas, rect, truncateText(Widget.toWide(playerNames[nextPlayer]), 53, 100), 1, 53, -1);
				list.addChild(nameA);
				rect.y += nameA.height;
				Widget second = Widget.createLabel(canvas, rect, getResourceBytes(2, 83), 1, 53, -1);
				list.addChild(second);
				rect.y += second.height;
				Widget nameB = Widget.createLabel(canvas, rect, truncateText(Widget.toWide(playerNames[targetPlayer]), 53, 100), 1, 53, -1);
				list.addChild(nameB);
				rect.y = nameB.getBottom() + nameB.height;
				rect.height = 3 * fontHeight(53);
				byte[] prompt;
				if (screenState == 536870921) {
					// Scene 536870921 keeps its prompt until randomPick is reset, picking among
					// all but the last ten entries; scene 23 picks one of entries 29..38 each
					// time.
					if (randomPick == -1) randomPick = randomInt(resourceCount(9) - 10);
					prompt = getResourceBytes(9, randomPick);
				} else {
					randomPick = 29 + randomInt(10);
					prompt = getResourceBytes(9, randomPick);
				}
				String promptText = new String(prompt);
				StringBuffer promptBuffer = new StringBuffer(promptText);
				// "%\000%\000" is "%%" in UTF-16LE; it is replaced by the bottom player's name.
				int marker = promptText.indexOf("%\000%\000");
				promptBuffer.delete(marker, marker + 4);
				promptBuffer.insert(marker, new String(Widget.toWide(playerNames[targetPlayer])));
				byte[] promptBytes = promptBuffer.toString().getBytes();
				rect.x -= 5;
				list.addChild(Widget.createLabel(canvas, rect, promptBytes, 4, 53, 2255));
				break;
			}
			case 536870914: {
				rect.setBounds(0, 5, 128, fontHeight(311));
				addWidget(Widget.createLabel(canvas, rect, getResourceBytes(2, 52), 4, 311, -1));
				rect.setBounds(5, 32, 116, 68);
				Widget grid;
				(grid = Widget.createContainer(canvas, rect, 32, -1, -1)).scrollFlags = -2013265917;
				rect.setBounds(0, 0, grid.width, 17);
				int[] cellIcons;
				(cellIcons = new int[3])[0] = Widget.packSprite(100663299, 2, 3, 0);
				// Eight rows 51..58, one per slot: an empty slot shows text 57, a selected one
				// gets flag 0x10, and rows cycle through sprite 22 and its variants 41..43.
				for (int p = 0; p < playerNames.length; p++) {
					cellIcons[1] = Widget.packSprite(10, 8, 0, 0);
					cellIcons[2] = Widget.packSprite(p % 4 == 0 ? 22 : 41 + p % 4 - 1, 8, 0, 0);
					Widget cell = Widget.createItem(canvas, 51 + p, rect, playerNames[p] != null ? truncateText(Widget.toWide(playerNames[p]), 53, 80) : getResourceBytes(2, 57), packCode(25, 2), 53, 11, cellIcons);
					grid.addChild(cell);
					if (currentPlayer == p) {
						grid.focused = cell;
						// Scrolls the list so the current row is visible.
						if (cell.y >= grid.height) grid.content.y = grid.height - cell.getBottom();
					}
					if(playerSelected[p]) cell.flags |= 0x10;
					rect.translate(0, rect.height);
				}
				addWidget(grid);
				break;
			}
			case 536870915: {
				rect.setBounds(titleRect);
				Widget titleBack;
				addWidget(titleBack = Widget.createPanel(canvas, rect, -13254913));
				byte[] titleBytes;
				if (playerNames[currentPlayer] != null) titleBytes = getResourceBytes(2, 53);
				else titleBytes = getResourceBytes(2, 54);
				rect.setSize(textWidthDefault(titleBytes, 311), fontHeight(311));
				rect.align(titleBack, -2147483600);
				addWidget(Widget.createLabel(canvas, rect, titleBytes, 4, 311, -1));
				rect.setBounds(menuRect);
				addWidget(Widget.createPanel(canvas, rect, -11809793));
				rect.setBounds(rect.x + 1, rect.y + 1, rect.width - 2, rect.height - 2);
				addWidget(Widget.createPanel(canvas, rect, -16767088));
				rect.setSize(12, 23);
				rect.align(menuRect, -2147483632);
				rect.translate(-6, 8);
				addWidget(Widget.createImage(canvas, rect, 11, 300));
				rect.translate(rect.width, 0);
				Widget rightCap;
				addWidget(rightCap = Widget.createImage(canvas, rect, Widget.packSprite(11, 0, 0, 2), 301));
				rect.setBounds(rightCap);
				rect.translate(-55, 0);
				rect.setSize(110, -1);
				Widget field;
				(field = Widget.createContainer(canvas, rect, 2, -1, 2255)).backgroundColor = -16012033;
				rect.setBounds(0, 0, rect.width, fontHeight(53) + 2);
				rect.align(field, 32);
				Widget input;
				(input = Widget.createTextField(canvas, rect, pendingName != null ? Widget.toWide(pendingName) : "".getBytes(), 20, 7, 53, 16711935, 2257)).step = 4;
				field.addChild(input);
				if (pendingName != null) input.position = pendingName.length;
				rect.setBounds(field);
				field.translate(field.width / 2, 0);
				// The field starts at zero width centred on its final place; appState 10 widens it
				// and moves the caps apart.
				field.width = 0;
				addWidget(field);
				inputMode = 0;
				byte[] lettersLabel = getResourceBytes(2, 18);
				// Letters left are 10 minus the current length.
				byte[] remainingText = buildNumberText(17, 10 - input.getText().length());
				rect.setBounds(98 - textWidthBytes(remainingText, 0, remainingText.length, 54) >> 1, field.getBottom() + 4, 30, fontHeight(54));
				addWidget(Widget.createLabel(canvas, rect, lettersLabel, 4, 54, 456));
				rect.x += rect.width - 5;
				rect.setSize(textWidthDefault(remainingText, 54) + textWidthDefault("0000".getBytes(), 54), fontHeight(54));
				addWidget(Widget.createLabel(canvas, rect, remainingText, 4, 54, 457));
				break;
			}
			case 536870916: {
				byte[] titleBytes = getResourceBytes(2, 55);
				rect.setBounds(0, 12, 116, fontHeight(311));
				rect.align(screenRect, 16);
				addWidget(Widget.createLabel(canvas, rect, titleBytes, 4, 311, -1));
				rect.setBounds(0, 50, 51, 38);
				rect.align(fullScreenRect, 16);
				Widget frameWidget = Widget.createImage(canvas, rect, 24, -1);
				Rect frameRect = frameWidget;
				addWidget(frameWidget);
				rect.setBounds(frameRect.x + 6, frameRect.y + 5, 39, 29);
				Widget gridWidget;
				(gridWidget = Widget.createContainer(canvas, rect, -2147483576, -1, -1)).backgroundColor = -1638398;
				rect.setLocation(0, 0);
				int[] cellIds = new int[3];
				for (int p = 0; p < cellIds.length; p++) cellIds[p] = -1;
				int[] avatars = new int[8];
				// Offers avatars 25..32 not used by another player; the current player's own
				// avatar stays available.
				for (int p = 0; p < avatars.length; p++) {
					avatars[p] = 25 + p;
					int q = 0;
					while (q < playerAvatars.length) {
						if (avatars[p] != playerAvatars[q]) {
							q++;
							continue;
						}
						if (q != currentPlayer) avatars[p] = -1;
						break;
					}
				}
				for (int p = 0; p < avatars.length; p++) {
					if (avatars[p] != -1) {
						cellIds[2] = avatars[p];
						int cx = rect.width - spriteSizes[avatars[p]][0] >> 1;
						int cy = rect.height - spriteSizes[avatars[p]][1];
						cellIds[2] = Widget.packSprite(cellIds[2], cx, cy, 0);
						Widget avatarCell;
						(avatarCell = Widget.createItem(canvas, 1000 + p, rect, null, 0, 53, 1, cellIds)).backgroundColor = readIntTable(3)[p];
						gridWidget.addChild(avatarCell);
						// Focus and scroll start on the previously chosen avatar.
						if (Widget.spriteIndex(cellIds[2]) == selectedAvatar) {
							gridWidget.content.translate(-rect.x, 0);
							gridWidget.focused = avatarCell;
						}
						rect.translate(avatarCell.width, 0);
					}
				}
				addWidget(gridWidget);
				// Arrows appear only when there is more than one avatar to choose.
				if (gridWidget.childCount > 1) {
					rect.setBounds(gridWidget.x - 8 - 6 - 2, gridWidget.y + 11 - 5, 8, 15);
					addWidget(Widget.createImage(canvas, rect, 23, -1));
					rect.setBounds(rect.x + 8 + 51 + 4, rect.y, 8, 15);
					addWidget(Widget.createImage(canvas, rect, 33554455, -1));
				}
				break;
			}
			case 536870920: {
				rect.setBounds(6, 8, 116, 0);
				Widget head = Widget.createLabel(canvas, rect, getResourceBytes(2, 96), 4, 257, -1);
				Rect headRect = head;
				addWidget(head);
				rect.y = headRect.getBottom() + 5;
				rect.height = 4 * fontHeight(54);
				Widget list;
				(list = Widget.createContainer(canvas, rect, 32, -1, -1)).scrollFlags = 3;
				addWidget(list);
				int[] ranked = sortedPlayerOrder();
				rect.y = 0;
				rect.height = 0;
				// One row per ranked player: rank number, name, score and the bonus icon if still
				// held.
				for (int k = 0; k < ranked.length; k++) {
					rect.setBounds(3, rect.getBottom(), 16, fontHeight(54));
					list.addChild(Widget.createLabel(canvas, rect, stringToBytes(playerRank(ranked, ranked[k]) + "."), 1, 54, -1));
					rect.x = rect.width + 5;
					rect.width = 128 - rect.width;
					list.addChild(Widget.createLabel(canvas, rect, truncateText(Widget.toWide(playerNames[ranked[k]]), 53, 90), 1, 53, -1));
					byte[] scoreBytes = stringToBytes(Integer.toString(playerScores[ranked[k]]));
					rect.x += 10;
					rect.y += rect.height;
					rect.width = textWidthBytes(scoreBytes, 0, scoreBytes.length, 53);
					list.addChild(Widget.createLabel(canvas, rect, scoreBytes, 1, 0, -1));
					if (playerBonus[ranked[k]]) list.addChild(Widget.createImage(canvas, new Rect(rect.getRight() + 4, rect.y, 10, 11), 14, -1));
				}
				break;
			}
			default: break;
		}
		// Panels 212 and 213 start at layoutPositions entries 2 and 3; changeScene slides them in.
		rect.setBounds(layoutPositions[2], 6, 60, 105);
		addWidget(Widget.createImage(canvas, rect, -16777209, 212));
		rect.setBounds(layoutPositions[3], 6, 76, 105);
		addWidget(Widget.createImage(canvas, rect, -16777208, 213));
		rect.setBounds(0, 0, 128, 112);
		Widget overlay;
		(overlay = Widget.createImage(canvas, rect, -1, -1)).sprites = new int[4];
		overlay.sprites[0] = Widget.packSprite(8, 0, 2, 6);
		overlay.sprites[1] = Widget.packSprite(8, 122, 2, 5);
		overlay.sprites[2] = Widget.packSprite(8, 0, 0, 0);
		overlay.sprites[3] = Widget.packSprite(8, 0, 106, 1);
		addWidget(overlay);
	}

	/**
	 * Dialog with a heading and a list: items 7 and 8 on the options menu, 68..70 on the game-mode
	 * menu, which uses heading 67 in font 0.
	 */
	private static final void buildMenuScreen(TruthOrDareCanvas canvas) {
		Rect rect;
		(rect = new Rect()).setBounds(dialogRect);
		Widget main;
		addWidget(main = Widget.createContainer(canvas, rect, 290, -16777207, 801));
		int cap = 257;
		int capMode;
		if (screenState == 1073741829) {
			capMode = 67;
			cap = 0;
		} else capMode = 6;
		rect.setBounds(7, 9, main.width - 7 - 6, 0);
		Widget head = Widget.createLabel(canvas, rect, getResourceBytes(2, capMode), 4, cap, -1);
		main.addChild(head);
		rect.translate(dialogRect.x, head.height + 12);
		rect.height = dialogRect.height - 9 - rect.y;
		Widget body;
		addWidget(body = Widget.createContainer(canvas, rect, 40, -1, 802));
		rect.setBounds(3, 0, body.width - 6, 12);
		int count;
		int[] ids;
		if (screenState == 1073741825) {
			count = 2;
			(ids = new int[2])[0] = 7;
			ids[1] = 8;
		} else {
			count = 3;
			(ids = new int[3])[0] = 68;
			ids[1] = 69;
			ids[2] = 70;
		}
		int[] sharedIds = { 100663298 };
		if (screenState == 1073741829) {
			body.height = 4 * fontHeight(0);
			rect.y += rect.height / 2;
			for (int k = 0; k < count; k++) {
				Widget item = Widget.createItem(canvas, ids[k], rect, getResourceBytes(2, ids[k]), 11, 0, 2, sharedIds);
				body.addChild(item);
				rect.y += item.height;
			}
		} else {
			rect.setBounds(2, body.height / 2 - 25, body.width - 2, 12);
			for (int k = 0; k < count; k++) {
				Widget item = Widget.createItem(canvas, ids[k], rect, getResourceBytes(2, ids[k]), 265, 0, 2, sharedIds);
				body.addChild(item);
				rect.y += item.height + 4;
			}
		}
		rect.setBounds(55, dialogRect.getBottom() - 15, 19, 72);
		rect.height = 112 - rect.y;
		addWidget(Widget.createImage(canvas, rect, 67108883, 804));
	}

	/**
	 * Six cells 3000..3005 placed by int tables 0 and 1, each drawing sprites 5 and 6 at its row;
	 * focus returns to the last chosen cell.
	 */
	private static final void buildMainMenu(TruthOrDareCanvas canvas) {
		Rect rect = new Rect();
		addWidget(Widget.createPanel(canvas, screenRect, -16777216));
		Widget panel;
		addWidget(panel = Widget.createContainer(canvas, screenRect, 162, 4, 812));
		panel.translate(0, -2);
		panel.union(new Rect(0, 0, 128, 112));
		int[] columnsX = readIntTable(0);
		int[] columnsY = readIntTable(1);
		int[][] cells = new int[6][];
		for (int k = 0; k < cells.length; k++) {
			cells[k] = new int[4];
			int[] cell = cells[k];
			cells[k][1] = -1;
			cell[0] = -1;
			cells[k][2] = Widget.packSprite(5, 0, columnsY[k], 0);
			cells[k][3] = Widget.packSprite(6, 98, columnsY[k], 0);
		}
		rect.setBounds(0, 0, panel.width, panel.height);
		for (int k = 0; k < cells.length; k++) {
			rect.x = columnsX[k];
			Widget cellWidget = Widget.createItem(canvas, 3000 + k, rect, null, 0, -1, 1, cells[k]);
			panel.addChild(cellWidget);
			if (selectedMenuCell == 3000 + k) panel.focused = cellWidget;
		}
		panel.content.x = 0;
	}

	/**
	 * Builds the card: frame 601 coloured by truthMode, side tabs 602 and 603, heading 2256 and
	 * container 604 with the line label 2255, then sets timeLimit from the line's paired entry.
	 * Timer pieces 5000, 5001, 814 and 815 move in three one-second phases, the frame grows from
	 * zero height in the second and to full size in the third, and sound 14 plays at 2000 ms.
	 */
	private static final void layoutDialogCard(TruthOrDareCanvas canvas, boolean selected) {
		Rect rect = new Rect(3, 46, 122, 64);
		Widget frame;
		(frame = Widget.createContainer(canvas, rect, 256, -1, 601)).backgroundColor = truthMode ? -1638398 : -15219913;
		frame.align(screenRect, 16);
		addWidget(frame);
		rect.setBounds(frame.x - 3, frame.y - 3, 3, 70);
		Widget leftTab = Widget.createImage(canvas, rect, 18, 602);
		Rect leftRect = leftTab;
		addWidget(leftTab);
		rect.x = frame.getRight();
		Widget rightTab = Widget.createImage(canvas, rect, 18, 603);
		Rect rightRect = rightTab;
		addWidget(rightTab);
		byte[] tabLabel = truthMode ? getResourceBytes(2, 32) : getResourceBytes(2, 33);
		rect.setBounds(0, 8, frame.width, 0);
		Widget labelWidget = Widget.createLabel(canvas, rect, tabLabel, 4, 54, 2256);
		frame.addChild(labelWidget);
		rect.setBounds(frame.x + 3, frame.y + labelWidget.getBottom() + 3, frame.width - 4, 2 * fontHeight(53));
		Widget innerPanel = Widget.createContainer(canvas, rect, 544, -1, 604);
		rect.setBounds(0, 0, innerPanel.width, 0);
		byte[] choiceBytes = pickRandomLine(truthMode, gameMode);
		timeLimit = getResourceBytes(5 + gameMode, lookupIndex + 1)[0];
		rect.height = 0;
		Widget choiceLabel;
		if ((choiceLabel = Widget.createLabel(canvas, rect, choiceBytes, 4, 54, 2255)).lineCount <= 2) choiceLabel.align(innerPanel, 32);
		innerPanel.scrollFlags = 3;
		innerPanel.addChild(choiceLabel);
		addWidget(innerPanel);
		focusWidget = innerPanel;
		rect.setBounds(0, 78, 72, 19);
		Widget timerWidget = Widget.createImage(canvas, rect, 19, 5000);
		int iconCode;
		// The icon is sprite 22 or one of its variants 41..43, chosen at random.
		if ((iconCode = 22 + randomInt(4)) > 22) iconCode = 41 + (iconCode - 22) - 1;
		Rect digitRect = new Rect(57, 78, 15, 15);
		Rect digitA = digitRect;
		digitRect.height /= 2;
		Widget digitAWidget = Widget.createImage(canvas, digitA, iconCode, 814);
		Rect digitAr = digitAWidget;
		addWidget(digitAWidget);
		digitA.y += digitA.height;
		Widget digitBWidget = Widget.createImage(canvas, digitA, iconCode + (-digitA.height << 8 & 0xFF00), 815);
		Rect digitBr = digitBWidget;
		addWidget(digitBWidget);
		addWidget(timerWidget);
		Rect slideRect = new Rect(128, timerWidget.y - digitAr.height - 2, 72, 19);
		Widget slideWidget;
		addWidget(slideWidget = Widget.createImage(canvas, slideRect, 33554451, 5001));
		slideRect.x = 128 - slideRect.width + 1;
		addTimedTimer(slideWidget, slideRect, 1, 0, 1000);
		slideRect.y = frame.y - slideRect.height;
		addTimedTimer(slideWidget, slideRect, 1, 1000, 1000);
		slideRect.x += slideRect.width + (digitAr.width >> 1);
		addTimedTimer(slideWidget, slideRect, 1, 2000, 1000);
		rect.setBounds(timerWidget);
		rect.y++;
		timerWidget.y = 112;
		addTimedTimer(timerWidget, rect, 1, 0, 1000);
		rect.y = rightRect.getBottom() - 6;
		addTimedTimer(timerWidget, rect, 1, 1000, 1000);
		rect.x -= timerWidget.width;
		addTimedTimer(timerWidget, rect, 1, 2000, 1000);
		rect.setBounds(digitAr);
		digitAr.y = 112;
		addTimedTimer(digitAr, rect, 1, 0, 1000);
		rect.y = frame.y - rect.height - 3;
		addTimedTimer(digitAr, rect, 1, 1000, 1000);
		rect.x += slideRect.width + (digitAr.width >> 1);
		addTimedTimer(digitAr, rect, 1, 2000, 1000);
		rect.setBounds(digitBr);
		digitBr.y = 112 + digitAr.height;
		addTimedTimer(digitBr, rect, 1, 0, 1000);
		rect.y = rightRect.getBottom();
		addTimedTimer(digitBr, rect, 1, 1000, 1000);
		rect.x = -rect.width;
		addTimedTimer(digitBr, rect, 1, 2000, 1000);
		Rect frameCopy = new Rect(frame);
		frame.setBounds(frame.x, 84, 0, 0);
		frame.align(screenRect, 16);
		rect.setBounds(frame.x, frameCopy.y, frame.width, frameCopy.height);
		addTimedTimer(frame, rect, 1, 1000, 1000);
		addTimedTimer(frame, frameCopy, 1, 2000, 1000);
		leftRect.x = frame.x - leftRect.width;
		rect.setBounds(leftRect);
		leftRect.y = frame.y;
		leftRect.height = 0;
		addTimedTimer(leftRect, rect, 1, 1000, 1000);
		rect.x = frameCopy.x - leftRect.width;
		addTimedTimer(leftRect, rect, 1, 2000, 1000);
		rightRect.x = frame.x;
		rect.setBounds(rightRect);
		rightRect.y = frame.y;
		rightRect.height = 0;
		addTimedTimer(rightRect, rect, 1, 1000, 1000);
		rect.x = frameCopy.getRight();
		addTimedTimer(rightRect, rect, 1, 2000, 1000);
		Rect fadeRect;
		(fadeRect = new Rect()).x = 14;
		addTimedTimer(fadeRect, rect, 8, 2000, 1);
		rect.setBounds(innerPanel);
		innerPanel.width = 0;
		innerPanel.x = frame.x;
		addTimedTimer(innerPanel, rect, 1, 2000, 1000);
	}

	/**
	 * Collapses the card to x 64 over a second. When it ends, appState 10 sees frame 601 right of
	 * x 32, puts in a new dare line and calls layoutEndTransition to open it again.
	 */
	public static final void layoutTransition(TruthOrDareCanvas canvas) {
		Rect rect = findWidget(601);
		Rect rectB = rect;
		rect.width--;
		addTimedTimer(rectB, new Rect(64, rectB.y, 0, rectB.height), 1, 0, 1000);
		Rect tabA = findWidget(602);
		Rect tabACopy;
		(tabACopy = new Rect(tabA)).x = 64 - tabA.width;
		addTimedTimer(tabA, tabACopy, 1, 0, 1000);
		Widget tabB = findWidget(603);
		tabACopy.setBounds(tabB);
		tabACopy.x = 64;
		addTimedTimer(tabB, tabACopy, 1, 0, 1000);
		Rect tabC = findWidget(604);
		tabACopy.setBounds(64, tabC.y, 0, tabC.height);
		addTimedTimer(tabC, tabACopy, 1, 0, 1000);
		pendingSound = 15;
	}

	/**
	 * Expands the card back to x 3 and width 122; returns container 604.
	 */
	public static final Widget layoutEndTransition(TruthOrDareCanvas canvas) {
		Rect rect = findWidget(601);
		Rect rectB = new Rect(3, rect.y, 122, rect.height);
		addTimedTimer(rect, rectB, 1, 0, 1000);
		Rect tabA = findWidget(602);
		Rect tabACopy;
		(tabACopy = new Rect(tabA)).x = rectB.x - tabA.width;
		addTimedTimer(tabA, tabACopy, 1, 0, 1000);
		Widget tabB = findWidget(603);
		tabACopy.setBounds(tabB);
		tabACopy.x = rectB.getRight();
		addTimedTimer(tabB, tabACopy, 1, 0, 1000);
		Widget tabC = findWidget(604);
		tabACopy.setBounds(rectB.x, tabC.y, 122, tabC.height);
		addTimedTimer(tabC, tabACopy, 1, 0, 1000);
		pendingSound = 14;
		return tabC;
	}

	/**
	 * Chooses currentPlayer and starts a four-second spin that steps focus round the wheel until
	 * it rests on that player. Scene 14 takes a random player still due a turn, scene 19 one of
	 * those tied for the top score, scene 20 one of those tied for the bottom, moved off
	 * nextPlayer's position.
	 */
	private static final void pickNextPlayer(TruthOrDareCanvas canvas) {
		if (screenState == 14) {
			currentPlayer = randomInt(countPlayers(false));
			// Turns the random count r into the r-th active player. Example: active flags F, T, T
			// and r 1: index 0 is inactive, so currentPlayer becomes 2, which is active, giving
			// the second active player.
			for (int k = 0; k != currentPlayer || !playerActive[currentPlayer]; k++) {
				if (!playerActive[k]) currentPlayer++;
			}
		} else if(screenState == 19) {
			int[] order = sortedPlayerOrder();
			int idx;
			for (idx = 1; idx < order.length && playerScores[order[0]] == playerScores[order[idx]]; idx++) ;
			currentPlayer = order[randomInt(idx)];
		} else {
			int[] order = sortedPlayerOrder();
			int idx;
			for (idx = 1; idx < order.length && playerScores[order[order.length - 1]] == playerScores[order[order.length - 1 - idx]]; idx++);
			int at;
			for (at = 0; order[at] != nextPlayer; at++);
			int pick;
			// A pick that lands on nextPlayer moves one place, up unless it is last.
			if ((pick = order.length - randomInt(idx) - 1) == at) {
				if (at != order.length - 1) pick++;
				else pick--;
			}
			currentPlayer = order[pick];
		}
		Widget cell = focusWidget.children[currentPlayer];
		pendingSound = 7;
		addTimedTimer(cell, new Rect(0, 0, 0, 0), 2, 0, 4000);
	}

	/**
	 * The high 16 bits of arg animate the current scene out (0x400 panels back, 0x8 the dialog off
	 * right with 0x20 or left with 0x40), save target, flags and low bits, and set state 48; when
	 * those end, tickState calls again with the saved values. Low bits animate the new scene in:
	 * 0x4000 slides the whole screen, 0x200 brings panels 212 and 213, 0x8 brings the dialog from
	 * the right with 0x40 or the left with 0x20. flags bit 2 keeps the current widgets. Example:
	 * 0x280200 sends the dialog right, then slides the panels in.
	 */
	private static final void changeScene(int target, int arg, int flags) {
		if (activeCanvas != null && screenState != target && arg >> 16 == 0 && (flags & 0x2) == 0) clearWidgets(2);
		if (arg >> 16 != 0 && target != 48) {
			pendingState = target;
			pendingFlags = flags;
			previousScreen = screenState;
		} else {
			if ((arg >> 16 & 0x4000) != 0 || (arg & 0x4000) != 0) {
				int cleaned = arg & 0xBFFFBFFF;
				restartScene(target, flags);
				pendingArg = cleaned;
				return;
			}
			// With sceneChanging set the scene is already built, so only the cleanup below runs.
			if (activeCanvas == null || target != screenState) {
				if (!sceneChanging) applyScene(target, arg, flags);
				// Arms a 2 s timer whose bit 57 opens help. On 0x20000000 screens this happens on
				// every visit; on 0x40000000 screens only while helpPending is set. With helpEnabled
				// false, no help is scheduled.
				if (helpEnabled) {
					if ((screenState & 0x40000000) != 0) {
						if (helpPending[screenState & 0xBFFFFFFF]) {
							helpPending[screenState & 0xBFFFFFFF] = false;
							helpTimerSlot = scheduleTimer(2000, 57, false);
							timerSlotPaused[helpTimerSlot] = false;
						}
					} else if ((screenState & 0x20000000) != 0) {
						helpTimerSlot = scheduleTimer(2000, 57, false);
						timerSlotPaused[helpTimerSlot] = false;
					}
				}
				// A help timer armed while the scene animates in stays paused; appState 10 resumes
				// it when the animations end.
				if (!sceneChanging && appState == 10 && helpTimerSlot != -1) timerSlotPaused[helpTimerSlot] = true;
				// Ends a restartScene slide: removes the old widgets from the front of the list,
				// reloads sprites and enters the target scene; scene 11 chains straight on to
				// pendingState.
				if (sceneChanging) {
					overlayImages[0] = null;
					for (int k = 0; k < widgetsBeforeReset; k++) removeWidget(widgets[0]);
					refreshSprites();
					screenState = targetScreen;
					sceneChanging = false;
					System.gc();
					try {
						Thread.sleep(30L);
					} catch (InterruptedException ex) {
					}
					if (screenState == 11) {
						appState = 0;
						changeScene(pendingState, 72, 2);
					} else if (screenState == 1073741824) {
						pendingSound = 0;
						hintMode = false;
						refreshSprites();
					} else {
						skipPlayerOrder = false;
						refreshSprites();
					}
				}
			}
		}
		if (arg >> 16 != 0) {
			if ((arg >> 16 & 0x400) != 0) {
				arg &= 0xFBFFFFFF;
				Rect rect = new Rect(layoutPositions[2], 6, 60, 105);
				addTimedTimer(findWidget(212), rect, 16777217, 0, 700);
				rect.setBounds(layoutPositions[3], 6, 76, 105);
				addTimedTimer(findWidget(213), rect, 16777217, 0, 700);
				rect.x = 13;
				// A flag-8 animation plays the sound held in its x, here 13 after 100 ms.
				addTimedTimer(rect, rect, 8, 100, 1);
			}
			if ((arg >> 16 & 0x8) != 0) {
				arg &= 0xFFF7FFFF;
				Rect rect = new Rect();
				Widget lc = findWidget(801);
				int offset = 0;
				if ((arg >> 16 & 0x20) != 0) {
					arg &= 0xFFDFFFFF;
					offset = 128 - dialogRect.x;
				} else if ((arg >> 16 & 0x40) != 0) {
					arg &= 0xFFBFFFFF;
					offset = -dialogRect.getRight();
				}
				if (lc != null) {
					Widget lc1;
					removeWidget(lc1 = findWidget(803));
					rect.setBounds(lc);
					rect.translate(offset, 0);
					addTimedTimer(lc, rect, 1, 0, 700);
					addTimedTimer(lc, rect, -2147483648, 700, 0);
					Widget lc2;
					if ((lc2 = findWidget(804)) != null) {
						rect.setBounds(lc2);
						rect.translate(offset, 0);
						addTimedTimer(lc2, rect, 1, 0, 700);
						addTimedTimer(lc2, rect, -2147483648, 700, 0);
					}
					Widget lc3;
					if ((lc3 = findWidget(802)) != null) {
						rect.setBounds(lc3);
						rect.translate(offset, 0);
						addTimedTimer(lc3, rect, 1, 0, 700);
						addTimedTimer(lc3, rect, -2147483648, 700, 0);
					}
					rect.x = 11;
					addTimedTimer(rect, rect, 8, 10, 1);
				}
			}
			// State 48 holds the game until the exit animations end.
			screenState = 48;
		} else if (arg != 0) {
			// Help stays paused while the new scene animates in.
			if (helpTimerSlot != -1) timerSlotPaused[helpTimerSlot] = true;
			if ((arg & 0x200) != 0) {
				arg &= 0xFFFFFDFF;
				int menuX = layoutPositions[0];
				int menuY = layoutPositions[1];
				Rect rect = new Rect(menuX, 6, 60, 105);
				addTimedTimer(findWidget(212), rect, 16777217, 10, 700);
				rect.setBounds(menuY, 6, 76, 105);
				addTimedTimer(findWidget(213), rect, 16777217, 10, 700);
				rect.x = 12;
				addTimedTimer(rect, rect, 8, 20, 0);
			}
			if ((arg & 0x8) != 0) {
				arg &= 0xFFFFFFF7;
				Widget lc = findWidget(801);
				Rect rect = new Rect();
				int offset = 0;
				if ((arg & 0x40) != 0) {
					arg &= 0xFFFFFFBF;
					offset = 128 - dialogRect.x;
				} else if ((arg & 0x20) != 0) {
					arg &= 0xFFFFFFDF;
					offset = -dialogRect.getRight();
				}
				if (lc != null) {
					Rect lb1;
					if ((lb1 = findWidget(803)) != null) {
						rect.setBounds(lb1);
						lb1.translate(offset, 0);
						addTimedTimer(lb1, rect, 1, 0, 700);
					}
					rect.setBounds(lc);
					lc.translate(offset, 0);
					addTimedTimer(lc, rect, 1, 0, 700);
					Rect lb2;
					if ((lb2 = findWidget(804)) != null) {
						rect.setBounds(lb2);
						lb2.translate(offset, 0);
						addTimedTimer(lb2, rect, 1, 0, 700);
					}
					Widget lc1;
					if ((lc1 = findWidget(802)) != null) {
						rect.setBounds(lc1);
						lc1.translate(offset, 0);
						addTimedTimer(lc1, rect, 1, 0, 700);
						focusWidget = lc1;
					} else focusWidget = lc;
					rect.x = 10;
					addTimedTimer(rect, rect, 8, 10, 1);
				}
			}
			dirtyRect.union(bottomBarRect);
		}
		pendingArg = arg;
	}

	/**
	 * Builds the widgets of the scene and sets the soft-key labels. flags bit 2 builds on top of
	 * the current widgets, otherwise the list is emptied first. Ends by loading the sprites the
	 * widgets draw and marking the whole screen dirty.
	 */
	private static final void applyScene(int sceneTarget, int sceneArg, int sceneFlags) {
		if (activeCanvas != null && screenState != 48) previousScreen = screenState;
		TruthOrDareCanvas canvasRef;
		if ((sceneFlags & 0x2) != 0) {
			canvasRef = activeCanvas;
			screenState = sceneTarget;
		} else {
			clearWidgets(1);
			canvasRef = activeCanvas;
			screenState = sceneTarget;
		}
		Rect rect = new Rect();
		switch (sceneTarget) {
			case 1: {
				Widget lc;
				(lc = Widget.createImage(canvasRef, fullScreenRect, Widget.packSprite(34, 24, 23, 0), -1)).backgroundColor = -2947609;
				addWidget(lc);
				lc.id = 100000000;
				addWidget(Widget.createImage(canvasRef, rect, 35, -1));
				break;
			}
			case 2: {
				Rect lb1 = new Rect(0, 96, 128, fontHeight(54));
				Widget lc;
				addWidget(lc = Widget.createContainer(canvasRef, lb1, 2, -1, -1));
				byte[] bs = getResourceBytes(2, 9);
				lb1.align(lc, 48);
				Widget lc1;
				(lc1 = Widget.createLabel(canvasRef, lb1, bs, 4, 54, 2255)).backgroundColor = -1160706;
				lc.addChild(lc1);
				lc1.setLocation(-lc1.width >> 1, lc1.y);
				addTimedTimer(lc1, lb1, 1, 0, 400);
				addWidget(lc);
				setTextPair(23, 24);
				lb1.setBounds(lc);
				lc.width = 0;
				lc.align(fullScreenRect, 16);
				addTimedTimer(lc, lb1, 1, 0, 400);
				break;
			}
			case 3: {
				appState = 0;
				addWidget(Widget.createImage(canvasRef, fullScreenRect, 33, -1));
				// The splash waits 10 s with sound on, otherwise 3 s, before the main menu.
				if (soundEnabled) {
					pendingSound = 6;
					showTimedMessage(10000);
					break;
				}
				showTimedMessage(3000);
				break;
			}
			case 4:
				buildChoiceScreen(canvasRef, 7, soundEnabled ? 10 : 9, 12);
				setTextPair(23, 24);
				break;
			case 5:
				buildChoiceScreen(canvasRef, 8, helpEnabled ? 14 : 13, 12);
				setTextPair(23, 24);
				break;
			case 6: {
				byte[] msg;
				if (previousScreen == 4) {
					if (soundEnabled) msg = getResourceBytes(2, 11);
					else msg = getResourceBytes(2, 12);
				} else {
					if (helpEnabled) msg = getResourceBytes(2, 15);
					else msg = getResourceBytes(2, 16);
				}
				// The result text replaces the first child of the dialog still focused from scene
				// 4 or 5.
				focusWidget.children[0].setText(msg);
				showTimedMessage(2000);
				break;
			}
			case 7:
				buildChoiceScreen(canvasRef, 0, 1, 1);
				setTextPair(-1, 26);
				break;
			case 8:
				buildChoiceScreen(canvasRef, 48, 49, 4);
				setTextPair(-1, 26);
				break;
			case 9:
				buildChoiceScreen(canvasRef, 50, 51, 4);
				setTextPair(-1, 26);
				break;
			case 10:
				buildChoiceScreen(canvasRef, 21, 22, 4);
				setTextPair(23, 24);
				break;
			case 11:
				buildScreen(canvasRef);
				appState = 10;
				break;
			case 12:
				if (previousScreen == 536870914) buildScreen(canvasRef);
				buildChoiceScreen(canvasRef, 4, 5, 1);
				setTextPair(36, 26);
				break;
			case 19:
			// Scenes 19 and 20 clear pendingState and share the wheel with 14.
			case 20:
				pendingState = -1;
			case 14: {
				addWidget(Widget.createPanel(canvasRef, screenRect, -15912824));
				rect.setBounds(12, -3, 116, 115);
				addWidget(Widget.createImage(canvasRef, rect, 20, -1));
				Widget lc2 = Widget.createContainer(canvasRef, screenRect, 128, -1, 813);
				int[] iconsBox = new int[4];
				for (int k = 0; k < iconsBox.length; k++) iconsBox[k] = -1;
				rect.setBounds(38, 14, 90, 98);
				int[] ranked = sortedPlayerOrder();
				int[] cellOrder = { 6, 2, 0, 4, 5, 1, 3, 7 };
				int nextX = 0;
				int selectedColor = -16777216;
				for (int k = 0; k < 8; k++) {
					iconsBox[2] = Widget.packSprite(21, readIntTable(6)[k], readIntTable(7)[k], cellOrder[k]);
					byte[] cellLabel;
					// A slice shows avatar and name only for an eligible player: selected on 14,
					// tied for the top score on 19, tied for the bottom on 20 except nextPlayer.
					if (screenState == 14 && playerSelected[k] || screenState == 19 && playerScores[k] == playerScores[ranked[0]] || screenState == 20 && playerScores[k] == playerScores[ranked[ranked.length - 1]] && k != nextPlayer) {
						iconsBox[3] = Widget.packSprite(playerAvatars[k], 77 - rect.x + (40 - spriteSizes[playerAvatars[k]][0] >> 1), 67 - rect.y, 0);
						cellLabel = truncateText(Widget.toWide(playerNames[k]), 54, 59);
						nextX = 56 + (69 - textWidthBytes(cellLabel, 0, cellLabel.length, 54)) / 2;
					} else {
						iconsBox[3] = -1;
						cellLabel = null;
					}
					Widget cell = Widget.createItem(canvasRef, k, rect, cellLabel, packCode(nextX - rect.x, 95 - rect.y), 54, 1, iconsBox);
					lc2.addChild(cell);
					if (screenState == 14 && k == currentPlayer || screenState == 19 && k == ranked[0] || screenState == 20 && k == ranked[ranked.length - 1]) {
						lc2.focused = cell;
						currentPlayer = k;
						selectedColor = readIntTable(3)[playerAvatars[k] - 25];
					}
				}
				Widget cursorWidget;
				addWidget(cursorWidget = Widget.createPanel(canvasRef, new Rect(77, 67, 41, 28), selectedColor));
				cursorWidget.id = 300;
				addWidget(lc2);
				if (screenState == 14) {
					byte[] countLabel = getResourceBytes(2, 94);
					rect.setSize(textWidthBytes(countLabel, 0, countLabel.length, 54) + 1, fontHeight(54));
					rect.setLocation(128 - rect.width + 2, 0);
					addWidget(Widget.createLabel(canvasRef, rect, countLabel, 1, 54, -1));
					int played;
					// Turn number over players: 4 selected with 3 still due a turn gives "2/4".
					int playedPos = (played = countPlayers(true)) - countPlayers(false) + 1;
					byte[] progressText = stringToBytes(playedPos + "/" + played);
					rect.translate(0, rect.height + 2);
					rect.setSize(textWidthBytes(progressText, 0, progressText.length, 54) + 4, fontHeight(54));
					rect.setLocation(128 - rect.width + 4, rect.y);
					addWidget(Widget.createLabel(canvasRef, rect, progressText, 1, 54, -1));
				}
				if (screenState == 14) setTextPair(30, -1);
				else setTextPair(31, -1);
				break;
			}
			case 15: {
				if (previousScreen != 14) buildScreen(canvasRef);
				int iconCode = 75;
				// Text 76 follows a wheel with no points scored yet, the roster, the mode menu or
				// scene 22; otherwise text 75.
				if (previousScreen == 14 && playerScores[sortedPlayerOrder()[0]] == 0 || previousScreen == 536870914 || previousScreen == 1073741829 || previousScreen == 22) iconCode = 76;
				buildChoiceScreen(canvasRef, -1, iconCode, 4);
				setTextPair(23, 24);
				break;
			}
			case 16: {
				buildScreen(canvasRef);
				addWidget(buildStatusWidget(canvasRef));
				setTextPair(32, 33);
				break;
			}
			case 21:
				buildChoiceScreen(canvasRef, -1, 74, 4);
				setTextPair(37, 46);
				break;
			case 22: {
				buildScreen(canvasRef);
				rect.setSize(60, 71);
				rect.align(fullScreenRect, 16);
				// Image 302 starts above the screen; appState 10 drops it in.
				rect.y = -71;
				Widget lc;
				addWidget(lc = Widget.createImage(canvasRef, rect, 36, 302));
				focusWidget = lc;
				int lcBarHeight = lc.getBottom();
				lc.y -= lcBarHeight;
				rect.setBounds(-28, -47, 72, 19);
				Widget lc1 = Widget.createImage(canvasRef, rect, 19, 5000);
				Rect lb1 = lc1;
				addWidget(lc1);
				lb1.y -= lcBarHeight;
				rect.setBounds(85, rect.y, 72, 19);
				Widget lc2 = Widget.createImage(canvasRef, rect, 33554451, 5001);
				Rect lb2 = lc2;
				addWidget(lc2);
				lb2.y -= lcBarHeight;
				setTextPair(40, -1);
				break;
			}
			case 23:
				buildScreen(canvasRef);
				setTextPair(36, -1);
				break;
			case 536870914:
				buildScreen(canvasRef);
				buildPromptScreen(canvasRef, -1);
				setTextPair(25, countPlayers(true) > 1 ? 43 : 26);
				break;
			case 536870915:
				buildScreen(canvasRef);
				if (pendingName != null) {
					setTextPair(39, 26);
					break;
				}
				setTextPair(-1, 26);
				break;
			case 536870916:
				buildScreen(canvasRef);
				setTextPair(25, 26);
				break;
			case 536870917: {
				buildScreen(canvasRef);
				addWidget(buildStatusWidget(canvasRef));
				layoutDialogCard(canvasRef, false);
				int hint = -1;
				if (truthMode) hint = 41;
				else if (playerBonus[currentPlayer]) hint = 35;
				setTextPair(34, hint);
				break;
			}
			case 536870918: {
				removeWidget(findWidget(814));
				removeWidget(findWidget(815));
				removeWidget(findWidget(5000));
				removeWidget(findWidget(5001));
				Rect lb1 = new Rect(0, 93, 128, 19);
				// Time as m:ss in UTF-16LE: 75 seconds give "1:15".
				byte[] timeBytes = Widget.toWide((timeLimit / 60 + ":" + (timeLimit % 60 / 10 == 0 ? "0" : "") + timeLimit % 60).getBytes());
				rect.setBounds(2, 2, 27, 16);
				Widget lc = Widget.createLabel(canvasRef, rect, timeBytes, 1, 54, 820);
				rect.x = lb1.width - 2 - 27;
				Widget lc1 = Widget.createLabel(canvasRef, rect, timeBytes, 1, 54, 820);
				Widget lc2;
				addWidget(lc2 = Widget.createContainer(canvasRef, lb1, 2, 15, 1348));
				focusWidget = lc2;
				lc2.addChild(lc);
				lc2.addChild(lc1);
				rect.setBounds(lc.getRight() + 5, 2, lc2.width, fontHeight(0));
				Widget lc3 = Widget.createLabel(canvasRef, rect, concatBytes(getResourceBytes(2, 85), Widget.toWide("100".getBytes())), 1, 0, 253);
				lc2.addChild(lc3);
				rect.setBounds(8, 27, 34, 8);
				// linkedWidget chains gauge 250 to the left time label and gauge 251 to the right
				// one, and that label to score label 253.
				Widget lc4 = Widget.createGauge(canvasRef, rect, 6, 999, timeLimit * 1000 + 999, 200, -1, -1, 0, 250);
				lc2.addChild(lc4);
				rect.setBounds(47, 27, 33, 8);
				Widget lc5 = Widget.createGauge(canvasRef, rect, 70, 999, timeLimit * 1000 + 999, 200, -1, 16, 0, 251);
				lc2.addChild(lc5);
				lc4.linkedWidget = lc;
				lc5.linkedWidget = lc1;
				lc1.linkedWidget = lc3;
				setTextPair(42, -1);
				break;
			}
			case 536870919: {
				removeWidget(findWidget(1348));
				rect.setBounds(16, 71, 96, 37);
				Widget lc;
				(lc = Widget.createContainer(canvasRef, rect, 2, -1, -1)).sprites = new int[2];
				lc.sprites[0] = 16;
				lc.sprites[1] = Widget.packSprite(16, 48, 0, 2);
				rect.x = 0;
				rect.y = 0;
				Widget lc1;
				(lc1 = Widget.createGauge(canvasRef, rect, 42, 1, 5, 1, Widget.packSprite(17, 10, 17, 0), -1, 0, 254)).position = 1;
				lc.addChild(lc1);
				byte[] bs = getResourceBytes(2, 95);
				rect.setBounds(0, lc1.y + 0, textWidthBytes(bs, 0, bs.length, 53), 0);
				rect.align(lc1, 16);
				rect.x++;
				rect.y++;
				lc.addChild(Widget.createLabel(canvasRef, rect, bs, 4, 53, -1));
				// pendingState 268435458 holds the rating scene until the score prompt closes.
				pendingState = 268435458;
				setTextPair(36, -1);
				addWidget(lc);
				focusWidget = lc;
				break;
			}
			case 536870920:
				buildScreen(canvasRef);
				setTextPair(36, -1);
				break;
			case 536870921:
				buildScreen(canvasRef);
				setTextPair(37, 46);
				break;
			case 1073741824: {
				Widget lc;
				// The main menu is reused when still present, keeping its focus.
				if ((lc = findWidget(812)) != null) focusWidget = lc;
				else buildMainMenu(canvasRef);
				pendingSound = 0;
				setTextPair(25, -1);
				break;
			}
			case 1073741825:
				buildMenuScreen(canvasRef);
				setTextPair(25, 26);
				break;
			case 1073741828:
				buildChoiceScreen(canvasRef, 2, 3, 1);
				setTextPair(38, 27);
				break;
			case 1073741829:
				buildScreen(canvasRef);
				buildMenuScreen(canvasRef);
				setTextPair(28, 26);
				break;
			default: break;
		}
		try {
			refreshSprites();
		} catch (Exception ex) {
		}
		dirtyRect.union(fullScreenRect);
	}

	/**
	 * Enters appState 12 and arms bit 40 after delay ms; any key press sets the same bit, so the
	 * message ends on whichever comes first.
	 */
	public static final void showTimedMessage(int delay) {
		messageTimerSlot = scheduleTimer(delay, 40, false);
		timerSlotPaused[messageTimerSlot] = false;
		appState = 12;
	}

	/**
	 * Queues a move of target to a copy of destination, starting delay ms after now and lasting
	 * duration ms. flags choose the kind: 1 move with repaint, 2 step focus round a wheel, 4 move
	 * and send bit 44 each frame, 8 play the sound in target.x, 0x10 repaint the widget area, 0x20
	 * make visible, 0x80000000 remove. It enters appState 10; with all 30 slots busy the request
	 * is dropped.
	 */
	public static final void addTimedTimer(Rect target, Rect destination, int flags, int delay, int duration) {
		for (int k = 0; k < 30; k++) {
			if (animRects[k] == null) {
				animRects[k] = new Rect(destination);
				animTargets[k] = target;
				animStarts[k] = null;
				animFlags[k] = flags;
				animDurations[k] = duration;
				animDelays[k] = delay;
				appState = 10;
				nextFrameTime = System.currentTimeMillis();
				animationsDone = false;
				return;
			}
		}
	}

	/**
	 * Pushes every animation's start later by elapsed ms.
	 */
	public static final void delayAnimations(int elapsed) {
		for (int k = 0; k < 30; k++) animDelays[k] += elapsed;
	}

	/**
	 * Prepares a vertical slide into the scene. Leaving the wheel keeps only its chosen cell;
	 * entering a wheel scene first paints the screen into overlayImages[0] and empties the list.
	 * The new scene is then built on top of the old widgets, each widget moves 112 rows over 1.5 s
	 * (down toward the main menu and wheel scenes, up otherwise), and screenState 49 waits for the
	 * end. The saved pendingSound plays 10 ms in.
	 */
	public static final void restartScene(int scene, int arg) {
		stopSound();
		System.gc();
		if (screenState == 14) {
			Widget lc;
			int count = (lc = findWidget(813)).childCount;
			for (int k = 0; k < count; k++) {
				if (lc.children[k] != lc.focused) {
					lc.children[k].destroy(1);
					lc.children[k] = null;
					lc.childCount--;
				}
			}
			lc.children[0] = lc.focused;
			refreshSprites();
		} else if (scene == 14 || scene == 19 || scene == 20) {
			overlayImages[0] = DirectUtils.createImage(128, 112, 0);
			Graphics graphics = overlayImages[0].getGraphics();
			dirtyRect.setBounds(0, 0, 128, 112);
			paintWidgets(graphics);
			clearWidgets(1);
			skipPlayerOrder = true;
		}
		if (scene == 1073741824) hintMode = true;
		System.gc();
		try {
			Thread.sleep(30L);
		} catch (InterruptedException ex) {
		}
		widgetsBeforeReset = widgetCount;
		focusWidget = null;
		// flags 2 keeps the old widgets, so both scenes slide together.
		applyScene(scene, 0, 2);
		int shift;
		if (scene == 1073741824) {
			pendingSound = -1;
			shift = 128;
		} else if (scene != 19 && scene != 20 && scene != 14) shift = 256;
		else shift = 128;
		dirtyRect.setBounds(0, 0, 128, 112);
		System.gc();
		try {
			Thread.sleep(20L);
		} catch (InterruptedException ex) {
		}
		targetScreen = scene;
		sceneChanging = true;
		screenState = 49;
		Rect rect = new Rect(0, 0, 128, 112);
		System.gc();
		try {
			Thread.sleep(10L);
		} catch (InterruptedException ex) {
		}
		if (scene == 14 || scene == 19 || scene == 20) overlayRects[0] = new Rect(screenRect);
		if (shift == 128) {
			for (int k = 0; k < widgetCount; k++) {
				// New widgets start one screen away, so they arrive in place as the old ones
				// leave.
				if (k >= widgetsBeforeReset) widgets[k].y -= 112;
				rect.setBounds(widgets[k]);
				rect.y += 112;
				addTimedTimer(widgets[k], rect, 1, 0, 1500);
			}
			if (scene == 14 || scene == 19 || scene == 20) {
				rect.setBounds(screenRect);
				rect.y = 112;
				addTimedTimer(overlayRects[0], rect, 16, 0, 1500);
			}
		} else {
			for (int k = 0; k < widgetCount; k++) {
				if (k >= widgetsBeforeReset) widgets[k].y += 112;
				rect.setBounds(widgets[k]);
				rect.y -= 112;
				addTimedTimer(widgets[k], rect, 1, 0, 1500);
			}
			if (scene == 14 || scene == 19 || scene == 20) {
				rect.setBounds(screenRect);
				rect.y = -112;
				addTimedTimer(overlayRects[0], rect, 16, 0, 1500);
			}
		}
		// The sound id travels in rect.x for the flag-8 animation.
		rect.x = pendingSound;
		pendingSound = -1;
		addTimedTimer(rect, rect, 8, 10, 1);
	}

	/**
	 * Runs one frame of each started animation and returns true while any is running or still
	 * waiting. For a slot whose delay has passed, nextFrameTime is moved on by the delay so
	 * progress counts from the slot's own start, and moved back at the end.
	 */
	private static final boolean advanceAnimations() {
		boolean busy = false;
		animationNow = System.currentTimeMillis();
		for (int k = 0; k < 30; k++) {
			if (animRects[k] != null) {
				if (animationNow - nextFrameTime >= animDelays[k]) {
					if (needRedraw) setNeedRedraw(false);
					nextFrameTime += animDelays[k];
					if (animStarts[k] == null) animStarts[k] = new Rect(animTargets[k]);
					if ((animFlags[k] & 0x20) != 0) {
						if (animTargets[k] != null) {
							dirtyRect.union(((Widget)animTargets[k]).getScreenBounds());
							((Widget)animTargets[k]).visible = true;
							animTargets[k] = null;
							animRects[k] = null;
						}
					} else if ((animFlags[k] & 0x8) != 0) {
						playSound(animTargets[k].x);
						animTargets[k] = null;
						animRects[k] = null;
					} else if ((animFlags[k] & 0x80000000) != 0) {
						if (animTargets[k] != null) {
							Widget lc;
							TruthOrDareCanvas owner;
							if ((owner = (lc = (Widget)animTargets[k]).owner) == null) {
								Widget parent;
								if ((parent = lc.parent) != null) {
									for (int p = 0; p < parent.childCount; p++) {
										if (parent.children[p] == lc) {
											lc.previous.next = lc.next;
											lc.next.previous = lc.previous;
											lc.destroy(1);
											for (; p < parent.childCount - 1; p++) parent.children[p] = parent.children[p + 1];
											parent.childCount--;
											break;
										}
									}
								}
							} else removeWidget(lc);
						}
						animTargets[k] = null;
						animRects[k] = null;
					} else if ((animFlags[k] & 0x2) != 0) {
						busy = true;
						Widget lc;
						Widget parent = (lc = (Widget)animTargets[k]).parent;
						// Focus steps to the next cell each frame until the duration has passed
						// and it sits on the chosen cell; the cursor colour follows the avatar, or
						// int table 2 on an empty slice.
						if (animationNow - nextFrameTime > animDurations[k] && parent.focused == lc) {
							animRects[k] = null;
							animTargets[k] = null;
							busy = false;
						} else {
							parent.focused = parent.focused.next;
							if (parent.focused.sprites[3] != -1) findWidget(300).backgroundColor = readIntTable(3)[Widget.spriteIndex(parent.focused.sprites[3]) - 25];
							else findWidget(300).backgroundColor = readIntTable(2)[parent.focused.id];
							sendKey(44);
						}
					} else if (animationNow - nextFrameTime <= animDurations[k]) {
						if ((animFlags[k] & 0x1) != 0 && (animFlags[k] & 0x4) == 0) {
							dirtyRect.union(((Widget)animTargets[k]).getScreenBounds());
							((Widget)animTargets[k]).scrollFlags |= 0x10000000;
						}
						try {
							// Percent of the duration: 350 ms into a 700 ms animation gives 50.
							int progress = (int)(animationNow - nextFrameTime) * 100 / animDurations[k];
							interpolateRect(animStarts[k], animTargets[k], animRects[k], progress, true);
						} catch (Exception ex) {
						}
						if ((animFlags[k] & 0x1) != 0 && (animFlags[k] & 0x4) == 0) dirtyRect.union(((Widget)animTargets[k]).getScreenBounds());
						if ((animFlags[k] & 0x10) != 0) dirtyRect.union(screenRect);
						busy = true;
					} else {
						// Past the duration the target takes its exact destination bounds and the
						// slot is freed.
						animTargets[k].setBounds(animRects[k]);
						if ((animFlags[k] & 0x4) == 0 && (animFlags[k] & 0x10) == 0) {
							dirtyRect.union(((Widget)animTargets[k]).getScreenBounds());
							((Widget)animTargets[k]).scrollFlags &= 0xEFFFFFFF;
						}
						animRects[k] = null;
						animTargets[k] = null;
					}
					if ((animFlags[k] & 0x4) != 0) sendKey(44);
					if ((animFlags[k] & 0x1000000) != 0) dirtyRect.setBounds(screenRect);
					nextFrameTime -= animDelays[k];
				} else busy = true;
			}
		}
		return busy;
	}

	/**
	 * Draws by appState: loading screen, intro logos, or the widgets, with the screen snapshot
	 * underneath while a wheel scene slides in. States 0 and 12 draw the widgets; states not
	 * listed draw nothing.
	 */
	public final void paintState(Graphics graphics) {
		switch (appState) {
			case 0:
			case 12:
				break;
			case 1: {
				introImage = null;
				graphics.setClip(0, 0, 128, 128);
				graphics.setColor(-1);
				graphics.fillRect(0, 0, 128, 128);
				DirectGraphics dgLogo = DirectUtils.getDirectGraphics(graphics);
				if (pixelCache[35] != null) {
					dgLogo.drawPixels(pixelCache[35], true, 0, spriteSizes[35][0], (128 - spriteSizes[35][0]) >> 1, 30, spriteSizes[35][0], spriteSizes[35][1], 0, 4444);
				}
				graphics.setColor(-13254658);
				graphics.drawRect(9, 92, 110, 8);
				// Scales loadProgress to 107 pixels: 50 gives 42, centred from x 43. White lines
				// every 6 pixels spread out from the centre.
				int barWidth = loadProgress * 107 / frameTimeMs;
				graphics.fillRect(11 + ((107 - barWidth) >> 1), 94, barWidth, 5);
				for (int k = 0; k < barWidth >> 1; k += 6) {
					graphics.setColor(-1);
					graphics.drawLine(64 - k, 94, 64 - k, 98);
					graphics.drawLine(64 + k, 94, 64 + k, 98);
				}
				return;
			}
			case 2:
				if (introStage != 0) {
					graphics.setClip(0, 0, 128, 128);
					graphics.setColor(-1);
					graphics.fillRect(0, 0, 128, 128);
					graphics.drawImage(introImage, (128 - introImage.getWidth()) / 2, (128 - introImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
					return;
				}
				return;
			case 10:
				if (targetScreen != 14 && targetScreen != 19 && targetScreen != 20) break;
				if (overlayImages[0] != null) graphics.drawImage(overlayImages[0], overlayRects[0].x, overlayRects[0].y, Graphics.TOP | Graphics.LEFT);
				graphics.setColor(-16777216);
				graphics.fillRect(0, 112, 128, 16);
				break;
			default:
				return;
		}
		if (activeCanvas != null) paintWidgets(graphics);
	}

	/**
	 * One game step. State 0 turns the result of pickKeyAction into scene changes per screenState;
	 * 2 runs the intro and starts the loading thread; 1 waits for the logo sprite; 10 plays
	 * animations and then the scene's follow-up; 12 waits for bit 40 to end a timed message. The
	 * pending sound plays last.
	 */
	private final void tickState() {
		if (updating) return;
		updating = true;
		switch (appState) {
			case 0: {
				if (activeCanvas != null) {
					int action;
					if ((action = pickKeyAction()) == 2) {
						switch (screenState) {
							case 2:
								soundEnabled = true;
								pendingSound = 16;
								findWidget(2255).setText(getResourceBytes(2, 11));
								showTimedMessage(1500);
								dirtyRect.union(bottomBarRect);
								break;
							case 4:
								soundEnabled = !soundEnabled;
								if (!soundEnabled) stopSound();
								changeScene(6, 0, 2);
								pendingSound = 0;
								break;
							case 5: {
								helpEnabled = !helpEnabled;
								saveRecords(2);
								changeScene(6, 0, 2);
								break;
							}
							case 10:
								stopSound();
								appState = 255;
								break;
							case 12:
							case 1073741828:
								pendingState = 536870914;
								changeScene(536870914, 2621952, 1);
								break;
							case 14:
							case 19:
							case 20:
								pendingState = 536870921;
								// Where the spin leads when it ends: scene 16 from scene 14,
								// otherwise the prompt scene.
								if (screenState == 14) pendingState = 16;
								pickNextPlayer(activeCanvas);
								break;
							case 15:
								resetRound();
								if (previousScreen == 14) {
									changeScene(1073741824, 2621440, 1);
									break;
								}
								changeScene(1073741824, 2637824, 1);
								break;
							case 16:
								truthMode = true;
								pendingSound = 8;
								changeScene(536870917, 67108864, 1);
								break;
							case 21:
								changeScene(22, 2621952, 1);
								break;
							case 22: {
								Widget lc = findWidget(302);
								Widget lc1 = findWidget(212);
								// Moves image 302 back to just before panel 212, so the panels
								// draw over it, and drops its id.
								for (int k = widgetCount - 1; k >= 0; k--) {
									if (widgets[k] == lc) {
										while (true) {
											if (k < 0) break;
											widgets[k] = widgets[k - 1];
											if (widgets[k - 1] == lc1) {
												widgets[k - 1] = lc;
												break;
											}
											k--;
										}
										break;
									}
								}
								lc.id = -1;
								stopSound();
								changeScene(23, 67109376, 1);
								break;
							}
							case 23:
								stopSound();
								resetRound();
								changeScene(1073741824, 67125248, 1);
								break;
							case 536870914: {
								// A confirmation is open: delete one player (63) or all (64), then
								// show the result text.
								if (focusWidget.id == 2255) {
									if (focusWidget.children[0].id == 63) {
										Widget lc = findWidget(51 + currentPlayer);
										Widget lc1 = lc;
										lc.flags &= ~0x10;
										lc1.setText(getResourceBytes(2, 57));
										resetPlayer(currentPlayer);
										saveRecords(1);
										Widget lc2;
										(lc2 = findWidget(63)).loadText(65);
										lc2.parent.scrollFlags = 0;
									} else {
										resetAllPlayers();
										saveRecords(1);
										Widget lc = findWidget(51);
										// Follows next from row 51 until it comes back round to
										// it.
										do {
											lc.flags &= ~0x10;
											lc.setText(getResourceBytes(2, 57));
										} while ((lc = lc.next).id != 51);
										Widget lc1;
										(lc1 = findWidget(64)).loadText(66);
										lc1.parent.scrollFlags = 0;
									}
									showTimedMessage(2000);
									dirtyRect.union(bottomBarRect);
									sendKey(44);
									break;
								}
								if (focusWidget.id == 356) {
									int chosen = focusWidget.focused.id;
									Widget lc = null;
									pendingState = 536870914;
									int choiceCode = -1;
									switch (chosen) {
										case 58: {
											playerSelected[currentPlayer] = true;
											playerActive[currentPlayer] = true;
											Widget lc1 = findWidget(51 + currentPlayer);
											lc = lc1;
											lc1.flags |= 0x10;
											break;
										}
										case 59: {
											playerSelected[currentPlayer] = false;
											playerActive[currentPlayer] = false;
											Widget lc1 = findWidget(51 + currentPlayer);
											lc = lc1;
											lc1.flags &= ~0x10;
											break;
										}
										case 60:
											pendingState = 536870915;
											selectedAvatar = playerAvatars[currentPlayer];
											if (playerNames[currentPlayer] != null) {
												pendingName = new byte[playerNames[currentPlayer].length];
												System.arraycopy(playerNames[currentPlayer], 0, pendingName, 0, playerNames[currentPlayer].length);
												break;
											}
											pendingName = null;
											break;
										case 61:
											choiceCode = 63;
											break;
										case 62:
											choiceCode = 64;
											break;
										default: break;
									}
									if (lc != null) dirtyRect.union(lc.parent);
									if (choiceCode != -1) {
										Widget lc1 = findWidget(356);
										Widget lc2 = lc1;
										lc1.scrollFlags |= 0x10000000;
										lc2.updateScrollFlags();
										dirtyRect.union(screenRect);
										Rect lb;
										(lb = new Rect(lc2)).height = 3 * fontHeight(54);
										lb.align(lc2, -2147483600);
										Widget lc3;
										(lc3 = Widget.createContainer(activeCanvas, lb, 544, -1, 2255)).scrollFlags = 75497475;
										lc3.backgroundColor = -16767088;
										addWidget(lc3);
										focusWidget = lc3;
										lb.setLocation(3, 0);
										lb.width -= 6;
										byte[] choiceBytes = getResourceBytes(2, choiceCode);
										if (choiceCode == 63) {
											choiceBytes = concatBytes(concatBytes(choiceBytes, Widget.toWide(playerNames[currentPlayer])), stringToBytes("?"));
										}
										lc3.addChild(Widget.createLabel(activeCanvas, lb, choiceBytes, 12, 54, choiceCode));
										lc3.updateScrollFlags();
										setTextPair(23, 24);
										sendKey(44);
										break;
									}
									closePrompt(false);
									setTextPair(25, countPlayers(true) > 1 ? 43 : 26);
									break;
								}
								int chosen;
								currentPlayer = (chosen = focusWidget.focused.id) - 51;
								int anySelected = 0;
								for (int k = 0; k < 8; k++) {
									if (playerNames[k] != null) {
										anySelected = 1;
										break;
									}
								}
								// With any named player the popup opens; otherwise the slot goes
								// straight to name entry.
								if (anySelected != 0) {
									openPrompt(-1);
									setTextPair(25, 26);
									break;
								}
								selectedAvatar = playerAvatars[currentPlayer];
								changeScene(536870915, 67109376, 1);
								break;
							}
							case 536870915:
								// The field's String becomes the pending name bytes.
								pendingName = (new String(focusWidget.focused.getText().getBytes())).getBytes();
								selectedAvatar = playerAvatars[currentPlayer];
								changeScene(536870916, 67109376, 1);
								break;
							case 536870916: {
								selectedAvatar = focusWidget.focused.sprites[2];
								playerNames[currentPlayer] = pendingName;
								playerAvatars[currentPlayer] = Widget.spriteIndex(selectedAvatar);
								saveRecords(1);
								pendingName = null;
								pendingState = 536870914;
								changeScene(536870914, 67109376, 1);
								break;
							}
							case 536870917:
								changeScene(536870918, 0, 2);
								break;
							case 536870918: {
								Widget lc;
								// The first press starts gauge 250 with a repeating timer for bit
								// 46; its sound (5 truth, 4 dare) is skipped when the gauge range
								// is under 20 s for truth or 19 s for dare. Later presses add the
								// seconds left, read from label 253 after prefix text 85, to the
								// scores.
								if ((lc = findWidget(250)).blinkTimer == -1 && lc.position == 0) {
									if (truthMode) pendingSound = 5;
									else pendingSound = 4;
									if ((lc.maxValue - lc.minValue) / 1000 < 5 + (truthMode ? 15 : 14)) pendingSound = -1;
									lc.blinkTimer = scheduleTimer(lc.step, 46, true);
									setTextPair(36, -1);
									break;
								}
								int parsed = Integer.parseInt(findWidget(253).getText().substring(getResourceBytes(2, 85).length / 2));
								totalScore += parsed;
								playerScores[currentPlayer] += parsed;
								if (playerScores[currentPlayer] > 9999) playerScores[currentPlayer] = 9999;
								Widget lc1 = findWidget(2351);
								byte[] scoreBytes = stringToBytes(Integer.toString(playerScores[currentPlayer]));
								lc1.setSize(29, fontHeight(53));
								lc1.setLocation(88, 20);
								lc1.setText(scoreBytes);
								stopSound();
								changeScene(536870919, 0, 2);
								break;
							}
							case 536870919: {
								// Rating points: gauge position times 10, plus 25 for a held
								// bonus; position 3 with bonus adds 55.
								totalScore += findWidget(254).position * 10 + (playerBonus[currentPlayer] ? 1 : 0) * 25;
								playerScores[currentPlayer] += findWidget(254).position * 10 + (playerBonus[currentPlayer] ? 1 : 0) * 25;
								if (playerScores[currentPlayer] > 9999) playerScores[currentPlayer] = 9999;
								playerActive[currentPlayer] = false;
								Widget lc = findWidget(2351);
								byte[] scoreBytes = stringToBytes(Integer.toString(playerScores[currentPlayer]));
								lc.setSize(29, fontHeight(53));
								lc.setLocation(88, 20);
								lc.setText(scoreBytes);
								// Prompt 114 reports a total of 80 or less, 113 more.
								if (totalScore <= 80) openPrompt(114);
								else openPrompt(113);
								refreshSprites();
								break;
							}
							case 536870920: {
								stopSound();
								randomPick = -1;
								int[] ordered;
								// Top score tied: spin among the leaders (19), fixing the bottom
								// player when unique; else bottom tied: spin among the lowest
								// (20); otherwise straight to the prompt with the top and bottom
								// players.
								if (playerScores[(ordered = sortedPlayerOrder())[0]] == playerScores[ordered[1]]) {
									if (playerScores[ordered[ordered.length - 1]] != playerScores[ordered[ordered.length - 2]]) targetPlayer = ordered[ordered.length - 1];
									changeScene(19, 67125248, 1);
									break;
								}
								if (playerScores[ordered[ordered.length - 2]] == playerScores[ordered[ordered.length - 1]]) {
									nextPlayer = ordered[0];
									changeScene(20, 67125248, 1);
									break;
								}
								nextPlayer = ordered[0];
								targetPlayer = ordered[ordered.length - 1];
								changeScene(536870921, 67109376, 1);
								break;
							}
							case 536870921:
								stopSound();
								changeScene(21, 67108936, 2);
								break;
							case 1073741824: {
								int chosen;
								selectedMenuCell = chosen = focusWidget.focused.id;
								if (chosen == 3000) {
									resetRound();
									pendingState = 1073741828;
									changeScene(11, 16384, 1);
									stopSound();
									break;
								}
								if (chosen == 3001) {
									changeScene(1073741825, 72, 2);
									break;
								}
								// Main menu cells 3002..3005 open scenes 7..10.
								changeScene(7 + chosen - 3002, 72, 2);
								break;
							}
							case 1073741825: {
								int chosen;
								changeScene((chosen = focusWidget.focused.id) == 7 ? 4 : 5, 2621512, 2);
								break;
							}
							case 1073741829:
								gameMode = focusWidget.focused.id;
								// Menu items 68..70 give gameMode 1..3, which selects text
								// blocks 6..8.
								gameMode = 1 + (gameMode - 68);
								if (gameMode >= 0) {
									totalScore = 0;
									changeScene(14, 2637824, 1);
								}
								break;
							default: break;
						}
					} else if (action == 1) {
						switch (screenState) {
							case 2:
								soundEnabled = false;
								findWidget(2255).setText(getResourceBytes(2, 12));
								showTimedMessage(1500);
								dirtyRect.union(bottomBarRect);
								break;
							case 4:
							case 5:
								changeScene(1073741825, 2621512, 2);
								break;
							case 7:
							case 8:
							case 9:
							case 10:
							case 1073741825:
								changeScene(1073741824, 2621440, 2);
								break;
							case 12:
								changeScene(1073741824, 2637824, 1);
								break;
							case 15:
								if (previousScreen == 14) changeScene(14, 2621440, 1);
								else if (previousScreen == 1073741829) changeScene(1073741829, 2621512, 2);
								else changeScene(previousScreen, 2621952, 1);
								break;
							case 16:
								truthMode = false;
								pendingSound = 8;
								changeScene(536870917, 67108864, 1);
								break;
							case 21:
								stopSound();
								totalScore = 0;
								System.arraycopy(playerSelected, 0, playerActive, 0, 8);
								changeScene(14, 2637824, 1);
								break;
							case 536870914:
								if (focusWidget.id == 356) {
									closePrompt(false);
									setTextPair(25, countPlayers(true) > 1 ? 43 : 26);
									break;
								}
								if (focusWidget.id == 2255) {
									Widget lc = findWidget(2255);
									Widget lc1;
									(lc1 = findWidget(356)).width = lc.width;
									lc1.scrollFlags &= 0xEFFFFFFF;
									focusWidget = lc1;
									removeWidget(lc);
									setTextPair(25, 26);
									sendKey(44);
									break;
								}
								// With two or more selected the first selected player starts;
								// otherwise scene 12 is shown.
								if (countPlayers(true) > 1) {
									currentPlayer = 0;
									while (!playerSelected[currentPlayer]) currentPlayer++;
									changeScene(1073741829, 67108936, 1);
									break;
								}
								changeScene(12, 67108936, 1);
								break;
							case 536870915:
								pendingState = 536870914;
								pendingName = null;
								changeScene(536870914, 67109376, 1);
								break;
							case 536870916:
								changeScene(536870915, 67109376, 1);
								break;
							case 536870917:
								// The right key swaps the card; text 35 stays as its label only
								// when a truth card is swapped with the bonus still held.
								if (truthMode) {
									if (!playerBonus[currentPlayer]) setTextPair(34, -1);
									else setTextPair(34, 35);
								} else setTextPair(34, -1);
								layoutTransition(activeCanvas);
								break;
							case 536870921:
								stopSound();
								totalScore = 0;
								System.arraycopy(playerSelected, 0, playerActive, 0, 8);
								changeScene(14, 67125248, 1);
								break;
							case 1073741828:
								changeScene(12, 2621512, 2);
								break;
							case 1073741829:
								pendingState = 536870914;
								changeScene(536870914, 2621952, 1);
								break;
							default: break;
						}
					} else if (action == 32) {
						if (screenState == 1073741828) changeScene(1073741824, 2637824, 1);
						else if (screenState == 14) changeScene(15, 72, 2);
						else if (screenState == 536870920 || screenState == 536870914) {
							stopSound();
							changeScene(15, 67108936, 1);
						} else if (screenState == 1073741829) changeScene(15, 2621512, 2);
						else if (screenState == 22) {
							Widget lc;
							if ((lc = findWidget(302)) != null && lc.y > 0) {
								Widget lc1 = findWidget(212);
								for (int k = widgetCount - 1; k >= 0; k--) {
									if (widgets[k] == lc) {
										while (true) {
											if (k < 0) break;
											widgets[k] = widgets[k - 1];
											if (widgets[k - 1] == lc1) {
												widgets[k - 1] = lc;
												break;
											}
											k--;
										}
										break;
									}
								}
								lc.id = -1;
							}
							stopSound();
							changeScene(15, 67108936, 1);
						}
					} else if (action == 64) {
						// The left soft key on a help prompt turns helpEnabled off, which stops
						// changeScene from scheduling further help.
						if (focusWidget.id == 268435457) {
							helpEnabled = false;
							closePrompt(true);
						}
					} else if (action == 128) {
						// The right soft key on the pause prompt lets the saved countdown timer
						// run again.
						if (pausedCountdownSlot != -1) {
							timerSlotPaused[pausedCountdownSlot] = false;
							pausedCountdownSlot = -1;
						}
						closePrompt(true);
					}
				}
				break;
			}
			case 1:
				dirtyRect.union(fullScreenRect);
				if (activeCanvas != null && screenState == 1 && pixelCache[34] != null) showTimedMessage(3000);
				break;
			case 2:
				// First logo, then after two seconds the second, then after two more the CRC
				// table, sprite index and logo sprite load and a second thread runs the rest of
				// the loading.
				if (introStage == 0) {
					introTime = System.currentTimeMillis();
					try {
						introImage = Image.createImage("/mo.png");
					} catch (IOException ex) {
					}
					introStage++;
				} else if (introTime + 2000L < System.currentTimeMillis() && introStage == 1) {
					introTime = System.currentTimeMillis();
					try {
						introImage = Image.createImage("/s.png");
					} catch (IOException ex) {
					}
					introStage++;
				} else if (introTime + 2000L < System.currentTimeMillis() && introStage == 2) {
					try {
						loadParts(1);
						loadProgress = 0;
						openResource(0, false);
						loadSprite(35, 0);
					} catch (Exception ex) {
					}
					appState = 1;
					pendingState = 1;
					(new Thread(this)).start();
				}
				break;
			case 10: {
				dirtyRect.union(bottomBarRect);
				// The follow-up runs once a previous tick finished all animations; it may queue
				// new ones.
				if (animationsDone) {
					if (helpTimerSlot != -1) timerSlotPaused[helpTimerSlot] = false;
					appState = 0;
					switch (screenState) {
						case 14:
							if (pendingState == 16) {
								stopSound();
								showTimedMessage(1000);
							}
							break;
						case 19:
							if (pendingState == 536870921) {
								stopSound();
								nextPlayer = currentPlayer;
								int[] ordered;
								if ((ordered = sortedPlayerOrder()).length == 2) {
									if (nextPlayer == ordered[0]) targetPlayer = ordered[1];
									else targetPlayer = ordered[0];
								}
								showTimedMessage(1000);
							}
							break;
						case 20:
							if (pendingState == 536870921) {
								stopSound();
								targetPlayer = currentPlayer;
								showTimedMessage(1000);
							}
							break;
						case 22: {
							pendingSound = 2;
							Widget lc1;
							// Drops image 302 to y 20 with the timer pieces, then sends the pieces
							// out to the sides.
							if ((lc1 = findWidget(302)).y < 0) {
								Rect lb1 = new Rect(lc1);
								int i1 = 20 - lb1.y;
								lb1.y += i1;
								addTimedTimer(lc1, lb1, 1, 0, 1000);
								Widget lc2 = findWidget(5000);
								lb1.setBounds(lc2);
								lb1.translate(0, i1);
								addTimedTimer(lc2, lb1, 1, 0, 1000);
								lb1.translate(-lb1.width - lb1.x, 0);
								addTimedTimer(lc2, lb1, 1, 1000, 1000);
								Widget lc3 = findWidget(5001);
								lb1.setBounds(lc3);
								lb1.translate(0, i1);
								addTimedTimer(lc3, lb1, 1, 0, 1000);
								lb1.translate(lb1.width - (lb1.getRight() - 128), 0);
								addTimedTimer(lc3, lb1, 1, 1000, 1000);
							}
							break;
						}
						case 23:
						case 536870921:
							pendingSound = 3;
							break;
						case 48:
							// The exit animation ended, so the saved change runs now.
							changeScene(pendingState, pendingArg, pendingFlags);
							break;
						case 49:
							changeScene(targetScreen, pendingArg, 1);
							break;
						case 536870914:
							if (pendingState != 536870914) {
								appState = 10;
								changeScene(pendingState, 67109376, 1);
							}
							break;
						case 536870915: {
							if (findWidget(2255).width == 0) {
								Widget lc1 = findWidget(300);
								Rect lb1;
								(lb1 = new Rect(lc1)).translate(-55, 0);
								addTimedTimer(lc1, lb1, 1, 0, 400);
								Widget lc2 = findWidget(301);
								Rect lb2;
								(lb2 = new Rect(lc2)).translate(55, 0);
								addTimedTimer(lc2, lb2, 1, 0, 400);
								Widget lc3 = findWidget(2255);
								Rect lb3;
								(lb3 = new Rect(lc3)).translate(-55, 0);
								lb3.width += 110;
								addTimedTimer(lc3, lb3, 1, 0, 400);
								break;
							}
							Widget lc;
							// Restarts the text field's cursor timer to send bit 41 after 500 ms.
							if ((lc = findWidget(2257)) != null && lc.blinkTimer != -1) {
								setTimerSlot(lc.blinkTimer, 0, 500, 41, false);
								timerSlotPaused[lc.blinkTimer] = false;
							}
							break;
						}
						case 536870917: {
							Widget lc1;
							// The card collapsed by layoutTransition (x 64) gets a dare line; a
							// swapped dare also loses the bonus.
							if ((lc1 = findWidget(601)).x > 32) {
								lc1.backgroundColor = -15219913;
								Widget lc;
								(lc = findWidget(2255)).y = 0;
								byte[] choiceBytes = pickRandomLine(false, gameMode);
								timeLimit = getResourceBytes(5 + gameMode, lookupIndex + 1)[0];
								lc.setText(choiceBytes);
								if (!truthMode) {
									playerBonus[currentPlayer] = false;
									Widget lc2;
									(lc2 = findWidget(2350)).sprites[0] = -1;
									dirtyRect.union(lc2);
								} else findWidget(2256).loadText(33);
								truthMode = false;
								if (lc.lineCount <= 2) {
									lc.align(lc.parent, 32);
									lc.parent.scrollFlags = 0;
								} else lc.parent.scrollFlags = 33554435;
								layoutEndTransition(activeCanvas);
								refreshSprites();
							}
							break;
						}
						case 536870919:
							if (pendingState != 268435458) {
								// After the score prompt: the next turn while players remain,
								// otherwise the results.
								if (countPlayers(false) != 0) {
									totalScore = 0;
									changeScene(14, 16384, 1);
									break;
								}
								changeScene(536870920, 512, 1);
							}
							break;
						case 536870920:
							pendingSound = 1;
							break;
						default: break;
					}
				}
				// Animations advance until none is left; then the whole screen is marked dirty.
				if (!animationsDone && !advanceAnimations()) animationsDone = true;
				if (animationsDone) dirtyRect.union(fullScreenRect);
				dirtyRect.union(bottomBarRect);
				// Bit 44 lets the focused widget react to moves through pickKeyAction.
				if (isPressed(44)) pickKeyAction();
				break;
			}
			case 12:
				// Bit 40 ends the message, from its timer or a key.
				if (isPressed(40)) {
					appState = 0;
					if (messageTimerSlot != -1) {
						timerSlots[messageTimerSlot][0] = -1;
						messageTimerSlot = -1;
					}
					switch (screenState) {
						case 1:
							changeScene(2, 0, 2);
							break;
						case 2:
							changeScene(3, 0, 1);
							pendingSound = 6;
							break;
						case 3:
							stopSound();
							changeScene(1073741824, 0, 1);
							break;
						case 6:
							changeScene(1073741825, 2621512, 2);
							break;
						case 14:
							changeScene(16, 16896, 1);
							break;
						case 19: {
							int[] ordered;
							// On the top-tie spin, a bottom tie among more than two players leads
							// to the bottom spin next.
							if ((ordered = sortedPlayerOrder()).length > 2 && playerScores[ordered[ordered.length - 2]] == playerScores[ordered[ordered.length - 1]]) changeScene(20, 0, 1);
							else changeScene(536870921, 16896, 1);
							break;
						}
						case 20:
							changeScene(536870921, 16896, 1);
							break;
						case 536870914:
							closePrompt(false);
							setTextPair(25, countPlayers(true) > 1 ? 43 : 26);
							break;
						default: break;
					}
				}
				break;
			default: break;
		}
		// Bit 58 replays the last sound when nothing else was queued.
		if (pendingSound != -1) {
			playSound(pendingSound);
			pendingSound = -1;
		} else if (isPressed(58))
			playSound(lastSoundId);
		updating = false;
	}

	/**
	 * Makes this canvas current on the MIDlet's display and publishes it through the static
	 * references.
	 */
	public TruthOrDareCanvas() {
		Display.getDisplay(cMIDlet.instance).setCurrent(this);
		instanceB = this;
		instanceC = this;
		instanceA = this;
		activeCanvas = this;
	}

	/**
	 * Maps key codes to action bits: arrows -1..-4 to 12..15, left soft key or select to 16, right
	 * soft key to 17, -8 to 19, '*' to 10, '#' to 11 and digits to 0..9; bit 40 is set for each
	 * key. Keys are ignored during animations and status painting. On scene 16, down and select
	 * give no action bit.
	 */
	public final void keyPressed(int keyCode) {
		if (statusRepaint || appState == 10) return;
		int action;
		if (keyCode == -1) action = 12;
		else if (keyCode == -2 && activeCanvas != null && screenState != 16) action = 13;
		else if (keyCode == -3) action = 14;
		else if (keyCode == -4) action = 15;
		else if (keyCode == -6 || (keyCode == -5 && activeCanvas != null && screenState != 16)) action = 16;
		else if (keyCode == -7) action = 17;
		else if (keyCode == -8) action = 19;
		else if (keyCode == Canvas.KEY_STAR) action = 10;
		else if (keyCode == Canvas.KEY_POUND) action = 11;
		else action = -1;
		if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) action = keyCode - Canvas.KEY_NUM0;
		if (action != -1) sendKey(action);
		sendKey(40);
	}

	/**
	 * Soft keys and select for CameraPreview: 16 left, 17 right, 18 select, -1 any other key.
	 */
	public static final int keyToCode(int keyCode) {
		if (keyCode == -6) return 16;
		if (keyCode == -7) return 17;
		if (keyCode == -5) return 18;
		return -1;
	}

	/**
	 * Drops every image and decoded sprite the canvas holds, before the MIDlet is destroyed.
	 */
	public final void releaseImages() {
		introImage = null;
		for (int k = 0; k < overlayImages.length; k++) overlayImages[k] = null;
		for (int k = 0; k < images.length; k++) images[k] = null;
		for (int k = 0; k < pixelCache.length; k++) pixelCache[k] = null;
		System.gc();
	}

	/**
	 * Makes the canvas current again after a pause and asks for a full repaint.
	 */
	public final void resumeDisplay() {
		if (paused) {
			paused = false;
			Display.getDisplay(cMIDlet.instance).setCurrent(this);
			if (activeCanvas != null) dirtyRect.union(fullScreenRect);
		}
		repaint();
	}

	/**
	 * While appState is 1 this is the loading thread: 2170654 is 0x211F1E, every loadParts group
	 * except the CRC table the intro already built, after which scene pendingState opens.
	 * Otherwise it is the game loop, which runs until appState becomes 255 and then destroys the
	 * MIDlet.
	 */
	public final void run() {
		if (appState == 1) {
			loadParts(2170654);
			changeScene(pendingState, 0, 1);
			try {
				Thread.sleep(0L);
			} catch (InterruptedException ex) {
			}
			return;
		}
		nextFrameTime = System.currentTimeMillis();
		while (appState != 255) {
			if (justShown) {
				if (appState != 1 && appState != 2) {
					try {
						Thread.sleep(300L);
					} catch (InterruptedException ex) {
					}
				}
				justShown = false;
			}
			if (inPaint) continue;
			frameStartTime = System.currentTimeMillis();
			if (!paused) {
				updateTimers();
				for (int k = 0; k < 2; k++) lastActionBits[k] = actionBits[k];
				// Idle screens tick only when some action bit is set.
				if (anyPressed() || appState != 0) {
					dirtyRect.setSize(0, 0);
					tickState();
					// Repaints only a non-empty dirty area of a visible canvas, or each frame
					// during the intro.
					if (dirtyRect.width != 0 && dirtyRect.height != 0 && isShown() || appState == 2) {
						repaint();
						serviceRepaints();
					}
					synchronized (TruthOrDareCanvas.class) {
						// Only bits seen at the start of the tick are cleared.
						for (int k = 0; k < 2; k++) actionBits[k] &= ~lastActionBits[k];
					}
				}
				// Collects garbage once free memory drops under 8 KB.
				if (Runtime.getRuntime().freeMemory() < 8192L) System.gc();
			}
			// Waits out the rest of the 125 ms frame, then sleeps 30 ms more.
			try {
				while (System.currentTimeMillis() - frameStartTime < frameTimeMs) Thread.sleep(0L);
			} catch (Exception ex) {
			}
			try {
				Thread.sleep(30L);
			} catch (InterruptedException ex) {
			}
		}
		cMIDlet.instance.destroyApp(true);
	}

	/**
	 * needRedraw makes paint draw the status text in the soft-key bar.
	 */
	public static final void setNeedRedraw(boolean value) {
		needRedraw = value;
		dirtyRect.union(bottomBarRect);
	}

	/**
	 * Clips to the dirty area, or the whole screen for two paints after showNotify, and draws the
	 * state. The status text pass saves and restores the clip around the bar.
	 */
	public final void paint(Graphics graphics) {
		if (paused || inPaint) return;
		inPaint = true;
		if (!statusRepaint) {
			dirtyRect.setClip(graphics);
			if (repaintCountdown != 0) {
				fullScreenRect.setClip(graphics);
				repaintCountdown--;
			}
			paintState(graphics);
		}
		if (statusRepaint || needRedraw) {
			Rect clip = new Rect(graphics);
			graphics.setClip(0, 112, 128, 16);
			graphics.setColor(-16777216);
			graphics.fillRect(0, 112, 128, 16);
			byte[] bs = getResourceBytes(2, 119);
			int labelX = 128 - textWidthBytes(bs, 0, bs.length, 54) >> 1;
			drawText(bs, 0, bs.length, labelX, 112, graphics, 54);
			clip.setClip(graphics);
			statusRepaint = false;
		}
		inPaint = false;
	}

	/**
	 * Freezes timers and notes the time, closes an open sprite stream, and stops sound while
	 * remembering which one to resume.
	 */
	public final void hideNotify() {
		dirtyRect.union(fullScreenRect);
		for (int k = 0; k < 15; k++) timerSlotPaused[k] = true;
		hideTime = System.currentTimeMillis();
		inPaint = false;
		paused = true;
		if (resourceStreams[0] != null) {
			try {
				resourceStreams[0].close();
			} catch (IOException ex) {
			}
			resourceStreams[0] = null;
		}
		resumeSound = -1;
		if (sound != null && lastSoundId != -1) resumeSound = lastSoundId;
		stopSound();
	}

	/**
	 * Subtracts the hidden time from timers and animations, resumes timers and reloads sprites,
	 * then resumes the remembered sound except on the countdown scene.
	 */
	public final void showNotify() {
		justShown = true;
		repaintCountdown = 2;
		dirtyRect.union(fullScreenRect);
		if (hideTime != 0L) {
			pausedDuration = System.currentTimeMillis() - hideTime;
			hideTime = 0L;
		}
		if (pausedDuration != 0L) {
			pendingTimeOffset = pausedDuration;
			nextFrameTime += pausedDuration;
			pausedDuration = 0L;
		}
		for (int k = 0; k < 15; k++) timerSlotPaused[k] = false;
		// On the countdown scene a running gauge's timer is recorded and pause prompt 118 opens
		// after other prompts and all animations are cleared; with no gauge running the left soft
		// key bit is sent, which starts the countdown in tickState.
		if (activeCanvas != null && screenState == 536870918 && pausedCountdownSlot == -1) {
			Widget lc;
			if ((lc = findWidget(250)).blinkTimer == -1) {
				Widget lc1;
				if ((lc1 = findWidget(251)).blinkTimer != -1) pausedCountdownSlot = lc1.blinkTimer;
			} else pausedCountdownSlot = lc.blinkTimer;
			if (pausedCountdownSlot != -1) {
				for (int k = 351; k <= 355; k++) {
					Widget lc1;
					if ((lc1 = findWidget(k)) != null) removeWidget(lc1);
				}
				Widget lc1;
				if ((lc1 = findWidget(268435461)) != null) removeWidget(lc1);
				for (int k = 0; k < animRects.length; k++) animRects[k] = null;
				openPrompt(118);
			} else sendKey(16);
		}
		if (activeCanvas != null && widgetCount > 0) {
			System.gc();
			refreshSprites();
		}
		if (resumeSound != -1) {
			stopSound();
			if (activeCanvas == null || screenState != 536870918) playSound(resumeSound);
		}
		inPaint = false;
		paused = false;
	}

	/**
	 * Encodes each char as two bytes, low first: "A" gives 41 00, matching the UTF-16LE texts.
	 */
	public static final byte[] stringToBytes(String text) {
		byte[] out = new byte[text.length() * 2];
		for (int k = 0; k < text.length(); k++) {
			out[2 * k] = (byte)text.charAt(k);
			out[2 * k + 1] = (byte)(text.charAt(k) >> 8);
		}
		return out;
	}
}

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts cMIDlet in MicroEmulator in this JVM (default MIDlet class loader, so the game's files
 * load), presses keys as a user does and reads the game's state by reflection through the MIDlet's
 * class loader. Each start gives a fresh copy of the game's classes and so of its static state.
 */
public class Emulator {
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, STAR = 42, POUND = 35;

	static final int MENU = 1073741824, OPTIONS = 1073741825, RULES = 1073741828, MODES = 1073741829;
	static final int LIST = 536870914, NAME = 536870915, AVATAR = 536870916, CARD = 536870917;
	static final int COUNTDOWN = 536870918, BONUS = 536870919, RANKING = 536870920, WINNER_TASK = 536870921;

	static MIDletAccess access;
	static Class<?> canvas;

	/** Starts the game with a record store in dir (null: in memory) and waits for the intro. */
	static void start(String rmsDir) throws Exception {
		stop();
		List<String> args = new ArrayList<String>();
		if (rmsDir != null) {
			System.setProperty("user.home", rmsDir);
			args.addAll(Arrays.asList("--rms", "file"));
		}
		args.add("cMIDlet");
		MIDletAccess before = MIDletBridge.getMIDletAccess();
		Headless.main(args.toArray(new String[0]));
		access = MIDletBridge.getMIDletAccess();
		if (access == null || access == before) throw new AssertionError("the MIDlet did not start");
		canvas = access.midlet.getClass().getClassLoader().loadClass("TruthOrDareCanvas");
	}

	@After
	public void endGame() throws Exception {
		stop();
	}

	/** Clears the timer slots and action bits of this JVM's own copy of the canvas. */
	static void clearOwnCanvas() throws Exception {
		field(TruthOrDareCanvas.class, "timerSlotCount").set(null, 0);
		Arrays.fill(TruthOrDareCanvas.actionBits, 0L);
		TruthOrDareCanvas.inputMode = 0;
	}

	/** Ends the main loop of the running game, if any, as the quit screen does. */
	static void stop() throws Exception {
		if (canvas != null && (Integer) get("appState") != 255) set("appState", 255);
		// The emulator ends the MIDlet's threads on its own time; a new start waits for that, so
		// the old MIDlet's end does not reach the new one.
		long end = System.currentTimeMillis() + 10000;
		while (access != null && MIDletBridge.getMIDletContext(access.midlet) != null && System.currentTimeMillis() < end) Thread.sleep(50);
		Thread.sleep(300);
		canvas = null;
	}

	/** Types a name with the digit keys (each string one letter: the key pressed that often). */
	static void type(String... taps) throws Exception {
		for (String tap : taps) {
			for (int k = 0; k < tap.length(); k++) press(tap.charAt(k));
			Thread.sleep(1300);
		}
	}

	/** From the player list: fills the focused slot with a name and the first free avatar. */
	static void addPlayer(String... taps) throws Exception {
		go(SELECT);
		if (screen() == 536870914) {
			while ((Integer) get(get(widget(356), "focused"), "id") != 60) go(DOWN);
			go(SELECT);
		}
		type(taps);
		go(LEFT_SOFT, LEFT_SOFT);
	}

	/** From the main menu: the player list with the named players, each selected. */
	static void players(String[]... names) throws Exception {
		go(SELECT, LEFT_SOFT);
		for (int p = 0; p < names.length; p++) {
			if (p > 0) go(DOWN);
			addPlayer(names[p]);
		}
		for (int p = 1; p < names.length; p++) go(UP);
		for (int p = 0; p < names.length; p++) {
			if (p > 0) go(DOWN);
			go(SELECT, SELECT);
		}
	}

	/**
	 * Starts the game and answers the sound question with no, leaving it on the main menu. A key
	 * cuts the logo and the title short, as it does for a user.
	 */
	static void startToMenu(String rmsDir) throws Exception {
		start(rmsDir);
		cutShort("the logo", 1, 30000);
		waitFor("the sound question", 10000, "screenState", 2);
		idle();
		press(RIGHT_SOFT);
		cutShort("the title", 3, 10000);
		waitFor("the main menu", 15000, "screenState", 1073741824);
		idle();
	}

	/** Waits for a screen that shows for a while (a timed message) and ends it with a key. */
	static void cutShort(String what, int screen, long ms) throws Exception {
		waitFor(what, ms, "screenState", screen);
		waitFor(what + " waiting", 10000, "appState", 12);
		// The frame that opened it ends by clearing the bits it saw, 40 among them: a key pressed
		// before that is cleared with them.
		while ((((long[]) get("actionBits"))[0] & 1L << 40) != 0) Thread.sleep(10);
		press(SELECT);
	}

	static Object get(String name) throws Exception {
		return field(canvas, name).get(null);
	}

	static void set(String name, Object value) throws Exception {
		field(canvas, name).set(null, value);
	}

	static Object get(Object target, String name) throws Exception {
		return field(target.getClass(), name).get(target);
	}

	static void set(Object target, String name, Object value) throws Exception {
		field(target.getClass(), name).set(target, value);
	}

	static Object element(String name, int index) throws Exception {
		return Array.get(get(name), index);
	}

	private static Field field(Class<?> type, String name) throws Exception {
		for (Class<?> k = type; k != null; k = k.getSuperclass()) {
			try {
				Field f = k.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** Calls the static method of the canvas or of cls by name and number of arguments. */
	static Object call(String name, Object... args) throws Exception {
		return invoke(canvas, null, name, args);
	}

	static Object callOn(Object target, String name, Object... args) throws Exception {
		return invoke(target.getClass(), target, name, args);
	}

	static Object invoke(Class<?> type, Object target, String name, Object... args) throws Exception {
		for (Class<?> k = type; k != null; k = k.getSuperclass()) {
			for (Method m : k.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					try {
						return m.invoke(target, args);
					} catch (java.lang.reflect.InvocationTargetException e) {
						throw (Exception) e.getCause();
					}
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** Static field of a class of this JVM's own copy of the game (no files load there). */
	static Object staticOf(Class<?> type, String name) throws Exception {
		return field(type, name).get(null);
	}

	static Object widget(int id) throws Exception {
		return call("findWidget", id);
	}

	static int screen() throws Exception {
		return (Integer) get("screenState");
	}

	/** UTF-16LE bytes as a String, as the game stores its texts. */
	static String text(byte[] bytes) {
		char[] chars = new char[bytes.length / 2];
		for (int k = 0; k < chars.length; k++) chars[k] = (char) ((bytes[2 * k] & 0xFF) | (bytes[2 * k + 1] & 0xFF) << 8);
		return new String(chars);
	}

	/**
	 * Waits until the game has taken keys for 250 ms, more than a frame: no animation, no timed
	 * message and no frame in progress (a frame that builds a screen loads its sprites with
	 * appState still 0).
	 */
	static void idle() throws Exception {
		long end = System.currentTimeMillis() + 20000;
		long calm = System.currentTimeMillis();
		while (System.currentTimeMillis() - calm < 250) {
			if ((Integer) get("appState") != 0 || (Boolean) get(get("activeCanvas"), "updating")) calm = System.currentTimeMillis();
			if (System.currentTimeMillis() > end) throw new AssertionError("still busy in appState " + get("appState") + " on screen " + screen());
			Thread.sleep(25);
		}
	}

	static void waitFor(String what, long ms, String name, Object value) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!value.equals(get(name))) {
			if (System.currentTimeMillis() > end) throw new AssertionError("no " + what + ": " + name + " is " + get(name) + ", screen " + screen());
			Thread.sleep(50);
		}
	}

	/** Presses each key at once, as a user taps (the multi-tap field wants that). */
	static void press(int... keys) throws Exception {
		for (int key : keys) {
			access.getDisplayAccess().keyPressed(key);
			Thread.sleep(200);
		}
	}

	/** Presses each key once the game takes keys, and waits for what it starts to end. */
	static void go(int... keys) throws Exception {
		for (int key : keys) {
			idle();
			press(key);
		}
		idle();
	}

	static String text(int id) throws Exception {
		return Emulator.text((byte[]) Emulator.call("getResourceBytes", 2, id));
	}

	static String shown(int widgetId) throws Exception {
		return (String) Emulator.callOn(Emulator.widget(widgetId), "getText");
	}

	static int focusId() throws Exception {
		return (Integer) Emulator.get(Emulator.get("focusWidget"), "id");
	}

	static void menuAndNoHelp() throws Exception {
		Emulator.startToMenu(null);
		Emulator.set("helpEnabled", false);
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
		return (String) Emulator.callOn(child, "getText");
	}
}

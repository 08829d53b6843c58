/*
 * Drives Widget instances one frame at a time, as the canvas does: each test raises action bits
 * with TruthOrDareCanvas.sendKey, calls update once, clears the bits, then checks text, position,
 * focus, scroll offsets or the returned code. The tests cover text entry, gauges, container focus
 * and scrolling, and sprite packing. TruthOrDareCanvas's inputMode, actionBits and animRects are
 * static and outlive a test, so every test starts from the state Emulator.clearOwnCanvas leaves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/**
 * The multi-tap text field, the gauge, the container's focus ring and the sprite packing, on this
 * JVM's own copy of the classes, driven by the action bits as the canvas's frames drive them.
 */
public class WidgetTest {

	@Before
	public void clear() throws Exception {
		// Without this, a test would see the input mode or key bits left over from the one before
		// it.
		Emulator.clearOwnCanvas();
	}

	/** One frame with these action bits raised. */
	static int frame(Widget widget, int... bits) {
		for (int bit : bits) TruthOrDareCanvas.sendKey(bit);
		int result = widget.update();
		// Clearing after update keeps a bit from being read again in the next frame as a second
		// press.
		Arrays.fill(TruthOrDareCanvas.actionBits, 0L);
		return result;
	}

	/** A digit key: its own bit and 40, which every key raises. */
	static int key(Widget widget, int bit) {
		return frame(widget, bit, 40);
	}

	static Widget field(int capacityChars) {
		// The capacity argument is twice the character count, so field(2) passes 4.
		return Widget.createTextField(null, new Rect(0, 0, 100, 18), "".getBytes(), capacityChars * 2, 7, 53, 0, 2257);
	}

	@Test
	public void multiTapCyclesTheSameKeyAndTheTimerCommits() {
		Widget field = field(10);
		key(field, 2);
		// The second press of key 2 within one cycle replaces the first letter, giving "b" rather
		// than "ab".
		key(field, 2);
		assertEquals("b", field.getText());
		frame(field, 42);
		key(field, 2);
		assertEquals("after the commit the same key starts a new letter", "ba", field.getText());
		// Bits 41, 3 and 40 arrive in the same frame, and key 3's first letter "d" is still
		// appended.
		frame(field, 41, 3, 40);
		assertEquals("a key in the frame of the cursor blink is read", "bad", field.getText());
	}

	@Test
	public void poundCyclesLowerUpperAndDigitsAndLeftDeletes() {
		Widget field = field(10);
		key(field, 4);
		key(field, 11);
		// One pound press moves from lower case to mode 1. The next pound press gives digits,
		// which is why the final key 4 adds "4".
		assertEquals(1, TruthOrDareCanvas.inputMode);
		key(field, 4);
		key(field, 11);
		key(field, 4);
		assertEquals("gG4", field.getText());
		// Key 14 removes the last character and moves the position back with it.
		key(field, 14);
		assertEquals("gG", field.getText());
		assertEquals(2, field.position);
		key(field, 14);
		key(field, 14);
		assertEquals("nothing left to delete", 16, key(field, 14));
	}

	@Test
	public void aFullFieldRefusesANewLetter() {
		Widget field = field(2);
		key(field, 2);
		key(field, 3);
		// field(2) holds two characters, so a third letter is refused, update returns 16 and the
		// text is unchanged.
		assertEquals(16, key(field, 4));
		assertEquals("ad", field.getText());
	}

	@Test
	public void aGaugeRefusesAStepOutsideItsRange() {
		Widget gauge = Widget.createGauge(null, new Rect(0, 0, 96, 37), 42, 1, 5, 1, -1, -1, 0, 254);
		gauge.position = 1;
		// The range is 1 to 5 with step 1. A step down from 1 is refused with 16, while a step up
		// returns 8.
		assertEquals(16, key(gauge, 14));
		assertEquals(1, gauge.position);
		assertEquals(8, key(gauge, 15));
		assertEquals(2, gauge.position);
	}

	@Test
	public void aCountdownClampsAtItsEndAndHandsOnToGauge251() {
		Widget panel = Widget.createContainer(null, new Rect(0, 0, 128, 19), 2, -1, 1348);
		Widget first = Widget.createGauge(null, new Rect(0, 0, 30, 8), 6, 999, 2999, 1000, -1, -1, 0, 250);
		Widget second = Widget.createGauge(null, new Rect(0, 0, 30, 8), 70, 999, 2999, 1000, -1, -1, 0, 251);
		panel.addChild(first);
		panel.addChild(second);
		first.blinkTimer = TruthOrDareCanvas.scheduleTimer(1000, 46, true);
		// Three timer frames run the first gauge to the end of its countdown. At that point its
		// timer is dropped and focus moves on to gauge 251, which starts a timer of its own.
		frame(panel, 46);
		frame(panel, 46);
		frame(panel, 46);
		assertEquals(2000, first.position);
		assertEquals(-1, first.blinkTimer);
		assertSame(second, panel.focused);
		assertNotEquals(-1, second.blinkTimer);
	}

	@Test
	public void aContainerRingsItsFocusAndScrollsItIntoView() {
		Widget list = Widget.createContainer(null, new Rect(0, 0, 100, 40), 32, -1, 0);
		Widget[] items = new Widget[4];
		for (int k = 0; k < 4; k++) {
			items[k] = Widget.createItem(null, 51 + k, new Rect(0, 20 * k, 100, 20), null, 0, 53, 0, null);
			list.addChild(items[k]);
		}
		items[1].focusable = false;
		key(list, 13);
		assertSame("unfocusable children are passed", items[2], list.focused);
		key(list, 13);
		assertSame(items[3], list.focused);
		// Items are 20 high in a 40 high view, so item 3 at 60 to 80 needs content.y of -40 to end
		// at 40.
		assertEquals(-40, list.content.y);
		assertEquals(16777216, list.scrollFlags & 16777216);
		key(list, 13);
		assertSame("the ring goes round", items[0], list.focused);
		assertEquals(0, list.content.y);
		key(list, 12);
		assertSame(items[3], list.focused);
	}

	@Test
	public void aRowScrollsAlongXAsItsFocusMovesLeft() {
		Widget row = Widget.createContainer(null, new Rect(0, 0, 40, 20), 64, -1, 0);
		Widget[] cells = new Widget[4];
		for (int k = 0; k < 4; k++) {
			cells[k] = Widget.createItem(null, 51 + k, new Rect(20 * k, 0, 20, 20), null, 0, 53, 0, null);
			row.addChild(cells[k]);
		}
		key(row, 14);
		assertSame("the ring goes round to the last cell", cells[3], row.focused);
		// Cell 3 spans 60 to 80 in a 40 wide row, so x shifts by -40. Moving back to cell 1 at 20
		// then shifts x to -20.
		assertEquals(-40, row.content.x);
		assertEquals(0, row.content.y);
		key(row, 14);
		key(row, 14);
		assertSame(cells[1], row.focused);
		assertEquals(-20, row.content.x);
		assertEquals(0, row.content.y);
	}

	@Test
	public void anAnimatedListSlidesTowardsAFocusAboveTheView() throws Exception {
		Rect[] slides = (Rect[]) Emulator.staticOf(TruthOrDareCanvas.class, "animRects");
		// Emptying the slide targets makes slides[0] come only from this key press.
		Arrays.fill(slides, null);
		Widget list = Widget.createContainer(null, new Rect(0, 0, 100, 40), 32 | Integer.MIN_VALUE, -1, 0);
		Widget[] items = new Widget[4];
		for (int k = 0; k < 4; k++) {
			items[k] = Widget.createItem(null, 51 + k, new Rect(0, 20 * k, 100, 20), null, 0, 53, 0, null);
			list.addChild(items[k]);
		}
		items[0].focusable = false;
		list.focused = items[3];
		// With items 3 and 2 in view, the down key wraps past the unfocusable item 0 to item 1 at
		// y 20, so the slide target is -20.
		list.content.y = -40;
		key(list, 13);
		assertSame(items[1], list.focused);
		assertEquals("the content slides down until the focus is at the top", -20, slides[0].y);
	}

	@Test
	public void packedSpritesGiveBackIndexPositionAndTransform() {
		int packed = Widget.packSprite(3, 10, 20, 1);
		// The four bytes, from the top, are transform 1, x 10, y 20 and index 3. Transform 1 reads
		// back as 16384.
		assertEquals(17437699, packed);
		assertEquals(3, Widget.spriteIndex(packed));
		assertEquals(10, Widget.spriteX(packed));
		assertEquals(20, Widget.spriteY(packed));
		assertEquals(16384, Widget.spriteTransform(packed));
		assertEquals("a y byte above 112 is negative", -4, Widget.spriteY(Widget.packSprite(7, 0, 252, 0)));
		assertEquals("code 255 marks a drawn decoration", -1, Widget.spriteIndex(-16777213));
		assertEquals(-1, Widget.spriteIndex(-1));
	}
}

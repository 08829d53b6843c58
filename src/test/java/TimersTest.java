import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Before;
import org.junit.Test;

/**
 * The timer slots and the action bits, on this JVM's own copy of the canvas: no emulator runs its
 * main loop here, so the test drives updateTimers itself.
 */
public class TimersTest {

	@Before
	public void clear() throws Exception {
		Emulator.clearOwnCanvas();
	}

	/** Runs one tick that is elapsed ms after the previous one. */
	static void tick(int elapsed) {
		TruthOrDareCanvas.currentTickTime = System.currentTimeMillis() - elapsed;
		TruthOrDareCanvas.updateTimers();
	}

	@Test
	public void aRepeatingTimerFiresEachPeriodWithoutDrift() {
		int slot = TruthOrDareCanvas.scheduleTimer(200, 46, true);
		tick(150);
		assertFalse(TruthOrDareCanvas.isPressed(46));
		tick(100);
		assertTrue(TruthOrDareCanvas.isPressed(46));
		assertEquals("the next deadline is one period on, not from the late tick", 400, TruthOrDareCanvas.timerSlots[slot][1]);
		TruthOrDareCanvas.actionBits[0] = 0;
		tick(160);
		assertTrue(TruthOrDareCanvas.isPressed(46));
		assertEquals(600, TruthOrDareCanvas.timerSlots[slot][1]);
	}

	@Test
	public void aOneShotTimerStartsPausedFiresOnceAndFreesItsSlot() {
		int slot = TruthOrDareCanvas.scheduleTimer(100, 41, false);
		tick(500);
		assertEquals("paused slots keep their time", 0, TruthOrDareCanvas.timerSlots[slot][0]);
		TruthOrDareCanvas.timerSlotPaused[slot] = false;
		tick(120);
		assertTrue(TruthOrDareCanvas.isPressed(41));
		assertEquals(-1, TruthOrDareCanvas.timerSlots[slot][0]);
		assertEquals("a free slot is used again", slot, TruthOrDareCanvas.scheduleTimer(300, 42, true));
	}

	@Test
	public void actionBitsSpanTwoWords() {
		TruthOrDareCanvas.sendKey(70);
		assertEquals(1L << 6, TruthOrDareCanvas.actionBits[1]);
		assertTrue(TruthOrDareCanvas.isPressed(70));
		assertFalse(TruthOrDareCanvas.isPressed(6));
		assertTrue(TruthOrDareCanvas.anyPressed());
	}
}

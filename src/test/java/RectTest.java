/*
 * Tests intersection, union and alignment on this JVM's own Rect class, with no emulator involved,
 * comparing all four bounds at once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RectTest {

	static void assertBounds(int x, int y, int width, int height, Rect r) {
		assertEquals(x + "," + y + "," + width + "," + height, r.x + "," + r.y + "," + r.width + "," + r.height);
	}

	@Test
	public void intersectKeepsTheOverlapAndEmptiesDisjointRects() {
		Rect r = new Rect(0, 0, 10, 10);
		assertTrue(r.intersect(new Rect(5, 5, 10, 10)));
		assertBounds(5, 5, 5, 5, r);
		Rect apart = new Rect(0, 0, 10, 10);
		assertFalse(apart.intersect(new Rect(20, 20, 5, 5)));
		assertEquals(0, apart.width * apart.height);
	}

	@Test
	public void unionCoversBothAndAnEmptyRectTakesTheOther() {
		Rect r = new Rect(10, 10, 5, 5);
		r.union(new Rect(0, 20, 4, 4));
		assertBounds(0, 10, 15, 14, r);
		Rect empty = new Rect();
		empty.union(new Rect(3, 4, 5, 6));
		assertBounds(3, 4, 5, 6, empty);
	}

	@Test
	public void alignPutsEdgesAgainstTheOtherAndCentresRelativeWithTheSignBit() {
		Rect other = new Rect(20, 30, 100, 50);
		Rect r = new Rect(0, 0, 10, 3);
		// Flags 1|8 put r inside the other rect's right and bottom edges: x = 20 + 100 - 10 = 110,
		// y = 30 + 50 - 3 = 77. Flags 16|32 centre it without the other rect's offset: x = (100 -
		// 10) / 2 = 45, y = (50 - 3) / 2 = 23. The sign bit adds the offset: 65 and 53.
		r.align(other, 1 | 8);
		assertBounds(110, 77, 10, 3, r);
		r.align(other, 16 | 32);
		assertBounds(45, 23, 10, 3, r);
		r.align(other, 16 | 32 | Integer.MIN_VALUE);
		assertBounds(65, 53, 10, 3, r);
	}
}

/*
 * Checks the fixed-size ring of doubles: equality tests that can require a full ring, tolerance
 * checks, and overwriting the oldest values.
 */
package misc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CycleArrayTest {

	@Test
	void sameValueAnswersFalseUntilTheRingIsFullWhenAsked() {
		CycleArray ring = new CycleArray(5);
		for (int i = 0; i < 4; i++) ring.inTern(2.0);
		// Four of five slots are filled, so only the call that does not require a full ring
		// reports the values as equal.
		assertFalse(ring.isSameValue(true));
		assertTrue(ring.isSameValue(false));
		ring.inTern(2.0);
		assertTrue(ring.isSameValue(true));
	}

	@Test
	void sameValueWithinAndPastTheRange() {
		CycleArray ring = new CycleArray(5);
		for (double v : new double[] {10.0, 10.05, 9.98, 10.02, 10.0}) ring.inTern(v);
		// The values run from 9.98 to 10.05, a spread of 0.07, so a tolerance of 0.1 accepts them
		// and 0.05 rejects them.
		assertTrue(ring.isSameValue(true, 0.1));
		assertFalse(ring.isSameValue(true, 0.05));
		assertFalse(ring.isSameValue(true));
	}

	@Test
	void newValuesTakeThePlaceOfTheOldest() {
		CycleArray ring = new CycleArray(3);
		for (double v : new double[] {9.0, 1.0, 2.0, 3.0}) ring.inTern(v);
		assertEquals(3.0, ring.returnMaxData(), 0.0);
		// The first value, 9.0, has been overwritten, and the array comes back oldest first.
		assertArrayEquals(new double[] {1.0, 2.0, 3.0}, ring.returnArray());
		ring.inTern(3.0);
		ring.inTern(3.0);
		assertTrue(ring.isSameValue(true));
	}
}

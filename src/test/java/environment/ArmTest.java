/*
 * Checks the crawling arm without a display. A stroke with the tip on the floor must move the body
 * by the tip's backward travel and shift the floor, while a stroke in the air moves nothing.
 * Actions must be truncated and clamped to the angle grid, and the floor shift must stay within
 * one stripe period over random moves.
 */
package environment;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ArmTest {

	@Test
	void strokeOnTheFloorMovesTheBodyAgainstTheTip() {
		Arm arm = new Arm();
		// Shoulder horizontal, elbow at -60 degrees: the tip rests on the floor.
		arm.executeAction(new double[] {1, 2});
		assertTrue(arm.getForeArmPoint(2).getY() >= arm.getFloorY());
		double tipX = arm.getForeArmPoint(2).getX();
		double floorDiff = arm.getFloorDiff();

		// Folding the elbow to -120 degrees pulls the tip back along the floor.
		double reward = arm.executeAction(new double[] {1, 0});

		// The tip stays on the floor for the whole stroke, so the reward equals how far the tip
		// moved back, and the floor shift is the old shift minus the reward, wrapped into one
		// period.
		assertEquals(tipX - arm.getForeArmPoint(2).getX(), reward, 1e-9);
		assertTrue(reward > 5.0, "forward by about 6 units, got " + reward);
		assertEquals(reward, arm.getMoveDistance(), 0.0);
		double period = arm.getAssumptionMonitorWidth() / 3;
		assertEquals(((floorDiff - reward) % period + period) % period, arm.getFloorDiff(), 1e-9);
	}

	@Test
	void strokeInTheAirMovesNothing() {
		Arm arm = new Arm();
		double floorDiff = arm.getFloorDiff();

		// Indices 4 and 4 raise the shoulder to 60 degrees with a straight elbow. From the start,
		// at 20 and -60, every sub-step lifts the tip further above the floor, starting near y =
		// 14.8.
		assertEquals(0.0, arm.executeAction(new double[] {4, 4}), 0.0);
		assertEquals(0.0, arm.getMoveDistance(), 0.0);
		assertEquals(floorDiff, arm.getFloorDiff(), 0.0);
	}

	@Test
	void actionIsTruncatedAndClamped() {
		Arm arm = new Arm();
		// -3 clamps to 0 and 9.7 to 4, while 1.9 and 2.2 truncate to 1 and 2.
		arm.executeAction(new double[] {-3, 9.7});
		assertArrayEquals(new double[] {0, 4}, arm.getObservation());
		arm.executeAction(new double[] {1.9, 2.2});
		assertArrayEquals(new double[] {1, 2}, arm.getObservation());
	}

	@Test
	void floorDiffStaysInItsPeriod() {
		Arm arm = new Arm();
		double period = arm.getAssumptionMonitorWidth() / 3;
		boolean moved = false;
		for (int i = 0; i < 500; i++) {
			// Random actions in [0, 5) reach every index. The loop also requires at least one
			// stroke to have moved the body, so the range check is not met trivially.
			arm.executeAction(new double[] {Math.random() * 5, Math.random() * 5});
			moved |= arm.getMoveDistance() != 0.0;
			assertTrue(arm.getFloorDiff() >= 0.0 && arm.getFloorDiff() < period, "floorDiff " + arm.getFloorDiff());
		}
		assertTrue(moved);
	}
}

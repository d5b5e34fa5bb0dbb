/*
 * Drives the crawling-arm applet through its controls on the event thread. It checks that Start
 * moves the body and the floor, and that Stop freezes the step count and the total reward. It also
 * checks that the reset buttons and the sliders reach the learner. Each test opens its own applet
 * through open(), and the after-each hook closes it, because env, rl and speed are static on the
 * applet class.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ArmAppletTest {
	AppletDriver host;
	ArmApplet arm;

	void open(String... params) throws Exception {
		host = new AppletDriver("ArmApplet", params);
		arm = (ArmApplet) host.applet;
	}

	@AfterEach
	void close() {
		if (host != null) host.close();
	}

	@Test
	void startCrawlsAndStopHaltsIt() throws Exception {
		open();
		double floorDiff = ArmApplet.env.getFloorDiff();
		host.select(arm.speedChoice, "1ms");
		host.click("Start");
		// A count above 20 alone could pass on strokes made only in the air, so the wait also
		// needs a nonzero total reward, and the floor shift must then differ from its value before
		// Start.
		host.waitFor("the body to move", () -> arm.countMeter > 20 && arm.sumReward != 0, 30000);
		assertNotEquals(floorDiff, ArmApplet.env.getFloorDiff());

		host.click("Stop");
		// The pause lets a step already under way finish; the two reads 200 ms apart must then
		// match exactly, so no step or reward arrives after Stop.
		Thread.sleep(100);
		int count = host.read(() -> arm.countMeter);
		double sum = host.read(() -> arm.sumReward);
		Thread.sleep(200);
		assertEquals(count, (int) host.read(() -> arm.countMeter));
		assertEquals(sum, host.read(() -> arm.sumReward), 0.0);
	}

	@Test
	void resetsAndControls() throws Exception {
		open("gLearningRate=0.3");
		assertEquals(0.3, ArmApplet.rl.getLearningRate(), 1e-12);
		host.select(arm.speedChoice, "1ms");
		assertEquals(1, ArmApplet.speed);
		host.click("Start");
		host.waitFor("some steps", () -> arm.count > 20, 30000);

		host.click("Learning Reset");
		// Learning Reset is expected to zero the count and leave the simulation stopped, so the
		// later buttons act on a halted applet.
		assertEquals(0, (int) host.read(() -> arm.count));
		assertTrue(host.read(() -> arm.stopFlag));
		host.click("Count Reset");
		assertEquals("Count : 0", host.read(() -> arm.countLabel.getText()));
		host.click("Reward Reset");
		assertEquals("Total Reward : 0.0", host.read(() -> arm.sumRewLabel.getText()));

		// The test expects the positions to map to alpha 35 / 100 = 0.35, beta 50 / 10 = 5.0 and
		// gamma 80 / 100 = 0.8.
		host.slide(arm.alphaScrollbar, 35);
		host.slide(arm.betaScrollbar, 50);
		host.slide(arm.gammaScrollbar, 80);
		assertEquals(0.35, ArmApplet.rl.getLearningRate(), 1e-12);
		assertEquals(5.0, ArmApplet.rl.getGibbsBeta(), 1e-12);
		assertEquals(0.8, ArmApplet.rl.getDiscountRate(), 1e-12);
	}
}

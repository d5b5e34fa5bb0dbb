/*
 * Exercises the maze applet through its buttons, choices and sliders. It covers learning until the
 * goal, stopping and restarting, the three reset buttons, the maze-type and emergency choices, and
 * the parameters read at open. Each test opens its own applet, and the after-each hook closes it,
 * because env, rl, speed and main are static and would carry over to the next test.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import environment.Maze;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MazeAppletTest {
	AppletDriver host;
	MazeApplet maze;

	void open(String... params) throws Exception {
		host = new AppletDriver("MazeApplet", params);
		maze = (MazeApplet) host.applet;
	}

	@AfterEach
	void close() {
		if (host != null) host.close();
	}

	@Test
	void startLearnsUntilTheGoalAndStopHaltsIt() throws Exception {
		open();
		host.select(maze.speedChoice, "1ms");
		host.click("Start");
		// A positive total shows the goal was reached. The total must be a whole multiple of
		// Maze.GOAL_REWARD, so other steps are expected to add nothing, and the label must show
		// that same value.
		host.waitFor("the goal", () -> maze.sumReward > 0, 60000);
		assertTrue(host.read(() -> maze.countMeter) > 0);
		assertTrue(host.read(() -> maze.sumRewLabel.getText().equals("Total Reward : " + maze.sumReward)));
		assertEquals(0.0, host.read(() -> maze.sumReward) % Maze.GOAL_REWARD);

		host.click("Stop");
		Thread.sleep(100);
		int count = host.read(() -> maze.countMeter);
		Thread.sleep(200);
		assertEquals(count, (int) host.read(() -> maze.countMeter));
	}

	@Test
	void stopAndStartWithinOneSleepLeaveOneLoop() throws Exception {
		open();
		host.select(maze.speedChoice, "1s");
		host.click("Start");
		// main is read right after Start; a Stop and a Start inside one 1 s sleep must not leave
		// this first thread running, so it has to end within 3 s.
		Thread first = MazeApplet.main;
		host.click("Stop");
		host.click("Start");
		first.join(3000);
		assertFalse(first.isAlive());
	}

	@Test
	void resets() throws Exception {
		open();
		host.select(maze.speedChoice, "1ms");
		host.click("Start");
		// Waiting until the learner's state leaves the start shows at least one move, so the reset
		// has something to undo.
		host.waitFor("a move", () -> MazeApplet.rl.getState(0) != MazeApplet.env.getMazeStart(), 30000);

		host.click("Learning Reset");
		// Both the learner and the maze must be back on the start cell, not only one of them.
		assertEquals(MazeApplet.env.getMazeStart(), host.read(() -> MazeApplet.rl.getState(0)), 0.0);
		assertEquals(MazeApplet.env.getMazeStart(), (int) MazeApplet.env.getObservation(0));
		assertEquals(0, (int) host.read(() -> maze.count));
		assertTrue(host.read(() -> maze.stopFlag));

		host.click("Count Reset");
		assertEquals("Count : 0", host.read(() -> maze.countLabel.getText()));
		assertEquals(0, (int) host.read(() -> maze.countMeter));
		host.click("Reward Reset");
		assertEquals("Total Reward : 0.0", host.read(() -> maze.sumRewLabel.getText()));
	}

	@Test
	void mazeTypeChangesOnlyWhileStopped() throws Exception {
		open();
		// Maze type 1 is expected to measure 8 by 2. Choosing 3 while running must keep that size
		// and show the message instead.
		host.select(maze.mazeChoice, "1");
		assertEquals(8, MazeApplet.env.getMazeRow());
		assertEquals(2, MazeApplet.env.getMazeColumn());

		host.click("Start");
		host.select(maze.mazeChoice, "3");
		assertEquals(8, MazeApplet.env.getMazeRow());
		assertEquals("Please stop simulation before change maze type.", host.read(() -> maze.commentLabel.getText()));
	}

	@Test
	void emergencyClosesAndOpensThePassage() throws Exception {
		open();
		// In maze 0 the digit 0 marks the passage between cells 14 and 19.
		assertEquals(1, MazeApplet.env.canThrough(14, Maze.DOWN));
		// Choosing the digit closes the passage it marks, and None opens it again.
		host.select(maze.emergeChoice, "0");
		assertEquals(0, MazeApplet.env.canThrough(14, Maze.DOWN));
		host.select(maze.emergeChoice, "None");
		assertEquals(1, MazeApplet.env.canThrough(14, Maze.DOWN));
	}

	@Test
	void parametersSlidersAndSpeedSetTheLearner() throws Exception {
		// The g-prefixed applet parameters must set all three rates before any slider is moved.
		open("gLearningRate=0.2", "gGibbsBeta=2.5", "gDiscountRate=0.7");
		assertEquals(0.2, MazeApplet.rl.getLearningRate(), 1e-12);
		assertEquals(2.5, MazeApplet.rl.getGibbsBeta(), 1e-12);
		assertEquals(0.7, MazeApplet.rl.getDiscountRate(), 1e-12);

		host.slide(maze.alphaScrollbar, 35);
		host.slide(maze.betaScrollbar, 50);
		host.slide(maze.gammaScrollbar, 80);
		assertEquals(0.35, MazeApplet.rl.getLearningRate(), 1e-12);
		assertEquals(5.0, MazeApplet.rl.getGibbsBeta(), 1e-12);
		assertEquals(0.8, MazeApplet.rl.getDiscountRate(), 1e-12);

		// Each speed label maps to a delay in milliseconds: 1s to 1000 and 1ms to 1.
		host.select(maze.speedChoice, "1s");
		assertEquals(1000, MazeApplet.speed);
		host.select(maze.speedChoice, "1ms");
		assertEquals(1, MazeApplet.speed);
	}
}

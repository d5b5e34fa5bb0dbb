/*
 * Checks the maze environment: reading a maze drawn as text from a file, reading an MDP transition
 * file, matching goal patterns, closing a passage with an emergency digit, and the goal reward
 * that sends the agent back to the start. A drawn maze uses + corners, - and | walls, S and G for
 * the start and the goal, and digits for emergency walls.
 */
package environment;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MazeTest {
	@TempDir
	Path dir;

	@Test
	void mazeFromAFile() throws Exception {
		Path file = dir.resolve("maze.txt");
		// The comment line and the blank line are skipped. Cells are numbered row by row, so S at
		// the top left is 0 and G at the bottom right is 5. The gaps in the middle wall open cell
		// 0 downward, while cell 1 stays closed below.
		Files.writeString(file, "# a comment line\n+-+-+-+\n|S    |\n\n+ +-+ +\n|    G|\n+-+-+-+\n");
		Maze maze = new Maze();
		maze.setDataType(0);
		maze.readMaze(file.toString());

		assertEquals(3, maze.getMazeRow());
		assertEquals(2, maze.getMazeColumn());
		assertEquals(0, maze.getMazeStart());
		assertEquals(5, maze.getMazeGoal());
		assertEquals(5, maze.getObservationAttribute()[0]);
		assertEquals(0, maze.canThrough(0, Maze.UP));
		assertEquals(1, maze.canThrough(0, Maze.RIGHT));
		assertEquals(0, maze.canThrough(1, Maze.DOWN));
		assertEquals(1, maze.canThrough(0, Maze.DOWN));
	}

	@Test
	void mdpMatrixFile() throws Exception {
		Path file = dir.resolve("mdp.txt");
		// States run from 0 to 2 and the start is state 1. Action 0 from state 1 goes to state 2
		// with reward 5, and action 1 goes to state 0.
		Files.writeString(file, "MDP matrix data\nNumOfState 3\nNumOfAction 2\nInitialState 1\n"
				+ "% transitions\nstate 1 action 0 s2 1.0\nstate 1 action 1 s0 1.0\n"
				+ "If s1 a0 s2 then reward = 5\nIf s2 then reward = -1\n");
		Maze maze = new Maze();
		maze.readMazeIntermediate(file.toString());

		assertEquals(3, maze.getObservationAttribute()[0]);
		assertEquals(2, maze.getActionAttribute()[0]);
		assertEquals(1.0, maze.getObservation(0));
		assertEquals(5.0, maze.executeAction(new double[] {0}));
		assertEquals(2.0, maze.getObservation(0));
		// State 2 has no transitions, so every next state is equally likely; its reward is -1.
		assertEquals(-1.0, maze.executeAction(new double[] {1}));
		// After setState(1, 1), action 1 leads to state 0, and no reward rule covers that move, so
		// the reward is 0.
		maze.setState(1, 1);
		assertEquals(0.0, maze.executeAction(new double[] {1}));
		assertEquals(0.0, maze.getObservation(0));
	}

	@Test
	void goalPatterns() {
		Maze maze = new Maze();
		// Each row is one pattern. The test expects the index of the row that begins with the
		// given values, and -1 when no row does.
		maze.setGoalPattern(new int[][] {{1, 2, 3}, {4, 5, 6}});
		assertEquals(1, maze.getGoalPattern(new int[] {4, 5}));
		assertEquals(0, maze.getGoalPattern(new int[] {1}));
		assertEquals(-1, maze.getGoalPattern(new int[] {4, 6}));
	}

	@Test
	void emergencyWallClosesItsPassage() {
		Maze maze = new Maze();
		maze.setDataType(1);
		maze.readMaze(maze.getFixedMaze(0));
		// Maze 0 carries the emergency digits 0 and 1, and the other entries of getEmergeWalls are
		// -.
		assertArrayEquals(new char[] {'0', '1'}, new String(maze.getEmergeWalls()).replace("-", "").toCharArray());
		// The digit 1 marks the wall left of cell 19.
		assertEquals(1, maze.canThrough(19, Maze.LEFT));
		// Passing "1" closes only the walls marked 1, and the passage marked 0 stays open.
		maze.readMaze(maze.getFixedMaze(0), "1");
		assertEquals(0, maze.canThrough(19, Maze.LEFT));
		assertEquals(1, maze.canThrough(14, Maze.DOWN));
	}

	@Test
	void goalBeforeTheLastCellAndARepeatedEmergencyDigit() {
		Maze maze = new Maze();
		maze.setDataType(1);
		// The goal is the middle cell, and the digit 0 marks the walls on both sides of it.
		maze.readMaze("+-+-+-+\n|S0G0 |\n+-+-+-+\n");
		assertEquals(3, maze.getObservationAttribute()[0]);
		// A digit that appears twice is listed only once.
		assertEquals("0", new String(maze.getEmergeWalls()).replace("-", ""));
		// From cell 2, a step left through the open wall marked 0 reaches the goal, cell 1, which
		// pays the goal reward and returns the agent to the start, cell 0.
		maze.setState(2, 2);
		assertEquals(Maze.GOAL_REWARD, maze.executeAction(new double[] {Maze.LEFT}));
		assertEquals(0, (int) maze.getObservation(0));
	}

	@Test
	void goalGivesItsRewardAndReturnsToStart() {
		Maze maze = new Maze();
		maze.setDataType(1);
		maze.readMaze(maze.getFixedMaze(0));
		// After setState(14, 19), a step down is expected to pay the goal reward and put the agent
		// on the start; the following step up pays nothing.
		maze.setState(14, 19);
		assertEquals(Maze.GOAL_REWARD, maze.executeAction(new double[] {Maze.DOWN}));
		assertEquals(maze.getMazeStart(), (int) maze.getObservation(0));
		assertEquals(0.0, maze.executeAction(new double[] {Maze.UP}));
	}
}

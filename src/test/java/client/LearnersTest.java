/*
 * Checks six learner classes on the fixed maze 0 or on bare grids, with reflection, because they
 * share only ClientBase and several calls exist by name alone. The tests cover late rewards
 * beating early ones, a saved table and rates loading back into an identical file, a properties
 * file setting the rates, meta-learning waiting for step_width rewards, Schweighofer's tau
 * following the step width, per-dimension state grids, and SchweighoferAC's actor-rate update.
 * Tests that only call create leave env null, so the learner gets 24 states and 4 actions.
 */
package client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import environment.Maze;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class LearnersTest {
	@TempDir
	Path dir;

	Maze env;

	/** A learner of this class on the fixed maze 0, with a fresh table, as MazeApplet makes it. */
	ClientBase learnerOnMaze(String name) throws Exception {
		// With data type 1, readMaze takes maze text, here from getFixedMaze; with type 0 it takes
		// a file path.
		env = new Maze();
		env.setDataType(1);
		env.readMaze(env.getFixedMaze(0));
		ClientBase rl = create(name, null);
		call(rl, "readSaveParam");
		return rl;
	}

	ClientBase create(String name, String propertiesFile) throws Exception {
		int[] stateGrid = env != null ? env.getObservationAttribute() : new int[] {24};
		int[] actGrid = env != null ? env.getActionAttribute() : new int[] {4};
		Class<?> c = Class.forName("client." + name);
		if (propertiesFile == null) {
			// The two-argument constructor takes the state grid and then the action grid; the
			// three-argument one takes the properties path first.
			return (ClientBase) c.getConstructor(int[].class, int[].class).newInstance(stateGrid, actGrid);
		}
		return (ClientBase) c.getConstructor(String.class, int[].class, int[].class).newInstance(propertiesFile, stateGrid, actGrid);
	}

	/** QLearning and ActorCritic share these calls by name only, not by a common type. */
	static Object call(Object rl, String name, Object... args) throws Exception {
		// The first public method with this name and argument count is invoked, so overloads are
		// told apart only by arity; a learner without a match throws NoSuchMethodException.
		for (Method m : rl.getClass().getMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) return m.invoke(rl, args);
		}
		throw new NoSuchMethodException(name);
	}

	/** One step of MazeApplet.content(); returns the reward. */
	double step(ClientBase rl) throws Exception {
		// The reward and the new state must both be set before reinforce runs. rewDevide comes
		// last, and the meta-learning test shows it is what counts rewards toward step_width.
		rl.setAction(rl.selectAction());
		rl.setReward(env.executeAction(rl.getAction()));
		rl.setState(env.getObservation());
		rl.evaluateCurrentState();
		rl.reinforce(rl.getReward());
		call(rl, "rewDevide", rl.getReward());
		return rl.getReward();
	}

	@ParameterizedTest
	@ValueSource(strings = {"QLearning", "ActorCritic", "SchweighoferQLearning", "SchweighoferAC", "MizunoQLearning", "MizunoAC"})
	void learnsTheFixedMaze(String name) throws Exception {
		ClientBase rl = learnerOnMaze(name);
		double first = 0, late = 0;
		// Over 6000 steps, the reward summed over the last 2000 must exceed that of the first
		// 2000, a sign that the table has improved.
		for (int t = 0; t < 6000; t++) {
			double r = step(rl);
			if (t < 2000) first += r;
			if (t >= 4000) late += r;
		}
		assertTrue(late > first, name + ": first " + first + ", late " + late);
	}

	@ParameterizedTest
	@ValueSource(strings = {"QLearning", "ActorCritic", "SchweighoferQLearning", "SchweighoferAC", "MizunoQLearning", "MizunoAC"})
	void savedTableAndMetaParametersComeBack(String name) throws Exception {
		ClientBase rl = learnerOnMaze(name);
		// Past several meta-learning periods, so the rates have moved from their defaults.
		for (int t = 0; t < 1000; t++) step(rl);
		Path saved = dir.resolve("saved.txt");
		// Saving, loading into a new learner and saving again must give identical lines, so
		// everything that is written is also read back.
		call(rl, "writeSaveParam", saved.toString());

		ClientBase restored = create(name, null);
		call(restored, "readSaveParam", saved.toString(), new int[2][1]);
		Path again = dir.resolve("again.txt");
		call(restored, "writeSaveParam", again.toString());

		assertEquals(Files.readAllLines(saved), Files.readAllLines(again));
	}

	@ParameterizedTest
	@ValueSource(strings = {"QLearning", "ActorCritic", "SchweighoferQLearning", "SchweighoferAC", "MizunoQLearning", "MizunoAC"})
	void propertiesConstructorReadsTheRates(String name) throws Exception {
		Path file = dir.resolve(name + ".properties");
		try (FileWriter w = new FileWriter(file.toFile())) {
			// Each key gets a distinct value so that a swapped key would be caught. learning_rateP
			// is checked only where the learner is an ActorCritic.
			w.write("discount_rate=0.5\nlearning_rate=0.25\nlearning_rateP=0.05\ngibbs_beta=2.0\nstep_width=50\n");
		}
		ClientBase rl = create(name, file.toString());
		assertEquals(0.5, (double) call(rl, "getDiscountRate"), 1e-12);
		assertEquals(0.25, (double) call(rl, "getLearningRate"), 1e-12);
		assertEquals(2.0, (double) call(rl, "getGibbsBeta"), 1e-12);
		assertEquals(50, (int) call(rl, "getUpdateStepWidth"));
		if (rl instanceof ActorCritic) assertEquals(0.05, (double) call(rl, "getLearningRateP"), 1e-12);
	}

	@ParameterizedTest
	@ValueSource(strings = {"SchweighoferQLearning", "SchweighoferAC", "MizunoQLearning", "MizunoAC"})
	void metaLearningChangesTheRatesEveryStepWidthRewards(String name) throws Exception {
		ClientBase rl = create(name, null);
		call(rl, "setUpdateStepWidth", 10);
		double[] before = rates(rl);
		// With a width of 10, nine rewards must leave alpha, beta and gamma unchanged; the tenth
		// must change alpha.
		for (int i = 0; i < 9; i++) call(rl, "rewDevide", 1.0);
		assertArrayEquals(before, rates(rl));

		call(rl, "rewDevide", 1.0);
		assertNotEquals(before[0], rates(rl)[0]);
	}

	/** Alpha, beta and gamma as the learner logs them: the rates, or for Mizuno the weights on them. */
	static double[] rates(ClientBase rl) throws Exception {
		double[][] param = (double[][]) call(rl, "getParamArray");
		// Rows 0, 2 and 3 of the parameter array are taken as alpha, beta and gamma, and row 1 is
		// left out.
		return new double[] {param[0][0], param[2][0], param[3][0]};
	}

	@ParameterizedTest
	@ValueSource(strings = {"SchweighoferQLearning", "SchweighoferAC"})
	void updateStepWidthTiesTau(String name) throws Exception {
		ClientBase rl = create(name, null);
		// Both taus are expected to equal a width of 40. At a width of 2, tau1 is expected to be 5
		// while the width itself still reads 2.
		call(rl, "setUpdateStepWidth", 40);
		assertEquals(40.0, tau(rl)[0]);
		assertEquals(40.0, tau(rl)[1]);
		call(rl, "setUpdateStepWidth", 2);
		assertEquals(5.0, tau(rl)[0]);
		assertEquals(2, (int) call(rl, "getUpdateStepWidth"));
	}

	@Test
	void eachStateDimensionKeepsItsOwnGrid() {
		QLearning rl = new QLearning(new int[] {3, 5}, new int[] {4, 2});
		rl.setState(new double[] {2, 4});
		rl.evaluateCurrentState();
		// One evaluateCurrentState after setState is enough for getCurrState to reflect the new
		// state.
		assertEquals(4, rl.getCurrState(), 0.0);
	}

	@Test
	void actorRateOfSchweighoferACMovesWithItsOwnNoise() {
		SchweighoferAC rl = new SchweighoferAC(new int[] {24}, new int[] {4});
		// With rewMT at 1 and no noise on alpha, only the actor's own noise sigma_aP is nonzero.
		// metaLearning must then shift alphaP_b0 by mu_d and set the actor rate to exp(alphaP_b0 +
		// sigma_aP) / 1000.
		rl.rewMT = 1;
		rl.sigma_a = 0;
		rl.sigma_aP = 1;
		double base = rl.alphaP_b0;
		rl.metaLearning();
		assertEquals(base + rl.mu_d, rl.alphaP_b0, 1e-12);
		assertEquals(Math.exp(rl.alphaP_b0 + rl.sigma_aP) / 1000, rl.getLearningRateP(), 1e-12);
	}

	static double[] tau(ClientBase rl) {
		// tau1 and tau2 are separate fields on each class, so each class needs its own cast.
		if (rl instanceof SchweighoferAC) return new double[] {((SchweighoferAC) rl).tau1, ((SchweighoferAC) rl).tau2};
		return new double[] {((SchweighoferQLearning) rl).tau1, ((SchweighoferQLearning) rl).tau2};
	}
}

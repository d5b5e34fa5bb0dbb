/*
 * Drives the text and binary log writers with real learners or fixed values, then reads the files
 * back to check their headers, record formats and byte counts. Each writer is given a header, then
 * records, and is closed before its files are read. Every new writer reuses the same fixed file
 * paths, so each check sees only the most recent writer's output.
 */
package misc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import client.MizunoAC;
import client.QLearning;
import client.SchweighoferQLearning;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The writers open their files in the working directory, which surefire puts under target/. */
class LoggingTest {
	/**
	 * A one-element array given as both constructor arguments of every learner.
	 */
	static final int[] GRID = {24};

	/**
	 * Called only after close(), so everything written has reached the file.
	 */
	static List<String> lines(String file) throws Exception {
		return Files.readAllLines(Path.of(file));
	}

	@Test
	void textLogsOfNormalSchweighoferAndMizunoLearners() throws Exception {
		QLearning normal = new QLearning(GRID, GRID);
		LoggingText log = new LoggingText();
		// The header abbreviates proposal, algorithm and environment to three capitals each, after
		// a per-file tag (ARW, BRW, PRM, MPR), then prints both shorts.
		log.writeHeader(normal.returnProposal(), normal.returnAlgorithm(), "Maze", (short) 1, (short) 2);
		log.writeRewardLog(2, 5, 0.5);
		log.writeParamLog(normal.getParamArray());
		log.writeMetaParamLog(normal.getMetaParamArray());
		log.close();
		assertEquals(List.of("ARW NML QLN MAZ 1 2", "a2 -> s5 0.5"), lines(Logging.P_REWARD_LOG));
		// The pre-reward log gets its header even though no record was written to it.
		assertEquals(List.of("BRW NML QLN MAZ 1 2"), lines(Logging.P_REWARD_PRE_LOG));
		// The Normal learner leaves both parameter files completely empty, without even a header.
		assertEquals(List.of(), lines(Logging.P_PARAM_LOG));
		assertEquals(List.of(), lines(Logging.P_META_PARAM_LOG));

		SchweighoferQLearning sch = new SchweighoferQLearning(GRID, GRID);
		log = new LoggingText();
		log.writeHeader(sch.returnProposal(), sch.returnAlgorithm(), "Arm", (short) 3, (short) 4);
		log.writeParamLog(sch.getParamArray());
		log.writeMetaParamLog(sch.getMetaParamArray());
		log.close();
		List<String> param = lines(Logging.P_PARAM_LOG);
		assertEquals("PRM SCH QLN ARM 3 4", param.get(0));
		// alpha, beta and gamma, each with its noisy value and its base
		assertEquals(9, param.get(1).split(" ").length);
		// The first field of the parameter line is the current learning rate.
		assertEquals(sch.getLearningRate(), Double.parseDouble(param.get(1).split(" ")[0]));
		List<String> meta = lines(Logging.P_META_PARAM_LOG);
		assertEquals("MPR SCH QLN ARM 3 4", meta.get(0));
		// Schweighofer's meta-parameter line has two fields, while Mizuno's has five.
		assertEquals(2, meta.get(1).split(" ").length);

		MizunoAC miz = new MizunoAC(GRID, GRID);
		log = new LoggingText();
		log.writeHeader(miz.returnProposal(), miz.returnAlgorithm(), "Maze", (short) 0, (short) 0);
		log.writeParamLog(miz.getParamArray());
		log.writeMetaParamLog(miz.getMetaParamArray());
		log.close();
		// The four weights: alpha, alphaP, beta, gamma
		assertEquals(List.of("PRM MIZ A_C MAZ 0 0", "1.0 1.0 1.0 1.0"), lines(Logging.P_PARAM_LOG));
		assertEquals(5, lines(Logging.P_META_PARAM_LOG).get(1).split(" ").length);
	}

	@Test
	void binaryHeadersAndFieldWidthsByEnvironment() throws Exception {
		LoggingBinary log = new LoggingBinary();
		log.writeHeader("Schweighofer", "QLearning", "Maze", (short) 7, (short) 8);
		log.writeRewardLog(200, 5, 0.5);
		log.writeParamLog(new double[4][3]);
		log.writeMetaParamLog(new double[6]);
		log.close();
		try (DataInputStream in = new DataInputStream(new FileInputStream(Logging.P_REWARD_LOG))) {
			StringBuilder id = new StringBuilder();
			// Twelve two-byte chars plus two shorts make up the 28 header bytes.
			for (int i = 0; i < 12; i++) id.append(in.readChar());
			assertEquals("ARWSCHQLNMAZ", id.toString());
			assertEquals(7, in.readShort());
			assertEquals(8, in.readShort());
			// For Maze, 200 is narrowed to one byte, so it reads back as 200 − 256 = −56.
			assertEquals((byte) 200, in.readByte());
			assertEquals(5, in.readByte());
			assertEquals(0.5f, in.readFloat());
		}
		// 28-byte headers; Maze writes 1-byte integers and 4-byte floats.
		assertEquals(28 + 1 + 1 + 4, Files.size(Path.of(Logging.P_REWARD_LOG)));
		// The 4-by-3 array yields nine floats, the same field count as the text Schweighofer line.
		assertEquals(28 + 9 * 4, Files.size(Path.of(Logging.P_PARAM_LOG)));
		assertEquals(28 + 6 * 4, Files.size(Path.of(Logging.P_META_PARAM_LOG)));

		// The new writer starts the files over, so the sizes below count only this run.
		log = new LoggingBinary();
		log.writeHeader("Normal", "ActorCritic", "Arm", (short) 0, (short) 0);
		log.writeRewardLog(1, 2, 0.5);
		log.writeRewardPreLog(1, 2, 0.5);
		log.close();
		// Arm writes 2-byte integers and 8-byte doubles; Normal writes no parameter headers.
		assertEquals(28 + 2 + 2 + 8, Files.size(Path.of(Logging.P_REWARD_LOG)));
		// A pre-reward record has the same layout and width as a reward record.
		assertEquals(28 + 2 + 2 + 8, Files.size(Path.of(Logging.P_REWARD_PRE_LOG)));
		assertEquals(0, Files.size(Path.of(Logging.P_PARAM_LOG)));
	}
}

/*
 * Maps proposal, algorithm and environment names to fixed three-letter IDs and defines the log
 * file names and the record tags that open each log. The ID fields start as ID_NULL and are
 * replaced when a subclass's writeHeader stores the IDs for the run. Subclasses then branch on
 * those stored IDs in every writer, so writeHeader must run before any record is written.
 */
package misc;

abstract class Logging {
	static final String P_PARAM_LOG = "P_param.log";
	static final String P_META_PARAM_LOG = "P_metaParam.log";
	static final String P_REWARD_LOG = "P_reward.log";
	static final String P_REWARD_PRE_LOG = "P_reward.pre.log";
	
	static final String ID_NULL = "NUL";
	static final String ID_PROP_NORMAL = "NML";
	static final String ID_PROP_SCHWEIGHOFER = "SCH";
	static final String ID_PROP_MIZUNO = "MIZ";
	static final String ID_ALG_QLEARNING = "QLN";
	static final String ID_ALG_ACTORCRITIC = "A_C";
	static final String ID_ENV_ARM = "ARM";
	static final String ID_ENV_MAZE = "MAZ";
	
	static final String ID_PARAM = "PRM";
	static final String ID_META_PARAM = "MPR";
	static final String ID_REWARD = "ARW";
	static final String ID_REWARD_PRE = "BRW";

	/**
	 * IDs from the last writeHeader call; until then each is ID_NULL, so writers called earlier
	 * treat the run as unknown on all three axes.
	 */
	String propID;
	String algID;
	String envID;
	
	private void initFields() {
		propID = ID_NULL;
		algID = ID_NULL;
		envID = ID_NULL;
	}
	
	/**
	 * Matching is exact and case-sensitive, so "normal" yields ID_NULL; a null name throws
	 * NullPointerException because equals is called on it. The initial "" is always overwritten.
	 */
	String getProposalID(String propName) {
		String ret = "";
		if(propName.equals("Normal")) {
			ret = ID_PROP_NORMAL;
		}
		else if(propName.equals("Schweighofer")) {
			ret = ID_PROP_SCHWEIGHOFER;
		}
		else if(propName.equals("Mizuno")) {
			ret = ID_PROP_MIZUNO;
		}
		else {
			ret = ID_NULL;
		}
		return ret;
	}
	
	String getAlgorithmID(String algName) {
		String ret = "";
		if(algName.equals("QLearning")) {
			ret = ID_ALG_QLEARNING;
		}
		else if(algName.equals("ActorCritic")) {
			ret = ID_ALG_ACTORCRITIC;
		}
		else {
			ret = ID_NULL;
		}
		return ret;
	}
	
	String getEnvironmentID(String envName) {
		String ret = "";
		if(envName.equals("Arm")) {
			ret = ID_ENV_ARM;
		}
		else if(envName.equals("Maze")) {
			ret = ID_ENV_MAZE;
		}
		else {
			ret = ID_NULL;
		}
		return ret;
	}
	
	abstract void close();
	abstract void writeHeader(String propName, String algName, String envName, short cpl, short iampl);
	abstract void writeParamLog(double[][] param);
	abstract void writeRewardLog(int a, int s, double r);
	abstract void writeRewardPreLog(int a, int s, double r);
	abstract void writeMetaParamLog(double[] mp);
	
	Logging() {
		initFields();
	}
}

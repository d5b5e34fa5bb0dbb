/*
 * Writes the same logs as readable text lines through buffered PrintStreams. writeHeader stores
 * the run's IDs and prints one space-separated header line per file: tag, the three IDs, cpl and
 * iampl. Parameter and meta-parameter lines print a fixed number of values chosen by the proposal
 * ID. Reward lines use an "a… -> s… r" layout. The streams are static and shared by all instances.
 */
package misc;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public class LoggingText extends Logging {
	/**
	 * Start as System.out; the constructor replaces them with file streams, and any later instance
	 * replaces them again for all.
	 */
	static PrintStream pParamLog = System.out;
	static PrintStream pMetaParamLog = System.out;
	static PrintStream pRewardPreLog = System.out;
	static PrintStream pRewardLog = System.out;
	
	public LoggingText() {
		try {
			// If any file fails to open, the stack trace is printed and the JVM exits with status
			// -1.
			pParamLog = new PrintStream(new BufferedOutputStream(new FileOutputStream(P_PARAM_LOG)));
			pRewardLog = new PrintStream(new BufferedOutputStream(new FileOutputStream(P_REWARD_LOG)));
			if(!P_REWARD_PRE_LOG.equals("")) {
				pRewardPreLog = new PrintStream(new BufferedOutputStream(new FileOutputStream(P_REWARD_PRE_LOG)));
			}
			pMetaParamLog = new PrintStream(new BufferedOutputStream(new FileOutputStream(P_META_PARAM_LOG)));
		}
		catch(IOException e) {
			e.printStackTrace();
			System.exit(-1);
		}
	}
	
	/**
	 * PrintStream never throws IOException; write or close errors only set its internal error
	 * flag.
	 */
	public void close() {
		pParamLog.flush();
		pParamLog.close();
		pRewardLog.flush();
		pRewardLog.close();
		if(!P_REWARD_PRE_LOG.equals("")) {
			pRewardPreLog.flush();
			pRewardPreLog.close();
		}
		pMetaParamLog.flush();
		pMetaParamLog.close();
	}

	public void writeHeader(String propName, String algName, String envName, short cpl, short iampl) {
		propID = getProposalID(propName);
		algID = getAlgorithmID(algName);
		envID = getEnvironmentID(envName);
		if(! propID.equals(ID_PROP_NORMAL)) {
			// E.g. cpl 3 and iampl 5 under Schweighofer, QLearning and Arm print "PRM SCH QLN ARM
			// 3 5".
			pParamLog.println(ID_PARAM + " " + propID + " " + algID + " " + envID + " " + cpl + " " + iampl);
			pMetaParamLog.println(ID_META_PARAM + " " + propID + " " + algID + " " + envID + " " + cpl + " " + iampl);
		}
		pRewardLog.println(ID_REWARD + " " + propID + " " + algID + " " + envID + " " + cpl + " " + iampl);
		if(!P_REWARD_PRE_LOG.equals("")) {
			pRewardPreLog.println(ID_REWARD_PRE + " " + propID + " " + algID + " " + envID + " " + cpl + " " + iampl);
		}
	}
	
	/**
	 * Schweighofer prints the first three values of each row and Mizuno the first one, each
	 * including row 1 only under ActorCritic. Any other proposal prints every value of every row.
	 */
	public void writeParamLog(double[][] param) {
		String str = "";
		if(propID.equals(ID_PROP_NORMAL)) {
			return;
		}
		else if(propID.equals(ID_PROP_SCHWEIGHOFER)) {
			for(int i=0; i < 3; i++) {
				str = str + param[0][i] + " ";
			}
			if(algID.equals(ID_ALG_ACTORCRITIC)) {
				for(int i=0; i < 3; i++) {
					str = str + param[1][i] + " ";
				}
			}
			for(int i=0; i < 3; i++) {
				str = str + param[2][i] + " ";
			}
			for(int i=0; i < 3; i++) {
				str = str + param[3][i] + " ";
			}
		}
		else if(propID.equals(ID_PROP_MIZUNO)) {
			for(int i=0; i < 1; i++) {
				str = str + param[0][i] + " ";
			}
			if(algID.equals(ID_ALG_ACTORCRITIC)) {
				for(int i=0; i < 1; i++) {
					str = str + param[1][i] + " ";
				}
			}
			for(int i=0; i < 1; i++) {
				str = str + param[2][i] + " ";
			}
			for(int i=0; i < 1; i++) {
				str = str + param[3][i] + " ";
			}
		}
		else {
			for(int i=0; i < param.length; i++) {
				for(int j = 0; j < param[i].length; j++) {
					str = str + param[i][j] + " ";
				}
			}
		}
		// Drops the trailing space. If nothing was appended, e.g. an unknown proposal with empty
		// rows, substring(0, -1) throws StringIndexOutOfBoundsException.
		pParamLog.println(str.substring(0, str.length()-1));
	}

	public void writeMetaParamLog(double[] mp) {
		String str = "";
		if(propID.equals(ID_PROP_NORMAL)) {
			return;
		}
		else if(propID.equals(ID_PROP_SCHWEIGHOFER)) {
			// Schweighofer prints two values and Mizuno five, so mp must be at least that long;
			// other proposals print all of mp.
			for(int i = 0; i < 2; i++) {
				str = str + mp[i] + " ";
			}
		}
		else if(propID.equals(ID_PROP_MIZUNO)) {
			for(int i = 0; i < 5; i++) {
				str = str + mp[i] + " ";
			}
		}
		else {
			for(int i = 0; i < mp.length; i++) {
				str = str + mp[i] + " ";
			}
		}
		pMetaParamLog.println(str.substring(0, str.length()-1));
	}

	public void writeRewardLog(int a, int s, double r) {
		// E.g. a=2, s=7, r=0.5 gives "a2 -> s7 0.5".
		String str = "a" + a + " -> s" + s + " " + r;
		pRewardLog.println(str);
	}
	
	public void writeRewardPreLog(int a, int s, double r) {
		if(P_REWARD_PRE_LOG.equals("")) {
			return ;
		}
		String str = "a" + a + " -> s" + s + " " + r;
		pRewardPreLog.println(str);
	}
}

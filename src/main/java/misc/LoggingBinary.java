/*
 * Writes the logs as raw binary through buffered DataOutputStreams, one per log file in the
 * working directory. writeHeader resolves the run's IDs and writes to each file a tag plus the
 * three IDs as UTF-16 characters, followed by cpl and iampl as shorts. Every later record carries
 * no separators or counts. Field widths follow the stored environment ID, so a reader needs the
 * header to parse the rest. The streams are static, so all instances share them.
 */
package misc;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class LoggingBinary extends Logging {
	/**
	 * Static: constructing another instance reopens the files, which FileOutputStream truncates,
	 * and replaces these references for every instance.
	 */
	static DataOutputStream pParamLog = null;
	static DataOutputStream pMetaParamLog = null;
	static DataOutputStream pRewardPreLog = null;
	static DataOutputStream pRewardLog = null;
	
	public LoggingBinary() {
		try {
			// If any file fails to open, the stack trace is printed and the JVM exits with status
			// -1.
			pParamLog = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(P_PARAM_LOG)));
			pRewardLog = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(P_REWARD_LOG)));
			if(!P_REWARD_PRE_LOG.equals("")) {
				pRewardPreLog = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(P_REWARD_PRE_LOG)));
			}
			pMetaParamLog = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(P_META_PARAM_LOG)));
		}
		catch(IOException e) {
			e.printStackTrace();
			System.exit(-1);
		}
	}
	
	/**
	 * Buffered bytes reach the files only when a buffer fills or here, so records written before
	 * close may be missing from disk until it runs.
	 */
	public void close() {
		try {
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
		catch(IOException e) {
			e.printStackTrace();
		}
	}

	// the stored width depends on the environment
	void writeInteger(DataOutputStream pLog, int n) {
		try {
			// Arm stores a 2-byte short, Maze a single byte, anything else a 4-byte int; the casts
			// keep only the low bits, e.g. 300 under Maze is stored as byte 44.
			if(envID.equals(ID_ENV_ARM)) {
				pLog.writeShort((short)n);
			}
			else if(envID.equals(ID_ENV_MAZE)) {
				pLog.writeByte((byte)n);
			}
			else {
				pLog.writeInt(n);
			}
		}
		catch(IOException e) {
			e.printStackTrace();
		}
	}
	
	void writeDecimal(DataOutputStream pLog, double d) {
		try {
			// Arm and unknown environments store an 8-byte double; Maze stores a 4-byte float,
			// losing precision.
			if(envID.equals(ID_ENV_ARM)) {
				pLog.writeDouble(d);
			}
			else if(envID.equals(ID_ENV_MAZE)) {
				pLog.writeFloat((float)d);
			}
			else {
				pLog.writeDouble(d);
			}
		}
		catch(IOException e) {
			e.printStackTrace();
		}
	}
	
	public void writeHeader(String propName, String algName, String envName, short cpl, short iampl) {
		propID = getProposalID(propName);
		algID = getAlgorithmID(algName);
		envID = getEnvironmentID(envName);
		
		// E.g. "SCH"+"QLN"+"ARM" gives "SCHQLNARM"; with the tag that is 12 chars at 2 bytes each,
		// so with the two shorts each header is 28 bytes.
		String str = propID + algID + envID;
		
		try {
			// The Normal proposal gets no header in the param files, and both param writers return
			// early for it, so those files stay empty.
			if(! propID.equals(ID_PROP_NORMAL)) {
				pParamLog.writeChars(ID_PARAM + str);
				pParamLog.writeShort(cpl);
				pParamLog.writeShort(iampl);
				pMetaParamLog.writeChars(ID_META_PARAM + str);
				pMetaParamLog.writeShort(cpl);
				pMetaParamLog.writeShort(iampl);
			}
			pRewardLog.writeChars(ID_REWARD + str);
			pRewardLog.writeShort(cpl);
			pRewardLog.writeShort(iampl);
			if(!P_REWARD_PRE_LOG.equals("")) {
				pRewardPreLog.writeChars(ID_REWARD_PRE + str);
				pRewardPreLog.writeShort(cpl);
				pRewardPreLog.writeShort(iampl);
			}
		}
		catch(IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes every value of rows 0, 2 and 3, and row 1 only under ActorCritic, with no lengths
	 * recorded; param needs at least four rows in every case.
	 */
	public void writeParamLog(double[][] param) {
		if(propID.equals(ID_PROP_NORMAL)) {
			return;
		}
		for(int i=0; i < param[0].length; i++) {
			writeDecimal(pParamLog, param[0][i]);
		}
		if(algID.equals(ID_ALG_ACTORCRITIC)) {
			for(int i=0; i < param[1].length; i++) {
				writeDecimal(pParamLog, param[1][i]);
			}
		}
		for(int i=0; i < param[2].length; i++) {
			writeDecimal(pParamLog, param[2][i]);
		}
		for(int i=0; i < param[3].length; i++) {
			writeDecimal(pParamLog, param[3][i]);
		}
	}

	public void writeMetaParamLog(double[] mp) {
		if(propID.equals(ID_PROP_NORMAL)) {
			return;
		}
		for(int i = 0; i < mp.length; i++) {
			writeDecimal(pMetaParamLog, mp[i]);
		}
	}
	
	/**
	 * Each record is a, s, r; under Maze that is 1+1+4 = 6 bytes, under Arm 2+2+8 = 12.
	 */
	public void writeRewardLog(int a, int s, double r) {
		writeInteger(pRewardLog, a);
		writeInteger(pRewardLog, s);
		writeDecimal(pRewardLog, r);
	}
	
	public void writeRewardPreLog(int a, int s, double r) {
		if(P_REWARD_PRE_LOG.equals("")) {
			return;
		}
		writeInteger(pRewardPreLog, a);
		writeInteger(pRewardPreLog, s);
		writeDecimal(pRewardPreLog, r);
	}
}

/*
 * Runs an actor-critic learner with a state-value table and a table of action preferences. It
 * picks actions by a Gibbs (softmax) draw over the current state's preferences and moves both
 * tables by a TD error. It also meta-learns the discount rate, both learning rates and the Gibbs
 * beta: rewDevide keeps a mid-term and a long-term running mean of reward, and each time rewWidth
 * reaches stepWidth, metaLearning shifts log-scale base values along the last random
 * perturbations, draws new ones and recomputes the four rates. readSaveParam and writeSaveParam
 * share one text format: key/value lines, a separator line, then V values and P values in fixed
 * nested order.
 */
package client;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.StringTokenizer;

/*! 強化学習エージェント（アクタークリティックモデル）クラス
\param discountRate  割引率 0<discountRate <1
\param learningRate 学習率　0<learningRate <1
\param learningRateP 学習率（政策バージョン）0<learningRateP <1
\param gibbsBeta beta1 for generaziling Gibbs
（確率分布のランダム性を変化させる：1が通常）
\param vTable[numOfState[0]][numOfState[1]] 状態価値関数Ｖ
\param pTable[numOfState[0]][numOfState[1]][numOfAction[0]][numOfAction[1]]
確率的政策Ｐ
\param calcAction[2] 選択された行動*/

public class SchweighoferAC extends ActorCritic {

	static final String PROPOSAL = "Schweighofer";
	static final String PROPERTIES_FILE = "./properties/SchweighoferAC.properties";
	/**
	 * When true, setStepWidth also sets both averaging time constants tau1 and tau2 from the step
	 * width.
	 */
	static final boolean EQUIVALENCE_TAU_AND_N = true;

	/**
	 * Base values live on the scales metaLearning maps back: discount = 1 - exp(-g), learningRate
	 * = exp(a)/100, learningRateP = exp(aP)/1000, gibbsBeta = exp(b).
	 */
	double gamma_b0;
	double alpha_b0;
	double alphaP_b0;
	double beta_b0;
	/**
	 * Perturbations drawn in the last metaLearning call; starting at 0 means the first meta update
	 * cannot move the base values.
	 */
	double sigma_g;
	double sigma_a;
	double sigma_aP;
	double sigma_b;
	/**
	 * Step counter used only for the debug printout in rewDevide.
	 */
	int co;

	/***以下、メタ学習用変数***/
	double tau1, tau2;            //! 長期・短期報酬の時定数
	double rewMT, rewLT;        //! 短期・長期平均報酬
	double rewLog;                //! 途中経過報酬
	double currRew;

	double mu_d;                //! メタ学習のパラメータ
	double nu;                    //! パラメータ

	double gamma_b;                //! いわゆる割引率のメタ学習のパラメータ
	double alpha_b;                //! いわゆる学習率のメタ学習のパラメータ
	double alphaP_b;                //! アクターの学習率のメタ学習のパラメータ
	double beta_b;                //! ボルツマン選択のメタ学習のパラメータ
	/***ここまで***/
	/***
	 *	以下、コンストラクタ等
	 ***/

	private void initFields() {
		// Each start value reproduces a plain rate through metaLearning's mapping, e.g. 1 -
		// 1/exp(ln(1/(1-0.9))) = 0.9 and exp(ln(1000*0.02))/1000 = 0.02; beta starts at 10/3.
		gamma_b0 = Math.log(1 / (1 - 0.9));
		alpha_b0 = Math.log(100 * 0.1);
		alphaP_b0 = Math.log(1000 * 0.02);
		beta_b0 = Math.log(10.0 / 3.0);
		sigma_g = 0;
		sigma_a = 0;
		sigma_aP = 0;
		sigma_b = 0;
		co = 0;

		tau1 = 100;
		tau2 = 100;
		rewMT = 0;
		rewLT = 0;
		rewLog = 0;
		currRew = 0;
		mu_d = 0.2;

		// Passed as the second argument of gaussian for every perturbation draw.
		nu = Math.sqrt(0.3);
	}

	/*!メインのコンストラクタ*/
	public SchweighoferAC(int numOfState[], int[] numOfAction) {
		super(numOfState, numOfAction);
		initFields();
	}

	public SchweighoferAC(String fileName, int[] numOfState, int[] numOfAction) {
		super(fileName, numOfState, numOfAction);
		initFields();
	}

	/***
	 *	以下、継承関数のオーバーライド
	 ***/
	/*! ファイル読み込み */
	public void readSaveParam(String fileName, int states[][]) {
		// Header lines are read until the separator; blank lines, lines starting with % and
		// unknown keys are skipped, and a key without a value leaves its field unchanged. After
		// the separator, V values are read one per line, looping j inside i, then P values looping
		// jn inside in inside j inside i; this must match writeSaveParam's order. A short or
		// non-numeric table line throws from Double.valueOf.
		try (BufferedReader fr = new BufferedReader(new FileReader(fileName))) {
			StringTokenizer st;
			String line;
			boolean initStateFlag = false;

			while ((line = fr.readLine()) != null) {
				st = new StringTokenizer(line);

				// The separator must match exactly, with no surrounding whitespace.
				if (line.equals("%%%%% V/P-table params %%%%%")) {
					break;
				} else {
					if (st.hasMoreTokens()) {
						// Comment lines, so the mesh sizes, mu_d, nu, tau values and step width
						// the writer puts on such lines are not restored.
						if (line.startsWith("%")) {
						} else {
							String str = st.nextToken();
							if (str.equals("rewMT")) {
								if (st.hasMoreTokens()) {
									rewMT = Double.valueOf(st.nextToken()).doubleValue();
								}
							} else if (str.equals("rewLT")) {
								if (st.hasMoreTokens()) {
									rewLT = Double.valueOf(st.nextToken()).doubleValue();
								}
							} else if (str.equals("gamma_b0")) {
								if (st.hasMoreTokens()) {
									gamma_b0 = Double.valueOf(st.nextToken()).doubleValue();
								}
							} else if (str.equals("alpha_b0")) {
								if (st.hasMoreTokens()) {
									alpha_b0 = Double.valueOf(st.nextToken()).doubleValue();
								}
							} else if (str.equals("alphaP_b0")) {
								if (st.hasMoreTokens()) {
									alphaP_b0 = Double.valueOf(st.nextToken()).doubleValue();
								}
							} else if (str.equals("beta_b0")) {
								if (st.hasMoreTokens()) {
									beta_b0 = Double.valueOf(st.nextToken()).doubleValue();
								}
							} else if (str.equals("sigma_g")) {
								if (st.hasMoreTokens()) {
									sigma_g = Double.valueOf(st.nextToken()).doubleValue();
								}
							} else if (str.equals("sigma_a")) {
								if (st.hasMoreTokens()) {
									sigma_a = Double.valueOf(st.nextToken()).doubleValue();
								}
							} else if (str.equals("sigma_aP")) {
								if (st.hasMoreTokens()) {
									sigma_aP = Double.valueOf(st.nextToken()).doubleValue();
								}
							} else if (str.equals("sigma_b")) {
								if (st.hasMoreTokens()) {
									sigma_b = Double.valueOf(st.nextToken()).doubleValue();
								}
							} else if (str.equals("discountRate")) {
								if (st.hasMoreTokens()) {
									discountRate = Double.valueOf(st.nextToken()).doubleValue();
								}
							} else if (str.equals("learningRate")) {
								if (st.hasMoreTokens()) {
									learningRate = Double.valueOf(st.nextToken()).doubleValue();
								}
							} else if (str.equals("learningRateP")) {
								if (st.hasMoreTokens()) {
									learningRateP = Double.valueOf(st.nextToken()).doubleValue();
								}
							} else if (str.equals("gibbsBeta")) {
								if (st.hasMoreTokens()) {
									gibbsBeta = Double.valueOf(st.nextToken()).doubleValue();
								}
							} else if (str.equals("prevState")) {
								if (st.hasMoreTokens()) {
									// The single number is truncated to int and copied into every
									// dimension of prevState.
									Double val = Double.valueOf(st.nextToken());
									for (int i = 0; i < observeDim; i++)
										prevState[i] = val.intValue();
									initStateFlag = true;
								}
							} else if (str.equals("currState")) {
								if (st.hasMoreTokens()) {
									Double val = Double.valueOf(st.nextToken());
									// currState also passes the untruncated value to setState
									// before the copy.
									setState(val.doubleValue());
									for (int i = 0; i < observeDim; i++)
										currState[i] = val.intValue();
									initStateFlag = true;
								}
							} else {
								/*do nothing*/
							}
						}
					}
				}
			}
			// states is filled only if a prevState or currState line appeared; row 0 gets
			// prevState and row 1 currState, so it needs two rows of at least observeDim entries.
			if (initStateFlag) {
				for (int i = 0; i < observeDim; i++) {
					states[0][i] = prevState[i];
					states[1][i] = currState[i];
				}
			}
			if (ClientBase.DEBUG_FLAG) {
				System.out.println();
				System.out.println("パラメータファイル入力のチェック");
				System.out.println("rewMT " + rewMT + " rewLT " + rewLT);
				System.out.println(
						"gamma_b0 " + gamma_b0 + " alpha_b0 " + alpha_b0 + " alphaP_b0 " + alphaP_b0 + " beta_b0 " + beta_b0);
				System.out.println("sigma_g " + sigma_g + " sigma_a " + sigma_a + " sigma_aP " + sigma_aP + " sigma_b " + sigma_b);
				System.out.println("discountRate " + discountRate);
				System.out.println("learningRate " + learningRate);
				System.out.println("learningRateP " + learningRateP);
				System.out.println("gibbsBeta " + gibbsBeta);
			}
			for (int i = 0; i < numOfState[0]; i++) {
				for (int j = 0; j < numOfState[1]; j++) {
					String str = fr.readLine();
					vTable[i][j] = Double.valueOf(str).doubleValue();
				}
			}
			for (int i = 0; i < numOfState[0]; i++) {
				for (int j = 0; j < numOfState[1]; j++) {
					for (int in = 0; in < numOfAction[0]; in++) {
						for (int jn = 0; jn < numOfAction[1]; jn++) {
							String str = fr.readLine();
							pTable[i][j][in][jn] = Double.valueOf(str).doubleValue();
						}
					}
				}
			}
		} catch (IOException e) {
			// Any read failure ends the process with status -1.
			e.printStackTrace();
			System.exit(-1);
		}
	}

	/*! ファイル書き込み */
	public void writeSaveParam(String fileNameS) {
		try {
			// Opening the file can throw FileNotFoundException, which is rethrown unchecked; the
			// header order mirrors what readSaveParam parses.
			PrintStream ps = new PrintStream(
					new FileOutputStream(fileNameS));
			ps.println("% state_grid " + numOfState[0] + " act_grid " + numOfAction[0]);
			ps.println("% mu_d " + mu_d + " nu " + nu);
			ps.println("% tau1 " + tau1 + " tau2 " + tau2);
			ps.println("% step_width " + stepWidth);
			ps.println("rewMT " + rewMT);
			ps.println("rewLT " + rewLT);
			ps.println("gamma_b0 " + gamma_b0);
			ps.println("alpha_b0 " + alpha_b0);
			ps.println("alphaP_b0 " + alphaP_b0);
			ps.println("beta_b0 " + beta_b0);
			ps.println("sigma_g " + sigma_g);
			ps.println("sigma_a " + sigma_a);
			ps.println("sigma_aP " + sigma_aP);
			ps.println("sigma_b " + sigma_b);
			ps.println("discountRate " + discountRate);
			ps.println("learningRate " + learningRate);
			ps.println("learningRateP " + learningRateP);
			ps.println("gibbsBeta " + gibbsBeta);
			// These lines are written only when SAVE_LAST_STATE is set; on reading, each value is
			// copied into every dimension.
			if (ClientBase.SAVE_LAST_STATE) {
				ps.println("prevState " + getPrevState());
				ps.println("currState " + getCurrState());
			}
			ps.println("%%%%% V/P-table params %%%%%");
			for (int i = 0; i < numOfState[0]; i++) {
				for (int j = 0; j < numOfState[1]; j++) {
					ps.println(" " + vTable[i][j]);
				}
			}
			for (int i = 0; i < numOfState[0]; i++) {
				for (int j = 0; j < numOfState[1]; j++) {
					for (int in = 0; in < numOfAction[0]; in++) {
						for (int jn = 0; jn < numOfAction[1]; jn++) {
							ps.println(" " + pTable[i][j][in][jn]);
						}
					}
				}
			}
			ps.close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/*! 行動選択 各状態の確率の総和が１になるようにして、乱数により決定*/
	public double selectAction(int n_action) {
		// Each call makes a fresh draw and overwrites calcAction, so asking for index 0 and then 1
		// returns parts of two different draws.
		double[] action = selectAction();
		return action[n_action];
	}

	/*! 行動選択 各状態の確率により選択*/
	public double[] selectAction() {
		// param collects the softmax normaliser; tmpparam the running cumulative probability.
		double param = 0, tmpparam = 0;
		double[] action = new double[actionDim];

		Arrays.fill(action, 0);

		for (int in = 0; in < numOfAction[0]; in++)
			for (int jn = 0; jn < numOfAction[1]; jn++) {
				// Capping preference*beta at 400 keeps exp far below double overflow (near 709);
				// the capped value is written back into the table.
				if (pTable[currState[0]][currState[1]][in][jn] * gibbsBeta > 400) {
					pTable[currState[0]][currState[1]][in][jn] = 400.0 / gibbsBeta;
				}
				param += Math.exp(pTable[currState[0]][currState[1]][in][jn] * gibbsBeta);
			}

		// Example with gibbsBeta 1 and two preferences 0 and ln 3: probabilities 0.25 and 0.75;
		// dic = 0.3 fails the first test (0.25) and picks the second (1.0).
		double dic = Math.random();

		// 累積確率が乱数を超えた行動を選ぶ
		search:
		for (int in = 0; in < numOfAction[0]; in++) {
			for (int jn = 0; jn < numOfAction[1]; jn++) {
				if (pTable[currState[0]][currState[1]][in][jn] * gibbsBeta > 400) {
					pTable[currState[0]][currState[1]][in][jn] = 400.0 / gibbsBeta;
				}
				tmpparam += Math.exp(pTable[currState[0]][currState[1]][in][jn] * gibbsBeta) / param;
				if (tmpparam > dic) {
					calcAction[0] = in;
					calcAction[1] = jn;
					break search;
				}
			}
		}

		for (int i = 0; i < actionDim; i++) {
			// Maps a grid index to an action value, truncated: with actionRangeMax 9 and 5
			// actions, index 3 gives 3 * 10/5 = 6.
			action[i] = (int) (calcAction[i] * ((actionRangeMax[i] + 1.0) / numOfAction[i]));
		}

		return action;
	}

	/*! 強化学習 TD learning*/
	public void reinforce(double reward) {
		// TD error dd = r + discountRate*V(s') - V(s), computed once so both updates below use the
		// value before V(s) changes.
		double dd = reward + discountRate * vTable[currState[0]][currState[1]]
				- vTable[prevState[0]][prevState[1]];

		pTable[prevState[0]][prevState[1]][calcAction[0]][calcAction[1]] += learningRateP * dd;
		vTable[prevState[0]][prevState[1]] += learningRate * dd;
		// The cap here is 700/gibbsBeta, above the 400 used in selectAction, which lowers such
		// entries the next time that state is visited.
		if (pTable[prevState[0]][prevState[1]][calcAction[0]][calcAction[1]] * gibbsBeta > 700) {
			pTable[prevState[0]][prevState[1]][calcAction[0]][calcAction[1]] = 700.0 / gibbsBeta;
		}
	}

	/*! 報酬の移動平均を計算 メタ学習用 */
	public void rewDevide(double reward) { /*メタパラの学習*/

		// rewMT follows reward with time constant tau1; rewLT follows the previous rewMT with
		// tau2. Example: tau1 = 100, rewMT = 0, reward 1 gives rewMT 0.01, while rewLT still moves
		// by (0 - rewLT)/tau2.
		double d_rew1 = (-rewMT + reward) / tau1;
		double d_rew2 = (-rewLT + rewMT) / tau2;
		rewMT = rewMT + d_rew1;
		rewLT = rewLT + d_rew2;
		rewLog += reward;
		rewWidth++;
		// currRew keeps the summed reward of the finished window; the window sum and counter
		// restart after metaLearning.
		if (rewWidth >= stepWidth) {
			if (ClientBase.DEBUG_FLAG) {
				co += stepWidth;
				System.out.println("");
				System.out.println("[" + co + "step] " + "Total reward " + rewLog + " "
						+ "Normalize " + rewLog / stepWidth);
			}
			currRew = rewLog;

			metaLearning();
			rewLog = 0;
			rewWidth = 0;
		}
	}

	/*! メタパラをアップデート*/
	public void metaLearning() {
		// Positive when recent reward beats the long-term mean, moving each base toward its last
		// perturbation, negative moving away. Example: mu_d 0.2, rewMT 0.5, rewLT 0.3 gives 0.04;
		// with sigma_a 0.5, alpha_b0 rises by 0.02.
		double learn_tmp = mu_d * (rewMT - rewLT);
		gamma_b0 = gamma_b0 + learn_tmp * sigma_g;
		alpha_b0 = alpha_b0 + learn_tmp * sigma_a;
		alphaP_b0 = alphaP_b0 + learn_tmp * sigma_aP;
		beta_b0 = beta_b0 + learn_tmp * sigma_b;
		//ロジットの発散を防止する
		if (gamma_b0 < 0) {
			gamma_b0 = 0;
		}
		if (beta_b0 > Math.log(30)) {
			beta_b0 = Math.log(30);
		}
		if (alpha_b0 > Math.log(100)) {
			alpha_b0 = Math.log(100);
		}
		if (alphaP_b0 > Math.log(200)) {
			alphaP_b0 = Math.log(200);
		}
		// New perturbations are drawn after the base update so the next window's reward change is
		// credited to them.
		sigma_g = gaussian(0, nu);
		sigma_a = gaussian(0, nu);
		sigma_aP = gaussian(0, nu);
		sigma_b = gaussian(0, nu);
		gamma_b = (gamma_b0 + sigma_g);
		alpha_b = (alpha_b0 + sigma_a);
		alphaP_b = (alphaP_b0 + sigma_aP);
		beta_b = (beta_b0 + sigma_b);
		if (gamma_b < 0) {
			gamma_b = 0;
		}
		// Example: gamma_b = ln 10 gives 0.9; gamma_b = 0 gives 0.
		discountRate = 1 - (1 / Math.exp(gamma_b));
		learningRate = Math.exp(alpha_b) / 100;
		learningRateP = Math.exp(alphaP_b) / 1000;
		gibbsBeta = Math.exp(beta_b);

		if (ClientBase.DEBUG_FLAG) {
			System.out.println("learningRate " + learningRate + " learningRateP " + learningRateP +
					" discountRate " + discountRate + "  gibbsBeta " + gibbsBeta);
			System.out.println("α " + Math.exp(alpha_b0) / 100 + "  αP " + Math.exp(alphaP_b0) / 1000 +
					"  γ " + (1 - (1 / Math.exp(gamma_b0))) + "  β " + Math.exp(beta_b0));
		}
	}

	/*! stepWidthのセッター stepWidthがメタ学習の頻度を決定*/
	public void setStepWidth(int i) {
		// A negative width becomes 0, and with 0 rewDevide runs metaLearning on every call.
		if (i < 0) {
			i = 0;
		}
		stepWidth = i;
		if (EQUIVALENCE_TAU_AND_N) {

			// Widths below 5 still give tau 5, e.g. setStepWidth(3) gives stepWidth 3 with tau1 =
			// tau2 = 5.
			if (i < 5) {
				tau1 = 5;
				tau2 = 5;
			} else {
				tau1 = i;
				tau2 = i;
			}
		}
	}

	/*! 呼び出し側（n スライダーなど）が使う stepWidth のセッター。setStepWidth と同じく tau も決める */
	public void setUpdateStepWidth(int step_width) {
		setStepWidth(step_width);
	}

	/*! パラメータ表示 */
	public void printParam() {
		System.out.println("rewMT " + rewMT + " rewLT " + rewLT);
		System.out.println("gamma_b0 " + gamma_b0 +
				" alpha_b0 " + alpha_b0 + " alphaP_b0 " + alphaP_b0 + " beta_b0 " + beta_b0);
		System.out.println("sigma_g " + sigma_g +
				" sigma_a " + sigma_a + " sigma_aP " + sigma_aP + " sigma_b " + sigma_b);
		super.printParam();
	}

	/*!< @name ログを抜き出す雛型>*/
	//! パラメータログ
	public String getParamLog() {
		// Each rate is followed by its perturbed and base log-scale values; the perturbed values
		// stay 0 until metaLearning first runs.
		String outputLog = "alpha " + learningRate + " " + alpha_b + " " + alpha_b0 + " "
				+ "alphaP " + learningRateP + " " + alphaP_b + " " + alphaP_b0 + " "
				+ "beta " + gibbsBeta + " " + beta_b + " " + beta_b0 + " "
				+ "gamma " + discountRate + " " + gamma_b + " " + gamma_b0;
		return outputLog;
	}

	public double[][] getParamArray() {
		// After the superclass fills logParam, columns 1 and 2 of rows 0 to 3 (alpha, alphaP,
		// beta, gamma) get the perturbed and base values.
		super.getParamArray();
		logParam[0][1] = alpha_b;
		logParam[0][2] = alpha_b0;

		logParam[1][1] = alphaP_b;
		logParam[1][2] = alphaP_b0;

		logParam[2][1] = beta_b;
		logParam[2][2] = beta_b0;

		logParam[3][1] = gamma_b;
		logParam[3][2] = gamma_b0;

		return logParam;
	}

	public String getMetaParamLog() {
		String outputLog = "" + rewMT + " " + rewLT;
		return outputLog;
	}

	public double[] getMetaParamArray() {
		super.getMetaParamArray();
		logMetaParam[0] = rewMT;
		logMetaParam[1] = rewLT;
		return logMetaParam;
	}

	//! 報酬転送前ログ
	public String getPreRewardLog() {
		String outputLog = "";
		for (int i = 0; i < observeDim; i++) {
			outputLog += "a" + getAction(i) + " -> s" + getState(i) + " "
					+ getReward() + " " + rewMT + " " + rewLT + "\n";
		}
		// Drops the final newline; if observeDim is 0 the string is empty and substring throws
		// StringIndexOutOfBoundsException.
		return outputLog.substring(0, outputLog.length() - 1);
	}

	/*! 報酬転送後ログ */
	public String getRewardLog() {
		String outputLog = "";

		for (int i = 0; i < observeDim; i++) {
			outputLog += "a" + getAction(i) + " -> s" + getState(i) + " "
					+ getReward() + " " + rewMT + " " + rewLT + "\n";
		}
		// Builds the same text as getPreRewardLog from the same state.
		return outputLog.substring(0, outputLog.length() - 1);
	}

	/*! タイトルの作成 */
	public String returnProposal() {
		return PROPOSAL;
	}
}

/*
 * Learns a tabular Actor-Critic controller over at most two state and two action dimensions, using
 * a state-value table V and a preference table P indexed by state and action. selectAction samples
 * an action index pair from a Gibbs distribution over the P row of the current state and stores it
 * in calcAction. reinforce then computes a TD error from the reward and the V entries of prevState
 * and currState, and nudges both the chosen P entry and V of prevState. The caller must update the
 * raw state, call evaluateCurrentState, then selectAction and later reinforce, so that prevState,
 * currState and calcAction describe the same transition. The tables can be reset, written to a
 * text file and read back in the same layout.
 */
package client;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Properties;
import java.util.StringTokenizer;

public class ActorCritic extends ClientBase {

	/****************************************************************************/
	// アルゴリズム名と提案法の名前(送られるログにのみ関わる)
	// 
	// 必ず指定しなければならない ここはいじらないこと
	final static String ALGORITHM = "ActorCritic";
	final static String PROPOSAL = "Normal";
	/****************************************************************************/

	// パラメータファイル（Actor-Critic用）
	final static String PROPERTIES_FILE = "./properties/ActorCritic.properties";	

	/****************************************************************************/
	// Actor and Critic (Public)
		
	// エージェントのポリシーテーブル
	double[][][][] pTable;

	// 状態価値関数 = 状態評価テーブル V(s)
	double[][] vTable;
	
	// Actor-Critic用のパラメータ
	// discountRate:割引率γ(0≦γ＜1)
	//   ・割引率が大きい(1に近い）
	//     →エージェントは将来のことを重視した評価をする
	//   ・割引率が小さい(0に近い）
	//       →エージェントは目の前の利益だけ重視した評価をする
	// learningRate:学習率α
	//   ・学習率はTD-Errorを基に評価値V(s)を更新する割合を示す
	//
	// learningRateP:ポリシー用の学習率
	//   ・TD-ErrorをpTableに反映する割合を示す
	//
	// gibbsBeta:ギブスパラメータβ(β≧0)
	//   ・βが大きいほど評価の高い行動が選ばれやすくなる
	//
	double discountRate;	// 割引率γ
	double learningRate;	// 学習率α
	double learningRateP;	// ポリシーの学習率
	double gibbsBeta;		// 行動決定のパラメータβ

	// パラメータ更新のステップ幅を記憶しておく変数
	int stepWidth = 100;
	/**
	 * Only isParamUpdateStep reads this here; while it keeps its initial 0, that method reports
	 * true.
	 */
	double rewWidth = 0d;

	static int[] stateGrid;
	static int[] actGrid;

	// ログ出力用のパラメータ配列
	double[][] logParam = new double[4][3];
	/**
	 * Both log arrays are reused: getParamArray and getMetaParamArray refill and return these same
	 * instances, so a caller that keeps a returned array sees later refills.
	 */
	double[] logMetaParam = new double[6];

	/****************************************************************************/

	
	// コンストラクタ(Properties指定なし)
	public ActorCritic(int[] stateGrid, int[] actGrid){
		// The base constructor already calls initialize, which dispatches to this class's override
		// and allocates the tables; the explicit call below allocates them again, leaving fresh
		// zero-filled tables.
		super(stateGrid, actGrid);

		// デフォルトのパラメータ値を設定する．
		discountRate =		0.9d;
		learningRate =		0.1d;
		learningRateP =		0.02d;
	    gibbsBeta =		3.3d;

	    // パラメータの初期化
	    initialize(stateGrid, actGrid);
	}

	// コンストラクタ(Properties指定あり)
	public ActorCritic(String propertiesFile, int[] stateGrid, int[] actGrid){
		// Defaults and tables come from the other constructor first, then readProperties
		// overwrites the four rates and stepWidth with the file's values.
		this(stateGrid, actGrid);
		
		// プロパティファイルからパラメータを読み込む
		readProperties(propertiesFile);
	}
	
	/**
	 * Sizes both tables from numOfState and numOfAction, which super.initialize derives from the
	 * grids, so the super call must come first; each call replaces the tables with new zero-filled
	 * arrays and discards learned values.
	 */
	@Override
	public void initialize(int[] stateGrid, int[] actGrid){
		// initialize を呼び出す
		super.initialize(stateGrid, actGrid);
		
		// pテーブル用の領域
		pTable = new double[numOfState[0]][numOfState[1]][numOfAction[0]][numOfAction[1]];
		// vテーブル用の領域
		vTable = new double[numOfState[0]][numOfState[1]];
	}

	/**
	 * Each of discount_rate, learning_rate, learning_rateP, gibbs_beta and step_width must be
	 * present and numeric: getProperty returns null for a missing key, and the parse then throws
	 * an unchecked exception that the IOException handler does not catch. An unreadable file only
	 * prints the stack trace and keeps the values already set.
	 */
	@Override
	public void readProperties(String propertiesFile) {
		// Propertiesのローダ
		Properties properties = new Properties();

		try(FileInputStream in = new FileInputStream(new File(propertiesFile))){

			// 割引率γの読み込み
			properties.load(in);
			discountRate = Double.parseDouble(properties.getProperty("discount_rate"));

			// 学習率αの読み込み
			learningRate = Double.parseDouble(properties.getProperty("learning_rate"));

			// ポリシーの学習率
			learningRateP = Double.parseDouble(properties.getProperty("learning_rateP"));

			// ギブスパラメータβの読み込み
			gibbsBeta = Double.parseDouble(properties.getProperty("gibbs_beta"));

			// ステップ幅
			stepWidth = Integer.parseInt(properties.getProperty("step_width"));
			// A negative step width falls back to 100, whereas setUpdateStepWidth clamps negatives
			// to 0.
			if(stepWidth < 0)stepWidth = 100;
		}catch (IOException e) {
			e.printStackTrace();
		}
	}
	

	/*******************************************
	 * void readSaveParam()
	 * V・P-tableを初期化する
	 * 
	 * Vは0、Pは小さな正規乱数で初期化する
	 ******************************************/
	public void readSaveParam() {
		// vtable, ptableを初期化
		for(int i = 0;i < numOfState[0];i++){
			for(int j = 0;j < numOfState[1];j++){
				// 状態評価テーブルの初期化
				vTable[i][j] = 0d;
				// エージェントのポリシーテーブル
				for(int k = 0;k < numOfAction[0];k++){
					for(int l = 0;l < numOfAction[1];l++){
						// Zero-mean noise with standard deviation 0.00001 keeps preferences near
						// 0, so exp(p*beta) is about 1 for every action and early choices are
						// close to uniform.
						pTable[i][j][k][l] = gaussian(0.0, 0.00001);
					}
				}
			}
		}
	}


	/*******************************************
	 * readSaveParam
	 * 学習結果のテーブル読み込み
	 * 
	 * 学習結果のテーブルファイルを読み込む
	 * 
	 * V・P-tableのパラメータを読み込む処理をする
	 ******************************************/
	public void readSaveParam(String fileName, int[][] states) {
		// テーブルファイルからの読み込み
		// 読み込むファイルを開く
		try(BufferedReader in = new BufferedReader(new FileReader(fileName))){
			
			// Header lines are read until the marker line that writeSaveParam writes; blank lines
			// and lines starting with % are skipped, and only prevState and currState lines are
			// interpreted. After the marker the file must hold numOfState[0]*numOfState[1] V
			// values, then one P value per state-action combination, one per line, in the nested
			// order of the loops below.
			String line;
			StringTokenizer st;	
			boolean stateFlag = false;	// 状態のlogが読み込めたか
			
			// ファイルの最後まで一行ずつ読み込む
			while((line = in.readLine()) != null){
				// 文字列分割して読み込む
				st = new StringTokenizer(line);
					
				// V・P-tableの info が始まったらbreak
				if(line.equals("%%%%% V/P-table params %%%%%")) break;
				// 一行目に tokenが存在しない、もしくはコメントの時は処理をスキップ
				if(!st.hasMoreTokens() || line.startsWith("%")) continue;
				
				// 一行目のtokenを取り出す
				String s = st.nextToken();
				// 状態のlogが存在する
				if(s.equals("prevState")){
					if(st.hasMoreTokens()){
						// Only the first number on the line is used, and it is copied to every
						// observed dimension; a saved 3.0 with two dimensions gives prevState {3,
						// 3}.
						Double d = Double.valueOf(st.nextToken());
						
						for(int i = 0;i < observeDim;i++){
							prevState[i] = d.intValue();
						}
						stateFlag = true;
					}
				}else if(s.equals("currState")){
					if(st.hasMoreTokens()){
						Double d = Double.valueOf(st.nextToken());
						
						// Unlike prevState, the raw value is also written into the base state
						// array for every dimension, so getState reflects the restored state.
						setState(d.doubleValue());
						
						for(int i = 0;i < observeDim;i++){
							currState[i] = d.intValue();
						}
						stateFlag = true;
					}
				}
			}


			// 状態が読み込めた場合は呼び出し元の配列に渡す
			if(stateFlag){
				// states needs at least two rows of length observeDim: row 0 receives prevState
				// and row 1 receives currState. Without a prevState or currState line, the
				// caller's array is left untouched.
				for(int i = 0;i < observeDim;i++){
					states[0][i] = prevState[i];
					states[1][i] = currState[i];
				}

			}

			if(DEBUG_FLAG){
				System.out.println();
				System.out.println("パラメータファイル入力のチェック");
				System.out.println();
			}


			// V・P-tableの読み込み
			for(int i = 0;i < numOfState[0];i++){
				for(int j = 0;j < numOfState[1];j++){
					line = in.readLine();
					// Double.valueOf accepts the leading space that writeSaveParam adds, but a
					// file shorter than the table makes readLine return null, and the parse then
					// throws.
					vTable[i][j] = Double.valueOf(line).doubleValue();
				}
			}
			
			for(int i = 0;i < numOfState[0];i++){
				for(int j = 0;j < numOfState[1];j++){
					for(int k = 0;k < numOfAction[0];k++){
						for(int l = 0;l < numOfAction[1];l++){
							line = in.readLine();
							// The loop order (state0, state1, action0, action1, last index
							// fastest) must match writeSaveParam, or values land in the wrong
							// cells.
							pTable[i][j][k][l] = Double.valueOf(line).doubleValue();
						}
					}
				}
			}
		}catch(IOException e){
			e.printStackTrace();
			// A read failure ends the whole process, while a write failure is thrown to the caller.
			System.exit(-1);
		}
	}

	
	/*******************************************
	 * writeSaveParam
	 * 学習で使用したテーブルの状態を保存する
	 * ・v-table
	 * ・p-table
	 * ・…など
	 ******************************************/
	public void writeSaveParam(String fileName) {
		// tableファイルへの出力
		try{
			// Replaces the file with %-prefixed header lines, which readSaveParam skips, then the
			// optional last states, then the marker and every table value on its own line with a
			// leading space.
			PrintStream out = new PrintStream(new FileOutputStream(fileName));

			// 1行目に間隔のそれぞれのパラメータをs,aの順番で書き込む
			out.println("% state_grid " + numOfState[0] + " act_grid " + numOfAction[0]);
			
			out.println("% discountRate " + discountRate);
			out.println("% learningRate " + learningRate);
			out.println("% learningRateP " + learningRateP);
			out.println("% gibbsBeta " + gibbsBeta);
			
			// SAVE_LAST_STATEが立っている場合は最後の状態も保存しておく
	        if(SAVE_LAST_STATE){
	        	// getPrevState and getCurrState return only the last observed dimension as a
	        	// double, e.g. "prevState 4.0", which readSaveParam spreads back over every
	        	// dimension.
	        	out.println("prevState " + getPrevState());
	        	out.println("currState " + getCurrState());
	        }
	        
			out.println("%%%%% V/P-table params %%%%%");
			
			// V・P-tableの書き込み
			for(int i = 0;i < numOfState[0];i++){
				for(int j = 0;j < numOfState[1];j++){
					out.println(" "+vTable[i][j]);
				}
			}
			
			for(int i = 0;i < numOfState[0];i++){
				for(int j = 0;j < numOfState[1];j++){
					for(int k = 0;k < numOfAction[0];k++){
						for(int l = 0;l < numOfAction[1];l++){
							out.println(" "+pTable[i][j][k][l]);
						}
					}
				}
			}
			
			out.close();
		}catch(IOException e){
			throw new UncheckedIOException(e);
		}
	}


	/*******************************************
	 * selectAction
	 * 
	 * 行動を選択する
	 * 
	 * パラメータ:
	 * 	int              index
	 * 	決定する操作量の行動次元数
	 * 
	 * 備考:
	 *	配列の番号が若い順が行動次元の次元数に対応する．
	 * 
	 ******************************************/
	@Override
	public double selectAction(int index) {
		// action[i]の情報を全部もってきて、指定された次元を返す
		// Each call draws a fresh action, so asking for index 0 and then index 1 gives components
		// of two different draws.
		double[] a = selectAction();
		return a[index];
	}
	
	
	/*******************************************
	 * selectAction
	 * 
	 * 行動を選択する(Actor)
	 * 
	 * パラメータ:
	 * 	なし
	 * 
	 * 備考:
	 *	配列の番号が若い順が行動次元の次元数に対応する．
	 * 
	 ******************************************/
	@Override
	public double[] selectAction() {
		double sum = 0d;
		double rand,tempSum;
		double[] a = new double[actionDim];
		
        // 初期化
        Arrays.fill(a, 0d);
        
        // The normalizing sum runs over the P row of currState, so evaluateCurrentState must have
        // run for this step first. With beta 0 every term is 1 and the choice is uniform.
        for(int i = 0;i < numOfAction[0];i++){
			for(int j = 0;j < numOfAction[1];j++){
				sum += Math.exp(pTable[currState[0]][currState[1]][i][j] * gibbsBeta);
			}
		}
		tempSum = 0d;
		rand = Math.random();
		looper:
			for(int i = 0;i < numOfAction[0];i++){
				for(int j = 0;j < numOfAction[1];j++){
					//行動選択
					tempSum += Math.exp(pTable[currState[0]][currState[1]][i][j] * gibbsBeta) / sum;
					// Action (i, j) is picked once the running probability exceeds rand. With two
					// actions at preference 0 each has probability 0.5; for rand 0.7 the first sum
					// 0.5 does not exceed it, and the second reaches 1.0 and picks j = 1.
					if(tempSum > rand){
						// The chosen indices are kept in calcAction because reinforce later
						// updates exactly this P entry.
						calcAction[0] = i;
						calcAction[1] = j;
						break looper;
					}
				}
			}
		//決定した行動を実値に直す
		for(int i = 0;i < actionDim;i++){
			  // Scales an index by (actionRangeMax+1)/numOfAction; for grids of 2 or more this
			  // ratio is 1, so index 3 on a grid of 5 gives 3.0, and on a grid of 1 the only index
			  // 0 gives 0.
			  a[i] = (int)(calcAction[i]*((actionRangeMax[i]+1.0)/numOfAction[i]));
		}
        // A new array is returned on each call; the choice is recorded only in calcAction, not in
        // normalAction, which getAction reads.
        return a;

	}

	
	/*******************************************
	 * reinforce
	 * 強化学習による状態評価テーブルの更新を行う
	 * 
	 * パラメータ:
	 * 	double reward
	 * 	報酬
	 * 
	 ******************************************/
	@Override
	public void reinforce(double reward){
		// The TD error is delta = reward + gamma*V(currState) - V(prevState). With reward 1, gamma
		// 0.9, V(curr) 0.5 and V(prev) 0.2, delta is 1.25: the chosen preference grows by
		// 0.02*1.25 = 0.025 and V(prev) by 0.1*1.25 = 0.125. The reward comes from the argument,
		// not the stored reward field.
		double tdError;
		
		// TD-Errorの算出
		tdError = reward + discountRate*vTable[currState[0]][currState[1]] - vTable[prevState[0]][prevState[1]];
		// ポリシーの更新
		pTable[prevState[0]][prevState[1]][calcAction[0]][calcAction[1]] += learningRateP*tdError;
		// 状態の更新
		vTable[prevState[0]][prevState[1]] += learningRate*tdError;
	}

	public void rewDevide(double reward) {
		// 何もしない
	}

	
	/*******************************************
	 * metaLearning
	 * metaLearning 未実装
	 * 
	 * meta_parameterの更新
	 * やらない
	 ******************************************/
	public void metaLearning() {
		// 未実装
	}

	/************************************************************
	 * setUpdateStepWidth
	 * 
	 * Paramを出力するステップ幅を指定する
	 * 
	 ************************************************************/
	public void setUpdateStepWidth(int step_width){
		// A negative width is stored as 0 here, unlike readProperties, which substitutes 100.
		if(step_width < 0){
			step_width = 0;
		}
		stepWidth = step_width;
	}

	/************************************************************
	 * getUpdateStepWidth
	 * 
	 * Paramを出力するステップ幅を返す
	 * 
	 ************************************************************/
	public int getUpdateStepWidth(){
		// stepWidth
		return stepWidth;
	}

	/************************************************************
	 * setDiscountRate
	 * 
	 * 割引率の設定
	 * 
	 ************************************************************/
	public void setDiscountRate(double discount_rate){
		// Rates and beta are clamped only from below, so any non-negative value is accepted,
		// including a discount rate of 1 or more.
		discountRate = Math.max(discount_rate, 0d);
	}

	/************************************************************
	 * getDiscountRate
	 * 
	 * 割引率の返し
	 * 
	 ************************************************************/
	public double getDiscountRate(){
		// discountRate
		return discountRate;
	}
	
	/************************************************************
	 * setLearningRate
	 * 
	 * 学習率の設定
	 * 
	 ************************************************************/
	public void setLearningRate(double learning_rate){
		learningRate = Math.max(learning_rate, 0d);
	}

	/************************************************************
	 * getLearningRate
	 * 
	 * 学習率の返し
	 * 
	 ************************************************************/
	public double getLearningRate(){
		// learningRate
		return learningRate;
	}

	/************************************************************
	 * setLearningRateP
	 * 
	 * 学習率Pの設定
	 * 
	 ************************************************************/
	public void setLearningRateP(double learning_rateP){
		learningRateP = Math.max(learning_rateP, 0d);
	}

	/************************************************************
	 * getLearningRateP
	 * 
	 * 学習率Pの返し
	 * 
	 ************************************************************/
	public double getLearningRateP(){
		// learningRateP
		return learningRateP;
	}

	/************************************************************
	 * setGibbsBeta
	 * 
	 * ギブスベータの設定
	 * 
	 ************************************************************/
	public void setGibbsBeta(double gibbs_beta){
		// A beta of 0, the lowest value allowed here, makes every action equally likely in
		// selectAction.
		gibbsBeta = Math.max(gibbs_beta,0d);
	}

	/************************************************************
	 * getGibbsBeta
	 * 
	 * ギブスベータの返し
	 * 
	 ************************************************************/
	public double getGibbsBeta(){
		// gibbsBeta
		return gibbsBeta;
	}

	/*******************************************
	 * rewWidth
	 * rewWidthの値を基にパラメータを更新するかの
	 * 判断のみ行う。
	 * 
	 * どのパラメータを更新するかや更新は
	 * getParamArray()で行う
	 * 
	 * 返し値 
	 * boolean = true / false (更新する/しない)
	 ******************************************/
	public boolean isParamUpdateStep() {
		// This class never assigns rewWidth, so with its initial 0 every step counts as an update
		// step.
		if(rewWidth == 0){
			return true;
		}

		return false;
	}

	/*******************************************
	 * printParam
	 * 全てのパラメータを標準出力する
	 ******************************************/
	public void printParam() {
		System.out.println("discountRate "+discountRate);
		System.out.println("learningRate "+learningRate);
		System.out.println("learningRateP "+learningRateP);
		System.out.println("gibbsBeta "+gibbsBeta);
		System.out.println();
		// Adds the V entry count to the P entry count divided by 20; state grids {10, 1} and
		// action grids {5, 1} print 10 + 50/20 = 12.5.
		System.out.println("Total size : "
				+(numOfState[0]*numOfState[1]
						+ numOfState[0]*numOfState[1]*numOfAction[0]*numOfAction[1]/20.0));

	}

	/*******************************************
	 * getParamArray
	 * paramLogを作る前準備として、パラメータ更新が必要
	 * な場合に必要なパラメータを返す
	 * 
	 * 返し値
	 * double[][] = [パラメータ番号][パラメータの値]
	 * Param_[alpha, alphap, beta, gamma, ?, ...]
	 * ※ -1ならそのパラメータは更新されていない
	 ******************************************/
	public double[][] getParamArray() {
		/*
		 * [0][0] = alpha
		 * [1][0] = alphap
		 * [2][0] = beta
		 * [3][0] = gamma
		 * [i][1]~...[i][z] = 固有のメタパラメータ
		 */

		// logParamのアップデート
			for(int i = 0;i < logParam.length;i++){
				// Each row is cleared and its first column marked -1 (not updated); the four lines
				// below then overwrite column 0 of every row in the order alpha, alphaP, beta,
				// gamma, so only columns 1 and 2 keep 0.
				Arrays.fill(logParam[i], 0d);
				logParam[i][0] = -1d;
			}

			logParam[0][0] = learningRate;
			logParam[1][0] = learningRateP;
			logParam[2][0] = gibbsBeta;
			logParam[3][0] = discountRate;

		return logParam;
	}
	
	/*******************************************
	 * getMetaParamArray
	 * metaParamLogを作る前準備として、メタパラメータ値
	 * 更新が必要な場合に必要な値を返す
	 * 
	 * 返し値
	 * double[] = [metaParam][値]
	 * 
	 ******************************************/
	public double[] getMetaParamArray() {

		// logMetaParamのアップデート
			Arrays.fill(logMetaParam, 0d);

		// All six entries are 0, since this learner fills in no meta-parameter values.
		return logMetaParam;		
	}
	


	/*******************************************
	 * getParamLog
	 * パラメータ値のログを作り出す
	 * 
	 ******************************************/
	public String getParamLog() {
		String str;

		// With the default values this yields "alpha 0.1 alphaP 0.02 beta 3.3 gamma 0.9".
		str  = "alpha " + learningRate;
		str += " " + "alphaP " + learningRateP;
		str += " " + "beta " + gibbsBeta;
		str += " " + "gamma " + discountRate;

		return str;		

	}
	
	
	/*******************************************
	 * getMetaParamLog
	 * メタパラメータのログを作り出す
	 * 
	 * 返し値
	 * メタパラメータがないので空文字列
	 * 
	 ******************************************/
	public String getMetaParamLog() {
		String str = "";

		return str;
	}
	

	/*******************************************
	 * getPreRewardLog
	 * 行動・状態・報酬のログを作り出す
	 ******************************************/
	public String getPreRewardLog(){
		// Logを残す文字列の成形
		String str = "";
		// Builds one line per observed dimension from the raw state, the action stored through
		// setAction (index clamped by getAction) and the single reward, then drops the trailing
		// newline. observeDim must be at least 1, because an empty string would make substring(0,
		// -1) throw.
		for(int i = 0;i < observeDim;i++){
			str += "a" + getAction(i) + " -> s" + getState(i) + " " + getReward() + "\n";
		}
		return str.substring(0,str.length()-1);
	}
	
	/*******************************************
	 * getRewardLog
	 * 行動・状態・報酬のログを作り出す
	 ******************************************/
	public String getRewardLog(){
		// Logを残す文字列の成形
		String str = "";
		// Builds the same text as getPreRewardLog.
		for(int i = 0;i < observeDim;i++){
			str += "a" + getAction(i) + " -> s" + getState(i) + " " + getReward() + "\n";
		}
		return str.substring(0,str.length()-1);
	}

	/*******************************************
	 * returnAlgorithm
	 * 使用しているアルゴリズム名を返す
	 ******************************************/
	public String returnAlgorithm() {
		return ALGORITHM;
	}
	
	/*******************************************
	 * returnProposal
	 * 提案法の名前を返す
	 ******************************************/
	public String returnProposal() {
		return PROPOSAL;
	}

}

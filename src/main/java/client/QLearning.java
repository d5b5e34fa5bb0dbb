/*
 * Implements a tabular Q-learning agent over a discretized state grid and action grid that are
 * each two-dimensional, using the grid sizes, previous and current state, and calcAction inherited
 * from ClientBase. selectAction draws an action by softmax (Gibbs) selection over the Q values of
 * the current state. reinforce then applies a one-step TD update to the entry for the previous
 * state and that last drawn action. The table starts either from gaussian noise or from a save
 * file in the format writeSaveParam writes: % header lines, optional prevState/currState lines, a
 * marker line, then one value per line in i,j,k,l nesting order.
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

public class QLearning extends ClientBase {
/////////////////////////////////////////////////////////////////////////////
///////////////////////// 以下をアルゴリズム名と差し替える /////////////////////
/////////////////////////////////////////////////////////////////////////////
	// ●アルゴリズム名。
	//   基本的にクラス名と同じにする。変更する場合は
	//   クライアント実行時引数の -save と -load でも同じ値に設定する。
	static final String ALGORITHM = "QLearning";

	// ●提案手法名
	//   従来手法は Normal とする。
	static final String PROPOSAL = "Normal";

	// ●ファイルの読み込み先
	static final String PROPERTIES_FILE = "./properties/QLearning.properties";

/////////////////////////////////////////////////////////////////////////////


	/**
	 * QLearningが使用する変数
	 * */
	double [][][][] qTable;

	/** 割引率 */
	double discountRate;
	/** 学習率 */
	double learningRate;
	/** ソフトマックス選択におけるパラメータ */
	double gibbsBeta;

	/** パラメータ更新ステップ幅 */
	int stepWidth;

	/** 自ら報酬分散を記憶する変数 */
	double rewWidth;

	/** 内部用変数 */
	static int [] stateGrid;
	static int [] actGrid;
	/**
	 * Index pair of the best action found by maxQ; it is kept between calls, so each search starts
	 * from the previous winner.
	 */
	int maxq1;
	int maxq2;


	//最大報酬控える数
	static final int UPDATE_N_MAX = 150;
	/**
	 * Upper and lower bounds for the value returned by controlUpdateStepWidth; the constructor
	 * sets them to 150 and 50.
	 */
	double nMax;
	double nMin;

	/**
	 * Buffers reused by getParamArray and getMetaParamArray, which return these same instances on
	 * every call, so earlier results are overwritten.
	 */
	double[][] logParam;
	double[] logMetaParam;

	/**
	 * コンストラクタ
	 *
	 * @param    stateDims    入力信号グリッド
	 * @param    actionDims   出力信号グリッド
	 */
	public QLearning(int [] stateDims, int [] actionDims) {

		// 親クラスのコンストラクタを呼ぶ．必ず最初に呼ぶこと．
		super(stateDims, actionDims);

		/** 変数の初期化*/
		discountRate = 0.9;
		learningRate = 0.1;
		gibbsBeta = 3.3;
		stepWidth = 100;
		rewWidth = 0.0;
		maxq1 = 0;
		maxq2 = 0;

		// 制御報酬分散の最大、最小値
		nMax = UPDATE_N_MAX;
		nMin = 50;

		logParam = new double[4][3];
		logMetaParam = new double[6];

		// 各Grid設定
		initialize(stateDims, actionDims);

	}// end of コンストラクタ(1)

	/**
	 * コンストラクタ．パラメータを指定ファイルから読み込む
	 */
	public QLearning(String propFile, int [] stateDims, int [] actionDims) {
		// The delegated constructor sets defaults and allocates the table first; readProperties
		// then replaces only the four keys it reads.
		this(stateDims, actionDims); //最初に自分のコンストラクタを呼ぶ.
		readProperties(propFile);
	}

	/**
	 * 状態グリッドと行動グリッドを指定して各空間の初期化
	 */
	public void initialize(int [] stateDims, int [] actionDims) {

		// 親クラスの同名の関数を呼ぶ
		super.initialize(stateDims, actionDims);

		/** Q値テーブルの確保*/
		qTable = new double[numOfState[0]][numOfState[1]][numOfAction[0]]
							 [numOfAction[1]]; // Numofstate : 離散化状態グリッドの定義数で決まる
	}// end of initialize()

	/**
	 * QLearning用のパラメータをファイルから読み込む
	 */
	public void readProperties(String fname) {
		Properties class_properties = new Properties();

		// On an IOException the trace is printed and any parameters not yet assigned keep their
		// defaults; a missing key gives null, which Double.parseDouble rejects with an unchecked
		// exception that is not caught here.
		try (FileInputStream in = new FileInputStream(new File(fname))) {
			class_properties.load(in);

			/** 割引率 */
			discountRate = Double.parseDouble(
							class_properties.getProperty("discount_rate"));

			/** 学習率 */
			learningRate = Double.parseDouble(
							class_properties.getProperty("learning_rate"));

			/** ソフトマックス選択係数 */
			gibbsBeta = Double.parseDouble(
							class_properties.getProperty("gibbs_beta"));

			/** パラメータ更新ステップ幅 */
			stepWidth = Integer.parseInt(
							class_properties.getProperty("step_width"));
			// A negative value falls back to 100 here, while setUpdateStepWidth clamps negatives
			// to 0.
			if (stepWidth < 0) stepWidth = 100;


		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}// end of readProperties()


	/**
	 * saveファイルを指定しなかった場合にランダムなパラメータをセットする.
	 */
	public void readSaveParam() {
		// Used when no save file is given; fills every entry through gaussian with arguments 0 and
		// 0.00001, in the same order the save format uses.
		for (int i = 0; i < numOfState[0]; i++)
			for (int j = 0; j < numOfState[1]; j++)
				for (int k = 0; k < numOfAction[0]; k++)
					for (int l = 0; l < numOfAction[1]; l++)
						qTable[i][j][k][l] = gaussian(0, 0.00001);
	}

	/**
	 * saveファイルからqTableの値を読み込む.
	 * このクラスに依存する書式なので、このクラス用のreadSaveParamを記述.
	 */
	public void readSaveParam(String fname, int [][] dim) {
		try (BufferedReader br = new BufferedReader(new FileReader(fname))) {
			String line;
			StringTokenizer st;
			boolean ready=false;

			while ( (line=br.readLine()) !=null) {
				st = new StringTokenizer(line);
				// The marker line itself begins with %, so it must be tested before the comment
				// skip below or the header loop would never stop at it.
				if (line.equals("%%%%% Q-table params %%%%%")) break;
				if (!st.hasMoreTokens() || line.startsWith("%")) continue; // empty line or comment line

				String param = st.nextToken();

				// 状態grid初期化
				if (param.equals("prevState")){
					if(st.hasMoreTokens()){
						// The number is parsed as a Double and truncated by intValue, so "12.0"
						// gives 12; that one value is copied into every observed dimension.
						Double i = Double.valueOf(st.nextToken());
						for(int j=0; j<observeDim; j++) prevState[j] = i.intValue();
						ready = true;
					}
					continue;
				}
				// 状態grid初期化
				else if (param.equals("currState")){
					if(st.hasMoreTokens()){
						Double i = Double.valueOf(st.nextToken());
						setState(i);
						for(int j=0; j<observeDim; j++) currState[j] = i.intValue();
						ready = true;
					}
				}
			}//...................................................... readline()

			// dim receives the previous state in row 0 and the current state in row 1, and stays
			// untouched if the file had neither line.
			if(ready){
				for(int j=0; j<observeDim; j++){
					dim[0][j] = prevState[j];
					dim[1][j] = currState[j];
				}
			}

			if (ClientBase.DEBUG_FLAG){
				System.out.println();
				System.out.println("パラメータファイル入力のチェック");
				System.out.println();
			}

			// Values are read back in exactly the nesting order writeSaveParam writes them, and
			// Double.valueOf accepts the leading space that each written line carries.
			for (int i=0; i<numOfState[0]; i++)
				for (int j=0; j<numOfState[1]; j++)
					for (int k=0; k<numOfAction[0]; k++)
						for (int l=0; l<numOfAction[1]; l++) {
							String text = br.readLine();
							qTable[i][j][k][l] = Double.valueOf(text);
						}// for(l) のかっこ

		} catch (IOException ioe) {
			ioe.printStackTrace();
			// Any read failure ends the whole program rather than leaving a partly loaded table.
			System.exit(-1); //エラーが発生したら，以下で止めちゃる．
		}

	}// end of readSaveParam()


	/**
	 * qTableの値を記入したテキストファイル(以降saveファイル)を書き出す.
	 */
	public void writeSaveParam(String fname) {
		try {
			PrintStream pw = new PrintStream(new
									FileOutputStream(fname));

			// These header lines start with %, so readSaveParam skips them; only the first state
			// and action grid sizes are recorded.
			pw.println("% state_grid " + numOfState[0]
						+ " act_grid " + numOfAction[0]);
			pw.println("% discount_rate " + discountRate);
			pw.println("% learning_rate " + learningRate);
			pw.println("% gibbs_beta " + gibbsBeta);
			if(SAVE_LAST_STATE){
				pw.println("prevState " + getPrevState());
				pw.println("currState " + getCurrState());
			}
			pw.println("%%%%% Q-table params %%%%%");

			for (int i=0; i<numOfState[0]; i++)
				for (int j=0; j<numOfState[1]; j++)
					for (int k=0; k<numOfAction[0]; k++)
						for (int l=0; l<numOfAction[1]; l++) {
							pw.println(" " + qTable[i][j][k][l]);
						}// end of for(l)

			// PrintStream does not throw IOException itself; the catch receives a failure to open
			// the file, rethrown unchecked.
			pw.close();

		} catch (IOException ioe) {
			throw new UncheckedIOException(ioe);
		}

	}// end of writeSaveParam()


	/**
	 * 行動を選択し，その action_no 番目の出力値を返す
	 */
	public double selectAction(int action_no) {

		// Each call performs a fresh random draw and overwrites calcAction, so components taken
		// from separate calls can come from different selections.
		double [] act_vec = selectAction(); // 行動出力信号を計算

		return act_vec[action_no];
	}


	/**
	 * 状態ベクトル s_vec における行動を Q 値に基づく確率に従って選択する．
	 * 行動を確率分布に従って決める「制御信号計算部」の例．
	 */
	public double [] selectAction() {

		double rsum = 0.0;
		double psum = 0.0;
		double [] res_act = new double[actionDim]; // 行動を格納する配列
		Arrays.fill(res_act, 0.0);

		// ソフトマックス選択の分母を計算
		for (int i=0; i<numOfAction[0]; i++) {
			for (int j=0; j<numOfAction[1]; j++) {
				// The denominator is the sum of exp(beta*Q) over all actions of the current state;
				// clamping to MAX_VALUE keeps the later division finite. With four actions all at
				// Q=0, rsum is 4 and each action has probability 0.25.
				rsum += Math.exp(gibbsBeta * qTable[currState[0]][currState[1]][i][j]);
				if(rsum == Double.POSITIVE_INFINITY) rsum = Double.MAX_VALUE; // 値のオーバーフローを防ぐ
			}
		}

		// 各行動が選択される確率を累積し，乱数を超えた行動を選ぶ
		double rand = Math.random();
		select:
		for (int i=0; i<numOfAction[0]; i++) {
			for (int j=0; j<numOfAction[1]; j++) {
				psum += Math.exp(gibbsBeta * qTable[currState[0]][currState[1]][i][j]) / rsum;
				if(rsum == Double.POSITIVE_INFINITY) rsum = Double.MAX_VALUE; // 値のオーバーフローを防ぐ
				if (psum > rand) {
					calcAction[0] = i;	// currAction[axI]を更新, 追加
					calcAction[1] = j;
					break select;
				}
			}
		}

		//calcAction[]を実際の値に変換
		for(int k=0; k<actionDim; k++)
			res_act[k] = (int)( calcAction[k] * ((actionRangeMax[k]+1.0)/numOfAction[k]) );

		return res_act;
	}



	/**
	 * 得られた瞬間報酬に基づいて評価部（値関数）の学習とパラメータ更新を行う
	 */
	public void reinforce(double rewSig) {
		// Q値テーブルの更新

		maxQ(currState[0], currState[1]);
		double tdErr = rewSig + discountRate * qTable[currState[0]][currState[1]]
							[maxq1][maxq2] - qTable[prevState[0]][prevState[1]]
							[calcAction[0]][calcAction[1]];
		qTable[prevState[0]][prevState[1]][calcAction[0]][calcAction[1]]
			+= learningRate * tdErr;
	}


	/**
	 * 制御信号計算部の分散値を渡す
	 */
	public void rewDevide(double reward){
		// The reward goes to rewArr only while FORCE_NOT_CONTROL_N is false.
		if (!FORCE_NOT_CONTROL_N) rewArr.inTern(reward);
	}


	/**
	 * metaLearningは行わない
	 */
	public void metaLearning(){}



	/**
	 * Q値テーブルの中での最大Q値を検出する
	 */
	void maxQ(int sidx1, int sidx2) {
		// Because the candidate is compared against the pair left by the previous search, ties
		// keep that earlier pair rather than the first index.
		for (int i=0; i<numOfAction[0]; i++) {
			for(int j=0; j<numOfAction[1]; j++){
				if (qTable[sidx1][sidx2][i][j] > qTable[sidx1][sidx2][maxq1][maxq2]) {
					maxq1=i;
					maxq2=j;
				}
			}
		}
	}

	/**
	 * パラメータ更新ステップ幅を設定(0以上の任意の整数)
	 */
	public void setUpdateStepWidth(int ssw) {
		if(ssw < 0) ssw = 0;
		stepWidth = ssw;
	}

	public int getUpdateStepWidth() {
		return stepWidth;
	}

	/**
	 * 割引率gammaを設定（0以上の任意の実数）
	 */
	public void setDiscountRate(double dcr) {
		// Only a lower bound of 0 is enforced; values above 1 are accepted.
		discountRate = Math.max(dcr, 0.0);
	}

	public double getDiscountRate() {
		return discountRate;
	}

	/**
	 * 学習率alphaを設定（0以上の任意の実数）
	 */
	public void setLearningRate(double lnr) {
		learningRate = Math.max(lnr, 0.0);
	}

	public double getLearningRate() {
		return learningRate;
	}

	/**
	 * 学習率beta(外部学習率)を設定
	 */
	public void setLearningRateP(double lrp){};

	public double getLearningRateP() { return 0;};

	/**
	 * ギブズ（ソフトマックス）選択係数を設定（0以上の任意の実数）
	 */
	public void setGibbsBeta(double gb) {
		gibbsBeta = Math.max(gb, 0.0);
	}

	/**
	 * ギブズ（ソフトマックス）選択係数を取得
	 */
	public double getGibbsBeta() {
		return gibbsBeta;
	}

	/**
	 * パラメータの更新を受理可能なステップなら true を返す
	 */
	public boolean isParamUpdateStep() {
		// Nothing in this class changes rewWidth from its initial 0.0, so this returns true.
		return (rewWidth == 0.0);
	}

	/////////////////////////// 平均報酬をもとに制御し安定化 ///////////

	/**
	 * ステップ幅の最大値をセット
	 */
	void setNMax(double max){
		nMax = max;
	}

	/**
	 * 各ステップ幅をセット
	 * ステップ幅は、報酬分散が大きい場合は小さく、
	 * 報酬分散が小さい場合は大きくするような制御を行う
	 */
	int controlUpdateStepWidth(double mean, double dev){

		double x,z;//z:増減率
		int res = 0;
		x = Math.abs(mean);

		// The mode is fixed at 3, so only that branch of the switch runs.
		int mode = 3;

		// 単調減少s字状曲線
		if(dev != 0){
			switch(mode){
				// 1:f(x) = (nMax-nMin)(-x/dev) + nMax
				case 1:
					res = (int)Math.round( (nMax-nMin)*(-x / dev) +  nMax );
					break;

				// 2:f(x) = (nMax-nMin)/[1+exp{s(x-dev/2)}]+nMin
				case 2:
					z = 1;
					res = (int)((nMax-nMin)/(1+Math.exp(z*(x-dev/2)))+nMin+0.5) ;
					break;

				// 3:f(x) = min{max{(avg+-log(|dev/x-1|)(nMax-nMin)/12,nMin),nMax}
				case 3:
					double avg = (nMax+nMin)/2;
					//   xが0、または、dev以上の場合の処理
					if(Math.abs(x) <= 0){
						res = (int)nMax;
						break;
					}else if(Math.abs(x) >= dev){
						res = (int)nMin;
						break;
					}
					// With nMax 150 and nMin 50, avg is 100; for dev 10 and x 2, log(4)*100/12 is
					// about 11.55, giving 112, while x 5 gives log(1)=0 and thus 100. The result
					// is clamped to [nMin, nMax].
					res = (int)Math.round(Math.min( Math.max( Math.log(Math.abs(dev/x-1))*(nMax-nMin)/12 + avg, nMin), nMax ));
					break;

				// 4:f(x) = (nMax-nMin)/2*(log(1-x/dev)/zeta +2-exp{zeta((x+0.6)/dev-1}) + nMin
				case 4:
					double zeta = 5;
					if((-x+1)/dev != -1 || (x+0.6)/dev != 1)
						res = (int)Math.round((Math.log((-x+1)/dev+1)/zeta + 2 - Math.exp(zeta*((x+0.6)/dev-1)))*(nMax - nMin)/2 + nMin);
					else res = (int)Math.round(nMin);
					break;

				// 5:f(x) = (nMax-nMin)*exp(-x/2) + nMin
				case 5:
					if(Math.abs(x) >= dev){
						res = (int)nMin;
						break;
					}
					res = (int)Math.round((nMax-nMin)*Math.exp(-x/2) + nMin);
					break;


				default:
					res = stepWidth;
			}
		}else{
			// A zero deviation yields the smallest step width.
			res = (int)Math.round(nMin);
		}

		return res;
	}


	///////////////////////////////////////////////
	//// SaveFormattable で実装,追加した関数 /////////
	//////////////////////////////////////////////

	/**
	 * コンソールに各パラメータを表示する関数
	 */
	public void printParam(){
		System.out.println("discountRate " + discountRate);
		System.out.println("learningRate " + learningRate);
		System.out.println("gibbsBeta " + gibbsBeta);
		System.out.println();
		System.out.println("Total size : " + (numOfState[0]*numOfState[1]*numOfAction[0]*numOfAction[1])/20.0);
	}

	/**
	 * 学習パラメータをlogファイルにも記録できるように配列に変換する.
	 * @return 各手法に依存する形で次元を拡張可能.
	 */
	public double[][] getParamArray(){
		// Each row is cleared and marked -1 in column 0; rows 0, 2 and 3 are then overwritten, so
		// row 1 stays [-1, 0, 0].
		for(int i=0; i<logParam.length;i++){
			Arrays.fill(logParam[i], 0);
			logParam[i][0] = -1;
		}

		// [0]:学習率
		logParam[0][0] = learningRate;
		// [2]:ギブズのベータ
		logParam[2][0] = gibbsBeta;
		// [3]:割引率
		logParam[3][0] = discountRate;

		return logParam;
	}

	/**
	 * メタレベル学習はないので、0で埋めた配列を返す
	 */
	public double[] getMetaParamArray(){
		Arrays.fill(logMetaParam, 0);
		return logMetaParam;
	}

	/**
	 * 学習パラメータ値(action.logに付記する)
	 */
	public String getParamLog(){
		String res = "alpha " + learningRate + " " +
			"beta " + gibbsBeta + " " +
			"gamma " + discountRate;
		return res;
	}

	/**
	 * メタレベル学習パラメータ値(cont.logに付記する)
	 */
	public String getMetaParamLog(){
		String res = "";
		return res;
	}

	/**
	 * 前状態と行動、その際の受け取った報酬を書き出す
	 */
	public String getPreRewardLog(){
		String res = "";
		// Each line reads "a<action> -> s<state> <reward>"; the final newline is cut off, which
		// requires observeDim of at least 1.
		for(int stNum=0; stNum<observeDim; stNum++){
			res += "a" + getAction(stNum) + " -> s" + getState(stNum) + " " + getReward()
				+"\n";
		}
		res = res.substring(0, res.length() - 1);
		return res;
	}

	/**
	 * 前状態と行動、その際の受け取った報酬を書き出す
	 */
	public String getRewardLog(){
		String res = "";
		// Produces the same text as getPreRewardLog.
		for(int stNum=0; stNum<observeDim; stNum++){
			res += "a" + getAction(stNum) + " -> s" + getState(stNum) + " " + getReward()
						+"\n";
		}
		res = res.substring(0, res.length() - 1);
		return res;
	}

	/*
	* アルゴリズム名取得
	*/
	public String returnAlgorithm(){
		return ALGORITHM;
	}

	/*
	* アルゴリズム提案手法名取得
	* 提案手法ごとに差し替える
	*/
	public String returnProposal(){
		return PROPOSAL;
	}


}// end of QLearning クラス

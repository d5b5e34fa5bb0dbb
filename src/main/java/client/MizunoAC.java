/*
 * Actor-critic learner whose learning rates, discount and Gibbs temperature are scaled by four
 * meta weights that metaLearning recomputes from the trend of the average reward. selectAction
 * draws a two-dimensional action from a softmax over the P-table row of currState and stores it in
 * calcAction. reinforce then updates the P and V entries of prevState with a TD error. rewDevide
 * averages rewards over stepWidth calls before it runs metaLearning. readSaveParam and
 * writeSaveParam share a text format: key/value meta lines, a separator line, then the V table and
 * P table with one value per line.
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

public class MizunoAC extends ActorCritic{	
	// 定数
	final static String PROPOSAL = "Mizuno";
	final static String PROPERTIES_FILE = "./properties/"+ PROPOSAL +"AC.properties";

	/**
	 * Meta-weight constants: slide is PER_MAX_REW times the best average reward, and each
	 * MAX_WEIGHT_* is how far its weight can rise above 1 as pParam falls far below zero.
	 */
	final static double PER_MAX_REW = 0.6;
	final static double MAX_WEIGHT_ALPHA = 2.0;
	final static double MAX_WEIGHT_ALPHA_P = 4.0;
	final static double MAX_WEIGHT_GAMMA = 1.0;
	final static double MAX_WEIGHT_BETA = 1.0;

	// 変数
	double pWeightAlpha = 1.0;		// メタα
	double pWeightAlphaP = 1.0;		// メタαp
	double pWeightBeta = 1.0;		// メタβ
	double pWeightGamma = 1.0;		// メタγ
	int co = 0;						// 学習ステップ数カウンタ（ログ出力用）
	double rewLog = 0.0;			// 平均値算出用ログ
	double prevRew = 0.0;			// 前回の平均報酬
	double currRew = 0.0;			// 最新の平均報酬
	/**
	 * pParam sums the changes in average reward and is kept at or below zero; prepParam is its
	 * value before the latest update, maxRew is the highest average seen, and slide is the scale
	 * of the sigmoid in metaLearning.
	 */
	double pParam = 0.0;
	double prepParam = 0.0;
	double maxRew = 0.0;
	double slide = 1.0;

	/**
	 * コンストラクタ
	 */
	public MizunoAC(int[] stateGrid, int[] actionGrid) {
		super(stateGrid, actionGrid);
	}

	/**
	 * コンストラクタ (properties 任意指定)
	 */
	public MizunoAC(String paramFile, int[] stateGrid, int[] actionGrid) {
		super(paramFile, stateGrid, actionGrid);
	}

	//************************
	// プロトコルメソッド群  ここから
	//************************
	/**
	 * パラメータ復帰
	 * super.運用パラメータの読み書き メソッドをオーバライド
	 * @param filePath 読み取るファイルのパス
	 * @param states 前回・現在の状態の格納先
	 */
	public void readSaveParam(String filePath, int[][] states) {
		// ファイル読み込み＆パラメータの復帰
		try (BufferedReader br =  new BufferedReader( new FileReader (filePath))) {
			String str;
			boolean stateFlag = false;
			while ( (str = br.readLine ()) != null){
				StringTokenizer st = new StringTokenizer(str);
				// 区切り行まで読み進める（以降はV/Pテーブルのデータ）
				if (str.equals ("%%%%% V/P-table params %%%%%")){
					break;
				}else if (st.hasMoreTokens() && !str.startsWith ("%")){ //空文字列またはコメント文字
					String tokenStr = st.nextToken();
					if (tokenStr.equals("prevRew")){
						String sStr = null;
						if (st.hasMoreTokens()){
							sStr = st.nextToken();
							prevRew = Double.valueOf ( sStr ).doubleValue();
						}
					} else if (tokenStr.equals("currRew")){
						String sStr = null;
						if (st.hasMoreTokens()){
							sStr = st.nextToken();
							currRew = Double.valueOf ( sStr ).doubleValue();
						}
					} else if (tokenStr.equals("pParam")){
						String sStr = null;
						if (st.hasMoreTokens()) {
							sStr = st.nextToken();
							pParam = Double.valueOf ( sStr ).doubleValue();
						}
					} else if (tokenStr.equals("maxRew")){
						String sStr = null;
						if (st.hasMoreTokens()) {
							sStr = st.nextToken();
							maxRew = Double.valueOf ( sStr ).doubleValue();
						}
					} else if (tokenStr.equals("prevState")){
						String sStr = null;
						if (st.hasMoreTokens()){
							sStr = st.nextToken();
							Double sDouble = Double.valueOf( sStr );
							// A single value is copied into every dimension of prevState,
							// truncated to int.
							for (int i = 0; i < observeDim; i++)
								prevState[i] = sDouble.intValue();
							stateFlag = true;
						}
					} else if (tokenStr.equals("currState")){
						String sStr = null;
						if (st.hasMoreTokens()){
							sStr = st.nextToken();
							Double sDouble = Double.valueOf( sStr );
							// setState receives the raw value, then every dimension of currState
							// gets it truncated to int.
							setState(sDouble.doubleValue());
							for (int i = 0; i < observeDim; i++)
								currState[i] = sDouble.intValue();
							stateFlag = true;
						}
					}
				}
			}
			// states is filled only when a prevState or currState line was present.
			if (stateFlag == true)
				for (int i = 0; i < observeDim; i++){
					states[0][i] = prevState[i];
					states[1][i] = currState[i];
				}
			if( ClientBase.DEBUG_FLAG ){
				System.out.println( );
				System.out.println( "パラメータファイル入力のチェック" );
				System.out.println( "prevRew " + prevRew + " currRew " + currRew );
				System.out.println( "pParam " + pParam + " maxRew " + maxRew );
			}
			// Vテーブル内のデータ
			for (int i = 0; i < numOfState[0]; i++) {
				for (int k = 0; k < numOfState[1]; k++) {
					str = br.readLine ();
					vTable[i][k] = Double.valueOf ( str ).doubleValue();
				}
			}
			// Pテーブル内のデータ
			for (int i = 0; i < numOfState[0]; i++) {
				for (int k = 0; k < numOfState[1]; k++) {
					for (int j = 0; j < numOfAction[0]; j++) {
						for (int l = 0; l < numOfAction[1]; l++) {
							str = br.readLine ();
							pTable[i][k][j][l] = Double.valueOf ( str ).doubleValue();
						}
					}
				}
			}
		} catch(IOException e){
			// Any read failure ends the process with status -1.
			e.printStackTrace();
			System.exit( -1 );
		}
	}

	/**
	 * パラメータ操作
	 * super.運用パラメータの読み書き メソッドをオーバライド
	 * @param filePath 書き出すファイルのパス
	 */
	public void writeSaveParam( String filePath ){
		try{
			PrintStream ps  =  new PrintStream( new FileOutputStream( filePath ));
			// Header lines start with '%' so readSaveParam skips them; only the key lines below
			// are restored.
			ps.println( "% state_grid "+ numOfState[0] +" act_grid "+ numOfAction[0] );
			ps.println( "% discountRate "+ discountRate );
			ps.println( "% learningRate "+ learningRate );
			ps.println( "% learningRateP "+ learningRateP );
			ps.println( "% gibbsBeta "+ gibbsBeta );
			// メタ学習パラメータ
			ps.println( "prevRew " + prevRew );
			ps.println( "currRew " + currRew );
			ps.println( "pParam " + pParam );
			ps.println( "maxRew " + maxRew );
			// State lines are written only when SAVE_LAST_STATE is set; without them readSaveParam
			// leaves its states argument untouched.
			if ( ClientBase.SAVE_LAST_STATE ){
				ps.println( "prevState "+ getPrevState() );
				ps.println( "currState "+ getCurrState() );
			}
			// V,Pテーブル参照
			ps.println( "%%%%% V/P-table params %%%%%" );
			for( int i=0; i<numOfState[0]; i++ )
				for( int j=0; j<numOfState[1]; j++ )
					ps.println( " "+ vTable[i][j] );
			
			for( int i=0; i<numOfState[0]; i++ )
				for( int j=0; j<numOfState[1]; j++ )
					for( int k=0; k<numOfAction[0]; k++ )
						for( int l=0; l<numOfAction[1]; l++ )
							ps.println( " "+ pTable[i][j][k][l] );
			ps.close( );
		} catch ( IOException e ) {
			// Opening the file can fail with FileNotFoundException, which is rethrown unchecked.
			throw new UncheckedIOException(e);
		}	
	}

	//************************
	// プロトコルメソッド群  ここまで
	//************************

	//************************
	//***** 強化法 ここから *******
	//************************
	/**
	 * 行動選択メソッド (単一要素) super.選択メソッド をオーバライド
	 * @param actionIndex 行動の次元
	 * @return 選択された行動(の次元)
	 */
	public double selectAction( int actionIndex ){
		// Each call makes a full new random draw, so asking for index 0 and then index 1 in two
		// calls may combine dimensions of two different actions.
		return selectAction()[actionIndex];
	}
	
	/**
	 * 行動選択メソッド (全要素) super.選択メソッド をオーバライド
	 * @return 選択された行動セット
	 */
	public double[] selectAction(){
		double probabilityProd = 0.0;		// 確率累積値
		double probabilitySum = 0.0;	
		double[] actionSet = new double[actionDim];

		Arrays.fill( actionSet, 0.0 );
		// 正規化定数を算出
		for( int j = 0; j < numOfAction[0]; j++ )
			for( int k = 0; k < numOfAction[1]; k++ )
				probabilitySum += Math.exp( pTable[currState[0]][currState[1]][j][k] * ( gibbsBeta * pWeightBeta ));
		//確率に従って行動選択
		double randomNum = Math.random( );
		// Walks the cells in the same order, adding each probability
		// exp(p*gibbsBeta*pWeightBeta)/sum until the running total passes randomNum; with
		// probabilities 0.2, 0.5, 0.3 and randomNum 0.6 the second cell is chosen. If rounding
		// keeps the total below randomNum, calcAction keeps its previous value.
		for( int j =0; j < numOfAction[0]; j++ )
			for( int k =0; k < numOfAction[1]; k++ ){
				probabilityProd += Math.exp( pTable[currState[0]][currState[1]][j][k] * ( gibbsBeta * pWeightBeta )) / probabilitySum ;
				if( probabilityProd > randomNum ){
					calcAction[0] = j;
					calcAction[1] = k;
					// Setting j to its bound together with break leaves both loops.
					j = numOfAction[0];
					break;
				}
			}
		//行動の格納
		for ( int i = 0; i < actionDim; i++ )
			actionSet[i] = (int)( calcAction[i] * (( actionRangeMax[i] + 1.0 ) / numOfAction[i]));
		return actionSet;
	}


	/**
	 * 強化法 superのメソッド(reinforce) をオーバライド
	 */
	public void reinforce( double reward ){
		//TD誤差を計算
		double tdError = reward + ( discountRate / pWeightGamma ) * vTable[currState[0]][currState[1]] -  vTable[prevState[0]][prevState[1]];
		//TD誤差を元にPテーブルの更新
		pTable[prevState[0]][prevState[1]][ calcAction[0]][calcAction[1]] += learningRateP * pWeightAlphaP * tdError;
		//TD誤差を元にVテーブルの更新
		vTable[prevState[0]][prevState[1]] +=  learningRate * pWeightAlpha * tdError;
	}

	/**
	 * 強化法 superのメソッド(rewDevide)をオーバライド
	 */
	public void rewDevide( double reward ){
		// Every stepWidth calls the summed reward becomes an average: with stepWidth 100 and a
		// total of 40, currRew becomes 0.4, the old currRew moves to prevRew, and metaLearning
		// runs.
		rewLog += reward;
		rewWidth += 1.0;
		if ( rewWidth >= stepWidth ){
			if ( ClientBase.DEBUG_FLAG ){
				// co advances only while DEBUG_FLAG is on, as it feeds just this message.
				co += stepWidth;
				System.out.println( "" );
				System.out.println( "["+ co+ "step] " + "Total reward " + rewLog +" " + "Normalize " + rewLog / stepWidth );
			}
			prevRew = currRew;
			currRew = rewLog / stepWidth;
			metaLearning();
			// Resets the window so the next average covers only new rewards.
			rewLog = 0;
			rewWidth = 0;
		}
	}

	/**
	 * メタラーニング (変数変化)
	 */
	public void metaLearning( ){
		// When the previous update raised pParam, prevRew is zeroed so this update adds the full
		// currRew rather than the change.
		if ( prepParam < pParam )
			prevRew = 0.0;
		prepParam = pParam;
		pParam += ( currRew - prevRew);
		// The clamp at zero means improving rewards bring the weights back close to 1 but never
		// lower.
		if ( pParam > 0 )
			pParam = 0;
		if ( maxRew < currRew )
			maxRew = currRew;
		// slide is 0 when maxRew is 0, which would divide by zero in the sigmoid, so 1.0 is used
		// then.
		slide = PER_MAX_REW * maxRew;
		if ( slide == 0.0)
			slide = 1.0;

		// Each weight is a falling sigmoid of pParam: at pParam 0 the exponent is 6 and alpha is
		// about 1+2/404 ≈ 1.005, at pParam = -slide it is 1+2/2 = 2, and far below it nears 1+MAX.
		// The alpha weights scale the learning rates, beta multiplies gibbsBeta and gamma divides
		// discountRate.
		pWeightAlpha = 1 + MAX_WEIGHT_ALPHA / ( 1 + Math.exp( 6 / slide * ( pParam + slide )));
		pWeightAlphaP = 1 + MAX_WEIGHT_ALPHA_P / ( 1 + Math.exp( 6 / slide * ( pParam + slide )));
		pWeightBeta = 1 + MAX_WEIGHT_BETA / ( 1 + Math.exp( 6 / slide * ( pParam + slide )));
		pWeightGamma = 1 + MAX_WEIGHT_GAMMA / ( 1 + Math.exp( 6 / slide * ( pParam + slide )));
		if ( ClientBase.DEBUG_FLAG ){
			System.out.println( "pParam " + pParam +"  slide "+ slide );
			System.out.println( "learningRate " + learningRate +"learningRateP " + learningRateP +"  discountRate " + discountRate +"  gibbsBeta " + gibbsBeta );
			System.out.println( "α " + pWeightAlpha +"αp " + pWeightAlphaP +"  γ " + pWeightGamma +"  β " + pWeightBeta );
		}
	}
	//************************
	//***** 強化法 ここまで *******
	//************************

	//************************
	//****** ログ出力 ここから ******
	//************************
	/**
	 * 変数の中身をチェックするメソッド
	 */
	public void printParam( ){
		System.out.println( "prevRew " + prevRew + " currRew " + currRew );
		System.out.println( "pParam " + pParam );
		System.out.println( "maxRew " + maxRew );
		System.out.println( "updateN " + stepWidth );
		// Prints the meta values first, then the inherited parameters.
		super.printParam( );
	}

	public String getParamLog( ){
		return "alpha  "+ pWeightAlpha +" alphaP  "+ pWeightAlphaP +" beta  "+ pWeightBeta +" gamma  "+ pWeightGamma;
	}
	/**
	 * メタ学習指標 logParamReturn の代入部
	 */
	public double[][] getParamArray( ){
		// The superclass fills logParam first; only column 0 of rows 0 to 3 is then replaced with
		// the meta weights.
		super.getParamArray( );
		logParam[0][0] = pWeightAlpha;
		logParam[1][0] = pWeightAlphaP;
		logParam[2][0] = pWeightBeta;
		logParam[3][0] = pWeightGamma;
		return logParam;
	}
	/**
	 * メタ変数の出力様式
	 */
	public String getMetaParamLog() {
		// Fields appear in the same order getMetaParamArray stores them.
		return pParam +" "+ prevRew +" "+ currRew +" "+ maxRew +" "+ stepWidth;
	}
	/**
	 * メタ変数の代入/出力様式
	 */
	public double[] getMetaParamArray( ){
		// Indices 0 to 4 overwrite what the superclass stored there.
		super.getMetaParamArray();
		logMetaParam[0] = pParam;
		logMetaParam[1] = prevRew;
		logMetaParam[2] = currRew;
		logMetaParam[3] = maxRew;
		logMetaParam[4] = stepWidth;
		return logMetaParam;
	}
	/**
	 * 報酬獲得直前のs-aログ (スペース区切り)
	 */	
	public String getPreRewardLog( ){
		// Builds one 'a<action> -> s<state> <reward>' line per observed dimension and drops the
		// final newline; observeDim must be at least 1, otherwise substring gets -1 and throws.
		String returnStr = "";
		for (int i=0; i<observeDim; i++)
			// a -> s rew \n
			returnStr += "a"+ getAction(i) +" -> s"+ getState(i) +" "+ getReward() +"\n";
		return returnStr.substring(0, returnStr.length()-1);	//末尾の改行を削除
	}
	/**
	 * 報酬獲得時のログ (スペース区切り)
	 */	
	public String getRewardLog( ){
		// Produces text in exactly the same format as getPreRewardLog, with the same
		// trailing-newline removal.
		String returnStr = "";
		for (int i=0; i<observeDim; i++)
			// a -> s rew \n
			returnStr += "a"+ getAction(i) +" -> s"+ getState(i) +" "+ getReward() +"\n";
		return returnStr.substring(0, returnStr.length()-1);	//末尾の改行を削除
	}

	/**
	 * 提案手法名の返還
	 */
	public String returnProposal( ){
		return PROPOSAL;
	}
	//************************
	//****** ログ出力 ここまで ******
	//************************

}

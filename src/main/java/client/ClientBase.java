/*
 * Holds the shared machinery of grid-based learners: initialize turns per-dimension grid counts
 * into value ranges and table sizes for at most two state and two action dimensions, and setters
 * let the caller store the raw state, action and reward each step. evaluateCurrentState shifts the
 * current grid state into prevState and maps the raw state to a new grid index, which subclasses
 * use to address their tables. It also provides a Box-Muller Gaussian generator, an FFT-based
 * estimate of the reward cycle over a 512-entry cycle array, and a monitor-based sleep.
 */
package client;

import misc.CycleArray;
import misc.FFT;

/***************************************************
 * abstract class
 * AIクライアント
 * 強化学習の継承のベースとなるクラス
 * 状態解析と評価テーブルの保有を行う行動決定部分
 * ※報酬を得てから次の報酬を得るまでのステップを一回分とし、ステップ間の処理を同期して行う
 * 
 * 条件
 * 0 ≦ 状態 < state_grid
 * 0 ≦ 行動 < act_grid
 *
 *
 * ■■■■■ extends させる TODO list ■■■■■
 * 〇使用していないprotected変数・メソッドの削除
 * 
 ***************************************************/
abstract class ClientBase{

    /*=====基本設定値==========================================*/

	// デバッグ用フラグ
    final static boolean DEBUG_FLAG = false;
    
	// 最後の状態を保存するかのフラグ
    final static boolean SAVE_LAST_STATE = false;

    /*********************************************************/
    /* 操作量の範囲制限を行うか
     * true  = しない（はじめから全域）
     * false = する（範囲制限する）
     * ※ control_nは範囲制限するという意味
     */
	final static boolean FORCE_NOT_CONTROL_N = true;

    // 報酬収束と有限値判定の閾値/********************/
    final static int CHECK_SAME_VALUE_CYCLE = 20;
    final static int CHECK_UPDATE_MAX_REW = 5;
    
    // 同じ報酬の閾値
    final static double SAME_SUM_REW_RANGE = 0.01;
    // 和の最大値に対する振幅閾値
    final static double MAX_R_THRESHOLD_PER = 0.1;

    // パラメータηの自動調整を開始するステップ数（仕様上もう使用していない）
    final static int UPDATE_N_THRESHOLD = 256;

    // 報酬周期を計算する時用の係数 = 行動範囲×係数（報酬配列の大きさ）
    final static int REWARD_CYCLE_COEFFICIENT = 30;
    
	// 各次元の状態・行動のグリッド数
	static int[] stateGrid;
	/**
	 * These grids are static, so every instance shares the arrays from the latest initialize call;
	 * creating a second learner replaces them for the first.
	 */
	static int[] actGrid;

	// 操作制限用の前制御ありの処理用フラグ
	boolean controlNFlag = false;
	
	/*****************************************************************/


	/*=====変数定義==========================================*/
	// 次元数
	int observeDim;
	int actionDim;
	
	// 各状態の最小値・最大値・ステップ幅
	double[] stateRangeMin;
	double[] stateRangeMax;
	double[] stateRangeStep;
	
    // 現在の状態
	double[] state;

    // 次の制御量の最小値、最大値、ステップ幅
	double[] actionRangeMin;
	double[] actionRangeMax;
	double[] actionRangeStep;
	double[] action;
	
    // 報酬を記録しておく
    double reward;

    // 各次元の状態数
    int numOfState[];
    // 各次元の行動数
    int numOfAction[];

    //observe
	int[] prevState = {0,0};
	/**
	 * prevState, currState and calcAction have two slots, matching the two-dimensional table
	 * limit; initialize does not resize them.
	 */
	int[] currState = {0,0};
    //行動
	int[] calcAction = {0,0};
	//操作量の現在値
	double[] normalAction = {0,0};

	/*****************************************************************/

    // FFT用オブジェクト
	FFT fft;
    // 報酬配列用のサイクル配列
    CycleArray rewArr;
    // 周期計算用のFFT用の閾値
    int thresholdFFT;

	/*****************************************************************/
	//ガウシアン計算用の変数
	double t;
	double u;
	/**
	 * t and u hold one Box-Muller draw between calls, and sw tells gaussian whether the sine half
	 * of that draw is still pending.
	 */
	boolean sw = false;
	
	
	// コンストラクタ(Properties指定なし)
	ClientBase(int[] stateGrid, int[] actGrid){
		// パラメータの初期化
	    initialize(stateGrid, actGrid);
	}

	// コンストラクタ(Properties指定あり)
	ClientBase(String propertiesFile, int[] stateGrid, int[] actGrid){
		// initialize is overridable and called from the constructor, so a subclass override runs
		// before the subclass's own field initializers.
		this(stateGrid, actGrid);
		
		// プロパティファイルからパラメータを読み込む
		readProperties(propertiesFile);

	}
	
	// グリッド数から上限下限値をセットする関数
	public void initialize(int[] stateGrid, int[] actGrid){
		
		// 次元数の調整,現在値の配列を確保する
		observeDim = stateGrid.length;
		actionDim = actGrid.length;
		
		// グリッド数を保存
		ClientBase.stateGrid = stateGrid;
		// The arrays are stored by reference, so later changes by the caller show up here.
		ClientBase.actGrid = actGrid;
		
	    // 状態の取得
		stateRangeMin  = new double[observeDim];
		stateRangeMax  = new double[observeDim];
		stateRangeStep = new double[observeDim];
		state          = new double[observeDim];
		for(int i = 0;i < observeDim;i++){
			stateRangeMin[i] = 0;
			
			// With a grid of 1 the range is still 0 to 1, and evaluateCurrentState divides by
			// (1+1)/1 = 2, so raw values below 2 give index 0.
			if(ClientBase.stateGrid[i] < 2){
				// グリッド数が2未満なら最大値を1に設定
				stateRangeMax[i] = 1;
				stateRangeStep[i] = 0;
			}else{
				// それ以外だったら、その値を設定する
				stateRangeMax[i] = ClientBase.stateGrid[i]-1;
				stateRangeStep[i] = 1;
			}
		}
		
		// 操作量の取得
		actionRangeMin  = new double[actionDim];
		actionRangeMax  = new double[actionDim];
		actionRangeStep = new double[actionDim];
		action          = new double[actionDim];
		for(int i = 0;i < actionDim;i++){
			actionRangeMin[i] = 0;
			
			if(ClientBase.actGrid[i] < 2){
				// グリッド数が2未満なら最大値を1に設定
				actionRangeMax[i] = 1;
				actionRangeStep[i] = 0;
			}else{
				// それ以外だったら、その値を設定する
				actionRangeMax[i] = ClientBase.actGrid[i]-1;
				actionRangeStep[i] = 1;
			}
		}
	    
		// 状態数・行動数の設定（最大2次元）
		numOfState = new int[2];
		// Unused dimensions default to 1, so tables can always be addressed with two indices.
		numOfState[0] = 1;
		numOfState[1] = 1;
		for(int i = 0;i < observeDim;i++){
			// Each used dimension takes its own grid, so {10} gives {10, 1} and {10, 20} gives
			// {10, 20}. More than two dimensions overflow this array.
			numOfState[i] = ClientBase.stateGrid[i];
		}

		numOfAction = new int[2];
		numOfAction[0] = 1;
		numOfAction[1] = 1;
		for(int i = 0;i < actionDim;i++){
			numOfAction[i] = ClientBase.actGrid[i];
		}
		
		// 周期計算用のFFT用オブジェクトとサイクル配列の生成
        fft = new FFT();
        // Holds 512 reward samples, the window size that calcRewCycle divides by to get the
        // period.
        rewArr = new CycleArray(512);
        // FFTの閾値
		thresholdFFT = 60;
	}
	
	public int getActionDimension(){
		return actionDim;
	}
	
	
	// プロパティからパラメータをセットする関数
	abstract void readProperties(String propertiesFile);
	
	/*******************************************
	 * selectAction
	 * 
	 * 行動を選択する
	 * 
	 * パラメータ:
	 * 	int              index
	 * 	決定する操作量の行動次元数
	 * 
	 ******************************************/
	abstract double selectAction(int index);
	
	
	/*******************************************
	 * selectAction
	 * 
	 * 行動を選択する
	 * 
	 * パラメータ:
	 * 	なし
	 * 
	 * Pテーブルの場合は配列の番号が若い順が行動次元の次元数に対応する．
	 * 
	 ******************************************/
	abstract double[] selectAction();
	
	
	/*******************************************
	 * reinforce
	 * 強化学習による状態評価テーブルの更新を行う
	 * 
	 * パラメータ:
	 * 	double reward
	 * 	報酬
	 * 
	 ******************************************/
	abstract void reinforce(double reward);
	
	/*******************************************
	 * evaluateCurrentState
	 * 得られた状態を
	 * テーブル範囲に合わせて定義し直す関数
	 ******************************************/
	public void evaluateCurrentState(){
		// 現在の状態を保存
        for(int i = 0;i < observeDim;i++){
        	// 直前の状態は今までの状態
        	prevState[i] = currState[i];
        	// The old index is saved first, so prevState and currState always span one call. With
        	// grid 10, a raw value of 3.7 gives index 3. The raw state must lie in [0, max+1) for
        	// the index to stay inside the table.
        	currState[i] = (int)(state[i]/((stateRangeMax[i]+1.0)/numOfState[i]));
        }
	}

	/*******************************************
	 * gaussian
	 * ボックス＝ミュラー法で正規乱数を生成する
	 * 
	 * double mu = 平均
	 * double kappa = 標準偏差
	 ******************************************/
	double gaussian(double mu, double kappa){
		double w;
		if(sw == false){
			sw = true;
			// 1 - random lies in (0, 1], so the log never sees 0. This call returns the cosine
			// sample, and the next call returns the sine sample from the same t and u.
			t = Math.sqrt(-2.0 * Math.log(1.0 - Math.random()));
			u = 2.0 * Math.PI * Math.random();
			w = mu + kappa * t * Math.cos(u);
		}else{
			sw = false;
			w = mu + kappa * t * Math.sin(u);
		}
		return w;
	}


	// ゲッタ
	public double getState(int index){
		// Out-of-range indices are clamped: -1 reads dimension 0, and any index at or beyond
		// observeDim reads the last one.
		if(index < 0)index = 0;
		if(observeDim <= index)index = observeDim-1;
		return state[index];
	}

	// ゲッタ
	public double[] getState(){
		return state;
	}

	// ゲッタ
	public double getAction(int index){
		// Same clamping against actionDim, reading normalAction as set through setAction.
		if(index < 0)index = 0;
		if(actionDim <= index)index = actionDim-1;
		return normalAction[index];
	}

	// ゲッタ
	public double[] getAction(){
		return normalAction;
	}

	// ゲッタ
	public double getReward(){
		return reward;
	}

	// ゲッタ
	public double getPrevState(){
		int ret = 0;
		
		for(int i = 0;i < observeDim;i++){
			// The loop leaves ret at the last dimension's value, so prevState {4, 2} with two
			// dimensions returns 2.0, and zero dimensions return 0.
			ret = prevState[i];
		}
		
		return ret;
	}

	// ゲッタ
	public double getCurrState(){
		int ret = 0;
		
		for(int i = 0;i < observeDim;i++){
			ret = currState[i];
		}
		
		return ret;
	}

	
	// セッタ
	public void setState(int num, double state){
		this.state[num] = state;
	}
	public void setState(double state){
		for(int i = 0;i < observeDim;i++){
			this.state[i] = state;
		}
	}
	public void setState(double[] state){
		// Keeps the caller's array itself, so later changes to it change the state, and its length
		// replaces the one initialize allocated.
		this.state = state;
	}

	// セッタ
	public void setAction(int num, double action){
		normalAction[num] = action;
	}
	public void setAction(double action){
		for(int i = 0;i < actionDim;i++){
			normalAction[i] = action;
		}
	}
	public void setAction(double[] action){
		normalAction = action;
	}

	// セッタ
	public void setReward(double reward){
	    this.reward = reward;
	}

	
    /*****************************************************
     * calcRewCycle
     * 報酬の周期を計算するメソッド
     * return val = 計算された周期(求まらなければ-1)
     * 
     *****************************************************/
    double calcRewCycle(){
        int i;

        // パワースペクトルの最大値
        double maxPower = 0;
        // 計算したパワーを代入
        double power;
        // フーリエ係数を代入
        double[] a;
        double[] b;
        int index_max = 1;
        double[] real_parts = new double[512];
        double[] imaginary_parts = new double[512];
        

        // 報酬配列からフーリエ級数計算
        fft.setData(rewArr.returnArray(), 0);

        fft.doFFT();
        a = fft.getData(0);
        b = fft.getData(1);
        
        // Scans amplitudes upward from thresholdFFT+1 while they do not decrease and stops at the
        // first drop, so the peak is the top of the first rise above the threshold; a peak at 64
        // gives a period of 512/64 = 8.0.
        for(i=thresholdFFT+1;i<a.length;i++){
            // power は振幅スペクトル
            power = Math.sqrt(Math.pow(a[i],2)+Math.pow(b[i],2));
          if(power >= maxPower){
            	maxPower = power;
            	index_max = i;
            }else{
            	break;
            }
        }
        
        // maxPower stays 0 when no index is scanned or every scanned amplitude is 0, and then -1
        // signals that no cycle was found.
        if(maxPower == 0){
        	return -1;
        }else{
        	// ピークの周波数番号から周期を返す
        	return roundDecimal((double)512/index_max,1);
        }
    }


    /*****************************************************
     * double roundDecimal(double dbl, int i)
     * 値を指定した小数点以下の桁数に四捨五入して返す
     * [引数] double dbl =四捨五入したい値, 
     * int i = 残す小数点以下の桁数
     *****************************************************/
    double roundDecimal(double dbl, int i){
        double val = Math.pow(10.0, i);
        // For dbl 8.53 and i 1, 85.3 rounds to 85, and dividing by 10 gives 8.5.
        return Math.round(dbl * val) / val;
    }


    /*****************************************************
     * 指定したミリ秒だけ待機する
     *****************************************************/
	public synchronized void sleep(long msec){
		try{
			// wait needs the object's monitor, which synchronized provides. The wait can end early
			// on notify; after an interruption the stack trace is printed and the method returns
			// with the interrupt status cleared.
			wait(msec);
		}catch(InterruptedException e){
			e.printStackTrace();
		}
	}
}

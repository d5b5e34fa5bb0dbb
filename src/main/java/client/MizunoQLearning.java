/*
 * Q-learning agent over a two-dimensional state grid and a two-dimensional action grid. Its
 * learning rate, discount rate and Boltzmann inverse temperature are each scaled by a weight that
 * metaLearning recomputes from reward trends. Each step's reward goes into rewDevide, which sums
 * rewards over a window of stepWidth steps, averages them into currRew and calls metaLearning to
 * update the growth rate pParam, the best average maxRew and the three weights. selectAction and
 * reinforce read those weights, so the weights in effect change only at window boundaries.
 * writeSaveParam and readSaveParam store and restore the meta-parameters and the Q-table in one
 * shared text layout.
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

import misc.CycleArray;

public class MizunoQLearning extends QLearning {

    /* =========================================================================
     * Definition of constants 
     * =========================================================================
     */
    /** 提案手法名 */
    final static String PROPOSAL = "Mizuno";
    /** プロパティファイル名 */
    final static String PROPERTIES_FILE = "./properties/MizunoQLearning.properties";
    
    /** 報酬最大値の割合 */
    final static double PER_MAX_REW = 0.6;
    /** 重みの係数 */
    final static double MAX_WEIGHT_ALPHA = 9.0;
    /**
     * With these coefficients the gamma and beta weights stay between 1 and 2, while alpha's
     * coefficient of 9.0 lets its weight reach nearly 10.
     */
    final static double MAX_WEIGHT_GAMMA = 1.0;
    final static double MAX_WEIGHT_BETA  = 1.0;



    /* =========================================================================
     * Definition of variables 
     * =========================================================================
     */
    /** 重み付け学習率 */
    double pWeightAlpha;
    /** 重み付け逆温度 */
    double pWeightBeta;
    /** 重み付け割引率 */
    double pWeightGamma;
    /** 同じ最大値の更新回数 */
    CycleArray sameMaxRew;
    /** 最大値更新回数 */
    CycleArray updateMaxRew;

    /** 行動回数のログ用 */
    int co;
    /** 報酬の保存 */
    double rewLog;
    /** 前回の報酬 */
    double prevRew;
    /** 今回の報酬 */
    double currRew;
    /** 適応的な更新幅 */
    double adaptiveUpdateN;

    /** 成長率 */
    double pParam;
    /**
     * Holds pParam as it was before the last metaLearning increment; when pParam has risen since
     * then, metaLearning zeroes prevRew before the next increment.
     */
    double prepParam;
    /** 最大報酬値 */
    double maxRew;
    /** 重みの計算に使用*/
    double slide;


    /* =========================================================================
     * Definition of information functions 
     * =========================================================================
     */
    /** 変数の初期化を行う */
    private void initFields() {
        pWeightAlpha = 1.0;
        pWeightBeta  = 1.0;
        pWeightGamma = 1.0;

        co       = 0;
        rewLog   = 0.0;
        prevRew  = 0.0;
        currRew  = 0.0;

        // slide starts at 1.0 rather than 0, because metaLearning divides by it.
        pParam   = 0.0;
        prepParam= 0.0;
        maxRew   = 0.0;
        slide    = 1.0;
    }

    /** 初期化を行う
     * 変数の初期化に加えQテーブルの作り直しを行う
     * @param nstate 1次元の状態空間のグリッド数
     * @param naction 1次元の行動空間のグリッド数
     */
    public void initialize(int[] nstate, int[] naction) {
        super.initialize(nstate, naction);
        // Replaces the table with a fresh all-zero array, discarding learned values, but pParam,
        // maxRew and the reward history are left as they were.
        qTable = new double[numOfState[0]][numOfState[1]][numOfAction[0]][numOfAction[1]];

        pWeightAlpha = 1.0;
        pWeightBeta  = 1.0;
        pWeightGamma = 1.0;
    }


    /* =========================================================================
     * Definition of constructor 
     * =========================================================================
     */
    /**
     * @param nstate 状態空間のグリッド数
     * @param naction 行動空間のグリッド数
     */
    public MizunoQLearning(int[] nstate, int[] naction) {
        super(nstate, naction);
        initFields();

        // Ring buffers for metaLearning's maxRew check and rewDevide's step-width switch;
        // initFields does not touch them, so they must be built here.
        updateMaxRew = new CycleArray(CHECK_UPDATE_MAX_REW);
        sameMaxRew = new CycleArray(CHECK_SAME_VALUE_CYCLE);
    }

    public MizunoQLearning(String fileState, int[] nstate, int[] naction) {
        super(fileState, nstate, naction);
        initFields();

        updateMaxRew = new CycleArray(CHECK_UPDATE_MAX_REW);
        sameMaxRew = new CycleArray(CHECK_SAME_VALUE_CYCLE);
    }


    /* =========================================================================
     * Definition of IO functions 
     * =========================================================================
     */
    /** 保存されたパラメータ群を読み込む */
    public void readSaveParam(String fileName, int[][] state) {
       try (BufferedReader rin = new BufferedReader(new FileReader(fileName))) {
           int stateCheck = 0;
           String line;
            // 環境設定の読み込み
            while (( line = rin.readLine()) != null) {
               // Header lines are read until the Q-table marker, and lines starting with % are
               // skipped. The key/value pairs may come in any order, and unknown keys are ignored.
               StringTokenizer st = new StringTokenizer(line);
               // Qテーブル部以外
               if( line.equals("%%%%% Q-table params %%%%%") ) break;
               if( st.hasMoreTokens() && !line.startsWith("%") ){
                   String key = st.nextToken();
                   if(key.equals("prevRew")) if(st.hasMoreTokens() ) prevRew = Double.valueOf(st.nextToken()).doubleValue();
                   if(key.equals("currRew")) if(st.hasMoreTokens() ) currRew = Double.valueOf(st.nextToken()).doubleValue();
                   if(key.equals("pParam"))  if(st.hasMoreTokens() ) pParam  = Double.valueOf(st.nextToken()).doubleValue();
                   if(key.equals("maxRew"))  if(st.hasMoreTokens() ) maxRew  = Double.valueOf(st.nextToken()).doubleValue();
                   if(key.equals("prevState")) 
                   if(st.hasMoreTokens() ){
                       Double dInt = Double.valueOf(st.nextToken());
                       // Only one number follows prevState, so every observed dimension gets the
                       // same integer value.
                       for(int i=0; i<observeDim; i++) prevState[i] = dInt.intValue();
                       stateCheck = 1;
                   }
                   if(key.equals("currState")) 
                   if(st.hasMoreTokens() ){
                       Double dInt = Double.valueOf(st.nextToken());
                       setState(dInt.doubleValue());
                       for(int i=0; i<observeDim; i++) currState[i] = dInt.intValue();
                       stateCheck = 1;
                   }
               }
            }
            // 状態の設定
            if( stateCheck == 1){
                // The caller's state array is filled only if a prevState or currState line was
                // found; row 0 takes the previous state and row 1 the current one.
                for(int i=0; i<observeDim; i++){
                    state[0][i] = prevState[i];
                    state[1][i] = currState[i];
                }
            }

            // パラメータ設定のチェック
            if( ClientBase.DEBUG_FLAG ) {
                System.out.println();
                System.out.println("パラメータファイル入力のチェック");
                System.out.println("prevRew "+prevRew+" currRew "+currRew);
                System.out.println("pParam "+pParam);
                System.out.println("maxRew "+maxRew);
                System.out.println();
            }

            // Q値の読み込み
            for( int i=0; i<numOfState[0]; i++)
                for( int j=0; j<numOfState[1]; j++)
                    for( int k=0; k<numOfAction[0]; k++)
                        for( int l=0; l<numOfAction[1]; l++) {
                            // Values are read one per line in i, j, k, l order, the same nesting
                            // writeSaveParam uses. The leading space it writes is accepted by
                            // Double.valueOf. The file must hold at least one line per table cell
                            // after the marker.
                            line = rin.readLine();
                            qTable[i][j][k][l] = Double.valueOf(line).doubleValue();
                        }
        }catch(IOException e){
            e.printStackTrace();
            System.exit(-1);
        }
    }

    /** パラメータ群を保存する */
    public void writeSaveParam(String fileName) {
        try{
            // The pWeight values and the ring buffers are not written, so after a reload the
            // weights stay at their initial 1.0 until the next metaLearning call.
            PrintStream out = new PrintStream(new FileOutputStream(fileName));
            out.println("% state_grid "+numOfState[0]+" act_grid "+numOfAction[0]);
            out.println("% discount_rate "+discountRate);
            out.println("% learning_rate "+learningRate);
            out.println("% gibbs_beta "+gibbsBeta);
            // meta-params 
            out.println("prevRew "+prevRew);
            out.println("currRew "+currRew);
            out.println("pParam "+pParam);
            out.println("maxRew "+maxRew);
            // last state
            if( ClientBase.SAVE_LAST_STATE ){
                // previous state
                out.println("prevState "+getPrevState());
                // current state
                out.println("currState "+getCurrState());
            }

            // This marker ends the header for readSaveParam; the Q-values that follow must be
            // exactly one per line.
            out.println("%%%%% Q-table params %%%%%");
            
            // Qテーブルの保存
            for( int i=0; i<numOfState[0]; i++)
                for( int j=0; j<numOfState[1]; j++)
                    for( int k=0; k<numOfAction[0]; k++)
                        for( int l=0; l<numOfAction[1]; l++) {
                            out.println(" "+qTable[i][j][k][l]);
                        }
            
            out.close();
        }catch(IOException e){
            throw new UncheckedIOException(e);
        }
    }


    /* =========================================================================
     * Definition of main functions 
     * =========================================================================
     */

    /** ボルツマン選択 
     * @return 指定次元の選択された行動
     */
    public double selectAction(int nDim) {
        // Each call runs a full new Boltzmann draw. Asking for dimension 0 and then dimension 1 in
        // two calls samples twice, and calcAction keeps only the second draw.
        return selectAction()[nDim];
    }

    /** ボルツマン選択 
     * @return 選択された行動
     */
    public double[] selectAction() {
        double prob = 0.0;
        double sum  = 0.0;
        double[] action = new double[ actionDim ];
        Arrays.fill(action, 0.0);

        // 総和を計算
        for( int i=0; i<numOfAction[0]; i++)
            for( int j=0; j<numOfAction[1]; j++) {
                // Each Q-value is scaled by gibbsBeta times the beta weight, so a larger weight
                // makes the choice greedier. An overflowing sum is clamped to Double.MAX_VALUE so
                // the divisions below stay finite.
                sum = sum + Math.exp( qTable[currState[0]][currState[1]][i][j]*(gibbsBeta*pWeightBeta));
                if( sum == Double.POSITIVE_INFINITY ) sum = Double.MAX_VALUE;
            }

        // 行動選択をします。
        double random = Math.random();
        // Roulette selection: cumulative probabilities are added until they pass a uniform random
        // number. If rounding keeps the total below the draw, calcAction keeps its previous
        // indices.
        select:
        for( int i=0; i<numOfAction[0]; i++)
            for( int j=0; j<numOfAction[1]; j++) {
                prob = prob + (Math.exp(qTable[currState[0]][currState[1]][i][j]*(gibbsBeta*pWeightBeta)))/sum;
                    if( sum == Double.POSITIVE_INFINITY ) sum = Double.MAX_VALUE;
                
                if( prob > random ) {
                    calcAction[0] = i;
                    calcAction[1] = j;

                    break select;
                }
            }

        // Maps a grid index to an integer action. With actionRangeMax 99 and 10 cells, index 3
        // gives (int)(3 * 100/10) = 30.
        for( int i=0; i<actionDim; i++) action[i] = (int)( calcAction[i] * ((actionRangeMax[i]+1.0)/numOfAction[i]));

        return action;
    }

    public void reinforce(double rewardValue) {
        double tdError;
        
        // maxQ is called for the current state before maxq1 and maxq2 are read on the next line.
        maxQ(currState[0], currState[1]);
        // Dividing by pWeightGamma, which is at least 1, lowers the effective discount. With
        // discountRate 0.9 and weight 1.5, the bootstrap term is scaled by 0.6.
        tdError = rewardValue + (discountRate/pWeightGamma)*qTable[currState[0]][currState[1]][maxq1][maxq2] - qTable[prevState[0]][prevState[1]][calcAction[0]][calcAction[1]];
        qTable[prevState[0]][prevState[1]][calcAction[0]][calcAction[1]] += learningRate*pWeightAlpha * tdError;
    }
    
    public void rewDevide(double rewardValue) {
        super.rewDevide(rewardValue);

        // rewLog and rewWidth count only the current window; both are reset once the window
        // closes.
        rewLog += rewardValue;
        rewWidth = rewWidth + 1;
        
        // 更新幅に達したらメタ学習を行う
        if( rewWidth >= stepWidth ) {
            prevRew = currRew;
            // Window average: with stepWidth 50 and rewLog 25, currRew becomes 0.5, and the
            // previous average moves to prevRew.
            currRew = rewLog/stepWidth;
            
            // メタ学習の実行
            metaLearning();

            // Recording maxRew after each window lets the ring buffer detect a maxRew that has
            // stopped changing, which switches on step-width control.
            sameMaxRew.inTern( maxRew );

            // Once controlNFlag is set it is never cleared here, so control of the step width
            // stays on for every later window unless FORCE_NOT_CONTROL_N is set.
            if( !ClientBase.FORCE_NOT_CONTROL_N && (controlNFlag || sameMaxRew.isSameValue(true)) ){
                if( !controlNFlag ){
                    System.out.println("ControlN Start : "+co+" step.");

                    controlNFlag = true;
                }

                adaptiveUpdateN = calcRewCycle();
                // calcRewCycle returning -1 falls back to UPDATE_N_MAX; any other cycle length is
                // scaled by REWARD_CYCLE_COEFFICIENT.
                if( adaptiveUpdateN == -1 )
                    adaptiveUpdateN = UPDATE_N_MAX;
                else
                    adaptiveUpdateN *= REWARD_CYCLE_COEFFICIENT;
                setNMax( (int) Math.round( adaptiveUpdateN) );

                // 更新幅の制御
                stepWidth = controlUpdateStepWidth(pParam, maxRew);

                // 成長率が最大報酬の-0.1倍より大きい場合は適応的な更新幅を使う
                if( pParam > (-0.1 * maxRew) ) {
                    // The adaptive width replaces the controlled one while pParam is above -0.1
                    // times maxRew. With maxRew 10, a pParam of -0.5 uses the adaptive width, but
                    // -2 keeps controlUpdateStepWidth's value.
                    stepWidth = (int)Math.round(adaptiveUpdateN);
                }

            }

            // co is advanced before rewWidth is reset, so it totals the steps of all completed
            // windows, and the debug line can still divide by this window's width.
            co = co + (int)rewWidth;

            if( ClientBase.DEBUG_FLAG ) {
                System.out.println("");
                System.out.println( "["+co+"step (n:"+stepWidth+ ")] "
                        + "Total reward " + rewLog + " "
                        + "Normalize "+ (rewLog/rewWidth));
            }

            rewLog = 0.0;
            rewWidth = 0.0;
        }
    }

    /* =========================================================================
     * Definition of calc-functions 
     * =========================================================================
     */
    /** 重み付けの決定およびメタパラメータの更新を行う */
    public void metaLearning() {
        // メタパラメータの計算
        if( prepParam < pParam ) prevRew = 0.0;
        // The current value is saved first, so the next call can tell whether this increment
        // raised pParam.
        prepParam = pParam;
        // pParam accumulates changes between window averages and is capped at 0, so it measures
        // the total decline. From -2, with currRew 3 and prevRew 4, it becomes -3.
        pParam = pParam + (currRew - prevRew);
            if( pParam > 0.0 ) pParam = 0.0;

        // 報酬最大値の更新
        updateMaxRew.inTern( currRew );
        // maxRew can also be replaced by updateMaxRew.returnMaxData() when isSameValue passes with
        // tolerance maxRew*SAME_SUM_REW_RANGE and currRew exceeds maxRew*MAX_R_THRESHOLD_PER.
        if( maxRew < currRew )
            maxRew = currRew;
        
        if( updateMaxRew.isSameValue(true, maxRew*SAME_SUM_REW_RANGE ) 
            && currRew > maxRew*MAX_R_THRESHOLD_PER
            )
            maxRew = updateMaxRew.returnMaxData();

        // 重みの計算
        slide = PER_MAX_REW*maxRew;
        // A zero maxRew would make slide zero and the weight formulas divide by zero, so 1.0 is
        // used instead.
        if( slide == 0.0 ) slide = 1.0;
        // Logistic weight in pParam: each weight lies between 1 and 1 plus its coefficient. At
        // pParam 0 the exponent is 6, giving alpha about 1 + 9/404 ≈ 1.02. At pParam = -slide it
        // gives 1 + 9/2 = 5.5. As pParam falls further, it approaches 10.
        pWeightAlpha = 1.0 + MAX_WEIGHT_ALPHA / (1.0 + Math.exp( 6.0/slide* (pParam+slide) ) );
        pWeightGamma = 1.0 + MAX_WEIGHT_GAMMA / (1.0 + Math.exp( 6.0/slide* (pParam+slide) ) );
        pWeightBeta  = 1.0 + MAX_WEIGHT_BETA / (1.0 + Math.exp( 6.0/slide* (pParam+slide) ) );
        
        // デバッグ
        if(ClientBase.DEBUG_FLAG) {
            System.out.println("maxRew "+maxRew+" pParam "+pParam+"  slide "+slide);
            System.out.println("learningRate "+learningRate+"  discountRate "+discountRate+"  gibbsBeta "+gibbsBeta);
            System.out.println("α "+pWeightAlpha+"  γ "+pWeightGamma+"  β "+pWeightBeta);
        }
    }

    
    /* =========================================================================
     * Definition of set functions 
     * =========================================================================
     */
        /** 割引率(γ)のセット */ 
    public void setDiscountRate(double dRate) {
        discountRate = Math.max(dRate, 0.0);
    }
    
    public double getDiscountRate() {
        // Returns the effective discount used in reinforce, not the stored base; setDiscountRate
        // sets only the base.
        return discountRate/pWeightGamma;
    }

    /** 学習率(α)のセット */
    public void setLearningRate(double lRate) {
        learningRate = Math.max(lRate, 0.0);
    }

    public double getLearningRate() {
        // The effective learning rate, that is, the base rate times the alpha weight from the last
        // metaLearning call.
        return learningRate*pWeightAlpha;
    }

    public void setLearningRateP(double lRate) { 
    }

    /** 学習率(α+)のゲット */
    public double getLearningRateP() {
        // Always returns 0.0, and setLearningRateP stores nothing, so this learner keeps no
        // separate α+ value.
        return 0.0;
    }

    /** 逆温度(β)のセット */
    public void setGibbsBeta(double gBeta) {
        gibbsBeta = Math.max(gBeta, 0.0);
    }

    public double getGibbsBeta() {
        // The effective inverse temperature used in selectAction, not the stored base value.
        return gibbsBeta*pWeightBeta;
    }



    /* =========================================================================
     * Definition of debug functions 
     * =========================================================================
     */
    public void printParam() {
        System.out.println("prevRew "+prevRew+" currRew "+currRew);
        System.out.println("pParam "+pParam);
        System.out.println("maxRew "+maxRew);
        System.out.println("updateN "+stepWidth);

        super.printParam();
    }

    public String getParamLog() {
        return "alpha  "+pWeightAlpha+" "
            + "beta "+" "+pWeightBeta+" "
            + "gamma "+" "+pWeightGamma;
    }

    public double[][] getParamArray() {
        super.getParamArray();
        // Overwrites rows 0, 2 and 3 of the array filled by the superclass with the current
        // weights; row 1 keeps the superclass value.
        logParam[0][0] = pWeightAlpha;
        logParam[2][0] = pWeightBeta;
        logParam[3][0] = pWeightGamma;
        return logParam;
    }

    public String getMetaParamLog() {
        return  pParam + " " +
                prevRew   + " " +
                currRew   + " " +
                maxRew    + " " +
                stepWidth;
    }

    public double[] getMetaParamArray() {
        super.getMetaParamArray();
        // Slots 0 to 4 follow the same order as the fields in getMetaParamLog; slot 5 adds nMax.
        logMetaParam[0] = pParam;
        logMetaParam[1] = prevRew;
        logMetaParam[2] = currRew;
        logMetaParam[3] = maxRew;
        logMetaParam[4] = stepWidth;
        logMetaParam[5] = nMax;
        return logMetaParam;
    }

    public String returnProposal() {
        return PROPOSAL;
    }

    public String getPreRewardLog() {
        String rlog = "";

        for(int i=0; i<observeDim; i++)
            rlog += "a" + getAction(i) +
            " -> " + "s" + getState(i) +
            " " + getReward() + "\n";

        // Builds one line per observed dimension, each showing that dimension's action and state
        // with the same reward, then strips the final newline.
        return rlog.substring(0, rlog.length()-1);
    }

    public String getRewardLog() {
        String rlog = "";

        // observeDim must be at least 1, or substring gets a negative end.
        for(int i=0; i<observeDim; i++)
            rlog += "a" + getAction(i) +
            " -> " + "s" + getState(i) +
            " " + getReward() + "\n";

        return rlog.substring(0, rlog.length()-1);
    }

}

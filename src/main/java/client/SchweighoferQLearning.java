/*
 * A Q-learning agent over a two-dimensional state grid and a two-dimensional action grid. It picks
 * actions by Boltzmann (softmax) selection and tunes its own learning rate, discount rate and
 * inverse temperature by meta-learning, driven by two filtered reward averages. On each step,
 * reinforce applies a temporal-difference update to qTable, and rewDevide passes the reward
 * through a mid-term and a long-term filter. Every stepWidth steps, rewDevide records reward
 * maxima, runs metaLearning once, and may switch on adaptive control of the window width and N.
 * writeSaveParam and readSaveParam share one line format and one Q-table order, so the filters,
 * meta-parameters and Q-table survive a save and reload.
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

public class SchweighoferQLearning extends QLearning {
    /**
     * Returned by returnProposal.
     */
    static final String PROPOSAL = "Schweighofer";
    static final String PROPERTIES_FILE = "./properties/"+"SchweighoferQLearning"+".properties";

    static final boolean EQUIVALENCE_TAU_AND_N = true;

    /**
     * Base values in log space, mapped in metaLearning as discountRate = 1 - exp(-gamma),
     * learningRate = exp(alpha)/100 and gibbsBeta = exp(beta).
     */
    double gamma_b0,alpha_b0,beta_b0;
    /**
     * Random perturbations added to the bases for the current window; the next metaLearning call
     * also steps each base along its previous perturbation.
     */
    double sigma_g,sigma_a,sigma_b;

    /**
     * Receives maxMT at each window end; when isSameValue reports a repeat, adaptive N control
     * starts.
     */
    CycleArray sameMaxRew;
    /**
     * Receives rewMT at each window end as candidates for resetting maxMT.
     */
    CycleArray updateMaxRew;	//報酬最大値更新の判別用

    /**
     * Steps counted at window ends, rewWidth at a time; used only in messages.
     */
    int co;//時間計測
    /**
     * Time constants of the two reward filters; a larger value makes a filter follow its input
     * more slowly.
     */
    double tau1,tau2;
    /**
     * rewMT follows the reward and rewLT follows rewMT; their difference drives metaLearning.
     */
    double rewMT,rewLT;
    /**
     * Largest filter values seen at window ends.
     */
    double maxMT,maxLT;
    /**
     * Reward sum over the current window, cleared at each window end.
     */
    double rewLog;

//  Meta-Learning Coefficients
    double adaptiveUpdateN;
    /**
     * Gain applied to rewMT - rewLT in metaLearning.
     */
    double mu_d;
    double nu;
    /**
     * Base plus perturbation: the log values in use for the current window.
     */
    double gamma_b,alpha_b,beta_b;

    /**
     * Shared by both constructors, and run after super so that these defaults replace whatever the
     * superclass set.
     */
    private void initFields(){
    //      Coefficients
            gamma_b0  = Math.log(1/(1 - 0.9));
            // exp(ln 10)/100 gives a learningRate of 0.1.
            alpha_b0  = Math.log(10);
            // exp(ln(10/3)) gives a gibbsBeta of about 3.33.
            beta_b0   = Math.log(10.0/3);

            // With zero perturbations, the first metaLearning call leaves the bases unchanged,
            // because each base moves by deltaE times its previous sigma.
            sigma_g = sigma_a = sigma_b = 0;

            co = 0;
            // setUpdateStepWidth later ties both constants to the window width.
            tau1 = tau2 = 100;// 条件によって変える可能性
            rewMT = rewLT = 0;
            maxMT = maxLT = 0;
            rewLog = 0;

            mu_d = 0.2; nu = Math.sqrt(0.3);
        }

    public SchweighoferQLearning(int stateGrid[],int actionGrid[]){
        super(stateGrid,actionGrid);
        initFields();
        // Buffer sizes come from inherited constants.
        updateMaxRew = new CycleArray(CHECK_UPDATE_MAX_REW);
        sameMaxRew = new CycleArray(CHECK_SAME_VALUE_CYCLE);
    }

    public SchweighoferQLearning(String datafile,int stateGrid[],int actionGrid[]){
        // Same setup as the other constructor, except that the superclass is also given datafile.
        super(datafile,stateGrid,actionGrid);

        // Schweighoferクラスで使う変数を初期化
        initFields();
        updateMaxRew = new CycleArray(CHECK_UPDATE_MAX_REW);
        sameMaxRew = new CycleArray(CHECK_SAME_VALUE_CYCLE);
    }

//    ***********ロードセーブ系メソッド**************
    /*
     *読み込み
     */
    public void readSaveParam(String paramFileName,int states[][]){

        try(BufferedReader br = new BufferedReader(new FileReader(paramFileName))){
            String str;
            boolean init = false;

            // Header part: key-value lines up to the Q-table marker or end of file. A line whose
            // first token matches no key falls through and is ignored.
            for(;;){
                str = br.readLine();
                if(str == null)	break;

                StringTokenizer tokenizer = new StringTokenizer(str);
                // This check must come before the '%' skip below, because the marker itself starts
                // with '%'.
                if(str.equals("%%%%% Q-table params %%%%%"))
                    break;
                // Skips blank lines and the '%' info lines that writeSaveParam writes, so mu_d,
                // nu, tau1, tau2 and stepWidth are never restored.
                if(!tokenizer.hasMoreTokens() || str.startsWith("%"))
                    continue;
                String tokenStr;

                tokenStr = tokenizer.nextToken();

                if(tokenStr.equals("rewMT")){
                    // A key with no value leaves its field as it was.
                    if(tokenizer.hasMoreTokens()){
                        String Val = tokenizer.nextToken();
                        rewMT = Double.valueOf(Val).doubleValue();
                    }
                    continue;
                }
                if(tokenStr.equals("rewLT")){
                    if(tokenizer.hasMoreTokens()){
                        String Val = tokenizer.nextToken();
                        rewLT = Double.valueOf(Val).doubleValue();
                    }
                    continue;
                }

                if(tokenStr.equals("gamma_b0")){
                    if(tokenizer.hasMoreTokens()){
                        String Val = tokenizer.nextToken();
                        gamma_b0 = Double.valueOf(Val).doubleValue();
                    }
                    continue;
                }
                if(tokenStr.equals("alpha_b0")){
                    if(tokenizer.hasMoreTokens()){
                        String Val = tokenizer.nextToken();
                        alpha_b0 = Double.valueOf(Val).doubleValue();
                    }
                    continue;
                }
                if(tokenStr.equals("beta_b0")){
                    if(tokenizer.hasMoreTokens()){
                        String Val = tokenizer.nextToken();
                        beta_b0 = Double.valueOf(Val).doubleValue();
                    }
                    continue;
                }
                if(tokenStr.equals("sigma_g")){
                    if(tokenizer.hasMoreTokens()){
                        String Val = tokenizer.nextToken();
                        sigma_g = Double.valueOf(Val).doubleValue();
                    }
                    continue;
                }
                if(tokenStr.equals("sigma_a")){
                    if(tokenizer.hasMoreTokens()){
                        String Val = tokenizer.nextToken();
                        sigma_a = Double.valueOf(Val).doubleValue();
                    }
                    continue;
                }
                if(tokenStr.equals("sigma_b")){
                    if(tokenizer.hasMoreTokens()){
                        String Val = tokenizer.nextToken();
                        sigma_b = Double.valueOf(Val).doubleValue();
                    }
                    continue;
                }
                if(tokenStr.equals("discountRate")){
                    if(tokenizer.hasMoreTokens()){
                        String Val = tokenizer.nextToken();
                        discountRate = Double.valueOf(Val).doubleValue();
                    }
                    continue;
                }
                if(tokenStr.equals("learningRate")){
                    if(tokenizer.hasMoreTokens()){
                        String Val = tokenizer.nextToken();
                        learningRate = Double.valueOf(Val).doubleValue();
                    }
                    continue;
                }
                if(tokenStr.equals("gibbsBeta")){
                    if(tokenizer.hasMoreTokens()){
                        String Val = tokenizer.nextToken();
                        gibbsBeta = Double.valueOf(Val).doubleValue();
                    }
                    continue;
                }
                if(tokenStr.equals("prevState")){
                    if(tokenizer.hasMoreTokens()){
                        String Val = tokenizer.nextToken();
                        // One value is read, and its integer part is copied into every dimension
                        // of prevState.
                        Double dVal = Double.valueOf(Val);

                        for(int i = 0;i < observeDim;i++)
                            prevState[i] = dVal.intValue();

                        init = true;
                    }
                    continue;
                }
                if(tokenStr.equals("currState")){
                    if(tokenizer.hasMoreTokens()){
                        String Val = tokenizer.nextToken();
                        Double dVal = Double.valueOf(Val);

                        // setState receives the raw value, then every dimension of currState gets
                        // its integer part.
                        setState(dVal.doubleValue());
                        for(int i = 0;i < observeDim;i++)
                            currState[i] = dVal.intValue();

                        init = true;
                    }
                    continue;
                }
            }
            // init is true only if a state line carried a value; otherwise the caller's states
            // array is left as it was.
            if(init){
//          該当ファイルにstateが記録されている場合，外部で使うstatesを初期化
                for(int i = 0;i < observeDim;i++){
//                      don't change sequence
                        states[0][i] = prevState[i];
                        states[1][i] = currState[i];
                }
            }

            if(ClientBase.DEBUG_FLAG){
                System.out.println();
                System.out.println("パラメータファイル入力のチェック");
                System.out.println("rewMT " + rewMT + " rewLT " + rewLT);
                System.out.println("gamma_b0 " + gamma_b0 + " alpha_b0 " + alpha_b0 + " beta_b0 " + beta_b0);
                System.out.println("sigma_g " + sigma_g + " sigma_a " + sigma_a + " sigma_b " + sigma_b);
                System.out.println("discountRate " + discountRate);
                System.out.println("learningRate " + learningRate);
                System.out.println("gibbsBeta " + gibbsBeta);
                System.out.println();
            }

            // Q-table values follow the marker, one per line, in the same i,j,k,l nesting order
            // that writeSaveParam uses. Double.valueOf ignores the leading space on each line.
            for(int i = 0;i < numOfState[0];i++)
                for(int j = 0;j < numOfState[1];j++)
                    for(int k = 0;k < numOfAction[0];k++)
                        for(int l = 0;l < numOfAction[1];l++)
                            {
                                str = br.readLine();
                                qTable[i][j][k][l] = Double.valueOf(str).doubleValue();
                            }
        }
        catch(IOException e){
            e.printStackTrace();
            // Any read failure ends the process with status -1.
            System.exit(-1);
        }
    }

    /*
     *書き込み
     */
    public void writeSaveParam(String paramFileName){

        try{

            // A FileNotFoundException from opening the file is an IOException, so it is rethrown
            // as unchecked below.
            PrintStream qout = new PrintStream(new FileOutputStream(paramFileName));

            qout.println("% state_grid " + numOfState[0] + " act_grid " + numOfAction[0]);
            qout.println("% mu_d " + mu_d + " nu " + nu);
            qout.println("% tau1 " + tau1 + " tau2 " + tau2);
            qout.println("% step_width " + stepWidth);
            qout.println("rewMT " + rewMT);
            qout.println("rewLT " + rewLT);
            qout.println("gamma_b0 " + gamma_b0);
            qout.println("alpha_b0 " + alpha_b0);
            qout.println("beta_b0 " + beta_b0);
            qout.println("sigma_g " + sigma_g);
            qout.println("sigma_a " + sigma_a);
            qout.println("sigma_b " + sigma_b);
            qout.println("discountRate " + discountRate);
            qout.println("learningRate " + learningRate);
            qout.println("gibbsBeta " + gibbsBeta);

            // Without this flag no state lines are written, and readSaveParam then leaves the
            // caller's states untouched.
            if(ClientBase.SAVE_LAST_STATE){
                qout.println("prevState " + getPrevState());
                qout.println("currState " + getCurrState());
            }

            qout.println("%%%%% Q-table params %%%%%");
            for(int i = 0;i < numOfState[0];i++)
                for(int j = 0;j < numOfState[1];j++)
                    for(int k = 0;k < numOfAction[0];k++)
                        for(int l = 0;l < numOfAction[1];l++)
                            qout.println(" " + qTable[i][j][k][l]);

            qout.close();
        }
        catch(IOException e){
            throw new UncheckedIOException(e);
        }
    }

//    行動関数
    public double selectAction(int dim){
        // Each call reruns the whole selection and overwrites calcAction, so calling this once per
        // dimension makes an independent draw for each dimension.
        return selectAction()[dim];
    }

//  全次元の選択された行動を取得
    public double[] selectAction(){
        double PVal;		//選択確率の正規化用の総和
        double selectionProb;
        double[] actionVal = new double[actionDim];

        PVal = 0;
        selectionProb = 0;
        Arrays.fill(actionVal,0);

        for(int a = 0;a < numOfAction[0];a++)
            for(int b = 0;b < numOfAction[1];b++)
            {
                // Capping gibbsBeta*Q at 400 keeps each exp term finite (exp(400) is about 5e173);
                // the capped value is written back into qTable.
                if(gibbsBeta * qTable[currState[0]][currState[1]][a][b] > 400.0)
                    qTable[currState[0]][currState[1]][a][b] = 400.0 / gibbsBeta;

                // PVal ends as the sum of exp(gibbsBeta*Q) over every action pair at the current
                // state.
                PVal += Math.exp(gibbsBeta * qTable[currState[0]][currState[1]][a][b]);
            }


        //毎回異なる乱数
        double rand = Math.random();
        int a;
        // Roulette draw: probabilities are summed in the same a,b order until the sum passes rand.
        // Example: with two actions at 0.3 and 0.7 and rand = 0.5, the sum is 0.3 (not past rand),
        // then 1.0, so the second action is chosen.
        loop:{
        for(a = 0;a<numOfAction[0];a++)
            for(int b = 0;b<numOfAction[1];b++)
            {
                if(gibbsBeta * qTable[currState[0]][currState[1]][a][b] > 400.0)
                    qTable[currState[0]][currState[1]][a][b] = 400.0 / gibbsBeta;

                selectionProb += Math.exp(gibbsBeta*qTable[currState[0]][currState[1]][a][b] )/ PVal;

                // If rounding keeps the sum at or below rand, the loops finish without a break and
                // calcAction keeps its earlier values.
                if(selectionProb > rand){
                    calcAction[0] = a;
                    calcAction[1] = b;
                    break loop;
                }
            }
        }
        // a now indexes dimensions. Each grid index is scaled to the action range: with
        // actionRangeMax 99 and numOfAction 10, index 3 gives (int)(3*10.0) = 30.
        for(a = 0;a < actionDim;a++)
            actionVal[a] = (int)(calcAction[a] * ((actionRangeMax[a]+1.0)/numOfAction[a]));

        return (actionVal);
    }

//    学習部分
    public void reinforce(double reward){

        // maxQ runs on the current state before maxq1 and maxq2 are read for the bootstrap term.
        maxQ(currState[0],currState[1]);

        double deltaQ;
        // TD error: the reward, plus the discounted Q of action (maxq1, maxq2) at the new state,
        // minus the Q of the action taken at the previous state.
        deltaQ = reward + discountRate * qTable[currState[0]][currState[1]][maxq1][maxq2] - qTable[prevState[0]][prevState[1]][calcAction[0]][calcAction[1]];
        // Example: with learningRate 0.1, discountRate 0.9, reward 1, next Q 2 and old Q 1, deltaQ
        // = 1 + 1.8 - 1 = 1.8, and Q becomes 1.18.
        qTable[prevState[0]][prevState[1]][calcAction[0]][calcAction[1]] += learningRate * deltaQ;

        // Keeps gibbsBeta*Q at most 700, under the point near 709 where exp overflows a double.
        if(gibbsBeta * qTable[prevState[0]][prevState[1]][calcAction[0]][calcAction[1]] > 700.0)
            qTable[prevState[0]][prevState[1]][calcAction[0]][calcAction[1]] = 700.0/gibbsBeta;
    }

//    強化学習によるﾊﾟﾗﾒｰﾀ調整を行う部分
    public void rewDevide(double reward){

        super.rewDevide(reward);

        //フィルターによるNの自律的調整機構
        double deltaRewMT = (-rewMT + reward) / tau1;
        double deltaRewLT = (-rewLT + rewMT)  / tau2;

        rewMT += deltaRewMT;
        rewLT += deltaRewLT;
        rewLog += reward;

        // Counts steps in the current window; the block below runs once the count reaches
        // stepWidth.
        rewWidth++;

        if(rewWidth >= stepWidth){

            //最大値更新
            if(maxMT < rewMT)
                maxMT = rewMT;
            if(maxLT < rewLT)
                maxLT = rewLT;

            updateMaxRew.inTern(rewMT);//最大値記録候補入力
            // When both the updateMaxRew check and the MAX_R_THRESHOLD_PER check pass, maxMT is
            // reset from the stored candidates; otherwise it keeps the running maximum set above.
            if(updateMaxRew.isSameValue(true,maxMT * SAME_SUM_REW_RANGE) && rewMT > maxMT * MAX_R_THRESHOLD_PER)
                maxMT = updateMaxRew.returnMaxData();
            // Runs once per window, after the maxima are updated, using this window's rewMT and
            // rewLT.
            metaLearning();

            //制御Ｎ
            sameMaxRew.inTern(maxMT);
            // Once controlNFlag is true it stays true in this class, so control repeats every
            // window; FORCE_NOT_CONTROL_N blocks it entirely.
            if(!ClientBase.FORCE_NOT_CONTROL_N && (controlNFlag || sameMaxRew.isSameValue(true))){
                if(controlNFlag == false){
                    System.out.println("ControlN Start : "+ co +" step.");
                    controlNFlag = true;
                }

                //報酬の周期が求まらなければ既定値を使う
                if((adaptiveUpdateN = calcRewCycle())==-1){
                   adaptiveUpdateN = UPDATE_N_MAX;
                }
                else    adaptiveUpdateN *= REWARD_CYCLE_COEFFICIENT;

                // Rounded, so an adaptiveUpdateN of 12.6 gives an N_MAX of 13.
                setNMax((int)Math.round(adaptiveUpdateN));		//N_MAXを変更

                // stepWidth is assigned directly here, so tau1 and tau2 do not follow it as they
                // do in setUpdateStepWidth.
                stepWidth = controlUpdateStepWidth(rewMT - maxMT ,maxMT);

                //一定以上いいパフォーマンスを超えたら，Nを固定
                if((rewMT - maxMT) > maxMT * -0.1)
                    stepWidth = (int)Math.round(adaptiveUpdateN);
            }

            //経過ステップ数を加算
            co += (int)rewWidth;

            if(ClientBase.DEBUG_FLAG){
                System.out.println("");
                System.out.println("[" + co + "step] "+"Total reward " + rewLog +" " + "Normalize " + rewLog/rewWidth);
            }

            // Cleared last, after the debug line has used rewLog/rewWidth.
            rewLog = 0;
            rewWidth = 0;
        }

    }

//    メタ学習
    public void metaLearning(){
        // If rewMT is above rewLT, each base moves along its previous perturbation; if below, it
        // moves against it. Example: mu_d 0.2, rewMT 1.5 and rewLT 1 give deltaE 0.1, so sigma_a
        // 0.4 adds 0.04 to alpha_b0.
        double deltaE = mu_d *(rewMT - rewLT);
        gamma_b0 += deltaE * sigma_g;
        alpha_b0 += deltaE * sigma_a;
        beta_b0  += deltaE * sigma_b;

        // These bounds hold on the bases: base discount at least 0, base gibbsBeta at most 30,
        // base learningRate at most 1. Of the perturbed values below, only gamma_b is bounded.
        if(gamma_b0 < 0)	gamma_b0 = 0;
        if(beta_b0 > Math.log(30))	beta_b0 = Math.log(30);
        if(alpha_b0 > Math.log(100))	alpha_b0 = Math.log(100);

        // Drawn after the base step, so the next call steps the bases along these new values.
        sigma_g = gaussian(0,nu);
        sigma_a = gaussian(0,nu);
        sigma_b = gaussian(0,nu);

        gamma_b = gamma_b0 + sigma_g;
        alpha_b = alpha_b0 + sigma_a;
        beta_b  = beta_b0  + sigma_b;

        // Keeps discountRate = 1 - exp(-gamma_b) within [0, 1).
        if(gamma_b < 0)	gamma_b = 0;

        // Example: gamma_b = ln 10 gives a discountRate of 0.9.
        discountRate = 1 - 1/Math.exp(gamma_b);
        learningRate = Math.exp(alpha_b)/100.0;
        gibbsBeta = Math.exp(beta_b);


        if(ClientBase.DEBUG_FLAG){
            System.out.println("learningRate " + learningRate + "  discountRate " + discountRate + "  gibbsBeta " + gibbsBeta);
            // The bases mapped the same way, without perturbation.
            System.out.println("α " + Math.exp(alpha_b0)/100.0 + "  γ " + (1- 1/Math.exp(gamma_b0)) + "  β " + Math.exp(beta_b0));
        }
    }

    public void setUpdateStepWidth(int t){
        // Negative widths become 0. Both filter constants follow the width with a floor of 5: a
        // width of 3 gives 5, and a width of 50 gives 50.
        if(t < 0)	t = 0;
        stepWidth = t;

        if(stepWidth < 5.0)
        	tau1 = tau2 = 5.0;
        else    tau1 = tau2 = stepWidth;
    }

//    *********出力系メソッド***********
    public void printParam(){

        System.out.println("rewMT " + rewMT + " rewLT " + rewLT);
        System.out.println("gamma_b0 " + gamma_b0 + " alpha_b0 " + alpha_b0 + " beta_b0 " + beta_b0);
        System.out.println("sigma_g " + sigma_g + " sigma_a " + sigma_a + " sigma_b " + sigma_b);

        super.printParam();
    }

    /**
     * For each of alpha, beta and gamma: the value in use, the perturbed log value, then the base.
     */
    public String getParamLog(){ return ("alpha " + learningRate + " " + alpha_b + " " + alpha_b0 + " "
                                         + "beta " + gibbsBeta + " " + beta_b + " " + beta_b0 + " "
                                         + "gamma " + discountRate + " " + gamma_b + " " + gamma_b0 );}

    /**
     * super fills logParam first; only columns 1 and 2 of rows 0, 2 and 3 are overwritten here.
     */
    public double[][] getParamArray(){
        super.getParamArray();

        logParam[0][1] = alpha_b;
        logParam[0][2] = alpha_b0;

        // mu_d，nuは定数
        logParam[2][1] = beta_b;
        logParam[2][2] = beta_b0;

        logParam[3][1] = gamma_b;
        logParam[3][2] = gamma_b0;

        return logParam;
    }

    /**
     * Same order as indices 0 to 3 of getMetaParamArray.
     */
    public String getMetaParamLog(){ return ( "" + rewMT + " " + maxMT + " " + rewLT + " " + maxLT); }

    public double[] getMetaParamArray(){
        // super fills logMetaParam first; indices 0 to 5 are then overwritten.
        super.getMetaParamArray();
        logMetaParam[0] = rewMT;
        logMetaParam[1] = maxMT;
        logMetaParam[2] = rewLT;
        logMetaParam[3] = maxLT;
        logMetaParam[4] = stepWidth;
        logMetaParam[5] = nMax;

        return logMetaParam;
    }

//  報酬獲得時のログ
    public String getPreRewardLog(){
        String t = "";
        // One line per observation dimension; substring drops the final newline.
        for(int i = 0;i < observeDim;i++)
            t += "a" + getAction(i) + " -> s" + getState(i) + " " + getReward() + " " + rewMT + " " + rewLT + "\n";
        return t.substring(0,t.length()-1);
    }
    public String getRewardLog(){
        String t = "";
        // Builds the same text as getPreRewardLog.
        for(int i = 0;i < observeDim;i++)
            t += "a" + getAction(i) + " -> s" + getState(i) + " " + getReward() + " " + rewMT + " " + rewLT + "\n";
        return t.substring(0,t.length()-1);
    }

    public String returnProposal(){
        return PROPOSAL;
    }


}

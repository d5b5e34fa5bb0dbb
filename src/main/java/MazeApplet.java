/*
 * Runs an interactive Q-learning demo on a grid maze. init builds the Maze and QLearning objects,
 * sizes the board from the maze dimensions, and places buttons, menus and parameter scrollbars at
 * fixed pixel positions. The thread started by Start only calls repaint at the chosen interval.
 * paint itself takes one learning step through content whenever stopFlag is false, then redraws
 * the maze off-screen and copies it to the monitor area. The event handlers change the thread,
 * speed, emergency wall, maze type and learning parameters, and must keep cellSize, padding and
 * prevState matching the loaded maze.
 */
import client.QLearning;

import environment.Maze;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.Scrollbar;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Arrays;

/** 迷路環境でQ学習を行うアプレット
    @see	Maze
	@see	QLearning
**/

public class MazeApplet extends Applet
				implements ActionListener, ItemListener,
						   AdjustmentListener, Runnable, Serializable {
	//デバッグフラグ
	static final boolean DEBUG_FLAG = false;
	//ウィンドウのサイズ（幅×高さ）
	static int APPLET_WIDTH;
	/**
	 * Both sizes stay zero until init reads getSize, and the off-screen image is created from them
	 * right after.
	 */
	static int APPLET_HEIGHT;
	//環境のオフセット座標(x,y)
	static final int MONITOR_OFFSET_X = 20, MONITOR_OFFSET_Y = 0;
	//環境の大きさ（幅×高さ）
	static final int MONITOR_WIDTH = 250, MONITOR_HEIGHT = 250;
	//マス目の間隔（px単位）
	static final int CELL_MARGIN = 2;
	//迷路と枠線のズレ
	static int MONITOR_PADDING_VERTICAL, MONITOR_PADDING_HORIZONTAL;
	//更新間隔
	static final int DEFAULT_UPDATE_STEP_SIZE = 100;
	//インスタンス生成
	static Maze env;
	/**
	 * Environment, agent, thread and speed are static, so every instance in the same JVM shares
	 * one maze, one learner and one repaint thread.
	 */
	static QLearning rl;
	//観測の最大値
	static int[] stateGrid, actGrid;
	//緊急モードのフラグと壁
	static boolean emergeFlag = false;
	/**
	 * The text "-1" marks that no emergency wall is set; choosing None restores it.
	 */
	static String emergeWall = "-1";
	/**
	 * Characters offered in the Emergency menu; init reads them only up to the first '-'.
	 */
	char[] emergeWalls;
	//描画・シミュレーション計算を制御するスレッド
	static Thread main;
	//描画・シミュレーションの更新間隔 (msec)
	static int speed = DEFAULT_UPDATE_STEP_SIZE;
	//オフスクリーンイメージ
	Image osImg;
	//オフスクリーングラフィックス
	Graphics osG;
	//文字フォント
	Font font;
	//ボタンフォント
	Font buttonFont;
	//文字メトリクス
	FontMetrics fm;
	//迷路背景用のイメージ
	Image mazeBGImage;
	//迷路の縦幅、横幅
	int mazeColumn, mazeRow;
	//マス目のサイズ (pixcel)
	int cellSize;
	//迷路種類
	int mazeType = 0;
	//直前と直々前の状態
	int[] prevState;
	//GUIコンポーネント関連：選択メニューなど
	Choice speedChoice;
	Choice mazeChoice;
	Choice emergeChoice;
    Scrollbar alphaScrollbar;
    Scrollbar alphaPScrollbar;
    Scrollbar betaScrollbar;
    Scrollbar gammaScrollbar;
	Scrollbar nScrollbar;
	Label speedLabel;
	Label mazeLabel;
	Label emergeLabel;
	Label alphaLabel;
	Label alphaPLabel;
	Label betaLabel;
	Label gammaLabel;
	Label nLabel;
	/**
	 * Shows countMeter, not count.
	 */
	Label countLabel;
	Label stateLabel;
	Label actLabel;
	Label rewardLabel;
    Label sumRewLabel;
	Label commentLabel;
	//シミュレーション回数
	int count = 0;
	/**
	 * countMeter is cleared only by Count Reset. count is cleared by Learning Reset, a maze change
	 * or the overflow guard, and it gates arrow drawing.
	 */
	int countMeter = 0;
	//状態番号
	int stateNum;
	//迷路座標
	int cellX, cellY;	//マス目描写用座標
	/**
	 * Three corner points of the action triangle, refilled for each arrow drawn.
	 */
	int[] arrowX = new int[3];	//矢印座標
	int[] arrowY = new int[3];
	/**
	 * A canThrough result of 0 makes paint draw a wall line on that side.
	 */
	int wallFlag; //壁の有無
	String cellName; //マス目の名前：番号（Start, Goal）
	/**
	 * Countdown for the goal ring: a positive reward sets it to 3 and each paint lowers it by one,
	 * so the ring shrinks over three frames and then vanishes.
	 */
	int goalCount;
	double sumReward = 0; //合計報酬
	/**
	 * Cleared on each parameter update step in content, so it holds the reward gathered since the
	 * last update.
	 */
	double sumRewardUpdate = 0; //一定間隔数の合計報酬
	//行動
	double[] actionData;
	//描画・シミュレーション計算停止用
	boolean stopFlag = true;

	/** アプレット起動時の初期化処理を行う */
	public void init(){
		// The pattern keeps at least one integer digit and exactly three decimals, so 0.1 shows as
		// 0.100.
		DecimalFormat df = new DecimalFormat();
		df.applyLocalizedPattern("###0.000");

		//「迷路マネージャ」を生成
		env = new Maze();

		env.setDataType(Maze.TYPE_STRING_DATA);
		env.readMaze(env.getFixedMaze(mazeType));
		// These attribute arrays are read once here and are passed unchanged to QLearning at
		// creation and on every later reset.
		stateGrid = env.getObservationAttribute();
		actGrid = env.getActionAttribute();

		System.out.println("State "+stateGrid[0]+" parts"+"\t"+
			"Action "+actGrid[0]+" parts");

		//エージェント生成
		actionData = new double[env.getActionDimension()];
		rl = new QLearning(stateGrid, actGrid);

		//制御パラメータ取得
		if(getParameter("gLearningRate") != null)
			rl.setLearningRate( Double.valueOf(getParameter("gLearningRate")).doubleValue() );
		// Parameters that are present are applied before readSaveParam is called. A non-numeric
		// value makes Double.valueOf throw NumberFormatException and aborts init.
		if(getParameter("gGibbsBeta") != null)
			rl.setGibbsBeta( Double.valueOf(getParameter("gGibbsBeta")).doubleValue() );
		if(getParameter("gDiscountRate") != null)
			rl.setDiscountRate( Double.valueOf(getParameter("gDiscountRate")).doubleValue() );

		//保存済みパラメータ情報取得
		rl.readSaveParam();

		//ウィンドウサイズ、背景色設定
		Dimension d = getSize();
		APPLET_WIDTH = d.width;
		APPLET_HEIGHT = d.height;

		// The buffer covers the whole applet, but paint copies only the monitor square of it to
		// the screen.
		osImg = createImage(APPLET_WIDTH, APPLET_HEIGHT);
		osG = osImg.getGraphics();
		//フォント設定
		font = new Font("Dialog", Font.PLAIN, 12);
		buttonFont = new Font("Dialog", Font.PLAIN, 10);

		setBackground(Color.white);

		//背景準備
		mazeBGImage = getImage(getDocumentBase(), "image/maze_bg.jpg");
		//背景ロード完了待ち
		while(true){

			//背景ロードが終了？
			if(mazeBGImage.getWidth(this)  != -1 &&
			   mazeBGImage.getHeight(this) != -1 ) break;
		}
		//迷路のサイズ取得
		mazeColumn = env.getMazeColumn();
		// mazeRow counts cells across (x) and mazeColumn counts cells down (y), as the loops in
		// paint show.
		mazeRow = env.getMazeRow();
		//マス目のサイズ
		cellSize = Math.min((MONITOR_WIDTH - 2*(mazeRow + 1)) / mazeRow,
							 (MONITOR_HEIGHT - 2*(mazeColumn + 1)) / mazeColumn);
		//パディング幅の算出
		MONITOR_PADDING_VERTICAL = (MONITOR_HEIGHT - cellSize*mazeColumn -
							   2*(mazeColumn+1))/2;
		// cellSize reserves CELL_MARGIN pixels before each cell and after the last one, and the
		// padding centres what is left. For a 5 by 5 maze, cellSize is (250 - 12) / 5 = 47 and
		// each padding is (250 - 235 - 12) / 2 = 1 after integer division.
		MONITOR_PADDING_HORIZONTAL = (MONITOR_WIDTH - cellSize*mazeRow -
							   2*(mazeRow+1))/2;

		//任意で設定する緊急壁の文字列取得
		emergeWalls = env.getEmergeWalls();

		//直前までの状態を初期化
		prevState = new int[2];
		// Both history slots start at the start cell, so no stale trail is drawn before the first
		// step.
		Arrays.fill(prevState, env.getMazeStart());

		//各コントロールパネルの追加
		setLayout(null);

		// With the null layout every component sits at absolute bounds. The button labels double
		// as the action commands compared in actionPerformed, so renaming one needs the same
		// change there.
		Button button = new Button("Start");
		button.setFont(buttonFont);
		button.setBounds(325, 10, 70, 25);
		button.addActionListener( this );

		Button button2 = new Button("Stop");
		button2.setFont(buttonFont);
		button2.setBounds(400, 10, 70, 25);
		button2.addActionListener( this );

		Button button5 = new Button("Learning Reset");
		button5.setFont(buttonFont);
		button5.setBounds(475, 10, 125, 25);
		button5.addActionListener(this);

		add(button);
		add(button2);
		add(button5);
        
        //実行スピード変更メニュー
        speedLabel = new Label("Speed");
        speedLabel.setFont(font);
        speedLabel.setBounds(300, 150, 100, 25);
        speedChoice	= new Choice();
        speedChoice.setFont(font);
        speedChoice.add("1ms");
        speedChoice.add("10ms");
        speedChoice.add("100ms");
        speedChoice.add("250ms");
        speedChoice.add("500ms");
        speedChoice.add("1s");
        // The initial item matches DEFAULT_UPDATE_STEP_SIZE, and each item string must match a
        // string compared in itemStateChanged.
        speedChoice.select("100ms");
        speedChoice.addItemListener(this);
        speedChoice.setBounds(400, 150, 50, 25);
        add(speedLabel);
        add(speedChoice);

		//迷路選択メニュー
		mazeLabel = new Label("Maze type");
		mazeLabel.setFont(font);
		mazeLabel.setBounds(300, 200, 100, 25);
		mazeChoice = new Choice();
		mazeChoice.setFont(font);
        // The items are the indices 0 to getFixedMazeNum()-1 as text, parsed back with
        // Integer.valueOf in itemStateChanged.
        for(int i=0; i<env.getFixedMazeNum(); i++){
			mazeChoice.add(Integer.toString(i));
		}
		mazeChoice.addItemListener(this);
		mazeChoice.setBounds(400, 200, 50, 25);
		add(mazeLabel);
		add(mazeChoice);

		//緊急時メニュー
		emergeLabel = new Label("Emergency");
		emergeLabel.setFont(font);
		emergeLabel.setBounds(300, 225, 100, 25);
		emergeChoice = new Choice();
		emergeChoice.setFont(font);
        emergeChoice.add("None");
		// Each character becomes one item until the first '-'. Every item is a single character,
		// so it can pass EMERGENCY_WALL_REGEX.
		for(int i=0; i<emergeWalls.length; i++){
			if(emergeWalls[i] == '-') break;
			emergeChoice.add(String.valueOf(emergeWalls[i]));
		}
		emergeChoice.addItemListener(this);
		emergeChoice.setBounds(400, 225, 50, 25);
		add(emergeLabel);
		add(emergeChoice);

        //スクロールバー
		//actor's alpha
		if(rl.returnAlgorithm().equals("ActorCritic")){
			alphaPLabel = new Label("\u03B1p:"+df.format(rl.getLearningRateP()));
            alphaPLabel.setFont(font);
            alphaPLabel.setBounds(25, 275, 75, 20);
            // The value is the rate times 100. With maximum 110 and visible amount 10, the
            // reachable values are 0 to 100, so rates run from 0.00 to 1.00 in steps of 0.01.
            alphaPScrollbar	= new Scrollbar(Scrollbar.HORIZONTAL,
                                        (int)(100*rl.getLearningRateP()), 10, 0, 110);
            alphaPScrollbar.addAdjustmentListener(this);
            alphaPScrollbar.setBounds(100, 275, 500, 20);
            add(alphaPLabel);
            add(alphaPScrollbar);
        }
		//critic's alpha
        alphaLabel = new Label("\u03B1 :"+df.format(rl.getLearningRate()));
        alphaLabel.setFont(font);
        alphaLabel.setBounds(25, 305, 75, 20);
        alphaScrollbar	= new Scrollbar(Scrollbar.HORIZONTAL,
                                    (int)(100*rl.getLearningRate()), 10, 0, 110);
        alphaScrollbar.addAdjustmentListener(this);
        alphaScrollbar.setBounds(100, 305, 500, 20);
        add(alphaLabel);
        add(alphaScrollbar);
		//beta
		betaLabel = new Label("\u03B2 :"+df.format(rl.getGibbsBeta()));
		betaLabel.setFont(font);
		betaLabel.setBounds(25, 335, 75, 20);
		// Beta uses a scale of 10, so bar values 0 to 100 give 0.0 to 10.0 in steps of 0.1.
		betaScrollbar	= new Scrollbar(Scrollbar.HORIZONTAL,
									(int)(10*rl.getGibbsBeta()), 10, 0, 110);
		betaScrollbar.addAdjustmentListener(this);
		betaScrollbar.setBounds(100, 335, 500, 20);
		add(betaLabel);
		add(betaScrollbar);
		//gamma
		gammaLabel = new Label("\u03B3 :"+df.format(rl.getDiscountRate()));
		gammaLabel.setFont(font);
		gammaLabel.setBounds(25, 365, 75, 20);
		gammaScrollbar	= new Scrollbar(Scrollbar.HORIZONTAL,
									(int)(100*rl.getDiscountRate()), 10, 0, 110);
		gammaScrollbar.addAdjustmentListener(this);
		gammaScrollbar.setBounds(100, 365, 500, 20);
		add(gammaLabel);
		add(gammaScrollbar);
		//n-step
		if(!rl.returnProposal().equals("Normal")){
			nLabel = new Label(" n :"+df.format(rl.getUpdateStepWidth()));
			nLabel.setFont(font);
			nLabel.setBounds(25, 395, 75, 20);
			// Starts at 100. With minimum 1, maximum 1010 and visible amount 10, the reachable
			// values are 1 to 1000.
			nScrollbar = new Scrollbar(Scrollbar.HORIZONTAL, 100, 10, 1, 1010);
			nScrollbar.addAdjustmentListener(this);
			nScrollbar.setBounds(100, 395, 500, 20);
			add(nLabel);
			add(nScrollbar);
		}

		//ステップカウント
		Button button3 = new Button("Count Reset");
		button3.setFont(buttonFont);
		button3.setBounds(500, 50, 100, 25);
		button3.addActionListener( this );
		countLabel = new Label("Count :");
		countLabel.setFont(font);
		countLabel.setBounds(300, 50, 150, 20);
		add(countLabel);
		add(button3);

		//状態・行動の表示
		stateLabel = new Label("State :");
		stateLabel.setFont(font);
		stateLabel.setBounds(300, 75, 125, 20);
		actLabel = new Label("Action :");
		actLabel.setFont(font);
		actLabel.setBounds(450, 75, 125, 20);

		//合計・瞬間報酬
		Button rewardButton = new Button("Reward Reset");
		rewardButton.setFont(buttonFont);
		rewardButton.setBounds(500, 100, 100, 25);
		rewardButton.addActionListener( this );
		rewardLabel = new Label("Reward :");
		rewardLabel.setFont(font);
		rewardLabel.setBounds(300, 100, 200, 20);
		sumRewLabel = new Label("Total Reward :");
		sumRewLabel.setFont(font);
		sumRewLabel.setBounds(300, 125, 300, 20);
		add(stateLabel);
		add(actLabel);
		add(rewardLabel);
		add(sumRewLabel);
		add(rewardButton);

		//コメント表示ラベル
		commentLabel = new Label("");
		commentLabel.setBounds(50,250,APPLET_WIDTH-50,20);
		add(commentLabel);

		// No thread is registered as main for the calling thread here, so run skips its loop and
		// returns. The looping thread is created by start.
		run();
	}

	/** アプレットの描画・シミュレーション処理を開始する */
	public void start(){
		// A thread is created only when none is registered, so repeated Start presses do not add
		// threads.
		if(main == null){
			main = new Thread(this);
			main.start();  //run()が呼び出される
		}
	}

	/** アプレットの描画・シミュレーション処理を停止する */
	public void stop(){
		// Clearing main is the only signal the run loop checks; the thread ends once its current
		// sleep is over.
		if(main != null) main = null;
	}

	/** アプレットの使用終了を通知する */
	public void destroy(){
		stop();
		return;
	}

	/** スレッド処理を開始する*/
	public void run(){
		try {
			// Only the thread that main holds loops, so a thread left over from a quick Stop and
			// Start ends after its sleep instead of running beside the new one.
			while(main == Thread.currentThread()){
				repaint();
				// speed is read fresh on each pass, so a new menu choice takes effect from the
				// next frame. An interrupt lands in the catch and ends the loop.
				Thread.sleep(speed);
			}
		} catch( Exception e ){
			e.printStackTrace();
		}
	}

	/** ウィンドウの更新を行う */
	public void update(Graphics g){
		// Calling paint directly skips AWT's default background clear; the off-screen frame is
		// redrawn in full anyway.
		paint(g);
	}

	/** ウィンドウの描画処理を行う */
	public void paint(Graphics g){
		// The history shift below runs on every paint, stepping or not. prevState[0] becomes the
		// state before this frame's step, so after content it is the cell the action was taken
		// from. While stopped, two idle paints make both slots equal the current state, and only
		// the large circle shows.
		DecimalFormat df = new DecimalFormat();
		df.applyLocalizedPattern("###0.000");

		//2ステップ前の状態取得
		prevState[1] = prevState[0];
		//1ステップ前の状態取得
		prevState[0] = (int)rl.getState(0);

		//描画・シミュレーションが開始されていれば行動選択・強化学習を行う
		if(!stopFlag){
			//内容処理
			content();

			// A positive reward restarts the three-frame goal ring.
			if(rl.getReward() > 0) goalCount=3;

			// Both counters advance only on frames that took a step.
			count++;	//カウント増
			countMeter++;
		}

		if(osG == null) osG = osImg.getGraphics();
		//描画処理
		osG.setFont(font);
		fm = osG.getFontMetrics(font);
		osG.setColor(new Color(0xee,0xee,0xee));
		osG.fillRect(MONITOR_OFFSET_X, MONITOR_OFFSET_Y,
					 MONITOR_WIDTH, MONITOR_HEIGHT);
		osG.drawImage(mazeBGImage, MONITOR_OFFSET_X, MONITOR_OFFSET_Y, this);
		osG.setColor(new Color(0xcc,0xcc,0xcc));

		//ステップ数、エージェントの状態・行動・瞬間報酬の表示
		countLabel.setText("Count : "+countMeter);
		// The state shown is the one after this frame's step.
		stateLabel.setText("State : "+(int)rl.getState(0));
		actLabel.setText("Action : "+getActionString((int)rl.getAction(0)));
		rewardLabel.setText("Reward : "+rl.getReward());
		sumRewLabel.setText("Total Reward : "+sumReward);

		//学習パラメータ表示更新
		if(rl.isParamUpdateStep() && (!rl.returnProposal().equals("Normal"))){
			nLabel.setText(" n :"+df.format(rl.getUpdateStepWidth()));
			nScrollbar.setValue(rl.getUpdateStepWidth());
			alphaLabel.setText("\u03B1 :"+df.format(rl.getLearningRate()));
			alphaScrollbar.setValue((int)(100*rl.getLearningRate()));
			if(rl.returnAlgorithm().equals("ActorCritic")){
				alphaPLabel.setText("\u03B1p:"+df.format(rl.getLearningRateP()));
				alphaPScrollbar.setValue((int)(100*rl.getLearningRateP()));
			}
			betaLabel.setText("\u03B2 :"+df.format(rl.getGibbsBeta()));
			betaScrollbar.setValue((int)(10*rl.getGibbsBeta()));
			gammaLabel.setText("\u03B3 :"+df.format(rl.getDiscountRate()));
			gammaScrollbar.setValue((int)(100*rl.getDiscountRate()));
		}

		//状態・行動の選択状況を描画
		stateNum = 0; 

		// Cells are numbered row by row: the outer loop walks y over mazeColumn and the inner loop
		// walks x over mazeRow, so stateNum equals i*mazeRow + j. The same number is compared with
		// the start, the goal, canThrough and the agent's state.
		for(int i=0; i<mazeColumn; i++){
			for(int j=0; j<mazeRow; j++){
				//描写座標
				cellX = MONITOR_OFFSET_X + MONITOR_PADDING_HORIZONTAL +
					CELL_MARGIN +
						(cellSize + CELL_MARGIN) * j;
				// Each cell advances cellSize + CELL_MARGIN pixels. With cellSize 47 and padding
				// 1, column j=2 starts at x = 20 + 1 + 2 + 49*2 = 121.
				cellY = MONITOR_OFFSET_Y + MONITOR_PADDING_VERTICAL +
					CELL_MARGIN +
						(cellSize + CELL_MARGIN) * i;
				osG.setColor(new Color(0x33,0x33,0x33)); //文字

				//マス目の名前
				if(stateNum==env.getMazeStart()){
                    cellName = "Start";
                }
                else if(stateNum==env.getMazeGoal()){
                    cellName = "Goal";
                }
                else{
                    cellName = Integer.toString(stateNum);
                }
				// Centres the name horizontally by its width and places the baseline at half of
				// cellSize plus the font height.
				osG.drawString(cellName,
					cellX + ((cellSize - fm.stringWidth(cellName)) / 2),
					cellY + ((cellSize + fm.getHeight()) / 2));

				//マス目間の線（0:上, 1:右, 2:下, 3:左）
				for(int k=0; k<4; k++){
					wallFlag = env.canThrough(stateNum,k);
					if(wallFlag == 0){
						switch( k ){
						case Maze.UP:
							osG.drawLine(cellX,
										 cellY,
										 cellX + cellSize,
										 cellY);
							break;
						case Maze.RIGHT:
							osG.drawLine(cellX + cellSize,
										 cellY,
										 cellX + cellSize,
										 cellY + cellSize);
							break;
						case Maze.DOWN:
							osG.drawLine(cellX,
										 cellY + cellSize,
										 cellX + cellSize,
										 cellY + cellSize);
							break;
						case Maze.LEFT:
							osG.drawLine(cellX,
										 cellY,
										 cellX,
										 cellY + cellSize);
							break;
						default:
							break;
						}
					}
				}

				//今いるセル：大きい丸枠
				if(rl.getState(0)==stateNum){
					osG.setColor(new Color(0xff,0xff,0xff)); //白色
					osG.fillOval(cellX + cellSize/8,
								 cellY + cellSize/8,
								 cellSize*3/4,
								 cellSize*3/4);
					osG.setColor(new Color(0x33,0x33,0x33)); //濃いめ
					osG.drawOval(cellX + cellSize/8,
								 cellY + cellSize/8,
								 cellSize*3/4,
								 cellSize*3/4);
				}
				//1ステップ前のセル：中くらいの丸枠
				else if(prevState[0]==stateNum){
					osG.setColor(new Color(0xf9,0xf9,0xf9));
					osG.fillOval(cellX + cellSize/6,
								 cellY + cellSize/6,
								 cellSize*2/3,
								 cellSize*2/3);
					osG.setColor(new Color(0x77,0x77,0x77));
					osG.drawOval(cellX + cellSize/6,
								 cellY + cellSize/6,
								 cellSize*2/3,
								 cellSize*2/3);
				}
				//2ステップ前のセル（小さい丸枠）
				else if(prevState[1]==stateNum){
					osG.setColor(new Color(0xee,0xee,0xee));
					osG.fillOval(cellX + cellSize/4,
								 cellY + cellSize/4,
								 cellSize/2,
								 cellSize/2);
					osG.setColor(new Color(0xbb,0xbb,0xbb));
					osG.drawOval(cellX + cellSize/4,
								 cellY + cellSize/4,
								 cellSize/2,
								 cellSize/2);
				}
			    
				//選択した行動：矢印
				if(count > 0){
					if(prevState[0]==stateNum){
						switch (  (int)rl.getAction(0)  ) {
						case Maze.UP:
							arrowX[0] = cellX + cellSize/2;
							arrowY[0] = cellY;
							arrowX[1] = cellX + cellSize/3;
							arrowY[1] = cellY + cellSize/4;
							arrowX[2] = cellX + cellSize*2/3;
							arrowY[2] = cellY + cellSize/4;
							break;
						case Maze.RIGHT:
							arrowX[0] = cellX + cellSize;
							arrowY[0] = cellY + cellSize/2;
							arrowX[1] = cellX + cellSize*3/4;
							arrowY[1] = cellY + cellSize*2/3;
							arrowX[2] = cellX + cellSize*3/4;
							arrowY[2] = cellY + cellSize/3;
							break;
						case Maze.DOWN:
							arrowX[0] = cellX + cellSize/2;
							arrowY[0] = cellY + cellSize;
							arrowX[1] = cellX + cellSize*2/3;
							arrowY[1] = cellY + cellSize*3/4;
							arrowX[2] = cellX + cellSize/3;
							arrowY[2] = cellY + cellSize*3/4;
							break;
						case Maze.LEFT:
							arrowX[0] = cellX;
							arrowY[0] = cellY + cellSize/2;
							arrowX[1] = cellX + cellSize/4;
							arrowY[1] = cellY + cellSize*2/3;
							arrowX[2] = cellX + cellSize/4;
							arrowY[2] = cellY + cellSize/3;
							break;
						}

						osG.setColor(new Color(0x99,0x99,0x99));
						osG.fillPolygon(arrowX, arrowY, 3);
						osG.setColor(new Color(0xff,0xff,0xff));
						osG.drawPolygon(arrowX, arrowY, 3);
					}
				}
				// Must advance once per cell, even for cells that draw nothing, to keep the
				// numbering aligned.
				stateNum++;
			}
		}

		//ゴールを示す丸枠
		cellX = MONITOR_OFFSET_X + MONITOR_PADDING_HORIZONTAL +
			CELL_MARGIN +
				(cellSize + CELL_MARGIN) * (mazeRow-1);
		// The goal ring is placed at the last cell drawn, with x index mazeRow-1 and y index
		// mazeColumn-1.
		cellY = MONITOR_OFFSET_Y + MONITOR_PADDING_VERTICAL +
			CELL_MARGIN +
				(cellSize + CELL_MARGIN) * (mazeColumn-1);
		// The ring sizes 3/4, 2/3 and 1/2 follow the same shrinking pattern as the agent's trail.
		switch(goalCount){
			case 3:
				osG.setColor(new Color(0x33,0x33,0x33));
				osG.drawOval(cellX + cellSize/8,
							 cellY + cellSize/8,
							 cellSize*3/4,
							 cellSize*3/4);
				goalCount--;
				break;
			case 2:
				osG.setColor(new Color(0x77,0x77,0x77));
				osG.drawOval(cellX + cellSize/6,
							 cellY + cellSize/6,
							 cellSize*2/3,
							 cellSize*2/3);
				goalCount--;
				break;
			case 1:
				osG.setColor(new Color(0xbb,0xbb,0xbb));
				osG.drawOval(cellX + cellSize/4,
							 cellY + cellSize/4,
							 cellSize/2,
							 cellSize/2);
				goalCount--;
				break;
			default:
				break;
		}

		// The clip limits the copy to the maze square, so only that part of the buffer reaches the
		// screen.
		g.setClip(MONITOR_OFFSET_X, MONITOR_OFFSET_Y,
				 MONITOR_WIDTH, MONITOR_HEIGHT);
		g.drawImage(osImg, 0, 0, this);
	}

	/** エージェントの内部処理(行動選択→状態遷移→報酬取得)を行う **/
	void content(){
		// The selected action is kept in actionData and then carried out by the overload below.
		actionData = rl.selectAction();
		content(actionData);
	}

	/** 指定した行動をエージェントに実行させ、学習を行う
		@param actionID 実行（選択）する行動
	*/
	void content(double[] actionID) {

		// On a parameter update step the interval reward is cleared. count is wrapped to 0 once it
		// exceeds Integer.MAX_VALUE minus the step width, which keeps it at least that width below
		// the int limit.
		if(rl.isParamUpdateStep() == true){
			sumRewardUpdate = 0.0;

			//オーバーフロー対策
			if(count > Integer.MAX_VALUE - rl.getUpdateStepWidth())
				count = 0;
		}

		//選択した行動をセット
		rl.setAction(actionID);
		//報酬と新しい状態をエージェントへセット
		rl.setReward(env.executeAction(rl.getAction()));
		// The reward returned by executeAction and the new observation are stored before
		// evaluateCurrentState and reinforce, so both see the outcome of this action.
		rl.setState(env.getObservation());

		//現在の状態評価
		rl.evaluateCurrentState();
		//強化学習
		rl.reinforce(rl.getReward());
		//合計報酬更新
		sumReward += rl.getReward();
		// Both totals are updated after reinforce, and rewDevide is given the same step reward
		// last.
		sumRewardUpdate += rl.getReward();
		rl.rewDevide(rl.getReward());

	}

	/** 行動を表す文字列を取得する
		@param act 行動変数
		@return 行動を表す文字列
	*/
	String getActionString( int act ){
		// Any value outside the four directions gives "??".
		switch( act ){
			case Maze.UP:	return "UP";
			case Maze.RIGHT:	return "RIGHT";
			case Maze.DOWN:	return "DOWN";
			case Maze.LEFT:	return "LEFT";
		}

		return "??";
	}

	/** ボタンイベント発生時の処理を行う
	*/
	public void actionPerformed(ActionEvent ae) {

		// Only the Learning Reset branch uses this formatter.
		DecimalFormat df = new DecimalFormat();
		df.applyLocalizedPattern("###0.000");

		//Startボタン処理
		if(ae.getActionCommand().equals("Start")) {
			// Clearing stopFlag first means the next repaint takes a step. If a thread is already
			// running, start adds nothing and the existing loop simply begins stepping.
			stopFlag = false;
			start();
		}
		//Stopボタン処理
		else if(ae.getActionCommand().equals("Stop")) {
			// Setting stopFlag halts stepping at once, even while the thread is still asleep.
			stopFlag = true;
			stop();
		}
		//実行リセットボタン処理
		else if(ae.getActionCommand().equals("Learning Reset")){
			stopFlag=true;
			stop();
			// Reloads the current maze with the current emergency wall and resets the agent with
			// the arrays read in init. History and count are then reset so the board restarts from
			// the start cell.
			env.readMaze( env.getFixedMaze(mazeType), emergeWall );
			rl.initialize( stateGrid, actGrid );
			rl.readSaveParam();
			//直前の状態初期化
			Arrays.fill(prevState, env.getMazeStart());
			count=0;
			// Writes the reset agent values back to the controls, using the same scales as init.
			alphaLabel.setText("\u03B1 :"+df.format(rl.getLearningRate()));
			alphaScrollbar.setValue((int)(100*rl.getLearningRate()));
			if(rl.returnAlgorithm().equals("ActorCritic")){
				alphaPLabel.setText("\u03B1p:"+df.format(rl.getLearningRateP()));
				alphaPScrollbar.setValue((int)(100*rl.getLearningRateP()));
			}
			betaLabel.setText("\u03B2 :"+df.format(rl.getGibbsBeta()));
			betaScrollbar.setValue((int)(10*rl.getGibbsBeta()));
			gammaLabel.setText("\u03B3 :"+df.format(rl.getDiscountRate()));
			gammaScrollbar.setValue((int)(100*rl.getDiscountRate()));

			// The thread has stopped and stopFlag is true, so this single repaint draws the reset
			// board without taking a step.
			repaint();
		}
		//ステップカウントリセットボタン処理
		if(ae.getActionCommand().equals("Count Reset")){
			countMeter = 0;
			countLabel.setText("Count : "+countMeter);
		}
		//合計報酬リセットボタン処理
		if(ae.getActionCommand().equals("Reward Reset")){
			sumReward = 0;
			sumRewLabel.setText("Total Reward : "+sumReward);
		}

	}
	
	/**
	 * A character class matching one digit, '|' or '?'. String.matches needs the whole item to
	 * match, so only one-character items are accepted.
	 */
	static final String EMERGENCY_WALL_REGEX = "[0-9|?]";

	/** アイテム変更イベント発生時の処理を行う
	*/
	public void itemStateChanged(ItemEvent ie) {
		//実行スピードの設定
		String selectedSpeed = speedChoice.getSelectedItem();
		
		// Every item event re-reads all three menus, so changing one of them also re-applies the
		// speed, the emergency wall and the maze check. An unknown speed text leaves speed
		// unchanged.
		if( selectedSpeed.equals("1ms") ){
			speed = 1;
		}
		else if( selectedSpeed.equals("10ms") ){
			speed = 10;
		}
		else if( selectedSpeed.equals("100ms") ){
			speed = 100;
		}
		else if( selectedSpeed.equals("250ms") ){
			speed = 250;
		}
		else if( selectedSpeed.equals("500ms") ){
			speed = 500;
		}

		else if( selectedSpeed.equals("1s") ){
			speed = 1000;
		}

		//緊急時の壁設定
		String selectedEmergencyWall = emergeChoice.getSelectedItem();

		// Both branches reload the current maze with the chosen wall marker and false as the third
		// argument.
		if(selectedEmergencyWall.equals("None")){
			emergeWall = "-1";
			env.readMaze(env.getFixedMaze(mazeType), emergeWall, false);
		}
		else if(selectedEmergencyWall.matches(EMERGENCY_WALL_REGEX)){
			emergeWall = selectedEmergencyWall;
			env.readMaze(env.getFixedMaze(mazeType), emergeWall, false);
		}

		//迷路タイプ設定
		String selectedMazeType = mazeChoice.getSelectedItem();

		if(Integer.valueOf(selectedMazeType).intValue() != mazeType){

		    //迷路変更を行うには一旦、描画・シミュレーションを停止する必要がある
		    if(stopFlag){
				//緊急メニューリセット
				emergeChoice.select("None");
				// The maze switch happens only while stopped. It loads the new maze, resets the
				// agent, count and history, and recomputes cellSize and padding with the same
				// formula as init. Selecting None from code does not fire an item event.
				env.readMaze(env.getFixedMaze(Integer.valueOf(selectedMazeType).intValue()));
				mazeType = Integer.valueOf(selectedMazeType).intValue();
				rl.initialize(stateGrid, actGrid);
				rl.readSaveParam();
				count=0;
				mazeColumn = env.getMazeColumn();
		    	mazeRow = env.getMazeRow();
				cellSize = Math.min((MONITOR_WIDTH - 2*(mazeRow + 1)) / mazeRow,
								 (MONITOR_HEIGHT - 2*(mazeColumn + 1)) / mazeColumn);
				//パディング幅の算出
				MONITOR_PADDING_VERTICAL = (MONITOR_HEIGHT - cellSize*mazeColumn -
									   2*(mazeColumn+1))/2;
				MONITOR_PADDING_HORIZONTAL = (MONITOR_WIDTH - cellSize*mazeRow -
									   2*(mazeRow+1))/2;
				emergeWalls = env.getEmergeWalls();
				Arrays.fill(prevState, env.getMazeStart());
				commentLabel.setText("");
			}
			//シミュレーション実行中の場合
		    else{
				// While running, mazeType stays unchanged, so the menu shows the new index, and a
				// later item event made after stopping applies the switch.
				commentLabel.setFont(new Font("Dialog", Font.BOLD, 10));
				commentLabel.setText("Please stop simulation before change maze type.");
		    }
		}
		repaint();
	}

	/** スクロールバーを調整した場合の処理を行う
	*/
	public void adjustmentValueChanged(AdjustmentEvent e){
		// Scrollbars are matched by identity, and a null actor or n bar never matches.
		Scrollbar S = (Scrollbar)e.getAdjustable();
		DecimalFormat df = new DecimalFormat();
		df.applyLocalizedPattern("###0.000");

		if(S == nScrollbar){
			rl.setUpdateStepWidth(nScrollbar.getValue());
			nLabel.setText(" n :"+df.format(rl.getUpdateStepWidth()));
		}
		else if(S == alphaScrollbar){
			// A bar value of 35 sets the rate to 0.35, and the label shows the value read back
			// from the agent.
			rl.setLearningRate((double)alphaScrollbar.getValue()/100);
			alphaLabel.setText("\u03B1 :"+df.format(rl.getLearningRate()));
		}
		else if(S == alphaPScrollbar){
			rl.setLearningRateP((double)alphaPScrollbar.getValue()/100);
			alphaPLabel.setText("\u03B1p:"+df.format(rl.getLearningRateP()));
		}
		else if(S == betaScrollbar){
			// A bar value of 35 sets beta to 3.5.
			rl.setGibbsBeta((double)betaScrollbar.getValue()/10);
			betaLabel.setText("\u03B2 :"+df.format(rl.getGibbsBeta()));
		}
		else if(S == gammaScrollbar){
			rl.setDiscountRate((double)gammaScrollbar.getValue()/100);
			gammaLabel.setText("\u03B3 :"+df.format(rl.getDiscountRate()));
		}
	}

	/** コンストラクタ */
	public MazeApplet(){
	}
}

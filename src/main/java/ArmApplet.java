import client.QLearning;

import environment.Arm;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.Polygon;
import java.awt.Scrollbar;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;

/**
 * ArmApplet animates an arm that is controlled by reinforcement learning.
 * A monitor shows the arm, and components let the user control the learning.
 * 
 * Configurable: learning rate, Gibbs beta, discount rate, update step width, and speed
 * 
 */

public class ArmApplet extends Applet implements ActionListener, ItemListener, AdjustmentListener, Runnable {

  /** Constant DEBUG_FLAG is a boolean which determines Debug mode for the simulator**/
	static final boolean DEBUG_FLAG = false; 

  /** APPLET_WIDTH is an int which holds the width of the applet **/
	static int APPLET_WIDTH;

  /** APPLET_HEIGHT is an int which holds the height of the applet **/
	static int APPLET_HEIGHT;

  /** Constant MONITOR_OFFSET_X is an int which determines the space before the monitor offset x starts **/
	static final int MONITOR_OFFSET_X = 20; 

  /** Constant MONITOR_OFFSET_Y is an int which determines the space before the monitor offset y starts**/
	static final int MONITOR_OFFSET_Y = 0; 

  /**Constant MONITOR_WIDTH is an int which determines the monitor screens Width measured with the Offset **/
	static final int MONITOR_WIDTH = 250;

  /**Constant MONITOR_HEIGHT is an int which determines the monitor screens Height measured with the Offset **/
	static final int MONITOR_HEIGHT = 250;

  /**Constant CELL_MARGIN is an int which holds the margin of a cell**/
	static final int CELL_MARGIN = 2; 

  /**MONITOR_PADDING_VERTICAL is an int for the vertical padding of the monitor**/
	static int MONITOR_PADDING_VERTICAL; 

  /**MONITOR_PADDING_HORIZONTAL is an int for the horizontal padding of the monitor**/
	static int MONITOR_PADDING_HORIZONTAL;

  /**Constant DEFAULT_UPDATE_STEP_SIZE is an int which determines the initial value of the update step width (n) slider**/
	static final int DEFAULT_UPDATE_STEP_SIZE = 100;

  /**env is the Arm environment**/
	static Arm env;

  /**rl is the QLearning object**/
	static QLearning rl;

  /**stateGrid is an integer array which houses the dimensions of the state of Arm**/
	static int[] stateGrid;

  /**actGrid is an integer array which houses the dimensions of the actions of the Arm**/
	static int[] actGrid;

	static Thread main;
  /**
   * Milliseconds between repaints. The default of 100 matches the "100ms" entry preselected in
   * speedChoice.
   */
  static int speed = 100;

  // Objects used for flicking-free animation
  Image osImg;
	Graphics osG;

	Font font;
  Font buttonFont;

  // size and offset of the arm drawn on the monitor
	int monitorWidth;
	int monitorHeight;
	int monitorOffsetX;
	int monitorOffsetY;

	Image armBGImage;

  // components for controlling speed and learning parameters, and for showing status
	Choice speedChoice;
	Scrollbar alphaScrollbar;
	Scrollbar alphaPScrollbar;
	Scrollbar betaScrollbar;
	Scrollbar gammaScrollbar;
	Scrollbar nScrollbar;
	Label speedLabel;
	Label alphaLabel;
	Label alphaPLabel;
	Label betaLabel;
	Label gammaLabel;
	Label nLabel;
	Label countLabel;
	Label stateLabel;
	Label actLabel;
	Label rewardLabel;
	Label sumRewLabel;
  Label commentLabel;

  // certain variables used during reinforcement learning
	int count;
	int countMeter;

	int stateNum;

	int cellX;
	int cellY;

  //arrow polygon & others
	int[] arrowX;
	int[] arrowY;
	int wallFlag;
	String cellName;
	int goalCount;
  double scale;
  double distance;

  //arm polygon for drawing
	Polygon bodyPolygon;
	Polygon upperArmPolygon;
	Polygon foreArmPolygon;
	Polygon arrowPolygon;
  double sumReward;
  double[] actionData;

	boolean stopFlag;

  /** initFields is a method that initialised different variables within the ArmApplet**/
	private void initFields() {
		count = 0;
		countMeter = 0;
		arrowX = new int[3];
		arrowY = new int[3];
		bodyPolygon = new Polygon();
		upperArmPolygon = new Polygon();
		foreArmPolygon = new Polygon();
		arrowPolygon = new Polygon();
    // Starts stopped, so paint draws the arm without learning until Start is pressed.
    sumReward = 0;         
    stopFlag = true;
	}

  /**
   * init creates the environment and the learner, reads the learning parameters,
   * prepares the off-screen image and creates the components.
   */
	public void init() {
		// creating environment to be used in this application automatically
		env = new Arm();

    // actually create a stateGrid & actGrid array
		stateGrid = env.getObservationAttribute();
		actGrid = env.getActionAttribute();

    // Prints only the first dimension of each grid.
    System.out.println("State " + stateGrid[0] + " parts\tAction " +  actGrid[0] + " parts");

    // reinforcement learning is executed
    actionData = new double[env.getActionDimension()];
		rl = new QLearning(stateGrid, actGrid);

    // initialise reinforcement learning parameters.
    // create learning rate parameter from applet parameter
		if ( getParameter("gLearningRate") != null )
			rl.setLearningRate( Double.valueOf( getParameter("gLearningRate") ).doubleValue() );

    // create Gibbs Beta parameter from applet parameter
		if ( getParameter("gGibbsBeta") != null )
			rl.setGibbsBeta( Double.valueOf( getParameter("gGibbsBeta") ).doubleValue() );

    // create discount rate parameter from applet parameter
		if ( getParameter("gDiscountRate") != null )
			rl.setDiscountRate( Double.valueOf( getParameter("gDiscountRate") ).doubleValue() );

		
		// read the saved parameters
		rl.readSaveParam();
		
		// create animation-objects
    Dimension size = getSize();
		APPLET_WIDTH = size.width;
		APPLET_HEIGHT = size.height;
		// The off-screen image covers the whole applet, but only the monitor square of it is ever
		// copied to the screen.
		osImg = createImage(APPLET_WIDTH, APPLET_HEIGHT);
		osG = osImg.getGraphics();
		font = new Font("Dialog", Font.PLAIN, 12 );
		buttonFont = new Font("Dialog", Font.PLAIN, 10 );
		setBackground(Color.white);

		// set background image and wait until its size is known
		armBGImage = getImage(getDocumentBase(), "image/arm_bg.jpg");
		// getWidth and getHeight return -1 until the image size is known, so this loop spins
		// without sleeping until both are available. The monitor sizing below runs only after
		// that.
		while ( armBGImage.getWidth(this) == -1 || armBGImage.getHeight(this) == -1 ) {}

		// set offset for drawing the field
    	scale = env.getScale(MONITOR_WIDTH-1, MONITOR_HEIGHT-1);
		monitorWidth = (int)( env.getAssumptionMonitorWidth() * scale - 1 );
		monitorHeight = (int)( env.getAssumptionMonitorHeight() * scale - 1 );
		// Centres the arm horizontally in the monitor square and aligns it to the bottom. For
		// example, a monitorWidth of 200 gives an x offset of 20 + 25 = 45.
		monitorOffsetX = MONITOR_OFFSET_X + (MONITOR_WIDTH - monitorWidth) /2;
		monitorOffsetY = MONITOR_OFFSET_Y + (MONITOR_HEIGHT - monitorHeight);

		// creating Components
		// the method "setLayout(null)" is used to draw Components with absolute value
		setLayout( null );

    //Start button at (325,10) length 70 begin
		Button startButton = new Button("Start");
		startButton.setFont( buttonFont );
		startButton.setBounds(325, 10, 70, 25);
		startButton.addActionListener(this);
    //Start button at (325,10) length 70 end

    //Stop button at (400,10) length 70 begin
		Button stopButton = new Button("Stop");
		stopButton.setFont( buttonFont );
		stopButton.setBounds(400, 10, 70, 25);
		stopButton.addActionListener(this);
    //Stop button at (400,10) length 70 end

    //Learning button at (475,10) length 125 begin
		Button learningResetButton = new Button("Learning Reset");
		learningResetButton.setFont( buttonFont );
		learningResetButton.setBounds(475, 10, 125, 25);
		learningResetButton.addActionListener(this);
    //Learning button at (475,10) length 125 end

    //Add start,stop,learning button begin
		add(startButton);
		add(stopButton);
		add(learningResetButton);
    //Add start,stop,learning button end

    //update speed section begin
		speedLabel = new Label("Speed");
		speedLabel.setFont( font );
		speedLabel.setBounds(300, 150, 100, 25);

		speedChoice = new Choice();
		speedChoice.setFont( font );
		speedChoice.add("1ms");
		speedChoice.add("10ms");
		speedChoice.add("100ms");
		speedChoice.add("250ms");
		speedChoice.add("500ms");
		speedChoice.add("1s");
		speedChoice.select("100ms");
		speedChoice.addItemListener(this);
		speedChoice.setBounds(400, 150, 50, 25);
		
		add(speedLabel);
		add(speedChoice);
    //update speed section end

    //Alpha P slider for ActorCritic begin    
		if (rl.returnAlgorithm().equals("ActorCritic")) {
		  alphaPLabel = new Label( "\u03b1" + 'p' + ":" + rl.getLearningRateP() );
		  alphaPLabel.setFont( font );
		  alphaPLabel.setBounds(25, 275, 75, 20);
 		  // The visible amount of 10 caps the reachable value at 110 - 10 = 100, so αp ranges from
 		  // 0.00 to 1.00 in steps of 0.01. A rate of 0.25 starts the slider at 25.
 		  alphaPScrollbar = new Scrollbar(Scrollbar.HORIZONTAL, (int)(rl.getLearningRateP() * 100), 10, 0, 110);
 		  alphaPScrollbar.addAdjustmentListener(this);
 		  alphaPScrollbar.setBounds(100, 275, 500, 20);

 		  add(alphaPLabel);
 		  add(alphaPScrollbar);
 		}
    //Alpha P slider for ActorCritic end

    //Alpha slider begin
		alphaLabel = new Label( "\u03b1" + " :" + rl.getLearningRate() );
		alphaLabel.setFont( font );
		alphaLabel.setBounds(25, 305, 75, 20);
 		alphaScrollbar = new Scrollbar(Scrollbar.HORIZONTAL, (int)(rl.getLearningRate() * 100), 10, 0, 110);
 		alphaScrollbar.addAdjustmentListener(this);
 		alphaScrollbar.setBounds(100, 305, 500, 20);
 		add(alphaLabel);
 		add(alphaScrollbar);
    //Alpha slider end

    //Beta slider begin
		betaLabel = new Label( "\u03b2" + " :" + rl.getGibbsBeta() );
		betaLabel.setFont( font );
		betaLabel.setBounds(25, 335, 75, 20);
 		// β uses a factor of 10, not 100. Slider values 0..100 map to β 0.0..10.0, so β = 2.5
 		// starts the slider at 25.
 		betaScrollbar = new Scrollbar(Scrollbar.HORIZONTAL, (int)(rl.getGibbsBeta() * 10), 10, 0, 110);
 		betaScrollbar.addAdjustmentListener(this);
 		betaScrollbar.setBounds(100, 335, 500, 20);
 		add(betaLabel);
 		add(betaScrollbar);
    //Beta slider end

    //Gamma slider begin
		gammaLabel = new Label( "\u03b3" + " :" + rl.getDiscountRate() );
		gammaLabel.setFont( font );
		gammaLabel.setBounds(25, 365, 75, 20);
 		gammaScrollbar = new Scrollbar(Scrollbar.HORIZONTAL, (int)(rl.getDiscountRate() * 100), 10, 0, 110);
 		gammaScrollbar.addAdjustmentListener(this);
 		gammaScrollbar.setBounds(100, 365, 500, 20);
 		add(gammaLabel);
 		add(gammaScrollbar);
    //Gamma slider end

    //update step width slider begin
		if (! rl.returnProposal().equals("Normal")) {
		  nLabel = new Label(" n :" + rl.getUpdateStepWidth() );
		  nLabel.setFont( font );
		  nLabel.setBounds(25, 395, 75, 20);

		  // With a minimum of 1, a maximum of 1010 and a visible amount of 10, n ranges from 1 to
		  // 1000. The slider always starts at DEFAULT_UPDATE_STEP_SIZE.
		  nScrollbar = new Scrollbar(Scrollbar.HORIZONTAL, DEFAULT_UPDATE_STEP_SIZE , 10, 1, 1010);
		  nScrollbar.addAdjustmentListener(this);
		  nScrollbar.setBounds(100, 395, 500, 20);
		  add(nLabel);
		  add(nScrollbar);		
		}
    //update step width slider end

    //Count section begin
		Button countResetButton = new Button("Count Reset");
		countResetButton.setFont( buttonFont );
		countResetButton.setBounds(500, 50, 100, 25);
		countResetButton.addActionListener(this);
		countLabel = new Label("Count :");
		countLabel.setFont( font );
		countLabel.setBounds(300, 50, 150, 20);
		add(countLabel);
		add(countResetButton);
    //Count section end

    //State label begin
		stateLabel = new Label("State :");
		stateLabel.setFont( font );
		stateLabel.setBounds(300, 75, 125, 20);
    //State label end

    //Action label begin
		actLabel = new Label("Action :");
		actLabel.setFont( font );
		actLabel.setBounds(450, 75, 125, 20);
    //Action label end

    //Reward section begin
		Button rewardResetButton = new Button("Reward Reset");
		rewardResetButton.setFont( buttonFont );
		rewardResetButton.setBounds(500, 100, 100, 25);
		rewardResetButton.addActionListener(this);
		rewardLabel = new Label("Reward :");
		rewardLabel.setFont( font );
		rewardLabel.setBounds(300, 100, 200, 20);
		sumRewLabel = new Label("Total Reward :");
		sumRewLabel.setFont( font );
		sumRewLabel.setBounds(300, 125, 300, 20);
    //Reward section end

    //State, Action, RewardLabel and SumReward Label Addition begin
		add(stateLabel);
		add(actLabel);
		add(rewardLabel);
		add(sumRewLabel);
		add(rewardResetButton);
    //State, Action, RewardLabel and SumReward Label Addition end

    // create comment area
    commentLabel = new Label("");
	// The comment area spans from x = 50 to the right edge of the applet.
	commentLabel.setBounds(50, 250, APPLET_WIDTH - 50, 20);

	add(commentLabel);
  }


  /**
   * start method creates a new thread called main
   */
	public void start() {

    // main is static, so only one animation thread runs. Start while it is already running does
    // nothing further.
    if ( main == null ) {
      main = new Thread(this);
      main.start();
    }
	}

  /**
   * stop method clears the thread reference so that the run loop ends
   */
	public void stop() {

    if ( main != null ) {
      // Clearing main ends the run loop at its next check, which may come up to speed milliseconds
      // later, after the current sleep.
      main = null;
    }
	}

  /**
   * destroy method is called when needing to stop the program by using the stop() method
   */
	public void destroy() {
		stop();
	}

  /**
   * run() repaints the applet repeatedly while the thread is active, waiting speed milliseconds between repaints
   */
	public void run() {

		try {
			// The loop ends once main no longer holds this thread (stop clears it, or a new Start
			// replaced it), or earlier if sleep is interrupted.
			while ( main == Thread.currentThread() ) {
				repaint();
				Thread.sleep(speed);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

  //to prevent flicking
	public void update(Graphics g) {
		// Overriding update skips the default background clear before paint, which would otherwise
		// make the animation flicker.
		paint(g);
	}

	/**
	 * paint is used for painting all the objects onto the screen graphics for the ArmApplet.
	 */
  public void paint(Graphics g) {
		
		// Each repaint performs at most one learning step, so the interval in speed also sets how
		// fast learning runs. Nothing is learned while stopFlag is true.
		if (! stopFlag) {
			content();
			// count feeds the overflow check in content. countMeter is only displayed and is
			// cleared separately by Count Reset.
			count++;
			countMeter++;
		}

		// set background color of the monitor area
		if(osG == null) {
		  osG = osImg.getGraphics();
		}
		osG.setFont( font );
		osG.setColor(new Color(238, 238, 238));
		osG.fillRect(MONITOR_OFFSET_X, MONITOR_OFFSET_Y, MONITOR_WIDTH, MONITOR_HEIGHT);

		// set background image
		osG.drawImage(armBGImage, MONITOR_OFFSET_X, MONITOR_OFFSET_Y, this); //(image drawn,x,y,observer)
		osG.setColor(new Color(204, 204, 204));


		// draw the count
		countLabel.setText("Count : " + countMeter);

		// draw the actual state values
		stateLabel.setText("State : " + (int)rl.getState(0) + ", " + (int)rl.getState(1) );
		// draw actions
		actLabel.setText("Action : " + (int)rl.getAction(0) + ", " + (int)rl.getAction(1) );

		// draw the reward
    rewardLabel.setText("Reward : " + formatDecimal(rl.getReward(), 2) );
		sumRewLabel.setText("Total Reward : " + formatDecimal(sumReward, 2) );

		// update component if the paramater is updated
		if (rl.isParamUpdateStep() && (! rl.returnProposal().equals("Normal")) ) {
			nLabel.setText(" n :" + rl.getUpdateStepWidth() );
			nScrollbar.setValue( rl.getUpdateStepWidth() );
			alphaLabel.setText( "\u03b1" + " :" + rl.getLearningRate() );
      alphaScrollbar.setValue((int)(rl.getLearningRate() * 100.0));

			// alphaPLabel and alphaPScrollbar are created only for ActorCritic, so they are
			// touched only under the same test.
			if (rl.returnAlgorithm().equals("ActorCritic")) {
			  alphaPLabel.setText( "\u03b1" + 'p' + ":" + rl.getLearningRateP() );
			  alphaPScrollbar.setValue((int)(rl.getLearningRateP() * 100.0));
			}
			betaLabel.setText( "\u03b2" + " :" + rl.getGibbsBeta() );
			betaScrollbar.setValue((int)(rl.getGibbsBeta() * 10.0));
			gammaLabel.setText( "\u03b3" + " :" + rl.getDiscountRate() );
			gammaScrollbar.setValue((int)(rl.getDiscountRate() * 100.0));
		}
					
    // draw body
    for( int i = 0 ; i < 4 ; i ++){
      bodyPolygon.addPoint( (int)( env.getBodyPoint(i).getX() * scale) + monitorOffsetX, (int)( env.getBodyPoint(i).getY() * scale) + monitorOffsetY );
    }
    osG.setColor(new Color(204,204,204));
    osG.fillPolygon(bodyPolygon);
    osG.setColor(new Color(51,51,51));
    osG.drawPolygon(bodyPolygon);
    // The polygons are reused every frame, so they must be reset after drawing. Otherwise points
    // would pile up from one frame to the next.
    bodyPolygon.reset();

    // draw upper arm
    for(int i = 0; i < 4; i++){
      upperArmPolygon.addPoint( (int)( env.getUpperArmPoint(i).getX() * scale + monitorOffsetX), (int)( env.getUpperArmPoint(i).getY() * scale + monitorOffsetY) );
    }
    osG.setColor(new Color(204,204,204));
    osG.fillPolygon(upperArmPolygon);
    osG.setColor(new Color(51,51,51));
    osG.drawPolygon(upperArmPolygon);
    upperArmPolygon.reset();

    // draw fore arm
    for(int i = 0 ; i < 3 ; i ++){
      foreArmPolygon.addPoint( (int)( env.getForeArmPoint(i).getX() * scale) + monitorOffsetX, (int)( env.getForeArmPoint(i).getY() * scale)+ monitorOffsetY );
    }
    osG.setColor(new Color(204,204,204));
    osG.fillPolygon(foreArmPolygon);
    osG.setColor(new Color(51,51,51));
    osG.drawPolygon(foreArmPolygon);
    foreArmPolygon.reset();

    // draw shaft
    osG.setColor(new Color(153,153,153));
    osG.fillOval( (int)(env.getShaft1Offset().getX() * scale ) + monitorOffsetX, (int)(env.getShaft1Offset().getY() * scale) + monitorOffsetY, (int)(env.getShaft1Radius() * 2 * scale), (int)(env.getShaft1Radius() * 2 * scale) );
    osG.fillOval( (int)(env.getShaft2Offset().getX() * scale ) + monitorOffsetX, (int)(env.getShaft2Offset().getY() * scale) + monitorOffsetY, (int)(env.getShaft2Radius() * 2 * scale), (int)(env.getShaft2Radius() * 2 * scale) );

    osG.setColor(new Color(51,51,51));
    osG.drawOval( (int)(env.getShaft1Offset().getX() * scale ) + monitorOffsetX, (int)(env.getShaft1Offset().getY() * scale) + monitorOffsetY, (int)(env.getShaft1Radius() * 2 * scale), (int)(env.getShaft1Radius() * 2 * scale) );
    osG.drawOval( (int)(env.getShaft2Offset().getX() * scale ) + monitorOffsetX, (int)(env.getShaft2Offset().getY() * scale) + monitorOffsetY, (int)(env.getShaft2Radius() * 2 * scale), (int)(env.getShaft2Radius() * 2 * scale) );

    // draw floor
    osG.setColor( new Color(102, 102, 102) );
    // The floor fills from getFloorY down to the assumed monitor height, scaled the same way as
    // the arm.
    osG.fillRect( monitorOffsetX, (int)(env.getFloorY() * scale + monitorOffsetY),
    			monitorWidth - 1, (int)( (env.getAssumptionMonitorHeight() - env.getFloorY()) * scale ) );
    osG.setColor(new Color(153,153,153));

    //draw light part of floor
    for(int i = -1; i <= 4; i ++){
      osG.fillRect( 
                        (int)( (monitorOffsetX + i*(MONITOR_WIDTH)/3) + env.getFloorDiff() * scale),
                        (int)(env.getFloorY() * scale + monitorOffsetY),
    		 monitorWidth / 6 - 1, (int)( (env.getAssumptionMonitorHeight() - env.getFloorY())* scale) );
    }

    // draw arrow mark
    distance = env.getMoveDistance() * scale;
    // The arrow is drawn only while the body moves. Its tip sits at the body offset on the floor
    // line, with its base offset by distance and 5 pixels above and below. A positive distance
    // gives a white outlined arrow, and a negative one gives a black filled arrow.
    if( distance != 0){
      arrowPolygon.addPoint( (int)(env.getBodyOffsetX() * scale + monitorOffsetX - distance ), (int)( env.getFloorY() * scale + monitorOffsetY - 5 ) );
      arrowPolygon.addPoint( (int)(env.getBodyOffsetX() * scale + monitorOffsetX ), (int)( env.getFloorY() * scale + monitorOffsetY ) );
      arrowPolygon.addPoint( (int)(env.getBodyOffsetX() * scale + monitorOffsetX - distance ), (int)( env.getFloorY() * scale + monitorOffsetY + 5 ) );
      if( distance > 0){
        osG.setColor(Color.white);
        osG.fillPolygon(arrowPolygon);
        osG.setColor(Color.black);
        osG.drawPolygon(arrowPolygon);
      }
      else if( distance < 0){
        osG.setColor(Color.black);
        osG.fillPolygon(arrowPolygon);
      }
      arrowPolygon.reset();
    }


		// draw looking image to screen (that is flicking-free) 
		g.setClip(MONITOR_OFFSET_X, MONITOR_OFFSET_Y, MONITOR_WIDTH, MONITOR_HEIGHT);
    g.drawImage(osImg, 0, 0, this); //(image drawn,offsetx,offsety,observer)
	}

	//contents for arm simulation
  void content() { //start
		// select actual action.
    actionData = rl.selectAction();

    content( actionData );
	}
    
  // contents with argument
	void content( double[] action ) {

    // initialize counter when maximum value
		if ( rl.isParamUpdateStep() && count > Integer.MAX_VALUE - rl.getUpdateStepWidth() )
			count = 0;

    // assign action, reward and state
		rl.setAction( action );
		// Order matters: the action is stored before it is executed, and the reward comes from
		// executing it. The state is set to the observation after the move, so
		// evaluateCurrentState and reinforce both see the post-action state.
		rl.setReward( env.executeAction( rl.getAction() ) );
    rl.setState( env.getObservation() );

		// learning step
		rl.evaluateCurrentState();
		rl.reinforce( rl.getReward() );
    	sumReward += rl.getReward();
		rl.rewDevide(rl.getReward());
	}


	// convert number to String with decimal form
	String formatDecimal(double n, int decimalLength) {

		// Written without an exponent, so 1.0E-4 becomes "0.00010" and 1.0E7 becomes "10000000".
		String formattedDecimal = BigDecimal.valueOf(n).toPlainString();

    // Truncates rather than rounds. 3.14159 becomes "3.14", and 0.999 becomes "0.99". Strings
    // already short enough, such as "2.0", or with no decimal point are returned unchanged.
    formattedDecimal = (formattedDecimal.contains(".") && formattedDecimal.length() > formattedDecimal.indexOf(".") + decimalLength + 1)? formattedDecimal.substring(0, formattedDecimal.indexOf(".") + decimalLength + 1): formattedDecimal;

		return formattedDecimal;
	}

	/**
	 * actionPerformed handles the button events: Start, Stop, Learning Reset, Count Reset and Reward Reset.
	 */
	public void actionPerformed(ActionEvent evt) {

		// if button of "Start" is pushed
		if ( evt.getActionCommand().equals("Start") ) {
      // stopFlag is cleared before start, so the first repaint already runs a learning step. This
      // also covers the case where the thread is already running.
      stopFlag = false;
			start();
    }
		// If the button of "Stop" is pushed
		else if ( evt.getActionCommand().equals("Stop") ) {
      stopFlag = true;
			stop();
    }
		// If the button of "Learning Reset"
		else if ( evt.getActionCommand().equals("Learning Reset") ) {
      // Learning Reset stops the loop and rebuilds the learner from the same grids, then re-reads
      // the saved parameters. countMeter and sumReward are kept.
      stopFlag = true;
			stop();
			
			rl.initialize( stateGrid, actGrid );
			rl.readSaveParam();
			count = 0;
			repaint();
		}

		// If the button of "Count Reset" is pushed
		if ( evt.getActionCommand().equals("Count Reset") ) {
			countMeter = 0;
			countLabel.setText("Count : " + countMeter);
		}
		

		// If the button of "Reward Reset" is pushed
		if ( evt.getActionCommand().equals("Reward Reset") ) {
      		sumReward = 0;
			sumRewLabel.setText("Total Reward : " + formatDecimal(sumReward, 2) );
		}
		
	}

	// change the repaint interval when a speed is chosen
	public void itemStateChanged(ItemEvent evt) {
    	
		// These strings must match the items added to speedChoice in init. An unmatched item
		// leaves speed unchanged.
		String item = speedChoice.getSelectedItem();
		if ( item.equals("1ms") ) {
			speed = 1;
    }
		else if ( item.equals("10ms") ) {
			speed = 10;
    }
		else if ( item.equals("100ms") ) {
			speed = 100;
    }
		else if ( item.equals("250ms") ) {
			speed = 250;
    }
		else if ( item.equals("500ms") ) {
			speed = 500;
    }
		else if ( item.equals("1s") ) {
			speed = 1000;
    }
    	
	}
	
	// change the parameter when the slider is moved
	public void adjustmentValueChanged(AdjustmentEvent evt) {
        
		// The cast holds because only Scrollbars register this object as an AdjustmentListener.
		Scrollbar obj = (Scrollbar) evt.getAdjustable();

		if ( obj == nScrollbar ) {
      rl.setUpdateStepWidth( nScrollbar.getValue() );
      nLabel.setText(" n :" + rl.getUpdateStepWidth() );
    }
		else if ( obj == alphaScrollbar ) {
      // Slider values are hundredths, so 35 becomes 0.35.
      rl.setLearningRate( alphaScrollbar.getValue() / 100.0 );
			alphaLabel.setText( "\u03b1" + " :" + rl.getLearningRate() );
    }
		else if ( obj == alphaPScrollbar ) {
      rl.setLearningRateP( alphaPScrollbar.getValue() / 100.0 );
			alphaPLabel.setText( "\u03b1" + 'p' + ":" + rl.getLearningRateP() );
    }
		else if ( obj == betaScrollbar ) {
      // β is in tenths, so a slider value of 25 becomes 2.5.
      rl.setGibbsBeta( betaScrollbar.getValue() / 10.0 );
			betaLabel.setText( "\u03b2" + " :" + rl.getGibbsBeta() );
    }
		else if ( obj == gammaScrollbar ) {
      rl.setDiscountRate( gammaScrollbar.getValue() / 100.0 );
			gammaLabel.setText( "\u03b3" + " :" + rl.getDiscountRate() );
    }
	}

  // constructor
  // when ArmApplet instance is generated
	public ArmApplet() {
		initFields();
	}
			
	
}

package environment;

import java.awt.geom.Point2D;

/**
 * < Crawling arm problem > <br>
 * <p>
 * A box-shaped body rests on the floor, and a two-link arm stands on its top front corner: the
 * upper arm from shaft 1 (shoulder) to shaft 2 (elbow), the forearm from shaft 2 to the tip. When
 * the tip pulls along the floor the body crawls. Reward is the distance moved, forward positive.
 * </p>
 * <p>
 * At each time step, agent chooses the target angle of each joint from a grid of ANGLE_NUM angles.
 * The observation is the pair of current angle indices.
 * </p>
 * <p>
 * Coordinates are those of an assumed monitor: origin at the top left, y downward. The body stays
 * put in the picture, and the floor moves instead.
 * </p>
 */
public class Arm {
	// Assumed monitor
	static final double MONITOR_WIDTH = 30.0, MONITOR_HEIGHT = 20.0;
	static final double FLOOR_Y = 17.0;
	
	// The floor stripes are drawn a third of the monitor apart.
	static final double FLOOR_PERIOD = MONITOR_WIDTH / 3;
	
	// Body
	static final double BODY_OFFSET_X = 4.0;
	static final double BODY_WIDTH = 8.0, BODY_HEIGHT = 4.0;
	
	// Arm
	static final double UPPER_ARM_LENGTH = 6.0, FORE_ARM_LENGTH = 6.0;
	static final double ARM_HALF_WIDTH = 0.5;
	static final double SHAFT1_RADIUS = 0.8, SHAFT2_RADIUS = 0.6;
	
	// Joint angles [degree]: the shoulder above the horizontal, the elbow against the upper arm.
	static final int ANGLE_NUM = 5;
	static final double[] SHOULDER_ANGLES = {-20.0, 0.0, 20.0, 40.0, 60.0};
	static final double[] ELBOW_ANGLES = {-120.0, -90.0, -60.0, -30.0, 0.0};
	static final int INIT_SHOULDER = 2, INIT_ELBOW = 2;
	
	// A move from the current angles to the targets is made in this many sub-steps.
	static final int SUB_STEP_NUM = 10;
	
	/** Observation */
	public double[] observe;
	
	/** Observation dimension */
	public int observeDim;
	
	/** Observation range and type */
	public int[] observeAttr;
	
	/** Action dimension */
	public int actionDim;
	
	/** Action range and type */
	public int[] actionAttr;
	
	/** Current angle indices of the shoulder and the elbow */
	int[] angleIndex;
	
	/** Current angles [radian] */
	double shoulderAngle;
	double elbowAngle;
	
	/** Displacement of the body in the last step, forward positive */
	double moveDistance;
	
	/** Shift of the floor stripes, in [0, FLOOR_PERIOD) */
	double floorDiff;
	
	double reward;
	
	public Arm() {
		// ------ Observation ------
		observeDim = 2;
		observeAttr = new int[] {ANGLE_NUM, ANGLE_NUM};
		observe = new double[observeDim];
		
		// ------ Action ------
		actionDim = 2;
		actionAttr = new int[] {ANGLE_NUM, ANGLE_NUM};
		
		angleIndex = new int[] {INIT_SHOULDER, INIT_ELBOW};
		shoulderAngle = Math.toRadians(SHOULDER_ANGLES[INIT_SHOULDER]);
		elbowAngle = Math.toRadians(ELBOW_ANGLES[INIT_ELBOW]);
		moveDistance = 0.0;
		floorDiff = 0.0;
	}
	
	/**
	 * Execute the action.
	 * 
	 * @param action Target angle indices of the shoulder and the elbow.
	 * @return The reward: the distance the body moved, forward positive.
	 */
	public double executeAction(double action[]) {
		int[] target = new int[actionDim];
		// The action is truncated to an int and clamped to 0..actionAttr[i] - 1.
		for (int i = 0; i < actionDim; i++) {
			target[i] = (int) (action[i]);
			if (target[i] < 0) {
				target[i] = 0;
			} else if (target[i] >= actionAttr[i]) {
				target[i] = actionAttr[i] - 1;
			}
		}
		
		double startShoulder = shoulderAngle;
		double startElbow = elbowAngle;
		double endShoulder = Math.toRadians(SHOULDER_ANGLES[target[0]]);
		double endElbow = Math.toRadians(ELBOW_ANGLES[target[1]]);
		Point2D prevTip = getTipPoint();
		Point2D tip;
		
		moveDistance = 0.0;
		for (int k = 1; k <= SUB_STEP_NUM; k++) {
			shoulderAngle = startShoulder + (endShoulder - startShoulder) * k / SUB_STEP_NUM;
			elbowAngle = startElbow + (endElbow - startElbow) * k / SUB_STEP_NUM;
			tip = getTipPoint();
			// While the tip is on or below the floor it holds still, and the body slides the other
			// way. A stroke in the air moves nothing.
			if (prevTip.getY() >= FLOOR_Y && tip.getY() >= FLOOR_Y) {
				moveDistance -= tip.getX() - prevTip.getX();
			}
			prevTip = tip;
		}
		angleIndex = target;
		
		// The floor moves back by the displacement.
		floorDiff = ((floorDiff - moveDistance) % FLOOR_PERIOD + FLOOR_PERIOD) % FLOOR_PERIOD;
		
		reward = moveDistance;
		return reward;
	}
	
	/**
	 * @return Current angle indices of the shoulder and the elbow.
	 */
	public double[] getObservation() {
		for (int i = 0; i < observeDim; i++) {
			observe[i] = angleIndex[i];
		}
		return observe;
	}
	
	/**
	 * @return The observation's range and type.
	 */
	public int[] getObservationAttribute() {
		return observeAttr;
	}
	
	/**
	 * @return The dimension of action
	 */
	public int getActionDimension() {
		return actionDim;
	}
	
	/**
	 * @return The possible action.
	 */
	public int[] getActionAttribute() {
		return actionAttr;
	}
	
	/* ------ Drawing part ------ */
	
	/**
	 * @return The factor that fits the assumed monitor into w x h.
	 */
	public double getScale(int w, int h) {
		return Math.min(w / MONITOR_WIDTH, h / MONITOR_HEIGHT);
	}
	
	public double getAssumptionMonitorWidth() {
		return MONITOR_WIDTH;
	}
	
	public double getAssumptionMonitorHeight() {
		return MONITOR_HEIGHT;
	}
	
	/**
	 * @param i 0: top left, 1: top right, 2: bottom right, 3: bottom left.
	 * @return The corner of the body.
	 */
	public Point2D getBodyPoint(int i) {
		double x = BODY_OFFSET_X + ((i == 1 || i == 2) ? BODY_WIDTH : 0.0);
		double y = FLOOR_Y - ((i < 2) ? BODY_HEIGHT : 0.0);
		return new Point2D.Double(x, y);
	}
	
	/**
	 * @param i 0, 1: one side from the shoulder to the elbow; 2, 3: the other side back.
	 * @return The corner of the upper arm.
	 */
	public Point2D getUpperArmPoint(int i) {
		Point2D p = (i == 0 || i == 3) ? getShoulderPoint() : getElbowPoint();
		double side = (i < 2) ? ARM_HALF_WIDTH : -ARM_HALF_WIDTH;
		return new Point2D.Double(p.getX() + side * Math.sin(shoulderAngle), p.getY() + side * Math.cos(shoulderAngle));
	}
	
	/**
	 * @param i 0, 1: the two sides at the elbow; 2: the tip.
	 * @return The corner of the forearm.
	 */
	public Point2D getForeArmPoint(int i) {
		if (i == 2) return getTipPoint();
		Point2D p = getElbowPoint();
		double side = (i == 0) ? ARM_HALF_WIDTH : -ARM_HALF_WIDTH;
		return new Point2D.Double(p.getX() + side * Math.sin(shoulderAngle + elbowAngle),
				p.getY() + side * Math.cos(shoulderAngle + elbowAngle));
	}
	
	/**
	 * @return The top left corner of the circle of shaft 1 (shoulder).
	 */
	public Point2D getShaft1Offset() {
		Point2D p = getShoulderPoint();
		return new Point2D.Double(p.getX() - SHAFT1_RADIUS, p.getY() - SHAFT1_RADIUS);
	}
	
	/**
	 * @return The top left corner of the circle of shaft 2 (elbow).
	 */
	public Point2D getShaft2Offset() {
		Point2D p = getElbowPoint();
		return new Point2D.Double(p.getX() - SHAFT2_RADIUS, p.getY() - SHAFT2_RADIUS);
	}
	
	public double getShaft1Radius() {
		return SHAFT1_RADIUS;
	}
	
	public double getShaft2Radius() {
		return SHAFT2_RADIUS;
	}
	
	public double getFloorY() {
		return FLOOR_Y;
	}
	
	/**
	 * @return The shift of the floor stripes, in [0, width / 3).
	 */
	public double getFloorDiff() {
		return floorDiff;
	}
	
	/**
	 * @return The displacement of the body in the last step, forward positive.
	 */
	public double getMoveDistance() {
		return moveDistance;
	}
	
	/**
	 * @return The left edge of the body, which stays put.
	 */
	public double getBodyOffsetX() {
		return BODY_OFFSET_X;
	}
	
	/** The shoulder sits on the top front corner of the body. */
	Point2D getShoulderPoint() {
		return new Point2D.Double(BODY_OFFSET_X + BODY_WIDTH, FLOOR_Y - BODY_HEIGHT);
	}
	
	Point2D getElbowPoint() {
		Point2D p = getShoulderPoint();
		return new Point2D.Double(p.getX() + UPPER_ARM_LENGTH * Math.cos(shoulderAngle),
				p.getY() - UPPER_ARM_LENGTH * Math.sin(shoulderAngle));
	}
	
	Point2D getTipPoint() {
		Point2D p = getElbowPoint();
		return new Point2D.Double(p.getX() + FORE_ARM_LENGTH * Math.cos(shoulderAngle + elbowAngle),
				p.getY() - FORE_ARM_LENGTH * Math.sin(shoulderAngle + elbowAngle));
	}
}

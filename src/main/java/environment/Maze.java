package environment;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.StringTokenizer;

/**
 * < Maze problem > <br>
 * <p>
 * State transition problem. Discrete state, reward is 0 and 100 when reached the goal state
 * </p>
 * <p>
 * At each time step, agent chooses one of four directions (UP|DOWN|RIGHT|LEFT)
 * </p>
 * 
 */
public class Maze {
	static final String ENVIRONMENT = "Maze";
	
	static final boolean DEBUG_FLAG = false;
	
	// AT : Attribute type
	static final int AT_UNKNOWN = 0, AT_CONTINUOUS = 1;
	
	// Motor attribute type
	static final int CONTINUOUS_ACT = 0, DISCRETE_ACT = 1;
	
	// Actions
	static final int MAX_ACTION_NUM = 4;
	public static final int UP = 0, RIGHT = 1, DOWN = 2, LEFT = 3;
	
	// Emergency wall character pattern
	static final String EMERGENCY_WALL_REGEX = "[0-9|?]";
	
	// Maze data type
	public static final int TYPE_FILE_DATA = 0, TYPE_STRING_DATA = 1;
	
	// Reward
	public static final double GOAL_REWARD = 100.0;
	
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
	
	double[][][] stateTrnProb;
	double[][][] stateTrnRew;
	double[][] goalPattern;
	double[] sensor = new double[1];
	int[] sensorAttr = new int[1];
	int[] motorAttr = new int[1];
	double reward;
	
	/** Current state */
	int currState;
	
	/** Previous state */
	int prevState;
	
	/** Previous action */
	int prevAction;
	
	int mazeDataType = TYPE_FILE_DATA;
	int maxColumn;
	int maxRow;
	int startState;
	int goalState;
	int stateNum;
	
	boolean emergeFlag;
	String emergeType;
	int emergeWallCount;
	char[] emergeWall;
	/**
	 * Wall tables indexed [row][column]. DOWN reads row + 1 and RIGHT reads column + 1, so a maze
	 * can have at most 63 cell rows and 63 cells per row.
	 */
	int[][] tb = new int[64][64];
	int[][] rl = new int[64][64];
	int count;
	
	/** Goal routes */
	int[][] routes;
	
	/**
	 * Until a maze is read, the model is one state with one action that loops to itself, because
	 * AT_CONTINUOUS (1) is used as the size of every axis.
	 */
	public Maze() {
		// ------ Observation ------
		observeDim = 1;
		sensorAttr[0] = AT_CONTINUOUS;
		// observeAttr and sensorAttr are the same array, as are actionAttr and motorAttr, so
		// writing observeAttr[0] also changes sensorAttr[0].
		observeAttr = sensorAttr;
		observe = sensor;
		
		// ------ Action ------
		actionDim = 1;
		motorAttr[0] = AT_CONTINUOUS;
		actionAttr = motorAttr;
		
		// Set 3D matrix.
		stateTrnProb = new double[observeAttr[0]][actionAttr[0]][observeAttr[0]];
		stateTrnRew = new double[observeAttr[0]][actionAttr[0]][observeAttr[0]];
		stateTrnProb[0][0][0] = 1.0;
		stateTrnRew[0][0][0] = 0.0;
		
		currState = 0;
		prevState = currState;
		prevAction = 0;
		
		// Set goal pattern.
		goalPattern = new double[10][2];
		for (int i = 0; i < 10; i++) {
			for (int j = 0; j < 2; j++) {
				goalPattern[i][j] = -1.0;
			}
		}
	}
	
	public Maze(String mazePath) {
		this();
		readMaze(mazePath);
	}
	
	/**
	 * Set maze data type.
	 * 
	 * @param dataType TYPE_FILE_DATA | TYPE_STRING_DATA
	 */
	public void setDataType(int dataType) {
		mazeDataType = dataType;
	}
	
	/**
	 * @return Maze data type.
	 */
	public int getDataType() {
		return mazeDataType;
	}
	
	/**
	 * Read maze data.<br>
	 * @param mazeData Maze data [file path|maze string].
	 */
	public void readMaze(String mazeData) {
		readMaze(mazeData, "-1");
	}
	
	/**
	 * Read maze data.<br>
	 * @param mazeData Maze data [file path|maze string].
	 * @param emWalls Emergency wall characters.
	 */
	public void readMaze(String mazeData, String emWalls) {
		readMaze(mazeData, emWalls, true);
	}
	
	/**
	 * Read maze data.<br>
	 * @param mazeData Maze data [file path|maze string].
	 * @param emWalls Emergency wall characters.
	 * @param resetState Initialize current state value as the init state value.
	 */
	public void readMaze(String mazeData, String emWalls, boolean resetState) {
		// These counters grow while parsing, so they must be reset before each read.
		stateNum = 0;
		count = 0; 
		maxColumn = maxRow = 0;
		emergeFlag = false;
		emergeType = emWalls;
		emergeWallCount = 0;
		emergeWall = new char[11];
		Arrays.fill(emergeWall, '-');
		
		// Make emergency wall data.
		if (!emergeType.equals("-1")) {
			if (emergeType.matches(EMERGENCY_WALL_REGEX)) {
				emergeFlag = true;
			} else {
				System.out.println("Emergency wall error.");
				System.exit(-1);
			}
		}
		
		parseMaze(mazeData, getDataType());
		
		// The goal state is left out only when it is the last cell, so that every other cell keeps
		// its index.
		observeAttr[0] = (goalState == stateNum - 1) ? stateNum - 1 : stateNum;
		if (observeAttr[0] < 1) observeAttr[0] = 1;
		
		actionAttr[0] = MAX_ACTION_NUM;
		if (actionAttr[0] < 1) actionAttr[0] = 1;
		
		if (resetState) {
			// sensorAttr[0] already holds the new state count here, through the shared array.
			currState = startState;
			if (currState < 0) {
				currState = 0;
			} else if (currState >= sensorAttr[0]) {
				currState = sensorAttr[0] - 1;
			}
			prevState = currState;
		}
		
		// Set 3D matrix and goal pattern.
		stateTrnProb = new double[observeAttr[0]][actionAttr[0]][observeAttr[0]];
		stateTrnRew = new double[observeAttr[0]][actionAttr[0]][observeAttr[0]];
		
		/** Evaluate for wall and goal state */
		int cs, ns, wall;
		
		ns = wall = 0;
		
		for (int state = 0; state < observeAttr[0]; state++) {
			for (int action = 0; action < actionAttr[0]; action++) {
				for (int nextState = 0; nextState < observeAttr[0]; nextState++) {
					stateTrnProb[state][action][nextState] = 0.0;
					stateTrnRew[state][action][nextState] = 0.0;
				}
			}
		}
		
		// Set goal pattern.
		goalPattern = new double[10][2];
		for (int i = 0; i < 10; i++) {
			for (int j = 0; j < 2; j++) {
				goalPattern[i][j] = -1.0;
			}
		}
		
		int i = 0;
		
		// State = row * maxRow + column. With maxRow 5, state 7 is row 1, column 2; UP leads to 2
		// and DOWN to 12.
		for (int state = 0; state < stateNum; state++) {
			if (state == goalState) continue;
			
			cs = state;
			
			for (int action = 0; action <MAX_ACTION_NUM; action++) {
				ns = 0; reward = 0;
				
				switch (action) {
				case UP:
					ns = cs - maxRow;
					// tb[r][c] is the wall above cell (r, c), and rl[r][c] is the wall to its
					// left.
					wall = tb[cs / maxRow][cs % maxRow];
					break;
				case RIGHT:
					ns = cs + 1;
					wall = rl[cs / maxRow][cs % maxRow + 1];
					break;
				case DOWN:
					ns = cs + maxRow;
					wall = tb[cs / maxRow + 1][cs % maxRow];
					break;
				case LEFT:
					ns = cs - 1;
					wall = rl[cs / maxRow][cs % maxRow];
					break;
				default:
					break;
				}
				
				// Moving into a wall leaves the agent where it is.
				if (wall == 1) { // Wall in the direction of the action.
					ns = cs;
				} else if (ns == goalState) {
					reward = GOAL_REWARD;
					ns = startState;
					stateTrnRew[cs][action][ns] = reward;
					goalPattern[i][0] = cs;
					goalPattern[i][1] = action;
					i++;
				}
				
				stateTrnProb[cs][action][ns] = 1.0;
			}
		}
	}
	
	/**
	 * Parse maze data.
	 * 
	 * @param mazeData
	 *        Maze data.
	 * @param dataType
	 *        Maze data type [TYPE_FILE_DATA|TYPE_STRING_DATA]
	 */
	void parseMaze(String mazeData, int dataType) {
		String line;
		
		switch (dataType) {
			// Include string token.
			case TYPE_STRING_DATA:
				StringTokenizer tk;
				
				// The tokenizer drops empty tokens, so blank lines never reach parseMazeStr.
				tk = new StringTokenizer(mazeData, "\n");
				while (tk.hasMoreTokens()) {
					mazeData = tk.nextToken();
					parseMazeStr(mazeData);
					count++;
				}
				break;
			
			// Input the maze data file.
			case TYPE_FILE_DATA:
				try (BufferedReader br = new BufferedReader(new FileReader(mazeData))) {
					while ((line = br.readLine()) != null) {
						parseMazeStr(line);
						count++;
					}
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * Parse maze data string.
	 * 
	 * @param str
	 *        Maze data string.
	 */
	void parseMazeStr(String str) {
		StringTokenizer st;
		String s;
		
		st = new StringTokenizer(str);
		// Blank and '#' lines undo the caller's count++, so wall and state lines keep alternating.
		if (!st.hasMoreTokens() || str.startsWith("#")) {
			count--; return;
		}
		
		// Set maze data to array.
		if (count % 2 == 0) { /** Wall data */
			
			// Top - bottom wall.
			for (int i = 0; i < str.length(); i++) {
				// Character i belongs to column i / 2. Corners '+' sit at even i and are skipped;
				// walls sit at odd i.
				s = Character.toString(str.charAt(i));
				if (s.equals("+")) { // Nothing to do.
				} else if (s.equals("-") || (emergeFlag && s.equals(emergeType))) {
					tb[count / 2][i / 2] = 1;
				} else if (s.equals(" ") || s.matches(EMERGENCY_WALL_REGEX)) {
					tb[count / 2][i / 2] = 0;
				} else {
					System.out.println("TB-wall " + s + " Data error.");
					System.exit(-1);
				}
				
				if (s.matches(EMERGENCY_WALL_REGEX)) {
					if (String.valueOf(emergeWall).indexOf(s.charAt(0)) < 0) {
						emergeWall[emergeWallCount++] = s.charAt(0);
					}
				}
				
				// maxRow counts the non-'+' characters of the first wall line, which is the number
				// of cells per row: "+-+-+-+-+-+" gives 5.
				if (count / 2 == 0 && !s.equals("+")) {
					maxRow++;
				}
			}
			
		} else { /** State data */
			for (int i = 0; i < str.length(); i++) {
				s = Character.toString(str.charAt(i));
				// Even i is the wall left of cell i / 2; odd i is the cell itself.
				if (i % 2 == 0) {
					if (s.equals("|") || (emergeFlag && s.equals(emergeType))) {
						rl[count / 2][i / 2] = 1;
					} else if (s.equals(" ") || s.matches(EMERGENCY_WALL_REGEX)) {
						rl[count / 2][i / 2] = 0;
					} else {
						System.out.println("RL-wall " + s + " Data error.");
						System.exit(-1);
					}
					
					// '|' also matches EMERGENCY_WALL_REGEX, so it is kept out of emergeWall here.
					if (!s.equals("|")) {
						if (s.matches(EMERGENCY_WALL_REGEX)) {
							if (String.valueOf(emergeWall).indexOf(s.charAt(0)) < 0) {
								emergeWall[emergeWallCount++] = s.charAt(0);
							}
						}
					}
				} else {
					if (s.equals("S")) {
						startState = stateNum;
					} else if (s.equals("G")) {
						goalState = stateNum;
					} else if (s.equals(" ")) {
					} else {
						System.out.println("State " + s + " Data error.");
						System.exit(-1);
					}
					
					// Cells are numbered in reading order, left to right and top to bottom.
					stateNum++;
				}
			}
			maxColumn++;
		}
	}
	
	/**
	 * @param state
	 * @param action
	 * @return The pass direction.
	 */
	public int canThrough(int state, int action) {
		int pass = -1;
		int nextState = 0;
		if (state >= observeAttr[0])
			return pass;
			
		for (int nb = 0; nb < stateTrnProb[state][action].length; nb++) {
			if (stateTrnProb[state][action][nb] > 0.0) {
				if (nb == state) {
					pass = 0; // Stays in the same state.
				} else {
					switch (action) {
					case UP:
						nextState = state - maxRow;
						break;
					case RIGHT:
						nextState = state + 1;
						break;
					case DOWN:
						nextState = state + maxRow;
						break;
					case LEFT:
						nextState = state - 1;
						break;
					default:
						break;
					}
					if (nb == nextState) {
						pass = 1;
					} else {
						pass = 2;
					}
				}
				// Only the first next state with nonzero probability is examined.
				break;
			}
		}
		return pass;
	}
	
	/**
	 * Set goal pattern.
	 */
	public void setGoalPattern(int[][] gp) {
		routes = new int[gp.length][];
		for (int i = 0; i < gp.length; i++) {
			routes[i] = new int[gp[i].length];
			for (int j = 0; j < gp[i].length; j++) {
				routes[i][j] = gp[i][j];
			}
		}
	}
	
	/**
	 * @param pattern
	 * @return The index of goal pattern. The -1 if there are no goal pattern.
	 */
	public int getGoalPattern(int[] pattern) {
		// Returns the first route whose leading entries equal pattern. An empty pattern matches
		// route 0. setGoalPattern must be called first, and each route must be at least as long as
		// pattern.
		boolean found = false;
		
		for (int i = 0; i < routes.length; i++) {
			found = true;
			for (int j = 0; j < pattern.length; j++) {
				if ((found = (routes[i][j] == pattern[j]))) {
					continue;
				}
				break;
			}
			if (found) return i;
		}
		return -1;
	}
	
	/**
	 * @return The emergence wall's character.
	 */
	public char[] getEmergeWalls() {
		return emergeWall;
	}
	
	/**
	 * @return The maze row. [height]
	 */
	public int getMazeRow() {
		return maxRow;
	}
	
	/**
	 * @return The maze column. [width]
	 */
	public int getMazeColumn() {
		return maxColumn;
	}
	
	/**
	 * @return The maze state starting point.
	 */
	public int getMazeStart() {
		return startState;
	}
	
	/**
	 * @return The maze goal state.
	 */
	public int getMazeGoal() {
		return goalState;
	}
	
	/**
	 * Read intermidiate maze data.
	 * 
	 * @param fileName
	 *        The full path of intermidiate data.
	 */
	public void readMazeIntermediate(String fileName) {
		// Expects the header line, then NumOfState, NumOfAction and InitialState lines in that
		// order. After that come "%" comments, "state X action Y sN p ..." probability lines, and
		// "If sX [aY [sZ]] then reward = r" lines.
		String line, key, s;
		StringTokenizer tk;
		int state, nextState;
		int action;
		
		try (BufferedReader br = new BufferedReader(new FileReader(fileName))) {
			// Check whether it is a MDP file.
			line = br.readLine();
			if (line.equals("MDP matrix data")) {
				// First, read total of states.
				line = br.readLine();
				tk = new StringTokenizer(line);
				key = tk.nextToken();
				if (key.equals("NumOfState")) {
					if (tk.hasMoreTokens()) {
						s = tk.nextToken();
						observeAttr[0] = Integer.valueOf(s);
						if (observeAttr[0] < 1)
							observeAttr[0] = 1;
					}
				}
				
				// Second, read total of actions.
				line = br.readLine();
				tk = new StringTokenizer(line);
				key = tk.nextToken();
				if (key.equals("NumOfAction")) {
					if (tk.hasMoreTokens()) {
						s = tk.nextToken();
						actionAttr[0] = Integer.valueOf(s);
						if (actionAttr[0] < 1)
							actionAttr[0] = 1;
					}
				}
				// Read initial state.
				line = br.readLine();
				tk = new StringTokenizer(line);
				key = tk.nextToken();
				if (key.equals("InitialState")) {
					if (tk.hasMoreTokens()) {
						s = tk.nextToken();
						currState = Integer.valueOf(s);
						if (currState < 0) {
							currState = 0;
						} else if (currState >= sensorAttr[0]) {
							currState = sensorAttr[0] - 1;
						}
						prevState = currState;
					}
				}
				
				// Set 3D matrix.
				stateTrnProb = new double[observeAttr[0]][actionAttr[0]][observeAttr[0]];
				stateTrnRew = new double[observeAttr[0]][actionAttr[0]][observeAttr[0]];
				for (int i = 0; i < observeAttr[0]; i++) {
					for (int j = 0; j < actionAttr[0]; j++) {
						for (int k = 0; k < observeAttr[0]; k++) {
							stateTrnProb[i][j][k] = 0.0;
							stateTrnRew[i][j][k] = 0.0;
						}
					}
				}
				
				// Decode data.
				while ((line = br.readLine()) != null) {
					state = 0;
					action = 0;
					nextState = 0;
					tk = new StringTokenizer(line);
					if (!tk.hasMoreTokens()) {
						continue;
					}
					
					key = tk.nextToken(); // Read key data.
					if (key.startsWith("%")) { // Ignore comment.
					} else if (key.equals("state")) {
						state = Integer.valueOf(tk.nextToken());
						// Indices past the end are clamped to the last state or action.
						if (state >= observeAttr[0]) {
							state = observeAttr[0] - 1;
						}
						s = tk.nextToken();
						if (s.equals("action")) {
							action = Integer.valueOf(tk.nextToken());
							if (action >= actionAttr[0]) {
								action = actionAttr[0] - 1;
							}
							while (tk.hasMoreTokens()) {
								s = tk.nextToken();
								// Tokens come in pairs: an "s<index>" token, then its probability.
								if (s.startsWith("s")) {
									nextState = Integer.valueOf(s.substring(1));
								}
								if (nextState >= observeAttr[0]) {
									nextState = observeAttr[0] - 1;
								}
								stateTrnProb[state][action][nextState] = Double.valueOf(tk.nextToken());
							}
						}
					} else if (key.equals("If")) {
						s = tk.nextToken();
						if (s.startsWith("s")) {
							state = Integer.valueOf(s.substring(1));
						}
						if (state >= observeAttr[0]) {
							state = observeAttr[0] - 1;
						}
						
						s = tk.nextToken();
						if (s.startsWith("a")) {
							action = Integer.valueOf(s.substring(1));
							if (action >= actionAttr[0]) {
								action = actionAttr[0] - 1;
							}
							
							s = tk.nextToken();
							if (s.startsWith("s")) {
								nextState = Integer.valueOf(s.substring(1));
								if (nextState >= observeAttr[0]) {
									nextState = observeAttr[0] - 1;
								}
								
								s = tk.nextToken();
								if (s.equals("then")) {
									s = tk.nextToken();
									if (s.equals("reward")) {
										s = tk.nextToken();
										if (s.equals("=")) {
											stateTrnRew[state][action][nextState] = Double.valueOf(tk.nextToken());
										}
									}
								}
							} else {
								// With no next state given, the reward applies to every next state
								// of this action.
								if (s.equals("then")) {
									s = tk.nextToken();
									if (s.equals("reward")) {
										s = tk.nextToken();
										if (s.equals("=")) {
											reward = Double.valueOf(tk.nextToken());
											
											for (int i = 0; i < observeAttr[0]; i++) {
												stateTrnRew[state][action][i] = reward;
											}
										}
									}
								}
							}
						} else {
							// With no action given, the reward applies to every action and next
							// state.
							if (s.equals("then")) {
								s = tk.nextToken();
								if (s.equals("reward")) {
									s = tk.nextToken();
									if (s.equals("=")) {
										reward = Double.valueOf(tk.nextToken());
										
										for (int i = 0; i < actionAttr[0]; i++) {
											for (int j = 0; j < observeAttr[0]; j++) {
												stateTrnRew[state][i][j] = reward;
											}
										}
									}
								}
							}
						}
					}
				}
			} else {
				System.out.println("This file is not a MDP file.");
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
	
	/**
	 * @return The dimension of observation.
	 */
	public int getObservationDimension() {
		return observeDim;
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
	
	/**
	 * Get observation.
	 * @param i dimension of observation.
	 * @return Observation that specify the dimension
	 */
	public double getObservation(int i) {
		observe = getObservation();
		
		return observe[i];
	}
	
	/**
	 * @return Current state.
	 */
	public double[] getObservation() {
		// Returns the shared sensor array, which is overwritten on every call.
		sensor[0] = currState;
		observe = sensor;
		
		return observe;
	}
	
	/**
	 * Execute the action.
	 * 
	 * @param action
	 * @return The reward
	 */
	public double executeAction(double action[]) {
		int newState = currState;
		// The action is truncated to an int and clamped to 0..actionAttr[0] - 1.
		int sv = (int) (action[0]);
		if (sv < 0) {
			sv = 0;
		} else if (sv >= actionAttr[0]) {
			sv = actionAttr[0] - 1;
		}
		
		double ratio = 0.0;
		for (int k = 0; k < observeAttr[0]; k++) {
			ratio += stateTrnProb[currState][sv][k];
		}
		
		// An all-zero row is replaced in the matrix by equal weights, and the change persists.
		if (ratio <= 0.0) {
			for (int k = 0; k < observeAttr[0]; k++) {
				stateTrnProb[currState][sv][k] = 1.0;
			}
			ratio = observeAttr[0];
		}
		
		// Rows need not sum to 1; states are drawn in proportion to their weights. With weights 1
		// and 3, ratio is 4, and a draw of 2.5 picks state 1.
		double i = ratio * Math.random();
		ratio = 0.0;
		// Used if rounding leaves no cumulative sum above the draw.
		newState = observeAttr[0] - 1;
		
		for (int k = 0; k < observeAttr[0]; k++) {
			ratio += stateTrnProb[currState][sv][k];
			if (ratio > i) {
				newState = k;
				break;
			}
		}
		
		reward = stateTrnRew[currState][sv][newState];
		
		prevState = currState;
		prevAction = sv;
		currState = newState;
		
		return reward;
	}
	
	/**
	 * Set state. <br>
	 * 
	 * @param prev
	 *        Previous state.
	 * @param curr
	 *        Current state.
	 */
	public void setState(int prev, int curr) {
		prevState = prev;
		currState = curr;
	}
	
	public void report(PrintStream ps) {}
	
	/* ------ Fixed maze part ------ */
	
	/**
	 * @return The number of fixed mazes.
	 */
	public int getFixedMazeNum() {
		// Counts the default maze plus cases 1 to 4.
		return 5;
	}
	
	/**
	 * Return maze string.
	 * @param num Maze number
	 * @return Maze string
	 */
	public String getFixedMaze(int num) {
		// Returned for num 0 or any number outside 1 to 4. The digits '0' and '1' in these mazes
		// are emergency walls.
		String maze = "+-+-+-+-+-+\n|S        |\n+ +-+ +-+ +\n| | |   | |\n+ + +-+ +-+\n|     |   |\n+-+ +-+-+0+\n|       1 |\n+ +-+-+ + +\n|     | |G|\n+-+-+-+-+-+\n";
		
		switch (num) {
		case 1:
			maze = "+-+-+-+-+-+-+-+-+\n|S              |\n+ +-+-+-+-+-+-+0+\n|             1G|\n+-+-+-+-+-+-+-+-+\n";
			break;
		case 2:
			maze = "+-+-+-+-+-+-+\n|S          |\n+ +-+ +-+ + +\n| | |   | | |\n+ + +-+ +-+-+\n|     |     |\n+-+ +-+-+-+ +\n|         | |\n+ +-+-+ + +0+\n|     | | 1 |\n+ +-+-+ +-+ +\n|   |     |G|\n+-+-+-+-+-+-+\n";
			break;
		case 3:
			maze = "+-+-+-+-+-+-+\n|S          |\n+ + +-+-+-+ +\n|         | |\n+ + + + + + +\n| |       | |\n+ + + + + + +\n| |       | |\n+ + + + +-+ +\n| |     |   |\n+ +-+-+-+ +0+\n|         1G|\n+-+-+-+-+-+-+\n";
			break;
		case 4:
			maze = "+-+-+-+-+-+-+-+\n|S            |\n+ + +-+-+-+-+ +\n| | |         |\n+ + + +-+-+-+-+\n| | |         |\n+ +-+-+-+-+-+ +\n| |     |     |\n+ + +-+ +-+ + +\n| | |   |   | |\n+ + + +-+-+-+0+\n| | |       1 |\n+ + +-+-+-+-+ +\n|           |G|\n+-+-+-+-+-+-+-+\n";
			break;
		default:
			break;
		}
		
		return maze;
	}
	
	/**
	 * @return Environemnt class name.
	 */
	public String returnEnvironment() {
		return ENVIRONMENT;
	}
}

package misc;

/**
 * A ring of doubles of fixed size. Once the ring is full, each new value takes the place of the
 * oldest one.
 */
public class CycleArray {
	double[] data;
	
	/** Index that the next value is written to */
	int next;
	
	/** Number of stored values, at most the size */
	int count;
	
	public CycleArray(int size) {
		data = new double[size];
		next = 0;
		count = 0;
	}
	
	/**
	 * Store a value, over the oldest one once the ring is full.
	 */
	public void inTern(double value) {
		data[next] = value;
		next = (next + 1) % data.length;
		if (count < data.length) count++;
	}
	
	/**
	 * @return The stored values, oldest first, as long as the size. Slots not yet filled are 0.
	 */
	public double[] returnArray() {
		double[] arr = new double[data.length];
		// Until the ring is full the oldest value is at 0; after that it is where the next one goes.
		int oldest = (count < data.length) ? 0 : next;
		for (int i = 0; i < data.length; i++) {
			arr[i] = data[(oldest + i) % data.length];
		}
		return arr;
	}
	
	/**
	 * @param full Answer false until the ring has been filled once.
	 * @param range Allowed difference between the largest and the smallest value.
	 * @return True when all stored values lie within range of one another.
	 */
	public boolean isSameValue(boolean full, double range) {
		if (full && count < data.length) return false;
		if (count == 0) return true;
		return returnMaxData() - returnMinData() <= range;
	}
	
	public boolean isSameValue(boolean full) {
		return isSameValue(full, 0.0);
	}
	
	/**
	 * @return The largest stored value.
	 */
	public double returnMaxData() {
		double max = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < count; i++) {
			max = Math.max(max, data[i]);
		}
		return max;
	}
	
	double returnMinData() {
		double min = Double.POSITIVE_INFINITY;
		for (int i = 0; i < count; i++) {
			min = Math.min(min, data[i]);
		}
		return min;
	}
}

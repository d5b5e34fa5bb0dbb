package misc;

/**
 * Discrete Fourier transform by the radix-2 fast Fourier transform, so the length of the data must
 * be a power of two. Part 0 is the real parts and part 1 the imaginary parts.
 */
public class FFT {
	/** Signal: [0] real parts, [1] imaginary parts */
	double[][] signal = new double[2][];
	
	/** Fourier coefficients: [0] real parts, [1] imaginary parts */
	double[][] coef = new double[2][];
	
	/**
	 * Set the signal.
	 * @param data Values of the signal.
	 * @param part 0: real parts, 1: imaginary parts (zeros when not set).
	 */
	public void setData(double[] data, int part) {
		signal[part] = data.clone();
	}
	
	/**
	 * Compute X[k] = sum of x[n] * exp(-2 pi i k n / N) over n.
	 */
	public void doFFT() {
		int n = signal[0].length;
		double[] re = signal[0].clone();
		double[] im = (signal[1] != null && signal[1].length == n) ? signal[1].clone() : new double[n];
		double tmp;
		
		// Put the data in bit-reversed order.
		for (int i = 1, j = 0; i < n; i++) {
			int bit = n >> 1;
			for (; (j & bit) != 0; bit >>= 1) {
				j ^= bit;
			}
			j ^= bit;
			if (i < j) {
				tmp = re[i]; re[i] = re[j]; re[j] = tmp;
				tmp = im[i]; im[i] = im[j]; im[j] = tmp;
			}
		}
		
		// Butterflies of length 2, 4, ..., n.
		for (int len = 2; len <= n; len <<= 1) {
			double angle = -2.0 * Math.PI / len;
			for (int start = 0; start < n; start += len) {
				for (int k = 0; k < len / 2; k++) {
					double wr = Math.cos(angle * k);
					double wi = Math.sin(angle * k);
					int p = start + k;
					int q = p + len / 2;
					double xr = re[q] * wr - im[q] * wi;
					double xi = re[q] * wi + im[q] * wr;
					re[q] = re[p] - xr;
					im[q] = im[p] - xi;
					re[p] += xr;
					im[p] += xi;
				}
			}
		}
		coef[0] = re;
		coef[1] = im;
	}
	
	/**
	 * @param part 0: real parts, 1: imaginary parts.
	 * @return The Fourier coefficients, as long as the data.
	 */
	public double[] getData(int part) {
		return coef[part];
	}
}

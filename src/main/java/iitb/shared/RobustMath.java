package iitb.shared;

/**
 * Log-space arithmetic that neither overflows nor turns the log of zero into NaN.
 */
public class RobustMath {
	public static final double LOG0 = Double.NEGATIVE_INFINITY;

	/** log(e^a + e^b), with the larger term factored out. */
	public static double logSumExp(double a, double b) {
		double max = Math.max(a, b);
		if (max == LOG0)
			return LOG0;
		return max + Math.log1p(Math.exp(Math.min(a, b) - max));
	}
}

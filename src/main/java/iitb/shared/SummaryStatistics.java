package iitb.shared;

/**
 * Running mean, variance, maximum and minimum of the values added.
 */
public class SummaryStatistics {
	int n;
	double mean, m2;
	double max = Double.NEGATIVE_INFINITY, min = Double.POSITIVE_INFINITY;

	/** name labels the statistics; nothing reads it. */
	public SummaryStatistics(String name) {
	}
	public void add(double val) {
		// Welford's update keeps the spread accurate for values far from 0.
		n++;
		double delta = val - mean;
		mean += delta / n;
		m2 += delta * (val - mean);
		max = Math.max(max, val);
		min = Math.min(min, val);
	}
	public double getAvg() {
		return mean;
	}
	/** Population variance: 0 for a single value. */
	public double getVariance() {
		return n > 0 ? m2 / n : 0;
	}
	public double getMax() {
		return max;
	}
	public double getMin() {
		return min;
	}
}

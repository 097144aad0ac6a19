package iitb.shared.optimization;

import java.util.Arrays;

/**
 * Minimises a function over the probability simplex by mirror descent: exponentiated-gradient
 * steps from the uniform point, halving the step whenever it would raise the objective.
 */
public class MirrorDescentTrainer {
	double stepSize, tolerance;
	int maxIters;

	public MirrorDescentTrainer(double stepSize, int maxIters, double tolerance) {
		this.stepSize = stepSize;
		this.maxIters = maxIters;
		this.tolerance = tolerance;
	}
	/**
	 * Leaves the minimiser found in lambda, whose entries are overwritten by the uniform start.
	 * Each call of f gets a zeroed grad array. Returns the objective at lambda.
	 */
	public double optimize(double lambda[], GradientCompute f) throws Exception {
		int n = lambda.length;
		Arrays.fill(lambda, 1.0 / n);
		double grad[] = new double[n], next[] = new double[n], nextGrad[] = new double[n];
		double obj = f.computeFunctionGradient(lambda, grad);
		double eta = stepSize;
		for (int iter = 0; iter < maxIters; iter++) {
			// next is lambda*exp(-eta*grad) normalised; the largest exponent is taken off first
			// so that exp cannot overflow.
			double max = Double.NEGATIVE_INFINITY, sum = 0;
			for (int j = 0; j < n; j++) {
				next[j] = Math.log(lambda[j]) - eta * grad[j];
				max = Math.max(max, next[j]);
			}
			for (int j = 0; j < n; j++)
				sum += (next[j] = Math.exp(next[j] - max));
			for (int j = 0; j < n; j++)
				next[j] /= sum;
			Arrays.fill(nextGrad, 0);
			double nextObj = f.computeFunctionGradient(next, nextGrad);
			if (!(nextObj <= obj)) {
				// A rising (or NaN) step is not kept: try a smaller one.
				eta /= 2;
				continue;
			}
			System.arraycopy(next, 0, lambda, 0, n);
			double t[] = grad; grad = nextGrad; nextGrad = t;
			boolean done = obj - nextObj < tolerance;
			obj = nextObj;
			if (done)
				break;
		}
		return obj;
	}
}

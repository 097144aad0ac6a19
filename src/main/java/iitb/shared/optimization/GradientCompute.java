package iitb.shared.optimization;

/**
 * A function to minimise: returns its value at lambda and writes its gradient into grad.
 */
public interface GradientCompute {
	public double computeFunctionGradient(double lambda[], double grad[]) throws Exception;
}

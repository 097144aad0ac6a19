/*
 * Fits mixture weights over a fixed set of points so that the weighted log density of every point
 * under a kernel mixture is as high as possible, where the kernel between points i and j is
 * exp(-width * dist(i, j)). The constructor allocates the weight vector and hands it to a
 * MirrorDescentTrainer together with this object as the GradientCompute, so the trainer's
 * evaluations go through computeFunctionGradient. getDensity and plotDensity then read pi and the
 * distance function to evaluate the fitted density at each point.
 */
package iitb.shared.optimization;

import cern.colt.Arrays;

import iitb.shared.RobustMath;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.xy.DefaultTableXYDataset;
import org.jfree.data.xy.XYSeries;

public class ConvexCluster implements GradientCompute {
	public static interface DistanceFunction {
		public double dist(int i, int j);		
	}
	
	DistanceFunction distF;
	double width;
	double pi[], logPi[];
	float wts[];
	
	public ConvexCluster(int numPts, DistanceFunction dist, double width, float wts[]) throws Exception {
		logPi = new double[numPts];
		pi = new double[numPts];
		this.width = width;
		this.distF = dist;
		this.wts = wts;
		MirrorDescentTrainer trainer = new MirrorDescentTrainer(1, 200, 0.001);
		// Training runs inside the constructor, so getPis returns whatever the trainer leaves in
		// pi as soon as the object exists.
		trainer.optimize(pi, this);
	}
	public double[] getPis() {
		return pi;
	}
	/* (non-Javadoc)
	 * @see iitb.shared.optimization.GradientCompute#computeFunctionGradient(double[], double[])
	 */
	public double computeFunctionGradient(double[] lambda, double[] grad)
			throws Exception {
		// Logs of the current weights are computed once per call, so the inner loop over point
		// pairs does not repeat them.
		for (int i = 0; i < grad.length; i++)
			logPi[i] = Math.log(lambda[i]);
		double obj = 0;
		for (int i = 0; i < lambda.length; i++) {
			// logPr builds log(sum over j of lambda[j] * exp(-width * dist(i, j))) in log space,
			// starting from LOG0 so that the first term alone sets the sum.
			double logPr = RobustMath.LOG0, wt = (wts == null? 1 : wts[i]);
			for (int j = 0; j < grad.length; j++) {
				logPr = RobustMath.logSumExp(logPr, -distF.dist(i, j)*width + logPi[j]);
			}
			// The objective is the negative weighted log-likelihood, so the trainer's minimization
			// raises the density at heavily weighted points.
			obj -= wt * logPr;
			// grad 
			for (int j = 0; j < grad.length; j++) {
				// The derivative of -wt * log(sum) with respect to lambda[j] is -wt * kernel(i, j)
				// / sum; dividing by exp(logPr) keeps that ratio in log space.
				grad[j] -= wt * Math.exp(-distF.dist(i, j)*width - logPr);
			}
		}
		return obj;
	}
	public double getDensity(int i) {
		double density = 0;
		for (int j = 0; j < pi.length; j++) {
			density += Math.exp(-distF.dist(i, j)*width) * pi[j];
		}
		return density;
	}
	public void plotDensity(double pts[], String xAxis) throws FileNotFoundException, IOException { 
        XYSeries xy = new XYSeries("density", true, false);

        DefaultTableXYDataset dataset = new DefaultTableXYDataset();

        for (int i = 0; i < pi.length; i++) {
        	// The series refuses duplicate x values, so a point equal to the previous one is
        	// skipped; this only catches repeats when pts is sorted.
        	if (i > 0 && Math.abs(pts[i]-pts[i-1]) < Double.MIN_VALUE)
        		continue;
            double density = getDensity(i);
            xy.add(pts[i], density);
        }
        dataset.addSeries(xy);     

        JFreeChart chart = ChartFactory.createXYLineChart("", 
        	xAxis, "density", dataset, PlotOrientation.VERTICAL, 
        	false, false, false);
        // The chart is written as a 300 by 100 JPEG to a file named chart in the working
        // directory.
        try (FileOutputStream chartOut = new FileOutputStream("chart")) {
        	ChartUtilities.writeChartAsJPEG(chartOut, chart, 300, 100);
        }
	}
	
	public static void main(String args[]) throws Exception {
		// Four of the five points coincide, so their kernel to each other is exp(0) = 1, while the
		// lone point 0.1 sees them at distance 0.2 with kernel exp(-0.2), about 0.82.
		double pts[] = new double[]{0.1, 0.3, 0.3, 0.3, 0.3};
		float wts[] = new float[]{1,1,1,1, 1};
		class L1Dist implements DistanceFunction {
			public double dist(int i, int j) {
				return Math.abs(pts[i] - pts[j]);
			}
		}
		ConvexCluster cc = new ConvexCluster(pts.length, new L1Dist(), 1.0, wts);
		System.out.println(Arrays.toString(cc.getPis()));
		for (int i = 0; i < wts.length; i++)
			System.out.println(pts[i] + " " + cc.getDensity(i));
	}


}

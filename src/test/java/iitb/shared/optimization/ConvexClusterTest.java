/*
 * Fits a ConvexCluster to five points on a line, one at 0.1 and four at 0.3, with absolute
 * difference as the distance between two points. The tests check that the fitted weights stay on
 * the simplex and leave the lone point, the density at each point, the chart file that plotDensity
 * writes, and the lines that main prints.
 */
package iitb.shared.optimization;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;

public class ConvexClusterTest {
	static final double PTS[] = {0.1, 0.3, 0.3, 0.3, 0.3};

	static ConvexCluster fit(float wts[]) throws Exception {
		return new ConvexCluster(PTS.length, (i, j) -> Math.abs(PTS[i] - PTS[j]), 1.0, wts);
	}

	@Test
	public void fitMovesWeightOffLonePointAndLowersObjective() throws Exception {
		ConvexCluster cc = fit(new float[]{1, 1, 1, 1, 1});
		double pi[] = cc.getPis(), sum = 0;
		for (double p : pi) {
			assertTrue(p >= 0);
			sum += p;
		}
		assertEquals(1, sum, 1e-9);
		// With every point weighted 1, the lone point at 0.1 ends with almost no weight, and the
		// four equal points share the rest evenly.
		assertTrue(pi[0] < 0.01);
		for (int j = 1; j < pi.length; j++)
			assertEquals(pi[1], pi[j], 1e-9);
		double uniform[] = {0.2, 0.2, 0.2, 0.2, 0.2};
		// The fitted weights must give a lower objective than the uniform start.
		assertTrue(cc.computeFunctionGradient(pi.clone(), new double[5])
				< cc.computeFunctionGradient(uniform, new double[5]));
		// null weights weigh every point 1
		assertArrayEquals(pi, fit(null).getPis(), 1e-12);
	}

	@Test
	public void densityOfFittedMixture() throws Exception {
		ConvexCluster cc = fit(null);
		// nearly all weight sits on the four points at 0.3, each 0.2 away from 0.1
		assertEquals(Math.exp(-0.2), cc.getDensity(0), 0.01);
		assertEquals(1, cc.getDensity(1), 0.01);
	}

	@Test
	public void plotWritesJpegChart() throws Exception {
		File chart = new File("chart");
		try {
			fit(null).plotDensity(PTS, "x");
			byte b[] = Files.readAllBytes(chart.toPath());
			// A JPEG file starts with the bytes FF D8, so these checks show that plotDensity wrote
			// JPEG data to the file named chart in the working directory; the finally block
			// deletes it even when an assertion fails.
			assertEquals((byte) 0xFF, b[0]);
			assertEquals((byte) 0xD8, b[1]);
			BufferedImage img = ImageIO.read(chart);
			assertEquals(300, img.getWidth());
			assertEquals(100, img.getHeight());
		} finally {
			chart.delete();
		}
	}

	@Test
	public void mainPrintsWeightsAndDensities() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try {
			System.setOut(new PrintStream(buf, true));
			ConvexCluster.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// main prints a line starting with "[", then one line per point with its coordinate and
		// its density separated by a space; the expected densities are those of
		// densityOfFittedMixture.
		String lines[] = buf.toString().trim().split("\\R");
		assertEquals(1 + PTS.length, lines.length);
		assertTrue(lines[0].startsWith("["));
		for (int i = 0; i < PTS.length; i++) {
			String f[] = lines[i + 1].split(" ");
			assertEquals(PTS[i], Double.parseDouble(f[0]), 0);
			assertEquals(i == 0 ? Math.exp(-0.2) : 1, Double.parseDouble(f[1]), 0.01);
		}
	}
}

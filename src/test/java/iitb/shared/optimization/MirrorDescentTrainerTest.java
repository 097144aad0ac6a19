package iitb.shared.optimization;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class MirrorDescentTrainerTest {
	@Test
	public void risingStepIsNotKept() throws Exception {
		double target[] = {0.4, 0.3, 0.3};
		List<Double> seen = new ArrayList<>();
		// sum of (x-target)^2; grad accumulated with -= and += as ConvexCluster does
		GradientCompute f = (x, grad) -> {
			double obj = 0;
			for (int j = 0; j < x.length; j++) {
				assertEquals(0, grad[j], 0);
				obj += (x[j] - target[j]) * (x[j] - target[j]);
				grad[j] += 2 * (x[j] - target[j]);
			}
			seen.add(obj);
			return obj;
		};
		double x[] = new double[3];
		// a step this large overshoots to a corner, far above the uniform start
		double obj = new MirrorDescentTrainer(1000, 100, 1e-9).optimize(x, f);
		assertTrue(Collections.max(seen) > seen.get(0));
		assertEquals(Collections.min(seen), obj, 0);
		assertEquals(1, x[0] + x[1] + x[2], 1e-9);
		assertArrayEquals(target, x, 0.01);
	}
}

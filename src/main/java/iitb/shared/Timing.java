package iitb.shared;

import java.util.ArrayList;

/**
 * Stopwatches that accumulate the time between each start and stop.
 */
public class Timing {
	// per timer: {start of the running interval, total so far} in nanoseconds
	static ArrayList<long[]> times = new ArrayList<long[]>();

	/** A new timer, already running. */
	public static synchronized int newTimer(String name) {
		times.add(new long[]{System.nanoTime(), 0});
		return times.size() - 1;
	}
	public static synchronized void start(int id) {
		times.get(id)[0] = System.nanoTime();
	}
	public static synchronized void stop(int id) {
		long[] t = times.get(id);
		t[1] += System.nanoTime() - t[0];
	}
}

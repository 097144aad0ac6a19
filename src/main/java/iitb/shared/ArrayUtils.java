package iitb.shared;

import java.util.Arrays;

public class ArrayUtils {
	/** True when vals never decreases. */
	public static boolean isSorted(int[] vals) {
		for (int i = 1; i < vals.length; i++)
			if (vals[i] < vals[i-1])
				return false;
		return true;
	}
	/**
	 * Fills perm so that vals[perm[0]], vals[perm[1]], ... ascend (descend if descending), ties
	 * in their original order. vals is left as it is.
	 */
	public static void sortPermute(int[] vals, int[] perm, boolean descending) {
		Integer[] order = new Integer[vals.length];
		for (int i = 0; i < order.length; i++)
			order[i] = i;
		Arrays.sort(order, (a, b) -> descending ? Integer.compare(vals[b], vals[a]) : Integer.compare(vals[a], vals[b]));
		for (int i = 0; i < order.length; i++)
			perm[i] = order[i];
	}
	/** First index of val in vals, or -1. */
	public static int find(int[] vals, int val) {
		for (int i = 0; i < vals.length; i++)
			if (vals[i] == val)
				return i;
		return -1;
	}
}

package iitb.shared;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntHashSet;

import java.util.Random;

public class RandomPermutation {
	/**
	 * k distinct ids drawn uniformly from 0..n-1 (all of them if k >= n). Floyd's sampling makes
	 * k draws and keeps no array of n, so n may be Integer.MAX_VALUE.
	 */
	public static TIntArrayList selectKRandom(Random rand, int n, int k) {
		k = Math.min(k, n);
		TIntHashSet chosen = new TIntHashSet();
		TIntArrayList ids = new TIntArrayList(Math.max(k, 0));
		for (int j = n - k; j < n; j++) {
			int t = rand.nextInt(j + 1);
			int id = chosen.contains(t) ? j : t;
			chosen.add(id);
			ids.add(id);
		}
		return ids;
	}
}

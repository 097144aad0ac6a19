/*
 * Holds a sparse, reusable snapshot of an Instance: the positions of its non-empty entries and
 * their float values in parallel arrays, plus accuracy, weight, true class and a sample weight.
 * init walks the source twice, first to count entries and then to fill them, while copy takes a
 * direct path when the source is already a CachedInstance. Value lookups then binary-search the
 * stored positions.
 */
package iitb.shared.repository.fixedLengthRecords;

import java.util.Arrays;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

public class CachedInstance implements Instance {
	float[] vals; 
	int[] indices; 
	float acc;
	public float wt;
	double sampleWt = 1;
	int numNE, y;
	public CachedInstance() {
	}
	public CachedInstance(Instance instI) {
		init(instI);
	}
	public CachedInstance(Instance inst, double sampleWt) {
		this(inst);
		// The instance weight is divided by the sample weight, so a weight of 2 with a sample
		// weight of 0.5 becomes 4.
		this.wt /= sampleWt;
		this.sampleWt = sampleWt;
	}
	
	public CachedInstance init(Instance instI) {
		if (instI instanceof CachedInstance) {
			copy(instI);
			return this;
		}
		int sz=0;
		for (int k = instI.nextNonEmpty(0); k != -1; k = instI.nextNonEmpty(k+1))
			sz++;
		// Arrays are reused when already large enough, so slots past numNE keep stale values and
		// every reader must stop at numNE.
		if (vals == null || vals.length < sz) {
			vals = new float[sz];
			indices = new int[sz];
		}
		else
			Arrays.fill(indices, -1);
		numNE = sz;
		sz = 0;
		// Positions are stored in the order nextNonEmpty yields them, which floatValue's binary
		// search needs to be ascending.
		for (int k = instI.nextNonEmpty(0); k != -1; k = instI.nextNonEmpty(k+1)) {
			indices[sz] = k;
			vals[sz] = instI.floatValue(k);
			sz++;
		}
		acc = instI.accuracy();
		wt = instI.instanceWeight();
		y = instI.trueClass();
		return this;
	}

	public void copy(Object obj) {
		if (obj instanceof CachedInstance) {
			CachedInstance inst = (CachedInstance) obj;
			int sz = inst.numNE;
			if (vals == null || vals.length < sz) {
				vals = new float[sz];
				indices = new int[sz];
			}else
				Arrays.fill(indices, -1);
			numNE = sz;		
			for (int i = 0; i < sz; i++) {
				vals[i] = inst.vals[i];
				indices[i] = inst.indices[i];
			}
			acc = inst.acc;
			y = inst.y;
			wt = inst.wt;
			numNE = inst.numNE;
			sampleWt = inst.sampleWt;
		}
		else
			init((Instance)obj);
	}

	@Override
	public String getId() {
		throw new NotImplementedException();
	}

	@Override
	public float accuracy() {
		return acc;
	}

	@Override
	public float floatValue(int i) {
		// The search covers only the first numNE positions; a position with no stored entry reads
		// as 0.
		int search = Arrays.binarySearch(indices, 0, numNE, i);
		if (search >= 0)
			return vals[search];
		else
			return 0;
	}

	@Override
	public String toString(int i) {
		throw new NotImplementedException();
	}

	public double sampleWeight () {
		return sampleWt;
	}

	@Override
	public int numFeatures() {
		throw new NotImplementedException();
	}

	@Override
	public boolean isNumeric(int i) {
		throw new NotImplementedException();
	}

	@Override
	public boolean isMissing(int f) {
		throw new NotImplementedException();
	}

	@Override
	public float instanceWeight() {
		return wt;
	}

	@Override
	public int nextNonEmpty(int pos) {
		throw new NotImplementedException();
	}

	@Override
	public CachedInstance clone() {
		return new CachedInstance(this);
	}
	
	public float nonEmptyValueAt(int k) {
		return vals[k];
	}
	
	public int nonEmptyIndexAt(int k) {
		return indices[k];
	}
	
	public int numNonEmpty() {
		return numNE;
	}
	/**
	 * nonEmptyPos indexes the stored arrays rather than a feature position; the value comes back
	 * through val[0] and the feature position as the return value.
	 */
	public int nonEmptyEntryAt(int nonEmptyPos, float[] val, int prevId) {
		if (nonEmptyPos >= vals.length)
			return -1;
		val[0] = vals[nonEmptyPos];
		return indices[nonEmptyPos];
	}
	@Override
	public int trueClass() {
		return y;
	}
}

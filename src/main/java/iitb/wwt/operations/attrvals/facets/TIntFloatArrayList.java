/*
 * Keeps the pairs in two parallel Trove lists that add always grows together, so index i of both
 * lists is one pair; size counts the keys.
 */
package iitb.wwt.operations.attrvals.facets;

import gnu.trove.TFloatArrayList;
import gnu.trove.TIntArrayList;

/**
 * A list of (int key, float value) pairs.
 */
public class TIntFloatArrayList {
	TIntArrayList keys = new TIntArrayList();
	TFloatArrayList values = new TFloatArrayList();

	public void add(int key, float value) {
		keys.add(key);
		values.add(value);
	}
	public int size() {
		return keys.size();
	}
	public int getKey(int i) {
		return keys.get(i);
	}
	public float getValue(int i) {
		return values.get(i);
	}
}

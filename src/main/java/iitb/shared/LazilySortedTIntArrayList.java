package iitb.shared;

import gnu.trove.TIntArrayList;

/**
 * An int list that sorts itself ascending only when asked and only if an add broke the order.
 */
public class LazilySortedTIntArrayList {
	public int id;
	public float minDocScore;
	TIntArrayList list = new TIntArrayList();
	boolean sorted = true;

	public LazilySortedTIntArrayList(int id) {
		this.id = id;
	}
	public void add(int val) {
		if (list.size() > 0 && val < list.get(list.size() - 1))
			sorted = false;
		list.add(val);
	}
	public void ensureSorted() {
		if (!sorted)
			list.sort();
		sorted = true;
	}
	public int size() {
		return list.size();
	}
	public int get(int i) {
		return list.get(i);
	}
	public TIntArrayList getList() {
		return list;
	}
}

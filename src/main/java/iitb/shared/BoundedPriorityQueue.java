package iitb.shared;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.PriorityQueue;

/**
 * Keeps the k greatest items added. Iterates from the greatest down.
 */
public class BoundedPriorityQueue<T extends Comparable<? super T>> implements Iterable<T> {
	int k;
	PriorityQueue<T> heap = new PriorityQueue<T>(); // smallest kept item on top

	public BoundedPriorityQueue(int k) {
		this.k = k;
	}
	/** True when item is kept; the caller must then not reuse it. */
	public boolean add(T item) {
		if (heap.size() < k) {
			heap.add(item);
			return true;
		}
		if (k == 0 || heap.peek().compareTo(item) >= 0)
			return false;
		heap.poll();
		heap.add(item);
		return true;
	}
	public Iterator<T> iterator() {
		ArrayList<T> items = new ArrayList<T>(heap);
		Collections.sort(items, Collections.reverseOrder());
		return items.iterator();
	}
}

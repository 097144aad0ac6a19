package iitb.shared;

/**
 * An int with a float, ordered by the float.
 */
public class IntFloatPair implements Comparable<IntFloatPair> {
	public int i;
	public float f;

	public IntFloatPair(int i, float f) {
		init(i, f);
	}
	public IntFloatPair init(int i, float f) {
		this.i = i;
		this.f = f;
		return this;
	}
	public int compareTo(IntFloatPair o) {
		return Float.compare(f, o.f);
	}
}

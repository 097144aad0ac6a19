package iitb.shared.repository.fixedLengthRecords;

/**
 * One record: an id, column values as floats, and its true class, weight and accuracy.
 */
public interface Instance {
	String getId();
	float accuracy();
	float floatValue(int i);
	String toString(int i);
	int numFeatures();
	boolean isNumeric(int i);
	boolean isMissing(int i);
	float instanceWeight();
	/** The first feature column at or after pos with a value other than 0, or -1. */
	int nextNonEmpty(int pos);
	int trueClass();
}

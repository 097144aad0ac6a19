/*
 * Declares what a record store reports about its columns: kinds, names, value counts and bounds,
 * and which columns hold labels, scores and bias.
 */
package iitb.shared.repository.fixedLengthRecords;

/**
 * Describes the columns of a record store.
 */
public interface FeatureInfo {
	int numFeatures();
	boolean isNumeric(int i);
	int numValues(int i);
	String name(int i);
	int numActualLabels();
	int trueLabelIndex();
	int predictLabelIndex();
	int predictScoreIndex();
	int biasIndex();
	boolean allBinary();
	float getUBFloatValue(int i);
	float getLBFloatValue(int i);
	int numClasses();
}

package iitb.shared.repository.fixedLengthRecords;

import java.io.IOException;
import java.util.Random;

/**
 * A store of records that can be written, read in full, read at given positions or sampled.
 */
public interface UnifiedFeatureStore {
	void addFeatures(String id, FeatureValues fvals);
	void addFeatures(String id, int partsKey, FeatureValues fvals);
	Instance getFeaturesGivenId(String id, FeatureValues fvals);
	IteratorWithCount getMatchingInstances(String query) throws Exception;
	FeatureInfo getFeatureList();
	void close() throws IOException;
	IteratorWithCount allInstances() throws Exception;
	IteratorWithCount labeledData(Random rand) throws Exception;
	IteratorWithCount instancesAt(int[] linesToRead) throws Exception;
	Instance instanceAt(int pos);
	int size();
}

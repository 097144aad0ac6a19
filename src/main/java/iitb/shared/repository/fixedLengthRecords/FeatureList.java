/*
 * An ordered list of Feature columns that answers schema questions: where the true label,
 * predicted label and predicted score columns sit, how many input features there are, and the
 * value counts and bounds of each column. Label positions and the all-boolean flag are computed
 * together by setLabelIndices on the first query that needs them and then cached, so features
 * added afterwards are not reflected. It also keeps optional per-class weights parsed from a
 * string.
 */
package iitb.shared.repository.fixedLengthRecords;

import gnu.trove.TIntArrayList;

import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

public class FeatureList extends Vector<Feature> implements FeatureInfo {
  /**
   * These stay null until setLabelIndices runs, and each lazy getter uses a null check as its
   * trigger.
   */
  int[] predLabelIndex = null, predScoreIndex = null, actualLabelIndex = null;
  boolean allBinaryF = false;
  HashMap<String, Float> classWts;
  
  public FeatureList() {
    super();
  }
  
	public FeatureList(int initialCapacity) {
	  super(initialCapacity);
	}
	
	public FeatureList(Collection<? extends Feature> c) {
	  super(c);
	}
	
	public FeatureList(int initialCapacity, int capacityIncrement) {
	  super(initialCapacity, capacityIncrement);
	}
	
	
	public int predictLabelIndex() {
		if (predLabelIndex == null)
			setLabelIndices();
		return (predLabelIndex.length > 0 ? predLabelIndex[0]: -1);
	}
	
	public int predictScoreIndex() {
		if (predScoreIndex == null)
			setLabelIndices();
		return (predScoreIndex.length > 0 ? predScoreIndex[0]: -1);
	}
	
	void setLabelIndices() {
		TIntArrayList trueLabels = new TIntArrayList(), predLabels = new TIntArrayList(), predScore = new TIntArrayList(); 
		allBinaryF = true;
		for (int i = 0; i < size(); i++) {
			// The else-if chain puts a feature in only its first matching role: true label, then
			// predicted label, then predicted score.
			if (get(i).isTrueLabel())
				trueLabels.add(i);
			else if (get(i).isPredLabel())
				predLabels.add(i);
			else if (get(i).isPredScore())
				predScore.add(i);
			// Label columns count too, so one non-boolean label clears the flag.
			if (get(i).getTypeId() != Feature.BOOLEAN)
				allBinaryF = false;
		}
		actualLabelIndex = trueLabels.toNativeArray();
		predLabelIndex = predLabels.toNativeArray();
		predScoreIndex = predScore.toNativeArray();
		// True-label columns are expected at the end of the list; with 10 features and one true
		// label, its index must be 9.
		for (int i = 0; i < actualLabelIndex.length; i++)
			assert(actualLabelIndex[i] >= super.size() - actualLabelIndex.length);
	}
	
	public int numFeatures() {
		// Subtracting the true labels gives the input count only because those labels sit at the
		// end.
		return size() - numActualLabels();
	}
	
	public boolean isNumeric(int i) {
		return get(i).isNumeric();
	}
	
	public int numValues(int i) {
		int numVals = get(i).numValues();
		// A non-numeric column with no known value count throws; numeric columns return their
		// count, which may be -1.
		if (numVals <= 0 && !isNumeric(i))
			throw new NotImplementedException();
		return numVals;
	}
	
	public String name(int i) {
		return get(i).getName();
	}
	
	public int numActualLabels() {
		if (actualLabelIndex == null)
			setLabelIndices();
		return actualLabelIndex.length;
	}
	
	public int biasIndex() {
		return -1;
	}

	public boolean allBinary() {
		if (predLabelIndex == null)
			setLabelIndices();
		return allBinaryF;
	}
	
  public float getUBFloatValue(int i) {
  	return get(i).getUBFloatValue();
  }
	
  public float getLBFloatValue(int i) {
  	return get(i).getLBFloatValue();
  }
  
  public float calcAccuracy(String predLabel, String trueLabel) {
  	if (!predLabel.equals(trueLabel))
  		return 0;
  	return 1;
  }
  
  public void setClassWeights(String string) {
  	classWts=new HashMap<String, Float>();
  	String strArr[]=string.split(" ");
  	// The string alternates class and weight, as in pos 2 neg 0.5, so it needs an even number of
  	// tokens.
  	for(int i=0; i<strArr.length; i+=2){
  		String classStr=strArr[i];
  		float wt = Float.parseFloat(strArr[i+1]);
  		classWts.put(classStr, wt);
  	}
  }	
  
  public float calcWeight(String predLabel) {	 
  	// Once weights are set, every label passed must be in the map, since a missing one yields null
  	// and cannot be unboxed.
  	return classWts==null? 1: classWts.get(predLabel);
  }
  
  public boolean hasWeights(){
	  if(classWts!=null)
		return true;
	  return false;
  }
  
	public int trueLabelIndex() {
		if (predLabelIndex == null)
			setLabelIndices();
		return (actualLabelIndex.length > 0 ? actualLabelIndex[0]: -1);
	}

	public int numClasses() {
	  // There must be at least one true-label column; otherwise the index is -1 and the lookup
	  // fails.
	  return numValues(trueLabelIndex());
  }
}

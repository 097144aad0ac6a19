package iitb.shared.repository.fixedLengthRecords;

import java.io.PrintStream;

/**
 * A record of a FeatureList, filled again from the fields of each line read. A numeric column
 * keeps the number read, given out by floatValue in the column's transformed units; any other
 * column keeps the id of its value name.
 */
public class FeatureValuesImpl implements FeatureValues {
	FeatureList fnames;
	String id;
	float[] vals;
	int numFields; // columns the last line had a field for

	public FeatureValuesImpl(FeatureList fnames) {
		this.fnames = fnames;
		vals = new float[fnames.size()];
	}
	public void setId(String id) {
		this.id = id;
	}
	/** Field offset+i is column i. Numeric fields feed the column's statistics, others its value names. */
	public void readFromStringArray(String[] fields, int offset) {
		numFields = Math.min(vals.length, fields.length - offset);
		for (int i = 0; i < vals.length; i++) {
			Feature f = fnames.get(i);
			if (isMissing(i))
				vals[i] = 0;
			else if (f.isNumeric()) {
				vals[i] = Float.parseFloat(fields[offset + i]);
				f.setBounds(vals[i]);
			} else
				vals[i] = f.addAttributeValue(fields[offset + i]);
		}
	}
	@Override
	public String getId() {
		return id;
	}
	@Override
	public float floatValue(int i) {
		return isMissing(i) ? 0 : fnames.get(i).transform(vals[i]);
	}
	/** The value name, or the number as read; "" when missing. */
	@Override
	public String toString(int i) {
		if (isMissing(i))
			return "";
		if (!isNumeric(i))
			return fnames.get(i).getStringValue((int) vals[i]);
		return vals[i] == (int) vals[i] ? Integer.toString((int) vals[i]) : Float.toString(vals[i]);
	}
	@Override
	public void print(int column, PrintStream out) {
		out.print(toString(column));
	}
	@Override
	public int numFeatures() {
		return fnames.numFeatures();
	}
	@Override
	public boolean isNumeric(int i) {
		return fnames.isNumeric(i);
	}
	@Override
	public boolean isMissing(int i) {
		return i >= numFields;
	}
	@Override
	public int nextNonEmpty(int pos) {
		for (int i = pos; i < numFeatures(); i++)
			if (floatValue(i) != 0)
				return i;
		return -1;
	}
	@Override
	public int trueClass() {
		int t = fnames.trueLabelIndex();
		return t < 0 ? -1 : (int) vals[t];
	}
	@Override
	public float instanceWeight() {
		int t = fnames.trueLabelIndex();
		return t < 0 ? 1 : fnames.calcWeight(toString(t));
	}
	@Override
	public float accuracy() {
		int p = fnames.predictLabelIndex(), t = fnames.trueLabelIndex();
		return p < 0 || t < 0 ? 0 : fnames.calcAccuracy(toString(p), toString(t));
	}
}

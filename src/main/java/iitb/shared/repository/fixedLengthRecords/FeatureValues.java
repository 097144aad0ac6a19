package iitb.shared.repository.fixedLengthRecords;

import java.io.PrintStream;

/**
 * A record that can write each of its columns.
 */
public interface FeatureValues extends Instance {
	void print(int column, PrintStream out);
}

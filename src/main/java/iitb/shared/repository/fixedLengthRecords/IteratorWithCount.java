package iitb.shared.repository.fixedLengthRecords;

import java.util.Iterator;

/**
 * Iterator over records that knows how many it covers and which slot the last one answers.
 */
public interface IteratorWithCount extends Iterator<Instance> {
	int size();
	int currentPosition();
}

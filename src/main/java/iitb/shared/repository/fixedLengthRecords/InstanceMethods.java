package iitb.shared.repository.fixedLengthRecords;

import java.util.Objects;

/**
 * Helpers over Instances.
 */
public class InstanceMethods {
	/** Same id and the same non-empty columns with the same values. */
	public static boolean equals(Instance a, Instance b) {
		if (!Objects.equals(a.getId(), b.getId()))
			return false;
		int i = a.nextNonEmpty(0), j = b.nextNonEmpty(0);
		for (; i == j && i != -1; i = a.nextNonEmpty(i+1), j = b.nextNonEmpty(j+1))
			if (a.floatValue(i) != b.floatValue(j))
				return false;
		return i == j;
	}
}

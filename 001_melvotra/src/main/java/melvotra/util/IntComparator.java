package melvotra.util;

/**
 * Compares two ints.
 */
@FunctionalInterface
public interface IntComparator {
	/**
	 * Negative, zero or positive as i1 is less than, equal to or greater than i2.
	 */
	int compare(int i1, int i2);
}

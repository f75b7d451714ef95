package eltabex.util;

import java.util.Comparator;

/**
 * Orders objects by a name that subclasses give, case-insensitively, then case-sensitively.
 */
public abstract class ANameSorter<T> implements Comparator<T> {
	protected abstract String getName(T obj);

	@Override
	public int compare(T o1, T o2) {
		String n1 = getName(o1), n2 = getName(o2);
		// Null names sort first; two nulls are equal.
		if (n1 == null) return n2 == null ? 0 : -1;
		if (n2 == null) return 1;
		int result = n1.compareToIgnoreCase(n2);
		// The case-sensitive tie-break fixes an order for names differing only in case. For
		// example "Abc" comes before "abc", since 'A' < 'a'.
		return result != 0 ? result : n1.compareTo(n2);
	}
}

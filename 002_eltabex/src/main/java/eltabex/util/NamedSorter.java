package eltabex.util;

/**
 * Orders objects by their names, case-insensitively.
 */
public class NamedSorter extends ANameSorter<Object> {
	@Override
	protected String getName(Object obj) {
		// Objects that are not INamed are ordered by their text, "null" for null.
		return Util.getName(obj);
	}
}

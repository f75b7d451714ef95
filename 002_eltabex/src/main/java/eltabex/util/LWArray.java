package eltabex.util;

import java.lang.reflect.Array;

/**
 * A light array for fields of many objects: one element is kept as itself, more as an array.
 */
public class LWArray<T> {
	/** The stored form of the elements. */
	public static Object newArray(Object[] elems) {
		// A single element is kept bare and toArray wraps it back; an empty input gives an empty
		// array.
		if (elems.length == 1) return elems[0];
		// The copy keeps later changes to the caller's array out of the stored form.
		return elems.clone();
	}

	/** The elements of a stored form. */
	@SuppressWarnings("unchecked")
	public static <T> T[] toArray(Object stored, Class<T> type) {
		// Any Object[] is read as the array form; anything else is the one bare element.
		if (stored instanceof Object[]) {
			Object[] src = (Object[])stored;
			T[] result = (T[])Array.newInstance(type, src.length);
			System.arraycopy(src, 0, result, 0, src.length);
			return result;
		}
		T[] result = (T[])Array.newInstance(type, 1);
		result[0] = type.cast(stored);
		return result;
	}
}

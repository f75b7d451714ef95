package melvotra.util;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Lists made to order.
 */
public final class Lists {
	private Lists() {
	}

	/** A new list of {@code n} times the value. */
	public static <T> ArrayList<T> filled(int n, T val) {
		// A mutable copy, unlike the nCopies view. A negative n throws.
		return new ArrayList<>(Collections.nCopies(n, val));
	}
}

package melvotra.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;

/**
 * Sets made from arrays.
 */
public final class Sets {
	private Sets() {
	}

	@SafeVarargs
	public static <T> HashSet<T> fromArrayHS(T... items) {
		// Items equal by equals collapse into one, and the set keeps no order.
		return new HashSet<>(Arrays.asList(items));
	}

	@SafeVarargs
	public static <T> LinkedHashSet<T> fromArrayLHS(T... items) {
		return new LinkedHashSet<>(Arrays.asList(items));
	}

	@SafeVarargs
	public static <T> IdentityHashSet<T> fromArrayIHS(T... items) {
		return new IdentityHashSet<>(Arrays.asList(items));
	}

	@SafeVarargs
	public static <T> LinkedIdentityHashSet<T> fromArrayLIHS(T... items) {
		return new LinkedIdentityHashSet<>(Arrays.asList(items));
	}

	/** A new set of the items of {@code base} followed by {@code more}, in order. */
	@SafeVarargs
	public static <T> LinkedHashSet<T> appendLHS(Collection<? extends T> base, T... more) {
		// Items of base come first; an item of more already present keeps its earlier place rather
		// than moving to the end.
		LinkedHashSet<T> s = new LinkedHashSet<>(base);
		s.addAll(Arrays.asList(more));
		return s;
	}
}

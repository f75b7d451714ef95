package melvotra.util;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Predicates over objects: everything, nothing, the members of a collection, and cached ones.
 */
public class Filters extends Predicates {
	protected Filters() {
	}

	public static <T> Predicate<T> acceptAll() {
		return alwaysTrue();
	}

	/**
	 * type only fixes T for the caller; it is never checked against the objects tested.
	 */
	public static <T> Predicate<T> acceptAll(Class<T> type) {
		return alwaysTrue();
	}

	public static <T> Predicate<T> rejectAll() {
		return alwaysFalse();
	}

	public static <T> Predicate<T> rejectAll(Class<T> type) {
		return alwaysFalse();
	}

	/** Accepts the members of the collection (as it is when tested). */
	public static <T> Predicate<T> accept(Collection<? extends T> objs) {
		return new Member<>(objs, true);
	}

	/**
	 * type only fixes T; the collection may hold objects of any type.
	 */
	public static <T> Predicate<T> accept(Collection<?> objs, Class<T> type) {
		return new Member<>(objs, true);
	}

	/** Accepts only the given object. */
	public static <T> Predicate<T> accept(Object obj) {
		return new Member<>(Collections.singleton(obj), true);
	}

	/** Accepts only the given objects. */
	public static <T> Predicate<T> accept(Object... objs) {
		return new Member<>(java.util.Arrays.asList(objs), true);
	}

	/** Rejects the members of the collection (as it is when tested). */
	public static <T> Predicate<T> reject(Collection<? extends T> objs) {
		return new Member<>(objs, false);
	}

	public static <T> Predicate<T> reject(Collection<?> objs, Class<T> type) {
		return new Member<>(objs, false);
	}

	/** Rejects the given objects. */
	public static <T> Predicate<T> reject(Object... objs) {
		return new Member<>(java.util.Arrays.asList(objs), false);
	}

	/** The predicate, asked once an object; its answers are kept (by object identity). */
	public static <T> Predicate<T> cache(Predicate<T> pred) {
		// Keyed by identity, so equal but distinct objects are each asked once. Answers are kept
		// as long as the returned predicate lives.
		Map<T, Boolean> answers = Collections.synchronizedMap(new IdentityHashMap<>());
		// computeIfAbsent on a synchronized map calls pred under the map's lock.
		return t -> answers.computeIfAbsent(t, pred::test);
	}

	private static final class Member<T> extends APredicate<T> {
		private static final long serialVersionUID = 1L;
		private final Collection<?> d_objs;
		private final boolean d_accept;

		Member(Collection<?> objs, boolean accept) {
			d_objs = objs;
			d_accept = accept;
		}

		@Override
		public boolean test(T t) {
			// Accept mode passes members and reject mode passes non-members. Membership is the
			// collection's own contains.
			return d_objs.contains(t) == d_accept;
		}
	}
}

package melvotra.util;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Predicates that accept or reject everything, and their combinations. The combinations drop the
 * parts that decide nothing, so that {@link #alwaysTrue(Predicate)} and {@link #alwaysFalse(Predicate)}
 * can tell a predicate that accepts or rejects everything.
 */
public class Predicates {
	protected Predicates() {
	}

	private static final class True extends APredicate<Object> {
		private static final long serialVersionUID = 1L;
		/**
		 * One instance per class; alwaysTrue(Predicate) tells it by identity.
		 */
		static final True INSTANCE = new True();

		@Override
		public boolean test(Object t) {
			return true;
		}

		@Override
		public Predicate<Object> negate() {
			// The negation is the other shared constant, so alwaysFalse(Predicate) still
			// recognizes it.
			return False.INSTANCE;
		}

		/**
		 * Reading from a stream gives back the shared instance, so the identity tests still hold
		 * after serialization.
		 */
		private Object readResolve() throws ObjectStreamException {
			return INSTANCE;
		}
	}

	private static final class False extends APredicate<Object> {
		private static final long serialVersionUID = 1L;
		static final False INSTANCE = new False();

		@Override
		public boolean test(Object t) {
			return false;
		}

		@Override
		public Predicate<Object> negate() {
			return True.INSTANCE;
		}

		private Object readResolve() throws ObjectStreamException {
			return INSTANCE;
		}
	}

	private static final class And<T> extends APredicate<T> {
		private static final long serialVersionUID = 1L;
		private final Predicate<? super T>[] d_preds;

		And(Predicate<? super T>[] preds) {
			d_preds = preds;
		}

		@Override
		public boolean test(T t) {
			// Stops at the first part that rejects, so later parts are not tested.
			for (Predicate<? super T> p : d_preds)
				if (!p.test(t))
					return false;
			return true;
		}
	}

	private static final class Or<T> extends APredicate<T> {
		private static final long serialVersionUID = 1L;
		private final Predicate<? super T>[] d_preds;

		Or(Predicate<? super T>[] preds) {
			d_preds = preds;
		}

		@Override
		public boolean test(T t) {
			for (Predicate<? super T> p : d_preds)
				if (p.test(t))
					return true;
			return false;
		}
	}

	/** A predicate that accepts everything. */
	@SuppressWarnings("unchecked")
	public static <T> Predicate<T> alwaysTrue() {
		return (Predicate<T>)(Predicate<?>)True.INSTANCE;
	}

	/** A predicate that rejects everything. */
	@SuppressWarnings("unchecked")
	public static <T> Predicate<T> alwaysFalse() {
		return (Predicate<T>)(Predicate<?>)False.INSTANCE;
	}

	public static <T> Predicate<T> always(boolean val) {
		return val ? alwaysTrue() : alwaysFalse();
	}

	/** true if the predicate is the one that accepts everything */
	public static boolean alwaysTrue(Predicate<?> p) {
		// Only the shared instance counts; a lambda that always returns true is not recognized.
		return p == True.INSTANCE;
	}

	/** true if the predicate is the one that rejects everything */
	public static boolean alwaysFalse(Predicate<?> p) {
		return p == False.INSTANCE;
	}

	/** Accepts what all the predicates accept. */
	@SafeVarargs
	@SuppressWarnings("unchecked")
	public static <T> Predicate<T> and(Predicate<? super T>... preds) {
		List<Predicate<? super T>> keep = new ArrayList<>();
		for (Predicate<? super T> p : preds) {
			// Null parts are skipped as if they accepted everything; one part that rejects
			// everything makes the result reject everything without looking at the rest.
			if (p == null || p == True.INSTANCE)
				continue;
			if (p == False.INSTANCE)
				return alwaysFalse();
			keep.add(p);
		}
		// With no parts left, e.g. and() or and(null), everything is accepted; a single part is
		// returned as it is, without a wrapper.
		if (keep.isEmpty())
			return alwaysTrue();
		if (keep.size() == 1)
			return (Predicate<T>)keep.get(0);
		return new And<T>(keep.toArray(new Predicate[0]));
	}

	/** Accepts what any of the predicates accepts. */
	@SafeVarargs
	@SuppressWarnings("unchecked")
	public static <T> Predicate<T> or(Predicate<? super T>... preds) {
		List<Predicate<? super T>> keep = new ArrayList<>();
		for (Predicate<? super T> p : preds) {
			if (p == null || p == False.INSTANCE)
				continue;
			if (p == True.INSTANCE)
				return alwaysTrue();
			keep.add(p);
		}
		// With no parts left, e.g. or() or or(null), everything is rejected.
		if (keep.isEmpty())
			return alwaysFalse();
		if (keep.size() == 1)
			return (Predicate<T>)keep.get(0);
		return new Or<T>(keep.toArray(new Predicate[0]));
	}
}

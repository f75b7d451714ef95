/*
 * Holds a range with a lower and an upper bound, each of which may be null for no limit and may
 * include or exclude its end value. The range tests values against both bounds, clamps values into
 * the bounds, and describes itself in words or in interval notation.
 */
package melvotra.util;

import java.io.Serializable;
import java.util.function.Predicate;

import melvotra.Intl;

/**
 * A range of values, each end open, closed or unbounded (null); it accepts the values inside.
 */
public class ValueRange<T> implements Predicate<T>, Serializable {
	private static final long serialVersionUID = 1L;

	protected final T d_min;
	protected final T d_max;
	protected final boolean d_minIncl;
	protected final boolean d_maxIncl;

	public ValueRange(T min, T max, boolean minIncl, boolean maxIncl) {
		d_min = min;
		d_max = max;
		d_minIncl = minIncl;
		d_maxIncl = maxIncl;
	}

	public T getMinValue() {
		return d_min;
	}

	public T getMaxValue() {
		return d_max;
	}

	public boolean isMinInclusive() {
		return d_minIncl;
	}

	public boolean isMaxInclusive() {
		return d_maxIncl;
	}

	@SuppressWarnings("unchecked")
	protected int compare(T a, T b) {
		// Values must implement Comparable unless a subclass overrides this method, because the
		// cast fails otherwise.
		return ((Comparable<T>)a).compareTo(b);
	}

	@Override
	public boolean test(T v) {
		return checkValue(v);
	}

	public boolean checkValue(T v) {
		// A null value is never in the range, even when both ends are unbounded.
		if (v == null)
			return false;
		if (d_min != null) {
			int c = compare(v, d_min);
			// A value equal to an excluded bound is rejected. For example, in a range with an
			// exclusive minimum of 0, the value 0 gives c == 0 and fails here.
			if (c < 0 || c == 0 && !d_minIncl)
				return false;
		}
		if (d_max != null) {
			int c = compare(v, d_max);
			if (c > 0 || c == 0 && !d_maxIncl)
				return false;
		}
		return true;
	}

	/** The nearest value of the range (the bound itself for a value past an open bound). */
	public T clampValue(T v) {
		// Unlike checkValue, this method does not check for null, so a null value reaches compare.
		if (d_min != null && compare(v, d_min) < 0)
			return d_min;
		if (d_max != null && compare(v, d_max) > 0)
			return d_max;
		return v;
	}

	/** Says which values the range holds, e.g. "a value greater than 0". */
	public String describeRange() {
		if (d_min == null && d_max == null)
			return Intl.intl("any value");
		if (d_max == null)
			return String.format(d_minIncl ? Intl.intl("a value greater than or equal to %s")
					: Intl.intl("a value greater than %s"), d_min);
		if (d_min == null)
			return String.format(d_maxIncl ? Intl.intl("a value less than or equal to %s")
					: Intl.intl("a value less than %s"), d_max);
		return String.format(Intl.intl("a value between %s (%s) and %s (%s)"), d_min,
				d_minIncl ? Intl.intl("inclusive") : Intl.intl("exclusive"), d_max,
				d_maxIncl ? Intl.intl("inclusive") : Intl.intl("exclusive"));
	}

	@Override
	public String toString() {
		// An unbounded end prints as null, so a range with no minimum and an inclusive maximum of
		// 5 reads "(null, 5]".
		return (d_minIncl ? "[" : "(") + d_min + ", " + d_max + (d_maxIncl ? "]" : ")");
	}
}

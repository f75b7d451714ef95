/*
 * Pairs an immutable value with the time function that ramps it. It compares and hashes by both
 * fields through Objects, so null parts are allowed and it can serve as a map key when both parts
 * can.
 */
package eltabex.domain;

import java.io.Serializable;
import java.util.Objects;

/**
 * A value together with how it ramps up over time.
 */
public class TimeBasedValue<T> implements Serializable {
	static final long serialVersionUID = 1L;

	public final T val;
	public final TimeFunction<?> func;

	public TimeBasedValue(T val, TimeFunction<?> func) {
		this.val = val;
		this.func = func;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof TimeBasedValue && Objects.equals(val, ((TimeBasedValue<?>)obj).val) &&
			Objects.equals(func, ((TimeBasedValue<?>)obj).func);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(val) * 31 + Objects.hashCode(func);
	}
}

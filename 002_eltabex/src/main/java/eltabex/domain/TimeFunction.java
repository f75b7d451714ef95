package eltabex.domain;

import java.io.Serializable;
import java.util.Objects;

import org.jscience.physics.units.SI;

import eltabex.domain.ramp.Ramp;

import melvotra.units.UnitDouble;

/**
 * How a value ramps up over time (FDS TAU_* and RAMP_* keywords): a hyperbolic tangent or a t²
 * curve with a time constant, or a custom ramp.
 */
public abstract class TimeFunction<T> implements Serializable {
	static final long serialVersionUID = 1L;

	/** The time constant or the ramp. */
	public final T val;

	protected TimeFunction(T val) {
		this.val = val;
	}

	/** The FDS default: a tanh ramp-up with a time constant of 1 s. */
	public static TimeFunction<UnitDouble> newDefault() {
		return new TanH();
	}

	@Override
	public boolean equals(Object obj) {
		// The exact class must match: a TanH and a TSquared with the same tau are not equal, nor
		// is a subclass.
		return obj != null && obj.getClass() == getClass() && Objects.equals(val, ((TimeFunction<?>)obj).val);
	}

	@Override
	public int hashCode() {
		// The class takes part in the hash, in line with equals.
		return getClass().hashCode() * 31 + Objects.hashCode(val);
	}

	/** f(t) = tanh(t/tau). */
	public static class TanH extends TimeFunction<UnitDouble> {
		static final long serialVersionUID = 1L;

		public TanH(UnitDouble tau) {
			super(tau);
		}

		public TanH() {
			this(new UnitDouble(1.0, SI.SECOND));
		}
	}

	/** f(t) = (t/tau)², up to 1. */
	public static class TSquared extends TimeFunction<UnitDouble> {
		static final long serialVersionUID = 1L;

		public TSquared(UnitDouble tau) {
			super(tau);
		}

		public TSquared() {
			// Same 1 s default as TanH.
			this(new UnitDouble(1.0, SI.SECOND));
		}
	}

	/** f(t) given by a ramp. */
	public static class Custom extends TimeFunction<Ramp> {
		static final long serialVersionUID = 1L;

		public Custom(Ramp ramp) {
			super(ramp);
		}
	}
}

package eltabex.domain.boundcond.surf;

import java.io.Serializable;

import org.jscience.physics.units.SI;

import eltabex.domain.TimeFunction;

import melvotra.units.UnitDouble;

/**
 * A prescribed burning rate: a heat release rate per area (SURF HRRPUA) or a mass loss rate per
 * area (MLRPUA), ramped by a time function, and the extinction coefficient of the smoke.
 */
public class HeatRelease implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The value and ramp of the rate. */
	public static abstract class Type implements Serializable {
		private static final long serialVersionUID = 1L;
		public final UnitDouble val;
		public final TimeFunction<?> func;

		protected Type(UnitDouble val, TimeFunction<?> func) {
			this.val = val;
			// A null ramp becomes the default time function; the value is stored as given.
			this.func = func == null ? TimeFunction.newDefault() : func;
		}
	}

	/** Heat release rate per unit area. */
	public static class HRRType extends Type {
		private static final long serialVersionUID = 1L;

		public HRRType() {
			// Defaults to 1000 kW/m² with the default ramp.
			this(new UnitDouble(1000.0, SI.KILO(SI.WATT).divide(SI.METER.pow(2))), TimeFunction.newDefault());
		}

		public HRRType(UnitDouble val, TimeFunction<?> func) {
			super(val, func);
		}
	}

	/** Mass loss rate per unit area. */
	public static class MLRType extends Type {
		private static final long serialVersionUID = 1L;

		/**
		 * Defaults to 0.02 kg/(m²·s) with the default ramp.
		 */
		public MLRType() {
			this(new UnitDouble(0.02, SI.KILOGRAM.divide(SI.METER.pow(2).multiply(SI.SECOND))), TimeFunction.newDefault());
		}

		public MLRType(UnitDouble val, TimeFunction<?> func) {
			super(val, func);
		}
	}

	/**
	 * Returns a new 8700 m²/kg value on each call; the default constructor uses it.
	 */
	public static UnitDouble defaultExtinctionCoeff() {
		return new UnitDouble(8700.0, SI.METER.pow(2).divide(SI.KILOGRAM));
	}

	public final Type d_type;
	/** The mass extinction coefficient of the smoke (m²/kg). */
	public final UnitDouble d_extingCoeff;

	public HeatRelease() {
		this(new HRRType(), defaultExtinctionCoeff());
	}

	public HeatRelease(Type type, UnitDouble extingCoeff) {
		d_type = type;
		d_extingCoeff = extingCoeff;
	}

	/**
	 * False for a mass loss rate, and false when the type is null.
	 */
	public boolean isHRR() {
		return d_type instanceof HRRType;
	}
}

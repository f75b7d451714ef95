package eltabex.domain;

import java.io.Serializable;
import java.util.Objects;

import eltabex.domain.ramp.Ramp;

import melvotra.units.UnitDouble;

/**
 * A material property that is a constant or a ramp over temperature.
 */
public interface IHeatBasedValue extends Serializable {
	/** A constant value. */
	public static class Constant implements IHeatBasedValue {
		static final long serialVersionUID = 1L;

		public final UnitDouble value;

		public Constant(UnitDouble value) {
			this.value = value;
		}

		@Override
		public boolean equals(Object obj) {
			// Equal only to another Constant with an equal value; a Constant never equals a
			// Custom.
			return obj instanceof Constant && Objects.equals(((Constant)obj).value, value);
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(value);
		}
	}

	/** A value over temperature, given by a ramp. */
	public static class Custom implements IHeatBasedValue {
		static final long serialVersionUID = 1L;

		public final Ramp value;

		public Custom(Ramp value) {
			this.value = value;
		}

		@Override
		public boolean equals(Object obj) {
			// Ramps compare with Ramp.equals; two Customs with null ramps are equal.
			return obj instanceof Custom && Objects.equals(((Custom)obj).value, value);
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(value);
		}
	}
}

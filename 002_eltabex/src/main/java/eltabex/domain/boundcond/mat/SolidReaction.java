package eltabex.domain.boundcond.mat;

import java.io.Serializable;
import java.util.Objects;

import org.jscience.physics.units.SI;

import eltabex.unitsystem.SIUS;

import melvotra.units.UnitDouble;

/**
 * A pyrolysis reaction of a solid: its rate and its byproducts.
 */
public class SolidReaction extends Reaction {
	static final long serialVersionUID = 1L;

	/**
	 * The reaction rate, r = (rho_s/rho_s0)^n_s A exp(-E/(R T_s)) max(0, T_s - T_thr)^n_t, with A and
	 * E given directly or derived from a reference temperature.
	 */
	public static class Rate implements Serializable {
		static final long serialVersionUID = 1L;

		/** How A and E are given. */
		public interface ISpecification extends Serializable {
		}

		/** The pre-exponential factor and activation energy (FDS A, E). */
		public static class AESpec implements ISpecification {
			static final long serialVersionUID = 1L;

			public final UnitDouble d_a;
			public final UnitDouble d_e;

			/** The defaults: A = 1e10 1/s, E = 1e5 kJ/kmol. */
			public AESpec() {
				this(SIUS.newud(1.0e10, 50), SIUS.newud(1.0e5, 54));
			}

			public AESpec(UnitDouble a, UnitDouble e) {
				d_a = a;
				d_e = e;
			}

			@Override
			public boolean equals(Object obj) {
				return obj instanceof AESpec && Objects.equals(((AESpec)obj).d_a, d_a) && Objects.equals(((AESpec)obj).d_e, d_e);
			}

			@Override
			public int hashCode() {
				return Objects.hash(d_a, d_e);
			}
		}

		/**
		 * The temperature of the peak reaction rate, the width of the pyrolysis range and the
		 * heating rate (FDS REFERENCE_TEMPERATURE, PYROLYSIS_RANGE, HEATING_RATE).
		 */
		public static class RefSpec implements ISpecification {
			static final long serialVersionUID = 1L;

			public final UnitDouble d_refTemp;
			public final UnitDouble d_pyrolysisRange;
			public final UnitDouble d_heatingRate;

			/** The FDS defaults: 300 °C, a range of 80 °C, 5 K/min. */
			public RefSpec() {
				// The range is a temperature difference, so it is made in kelvin. In degrees
				// Celsius, a unit conversion would add the 273.15 offset and turn 80 into 353.15.
				this(new UnitDouble(300, SI.CELSIUS), new UnitDouble(80, SI.KELVIN), SIUS.newud(5, 74));
			}

			public RefSpec(UnitDouble refTemp, UnitDouble pyrolysisRange, UnitDouble heatingRate) {
				d_refTemp = refTemp;
				d_pyrolysisRange = pyrolysisRange;
				d_heatingRate = heatingRate;
			}

			@Override
			public boolean equals(Object obj) {
				if (!(obj instanceof RefSpec)) return false;
				RefSpec r = (RefSpec)obj;
				return Objects.equals(r.d_refTemp, d_refTemp) && Objects.equals(r.d_pyrolysisRange, d_pyrolysisRange) &&
					Objects.equals(r.d_heatingRate, d_heatingRate);
			}

			/**
			 * Leaves out the pyrolysis range, which equals still compares, so equal objects hash
			 * alike.
			 */
			@Override
			public int hashCode() {
				return Objects.hash(d_refTemp, d_heatingRate);
			}
		}

		/** FDS N_S. */
		public final double d_massFracExponent;
		/** FDS N_T. */
		public final double d_tempExponent;
		/** FDS THRESHOLD_TEMPERATURE, or null. */
		public final UnitDouble d_thresholdTemp;
		/**
		 * Either an AESpec or a RefSpec; it is compared by that spec's own equals.
		 */
		public final ISpecification d_spec;

		/** The FDS defaults: n_s 1, n_t 0, no threshold, given by a reference temperature. */
		public Rate() {
			this(1.0, 0.0, null, new RefSpec());
		}

		/**
		 * With the defaults n_s = 1 and n_t = 0, and T_s above any threshold, the rate is
		 * (rho_s/rho_s0) A exp(-E/(R T_s)). With half the original density left, the rate is half
		 * that of the fresh solid at the same temperature.
		 */
		public Rate(double massFracExponent, double tempExponent, UnitDouble thresholdTemp, ISpecification spec) {
			d_massFracExponent = massFracExponent;
			d_tempExponent = tempExponent;
			d_thresholdTemp = thresholdTemp;
			d_spec = spec;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof Rate)) return false;
			Rate r = (Rate)obj;
			return r.d_massFracExponent == d_massFracExponent && r.d_tempExponent == d_tempExponent &&
				Objects.equals(r.d_thresholdTemp, d_thresholdTemp) && Objects.equals(r.d_spec, d_spec);
		}

		/**
		 * Leaves out the threshold temperature, which equals still compares.
		 */
		@Override
		public int hashCode() {
			return Objects.hash(d_massFracExponent, d_tempExponent, d_spec);
		}
	}

	public final Rate d_rate;

	public SolidReaction(Rate rate, ReacByproducts byproducts) {
		super(byproducts);
		d_rate = rate;
	}

	/**
	 * equals and hashCode call methods on d_rate, so both need a non-null rate; byproducts may be
	 * null.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof SolidReaction && ((SolidReaction)obj).d_rate.equals(d_rate) &&
			Objects.equals(((SolidReaction)obj).d_byproducts, d_byproducts);
	}

	/**
	 * Hashes only the rate, which equals also compares.
	 */
	@Override
	public int hashCode() {
		return d_rate.hashCode();
	}
}

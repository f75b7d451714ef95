package eltabex.domain.boundcond.surf;

import java.io.Serializable;

import org.jscience.physics.units.SI;

import eltabex.domain.TimeFunction;
import eltabex.unitsystem.SIUS;

import melvotra.units.UnitDouble;

/**
 * The flow through a supply or exhaust surface: a rate (normal velocity, volume flux, total mass
 * flux, or the mass fluxes of individual species), tangential velocities, a ramp, the species
 * injected and the velocity profile across the vent.
 */
public class AirFlow implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Makes a fresh zero velocity in m/s on each call; it fills in any velocity left null.
	 */
	static UnitDouble zeroVel() {
		return new UnitDouble(0.0, SI.METER.divide(SI.SECOND));
	}

	/** What is prescribed and its common settings. */
	public static abstract class Rate implements Serializable {
		private static final long serialVersionUID = 1L;
		public final UnitDouble tanVelU;
		public final UnitDouble tanVelV;
		public final TimeFunction<?> func;
		/** The species injected with the flow, or null. */
		public final SpecInjList specInj;

		protected Rate(UnitDouble tanVelU, UnitDouble tanVelV, TimeFunction<?> func, SpecInjList specInj) {
			// Null tangential velocities become zero and a null ramp becomes the default time
			// function, so subclasses never see null there. specInj stays null when not given.
			this.tanVelU = tanVelU != null ? tanVelU : zeroVel();
			this.tanVelV = tanVelV != null ? tanVelV : zeroVel();
			this.func = func != null ? func : TimeFunction.newDefault();
			this.specInj = specInj;
		}
	}

	/** Normal velocity (FDS VEL; positive into the domain is negative in FDS). */
	public static class NormalVel extends Rate {
		private static final long serialVersionUID = 1L;
		public final UnitDouble val;

		public NormalVel() {
			// No flow: zero normal velocity, zero tangential velocities, the default ramp and no
			// species.
			this(zeroVel(), null, null, null, null);
		}

		public NormalVel(UnitDouble val, UnitDouble tanVelU, UnitDouble tanVelV, TimeFunction<?> func, SpecInjList specInj) {
			super(tanVelU, tanVelV, func, specInj);
			this.val = val;
		}
	}

	/** Volume flux (FDS VOLUME_FLOW per area). */
	public static class VolumeFlux extends Rate {
		private static final long serialVersionUID = 1L;
		public final UnitDouble val;

		public VolumeFlux() {
			// in the unit of the volume flow fields (type 24) that show it
			this(SIUS.newud(0.0, 24), null, null, null, null);
		}

		public VolumeFlux(UnitDouble val, UnitDouble tanVelU, UnitDouble tanVelV, TimeFunction<?> func, SpecInjList specInj) {
			super(tanVelU, tanVelV, func, specInj);
			this.val = val;
		}
	}

	/** Total mass flux (FDS MASS_FLUX_TOTAL). */
	public static class TotalMassFlux extends Rate {
		private static final long serialVersionUID = 1L;
		public final UnitDouble val;

		/**
		 * Zero total mass flux, in kg/(m²·s).
		 */
		public TotalMassFlux() {
			this(new UnitDouble(0.0, SI.KILOGRAM.divide(SI.METER.pow(2).multiply(SI.SECOND))), null, null, null, null);
		}

		public TotalMassFlux(UnitDouble val, UnitDouble tanVelU, UnitDouble tanVelV, TimeFunction<?> func,
				SpecInjList specInj) {
			super(tanVelU, tanVelV, func, specInj);
			this.val = val;
		}
	}

	/** The mass fluxes of the individual species, given by the species injection list. */
	public static class ExSpecMassFlux extends Rate {
		private static final long serialVersionUID = 1L;

		/**
		 * Has no value of its own: the fluxes come from specInj, which this constructor does not
		 * check for null.
		 */
		public ExSpecMassFlux(UnitDouble tanVelU, UnitDouble tanVelV, TimeFunction<?> func, SpecInjList specInj) {
			super(tanVelU, tanVelV, func, specInj);
		}
	}

	/** The velocity profile across the vent. */
	public interface IProfile extends Serializable {
		/** The FDS PROFILE value, or null for the default (top hat). */
		public String getFDSName();
	}

	/**
	 * The default profile, written with no FDS PROFILE value, hence the null name.
	 */
	public static class TopHatProf implements IProfile {
		private static final long serialVersionUID = 1L;

		@Override
		public String getFDSName() {
			return null;
		}
	}

	public static class ParabolicProf implements IProfile {
		private static final long serialVersionUID = 1L;

		@Override
		public String getFDSName() {
			return "PARABOLIC";
		}
	}

	/** The atmospheric (power law) profile: u = u0 (z/z0)^p (FDS PLE and Z0). */
	public static class AtmosphericProf implements IProfile {
		private static final long serialVersionUID = 1L;
		public final double d_exponent;
		public final UnitDouble d_origin;

		/**
		 * Defaults to exponent 0.3 at a reference height of 10 m. At z = 20 m the speed is u0 ·
		 * 2^0.3 ≈ 1.23 u0.
		 */
		public AtmosphericProf() {
			this(0.3, new UnitDouble(10.0, SI.METER));
		}

		public AtmosphericProf(double exponent, UnitDouble origin) {
			d_exponent = exponent;
			d_origin = origin;
		}

		@Override
		public String getFDSName() {
			return "ATMOSPHERIC";
		}
	}

	public final Rate d_rate;
	public final IProfile d_profile;

	/** The default: no volume flux, top hat profile. */
	public AirFlow() {
		this(new VolumeFlux(), new TopHatProf());
	}

	public AirFlow(Rate rate, IProfile profile) {
		d_rate = rate;
		// A null profile becomes top hat; the rate is stored as given.
		d_profile = profile != null ? profile : new TopHatProf();
	}
}

package eltabex.domain.boundcond.surf;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Objects;

import org.jscience.physics.units.SI;

import eltabex.domain.TimeFunction;

import melvotra.units.UnitDouble;

/**
 * What lies behind the layers of a surface (FDS BACKING): an air gap at a temperature (VOID),
 * the surroundings the surface is exposed to (EXPOSED), or nothing (INSULATED).
 */
public abstract class Backing implements Serializable {
	static final long serialVersionUID = 1L;

	/** The exposed backing (heat passes to the gas behind the obstruction). */
	public static final Exposed EXPOSED = new Exposed();
	/** The insulated backing (no heat loss). */
	public static final Insulated INSULATED = new Insulated();

	/** The FDS default: an air gap at the ambient temperature. */
	public static Backing newDefault() {
		// Returns a new AirGap on each call. AirGap compares by value, so these defaults equal
		// each other.
		return new AirGap();
	}

	/** An air gap at a temperature behind the layers (FDS BACKING='VOID', TMP_BACK). */
	public static class AirGap extends Backing {
		static final long serialVersionUID = 1L;

		public final UnitDouble d_airTemp;
		/** How the temperature ramps up. */
		public final TimeFunction<?> d_airTempRamp;

		/** At 20 °C. */
		public AirGap() {
			this(new UnitDouble(20.0, SI.CELSIUS), TimeFunction.newDefault());
		}

		public AirGap(UnitDouble airTemp, TimeFunction<?> rampUp) {
			d_airTemp = airTemp;
			d_airTempRamp = rampUp;
		}

		/**
		 * The air temperature is dereferenced here and in hashCode, so it must not be null; the
		 * ramp may be null.
		 */
		@Override
		public boolean equals(Object obj) {
			return obj instanceof AirGap && ((AirGap)obj).d_airTemp.equals(d_airTemp) &&
				Objects.equals(((AirGap)obj).d_airTempRamp, d_airTempRamp);
		}

		@Override
		public int hashCode() {
			return d_airTemp.hashCode();
		}
	}

	/** FDS BACKING='EXPOSED'. */
	public static class Exposed extends Backing {
		static final long serialVersionUID = 1L;

		/**
		 * Deserializing gives back the shared EXPOSED. Exposed defines no equals, so this keeps ==
		 * and equals against the constant working after a round trip.
		 */
		private Object readResolve() throws ObjectStreamException {
			return EXPOSED;
		}
	}

	/** FDS BACKING='INSULATED'. */
	public static class Insulated extends Backing {
		static final long serialVersionUID = 1L;

		/**
		 * Deserializing gives back the shared INSULATED, for the same reason as Exposed.
		 */
		private Object readResolve() throws ObjectStreamException {
			return INSULATED;
		}
	}
}

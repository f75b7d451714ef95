package eltabex.domain.boundcond.surf;

import java.io.Serializable;

import org.jscience.physics.units.SI;

import melvotra.units.UnitDouble;

/**
 * How a layered surface burns: governed by the reactions of its materials, or governed manually
 * by a prescribed heat release with an ignition condition.
 */
public class Fuel {
	/**
	 * Cannot be instantiated; the class only holds the nested reaction and ignition types.
	 */
	private Fuel() {
	}

	public interface IReaction extends Serializable {
	}

	/** The burning follows the reactions of the surface's materials. */
	public static class MaterialReac implements IReaction {
		private static final long serialVersionUID = 1L;
	}

	/** A prescribed burning rate. */
	public static class ManualReac implements IReaction {
		private static final long serialVersionUID = 1L;

		/** When the burning starts. */
		public interface IIgnition extends Serializable {
		}

		/**
		 * Carries no data; it is the ignition of the default manual reaction.
		 */
		public static class ImmediateIgnite implements IIgnition {
			private static final long serialVersionUID = 1L;
		}

		/** Burning starts once the surface reaches a temperature (FDS IGNITION_TEMPERATURE). */
		public static class TemperatureIgnite implements IIgnition {
			private static final long serialVersionUID = 1L;
			public final UnitDouble d_temperature;

			public TemperatureIgnite() {
				this(new UnitDouble(5000.0, SI.CELSIUS));
			}

			public TemperatureIgnite(UnitDouble temperature) {
				d_temperature = temperature;
			}
		}

		public final HeatRelease d_heatRelease;
		/** The heat of vaporization, or null if not given. */
		public final UnitDouble d_heatOfVap;
		public final IIgnition d_ignition;

		public ManualReac() {
			// Defaults to a heat release rate of 1000 kW/m², no heat of vaporization and immediate
			// ignition.
			this(new HeatRelease(), null, new ImmediateIgnite());
		}

		public ManualReac(HeatRelease heatRelease, UnitDouble heatOfVap, IIgnition ignition) {
			d_heatRelease = heatRelease;
			d_heatOfVap = heatOfVap;
			d_ignition = ignition;
		}
	}
}

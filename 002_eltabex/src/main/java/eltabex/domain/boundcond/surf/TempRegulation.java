package eltabex.domain.boundcond.surf;

import java.io.Serializable;

import org.jscience.physics.units.SI;

import eltabex.domain.TimeFunction;

import melvotra.units.UnitDouble;

/**
 * The thermal boundary condition of a surface: adiabatic, a fixed surface temperature, a
 * calculated (solid-phase) temperature, a net heat flux or a gross (convective) heat flux, plus
 * the heat transfer model (default, a given coefficient, or the logarithmic law).
 * Immutable; made through the factory methods.
 */
public class TempRegulation implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * ADIABATIC uses no values. FIXED_TEMP uses temp and its ramp. CALC_TEMP uses only emissivity.
	 * NET_HEAT_FLUX uses the net flux and its ramp. GROSS_FLUX uses temp, the convective flux and
	 * both ramps. All types except ADIABATIC also use emissivity.
	 */
	public enum Type { ADIABATIC, FIXED_TEMP, CALC_TEMP, NET_HEAT_FLUX, GROSS_FLUX }

	/** The values of the thermal condition; the fields that the type does not use are null. */
	public static class ThermalBCs implements Serializable {
		private static final long serialVersionUID = 1L;
		public final UnitDouble d_temp;
		public final TimeFunction<?> d_tempRamp;
		public final UnitDouble d_netHeatFlux;
		public final TimeFunction<?> d_netFluxRamp;
		public final UnitDouble d_convHeatFlux;
		public final TimeFunction<?> d_convFluxRamp;
		public final Double d_emissivity;

		public ThermalBCs(UnitDouble temp, TimeFunction<?> tempRamp, UnitDouble netHeatFlux, TimeFunction<?> netFluxRamp,
				UnitDouble convHeatFlux, TimeFunction<?> convFluxRamp, Double emissivity) {
			d_temp = temp;
			d_tempRamp = tempRamp;
			d_netHeatFlux = netHeatFlux;
			d_netFluxRamp = netFluxRamp;
			d_convHeatFlux = convHeatFlux;
			d_convFluxRamp = convFluxRamp;
			d_emissivity = emissivity;
		}
	}

	/**
	 * Emissivity of the default conditions, a fraction between 0 and 1.
	 */
	public static final double DEFAULT_EMISSIVITY = 0.9;

	public static UnitDouble defaultTemp() {
		// 20 °C, the ambient temperature of the defaults. This is a new object on each call.
		return new UnitDouble(20.0, SI.CELSIUS);
	}

	public static UnitDouble zeroFlux() {
		// Zero in kW/m², the flux of the default flux conditions.
		return new UnitDouble(0.0, SI.KILO(SI.WATT).divide(SI.METER.pow(2)));
	}

	public final Type d_type;
	public final ThermalBCs d_thermalBCs;
	/** The user's heat transfer coefficient, or null for the default model. */
	public final UnitDouble d_htCoef;
	/** Whether the logarithmic law of the wall is used for heat transfer. */
	public final boolean d_logarithmic;

	/**
	 * Instances come from the factories, which fill only the ThermalBCs fields that the type uses.
	 */
	protected TempRegulation(Type type, ThermalBCs bcs, UnitDouble htCoef, boolean logarithmic) {
		d_type = type;
		d_thermalBCs = bcs;
		d_htCoef = htCoef;
		d_logarithmic = logarithmic;
	}

	// --- factories

	public static TempRegulation newAdiabaticTR(UnitDouble htCoef, boolean logarithmic) {
		// Every value is null; only the heat transfer model remains.
		return new TempRegulation(Type.ADIABATIC, new ThermalBCs(null, null, null, null, null, null, null), htCoef, logarithmic);
	}

	public static TempRegulation newFixedTempTR(UnitDouble temp, TimeFunction<?> ramp, Double emissivity, UnitDouble htCoef,
			boolean logarithmic) {
		return new TempRegulation(Type.FIXED_TEMP, new ThermalBCs(temp, ramp, null, null, null, null, emissivity), htCoef,
				logarithmic);
	}

	public static TempRegulation newCalcTempTR(Double emissivity, UnitDouble htCoef, boolean logarithmic) {
		return new TempRegulation(Type.CALC_TEMP, new ThermalBCs(null, null, null, null, null, null, emissivity), htCoef,
				logarithmic);
	}

	public static TempRegulation newNetHeatFluxTR(UnitDouble netFlux, TimeFunction<?> ramp, Double emissivity,
			UnitDouble htCoef, boolean logarithmic) {
		return new TempRegulation(Type.NET_HEAT_FLUX, new ThermalBCs(null, null, netFlux, ramp, null, null, emissivity),
				htCoef, logarithmic);
	}

	/**
	 * Makes a GROSS_FLUX condition from a temperature and a convective flux, each with its ramp.
	 */
	public static TempRegulation newFixedHeatFluxTR(UnitDouble temp, TimeFunction<?> tempRamp, UnitDouble convFlux,
			TimeFunction<?> convRamp, Double emissivity, UnitDouble htCoef, boolean logarithmic) {
		return new TempRegulation(Type.GROSS_FLUX,
				new ThermalBCs(temp, tempRamp, null, null, convFlux, convRamp, emissivity), htCoef, logarithmic);
	}

	public static TempRegulation defaultAdiabaticTR() {
		// A null coefficient and no logarithmic law select the default heat transfer model, as in
		// every default below.
		return newAdiabaticTR(null, false);
	}

	public static TempRegulation defaultFixedTempTR() {
		// 20 °C with the default ramp and an emissivity of 0.9.
		return newFixedTempTR(defaultTemp(), TimeFunction.newDefault(), DEFAULT_EMISSIVITY, null, false);
	}

	public static TempRegulation defaultCalcTempTR() {
		return newCalcTempTR(DEFAULT_EMISSIVITY, null, false);
	}

	public static TempRegulation defaultNetHeatFluxTR() {
		return newNetHeatFluxTR(zeroFlux(), TimeFunction.newDefault(), DEFAULT_EMISSIVITY, null, false);
	}

	public static TempRegulation defaultFixedHeatFluxTR() {
		return newFixedHeatFluxTR(defaultTemp(), TimeFunction.newDefault(), zeroFlux(), TimeFunction.newDefault(),
				DEFAULT_EMISSIVITY, null, false);
	}

	/** The condition of a new surface: the surface stays at the ambient temperature. */
	public static TempRegulation newDefault() {
		// Fixed temperature, not CALC_TEMP. The no-argument LayeredSurfDesc uses defaultCalcTempTR
		// instead.
		return defaultFixedTempTR();
	}

	// --- queries

	public Type getType() {
		return d_type;
	}

	public boolean isAdiabaticTR() {
		return d_type == Type.ADIABATIC;
	}

	public boolean isFixedTempTR() {
		return d_type == Type.FIXED_TEMP;
	}

	public boolean isCalcTempTR() {
		return d_type == Type.CALC_TEMP;
	}

	public boolean isNetHeatFluxTR() {
		return d_type == Type.NET_HEAT_FLUX;
	}

	public boolean isGrossFluxTR() {
		return d_type == Type.GROSS_FLUX;
	}
}

/*
 * Unit type ids are indices into a unit system's array of NUM_TYPES slots. fillSI first sets every
 * slot to Unit.ONE and then assigns the SI units. fillEnglish runs fillSI and then replaces only
 * the units that differ, so any type it does not touch (time, pressure, angle, viscosity,
 * diameters, and others) shows the same unit in both systems. The ids are sparse and not declared
 * in order; ids with no constant keep Unit.ONE.
 */
package eltabex.unitsystem;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

/**
 * The unit type ids the value fields use, with their SI and English units.
 */
final class UnitTypes {
	/**
	 * Each id is a slot index. Two constants with the same value would share one slot, and
	 * whichever setUnit runs later would decide the unit for both.
	 */
	static final int LENGTH = 0;
	static final int TEMPERATURE = 1;
	static final int TIME = 2;
	static final int RTI = 3;
	static final int DENSITY = 4;
	static final int LAPSE_RATE = 5;
	static final int ACCELERATION = 6;
	/**
	 * Id 7 has no constant, so its slot stays Unit.ONE.
	 */
	static final int VELOCITY = 8;
	static final int SHORT_LENGTH = 9;
	static final int SPECIFIC_HEAT = 11;
	/** Of the gas (radiation); {@link #ABSORPTION_COEFF} is that of materials. */
	static final int GAS_ABSORPTION_COEFF = 13;
	static final int MOLECULAR_WEIGHT = 17;
	/**
	 * The fraction ids (this one, VOLUME_FRACTION, FRACTION and VOLUME_FRACTION_2) are never set
	 * after fillUnitless, so they read as plain numbers in every system.
	 */
	static final int MASS_FRACTION = 18;
	static final int CONDUCTIVITY = 19;
	static final int VOLUME_FRACTION = 20;
	static final int EXTINCTION_COEFF = 21;
	static final int HRRPUA = 22;
	static final int VOLUME_FLUX = 24;
	static final int FRACTION = 28;
	static final int ANGLE = 29;
	static final int OBSCURATION = 31;
	static final int HEAT_FLUX = 33;
	static final int MASS_FLOW = 38;
	static final int PRESSURE = 39;
	static final int MASS_FLUX = 44;
	static final int MASS_FLUX_2 = 45;
	static final int HEAT_OF_VAPORIZATION = 46;
	static final int HEAT_OF_COMBUSTION = 48;
	static final int PRE_EXPONENTIAL = 50;
	static final int ABSORPTION_COEFF = 52;
	static final int ACTIVATION_ENERGY = 54;
	static final int PARTICLE_DENSITY = 55;
	static final int VOLUME = 56;
	static final int C_FACTOR = 60;
	static final int DIAMETER = 61;
	static final int RELATIVE_HUMIDITY = 64;
	static final int ENTHALPY = 65;
	static final int AREA = 68;
	static final int VAPOR_FLUX = 73;
	static final int HEATING_RATE = 74;
	static final int MASS_PER_TIME = 76;
	static final int AREA_2 = 79;
	static final int HEAT_TRANSFER_COEFF = 81;
	/** Of a surface appearance, in percent. */
	static final int OPACITY = 84;
	static final int LJ_ENERGY = 86;
	/**
	 * Declared out of numeric order. Only distinct values matter, not their order.
	 */
	static final int VISCOSITY = 41;
	static final int DIFFUSIVITY = 91;
	static final int VOLUME_FRACTION_2 = 87;
	static final int MEDIAN_DIAMETER = 90;
	/**
	 * The highest id. Every id must stay below NUM_TYPES (94), because setUnit indexes the array
	 * directly and a larger id would throw.
	 */
	static final int THETA_STAR = 93;
	static final int VISIBILITY = 16;
	static final int SURFACE_DENSITY = 23;
	static final int HRRPUV = 25;
	static final int MIXTURE_FRACTION = 26;
	static final int GAS_VOLUME_FRACTION = 32;
	static final int DIVERGENCE = 35;
	static final int H = 36;
	static final int HRR = 37;
	static final int GAS_EXTINCTION_COEFF = 51;
	static final int ASPIRATION = 57;
	static final int GAS_ENTHALPY = 62;
	static final int OPTICAL_DENSITY = 63;
	static final int FILTER_LOADING = 77;
	static final int PATH_OBSCURATION = 80;
	static final int SURFACE_DEPOSITION = 83;
	static final int HRRPUL = 88;
	static final int NORMALIZED_HEATING_RATE = 89;

	private static final Unit KJ = SI.KILO(SI.JOULE);
	private static final Unit KW = SI.KILO(SI.WATT);
	/**
	 * Rankine scale shifted by 459.67, in the way CELSIUS is KELVIN plus 273.15. For example, 32
	 * °F is 491.67 °R, and 491.67 × 5/9 = 273.15 K, which is 0 °C.
	 */
	private static final Unit FAHRENHEIT = SI.KELVIN.times(5.0 / 9.0).plus(459.67).label("°F");
	/**
	 * Has no offset, so it converts temperature differences by step size alone: 1 K is 1.8 °R.
	 */
	private static final Unit RANKINE = SI.KELVIN.times(5.0 / 9.0).label("°R");
	/**
	 * The exact definition of the pound, 0.45359237 kg.
	 */
	private static final Unit POUND = SI.KILOGRAM.times(0.45359237).label("lb");
	private static final Unit BTU = SI.JOULE.times(1055.05585).label("BTU");
	/**
	 * Used for particle and median diameters in both systems.
	 */
	private static final Unit MICRON = SI.METER.times(1e-6).label("µm");

	/** Fills the SI units of every type id. */
	static void fillSI(UnitSystem us) {
		Unit m = SI.METER, s = SI.SECOND, kg = SI.KILOGRAM;
		// Must run first, so that every slot, including the unused ids and the fractions, holds
		// Unit.ONE and not null before the specific units are set.
		fillUnitless(us);
		us.setUnit(LENGTH, m);
		// Absolute temperatures are shown in Celsius. The difference-based types, such as
		// LAPSE_RATE, HEATING_RATE and THETA_STAR, use the kelvin step.
		us.setUnit(TEMPERATURE, SI.CELSIUS);
		us.setUnit(TIME, s);
		// Unit.ONE with a label: the value is shown with the label but converts as a plain number.
		// The same holds for C_FACTOR, MIXTURE_FRACTION and GAS_VOLUME_FRACTION.
		us.setUnit(RTI, Unit.ONE.label("(m·s)^½"));
		us.setUnit(DENSITY, kg.divide(m.pow(3)));
		us.setUnit(LAPSE_RATE, SI.KELVIN.divide(m));
		us.setUnit(VELOCITY, m.divide(s));
		us.setUnit(SHORT_LENGTH, SI.MILLI(m));
		us.setUnit(SPECIFIC_HEAT, KJ.divide(kg.multiply(SI.KELVIN)));
		// A thousandth of a kilogram per dimensionless "mol", labelled g/mol, so that a value of
		// 28 reads as 28 g/mol.
		us.setUnit(MOLECULAR_WEIGHT, kg.times(0.001).divide(Unit.ONE.alternate("mol")).label("g/mol"));
		us.setUnit(CONDUCTIVITY, SI.WATT.divide(m.multiply(SI.KELVIN)));
		us.setUnit(EXTINCTION_COEFF, m.pow(2).divide(kg));
		us.setUnit(HRRPUA, KW.divide(m.pow(2)));
		us.setUnit(VOLUME_FLUX, m.pow(3).divide(s));
		us.setUnit(ANGLE, NonSI.DEGREE_ANGLE);
		us.setUnit(OBSCURATION, NonSI.PERCENT.divide(m));
		us.setUnit(HEAT_FLUX, KW.divide(m.pow(2)));
		us.setUnit(MASS_FLOW, kg.divide(s));
		us.setUnit(PRESSURE, SI.PASCAL);
		us.setUnit(MASS_FLUX, kg.divide(m.pow(2).multiply(s)));
		us.setUnit(MASS_FLUX_2, kg.divide(m.pow(2).multiply(s)));
		us.setUnit(HEAT_OF_VAPORIZATION, KJ.divide(kg));
		us.setUnit(HEAT_OF_COMBUSTION, KJ.divide(kg));
		us.setUnit(PRE_EXPONENTIAL, s.pow(-1));
		us.setUnit(ABSORPTION_COEFF, m.pow(-1));
		us.setUnit(GAS_ABSORPTION_COEFF, m.pow(-1));
		us.setUnit(ACCELERATION, m.divide(s.pow(2)));
		us.setUnit(ACTIVATION_ENERGY, SI.JOULE.divide(Unit.ONE.alternate("mol")));
		us.setUnit(PARTICLE_DENSITY, kg.divide(m.pow(3)));
		us.setUnit(VOLUME, m.pow(3));
		us.setUnit(C_FACTOR, Unit.ONE.label("(m/s)^½"));
		us.setUnit(DIAMETER, MICRON);
		us.setUnit(RELATIVE_HUMIDITY, NonSI.PERCENT);
		us.setUnit(ENTHALPY, KJ.divide(kg));
		us.setUnit(AREA, m.pow(2));
		us.setUnit(VAPOR_FLUX, kg.divide(m.pow(2).multiply(s)));
		// Per minute, not per second. fillEnglish keeps the minute and changes only the
		// temperature step.
		us.setUnit(HEATING_RATE, SI.KELVIN.divide(NonSI.MINUTE));
		us.setUnit(MASS_PER_TIME, kg.divide(s));
		us.setUnit(AREA_2, m.pow(2));
		us.setUnit(HEAT_TRANSFER_COEFF, SI.WATT.divide(m.pow(2).multiply(SI.KELVIN)));
		us.setUnit(OPACITY, NonSI.PERCENT);
		us.setUnit(LJ_ENERGY, SI.KELVIN);
		us.setUnit(VISCOSITY, kg.divide(m.multiply(s)));
		us.setUnit(DIFFUSIVITY, m.pow(2).divide(s));
		us.setUnit(MEDIAN_DIAMETER, MICRON);
		us.setUnit(THETA_STAR, SI.KELVIN);
		us.setUnit(VISIBILITY, m);
		us.setUnit(SURFACE_DENSITY, kg.divide(m.pow(2)));
		us.setUnit(HRRPUV, KW.divide(m.pow(3)));
		us.setUnit(MIXTURE_FRACTION, Unit.ONE.label("kg/kg"));
		us.setUnit(GAS_VOLUME_FRACTION, Unit.ONE.label("mol/mol"));
		us.setUnit(DIVERGENCE, s.pow(-1));
		us.setUnit(H, m.pow(2).divide(s.pow(2)));
		us.setUnit(HRR, KW);
		us.setUnit(GAS_EXTINCTION_COEFF, m.pow(-1));
		us.setUnit(ASPIRATION, NonSI.PERCENT.divide(m));
		us.setUnit(GAS_ENTHALPY, KJ.divide(m.pow(3)));
		us.setUnit(OPTICAL_DENSITY, m.pow(-1));
		us.setUnit(FILTER_LOADING, kg);
		us.setUnit(PATH_OBSCURATION, NonSI.PERCENT);
		us.setUnit(SURFACE_DEPOSITION, kg.divide(m.pow(2)));
		us.setUnit(HRRPUL, KW.divide(m));
		us.setUnit(NORMALIZED_HEATING_RATE, KW.divide(kg));
	}

	/** Fills the English units: the SI ones, with lengths, temperatures and masses in English units. */
	static void fillEnglish(UnitSystem us) {
		// Starts from the full SI set, so a type missing below silently keeps its SI unit and not
		// a plain number.
		fillSI(us);
		Unit ft = NonSI.FOOT, s = SI.SECOND;
		us.setUnit(LENGTH, ft);
		us.setUnit(TEMPERATURE, FAHRENHEIT);
		us.setUnit(SHORT_LENGTH, NonSI.INCH);
		us.setUnit(DENSITY, POUND.divide(ft.pow(3)));
		// A gradient converts by step size and length: 1 K/m is 1.8 °R per 1/0.3048 ft, about
		// 0.549 °R/ft.
		us.setUnit(LAPSE_RATE, RANKINE.divide(ft));
		us.setUnit(VELOCITY, ft.divide(s));
		us.setUnit(SPECIFIC_HEAT, BTU.divide(POUND.multiply(RANKINE)));
		// Sixty minutes makes an hour, so this is BTU/(h·ft·°R). HEAT_TRANSFER_COEFF below uses
		// the same hour.
		us.setUnit(CONDUCTIVITY, BTU.divide(NonSI.MINUTE.times(60).multiply(ft).multiply(RANKINE)));
		us.setUnit(EXTINCTION_COEFF, ft.pow(2).divide(POUND));
		// Per second, like HEAT_FLUX. SI shows these two in kW/m².
		us.setUnit(HRRPUA, BTU.divide(s.multiply(ft.pow(2))));
		// Per minute, although SI shows volume flux per second.
		us.setUnit(VOLUME_FLUX, ft.pow(3).divide(NonSI.MINUTE));
		us.setUnit(OBSCURATION, NonSI.PERCENT.divide(ft));
		us.setUnit(HEAT_FLUX, BTU.divide(s.multiply(ft.pow(2))));
		us.setUnit(MASS_FLOW, POUND.divide(s));
		us.setUnit(MASS_FLUX, POUND.divide(ft.pow(2).multiply(s)));
		us.setUnit(MASS_FLUX_2, POUND.divide(ft.pow(2).multiply(s)));
		us.setUnit(HEAT_OF_VAPORIZATION, BTU.divide(POUND));
		us.setUnit(HEAT_OF_COMBUSTION, BTU.divide(POUND));
		us.setUnit(ABSORPTION_COEFF, ft.pow(-1));
		us.setUnit(GAS_ABSORPTION_COEFF, ft.pow(-1));
		us.setUnit(ACCELERATION, ft.divide(s.pow(2)));
		us.setUnit(PARTICLE_DENSITY, POUND.divide(ft.pow(3)));
		us.setUnit(VOLUME, ft.pow(3));
		us.setUnit(ENTHALPY, BTU.divide(POUND));
		us.setUnit(AREA, ft.pow(2));
		us.setUnit(VAPOR_FLUX, POUND.divide(ft.pow(2).multiply(s)));
		us.setUnit(HEATING_RATE, RANKINE.divide(NonSI.MINUTE));
		us.setUnit(MASS_PER_TIME, POUND.divide(s));
		us.setUnit(AREA_2, ft.pow(2));
		us.setUnit(HEAT_TRANSFER_COEFF, BTU.divide(NonSI.MINUTE.times(60).multiply(ft.pow(2)).multiply(RANKINE)));
		us.setUnit(DIFFUSIVITY, ft.pow(2).divide(s));
		us.setUnit(VISIBILITY, ft);
		us.setUnit(SURFACE_DENSITY, POUND.divide(ft.pow(2)));
		us.setUnit(HRRPUV, BTU.divide(s.multiply(ft.pow(3))));
		us.setUnit(H, ft.pow(2).divide(s.pow(2)));
		us.setUnit(HRR, BTU.divide(s));
		us.setUnit(GAS_EXTINCTION_COEFF, ft.pow(-1));
		us.setUnit(ASPIRATION, NonSI.PERCENT.divide(ft));
		us.setUnit(GAS_ENTHALPY, BTU.divide(ft.pow(3)));
		us.setUnit(OPTICAL_DENSITY, ft.pow(-1));
		us.setUnit(FILTER_LOADING, POUND);
		us.setUnit(SURFACE_DEPOSITION, POUND.divide(ft.pow(2)));
		us.setUnit(HRRPUL, BTU.divide(s.multiply(ft)));
	}

	/** Types without a dimension (fractions and the ids not in use) are plain numbers. */
	private static void fillUnitless(UnitSystem us) {
		// Covers every id from 0 to NUM_TYPES − 1, including those without a constant.
		for (int type = 0; type < UnitSystem.NUM_TYPES; type++)
			us.setUnit(type, Unit.ONE);
	}

	private UnitTypes() {}
}

/*
 * A singleton unit system that gives each unit-type id from UnitSystem a metre-and-second based
 * unit, registering every pairing in the constructor through addUnit. Static helpers read from the
 * one instance, and MerlinUnitType uses unit as its fallback when no application is running.
 */
package merlin.unitsystem;

import merlin.Intl;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;

public class SIUS extends UnitSystem {
	/**
	 * Created when the class loads, which also adds its units to the type lookup that UnitSystem
	 * shares.
	 */
	private static final SIUS s_fdsSystem= new SIUS();

	private SIUS() {
		super(/*Name*/Intl.intl("SI"));
		addUnit(LENGTH, /*Unit*/SI.METER, true);
		// Passed false so the centimetre's system unit, the metre, stays mapped to LENGTH instead
		// of being remapped to SHORT_LENGTH.
		addUnit(SHORT_LENGTH, /*Unit*/SI.CENTI(SI.METER), false);
		addUnit(TIME, /*Unit*/SI.SECOND, true);
		addUnit(AREA, /*Unit*/SI.METER.pow(2), true);
		addUnit(OCC_DENSITY, /*Unit*/SI.METER.pow(2).divide(Unit.ONE.alternate("pers")), true);
		addUnit(INV_OCC_DENSITY, /*Unit*/Unit.ONE.alternate("pers").divide(SI.METER.pow(2)), true);
		addUnit(VELOCITY, /*Unit*/SI.METER.divide(SI.SECOND), true);
		addUnit(ANGLE, /*Unit*/NonSI.DEGREE_ANGLE, true);
		addUnit(ACCEL, /*Unit*/SI.METER.divide(SI.SECOND.pow(2)), true);
		addUnit(PERSONS, /*Unit*/Unit.ONE.alternate("pers"), true);
		addUnit(PERCENT, /*Unit*/NonSI.PERCENT, true);
		addUnit(NONE, /*Unit*/Unit.ONE, true);
		addUnit(SPECIFIC_FLOWRATE, /*Unit*/Unit.ONE.alternate("pers").divide(SI.SECOND).divide(SI.METER), true);
		addUnit(FLOWRATE, /*Unit*/Unit.ONE.alternate("pers").divide(SI.SECOND), true);
		addUnit(ANGLE_SPEED, /*Unit*/NonSI.DEGREE_ANGLE.divide(SI.SECOND), true);
		addUnit(ZOOM_SPEED, /*Unit*/NonSI.PERCENT.divide(SI.SECOND), true);
	}
	
	public static SIUS getInstance() {
		return s_fdsSystem;
	}
	
	public static Unit unit(int type) {
		return getInstance().getUnit(type);
	}
	
	public static UnitDouble newud(double val, int id) {
		// For example, newud(2, AREA) gives 2 in square metres.
		return new UnitDouble(val, unit(id));
	}
	
}

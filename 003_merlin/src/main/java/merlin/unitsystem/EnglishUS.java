/*
 * A singleton unit system that gives each unit-type id from UnitSystem a foot-and-second based
 * unit, registering every pairing in the constructor through addUnit. Static helpers read from the
 * one instance and pair a number with its unit.
 */
package merlin.unitsystem;

import merlin.Intl;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;

public class EnglishUS extends UnitSystem {
	/**
	 * Built when the class loads, which is when its units enter the type lookup that UnitSystem
	 * shares across systems.
	 */
	private static final EnglishUS s_fdsSystem= new EnglishUS();
	
	private EnglishUS() {
		super(Intl.intl("EN"));
		addUnit(LENGTH, NonSI.FOOT, true);
		// Passed false because the inch and the foot share the metre as their system unit. With
		// true, the metre would be remapped from LENGTH to SHORT_LENGTH, since this call comes
		// after the foot is added.
		addUnit(SHORT_LENGTH, NonSI.INCH, false);
		addUnit(TIME, SI.SECOND, true);
		addUnit(AREA, NonSI.FOOT.pow(2), true);
		addUnit(OCC_DENSITY, NonSI.FOOT.pow(2).divide(Unit.ONE.alternate("pers")), true);
		addUnit(INV_OCC_DENSITY, Unit.ONE.alternate("pers").divide(NonSI.FOOT.pow(2)), true);
		addUnit(VELOCITY, NonSI.FOOT.divide(SI.SECOND), true);
		addUnit(ANGLE, NonSI.DEGREE_ANGLE, true);
		addUnit(ACCEL, NonSI.FOOT.divide(SI.SECOND.pow(2)), true);
		addUnit(PERSONS, Unit.ONE.alternate("pers"), true);
		addUnit(PERCENT, NonSI.PERCENT, true);
		addUnit(NONE, Unit.ONE, true);
		addUnit(SPECIFIC_FLOWRATE, Unit.ONE.alternate("pers").divide(SI.SECOND).divide(NonSI.FOOT), true);
		addUnit(FLOWRATE, Unit.ONE.alternate("pers").divide(SI.SECOND), true);
		addUnit(ANGLE_SPEED, NonSI.DEGREE_ANGLE.divide(SI.SECOND), true);
		addUnit(ZOOM_SPEED, NonSI.PERCENT.divide(SI.SECOND), true);
	}
	
	public static EnglishUS getInstance() {
		return s_fdsSystem;
	}
	
	public static Unit unit(int type) {
		return getInstance().getUnit(type);
	}
	
	public static UnitDouble newud(double val, int id) {
		// For example, newud(3, LENGTH) gives 3 measured in feet.
		return new UnitDouble(val, unit(id));
	}
}

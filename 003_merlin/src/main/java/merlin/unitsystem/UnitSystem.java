/*
 * A base for named unit systems. Each subclass fills its own table from type id to unit, and every
 * addUnit call also feeds one static reverse table, shared by all systems, from a unit (and from
 * its system unit when defForType is set) back to the type id. getType maps a unit to its id, and
 * its int overload builds an observable unit source that follows the active system.
 */
package merlin.unitsystem;

import java.util.HashMap;
import java.util.Map;

import merlin.MerlinApp;

import org.jscience.physics.units.Unit;

import melvotra.units.IUnitSrc;

public abstract class UnitSystem {
	public static final int LENGTH = 0;
    public static final int TIME = 1;
    public static final int OCC_DENSITY = 2;
    public static final int INV_OCC_DENSITY = 3;
    public static final int AREA = 4;
    public static final int VELOCITY = 5;
    public static final int SHORT_LENGTH = 6;
    public static final int ANGLE = 7;
    public static final int ACCEL = 8;
    public static final int PERSONS = 9;
    public static final int PERCENT = 10;
    public static final int NONE = 11;
    public static final int SPECIFIC_FLOWRATE = 12;
    public static final int FLOWRATE = 13;
    public static final int ANGLE_SPEED = 14;
    public static final int ZOOM_SPEED = 15;
	
	/**
	 * Shared by every instance. A later put for the same unit replaces the earlier type, so the
	 * order in which systems are built decides which entry stays.
	 */
	private static final Map<Unit, Integer> s_unitTypeMap= new HashMap<Unit, Integer>();
	
	private final String d_name;
	private final Map<Integer, Unit> d_typeUnitMap;
	
	public UnitSystem(String name) {
		d_name= name;
		d_typeUnitMap= new HashMap<Integer, Unit>();
	}
	
	protected void addUnit(int type, Unit unit, boolean defForType) {
		d_typeUnitMap.put(type, unit);
		s_unitTypeMap.put(unit, type);
		if (defForType) {
			s_unitTypeMap.put(unit.getSystemUnit(), type);
		}
	}
	
	public String getSystemName() {
		return d_name;
	}
	
	public static int getType(Unit u) {
		// Tries the exact unit first, then its system unit, and returns -1 if neither is
		// registered. For example, a kilometre never added anywhere still gives LENGTH, because
		// its system unit, the metre, is registered as LENGTH.
		Integer type= s_unitTypeMap.get(u);
		if (type==null)
			type= s_unitTypeMap.get(u.getSystemUnit());
		if (type==null)
			return -1;
		return type;
	}
	
	public static IUnitSrc getType(int unitId, boolean observeChanges) {
		MerlinUnitType ut= new MerlinUnitType(unitId);
		if (observeChanges) {
			// Needs a running application whose data events will notify the source. Without
			// observeChanges, the source never marks its observers changed.
			MerlinApp.getApp().getData().getEvents().addObserver(ut);
		}
		return ut;
	}
	
	public Unit getUnit(int type) {
		// Returns null for any type id this system never added.
		return d_typeUnitMap.get(type);
	}
	
	public Unit getLength() {
		return getUnit(LENGTH);
	}

	public Unit getTime() {
		return getUnit(TIME);
	}

	public Unit getOccDensity() {
		return getUnit(OCC_DENSITY);
	}

	public Unit getInvOccDensity() {
		return getUnit(INV_OCC_DENSITY);
	}

	public Unit getArea() {
		return getUnit(AREA);
	}

	public Unit getAngle() {
		return getUnit(ANGLE);
	}

	public Unit getAccel() {
		return getUnit(ACCEL);
	}

	public Unit getPersons() {
		return getUnit(PERSONS);
	}
	
	public Unit getSpecificFlowrate() {
		return getUnit(SPECIFIC_FLOWRATE);
	}
}

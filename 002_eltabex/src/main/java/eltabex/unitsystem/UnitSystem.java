package eltabex.unitsystem;

import org.jscience.physics.units.Unit;

import melvotra.gui.Application;
import melvotra.units.IUnitSrc;

/**
 * A set of display units, one for each unit type. The unit types are the small integer ids the
 * value fields pass to {@link #getSource(int)} (0 = length, 1 = temperature, 2 = time, ...); values
 * are kept in SI and shown in the units of the system in use.
 */
public abstract class UnitSystem {
	/** The number of unit type ids. */
	protected static final int NUM_TYPES = 94;
	/** The id of no unit type. */
	private static final int UNDEFINED = -1;

	private final String d_name;
	/**
	 * Indexed by type id. fillSI sets every slot, so in a filled system no valid id maps to null.
	 */
	private final Unit[] d_units = new Unit[NUM_TYPES];

	protected UnitSystem(String name) {
		d_name = name;
	}

	/** Sets the unit of a type id. */
	protected void setUnit(int type, Unit unit) {
		// No range check: an id outside 0 to NUM_TYPES - 1 throws ArrayIndexOutOfBoundsException.
		d_units[type] = unit;
	}

	public String getSystemName() {
		return d_name;
	}

	/** The unit of a type id in this system, or null for an unknown id. */
	public Unit getUnit(int type) {
		// Unknown ids, UNDEFINED among them, give null rather than throwing.
		return isValidUnit(type) ? d_units[type] : null;
	}

	/** The source of a type id's unit in the unit system in use (SI when no program runs). */
	public static IUnitSrc getSource(int type) {
		// The source holds only the id and asks for the current system at each read. Switching
		// unit systems therefore changes what fields show without rebuilding them.
		return new UnitTypeSrc(type);
	}

	/** The id of no unit type. */
	public static int getUndefinedUnit() {
		return UNDEFINED;
	}

	/** Whether the id names a unit type. */
	public static boolean isValidUnit(int type) {
		return type >= 0 && type < NUM_TYPES;
	}

	/**
	 * The unit system in use: the one the running program shows (its getUnitSystem()), or SI when
	 * no program runs. The program is looked up by its accessor, so that the model classes do not
	 * depend on the program class.
	 */
	public static UnitSystem getCurrent() {
		Application app = Application.getApp();
		if (app != null) {
			try {
				// An InvocationTargetException from the accessor is also a
				// ReflectiveOperationException and falls to SI. So does a result that is null or
				// not a UnitSystem.
				Object us = app.getClass().getMethod("getUnitSystem").invoke(app);
				if (us instanceof UnitSystem) return (UnitSystem)us;
			} catch (ReflectiveOperationException e) {
				// a program without unit systems shows SI
			}
		}
		return SIUS.getInstance();
	}

	public Unit getLengthUnit() { return getUnit(UnitTypes.LENGTH); }
	public Unit getTempUnit() { return getUnit(UnitTypes.TEMPERATURE); }
	public Unit getTimeUnit() { return getUnit(UnitTypes.TIME); }
	public Unit getMassFractionUnit() { return getUnit(UnitTypes.MASS_FRACTION); }
	public Unit getVolumeFractionUnit() { return getUnit(UnitTypes.VOLUME_FRACTION); }
	public Unit getUnitlessUnit() { return getUnit(UnitTypes.FRACTION); }
	public Unit getMLRPUA() { return getUnit(UnitTypes.MASS_FLUX); }
	public Unit getHeatOfCombustion() { return getUnit(UnitTypes.HEAT_OF_COMBUSTION); }
	public Unit getKappa0Unit() { return getUnit(UnitTypes.ABSORPTION_COEFF); }
	public Unit getAbsorptionCoefficientUnit() { return getUnit(UnitTypes.ABSORPTION_COEFF); }
	public Unit getRtiUnit() { return getUnit(UnitTypes.RTI); }
	public Unit getVelocityUnit() { return getUnit(UnitTypes.VELOCITY); }

	@Override
	public String toString() {
		return d_name;
	}

	/** The unit of one type id in the unit system in use, read at each call. */
	private static class UnitTypeSrc implements IUnitSrc {
		private final int d_type;

		UnitTypeSrc(int type) {
			d_type = type;
		}

		@Override
		public Unit getUnit() {
			return getCurrent().getUnit(d_type);
		}
	}
}

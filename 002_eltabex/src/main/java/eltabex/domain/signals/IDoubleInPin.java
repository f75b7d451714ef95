package eltabex.domain.signals;

import org.jscience.physics.units.Unit;

import eltabex.unitsystem.UnitSystem;

/**
 * An input pin that takes numeric signals.
 */
public interface IDoubleInPin extends IInPin {
	/** A sink whose values are in the unit of its numeric input. */
	public interface IInputUnits {
		/** Takes the values, read as plain numbers, as values in the unit. */
		public void changeInputUnits(Unit unit);
	}

	@Override
	default boolean isCompatible(IOutPin to) {
		// Any numeric output fits, whatever its unit type.
		return to instanceof IDoubleOutPin;
	}

	/** The input now measures in the unit: the sink's values, as plain numbers, are taken in it. */
	default void updateInputUnit(Unit unit) {
		// Sinks that are not IInputUnits keep their values as they are.
		if (getAttachedSink() instanceof IInputUnits)
			((IInputUnits)getAttachedSink()).changeInputUnits(unit);
	}

	/**
	 * Gives the sink's values the unit, in the unit system, of the quantity its connected input
	 * measures (used after reading values that came without units).
	 */
	default void changeInputUnits(UnitSystem us) {
		if (!(getAttachedSink() instanceof IInputUnits)) return;
		// Only the first numeric connection is read, and a unit the system lacks leaves the values
		// unchanged.
		for (IOutPin pin : getConnections()) {
			if (pin instanceof IDoubleOutPin) {
				Unit unit = us.getUnit(((IDoubleOutPin)pin).getUnitType());
				if (unit != null) ((IInputUnits)getAttachedSink()).changeInputUnits(unit);
				return;
			}
		}
	}
}

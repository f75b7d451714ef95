package eltabex.domain.controls;

import java.util.List;

import org.jscience.physics.units.Unit;

import eltabex.domain.signals.IDoubleInPin;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.OneDoubleInPin;

import melvotra.units.UnitDouble;

/**
 * A control on a numeric input with values in the unit of that input.
 */
public abstract class AUnitInputCtrl extends ASingleOutCtrl implements IDoubleInPin.IInputUnits {
	static final long serialVersionUID = 1L;

	@Override
	protected IInPin newInputPin() {
		return new OneDoubleInPin(this);
	}

	/** The value, read as a plain number, in the unit. */
	protected static UnitDouble withUnit(UnitDouble val, Unit unit) {
		// Keeps the number and changes the unit without converting, so 5 °C becomes 5 K, not
		// 278.15 K.
		return new UnitDouble(val.getValueNoUnit(), unit);
	}

	/** The values, read as plain numbers, in the unit. */
	protected static void withUnit(List<UnitDouble> vals, Unit unit) {
		// Changes the list in place.
		vals.replaceAll(v -> withUnit(v, unit));
	}
}

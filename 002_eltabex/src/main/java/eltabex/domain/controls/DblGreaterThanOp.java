/*
 * A control that holds one threshold with a unit and compares its input against it. Its equality
 * and hash add the threshold to the base class's checks, and an input unit change swaps the
 * threshold.
 */
package eltabex.domain.controls;

import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;

/**
 * True when the input is above the value.
 */
public class DblGreaterThanOp extends AUnitInputCtrl {
	static final long serialVersionUID = 1L;

	private UnitDouble d_value;

	public DblGreaterThanOp(UnitDouble value) {
		d_value = value;
	}

	public UnitDouble getValue() {
		return d_value;
	}

	@Override
	public void changeInputUnits(Unit unit) {
		// The threshold is replaced by withUnit's result rather than changed in place, which is
		// why the field is not final.
		d_value = withUnit(d_value, unit);
	}

	@Override
	public boolean equals(Object obj) {
		return super.equals(obj) && obj instanceof DblGreaterThanOp && d_value.equals(((DblGreaterThanOp)obj).d_value);
	}

	@Override
	public int hashCode() {
		return super.hashCode() * 31 + d_value.hashCode();
	}
}

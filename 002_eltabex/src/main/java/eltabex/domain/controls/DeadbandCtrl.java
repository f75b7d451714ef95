package eltabex.domain.controls;

import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;

/**
 * A thermostat (FDS FUNCTION_TYPE='DEADBAND'): with trip direction 0 (ON_BOUND='LOWER') it turns
 * on below the lower bound and off above the upper one; with 1 ('UPPER') the other way round.
 */
public class DeadbandCtrl extends AUnitInputCtrl {
	static final long serialVersionUID = 1L;

	private final int d_tripDir;
	private UnitDouble d_lower;
	private UnitDouble d_upper;

	/**
	 * Values are taken as given; getTripDirection reads tripDir as 0 or 1.
	 */
	public DeadbandCtrl(int tripDir, UnitDouble lower, UnitDouble upper) {
		d_tripDir = tripDir;
		d_lower = lower;
		d_upper = upper;
	}

	/** 0 for the lower bound, 1 for the upper bound. */
	public int getTripDirection() {
		return d_tripDir;
	}

	public UnitDouble getLowerBound() {
		return d_lower;
	}

	public UnitDouble getUpperBound() {
		return d_upper;
	}

	@Override
	public void changeInputUnits(Unit unit) {
		d_lower = withUnit(d_lower, unit);
		// Both bounds keep their numbers in the new unit, without conversion.
		d_upper = withUnit(d_upper, unit);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(super.equals(obj) && obj instanceof DeadbandCtrl)) return false;
		DeadbandCtrl o = (DeadbandCtrl)obj;
		return o.d_tripDir == d_tripDir && o.d_lower.equals(d_lower) && o.d_upper.equals(d_upper);
	}

	@Override
	public int hashCode() {
		// Only the trip direction is mixed in; the bounds are left out, and equal objects still
		// hash alike.
		return super.hashCode() * 31 + d_tripDir;
	}
}

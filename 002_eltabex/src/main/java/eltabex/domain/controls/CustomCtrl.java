package eltabex.domain.controls;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;

/**
 * A control (FDS FUNCTION_TYPE='CUSTOM') that switches state each time its input passes one of
 * the trip values, starting in the initial state.
 */
public class CustomCtrl extends AUnitInputCtrl {
	static final long serialVersionUID = 1L;

	private final boolean d_initialState;
	private final List<UnitDouble> d_trips;

	public CustomCtrl(boolean initialState, Collection<UnitDouble> trips) {
		d_initialState = initialState;
		// A copy, so later changes to the caller's collection do not reach the control.
		d_trips = new ArrayList<>(trips);
	}

	public boolean getInitialState() {
		return d_initialState;
	}

	/** The input values where the state switches, in order. */
	public List<UnitDouble> getTripValues() {
		// The list itself, not a copy; changeInputUnits rewrites it in place.
		return d_trips;
	}

	@Override
	public void changeInputUnits(Unit unit) {
		// Each trip value keeps its number in the new unit, without conversion.
		withUnit(d_trips, unit);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(super.equals(obj) && obj instanceof CustomCtrl)) return false;
		CustomCtrl o = (CustomCtrl)obj;
		return o.d_initialState == d_initialState && o.d_trips.equals(d_trips);
	}

	@Override
	public int hashCode() {
		// The initial state is left out of the hash; equal controls still hash alike.
		return super.hashCode() * 31 + d_trips.hashCode();
	}
}

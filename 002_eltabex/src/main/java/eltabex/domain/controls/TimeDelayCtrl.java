/*
 * A single-output control that reads a OneLogicInPin and holds a delay. The delay is fixed at
 * construction, and its equality and hash add the delay to the base class's.
 */
package eltabex.domain.controls;

import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.OneLogicInPin;

import melvotra.units.UnitDouble;

/**
 * Turns true a delay after its input turned true (FDS FUNCTION_TYPE='TIME_DELAY').
 */
public class TimeDelayCtrl extends ASingleOutCtrl {
	static final long serialVersionUID = 1L;

	private final UnitDouble d_delay;

	public TimeDelayCtrl(UnitDouble delay) {
		d_delay = delay;
	}

	public UnitDouble getDelay() {
		return d_delay;
	}

	@Override
	protected IInPin newInputPin() {
		return new OneLogicInPin(this);
	}

	@Override
	public boolean equals(Object obj) {
		// The delay must not be null, because both equals and hashCode call it directly.
		return super.equals(obj) && obj instanceof TimeDelayCtrl && d_delay.equals(((TimeDelayCtrl)obj).d_delay);
	}

	@Override
	public int hashCode() {
		return super.hashCode() * 31 + d_delay.hashCode();
	}
}

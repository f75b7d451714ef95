/*
 * A single-output control that inverts its input. newInputPin gives it a OneLogicInPin bound to
 * this control.
 */
package eltabex.domain.controls;

import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.MultiLogicInPin;
import eltabex.domain.signals.OneLogicInPin;

/**
 * The inverse of its input (FDS INITIAL_STATE=.TRUE.).
 */
public class NotOp extends ASingleOutCtrl {
	static final long serialVersionUID = 1L;

	@Override
	protected IInPin newInputPin() {
		return new OneLogicInPin(this);
	}
}

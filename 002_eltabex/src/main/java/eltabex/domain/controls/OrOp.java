package eltabex.domain.controls;

import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.MultiLogicInPin;
import eltabex.domain.signals.OneLogicInPin;

/**
 * True when any input is true (FDS FUNCTION_TYPE='ANY').
 */
public class OrOp extends ASingleOutCtrl {
	static final long serialVersionUID = 1L;

	@Override
	protected IInPin newInputPin() {
		// Any number of logic inputs.
		return new MultiLogicInPin(this);
	}
}

package eltabex.domain.controls;

import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.MultiLogicInPin;
import eltabex.domain.signals.OneLogicInPin;

/**
 * True when all inputs are true (FDS FUNCTION_TYPE='ALL').
 */
public class AndOp extends ASingleOutCtrl {
	static final long serialVersionUID = 1L;

	@Override
	protected IInPin newInputPin() {
		// Any number of logic inputs.
		return new MultiLogicInPin(this);
	}
}

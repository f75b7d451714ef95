package eltabex.domain.controls;

import eltabex.Intl;
import eltabex.domain.signals.DoubleOutPin;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.MultiLogicInPin;

/**
 * The number of its inputs that are true (used by FDS FUNCTION_TYPE='AT_LEAST' and 'ONLY').
 */
public class SumOp extends ASingleOutCtrl {
	static final long serialVersionUID = 1L;

	@Override
	protected IInPin newInputPin() {
		return new MultiLogicInPin(this);
	}

	/**
	 * A number instead of true/false, so an AIntCompareOp can compare it with N.
	 */
	@Override
	protected IOutPin newOutputPin() {
		// a count: no unit (type 28, fraction/unitless)
		return new DoubleOutPin(this, Intl.intl("OUT"), 28);
	}
}

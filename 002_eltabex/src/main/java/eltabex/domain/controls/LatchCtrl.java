package eltabex.domain.controls;

import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.MultiLogicInPin;
import eltabex.domain.signals.OneLogicInPin;

/**
 * Stays true once its input was true (FDS LATCH=.TRUE.).
 */
public class LatchCtrl extends ASingleOutCtrl {
	static final long serialVersionUID = 1L;

	@Override
	protected IInPin newInputPin() {
		// One logic input; once it has been true, the output stays true.
		return new OneLogicInPin(this);
	}
}

package eltabex.domain.controls;

import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSource;

/**
 * Helpers for the control logic.
 */
public class Util {
	/**
	 * The number of connections of the pin whose sources are complete (a control is complete when
	 * its own inputs are; other sources always are).
	 */
	public static int countNumCompleteInputs(IInPin pin) {
		// Gives 0 for a pin with no connections; each connected out pin counts on its own, even
		// when two share one source.
		int n = 0;
		for (IOutPin conn : pin.getConnections()) {
			ISignalSource src = conn.getAttachedSource();
			if (!(src instanceof IControl) || ((IControl)src).isComplete()) n++;
		}
		return n;
	}
}

package eltabex.domain.controls;

import eltabex.domain.INamed;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.ISignalSource;

/**
 * One step of the control logic (an FDS CTRL): it takes signals on its input pin and gives a
 * signal on its output pin.
 */
public interface IControl extends ISignalSink, ISignalSource, INamed {
	/** Whether the control has the inputs it needs. */
	public boolean isComplete();

	/** Whether the control only passes its input on (a named connection point). */
	default boolean isWire() {
		// ControlBridge returns true.
		return false;
	}
}

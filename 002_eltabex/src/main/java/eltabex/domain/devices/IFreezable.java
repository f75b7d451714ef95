package eltabex.domain.devices;

import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.OneLogicInPin;

/**
 * A device whose measurement a control may freeze (hold at its value).
 */
public interface IFreezable extends ISignalSink {
	/**
	 * The logic input whose true signal holds the measurement at its value.
	 */
	public OneLogicInPin getFreezePin();
}

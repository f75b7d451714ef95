package eltabex.domain.devices.measurers;

import eltabex.domain.quantity.IQuantity;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.signals.OneLogicInPin;

/**
 * A device that measures quantities: its outputs give the measured values and their alarms, and
 * a control may freeze it (its input).
 */
public interface IMeasurer extends ISignalSource, ISignalSink {
	/** Whether the alarm output latches. */
	public boolean latches(ILogicOutPin pin);

	/** The input that freezes the measurement. */
	public OneLogicInPin getFreezePin();

	/**
	 * Indices for getQuantity and getMsrInfo run from 0 to one below this count.
	 */
	public int getNumMeasurements();

	public IQuantity getQuantity(int index);

	public MeasureOutInfo getMsrInfo(int index);

	@Override
	default IInPin getInputPin() {
		// The freeze pin is the device's only input.
		return getFreezePin();
	}
}

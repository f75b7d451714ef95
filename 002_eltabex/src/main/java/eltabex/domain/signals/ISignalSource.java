package eltabex.domain.signals;

import java.util.List;

/**
 * An object that gives signals (a device's measurement, a control's output).
 */
public interface ISignalSource extends eltabex.domain.IPyroObject {
	/** The output pins. */
	public List<? extends IOutPin> getOutputPins();
}

package eltabex.domain.signals;

/**
 * An object that takes a signal (e.g. a device or obstruction activated by a control).
 */
public interface ISignalSink extends eltabex.domain.IPyroObject {
	/** The input pin. */
	public IInPin getInputPin();
}

package eltabex.domain.signals;

/**
 * An input pin with one numeric connection (the input of comparisons and thermostats).
 */
public class OneDoubleInPin extends AOneInPin implements IDoubleInPin {
	static final long serialVersionUID = 1L;

	/**
	 * The pin belongs to the parent sink and is its input.
	 */
	public OneDoubleInPin(ISignalSink parent) {
		super(parent);
	}
}

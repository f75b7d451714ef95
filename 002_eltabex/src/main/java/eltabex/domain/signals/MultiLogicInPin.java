package eltabex.domain.signals;

/**
 * An input pin with any number of true/false connections (the inputs of AND, OR and sums).
 */
public class MultiLogicInPin extends AMultiInPin implements ILogicInPin {
	static final long serialVersionUID = 1L;

	public MultiLogicInPin(ISignalSink parent) {
		// The largest int is the limit, so the number of connections is practically unbounded.
		super(parent, Integer.MAX_VALUE);
	}
}

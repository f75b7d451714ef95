package eltabex.domain.signals;

/**
 * An input pin with at most one true/false connection (e.g. the activation of an object).
 */
public class OneLogicInPin extends AOneInPin implements ILogicInPin {
	static final long serialVersionUID = 1L;

	public OneLogicInPin(ISignalSink parent) {
		// The pin belongs to the parent sink and is its input.
		super(parent);
	}
}

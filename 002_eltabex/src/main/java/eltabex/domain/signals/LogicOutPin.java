/*
 * A true/false output pin; all its behaviour comes from AOutPin and ILogicOutPin.
 */
package eltabex.domain.signals;

/**
 * A true/false output pin.
 */
public class LogicOutPin extends AOutPin implements ILogicOutPin {
	static final long serialVersionUID = 1L;

	public LogicOutPin(ISignalSource parent, String name) {
		super(parent, name);
	}
}

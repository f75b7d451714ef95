/*
 * Uses a device's double output pin as a ramp input: the name comes from the source attached to
 * the pin, the unit type from the pin, and two inputs are equal only when they hold the same pin
 * object.
 */
package eltabex.domain.ramp;

import eltabex.domain.signals.IDoubleOutPin;
import eltabex.util.Util;

/**
 * A ramp input that is the value a device measures (FDS RAMP DEVC_ID).
 */
public class SignalInput implements IRampInput {
	static final long serialVersionUID = 1L;

	/** The output of the device. */
	public final IDoubleOutPin input;

	public SignalInput(IDoubleOutPin input) {
		this.input = input;
	}

	@Override
	public String getName() {
		return input == null ? "" : Util.getName(input.getAttachedSource());
	}

	@Override
	public int getUnitType() {
		return input == null ? 28 : input.getUnitType();
	}

	@Override
	public String getTVar() {
		return "T";
	}

	@Override
	public boolean equals(Object obj) {
		// Pins are compared by identity, which matches the identity hash below.
		return obj instanceof SignalInput && ((SignalInput)obj).input == input;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(input);
	}
}

package eltabex.domain.devices;

import eltabex.domain.signals.ILatchable;

/**
 * A device whose outputs other objects (controls, ramps) may take.
 */
public abstract class ASourceDevice extends ADevice implements ILatchable {
	static final long serialVersionUID = 1L;

	public ASourceDevice(String name) {
		// Adds no state; the name goes to ADevice unchanged.
		super(name);
	}
}

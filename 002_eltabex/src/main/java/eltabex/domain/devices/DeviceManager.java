package eltabex.domain.devices;

import java.io.Serializable;

import eltabex.Intl;
import eltabex.domain.Composite;

/**
 * The devices (DEVC) of the model, in groups.
 */
public class DeviceManager extends Composite<IDevice> implements Serializable {
	static final long serialVersionUID = 1L;

	public DeviceManager() {
		this(Intl.intl("Devices"));
	}

	public DeviceManager(String name) {
		// IDevice.class gives the composite the type of its members.
		super(name, IDevice.class);
	}
}

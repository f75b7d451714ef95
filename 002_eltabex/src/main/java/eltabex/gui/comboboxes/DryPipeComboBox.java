package eltabex.gui.comboboxes;

import eltabex.Intl;
import eltabex.domain.devices.DeviceManager;
import eltabex.domain.devices.sprayers.DryPipe;

/**
 * Combo box over the dry pipes among the devices, with a leading "none" entry.
 */
public class DryPipeComboBox extends PyroComboBox<DryPipe> {
	private static final long serialVersionUID = 5755912240747357806L;

	public DryPipeComboBox(DeviceManager manager) {
		super(manager, Intl.intl("<none>"), DryPipe.class);
	}
}

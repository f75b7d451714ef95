package eltabex.gui.comboboxes;

import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.domain.devices.detectors.HeatLinkModelMgr;

/**
 * Combo box over the heat detector link models of a HeatLinkModelMgr.
 */
public class HeatLinkModelComboBox extends PyroComboBox<HeatLinkModel> {
	private static final long serialVersionUID = 1816884121717264810L;

	public HeatLinkModelComboBox(HeatLinkModelMgr manager) {
		// HeatLinkModel.class gives PyroComboBox the type of the listed objects; no empty-entry
		// name is given.
		super(manager, HeatLinkModel.class);
	}
}

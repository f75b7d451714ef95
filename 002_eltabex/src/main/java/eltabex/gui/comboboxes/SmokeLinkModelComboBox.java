package eltabex.gui.comboboxes;

import eltabex.domain.devices.detectors.SmokeLinkModel;
import eltabex.domain.devices.detectors.SmokeLinkModelMgr;

/**
 * Combo box over the smoke detector models of a SmokeLinkModelMgr.
 */
public class SmokeLinkModelComboBox extends PyroComboBox<SmokeLinkModel> {
	private static final long serialVersionUID = 5677362234280434461L;

	public SmokeLinkModelComboBox(SmokeLinkModelMgr manager) {
		// SmokeLinkModel.class gives PyroComboBox the type of the listed objects; no empty-entry
		// name is given.
		super(manager, SmokeLinkModel.class);
	}
}

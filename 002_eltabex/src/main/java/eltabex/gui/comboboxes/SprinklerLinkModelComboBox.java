package eltabex.gui.comboboxes;

import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.devices.detectors.SprinklerLinkModelMgr;

/**
 * Combo box over the sprinkler link models of a SprinklerLinkModelMgr.
 */
public class SprinklerLinkModelComboBox extends PyroComboBox<SprinklerLinkModel> {
	private static final long serialVersionUID = 3180827668660241623L;

	public SprinklerLinkModelComboBox(SprinklerLinkModelMgr manager) {
		// SprinklerLinkModel.class gives PyroComboBox the type of the listed objects; no
		// empty-entry name is given.
		super(manager, SprinklerLinkModel.class);
	}
}

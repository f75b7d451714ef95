package eltabex.gui.comboboxes;

import eltabex.Intl;
import eltabex.domain.zones.Zone;
import eltabex.domain.zones.ZoneMgr;

/**
 * Combo box over the pressure zones of a ZoneMgr, with a leading entry for the ambient.
 */
public class ZoneComboBox extends PyroComboBox<Zone> {
	private static final long serialVersionUID = 6557267119235843832L;

	public ZoneComboBox(ZoneMgr manager) {
		// The "Ambient" text goes to PyroComboBox as the name of the leading entry ahead of the
		// zones.
		super(manager, Intl.intl("Ambient"), Zone.class);
	}
}

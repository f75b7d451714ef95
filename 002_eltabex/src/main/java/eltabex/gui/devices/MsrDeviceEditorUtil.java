package eltabex.gui.devices;

import java.awt.Component;

import eltabex.Intl;
import eltabex.domain.quantity.IQuantity;

import melvotra.gui.guiDialog;

/**
 * Checks shared by the editors of measuring devices (gas-phase, solid-phase and flow devices): the
 * quantity the device measures must be chosen.
 */
public final class MsrDeviceEditorUtil {

	private MsrDeviceEditorUtil() {
	}

	/**
	 * @param loadedObj the device being edited (null for a new one); not inspected
	 * @param quantity  the quantity chosen in the editor
	 * @return whether the entry is valid; when not, and showWarn, the user is told why
	 */
	public static boolean validateData(Component parent, Object loadedObj, IQuantity quantity,
			boolean showWarn, boolean allowModify) {
		// A null item and an item holding no quantity both count as unselected.
		if (quantity == null || quantity.get() == null) {
			// With showWarn false the check fails without telling the user.
			if (showWarn)
				guiDialog.showInvalidEntryMessage(parent, Intl.intl("A quantity must be selected."));
			return false;
		}
		return true;
	}
}

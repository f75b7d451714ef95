package eltabex.gui.comboboxes;

import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.mat.MaterialManager;

/**
 * Combo box over the solid materials of a MaterialManager.
 */
public class MaterialComboBox extends PyroComboBox<Material> {
	private static final long serialVersionUID = 6340935407225601877L;

	public MaterialComboBox(MaterialManager manager) {
		// Material.class gives PyroComboBox the type of the listed objects.
		super(manager, Material.class);
	}
}

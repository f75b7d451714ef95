package eltabex.gui.comboboxes;

import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;

/**
 * Combo box over the surfaces of a SurfaceManager.
 */
public class SurfaceComboBox extends PyroComboBox<Surface> {
	private static final long serialVersionUID = 8736635246963764039L;

	public SurfaceComboBox(SurfaceManager manager, Surface defObj) {
		// defObj goes to PyroComboBox unchanged, together with Surface.class.
		super(manager, defObj, Surface.class);
	}
}

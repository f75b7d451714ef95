package eltabex.gui.comboboxes;

import eltabex.domain.Grid;
import eltabex.domain.GridList;

/**
 * Combo box over the meshes of a GridList.
 */
public class GridComboBox extends PyroComboBox<Grid> {
	private static final long serialVersionUID = 2563880206533877488L;

	public GridComboBox(GridList manager) {
		// Grid.class gives PyroComboBox the type of the listed objects.
		super(manager, Grid.class);
	}
}

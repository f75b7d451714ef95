package eltabex.gui.grid;

import eltabex.domain.Grid;
import melvotra.gui.guiPanel;
import melvotra.units.UnitPoint3D;

/**
 * One way of giving a mesh's cells in the mesh panel (a tab): uniform cell
 * counts, or explicit cell widths.
 */
public interface GridCreator {

    guiPanel getPanel();

    /** @return the tab's name */
    String getPanelName();

    /** Shows the mesh's cells; null resets the fields. */
    void setValues(Grid g);

    boolean validateData(boolean showWarn, boolean allowModify);

    /** @return a new mesh over the bounds with the fields' cells */
    Grid createGrid(UnitPoint3D minPt, UnitPoint3D maxPt);
}

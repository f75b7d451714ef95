package eltabex.gui;

import melvotra.gui.GridBagHelper;

/**
 * A group of fields that adds itself to a dialog's grid rows.
 */
public interface IGridBagAdder {
    /**
     * Called with the dialog's grid helper; the group adds its own rows through it.
     */
    void add(GridBagHelper gb);
}

package merlin.gui;

import merlin.data.egress.agents.IOccArea;
import merlin.data.egress.agents.OccAreaMgr;

import melvotra.gui.guiComboBox;

/**
 * A combo box for selecting occupant areas
 */
public class OccTypeCB extends guiComboBox<IOccArea> {
    /**
     * Creates a new instance
     * @param mgr the occupant area manager to get data from
     */
    public OccTypeCB(OccAreaMgr mgr) {
        // The types are listed in order of their string form.
        super(new ToStringSortedSet(mgr.getTypes()));

        // The manager's default area is preselected.
        setSelectedItem(mgr.getDefault());
    }
}

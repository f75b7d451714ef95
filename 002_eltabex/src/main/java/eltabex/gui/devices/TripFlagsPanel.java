/*
 * Edits a device's trip flags as two checkboxes, reading an int through load and building one back
 * through save. In save's encoding, 2 marks initially activated and 1 marks trigger only once, and
 * the bits combine, so both boxes ticked gives 3.
 */
package eltabex.gui.devices;

import eltabex.Intl;
import eltabex.domain.devices.TripFlags;

import melvotra.gui.GridBagHelper;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiPanel;

/**
 * GUI elements for modifying the trip flags of a device.
 * 
 */
public class TripFlagsPanel extends guiPanel
{
    private static final long serialVersionUID = -7791514091886585215L;
    
    //--- Persistent data.
    private final guiCheckBox d_initStateCB     = new guiCheckBox(Intl.intl("Initially activated"));
    private final guiCheckBox d_latchCB         = new guiCheckBox(Intl.intl("Trigger only once"));

    /**
     * Configure the layout of GUI elements.
     */
    public TripFlagsPanel() 
    {        
        // Starts from flag value 1, which under save's encoding has only the latch bit set.
        load(1);
        GridBagHelper gb = new GridBagHelper(this);
        gb.addRow(d_latchCB, 0);
        gb.addRow(d_initStateCB, 0);
        
        gb.finalizeRows();
    }
    
    public void load(int tripFlags) {
        // Decoding of the int is left to TripFlags, while encoding is done locally in save.
        d_initStateCB.setSelected( TripFlags.initiallyOn(tripFlags) );
        d_latchCB.setSelected( TripFlags.latch(tripFlags) );        
    }
    
    public int save() {
        int flags = 0;
        // bit 2: initially on, bit 1: latch
        if (d_initStateCB.isSelected() )
            flags |= 2;
        if ( d_latchCB.isSelected() )
            flags |= 1;
        return flags;
    }
}

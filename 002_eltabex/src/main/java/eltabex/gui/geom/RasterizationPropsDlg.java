/*
 * Wraps a panel with all rasterization options in an OK/Cancel dialog owned by the main frame.
 * load fills the panel from the given options, and save returns the options the panel builds.
 */
package eltabex.gui.geom;

import java.awt.BorderLayout;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.domain.rasterization.RasterizationOptions;

import melvotra.gui.guiDialog;

/**
 * Asks how selected objects are converted to FDS blocks (block size,
 * grouping, thickening, merging, filtering).
 */
public class RasterizationPropsDlg extends guiDialog {
    private static final long serialVersionUID = 4421739585300142967L;

    private final RastOptionsPnl d_pnl = new RastOptionsPnl(RastOptionsPnl.ALL_OPTIONS);

    public RasterizationPropsDlg() {
        super(EltaBex.getApp().getMainFrame(), Intl.intl("Convert to Blocks"), OK | CANCEL);
        getDialogPane().setLayout(new BorderLayout());
        getDialogPane().add(d_pnl, BorderLayout.CENTER);
    }

    public void load(RasterizationOptions props) {
        d_pnl.load(props);
    }

    /**
     * Does not look at which button closed the dialog.
     */
    public RasterizationOptions save() {
        return d_pnl.save();
    }
}

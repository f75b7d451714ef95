package eltabex.gui.controls;

import eltabex.Intl;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.controls.ControlMgr;
import eltabex.gui.NewDlg;

/**
 * Asks for the name of a new control (CTRL); the name must not be in use.
 */
public class NewControlDlg extends NewDlg<ControlBridge> {
    private static final long serialVersionUID = -2745893186530744791L;

    /**
     * The manager supplies the names in use that the new name is checked against.
     */
    public NewControlDlg(ControlMgr mgr) {
        super(mgr, ControlBridge.class, Intl.intl("Control"));
    }
}

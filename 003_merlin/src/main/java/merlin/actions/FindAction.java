/*
 * Opens the object find dialog over the main window without blocking, so the user can keep working
 * while it is open.
 */
package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.gui.PthFindDlg;

public class FindAction extends AMerlinOp {

    public static final UIHook UI_HOOK = new UIHook(new FindAction(),
            Intl.intl("&Find...,F,Find an object,Find an object"));

    @Override
    public void run(MerlinApp app, MerlinData md) {
        PthFindDlg dlg = new PthFindDlg(app.getMainFrame(), md);
        dlg.doModeless();
    }

}

/*
 * Shows the preferences dialog, creating it on the first run and reusing it afterwards, and
 * commits its changes under the data's write lock when the dialog returns 1. setNextTab lets other
 * code pick the tab for the next run only, because run clears the choice at its end.
 */
package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.gui.EditPreferencesDlg;

/**
 * Edit preferences. Should only ever be one instance of this preferences dialog.
 *
 */
public class EditPreferences extends AMerlinOp {

    public static final UIHook UI_HOOK = new UIHook(
            new EditPreferences(),
            Intl.intl("&Preferences...,-,Edit Preferences")
    );
    
    private EditPreferencesDlg d_dlg;
    
    /**
     * Allows the next edit invocation to default to the passed in tab.
     */
    private static EditPreferencesDlg.Tabs d_nextTab;
    public static void setNextTab(EditPreferencesDlg.Tabs tab) { d_nextTab = tab; }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        if (d_dlg == null) {
            // The suppliers query the model view only when the dialog calls them, so each run sees
            // current OpenGL info and preference sets.
            d_dlg = new EditPreferencesDlg(app.getMainFrame(), 
                () -> app.getModelView().getRenderComp().getOpenGLInfo(),
                () -> app.getModelView().getDefaultPrefs(),
                () -> app.getModelView().getPreferredPrefs(),
                () -> app.getModelView().getCompatibilityPrefs());
        }
        if (d_nextTab != null) {
            d_dlg.setTab(d_nextTab);
        }

        d_dlg.init(app);
        int ret = d_dlg.doModal();
        // Only a result of 1 commits; any other result leaves the data untouched.
        if (ret == 1) {
            md.beginWrite();
            try {
                d_dlg.commit(app);
            } finally {
                md.endWrite();
            }
        }
        // Cleared after each run, so later runs keep whatever tab the dialog last showed.
        d_nextTab = null;
    }
}

package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.gui.MaterialDlg;

/**
 * Bring up dialog for managing the material database
 */
public class ManageMaterials extends AMerlinOp {
    /**
     * Main menu hook for this operation
     */
    public static final UIHook UI_HOOK =
            new UIHook(new ManageMaterials(),
                       Intl.intl("Manage Material Database..."),
					   0);

    @Override
    public void run(MerlinApp app, MerlinData md) {
       	// The dialog is opened later on the UI thread rather than directly inside run.
       	md.uiLater(() -> {
			MaterialDlg dlg = new MaterialDlg(app.getActiveFrame(), md.materials, null, false);
			dlg.doModal();
		});
    }
}

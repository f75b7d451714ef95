/*
 * Opens a modal snapshot dialog for the main frame and model view, keeping the model's read lock
 * held until doModal returns.
 */
package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.gui.SnapshotDialog;

public class Screenshot extends AMerlinOp {

	public final static UIHook UI_HOOK = new UIHook(
			new Screenshot(),
			Intl.intl("Screenshot...,-,Take a screenshot of the current model"),
			1);

	@Override
	public void run(MerlinApp app, MerlinData md) {

		md.beginRead();
		try {

			SnapshotDialog dlg = new SnapshotDialog(app.getMainFrame(), app.getModelView());
			dlg.doModal();
		} finally {
			md.endRead();
		}
	}

}

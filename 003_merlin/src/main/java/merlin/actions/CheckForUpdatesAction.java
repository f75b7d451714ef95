/*
 * Opens a check-for-updates dialog backed by a URL version source; when doModal returns 1, the
 * dialog's check-on-start choice is saved to preferences. Any exception while building or running
 * the dialog is printed and reported to the user in an error message box.
 */
package merlin.actions;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.gui.CheckForUpdatesDlg;

import melvotra.util.VersionUtil;

public class CheckForUpdatesAction extends AMerlinOp {

	public static final UIHook UI_HOOK = new UIHook(new CheckForUpdatesAction(), Intl.intl("&Check For Updates..."), 1);

	public CheckForUpdatesAction() {
	}

	public void run(final MerlinApp app, final MerlinData md) {
		CheckForUpdatesDlg dlg = null;
		try {
			VersionUtil.URLVersionSource versionSource = new VersionUtil.URLVersionSource("http://updates.example/version.json", "Pathfinder");
			// The dialog's check-on-start option starts from the stored CHECK_VERSION_STARTUP
			// preference.
			dlg = new CheckForUpdatesDlg(app, app.getPrefs().getBoolean(MerlinPrefs.CHECK_VERSION_STARTUP), versionSource);
			if (dlg != null) {
				if (dlg.doModal() == 1) {
					app.getPrefs().set(MerlinPrefs.CHECK_VERSION_STARTUP, Boolean.valueOf(dlg.isCheckOnStart()));
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(MerlinApp.getApp().getMainFrame(), Intl.intl("Unable to connect to server at this time."), Intl.intl("Unable to Connect"), JOptionPane.ERROR_MESSAGE);
		}
	}

}

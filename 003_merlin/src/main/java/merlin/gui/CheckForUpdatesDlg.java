/*
 * Shows the "Check For Updates" dialog, laying out an update panel beside a splash image and
 * placing the check-on-start checkbox and buttons together in one south row. A skip button opens a
 * confirmation dialog. On confirmation it stores a skip flag and the current head version as
 * preferences, then hides the update dialog. The inner listener and the confirmation dialog both
 * read the head version from the same version supplier and source, so the version shown in the
 * message matches the one stored.
 */
package merlin.gui;

import common.PathfinderLM;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;

import melvotra.gui.GridBagHelper;
import melvotra.gui.GridBagUtil;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.util.VersionUtil;

public class CheckForUpdatesDlg extends VersionUtil.ACheckForUpdatesDlg {
    /**
     * Kept so the skip listener and confirmation dialog can look up the head version when the user
     * acts, not at construction.
     */
    private final VersionUtil.URLVersionSource d_versionSource;

    public CheckForUpdatesDlg(MerlinApp app, boolean isCheckOnStart, VersionUtil.URLVersionSource versionSource) {
        super(app.getMainFrame(), Intl.intl("Check For Updates"), versionSource, isCheckOnStart);

        // The listener reads d_versionSource only when clicked, which is after the next line has
        // assigned it.
        d_skipUpdateButton.addActionListener(new SkipUpdate(app, this));
        d_versionSource = versionSource;
    }

    protected void init(boolean isCheckOnStart, VersionUtil.IVersionSource versionSource) {
        // The update panel is built from the license manager's version supplier, the literal
        // version string and the source passed in, not from the field.
        d_updates = buildPanel(VersionUtil.getVersionSupplier(PathfinderLM.getInstance()), "2020.4.0902", versionSource);

        d_checkOnStartCB.setSelected(isCheckOnStart);

        guiPanel pane = getDialogPane();
        pane.setLayout(new GridBagLayout());

        guiLabel labelImg = new guiLabel(guiUtil.loadMerlinIcon("pathfinderSplash2.png"));
        GridBagUtil.add(pane, labelImg, 0, 0, 1, 1, 0, 0, 0, 18, 0, 0, 0, 18);
        GridBagUtil.add(pane, d_updates, 1, 0, 1, 1, 0, 0, 0, 0, 1, 0, 0, 18);

        GridBagUtil.addGlue(pane);

        // The inherited button panel is taken out of the content pane so it can be re-added in the
        // south row, to the right of the checkbox with glue between them.
        super.getContentPane().remove(super.getButtonPanel());
        guiPanel southPnl = new guiPanel(new GridBagLayout());
        GridBagUtil.add(southPnl, d_checkOnStartCB, 0, 0, 1, 1, 6, 12, 0, 12, 0, 0, 0);
        GridBagUtil.add(southPnl, Box.createGlue(), 1, 0, 1, 1, 0, 0, 0, 0, 2, 1, 0);
        GridBagUtil.add(southPnl, this.getButtonPanel(), 2, 0, 1, 1, 0, 12, 0, 0, 0, 0, 0);
        super.getContentPane().add(southPnl, BorderLayout.SOUTH);

        // Packing after all components are placed sizes the dialog to the rebuilt layout.
        this.pack();
    }

    public class SkipUpdate implements ActionListener {
        private final MerlinApp d_app;
        private final guiDialog d_parent;

        public SkipUpdate(MerlinApp app, guiDialog parent) {
            d_app = app;
            d_parent = parent;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            SkipUpdateDialog dialog = new SkipUpdateDialog(d_app.getMainFrame());
            // Only a result of 1 records the skip. Any other result leaves the preferences
            // unchanged and the update dialog open.
            if (dialog.doModal() == 1) {
                MerlinApp.setPref(MerlinPrefs.SKIP_UPDATE, true);
                MerlinApp.setPref(MerlinPrefs.SKIP_UPDATE_VERSION, VersionUtil.getHeadVersionString(VersionUtil.getVersionSupplier(PathfinderLM.getInstance()), d_versionSource));
                d_parent.setVisible(false);
            }
        }
    }

    private class SkipUpdateDialog extends guiDialog {

        public SkipUpdateDialog(Window owner) {
            super(owner, Intl.intl("Skip Update"), 9);
            // The head version is worked out the same way as in SkipUpdate, so the version named
            // in the message is the one that gets saved.
            String headVersion = VersionUtil.getHeadVersionString(VersionUtil.getVersionSupplier(PathfinderLM.getInstance()), d_versionSource);
            GridBagHelper gb = new GridBagHelper(this.getDialogPane());
            gb.addRow(new Object[] {
                new guiLabel(String.format(Intl.intl("You will not be notified again about the %s release."), headVersion)), 0
            });
            gb.finalizeRows();
        }

    }

}

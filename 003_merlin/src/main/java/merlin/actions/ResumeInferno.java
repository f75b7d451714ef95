/*
 * Resumes a simulation of the currently loaded model from a saved snapshot. run() reads the model
 * filename under the read lock and looks for a matching ".snapshot" file. It shows that file's
 * snapshots in a modal chooser, then opens a modeless RunSimDlg. A new thread loads the chosen
 * snapshot into an Engine and hands it to RunInferno.run, with the dialog used for logging. A
 * model without a filename, a missing snapshot file or an empty snapshot list each end the action
 * with a message box.
 */
package merlin.actions;

import inferno.io.SnapshotReader;
import inferno.io.SnapshotReader.SnapshotInfo;
import inferno.sim.Engine;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.gui.RunSimDlg;

import org.jscience.physics.units.SI;

import melvotra.gui.GridBagHelper;
import melvotra.gui.guiDialog;
import melvotra.io.FilenameManager;
import melvotra.util.Global;
import melvotra.util.theUtil;

/**
 * Resumes a simulation from a previously saved snapshot.  A
 * prompt allows the user to pick which snapshot to resume from.
 * Output is shown in a {@link RunSimDlg} window.
 *
 * @see RunInferno
 */
public class ResumeInferno extends AMerlinOp {
    
    public static final UIHook UI_HOOK = new UIHook(new ResumeInferno(),
           Intl.intl("Res&ume Simulation...,-,Resume Simulation"), null);
    
    @Override
    public void run(MerlinApp app, MerlinData md) {
        
        String filename;
        // The filename is copied under the read lock, and the background thread later uses this
        // copy.
        md.beginRead();
        try {
            filename = md.filename;
        } finally {
            md.endRead();
        }
        // A model that was never saved has no filename from which to locate snapshots.
        if (filename == null) {
            JOptionPane.showMessageDialog(app.getActiveFrame(),
                Intl.intl("An existing model must first be loaded."),
                Intl.intl("Model Not Loaded"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        List<SnapshotInfo> snapshots = Collections.emptyList();
        // The snapshot path is the first element returned by splitFilename plus ".snapshot". If
        // that file does not exist, the list stays empty and the warning below is shown.
        File snapshotFile = new File(FilenameManager.splitFilename(filename)[0] + ".snapshot");
        if (snapshotFile.exists())
            snapshots = SnapshotReader.getSnapshots(snapshotFile);
        if (snapshots.isEmpty()) {
            JOptionPane.showMessageDialog(app.getActiveFrame(),
                Intl.intl("There are no snapshots for the current model."),
                Intl.intl("No Snapshots"), JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        JFrame parent = app.getActiveFrame();
        SnapshotDlg ssdlg = new SnapshotDlg(parent, snapshots);
        // Any doModal result other than 1 ends the action without running anything.
        if (ssdlg.doModal() != 1)
            return;
        final SnapshotInfo snapshot = ssdlg.getSnapshot();

        final RunSimDlg dlg = new RunSimDlg(parent);
        // The log dialog is modeless and the simulation runs on its own thread, so run() returns
        // while the simulation proceeds.
        dlg.doModeless();
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                dlg.beginWaitCursor();
                dlg.setTitleFromPath(filename);
                
                Engine engine;
                try {
                    dlg.printToLog(Intl.intl("Opening simulation snapshot..."));
                    engine = SnapshotReader.openSnapshot(snapshotFile, snapshot, true);
                } catch (IOException e) {
                    String msg = String.format(Intl.intl("Error: Could not open snapshot:%n%s"), 
                                               e.getLocalizedMessage());
                    dlg.printToLog(msg);
                    return;
                } finally {
                    dlg.endWaitCursor();
                }
                
                // The directory that holds the snapshot file is passed along with the model
                // filename and the restored engine.
                RunInferno.run(dlg, filename, snapshotFile.getParentFile(), engine);
            }
        }).start();
    }
    
    /**
     * Single-selection list of snapshots labelled by simulation time. The last entry is
     * preselected, and double-clicking an entry acts like pressing dialog button 1.
     */
    private static class SnapshotDlg extends guiDialog {
        
        private final JList<SnapshotInfo> d_list;
        
        public SnapshotDlg(Window owner, List<SnapshotInfo> snapshots) {
            super(owner, Intl.intl("Choose Snapshot"), 9);
            
            d_list = new JList<SnapshotInfo>(theUtil.toArray(snapshots, SnapshotInfo.class));
            d_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            d_list.setCellRenderer(new DefaultListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(JList<?> list, Object value, 
                        int index, boolean isSelected, boolean cellHasFocus) 
                {
                    Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    // Each label is the snapshot's time t, formatted in SI seconds.
                    String text = String.format("%s", Global.format(((SnapshotInfo)value).t, SI.SECOND));
                    setText(text);
                    return c;
                }
            });
            d_list.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // Only a double-click with mouse button 1 clicks dialog button 1.
                    if (e.getButton() == 1 && e.getClickCount() == 2)
                        getButton(1).doClick();
                }
            });
            
            JScrollPane listsp = new JScrollPane(d_list);
            // The last snapshot is selected and scrolled into view, so accepting at once resumes
            // from the end of the list.
            if (!snapshots.isEmpty()) {
                int lastix = snapshots.size() - 1;
                d_list.setSelectedIndex(lastix);
                d_list.scrollRectToVisible(d_list.getCellBounds(lastix, lastix));
            }
            
            GridBagHelper gb = new GridBagHelper(getDialogPane());
            gb.addRow(new Object[] { Intl.intl("Choose the time to resume:"), 0 });
            gb.addFilledRow(listsp);
            gb.finalizeRows();
            
            setResizable(true);
        }
        
        @SuppressWarnings("synthetic-access")
        @Override
        public boolean validateData(boolean showWarn, boolean allowModify) {
            // A missing selection is rejected, with a message if showWarn is set. With 5
            // snapshots, choosing index 2 asks for confirmation because later snapshots will be
            // overwritten, while index 4 does not. Declining returns false and keeps the dialog
            // open. When showWarn is false, that confirmation is skipped.
            if (!super.validateData(showWarn, allowModify))
                return false;
            
            int selIndex = d_list.getSelectedIndex();
            if (selIndex < 0) {
                if (showWarn) {
                    JOptionPane.showMessageDialog(this, Intl.intl("You must choose a time from the list."),
                        Intl.intl("Choose a Time"), JOptionPane.ERROR_MESSAGE);
                }
                return false;
            }
            
            if (selIndex < d_list.getModel().getSize() - 1 && showWarn) {
                SnapshotInfo snapshot = getSnapshot();
                int option = JOptionPane.showConfirmDialog(this,
                    String.format(Intl.intl("Snapshots after t=%s will be overwritten.\nAre you sure you want to resume here?"),
                                  Global.format(snapshot.t, SI.SECOND)),
                    Intl.intl("Resume Snapshot?"), JOptionPane.YES_NO_OPTION);
                if (option != JOptionPane.YES_OPTION)
                    return false;
            }
            
            return true;
        }
        
        /**
         * Returns null when nothing is selected.
         */
        public SnapshotInfo getSnapshot() {
            return d_list.getSelectedValue();
        }
    }
}

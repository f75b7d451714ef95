/*
 * Shows a dialog for the three OpenMP settings of a run: the thread count of a single-process run,
 * the thread count per MPI process, and the thread stack size. Each setting is a check box paired
 * with a text field. initFrom loads the dialog from a SimParams.OpenMp. validateData checks only
 * the fields that are enabled. getSaveTask captures the current entries and returns an undoable
 * task that writes them back. The task writes them by swapping, so the same object can be run,
 * undone and run again.
 */
package eltabex.gui;

import java.awt.GridBagLayout;

import javax.swing.JFrame;

import eltabex.Intl;
import eltabex.domain.SimParams;
import melvotra.gui.GridBagHelper;
import melvotra.gui.LinkStatus;
import melvotra.gui.TitleSeparator;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;
import melvotra.util.AUndoableTask;
import melvotra.util.Task;

/**
 * Edits the OpenMP environment of the FDS processes: the thread count of a
 * single-process run and of each MPI process, and the thread stack size; an
 * unticked value is left to the system default.
 */
public class OpenMpDlg extends guiDialog {
    private static final long serialVersionUID = 7493105521064398724L;

    /**
     * The check box is the setting's on/off flag and the text field beside it holds the value;
     * each field is six columns wide.
     */
    private final guiCheckBox d_numThreadsCB = new guiCheckBox(Intl.intl("Threads (single process run):"));
    private final guiTextField d_numThreads = new guiTextField("", 6);
    private final guiCheckBox d_numThreadsMPICB = new guiCheckBox(Intl.intl("Threads per MPI process:"));
    private final guiTextField d_numThreadsMPI = new guiTextField("", 6);
    private final guiCheckBox d_stacksizeCB = new guiCheckBox(Intl.intl("Thread stack size (OMP_STACKSIZE):"));
    private final guiTextField d_stacksize = new guiTextField("", 6);

    public OpenMpDlg(JFrame owner) {
        super(owner, Intl.intl("OpenMP Environment"), OK | CANCEL);
        // Each check box is tied to its field through LinkStatus, so validateData below can tell
        // an unticked entry from a ticked one by whether the field is enabled.
        LinkStatus.link(d_numThreadsCB, d_numThreads);
        LinkStatus.link(d_numThreadsMPICB, d_numThreadsMPI);
        LinkStatus.link(d_stacksizeCB, d_stacksize);

        guiPanel pane = getDialogPane();
        pane.setLayout(new GridBagLayout());
        GridBagHelper gb = new GridBagHelper(pane);
        // The layout has two titled sections: both thread counts under one separator and the stack
        // size under another, with each check box and field in one row.
        gb.addFilledRow(new TitleSeparator(Intl.intl("OMP_NUM_THREADS")));
        gb.addRow(d_numThreadsCB, d_numThreads);
        gb.addRow(d_numThreadsMPICB, d_numThreadsMPI);
        gb.addFilledRow(new TitleSeparator(Intl.intl("OMP_STACKSIZE")));
        gb.addRow(d_stacksizeCB, d_stacksize);
        gb.finalizeRows();
        pack();
    }

    /**
     * Copies all six values, including the text of unticked settings, so an old value reappears
     * when its box is ticked again.
     */
    public void initFrom(SimParams.OpenMp omp) {
        d_numThreadsCB.setSelected(omp.getOmpNumThreadsFlag());
        d_numThreads.setText(omp.getOmpNumThreads());
        d_numThreadsMPICB.setSelected(omp.getOmpNumThreadsMPIFlag());
        d_numThreadsMPI.setText(omp.getOmpNumThreadsMPI());
        d_stacksizeCB.setSelected(omp.getOmpStacksizeFlag());
        d_stacksize.setText(omp.getOmpStacksize());
    }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
        // The base dialog's checks run first, and a failure there skips the OpenMP checks.
        if (!super.validateData(showWarn, allowModify))
            return false;
        // Both thread counts follow the same rule, so they share one loop, and the first bad field
        // ends the check.
        for (guiTextField fld : new guiTextField[] { d_numThreads, d_numThreadsMPI }) {
            if (!fld.isEnabled())
                continue;
            try {
                // The text is trimmed before parsing: " 4 " passes, while "0", "-2", "2.5", an
                // empty field and a number beyond int range all land in the catch block.
                if (Integer.parseInt(fld.getText().trim()) < 1)
                    throw new NumberFormatException();
            } catch (NumberFormatException exc) {
                if (showWarn)
                    showInvalidEntryMessage(this, Intl.intl("The number of threads must be a whole number of at least 1."));
                return false;
            }
        }
        // The stack size must be digits plus at most one unit letter in either case: "16M", "512k"
        // and "1024" pass, while "16MB", "1.5G" and "" fail.
        if (d_stacksize.isEnabled() && !d_stacksize.getText().trim().matches("\\d+[BKMGbkmg]?")) {
            if (showWarn)
                showInvalidEntryMessage(this, Intl.intl("The stack size must be a number with an optional unit (B, K, M or G), e.g. 16M."));
            return false;
        }
        return true;
    }

    /** @return the undoable task that puts the dialog's values into the settings */
    public Task getSaveTask(final SimParams.OpenMp omp) {
        // The entries are read when the task is built, not when it runs, so later edits in the
        // dialog do not change what the task saves.
        final boolean[] newFlags = { d_numThreadsCB.isSelected(), d_numThreadsMPICB.isSelected(), d_stacksizeCB.isSelected() };
        final String[] newVals = { d_numThreads.getText().trim(), d_numThreadsMPI.getText().trim(), d_stacksize.getText().trim() };
        return new AUndoableTask() {
            // These arrays hold the values the next run or undo will write; after each swap they
            // hold the values that were replaced.
            private final boolean[] d_flags = newFlags.clone();
            private final String[] d_vals = newVals.clone();

            /** swaps the stored values with the settings', so run and undo are the same step */
            private void swap() {
                // The current settings are read before any setter runs, so the swap does not read
                // values it has just written.
                boolean[] oldFlags = { omp.getOmpNumThreadsFlag(), omp.getOmpNumThreadsMPIFlag(), omp.getOmpStacksizeFlag() };
                String[] oldVals = { omp.getOmpNumThreads(), omp.getOmpNumThreadsMPI(), omp.getOmpStacksize() };
                omp.setOmpNumThreadsFlag(d_flags[0]);
                omp.setOmpNumThreads(d_vals[0]);
                omp.setOmpNumThreadsMPIFlag(d_flags[1]);
                omp.setOmpNumThreadsMPI(d_vals[1]);
                omp.setOmpStacksizeFlag(d_flags[2]);
                omp.setOmpStacksize(d_vals[2]);
                // Storing the replaced values makes the next swap restore them: run writes the new
                // values, undo writes back the old ones, and a redo writes the new ones again.
                System.arraycopy(oldFlags, 0, d_flags, 0, 3);
                System.arraycopy(oldVals, 0, d_vals, 0, 3);
            }

            // run and undo are the same operation because each swap reverses the one before it.
            @Override
            public void run() { swap(); }

            @Override
            public void undo() { swap(); }
        };
    }
}

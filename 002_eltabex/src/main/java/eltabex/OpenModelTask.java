/*
 * Opens a model file into the mediator as a task that cannot be undone, and reports failures in
 * Swing dialogs. run pauses model updates and builds callbacks that OpenModel uses while loading.
 * The callbacks push view settings into the application, record a load error, and ask the user
 * about backups and unsupported versions. run then branches on the returned code. On success it
 * records the filename and MRU entry, fires change events and creates a backup. On a corrupt or
 * missing file it can rerun itself on the backup path.
 */
package eltabex;

import java.io.File;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import eltabex.mv.ModelView;

import melvotra.io.CopyFile;
import melvotra.util.Task;

public class OpenModelTask implements Task, PyroTaskManager.BypassWriteProtection {
    private final EltaBex d_pySim;
    private final PyroMod d_pyMod;
    private final String d_fn;
    /**
     * Set true only after a code 0 open has been committed and backed up; callers read it through
     * success() once run returns.
     */
    private boolean d_success;
    /**
     * Filled by the setError callback during OpenModel.openModel, and printed only for result
     * codes 4 and 6.
     */
    private Throwable d_errOpenModel = null;

    public OpenModelTask(EltaBex pySim, PyroMod pyMod, String fn) {
        d_pySim = pySim;
        d_pyMod = pyMod;
        d_fn = fn;
        d_success = false;
    }

    @Override
    public boolean canUndo() {
        return false;
    }

    @Override
    public void undo() {
        // The task cannot be undone, so this must not be called; with assertions enabled it throws
        // AssertionError.
        assert canUndo();
    }

    @Override
    public int getEst() {
        return 1;
    }

    public boolean success() {
        return d_success;
    }

    @Override
    public void run() {
        // Updates stay paused for the whole load, including every dialog below, and are resumed as
        // the last step of run.
        d_pyMod.pauseUpdates();

        // OpenModel calls these while loading. The settings callbacks write straight into the live
        // application and model view. doBackup and confirmOpenUnsupported forward to the dialog
        // methods below, and their boolean answer is passed back to the loader.
        OpenModel.Callbacks callbacks = new OpenModel.Callbacks() {
            @Override
            public void setSnapToSpacing(double val) {
                d_pySim.setSnapToSpacing(val);
            }

            @Override
            public void setShowBgImagesSelected(boolean val) {
                d_pySim.get3DView().getShowBGImagesAction().setSelected(val);
            }

            @Override
            public void setError(Throwable t) {
                d_errOpenModel = t;
            }

            @Override
            public void setActiveSnapper(int snapper) {
                d_pySim.getModelView().setActiveSnapper(snapper);
            }

            @Override
            public void setModelViewFilters(ModelView.ModelViewFilterProps mvProps) {
                d_pySim.getModelView().setViewFilters(mvProps);
            }

            @Override
            public boolean doBackup() {
                return OpenModelTask.this.doBackup(d_fn);
            }

            @Override
            public boolean confirmOpenUnsupported(int version) {
                return OpenModelTask.this.confirmOpenUnsupported(version);
            }
        };

        int result = OpenModel.openModel(d_pyMod, new File(d_fn), true,
            callbacks);

        // result codes: 0 opened, 3 newer version, 2 old version,
        // 4 corrupt file, 6 file not found
        if (result == 0) {
            commitOpen();
            d_pySim.getBackup().createBackupFile(d_fn);
            d_success = true;
        } else if (result == 3) {
            showError(String.format(Intl.intl("Could not open %s.  " +
                "The file was made with a newer version of EltaBex."), d_fn));
        } else if (result == 2) {
            showError(String.format(Intl.intl("Could not open %s.  " +
                "The file was made with an old version of EltaBex."), d_fn));
        } else if (result == 4 ||
                result == 6) {
            if (d_errOpenModel != null) {
                d_errOpenModel.printStackTrace();
            }
            // A null result means no backup is available for this path, so only the error message
            // is shown.
            File bakFile = d_pySim.getBackup().getBackupFile(d_fn);
            // Only codes 4 and 6 reach this branch, so reasonStr is always replaced before it is
            // used.
            String reasonStr = "";
            if (result == 4) {
                reasonStr = "The file may be corrupt.";
            } else if (result == 6) {
                reasonStr = "The file could not be found.";
            }
            if (bakFile == null) {
                showError(String.format(Intl.intl("Could not open %s.  %s"),
                    d_fn, reasonStr));
            } else { // backup file exists, offer to open
                int option = JOptionPane.showConfirmDialog(
                    EltaBex.getApp().getActiveFrame(), String.format(Intl.intl(
                        "Could not open %s.  %s\n" +
                        "Would you like to open the backup file, %s?"), d_fn,
                        reasonStr, bakFile.getAbsolutePath()),
                    Intl.intl("Open Backup File?"), JOptionPane.YES_NO_OPTION);
                // The retry is a fresh task on the backup path that runs synchronously with its
                // own commit, dialogs and cleanup; its success is not copied into this task's
                // flag.
                if (option == JOptionPane.YES_OPTION) {
                    (new OpenModelTask(d_pySim, d_pyMod,
                        bakFile.getAbsolutePath())).run();
                }
            }
        }

        // free any memory used during this task
        System.gc();

        // These run after every result code, including failures and a declined backup offer.
        d_pySim.savePreferences();
        d_pySim.synchronizeRenderProps();
        d_pyMod.resumeUpdates();
    }

    private void showError(String msg) {
        JFrame parent = d_pySim.getActiveFrame();
        JOptionPane.showMessageDialog(parent, msg,
            Intl.intl("File Error"), JOptionPane.ERROR_MESSAGE);
    }

    private void commitOpen() {
        // The reserved-path flag also goes to setFilename, so opening a backup through the retry
        // above is marked there as well.
        boolean specialFile = d_pySim.getBackup().isReservedPath(d_fn);
        d_pySim.setFilename(d_fn, specialFile);

        // reserved (backup) paths are kept out of the MRU menu
        if (!specialFile) {
            d_pySim.getMRUMenu().usedFile(d_fn);
        }
        // Both events go out in one call, so listeners learn of the new filename and the new model
        // together.
        d_pyMod.getEvents().changed(d_pyMod, PyroMod.EVT_FILENAME_CHANGED,
            PyroMod.EVT_MODEL_CHANGED);
    }

    private boolean confirmOpenUnsupported(int version) {
        String title = String.format(Intl.intl("Unsupported Version (%d)"),
            version);
        String msg = Intl.intl("This model was made with a version of " +
            "EltaBex that is not supported.\n" +
            "Data may be lost during the conversion process, subtle errors " +
            "may appear\nin the model, and EltaBex may crash.\n\n" +
            "Attempt to load unsupported data?");

        JFrame parent = d_pySim.getActiveFrame();
        int val = JOptionPane.showConfirmDialog(parent, msg, title,
            JOptionPane.OK_CANCEL_OPTION);

        // OK_OPTION and YES_OPTION are both 0 in JOptionPane, so pressing OK returns true, while
        // Cancel or closing the dialog returns false.
        return (val == JOptionPane.YES_OPTION);
    }

    /**
     * Attempts to copy a new file named (fn + .bak). If successful, true is
     * returned. If the user chooses not to make a backup, true is returned. On
     * an error condition, i.e. IOException, or on cancel, false is returned.
     */
    private boolean doBackup(String fn) {
        String title = Intl.intl("Create Backup File");
        String msg = Intl.intl(
            "This model was made with a previous version of EltaBex.\n" +
            "Some data may be lost during the conversion process.\n" +
            "Would you like to create a backup of the original data?");

        JFrame parent = d_pySim.getActiveFrame();
        int val = JOptionPane.showConfirmDialog(parent, msg, title,
            JOptionPane.YES_NO_CANCEL_OPTION);

        // Closing the dialog gives CLOSED_OPTION, which, like Cancel, falls to the final branch
        // and returns false.
        if (val == JOptionPane.YES_OPTION) {
            File orig = new File(fn);
            // The backup sits beside the original with .bak appended to the full name, e.g.
            // model.psm becomes model.psm.bak.
            File backup = new File(fn + ".bak");

            try {
                CopyFile.copy(orig, backup);

                String confTitle = Intl.intl("Success");
                String confMsg = Intl.intl("Backup created: " +
                    backup.getName());
                int type = JOptionPane.INFORMATION_MESSAGE;
                JOptionPane.showMessageDialog(parent, confMsg, confTitle, type);
                return true;
            } catch (IOException e) {
                // The failure is reported both on the console and in a warning dialog before false
                // is returned.
                e.printStackTrace();
                String errTitle = Intl.intl("Error");
                String errMsg = Intl.intl("EltaBex has encountered an " +
                    "error while trying to \ncreate the backup file.  " +
                    "Open operation aborted. \nError details:\n") +
                    e.getLocalizedMessage();
                int type = JOptionPane.WARNING_MESSAGE;
                JOptionPane.showMessageDialog(parent, errMsg, errTitle, type);
                return false;
            }
        } else if (val == JOptionPane.NO_OPTION) {
            return true;
        } else {
            return false;
        }
    }
}

/*
 * Opens a model file into the running application. run asks to save unsaved changes, gets a file
 * from the user, then hands the path to open. open loads the file into a separate MerlinData
 * through openModel and only then copies it into the live data under a write lock, so a failed or
 * cancelled load leaves the current model as it was. openModel shows load progress, asks the user
 * about format migrations, shows any warnings, and on an IOException offers to retry from the
 * backup copy of that file.
 */
package merlin.actions;

import melvotra.util.CancelledException;
import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;

import javax.swing.Icon;
import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.data.RecentFilesEntry;
import merlin.gui.guiUtil;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;

import melvotra.geometry.AABox;
import melvotra.geometry.Box3d;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.gui.ModelBackup;
import melvotra.gui.WarningDlg;
import melvotra.gui.guiProgressMonitor;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.util.TaskProgress;

public class Open extends AMerlinOp
{
    public static final Icon ICON = UIHook.loadIcon("melvotra/gui/graphics/Open16.gif");
    public static final UIHook UI_HOOK = new UIHook(new Open(),
            Intl.intl("&Open...,O,Open File,Open a model file"),
            ICON);

    @Override
    public void run(MerlinApp app, MerlinData md)
    {
        // The wait cursor is ended in the finally block, so the early returns for a refused save
        // prompt or a dismissed chooser also restore it.
        try
        {
            app.beginWaitCursor();
            // A false result stops the open before any file chooser is shown.
            if (!app.promptSaveIfModified())
                return;

            // The chooser starts from the directory stored under OPEN_DIR_PREF and filters on the
            // model extension; it returns null when no file is chosen.
            File f = guiUtil.getOpenFile(app, md, MerlinPrefs.OPEN_DIR_PREF, "pth", Intl.intl("Pathfinder Model"));
            if (f == null)
                return;

            open(app, md, f.getAbsolutePath());
        }
        finally
        {
            app.endWaitCursor();
        }
    }


    /**
     * Returns true only when a model was read and copied into md; false means openModel returned
     * null, after any error was already shown to the user. Because it sets its own wait cursor,
     * callers other than run get one as well.
     */
    public static boolean open(MerlinApp app, MerlinData md, String fn)
    {
        // The working directory follows the requested path even if the load later fails.
        app.setWorkingDir(fn);
        app.beginWaitCursor();

        try
        {
            // load into a separate dataset, then copy into the current one
            MerlinIO io = new MerlinIO();
            // The result carries the path that was actually read, which is the backup path when
            // the user accepted the backup offer.
            final MerlinData mdLoad = openModel(app.getActiveFrame(), io, md.backup, fn);

            if (mdLoad == null)
                return false;

            // A backup path forces a save prompt and the OR marks the model modified, so a
            // restored backup counts as unsaved work.
            boolean isBackup = md.backup.isReservedPath(mdLoad.filename);
            Save.setForceSavePrompt(isBackup);
            mdLoad.modified |= isBackup; // backups are immediately marked as modified
            md.beginWrite();
            try
            {
                // The undo chain is cut inside the write lock before the content is replaced.
                Undo.insertEntry_breakChain(md);

                md.loadFrom(mdLoad);
                // The filename is set explicitly after loadFrom and is then used for the
                // recent-files event.
                md.filename = mdLoad.filename;

                // Only real model files go into the recent-files list; a restored backup fires a
                // MODEL_BACKUP_RESTORED change instead.
                if (!isBackup)
                    md.getEvents().added(new RecentFilesEntry(md.filename));
                else
                    md.getEvents().changed(md, new Object[] { MerlinData.MODEL_BACKUP_RESTORED });

                System.gc();
            }
            finally
            {
                md.endWrite();
            }

            // Runs after endWrite, since it takes its own read lock.
            printImportedGeomFaceCount(md);

            return true;
        }
        finally
        {
            app.endWaitCursor();
        }
    }


    /**
     * Sums primitives over all imported geometry and prints the total to standard output. A Box3d
     * equal to the locator's bounds reaches every indexed object. The one-element array lets the
     * anonymous callback add to the count.
     */
    private static void printImportedGeomFaceCount(MerlinData md)
    {
        final int n[] = { 0 };
        md.beginRead();
        AABox bounds = md.geomLocation.getLocator().getBounds();
        Box3d finder = new Box3d(bounds);

        md.geomLocation.getLocator().find((ITest)finder, new IResult<IDisplayableGeomSrc>()
        {
            @Override
            public void mark(IDisplayableGeomSrc obj, Containment ctmt)
            {
                n[0] += obj.getDisplayGeom(null).node.getNumPrims(1);
            }
        }, 0);

        md.endRead();

        System.out.printf("Imported geometry contains %s FACE primitives.%n", n[0]);
    }


    /**
     * Returns the loaded data with its filename set, or null after a cancel or a reported error.
     * The outer finally runs System.gc whatever the outcome.
     */
    private static MerlinData openModel(Component parent, MerlinIO io, ModelBackup backup, String filename)
    {
        try
        {
            try
            {
                // The reader calls this with its TaskProgress. The monitor's cancel button is
                // labelled Skip, and setPopupDelay(2000) keeps it from appearing at once.
                Consumer<TaskProgress> showSkippableProgress = progress ->
                {
                    guiProgressMonitor monitor = new guiProgressMonitor(MerlinApp.getApp().getMainFrame(),
                            Intl.intl("Opening model..."), true, progress);
                    monitor.setCancelText(Intl.intl("Skip")); // didn't "cancel" the op, just the task
                    monitor.setPopupDelay(2000);
                    monitor.begin();
                };

                // Callbacks the reader may invoke for older file formats. In each, Yes returns
                // true and No returns false. Any other answer, including closing the dialog,
                // throws CancellationException instead of choosing.
                MerlinOIS.DecisionMaker decisions = new MerlinOIS.DecisionMaker();
                decisions.pre104UseNewDefaults = () ->
                {
                    String msg = Intl.intl("Some occupant profile defaults have changed. Would you like to\n"
                            + "use the new defaults where old defaults were used previously?\n"
                            + "NOTE: The new defaults can be loaded later in the Advanced tab\n"
                            + "of the profiles dialog.");
                    int option = JOptionPane.showConfirmDialog(parent, msg, Intl.intl("Use New Defaults?"), JOptionPane.YES_NO_CANCEL_OPTION);
                    if (option == JOptionPane.YES_OPTION)
                    {
                        return true;
                    }
                    else if (option == JOptionPane.NO_OPTION)
                    {
                        return false;
                    }
                    else
                    {
                        throw new CancellationException();
                    }
                };

                decisions.pre139ConvertToSocialDistance = () -> {
                    String msg = Intl.intl("This model has forced separation enabled in the simulation parameters which\n"
                            + "has been been deprecated in favor of a per-profile social distance property.\n"
                            + "\n"
                            + "Would you like to convert this model to use the new social distancing method?");
                    int option = JOptionPane.showConfirmDialog(MerlinApp.getApp().getMainFrame(), msg, Intl.intl("Use New Social Distancing Method?"),
                            JOptionPane.YES_NO_CANCEL_OPTION);
                    if (option == JOptionPane.YES_OPTION)
                    {
                        return true;
                    }
                    else if (option == JOptionPane.NO_OPTION)
                    {
                        return false;
                    }
                    else
                    {
                        throw new CancellationException();
                    }
                };


                MerlinIO.OpenResult result = io.openModel(parent, filename, showSkippableProgress, decisions);

                // make a backup of the opened file
                backup.createBackupFile(filename);

                // Warnings are shown in a modal dialog before returning, so the user sees them
                // before the loaded model replaces the current one.
                if (result.warnings != null && !result.warnings.isEmpty())
                {
                    WarningDlg<?> dlg = WarningDlg.create(parent,
                            Intl.intl("File Open Warnings"), "", result.warnings);
                    dlg.doModal();
                }

                // Setting the filename here is what lets open recognise a reserved backup path
                // after a backup retry.
                result.data.filename = filename;
                return result.data;
            }
            catch (melvotra.util.CancelledException e)
            {
                // A skipped or cancelled load returns null with no error dialog.
                return null; // canceled by user; return no model
            }
            catch (MerlinIO.BadVersionException e)
            {
                // This has its own clause, so a version error is reported without any offer of a
                // backup.
                String msg = String.format(Intl.intl("Could not open file: %s"), filename);
                guiUtil.showError(parent, Intl.intl("File Error"), msg, e);
                return null;
            }
            catch (IOException e)
            {
                String msg = String.format(Intl.intl("Could not open file: %s"), filename);
                // A null result means no backup exists for this path, and the plain error is
                // shown.
                File bakFile = backup.getBackupFile(filename);
                if (bakFile == null)
                {
                    guiUtil.showError(parent, Intl.intl("File Error"), msg, e);
                    return null;
                }
                else
                {
                    // offer to open the backup for this file
                    msg = guiUtil.formatError(msg, e);
                    msg += "\n";
                    msg += String.format(Intl.intl("Would you like to open the backup file, %s?"), bakFile.getAbsolutePath());
                    int option = JOptionPane.showConfirmDialog(parent, msg,
                            Intl.intl("Open Backup File?"), JOptionPane.YES_NO_OPTION);

                    // Retries recursively on the backup path. If that read also fails with an
                    // IOException, the same offer is made for the backup's own path. The chain
                    // ends when no backup exists or the user answers No.
                    if (option == JOptionPane.YES_OPTION)
                        return openModel(parent, io, backup, bakFile.getAbsolutePath());
                    else
                        return null;
                }
            }
        }
        finally
        {
            System.gc();
        }
    }
}

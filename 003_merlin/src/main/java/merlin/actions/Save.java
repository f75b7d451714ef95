/*
 * Writes the current model to a .pth file. It asks for a path when the model has no filename, when
 * the caller requests it, or when a one-shot static flag is set. saveToFile writes under the read
 * lock. Then, under the write lock, it records the filename, clears the modified flag and posts
 * events: a RecentFilesEntry addition plus modified-changed and model-saved notifications. It
 * returns false if the prompt is cancelled or writing fails.
 */
package merlin.actions;

import java.io.File;

import javax.swing.Icon;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.data.RecentFilesEntry;
import merlin.gui.guiUtil;
import merlin.io.MerlinIO;

/**
 * Saves the current model to disk.  If the model has never been
 * saved, a save dialog is prompted to get a filename.
 *
 * @see SaveAs
 */
public class Save extends AMerlinOp {

    public static final Icon ICON = UIHook.loadIcon("melvotra/gui/graphics/Save16.gif");
    public static final UIHook UI_HOOK =
            new UIHook(new Save(), Intl.intl("&Save,S,Save model,Save the current model"), ICON);


    /**
     * One-shot flag: it is cleared only after a successful write, so a cancelled or failed save
     * leaves it set.
     */
    private static boolean s_forceSavePrompt = false;

    public static void setForceSavePrompt(boolean force)
    {
        s_forceSavePrompt = force;
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        saveToFile(app, md, false);
    }
    
    /** Prompts the user for a file to save to; returns null if none was chosen. */
    private static String promptForSaveFile(MerlinApp app, MerlinData md, String fn)
    {
        // A model that was never saved gets a default suggested name.
        if(fn == null)
        {
            fn = Intl.intl("untitled.pth");
        }

        File saveFile = guiUtil.getSaveFile(app, md, MerlinPrefs.OPEN_DIR_PREF, fn, "pth", Intl.intl("Pathfinder Model"));
        return (saveFile == null) ? null : saveFile.getAbsolutePath();
    }

    public static boolean saveToFile(MerlinApp app, MerlinData md, boolean forcePrompt)
    {
        // The stored flag is combined with the caller's request, so either one forces the prompt.
        forcePrompt |= s_forceSavePrompt;
        
        md.beginRead();
        String filename = md.filename;
        md.endRead();
        if( forcePrompt || filename == null )
        {
            String result = promptForSaveFile(app, md, filename);
            if( result == null )
                return false;
            filename = result;
            // The working directory follows the chosen path.
            app.setWorkingDir(filename);
        }

        app.beginWaitCursor();
        try {
            md.beginRead();
            try {
                MerlinIO.writeModel(filename, md);
            } catch (Throwable e) {
                guiUtil.showError(app, Intl.intl("File Error"),
                    String.format(Intl.intl("Could not save %s"), filename), e);
                return false;
            } finally {
                md.endRead();
            }

            s_forceSavePrompt = false;

            md.beginWrite();
            try {
                md.filename = filename;
                md.modified = false;
                // This addition moves the saved path to the top of the recent-files list.
                md.getEvents().added(new RecentFilesEntry(md.filename));
                md.getEvents().changed(md, MerlinData.MODIFIED_CHANGED);
                md.getEvents().changed(md, MerlinData.MODEL_SAVED);
            } finally {
                md.endWrite();
            }
            return true;
        } finally {
            app.endWaitCursor();
        }
    }
}

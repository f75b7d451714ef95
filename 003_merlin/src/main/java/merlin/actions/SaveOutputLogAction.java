/*
 * Copies the program's output log file to a text file the user picks, after offering a default
 * name built from the model's filename.
 */
package merlin.actions;

import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.gui.guiUtil;

import melvotra.gui.OutputLog;
import melvotra.io.CopyFile;
import melvotra.io.FilenameManager;

public class SaveOutputLogAction extends AMerlinOp {

	public final static UIHook UI_HOOK = new UIHook(new SaveOutputLogAction(), Intl.intl("Save Output &Log..."),
			64);

	@Override
	public void run(MerlinApp app, MerlinData md) {
		

		String filename;
		// The model's filename is read under the read lock, which is released before any dialog
		// opens.
		md.beginRead();
		try {
			filename = md.filename;
		} finally {
			md.endRead();
		}
		// With no filename the default is log.txt; otherwise the first element returned by
		// splitFilename gets _log.txt appended.
		if (filename == null) {
			filename = "log.txt";
		} else {
			String[] fn = FilenameManager.splitFilename(filename);
			filename = fn[0] + "_log.txt";
		}
		
		File f = guiUtil.getSaveFile(app, md, MerlinPrefs.OPEN_DIR_PREF, filename,
				"txt", Intl.intl("Text Document"));

		// A null file ends the action without copying.
		if (f == null) return;

		try {
			System.out.printf("Copying log file to: %s%n", f.getAbsolutePath());
			CopyFile.copy(OutputLog.logFile, f);
		} catch (IOException e) {
			e.printStackTrace();
			// A failed copy is printed and also reported in a message dialog run through md.ui.
			md.ui(()-> {
				JOptionPane.showMessageDialog(app.getMainFrame(), e.getLocalizedMessage());
			});
		}
		
	}
	
}

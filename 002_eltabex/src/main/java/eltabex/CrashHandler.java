/*
 * Crash hook that places crash logs in the folder of the open model and, on cleanup, cancels
 * autosave and closes the license manager.
 */
package eltabex;

import java.io.File;
import java.util.List;

import melvotra.gui.Application;
import melvotra.gui.ICrashHandler;

public class CrashHandler implements ICrashHandler {
	public static CrashHandler INSTANCE = new CrashHandler();
	
	@Override
	public String getLogFileDir() {
		EltaBex pySim = EltaBex.getApp();
		// Returns null when there is no application or no current file name.
		if(pySim != null && pySim.getFilename() != null) {
			String currentFile = pySim.getFilename();
			return new File(currentFile).getParent();
		}
		return null;
	}

	@Override
	public void cleanup(Application app, List<String> messages) {
		EltaBex pySim = EltaBex.getApp();
		if(pySim != null) {
			// A non-null autosave path is appended to the caller's message list.
			String autosavePath = pySim.getBackup().cancelAutosave();
			if(autosavePath != null)
				messages.add(Intl.intl("Autosave File:") +autosavePath);
		}
		// The license manager is closed even when no application instance exists.
		EltaBexLM lm = EltaBex.getLicenseManager();
		if(lm != null)
			lm.closeLM();
	}

}

/*
 * Supplies the crash handler's hooks. The log directory is the folder of the open model file, and
 * cleanup cancels autosave, reports the autosave path and closes the PathfinderLM instance.
 */
package merlin;

import common.PathfinderLM;

import java.io.File;
import java.util.List;

import merlin.data.MerlinData;

import melvotra.gui.Application;
import melvotra.gui.ICrashHandler;

@SuppressWarnings({ "squid:S1186" })
public class CrashHandler implements ICrashHandler
{
	public static final CrashHandler INSTANCE = new CrashHandler();

	@Override public String getLogFileDir()
	{
		final MerlinApp app = MerlinApp.getApp();
		if (app == null)
			return null;
		final MerlinData md = app.getData();
		if (md == null)
			return null;

		final String filename;
		// The file name is read under the data's read lock. getLogFileDir returns null when there
		// is no app, no data or no file name yet.
		md.beginRead();
		try
			{ filename = md.filename; }
		finally
			{ md.endRead(); }
		if (filename != null)
			return new File(filename).getParent();
		return null;
	}

	@Override public void cleanup(Application app, List<String> messages)
	{
		if (MerlinApp.getApp() == null || MerlinApp.getApp().getData() == null)
			return;
		String autosavePath = MerlinApp.getApp().getData().backup.cancelAutosave();

		// The path returned by cancelAutosave is added to the crash messages only when it is not
		// null.
		if (autosavePath != null) {
			messages.add(Intl.intl("Autosave File") + ": " + autosavePath);
		}
		PathfinderLM.getInstance().closeLM();
	}
}

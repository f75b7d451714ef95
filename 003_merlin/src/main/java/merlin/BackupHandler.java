/*
 * Writes the current model to the given file for the backup system. The write runs as a UIHook
 * operation while holding the data's read lock, and any IOException it records is rethrown to the
 * caller once UIHook.run returns.
 */
package merlin;

import java.io.File;
import java.io.IOException;

import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.data.MerlinData;
import merlin.io.MerlinIO;

import melvotra.gui.ModelBackup;

public class BackupHandler implements ModelBackup.IHandler
{
	@Override public void save(final File file) throws Exception
	{
		// A one-element array lets the anonymous operation hand its exception back out, because a
		// captured local must be effectively final.
		final Exception[] caughtExc = { null };
		final AMerlinOp op = new AMerlinOp() {
			@Override public void run(MerlinApp app, MerlinData md) {
				md.beginRead();
				try
					{ MerlinIO.writeModel(file.getAbsolutePath(), md);	}
				catch (final IOException e)
					{ caughtExc[0] = e;	}
				finally
					{ md.endRead(); }
			}
		};
		UIHook.run(null, "BackupHandler.save", op, 83);
		if (caughtExc[0] != null)
			throw caughtExc[0];
	}
}

package melvotra.gui;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import melvotra.units.UnitDouble;

/**
 * The safety copies of an application's model file.
 * <p>
 * Backup: when a model is opened, a copy of its file is kept beside it as
 * "name_backup.ext" (if backups are on), so the user can go back to it should the next save go
 * wrong. Autosave: while the model has unsaved changes, the handler writes it every autosave
 * period to "name_autosave.ext" beside its file (an untitled model to the temporary folder).
 * Both names are reserved: a model opened from one is treated as a copy.
 */
public class ModelBackup
{
	private static final Logger LOGGER = Logger.getLogger(ModelBackup.class.getName());

	/** Writes the current model to a file. */
	public interface IHandler
	{
		public void save(File saveFile) throws Exception;
	}

	public static final UnitDouble DEF_AUTOSAVE_PERIOD = new UnitDouble(10, NonSI.MINUTE);

	static final String BACKUP_SUFFIX = "_backup";
	static final String AUTOSAVE_SUFFIX = "_autosave";

	private final String d_appName;
	private final String d_ext;
	private final IHandler d_handler;

	private String d_filename;
	private boolean d_modified = false;
	private boolean d_autosaveEnabled = false;
	private boolean d_backupEnabled = false;
	/**
	 * 10 minutes is 600 seconds, so 600000 ms.
	 */
	private long d_periodMillis = (long) DEF_AUTOSAVE_PERIOD.getValue(SI.SECOND) * 1000;
	private Timer d_timer;

	/**
	 * @param appName names the autosave file of an untitled model
	 * @param ext the model files' extension (without dot)
	 */
	public ModelBackup(String appName, String ext, IHandler handler)
	{
		d_appName = appName;
		d_ext = ext;
		d_handler = handler;
	}

	/** The model's file (null while untitled). */
	public synchronized void setFilename(String filename)
	{
		d_filename = filename;
	}

	/** The model has changes that are not saved (autosave runs only then). */
	public synchronized void setModified(boolean modified)
	{
		d_modified = modified;
		// Once the model has no unsaved changes its autosave copy is stale, so it is deleted.
		if (!modified)
			deleteAutosave();
	}

	public synchronized void setAutosaveEnabled(boolean enabled)
	{
		d_autosaveEnabled = enabled;
		restartTimer();
	}

	public synchronized void setAutosavePeriod(UnitDouble period)
	{
		// Periods under one second are raised to 1000 ms; e.g. 0.5 s gives 1000, 2.5 s gives 2500.
		d_periodMillis = Math.max(1000, (long) (period.getValue(SI.SECOND) * 1000));
		restartTimer();
	}

	public synchronized void setBackupEnabled(boolean enabled)
	{
		d_backupEnabled = enabled;
	}

	/** The backup file of a model file, or null when there is none. */
	public File getBackupFile(String filename)
	{
		File f = sibling(filename, BACKUP_SUFFIX);
		// Only an existing file counts; a missing one gives null.
		return f.isFile() ? f : null;
	}

	/** The autosave file of a model file (of an untitled model when filename is null). */
	public File getAutosaveFile(String filename)
	{
		if (filename == null)
			return new File(System.getProperty("java.io.tmpdir"), d_appName + AUTOSAVE_SUFFIX + "." + d_ext);
		return sibling(filename, AUTOSAVE_SUFFIX);
	}

	private File sibling(String filename, String suffix)
	{
		File f = new File(filename);
		String name = f.getName();
		int dot = name.lastIndexOf('.');
		// A leading dot is not taken as an extension, and the model's extension replaces the
		// file's; with ext "xyz", "dir/plan.old" gives "dir/plan_backup.xyz".
		String base = dot > 0 ? name.substring(0, dot) : name;
		return new File(f.getAbsoluteFile().getParentFile(), base + suffix + "." + d_ext);
	}

	/** True when path is a backup or autosave file. */
	public boolean isReservedPath(String path)
	{
		if (path == null)
			return false;
		String name = new File(path).getName();
		// Only the file name is checked, against a suffix plus this application's extension.
		return name.endsWith(BACKUP_SUFFIX + "." + d_ext) || name.endsWith(AUTOSAVE_SUFFIX + "." + d_ext);
	}

	/** Keeps a copy of the model file just opened (when backups are on and it is not itself one). */
	public void createBackupFile(String filename)
	{
		// Opening a backup or autosave file makes no backup of it.
		if (!d_backupEnabled || filename == null || isReservedPath(filename))
			return;
		File src = new File(filename);
		if (!src.isFile())
			return;
		try
		{
			// An older backup is replaced; a failed copy is only logged and opening goes on.
			Files.copy(src.toPath(), sibling(filename, BACKUP_SUFFIX).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		catch (IOException e)
		{
			LOGGER.log(Level.WARNING, "Unable to create backup of " + filename, e);
		}
	}

	/** Writes the autosave file now (if the model has unsaved changes). */
	public void autosave()
	{
		File target;
		// The state is read under the lock but the save runs outside it, so a slow save does not
		// block the setters.
		synchronized (this)
		{
			if (!d_modified)
				return;
			target = getAutosaveFile(d_filename);
		}
		// An exception escaping a TimerTask would end the timer thread, so every failure is caught
		// and logged.
		try
		{
			d_handler.save(target);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Autosave to " + target + " failed", e);
		}
	}

	/**
	 * Stops autosaving (e.g. after a crash) and tells where the last autosave is, or null when
	 * there is none.
	 */
	public synchronized String cancelAutosave()
	{
		d_autosaveEnabled = false;
		// With autosave off, restartTimer only cancels the timer.
		restartTimer();
		File f = getAutosaveFile(d_filename);
		return f.isFile() ? f.getAbsolutePath() : null;
	}

	private void deleteAutosave()
	{
		File f = getAutosaveFile(d_filename);
		if (f.isFile() && !f.delete())
			LOGGER.log(Level.FINE, "Unable to delete " + f);
	}

	private void restartTimer()
	{
		// A cancelled Timer cannot be scheduled again, so each change makes a new one.
		if (d_timer != null)
		{
			d_timer.cancel();
			d_timer = null;
		}
		if (!d_autosaveEnabled)
			return;
		// A daemon thread, so a waiting autosave does not keep the program from exiting.
		d_timer = new Timer(d_appName + " autosave", true);
		// The first run comes one period after the start, not at once.
		d_timer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				autosave();
			}
		}, d_periodMillis, d_periodMillis);
	}
}

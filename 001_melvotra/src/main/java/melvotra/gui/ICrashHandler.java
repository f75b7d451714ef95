package melvotra.gui;

import java.util.List;

/**
 * What an application does when CrashCatcher catches an uncaught exception.
 */
public interface ICrashHandler
{
	/** The folder where the crash log is written. */
	public String getLogFileDir();

	/** Saves what can be saved (e.g. a backup of the model) before the report; adds notes to messages. */
	public void cleanup(Application app, List<String> messages);
}

package melvotra.util;

import java.io.File;

/**
 * A problem found in a file, and the action taken.
 */
public class FileWarning extends Warning {
	private static final long serialVersionUID = 1L;

	/** Info type of the file name. */
	public static final int WARNINGINFO_FILE = 2;

	private final File d_file;

	public FileWarning(File file, String warning, String actionTaken) {
		super(warning, actionTaken);
		d_file = file;
	}

	public File getFile() {
		return d_file;
	}

	@Override
	public Comparable<?> getWarningInfo(int type) {
		if (type == WARNINGINFO_FILE)
			return d_file == null ? "" : d_file.getName();
		// Other info types are left to Warning.
		return super.getWarningInfo(type);
	}
}

package melvotra.io;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The most recently used files, newest first, kept in properties as numbered entries.
 */
public class MRUFileList {
	private static final int MAX_ENTRIES = 16;

	private final List<String> d_files = new ArrayList<>();
	private String d_prefix = "MRU.";

	/** Sets the start of the property keys, e.g. "MRU_FDS." gives "MRU_FDS.0", "MRU_FDS.1", ... */
	public void setEntryPrefix(String prefix) {
		d_prefix = prefix;
	}

	/** Puts the file first (once). */
	public void usedFile(String filename) {
		d_files.remove(filename);
		d_files.add(0, filename);
		// The oldest files beyond 16 are dropped.
		while (d_files.size() > MAX_ENTRIES)
			d_files.remove(d_files.size() - 1);
	}

	public void removeFile(String filename) {
		d_files.remove(filename);
	}

	public int getNumEntries() {
		return d_files.size();
	}

	public String getFilename(int i) {
		return d_files.get(i);
	}

	public void load(Properties props) {
		d_files.clear();
		for (int i = 0; i < MAX_ENTRIES; i++) {
			String f = props.getProperty(d_prefix + i);
			// Missing numbers are skipped and repeated names dropped, so the list may be shorter
			// than the keys.
			if (f != null && !d_files.contains(f))
				d_files.add(f);
		}
	}

	public void store(Properties props) {
		for (int i = 0; i < MAX_ENTRIES; i++) {
			if (i < d_files.size())
				props.setProperty(d_prefix + i, d_files.get(i));
			else
				props.remove(d_prefix + i);
		}
	}
}

package melvotra.io;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Maps the class names of older model files to the classes that read them now: an entry
 * (version, name, class) applies to files older than that version (the version that changed the
 * class); of several entries for a name, the one of the lowest version that still applies wins.
 */
public class LegacyDictionary {
	private final int d_version;
	private final Map<String, TreeMap<Integer, Class<?>>> d_classes = new HashMap<>();

	/** @param version the version of the file being read */
	public LegacyDictionary(int version) {
		d_version = version;
	}

	public void addLegClass(int version, String legacyName, Class<?> clazz) {
		d_classes.computeIfAbsent(legacyName, k -> new TreeMap<>()).put(version, clazz);
	}

	/** The class that reads the named class of the file, or null if the name is read as it is. */
	public Class<?> resolveClass(String name) {
		TreeMap<Integer, Class<?>> m = d_classes.get(name);
		if (m == null)
			return null;
		// The lowest version strictly above the file's: file version 5 with entries 3, 7 and 9
		// gives the class of 7; version 9 or later gives null.
		Map.Entry<Integer, Class<?>> e = m.higherEntry(d_version);
		return e == null ? null : e.getValue();
	}
}

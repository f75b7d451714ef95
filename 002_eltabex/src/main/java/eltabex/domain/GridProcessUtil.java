package eltabex.domain;

/**
 * The settings of how meshes are given to MPI processes when FDS runs in parallel.
 */
public class GridProcessUtil {
	/** How meshes are assigned to processes. */
	public enum PREF {
		/** Each mesh gets its own process, in order. */
		NONE("None"),
		/** Meshes are grouped to balance the cells per process. */
		BASIC("Basic");

		/**
		 * This is the value stored in preferences; renaming it makes saved settings fall back to
		 * the default.
		 */
		private final String d_propName;

		PREF(String propName) {
			d_propName = propName;
		}

		/** The value kept in the preferences. */
		public String getPropName() {
			return d_propName;
		}
	}

	/** How many processes a parallel run starts. */
	public enum PROC_COUNT {
		/** One process. */
		ONE_PROC("OneProc"),
		/** One process per mesh. */
		PER_MESH("PerMesh"),
		/** One process per logical processor (at most one per mesh). */
		PER_CORE("PerCore");

		private final String d_propName;

		PROC_COUNT(String propName) {
			d_propName = propName;
		}

		/** The value kept in the preferences. */
		public String getPropName() {
			return d_propName;
		}
	}

	/** The setting of a preference value (case-insensitive); BASIC when it is unknown. */
	public static PREF getPrefForString(String str) {
		// Matching ignores case; a null or unrecognized string falls back to BASIC, so any stored
		// text still gives a setting.
		for (PREF p : PREF.values())
			if (p.getPropName().equalsIgnoreCase(str)) return p;
		return PREF.BASIC;
	}

	/** The rule of a preference value (case-insensitive); PER_CORE when it is unknown. */
	public static PROC_COUNT getProcCountForString(String str) {
		// Same matching and fallback rule as getPrefForString, but unknown or null values give
		// PER_CORE.
		for (PROC_COUNT p : PROC_COUNT.values())
			if (p.getPropName().equalsIgnoreCase(str)) return p;
		return PROC_COUNT.PER_CORE;
	}
}

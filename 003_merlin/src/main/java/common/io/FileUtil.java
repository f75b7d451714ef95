package common.io;

import java.io.File;

public class FileUtil {

	public static final String SUFFIX_DOORS = "_doors.csv";
	public static final String SUFFIX_ROOMS = "_rooms.csv";
	public static final String SUFFIX_OCCUPANTS = "_occupants.csv";
	public static final String SUFFIX_OCCUPANTS_DETAILED = "_occupants_detailed.csv";
	public static final String SUFFIX_SD_TRANSIENT = "_sd_transient.csv";
	public static final String SUFFIX_SD_ACCUMULATED = "_sd_accumulated.csv";
	public static final String SUFFIX_GROUP_INFO = "_groups.csv";
	public static final String SUFFIX_OCCUPANT_PARAMS = "_occupant_params.csv";
	public static final String SUFFIX_REGIONS = "_measurement-regions.csv";
	/**
	 * {id} is a placeholder and must be replaced with the occupant's id before the name is used.
	 */
	public static final String SUFFIX_OCCUPANTS_INDIVIDUAL = "_occupant_{id}.csv";
	public static final String SUFFIX_SUMMARY = "_summary.txt";
	public static final String SUFFIX_SUMMARY_JSON = "_summary.json";
	public static final String SUFFIX_PERFORMANCE = "_performance.txt";
	public static final String SUFFIX_RESULTS = ".pfr";
	public static final String SUFFIX_OCC_HISTORY = ".pfd";
	public static final String SUFFIX_GEOM_HISTORY = ".pfg";
	public static final String SUFFIX_GEOM = ".geom";
	public static final String SUFFIX_VIEWS = "_views.json";

	public static final String SUFFIX_REPORT = "_report.pdf";

	/* ---------------------- Input file names ---------------------- */

	/** The pathfinder input file */
	public static File getInputFn(File dir, String rootFn) {
		// The input file uses a plain .txt suffix, and the results file also points to it as the
		// mesh file.
		return new File(dir, rootFn + ".txt");
	}

	/** A VIEWS file. */
	public static File getViewsFn(File dir, String rootFn) {
		return new File(dir, rootFn + SUFFIX_VIEWS);
	}

	public static File getNodesFn(File dir, String rootFn) {
		return new File(dir, rootFn + SUFFIX_ROOMS);
	}

	public static File getDoorsFn(File dir, String rootFn) {
		return new File(dir, rootFn + SUFFIX_DOORS);
	}

	public static File getRegionsFn(File dir, String rootFn) {
		return new File(dir, rootFn + SUFFIX_REGIONS);
	}

	public static File getOccsFn(File dir, String rootFn) {
		return new File(dir, rootFn + SUFFIX_OCCUPANTS);
	}

	public static File getOccsDetailedFn(File dir, String rootFn) {
		return new File(dir, rootFn + SUFFIX_OCCUPANTS_DETAILED);
	}

	/** The occupant parameters file. */
	public static File getOccParamsFn(File dir, String rootFn) {
		return new File(dir, rootFn + SUFFIX_OCCUPANT_PARAMS);
	}

	/** The individual occupants file (details of one occupant). */
	public static File getOccFn(File dir, String rootFn) {
		// The name still contains the {id} placeholder, so the caller has to substitute the id.
		return new File(dir, rootFn + SUFFIX_OCCUPANTS_INDIVIDUAL);
	}

	/** The file name for saved simulation results (a .pfr file). */
	public static File getResultsFn(File dir, String rootFn) {
		return new File(dir, rootFn + SUFFIX_RESULTS);
	}

	/** Get a base series of snapshot file names given a simulation root name */
	public static File getSnapshotBase(File dir, String rootFn) {
		// Returns only the root name with no suffix; the caller adds the per-snapshot part.
		return new File(dir, rootFn);
	}

	/** A simulation history file. */
	public static File getOccHistFn(File dir, String rootFn) {
		return new File(dir, rootFn + SUFFIX_OCC_HISTORY);
	}

	/** A geometry animation file. */
	public static File getGeomHistFn(File dir, String rootFn) {
		return new File(dir, rootFn + SUFFIX_GEOM_HISTORY);
	}

	/** A human-readable summary. */
	public static File getSummaryFn(File dir, String rootFn) {
		return new File(dir, rootFn + SUFFIX_SUMMARY);
	}

	/** A JSON format summary. */
	public static File getSummaryJsonFn(File dir, String rootFn) {
		return new File(dir, rootFn + SUFFIX_SUMMARY_JSON);
	}

	/** A PDF report. */
	public static File getReportFn(File dir, String rootFn) {
		return new File(dir, rootFn + SUFFIX_REPORT);
	}

	/** A summary of the simulation's performance. */
	public static File getPerformanceFn(File dir, String rootFn) {
		return new File(dir, rootFn + SUFFIX_PERFORMANCE);
	}

	/** A geometry file for visualization */
	public static File getVisFn(File dir, String rootFn) {
		return new File(dir, rootFn + SUFFIX_GEOM);
	}

	/**
	 * Utility method to get any file name based on the base file name and a
	 * suffix.
	 **/
	public static File getSuffixFn(File dir, String rootFn, String suffix) {
		return new File(dir, rootFn + suffix);
	}

	// no meshfn here, as mesh file is specified in the project (PFR)
}

/*
 * Holds fixed application name and version constants, and derives a docs version string by joining
 * the first two dot-separated parts of REVISION with a dash.
 */
package eltabex;

public class Version {
	public static final String REVISION = "2020.3.0826";
	public static final String LM_VERSION = "2020.08";
	public static final FDSVersion FDS_DESIGN = FDSVersion.V6_7_4;
	public static final String APP_NAME = "EltaBex";
	public static final String FULL_APP_NAME = APP_NAME + " - Version " + REVISION;

	/** Gets the online docs version, e.g., '2020-3'. */
	public static final String getDocsVersion() {
		String[] versionParts = REVISION.split("\\.");
		return String.format("%s-%s", versionParts[0], versionParts[1]);
	}
}

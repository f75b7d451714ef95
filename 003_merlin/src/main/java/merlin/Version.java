package merlin;

import java.util.StringTokenizer;

public class Version
{
	public static final String NAME = "Pathfinder";
	public static final String FULL_NAME;
	public static final String BASE_TITLE;

	public static final String BITS = is64Bit() ? "x64" : "x86";

	/** Highest version released for this istance of Pathfinder. **/
	public static final String REVISION = "2020.4.0902";

	public static final String LM_VERSION = "2020.09";

	static {
		// Only the first dot-separated token of REVISION is used in titles; for "2020.4.0902" that
		// is "2020".
		StringTokenizer tok = new StringTokenizer(REVISION, ".");
		assert tok.countTokens() >= 2;
		String version = tok.nextToken();

		// Adds " x64" only on 64-bit JVMs, for example "Pathfinder 2020 x64".
		FULL_NAME = String.format("%s %s%s", NAME, version, is64Bit() ? " x64" : "");
		BASE_TITLE = FULL_NAME;
	}

	/**
	 * Check if the Pathfinder is running in x64 bit mode
	 *
	 * Bits is determined by looking at the standard x64 environment. If this
	 * is not available, then the fallback is to see if the jvm was built for x64
	 * bit.
	 */
	public static boolean is64Bit()
	{
		// Uses sun.arch.data.model when the JVM sets it, otherwise looks for "64" in the VM name.
		final String bits = System.getProperty("sun.arch.data.model", null);
		if (bits == null)
			return System.getProperty("java.vm.name").toLowerCase().indexOf("64") >= 0;

		return bits.equals("64");
	}
}

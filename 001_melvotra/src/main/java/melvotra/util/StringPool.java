package melvotra.util;

/**
 * Pools strings, so that equal strings share one instance.
 */
public final class StringPool {
	private StringPool() {
	}

	private static final HashPool<String> s_pool = new HashPool<>();

	/**
	 * Equal strings passed here come back as one shared instance.
	 */
	public static String get(String s) {
		return s_pool.getExisting(s);
	}
}

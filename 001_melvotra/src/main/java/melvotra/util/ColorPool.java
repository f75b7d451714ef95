package melvotra.util;

import java.awt.Color;

/**
 * Pools colors, so that equal colors share one instance.
 */
public final class ColorPool {
	private ColorPool() {
	}

	private static final HashPool<Color> s_pool = new HashPool<>();

	public static Color get(Color c) {
		// All callers share one static pool.
		return s_pool.getExisting(c);
	}
}

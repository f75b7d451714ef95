package melvotra.util.stat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Makes and converts urns.
 */
public final class UrnUtil {
	private UrnUtil() {
	}

	/** An urn drawing each value with the chance of its weight. */
	public static <T> IUrn<T> newUrn(Map<T, Double> weights) {
		return new InfiniteUrn<>(weights);
	}

	/** The urn as an infinite urn, with the same shares. */
	public static <T> InfiniteUrn<T> makeInfinite(IUrn<T> urn) {
		if (urn instanceof InfiniteUrn)
			return (InfiniteUrn<T>)urn;
		return new InfiniteUrn<>(urn.getWeights());
	}

	/**
	 * A finite urn of {@code n} values in the shares of the urn's weights: each value gets the whole
	 * part of its share of {@code n}, and the values with the largest remainders one more each.
	 */
	public static <T> Urn<T> makeFinite(IUrn<T> urn, int n) {
		Map<T, Double> w = urn.getWeights();
		List<T> keys = new ArrayList<>(w.keySet());
		int[] counts = new int[keys.size()];
		double[] rem = new double[keys.size()];
		int given = 0;
		for (int i = 0; i < keys.size(); i++) {
			// For example, shares 0.5, 0.3, 0.2 with n = 4 give 2, 1.2 and 0.8. That makes counts
			// 2, 1, 0 with remainders 0, 0.2, 0.8.
			double share = w.get(keys.get(i)) * n;
			counts[i] = (int)Math.floor(share);
			rem[i] = share - counts[i];
			given += counts[i];
		}
		// Gives the missing items one at a time to the largest remainder left, and -1 marks a
		// value already given one. In the example the third value gets one, making 2, 1, 1. An
		// empty urn stops at once and yields an empty finite urn.
		while (given < n && !keys.isEmpty()) {
			int best = 0;
			for (int i = 1; i < rem.length; i++)
				if (rem[i] > rem[best])
					best = i;
			counts[best]++;
			rem[best] = -1;
			given++;
		}
		List<T> values = new ArrayList<>(n);
		for (int i = 0; i < keys.size(); i++)
			for (int c = 0; c < counts[i]; c++)
				values.add(keys.get(i));
		return new Urn<>(values);
	}

	/** The value of the largest share (the first of equal ones), or null for an empty urn. */
	public static <T> T getDominant(IUrn<T> urn) {
		T best = null;
		// Starts below zero so that a first share of 0 is still taken.
		double bestW = -1;
		for (Map.Entry<T, Double> e : urn.getWeights().entrySet()) {
			// Strictly greater, so the first of equal shares is kept.
			if (e.getValue() > bestW) {
				best = e.getKey();
				bestW = e.getValue();
			}
		}
		return best;
	}
}

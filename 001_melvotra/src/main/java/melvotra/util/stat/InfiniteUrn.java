/*
 * Holds values with weights of any scale and picks one value per draw. Each draw walks the weights
 * cumulatively. Weights are normalized to shares only when the urn reports them, and equality,
 * hashing and text are all built from those shares.
 */
package melvotra.util.stat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

/**
 * An urn that never empties: each value is drawn with the chance of its weight.
 */
public class InfiniteUrn<T> implements IUrn<T> {
	private static final long serialVersionUID = 1L;

	/** A value and its weight. */
	public static class Entry<T> implements Serializable {
		private static final long serialVersionUID = 1L;

		public final T value;
		public final double weight;

		public Entry(T value, double weight) {
			this.value = value;
			this.weight = weight;
		}
	}

	private final ArrayList<Entry<T>> d_entries = new ArrayList<>();

	public InfiniteUrn(T value, double weight) {
		d_entries.add(new Entry<>(value, weight));
	}

	/** An urn of the values and their weights (in any scale). */
	public InfiniteUrn(Map<? extends T, ? extends Number> weights) {
		for (Map.Entry<? extends T, ? extends Number> e : weights.entrySet())
			d_entries.add(new Entry<>(e.getKey(), e.getValue().doubleValue()));
	}

	private double total() {
		double t = 0;
		for (Entry<T> e : d_entries)
			t += e.weight;
		return t;
	}

	@Override
	public T getValue(Random rnd) {
		if (d_entries.isEmpty())
			return null;
		// The draw works by cumulative subtraction. With weights 1 and 3, the total is 4. A random
		// r below 1 picks the first value, and an r from 1 up to 4 picks the second.
		double r = rnd.nextDouble() * total();
		for (Entry<T> e : d_entries) {
			r -= e.weight;
			if (r < 0)
				return e.value;
		}
		// This line is reached when no subtraction made r negative. That happens when every weight
		// is zero, because then r is 0 and never drops below 0.
		return d_entries.get(d_entries.size() - 1).value;
	}

	@Override
	public Map<T, Double> getWeights() {
		double t = total();
		Map<T, Double> w = new LinkedHashMap<>();
		for (Entry<T> e : d_entries)
			w.merge(e.value, t > 0 ? e.weight / t : 0, Double::sum);
		return w;
	}

	/** A sampler that draws from this urn with the given random source. */
	public IUrnSampler<T> getSampler(Random rnd) {
		return new IUrnSampler<T>() {
			// The first sample is drawn as soon as the sampler is created, so getCurrentSample has
			// a value before sampleNext is called.
			private T d_curr = getValue(rnd);

			@Override
			public T getCurrentSample() {
				return d_curr;
			}

			@Override
			public T sampleNext() {
				d_curr = getValue(rnd);
				return d_curr;
			}
		};
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof InfiniteUrn))
			return false;
		// Urns are compared by normalized shares, so weights 1 and 3 equal weights 2 and 6.
		return getWeights().equals(((InfiniteUrn<?>)o).getWeights());
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(getWeights());
	}

	@Override
	public String toString() {
		return getWeights().toString();
	}
}

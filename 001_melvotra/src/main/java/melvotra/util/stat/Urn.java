package melvotra.util.stat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

import melvotra.util.LinkedIdentityHashMap;

/**
 * A finite urn: a list of values (repeats allowed), each drawn with equal chance.
 */
public class Urn<T> implements IUrn<T> {
	private static final long serialVersionUID = 1L;

	private final ArrayList<T> d_values;

	@SafeVarargs
	public Urn(T... values) {
		this(Arrays.asList(values));
	}

	public Urn(Collection<? extends T> values) {
		// Copies the values, so later changes to the given collection do not reach the urn.
		d_values = new ArrayList<>(values);
	}

	/** The values, one an item of the urn. */
	public List<T> getValues() {
		return Collections.unmodifiableList(d_values);
	}

	public int size() {
		return d_values.size();
	}

	@Override
	public T getValue(Random rnd) {
		if (d_values.isEmpty())
			return null;
		// Each position is equally likely, so a value listed twice is drawn twice as often.
		return d_values.get(rnd.nextInt(d_values.size()));
	}

	/** Keyed by identity, as the distributions' editors key them: no value is hashed. */
	@Override
	public Map<T, Double> getWeights() {
		// Each occurrence adds 1/size, so values a, a, b give a 2/3 and b 1/3. An empty urn gives
		// an empty map.
		Map<T, Double> w = new LinkedIdentityHashMap<>();
		for (T v : d_values)
			w.merge(v, 1.0 / d_values.size(), Double::sum);
		return w;
	}

	@Override
	public boolean equals(Object o) {
		// Order matters: two urns holding the same values in another order are not equal.
		return o instanceof Urn && d_values.equals(((Urn<?>)o).d_values);
	}

	@Override
	public int hashCode() {
		return d_values.hashCode();
	}

	@Override
	public String toString() {
		return d_values.toString();
	}
}

package melvotra.util.stat;

import java.util.Collection;
import java.util.Map;

/**
 * A discrete distribution: values with weights.
 */
public interface IUrn<T> extends IDistributedVal<T> {
	/** Each value and its share (the shares add up to one), in order. */
	Map<T, Double> getWeights();

	/** Adds each distinct value to {@code out}. */
	default void getUnique(Collection<? super T> out) {
		// The keys are distinct by the map's own equality, so a value held several times is added
		// once.
		out.addAll(getWeights().keySet());
	}

	/** A new collection of the given class, holding each distinct value. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	default <C extends Collection> C getUnique(Class<C> collClass) {
		try {
			// The class needs an accessible no-argument constructor. Otherwise the reflective
			// failure becomes an IllegalArgumentException.
			C c = collClass.getDeclaredConstructor().newInstance();
			getUnique((Collection<? super T>)c);
			return c;
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(e);
		}
	}
}

package melvotra.util.stat;

import java.io.Serializable;
import java.util.Random;

/**
 * A value drawn from a distribution.
 */
public interface IDistributedVal<T> extends Serializable {
	/** A value drawn with the given random source. */
	T getValue(Random rnd);
}

package melvotra.util.stat;

/**
 * Draws a sequence of values from an urn: the current one is kept until the next is drawn.
 */
public interface IUrnSampler<T> {
	/**
	 * The last sample drawn. Repeated calls return it again without drawing.
	 */
	T getCurrentSample();

	/** Draws the next sample, which becomes the current one, and returns it. */
	T sampleNext();
}

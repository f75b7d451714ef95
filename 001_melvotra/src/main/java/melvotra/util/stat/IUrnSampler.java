package melvotra.util.stat;

/**
 * Draws a sequence of values from an urn: the current one is kept until the next is drawn.
 */
public interface IUrnSampler<T> {
	T getCurrentSample();

	void sampleNext();
}

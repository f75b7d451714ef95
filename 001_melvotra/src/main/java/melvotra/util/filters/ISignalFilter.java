package melvotra.util.filters;

/**
 * A filter of a signal sampled at a fixed rate: one output a sample.
 */
public interface ISignalFilter {
	/** The filtered value after the next sample {@code x}. */
	double filter(double x);
}

package melvotra.util.filters;

import java.io.Serializable;

/**
 * A second-order (biquad) IIR filter, with coefficients of the audio EQ cookbook forms.
 */
public class EQBiquadFilter implements ISignalFilter, Serializable {
	private static final long serialVersionUID = 1L;
	private final double d_b0, d_b1, d_b2, d_a1, d_a2;
	private double d_x1, d_x2, d_y1, d_y2;

	/** A filter of the normalized coefficients (a0 = 1), starting in the steady state of {@code init}. */
	public EQBiquadFilter(double b0, double b1, double b2, double a1, double a2, double init) {
		d_b0 = b0;
		d_b1 = b1;
		d_b2 = b2;
		d_a1 = a1;
		d_a2 = a2;
		// Past inputs start at init and past outputs at its steady output, so a constant init
		// signal passes without a start-up ramp.
		d_x1 = d_x2 = init;
		// the output of a constant input, at unit gain at zero frequency
		double dc = (b0 + b1 + b2) / (1 + a1 + a2);
		// For the low-pass below dc is exactly 1, so the outputs start at init.
		d_y1 = d_y2 = init * dc;
	}

	/**
	 * A low-pass filter.
	 * @param f0 the corner frequency
	 * @param fs the sampling frequency
	 * @param q the quality factor (1/sqrt(2) for no peak)
	 * @param init the value the signal is taken to have had before the first sample
	 */
	public static EQBiquadFilter lfp(double f0, double fs, double q, double init) {
		// Radians per sample, e.g. f0 = 1 kHz at fs = 48 kHz gives w0 of about 0.131.
		double w0 = 2 * Math.PI * f0 / fs;
		double cos = Math.cos(w0), alpha = Math.sin(w0) / (2 * q);
		double a0 = 1 + alpha;
		double b1 = (1 - cos) / a0;
		// b0 = b2 = b1 / 2 = (1 - cos) / (2 a0).
		double b0 = b1 / 2;
		// Every coefficient is divided by a0, so a0 = 1 as the constructor expects.
		return new EQBiquadFilter(b0, b1, b0, -2 * cos / a0, (1 - alpha) / a0, init);
	}

	@Override
	public double filter(double x) {
		double y = d_b0 * x + d_b1 * d_x1 + d_b2 * d_x2 - d_a1 * d_y1 - d_a2 * d_y2;
		// The oldest value is shifted first, so x1 moves to x2 before it is overwritten.
		d_x2 = d_x1;
		d_x1 = x;
		d_y2 = d_y1;
		d_y1 = y;
		return y;
	}
}

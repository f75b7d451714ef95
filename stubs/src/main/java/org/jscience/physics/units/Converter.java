// Stands in for the old JScience units API (org.jscience.physics.units.Converter), written from this project's callers.
package org.jscience.physics.units;

import java.io.Serializable;

/**
 * Converts values between two compatible units: {@code x * scale + offset}.
 */
public class Converter implements Serializable {
	private static final long serialVersionUID = 1L;

	private final double d_scale;
	private final double d_offset;

	Converter(double scale, double offset) {
		d_scale = scale;
		d_offset = offset;
	}

	public double convert(double x) {
		return x * d_scale + d_offset;
	}
}

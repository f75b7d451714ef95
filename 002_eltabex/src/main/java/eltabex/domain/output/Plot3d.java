package eltabex.domain.output;

import eltabex.domain.quantity.IQuantity;

/**
 * The Plot3D output (DUMP PLOT3D_QUANTITY): at most five gas quantities written for the whole
 * domain at intervals.
 */
public class Plot3d extends AMeasurementSet {
	static final long serialVersionUID = 1L;

	/** The output type bit of Plot3D output. */
	public static final long OUTPUT_TYPE = 64L;

	/** The number of quantities FDS writes. */
	public static final int MAX_QUANTITIES = 5;

	public Plot3d(IQuantity... measurements) {
		super(measurements);
	}

	/**
	 * Reports bit 64 (1 << 6) of the mask that canOutputAll tests.
	 */
	@Override
	public long getOutputType() {
		return OUTPUT_TYPE;
	}
}

package melvotra.util.stat;

import java.util.Random;

import melvotra.units.UnitDouble;

/**
 * A continuous distribution of values with units, bounded by a minimum and a maximum.
 */
public interface ICurve extends IDistributedVal<UnitDouble> {
	/**
	 * The lower bound of the values drawn.
	 */
	UnitDouble getMin();

	/**
	 * The upper bound of the values drawn.
	 */
	UnitDouble getMax();

	/** The mean (or the location parameter, for a log-normal curve). */
	UnitDouble getAvg();

	/** A value drawn with the given random source (any for a constant). */
	@Override
	UnitDouble getValue(Random rnd);
}

package eltabex.domain.signals;

/**
 * An output pin with a numeric signal.
 */
public interface IDoubleOutPin extends IOutPin {
	/** The unit type id of the values. */
	public int getUnitType();
}

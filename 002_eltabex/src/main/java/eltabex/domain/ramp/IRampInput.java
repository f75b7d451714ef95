package eltabex.domain.ramp;

import java.io.Serializable;

/**
 * What a ramp runs over (its independent variable): time, a temperature, a position, or the
 * value of a device.
 */
public interface IRampInput extends Serializable {
	/** The name shown to the user. */
	public String getName();

	/** The unit type id of the input's values. */
	public int getUnitType();

	/** The keyword of the input's values in the FDS RAMP record. */
	public String getTVar();
}

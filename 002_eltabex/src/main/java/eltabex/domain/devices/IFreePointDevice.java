package eltabex.domain.devices;

import eltabex.domain.geom.FreePointLoc;

/**
 * A device placed at a point in the gas.
 */
public interface IFreePointDevice extends IDevice {
	/**
	 * The point in the gas where the device sits.
	 */
	public FreePointLoc getLocation();

	public void setLocation(FreePointLoc loc);
}

package eltabex.domain.devices;

import eltabex.domain.geom.AttachedPointLoc;

/**
 * A device attached to a solid surface.
 */
public interface IAttachedPointDevice extends IDevice {
	public AttachedPointLoc getAttachedLocation();

	/**
	 * Sets where on the surface the device sits.
	 */
	public void setAttachedLocation(AttachedPointLoc loc);
}

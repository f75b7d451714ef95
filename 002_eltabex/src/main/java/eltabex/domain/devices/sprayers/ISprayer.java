package eltabex.domain.devices.sprayers;

import eltabex.domain.devices.IDevice;

/**
 * A device that sprays (a sprinkler or a nozzle).
 */
public interface ISprayer extends IDevice {
	public SprayModel getSprayModel();

	/**
	 * ASprayer fires a change event on each set.
	 */
	public void setSprayModel(SprayModel model);
}

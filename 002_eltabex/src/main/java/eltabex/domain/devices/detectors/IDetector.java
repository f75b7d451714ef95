package eltabex.domain.devices.detectors;

import eltabex.domain.devices.IDevice;

/**
 * A device that trips (gives a true output) on what it detects.
 */
public interface IDetector extends IDevice {
	/** The trip options (see TripFlags). */
	public int getTripFlags();

	/**
	 * Takes a bit set of TripFlags constants, such as LATCH.
	 */
	public void setTripFlags(int flags);
}

package eltabex.domain.devices;

import melvotra.geometry.LineSeg3D;

/**
 * A device that measures along a line (a beam detector, a path obscuration).
 */
public interface IBeamDevice extends IDevice {
	/**
	 * The line segment the device measures along.
	 */
	public LineSeg3D getBeam();
}

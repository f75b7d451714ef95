package eltabex.domain.devices;

import melvotra.geometry.objs.AARectangle;

/**
 * A device that measures over an axis-aligned rectangle (e.g. a flow through an opening).
 */
public interface IAARectDevice extends IDevice {
	/**
	 * The axis-aligned rectangle the measurement is taken over.
	 */
	public AARectangle getRect();
}

package eltabex.domain.devices.aspiration;

import eltabex.domain.devices.measurers.GasPointMeasurer;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;

/**
 * A sampling point of an aspiration detector (DEVC with QUANTITY='DENSITY' of soot, given to the
 * aspirator by its sampler line).
 */
public class AspiratorSampler extends GasPointMeasurer {
	static final long serialVersionUID = 1L;

	public AspiratorSampler(String name, IQuantity quantity, FreePointLoc loc) {
		// Any quantity may be sampled; the two-argument constructor picks the density.
		super(name, quantity, loc);
	}

	/** A sampler of the soot density (the FDS default sampled quantity). */
	public AspiratorSampler(String name, FreePointLoc loc) {
		this(name, Quantity.DENSITY.create(), loc);
	}
}

package eltabex.domain.devices.measurers;

import eltabex.domain.geom.AttachedPointLoc;
import eltabex.domain.quantity.Quantity;

import melvotra.units.UnitDouble;

/**
 * The temperature inside a solid at a depth below its surface (DEVC QUANTITY='INSIDE WALL
 * TEMPERATURE' with DEPTH).
 */
public class InnerTempMeasurer extends SolidPointMeasurer {
	static final long serialVersionUID = 1L;

	private UnitDouble d_depth;

	public InnerTempMeasurer(String name, UnitDouble depth, AttachedPointLoc loc) {
		super(name, Quantity.INSIDE_WALL_TEMPERATURE.create(), loc);
		// Depth is stored as given, with no default.
		d_depth = depth;
	}

	/** FDS DEPTH. */
	public UnitDouble getDepth() { return d_depth; }

	public void setDepth(UnitDouble d) { d_depth = d; changedEvt(); }
}

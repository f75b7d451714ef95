package eltabex.domain.devices.measurers;

import org.jscience.physics.units.SI;
import java.util.function.Predicate;

import eltabex.domain.geom.AttachedPointLoc;
import eltabex.domain.quantity.ObjectQuantity;
import eltabex.domain.quantity.Quantity;

import melvotra.units.UnitDouble;

/**
 * The density of a material inside a solid at a depth (DEVC QUANTITY='SOLID DENSITY' with MATL_ID
 * and DEPTH).
 */
public class SolidDensityMeasurer extends SolidPointMeasurer {
	static final long serialVersionUID = 1L;

	private UnitDouble d_depth;

	/** A measurer at the surface (depth 0). */
	public SolidDensityMeasurer(String name, ObjectQuantity quantity, AttachedPointLoc loc) {
		// A depth of 0 m is the surface.
		this(name, quantity, new UnitDouble(0.0, SI.METER), loc);
	}

	public SolidDensityMeasurer(String name, ObjectQuantity quantity, UnitDouble depth, AttachedPointLoc loc) {
		super(name, quantity, loc);
		d_depth = depth;
	}

	/** The quantities of these devices: the solid density of a material. */
	public static Predicate<Quantity> getQuantityFilter() {
		// Matches material solid density only, by identity. The quantity these devices take is an
		// ObjectQuantity.
		return q -> q == Quantity.MATL_SOLID_DENSITY;
	}

	/** FDS DEPTH. */
	public UnitDouble getDepth() { return d_depth; }
	public void setDepth(UnitDouble depth) { d_depth = depth; changedEvt(); }
}

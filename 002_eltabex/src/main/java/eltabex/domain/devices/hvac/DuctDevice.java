/*
 * Places a device that measures an HVAC duct at the midpoint of the first duct found among its
 * object quantity's objects. If the quantity is not an object quantity, lists no duct, or the
 * duct's end nodes have no point, the device gets empty geometry.
 */
package eltabex.domain.devices.hvac;

import javax.vecmath.Point3d;

import eltabex.domain.IPyroObject;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.ObjectQuantity;

import melvotra.geometry.objs.EmptyGeom;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.Point;

/**
 * A device that measures a quantity of an HVAC duct (DEVC with DUCT_ID); shown at the middle of
 * the duct.
 */
public class DuctDevice extends HvacDevice {
	static final long serialVersionUID = 1L;

	public DuctDevice(String name, IQuantity msr) {
		super(name, msr);
	}

	@Override
	protected IGeom getDevcGeom() {
		if (getQuantity() instanceof ObjectQuantity)
			for (IPyroObject o : ((ObjectQuantity)getQuantity()).objects)
				if (o instanceof HvacDuct) {
					HvacDuct duct = (HvacDuct)o;
					// Only the first two nodes of the duct are used, so the duct needs at least
					// two.
					Point3d p1 = getPointForNode(duct.getNodes().get(0));
					Point3d p2 = getPointForNode(duct.getNodes().get(1));
					// break leaves the loop, so a duct with an unplaced node gives empty geometry
					// at once rather than trying later objects.
					if (p1 == null || p2 == null) break;
					Point3d mid = new Point3d();
					// With weight 0.5, end points (0,0,0) and (4,2,0) give (2,1,0).
					mid.interpolate(p1, p2, 0.5);
					return new Point(mid);
				}
		return EmptyGeom.INSTANCE;
	}
}

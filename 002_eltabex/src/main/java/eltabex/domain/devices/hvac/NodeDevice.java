package eltabex.domain.devices.hvac;

import javax.vecmath.Point3d;

import eltabex.domain.IPyroObject;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.ObjectQuantity;

import melvotra.geometry.objs.EmptyGeom;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.Point;

/**
 * A device that measures a quantity of an HVAC node (DEVC with NODE_ID); shown at the node.
 */
public class NodeDevice extends HvacDevice {
	static final long serialVersionUID = 1L;

	public NodeDevice(String name, IQuantity msr) {
		super(name, msr);
	}

	@Override
	protected IGeom getDevcGeom() {
		// Only an object quantity names a node; any other quantity leaves the device without
		// geometry.
		if (getQuantity() instanceof ObjectQuantity)
			for (IPyroObject o : ((ObjectQuantity)getQuantity()).objects)
				if (o instanceof HvacNode) {
					Point3d p = getPointForNode((HvacNode)o);
					// A node without a point is passed over and the next HvacNode is tried; if
					// none has a point, the geometry is empty.
					if (p != null) return new Point(p);
				}
		return EmptyGeom.INSTANCE;
	}
}

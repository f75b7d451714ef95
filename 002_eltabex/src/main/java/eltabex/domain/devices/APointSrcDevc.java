/*
 * A source device placed at a free point, whose location is both a property and a geometry node.
 * Edits through either path end in setLocation. Drawing wraps that node with the primitive
 * properties each subclass supplies.
 */
package eltabex.domain.devices;

import eltabex.domain.geom.FreePointLoc;

import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IPrimProps;

/**
 * A source device placed at a point in the gas.
 */
public abstract class APointSrcDevc extends ASourceDevice implements IFreePointDevice {
	static final long serialVersionUID = 1L;

	private FreePointLoc d_loc;

	public APointSrcDevc(String name, FreePointLoc loc) {
		super(name);
		d_loc = loc;
	}

	/** How the device is drawn. */
	protected abstract IPrimProps getPrimProps();

	@Override
	public FreePointLoc getLocation() {
		return d_loc;
	}

	@Override
	public void setLocation(FreePointLoc loc) {
		d_loc = loc;
		// Fires the change event so listeners see the new location; setGeom reaches it through
		// setLocation.
		changedEvt();
	}

	@Override
	public IGeomNode getGeom() {
		return GeomNodeUtil.newNode(new FreePointGeom(d_loc));
	}

	@Override
	public void setGeom(IGeomNode geom) {
		// Flattens the node and takes its local geometry. Anything other than a FreePointGeom is
		// ignored and leaves the location unchanged.
		IGeom local = geom.flatten().getLocalGeom();
		if (local instanceof FreePointGeom)
			setLocation(((FreePointGeom)local).loc);
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		return new DisplayGeom(getGeom(), getPrimProps());
	}
}

package eltabex.domain.devices.measurers;

import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.quantity.Quantity;

import melvotra.geometry.objs.EmptyGeom;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;

/**
 * The simulation time as a signal (a DEVC with QUANTITY='TIME'); controls and ramps over time
 * take their input from it.
 */
public class Clock extends GasPointMeasurer {
	static final long serialVersionUID = 1L;

	/** The one clock. */
	public static final Clock INSTANCE = new Clock();

	private Clock() {
		// A fixed name, TIME, and a location that nothing draws.
		super("TIME", Quantity.TIME.create(), new FreePointLoc());
	}

	/** Keeps the one instance after reading. */
	private Object readResolve() {
		// Reading a model gives back INSTANCE, so identity checks against Clock.INSTANCE still
		// hold after a load.
		return INSTANCE;
	}

	@Override
	public IGeomNode getGeom() {
		return GeomNodeUtil.newNode(EmptyGeom.INSTANCE);
	}

	@Override
	public void setGeom(IGeomNode geom) {
		// the clock has no place
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		return DisplayGeom.EMPTY;
	}
}

package eltabex.domain.devices.measurers;

import java.awt.Color;
import java.util.Set;

import eltabex.domain.devices.FreePointGeom;
import eltabex.domain.devices.IFreePointDevice;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.QuantityType;

import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IPrimProps;

/**
 * A device that measures a gas-phase quantity at a point (FDS DEVC with XYZ).
 */
public class GasPointMeasurer extends AMeasuringDevc implements IFreePointDevice {
	static final long serialVersionUID = 1L;

	/** The output type bit of point devices. */
	private static final long OUTPUT_TYPE = 1L;
	private static final IPrimProps s_props = new IPrimProps.Vertex(new Color(0xFF, 0xCC, 0x00), 8.0);

	private FreePointLoc d_loc;

	public GasPointMeasurer(String name, IQuantity quantity, FreePointLoc loc) {
		super(name, quantity);
		d_loc = loc;
	}

	/** The output type the quantities of these devices must allow. */
	public static long getOutputType() {
		return OUTPUT_TYPE;
	}

	public static QuantityType getQuantityType() {
		return QuantityType.GAS;
	}

	/** The records a device of the quantity writes (its DEVC). */
	public static void getCustomFDSTypes(IQuantity quantity, Set<String> types) {
		// Always just DEVC, whatever the quantity. Thermocouple adds its PROP through the instance
		// getCustomFDSTypes instead.
		types.add("DEVC");
	}

	@Override
	public FreePointLoc getLocation() {
		return d_loc;
	}

	@Override
	public void setLocation(FreePointLoc loc) {
		d_loc = loc;
		// Fires a change event. setGeom goes through here, so geometry edits fire it too.
		changedEvt();
	}

	@Override
	public IGeomNode getGeom() {
		// A new node on each call, wrapping the current location.
		return GeomNodeUtil.newNode(new FreePointGeom(d_loc));
	}

	@Override
	public void setGeom(IGeomNode geom) {
		// Geometry of any other kind is ignored; the location stays and no event fires.
		IGeom local = geom.flatten().getLocalGeom();
		if (local instanceof FreePointGeom) setLocation(((FreePointGeom)local).loc);
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		return new DisplayGeom(getGeom(), s_props);
	}
}

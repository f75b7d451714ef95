/*
 * Holds the surface point a solid-phase device measures at and sends every change of it, whether
 * through setAttachedLocation or through setGeom, into changedEvt. The static getOutputType,
 * getQuantityType and getCustomFDSTypes tell which quantities fit this kind of device and which
 * records it writes, with no instance needed. Subclasses add their own parameters and record types
 * on top.
 */
package eltabex.domain.devices.measurers;

import java.awt.Color;
import java.util.Set;

import eltabex.domain.devices.AttachedPointGeom;
import eltabex.domain.devices.IAttachedPointDevice;
import eltabex.domain.geom.AttachedPointLoc;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.QuantityType;

import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IPrimProps;

/**
 * A device that measures a solid-phase quantity at a point of a surface (FDS DEVC with XYZ and
 * IOR).
 */
public class SolidPointMeasurer extends AMeasuringDevc implements IAttachedPointDevice {
	static final long serialVersionUID = 1L;

	/** The output type bit of point devices. */
	private static final long OUTPUT_TYPE = 1L;
	/**
	 * An orange vertex of size 8 marks the point in the scene.
	 */
	private static final IPrimProps s_props = new IPrimProps.Vertex(new Color(0xFF, 0x66, 0x00), 8.0);

	private AttachedPointLoc d_loc;

	public SolidPointMeasurer(String name, IQuantity quantity, AttachedPointLoc loc) {
		super(name, quantity);
		d_loc = loc;
	}

	public static long getOutputType() {
		return OUTPUT_TYPE;
	}

	public static QuantityType getQuantityType() {
		// Only solid-phase quantities fit these devices.
		return QuantityType.SOLID;
	}

	/** The records a device of the quantity writes (its DEVC). */
	public static void getCustomFDSTypes(IQuantity quantity, Set<String> types) {
		// The quantity is not consulted: every quantity gives just a DEVC record.
		types.add("DEVC");
	}

	@Override
	public AttachedPointLoc getAttachedLocation() {
		return d_loc;
	}

	@Override
	public void setAttachedLocation(AttachedPointLoc loc) {
		d_loc = loc;
		changedEvt();
	}

	@Override
	public IGeomNode getGeom() {
		return GeomNodeUtil.newNode(new AttachedPointGeom(d_loc));
	}

	@Override
	public void setGeom(IGeomNode geom) {
		IGeom local = geom.flatten().getLocalGeom();
		// Going through setAttachedLocation fires changedEvt; geometry of another kind is ignored
		// without an event.
		if (local instanceof AttachedPointGeom) setAttachedLocation(((AttachedPointGeom)local).loc);
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		return new DisplayGeom(getGeom(), s_props);
	}
}

/*
 * Keeps the box a device measures over, offers it for editing as a single box node, and draws it
 * as a partly transparent face. Moving it through setGeom replaces the box and fires changedEvt.
 */
package eltabex.domain.devices.measurers;

import java.awt.Color;

import eltabex.domain.quantity.IQuantity;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IPrimProps;

/**
 * A device that measures over a box (DEVC with XB and a spatial statistic).
 */
public class AABoxMeasurer extends AMeasuringDevc {
	static final long serialVersionUID = 1L;

	/**
	 * The alpha of 0x60 out of 0xFF makes the face see-through, so what lies inside the box stays
	 * visible.
	 */
	private static final IPrimProps s_props = new IPrimProps.Face(new Color(0xFF, 0xCC, 0x00, 0x60), null, 2);

	private AABox d_box;

	public AABoxMeasurer(String name, IQuantity quantity, AABox box) {
		super(name, quantity);
		d_box = box;
	}

	public AABox getBox() {
		return d_box;
	}

	@Override
	public IGeomNode getGeom() {
		return GeomNodeUtil.newNode(new AABoxGeom(d_box));
	}

	@Override
	public void setGeom(IGeomNode geom) {
		IGeom local = geom.flatten().getLocalGeom();
		// Geometry of any other kind is ignored: the box stays as it was and no change event
		// fires.
		if (!(local instanceof AABoxGeom)) return;
		d_box = ((AABoxGeom)local).getBox();
		changedEvt();
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		return new DisplayGeom(getGeom(), s_props);
	}
}

/*
 * Keeps the line a beam detector measures along, exposes it as a line segment node for editing and
 * draws it as a coloured edge. The two-argument constructor fixes the quantity to path
 * obscuration; the other lets the caller pass any quantity. Moving the line through setGeom
 * replaces the beam and fires changedEvt.
 */
package eltabex.domain.devices.measurers;

import java.awt.Color;

import javax.vecmath.Point3d;

import eltabex.domain.devices.IBeamDevice;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;

import melvotra.geometry.LineSeg3D;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IPrimProps;

/**
 * A beam detector: the obscuration along a line between two points (DEVC QUANTITY='PATH
 * OBSCURATION' with XB).
 */
public class PathObscurationMeasurer extends AMeasuringDevc implements IBeamDevice {
	static final long serialVersionUID = 1L;

	private static final IPrimProps s_props = new IPrimProps.Edge(new Color(0xFF, 0xCC, 0x00), 2.0, 0, 0);

	private LineSeg3D d_beam;

	public PathObscurationMeasurer(String name, LineSeg3D beam) {
		this(name, Quantity.PATH_OBSCURATION.create(), beam);
	}

	public PathObscurationMeasurer(String name, IQuantity quantity, LineSeg3D beam) {
		super(name, quantity);
		d_beam = beam;
	}

	@Override
	public LineSeg3D getBeam() {
		return d_beam;
	}

	@Override
	public IGeomNode getGeom() {
		// Both end points are copied into new Point3d objects, so editing the returned segment
		// does not move d_beam.
		return GeomNodeUtil.newNode(new LineSeg(new Point3d(d_beam.getP1()), new Point3d(d_beam.getP2())));
	}

	@Override
	public void setGeom(IGeomNode geom) {
		IGeom local = geom.flatten().getLocalGeom();
		// Only a line segment is accepted; any other geometry leaves the beam as it was and fires
		// no event.
		if (!(local instanceof LineSeg)) return;
		// A new LineSeg3D is built from the segment's end points rather than keeping the edited
		// segment itself.
		d_beam = new LineSeg3D(((LineSeg)local).p1, ((LineSeg)local).p2);
		changedEvt();
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		return new DisplayGeom(getGeom(), s_props);
	}
}

package eltabex.domain.hvac;

import java.awt.Color;

import eltabex.domain.geom.Vent;
import eltabex.geom.Geometry;

import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.Point;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.units.UnitPoint3D;

/**
 * A node of an HVAC system (HVAC TYPE_ID='NODE'): a point where ducts meet, at a vent, open to the
 * ambient, or inside the network. Its place is the XYZ keyword.
 */
public class HvacNode extends HvacComponent implements IHvacGeomComp {
	static final long serialVersionUID = 1L;

	/** What the node connects to. */
	public enum NodeType { INTERNAL, VENT, AMBIENT }

	private static final IPrimProps s_props = new IPrimProps.Vertex(new Color(0x33, 0x66, 0xCC), 8.0);

	private Vent d_vent = null;
	private boolean d_visible = true;

	public HvacNode(String name) {
		super(name);
		// A new node starts at the origin, so getLocation has a value from the start.
		setProp("XYZ", Geometry.UP3D_ZERO);
	}

	@Override
	public String getTypeId() {
		return "NODE";
	}

	/** VENT with a vent, AMBIENT when open to the outside (AMBIENT keyword), else INTERNAL. */
	public NodeType getNodeType() {
		// A vent takes precedence over the AMBIENT keyword.
		if (d_vent != null) return NodeType.VENT;
		// Only Boolean TRUE counts; a missing keyword or any other value gives INTERNAL.
		if (Boolean.TRUE.equals(getProp("AMBIENT"))) return NodeType.AMBIENT;
		return NodeType.INTERNAL;
	}

	/** The vent the node is at (VENT_ID), or null. */
	public Vent getVent() {
		return d_vent;
	}

	public void setVent(Vent vent) {
		// Fires a change event even when the vent is the same.
		d_vent = vent;
		changedEvt();
	}

	/** The place of the node. */
	public UnitPoint3D getLocation() {
		// Returns null if XYZ has been removed, and the cast throws if XYZ holds anything but a
		// UnitPoint3D.
		return (UnitPoint3D)getProp("XYZ");
	}

	@Override
	public IGeomNode getGeom() {
		// Needs a location; a node whose XYZ was removed throws here.
		return GeomNodeUtil.newNode(new Point(getLocation().getPoint3dValue(Geometry.LU)));
	}

	@Override
	public void setGeom(IGeomNode geom) {
		IGeom local = geom.flatten().getLocalGeom();
		// Only a point moves the node, and setProp fires the change event; other geometry is
		// ignored.
		if (local instanceof Point)
			setProp("XYZ", new UnitPoint3D(((Point)local).loc, Geometry.LU));
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		return new DisplayGeom(getGeom(), s_props);
	}

	@Override
	public boolean isVisible() {
		return d_visible;
	}

	@Override
	public void setVisible(boolean visible) {
		if (d_visible == visible) return;
		d_visible = visible;
		changedEvt(eltabex.PyroMod.EVT_VISIBILITY_CHANGED);
	}
}

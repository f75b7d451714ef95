/*
 * Represents a pressure zone as a named, showable geometry source whose box, in model length
 * units, defines its extent; a null box marks the outer zone. The box feeds getGeom and the drawn
 * face, and geometry given to setGeom updates the box. The box and color setters fire a change
 * event, and visibility fires one only when it actually changes.
 */
package eltabex.domain.zones;

import java.awt.Color;

import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.NamedPyroObject;
import eltabex.geom.Geometry;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.units.UnitAABox;

/**
 * A pressure zone (FDS ZONE), given by a point inside it (the box), or the outer zone (the space
 * open to the outside), which has no box.
 */
public class Zone extends NamedPyroObject implements IPyroGeomSrc {
	static final long serialVersionUID = 1L;

	private UnitAABox d_box;
	/**
	 * The alpha of 0x60 (96 of 255) leaves the drawn face partly see-through.
	 */
	private Color d_color = new Color(0x80, 0xC0, 0xFF, 0x60);
	private boolean d_visible = true;

	/** The outer zone. */
	public Zone(String name) {
		this(name, null);
	}

	public Zone(String name, UnitAABox box) {
		super(name);
		d_box = box;
	}

	/** Whether this is the outer zone. */
	public boolean isOuter() {
		return d_box == null;
	}

	public UnitAABox getBox() {
		return d_box;
	}

	public void setBox(UnitAABox box) {
		d_box = box;
		changedEvt();
	}

	public Color getColor() {
		return d_color;
	}

	public void setColor(Color color) {
		d_color = color;
		changedEvt();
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

	@Override
	public IGeomNode getGeom() {
		// With no box (the outer zone) an empty AABox is used; otherwise min and max are converted
		// to the model length unit.
		AABox box = d_box == null ? new AABox() : new AABox(d_box.getMin().getPoint3dValue(Geometry.LU), d_box.getMax().getPoint3dValue(Geometry.LU));
		return GeomNodeUtil.newNode(new AABoxGeom(box));
	}

	@Override
	public void setGeom(IGeomNode geom) {
		IGeom local = geom.flatten().getLocalGeom();
		// The outer zone ignores geometry edits, as does any zone whose flattened geometry is not
		// a box, so the outer zone never gains a box.
		if (!isOuter() && local instanceof AABoxGeom)
			setBox(new UnitAABox(((AABoxGeom)local).getBox(), Geometry.LU));
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		if (isOuter()) return DisplayGeom.EMPTY;
		return new DisplayGeom(getGeom(), new IPrimProps.Face(d_color, null, 2));
	}
}

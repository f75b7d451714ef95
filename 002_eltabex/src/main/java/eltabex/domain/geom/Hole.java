/*
 * Models an FDS HOLE that keeps the geometry node it is given and shows it as a face in its first
 * colour. Rasterization passes the geometry through unchanged and turns each piece into a clone of
 * this hole that carries only that piece. Thickening is off for hole pieces.
 */
package eltabex.domain.geom;

import java.awt.Color;
import java.util.Collection;

import eltabex.domain.rasterization.FaceProps;
import eltabex.domain.rasterization.IFDSObjProps;
import eltabex.domain.rasterization.IFragGenerator;
import eltabex.domain.rasterization.RasterizationOptions;

import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IPrimProps;

/**
 * An FDS HOLE: its geometry is cut out of the obstructions it overlaps. It may be opened or
 * closed by a control.
 */
public class Hole extends AFDSObject implements IHole {
	static final long serialVersionUID = 1L;

	/** The colour holes are shown in. */
	public static final Color DEF_COLOR = new Color(0xCC, 0xCC, 0xFF, 0x80);

	private IGeomNode d_geom;

	public Hole(String name, IGeomNode geom) {
		super(name);
		d_geom = geom;
		// A new hole starts with exactly one colour, so index 0 is always there for getDisplayGeom
		// and getFace to read.
		setColors(DEF_COLOR);
	}

	@Override
	public void getCustomFDSTypes(Collection<String> recTypes) {
		recTypes.add("HOLE");
	}

	@Override
	public boolean isControllable() {
		return true;
	}

	@Override
	public IGeomNode getGeom() {
		return d_geom;
	}

	@Override
	public void setGeom(IGeomNode geom) {
		d_geom = geom;
		changedEvt();
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		// a hole read without a colour (or invisible) is shown in the default one
		Color color = getColors()[0] != null ? getColors()[0] : DEF_COLOR;
		return new DisplayGeom(d_geom, new IPrimProps.Face(color, null, 2));
	}

	@Override
	public IFDSObjProps getFragGenerator() {
		return new IFDSObjProps() {
			@Override
			public IFragGenerator getFragGenerator(RasterizationOptions rastOptions) {
				return new IFragGenerator() {
					@Override
					public IGeom transformGeom(IGeom geom) {
						return geom;
					}

					@Override
					public FDSObject generateFrag(IGeom geom, FaceProps[] faceProps) {
						Hole frag = (Hole)Hole.this.clone();
						// The field is set directly rather than through setGeom, so building a
						// fragment raises no change event; GeomNodeUtil wraps the bare piece in a
						// node.
						frag.d_geom = GeomNodeUtil.newNode(geom);
						return frag;
					}

					@Override
					public IPrimProps generateDisplayProps(FaceProps faceProps) {
						return new IPrimProps.Face(faceProps.color, null, 2);
					}
				};
			}

			@Override
			public FaceProps getFace(int ix) {
				Color[] colors = getColors();
				// One colour covers every face index. Otherwise ix is used as an index into the
				// colour array, so it must lie within that array.
				return new FaceProps(null, colors.length == 1 ? colors[0] : colors[ix]);
			}

			@Override
			public boolean thickenEnabled() {
				return false;
			}
		};
	}
}

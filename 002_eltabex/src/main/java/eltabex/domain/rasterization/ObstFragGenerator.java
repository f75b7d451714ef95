/*
 * Turns each block found for an obstruction into a model object: a clone of the obstruction that
 * takes the block's geometry and its faces' surfaces and colours. Geometry passes through
 * unchanged, and display properties come from a face's colour and surface.
 */
package eltabex.domain.rasterization;

import java.awt.Color;

import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.FDSUtil;
import eltabex.domain.geom.Obstruction;

import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.scene3d.geom.IPrimProps;

/**
 * Makes the blocks of a rasterized obstruction: copies of it with the block's geometry and the
 * surface and colour of each face.
 */
public class ObstFragGenerator implements IFragGenerator {
	private final Obstruction d_obst;
	private final RasterizationOptions d_options;

	public ObstFragGenerator(Obstruction obst, RasterizationOptions options) {
		d_obst = obst;
		d_options = options;
	}

	@Override
	public IGeom transformGeom(IGeom geom) {
		return geom;
	}

	@Override
	public FDSObject generateFrag(IGeom geom, FaceProps[] faceProps) {
		// Cloning keeps the obstruction's other settings on each block; the surface and colour
		// arrays have one entry per FaceProps, so a block whose sides are all alike gets
		// one-element arrays.
		Obstruction frag = (Obstruction)d_obst.clone();
		frag.setGeom(GeomNodeUtil.newNode(geom));
		Surface[] surfs = new Surface[faceProps.length];
		Color[] colors = new Color[faceProps.length];
		for (int m = 0; m < faceProps.length; m++) {
			surfs[m] = faceProps[m].surface;
			colors[m] = faceProps[m].color;
		}
		frag.setSurfaces(surfs);
		frag.setColors(colors);
		// The forceThicken option switches on option 1 of every block made with it.
		if (d_options.forceThicken) frag.setOptions(1, true);
		return frag;
	}

	@Override
	public IPrimProps generateDisplayProps(FaceProps faceProps) {
		return FDSUtil.newObstFaceProps(faceProps.color, faceProps.surface, 0);
	}
}

package eltabex.domain.rasterization;

import eltabex.domain.geom.FDSObject;

import melvotra.geometry.objs.IGeom;
import melvotra.scene3d.geom.IPrimProps;

/**
 * Makes the model objects (the blocks) of a rasterized object.
 */
public interface IFragGenerator {
	/** The geometry of a block as the object keeps it (e.g. thickened). */
	public IGeom transformGeom(IGeom geom);

	/** A new object of the kind of the rasterized one, with the block's geometry and faces. */
	public FDSObject generateFrag(IGeom geom, FaceProps[] faceProps);

	/** How a face of a block is shown. */
	public IPrimProps generateDisplayProps(FaceProps faceProps);
}

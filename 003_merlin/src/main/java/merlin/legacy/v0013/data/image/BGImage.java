package merlin.legacy.v0013.data.image;

import javax.vecmath.Point2d;

import merlin.data.ICompElement;

import melvotra.scene3d.geom.IPrimProps;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.HashPool;

/**
 * Legacy serialized background image; fromLegacy converts it into the current
 * merlin.data.image.BGImage, carrying name, opacity and anchor/scale transform data.
 */
public class BGImage extends RasterImage {
	static final long serialVersionUID = 1L;
	
	public String d_filename; // may be null
	/** opacity, 0.0 - 1.0 */
	public float d_opacity;
	/** In image coordinates, the anchor point Pa */
	public Point2d d_anchorImage;
	/** In model coords, the anchor point Pm (in Model coords) */
	public UnitPoint3D d_anchorModel;
	/** In image coordinates, the "a" point Pa  - for scale info */
	public Point2d d_aImage;
	/** In image coordinates, the "b" point Pb  - for scale info */
	public Point2d d_bImage;
	/** The distance from Pm to Pm + len * normalize(cross(nrml, normalize(Pb - Pa)))) - for scale info */
	public UnitDouble d_distABModel;
	/** The angle between ab and transOffset-transOffset+nrm in X-Y plane */
	public UnitDouble d_abAngle;
	
	/** default constructor, starts fully opaque */
	public BGImage() {
		super();
		// Objects built here start fully opaque; deserialized ones take the stored opacity
		// instead.
		d_opacity = 1.0f;
	}

	@Override
	public ICompElement fromLegacy(HashPool<IPrimProps> propsPool) {
		merlin.data.image.BGImage newObj
		= new merlin.data.image.BGImage(d_filename, d_image);
		newObj.setName(getName());
		newObj.setOpacity(d_opacity);
		newObj.setTransformInfo(d_anchorImage, d_anchorModel, d_aImage, d_bImage, d_distABModel, d_abAngle);
		// The cached local-to-world transform is cleared before the shared conversion runs, so a
		// stale value is not carried across.
		d_localToWorldXform = null;
		return super.fromLegacy(newObj);
	}
}

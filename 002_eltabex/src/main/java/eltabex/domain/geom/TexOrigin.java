package eltabex.domain.geom;

import java.io.Serializable;
import java.util.Objects;

import eltabex.geom.Geometry;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.IGeom;
import melvotra.units.UnitPoint3D;

/**
 * Where the textures of an object start: a point of its own, or (without one) the model's
 * texture origin.
 */
public class TexOrigin implements Serializable {
	static final long serialVersionUID = 1L;

	/** The model's texture origin. */
	public static final TexOrigin DEF_WORLD = new TexOrigin(null);

	private final UnitPoint3D d_origin;

	public TexOrigin(UnitPoint3D origin) {
		d_origin = origin;
	}

	/** The model's texture origin. */
	public static TexOrigin defaultWorld() {
		return DEF_WORLD;
	}

	/** The object's own origin, or null for the model's. */
	public UnitPoint3D getOrigin() {
		return d_origin;
	}

	/** The origin for the geometry: the own origin, or the low corner of the geometry's bounds. */
	public UnitPoint3D getWorld(IGeom geom) {
		if (d_origin != null) return d_origin;
		// Without an own origin, use the low corner of the geometry's bounds in the model's length
		// unit; e.g. a box from (1,2,0) to (3,4,5) gives (1,2,0).
		return new UnitPoint3D(geom.getBoundingBox(new AABox()).getMin(), Geometry.LU);
	}

	@Override
	public boolean equals(Object obj) {
		// Equal when both points are equal or both are null, so any TexOrigin(null) equals
		// DEF_WORLD.
		return obj instanceof TexOrigin && Objects.equals(d_origin, ((TexOrigin)obj).d_origin);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(d_origin);
	}
}

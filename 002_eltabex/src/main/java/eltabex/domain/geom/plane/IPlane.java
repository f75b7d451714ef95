package eltabex.domain.geom.plane;

import java.io.Serializable;

import org.jscience.physics.units.Unit;

import eltabex.geom.Geometry;

import melvotra.geometry.Plane3d;

/**
 * A plane, in one of the ways a user may give it; all give the plane as ax + by + cz + w = 0.
 */
public interface IPlane extends Serializable {
	/** The plane, in the model's length unit. */
	public Plane3d get();

	/** The plane as text, its lengths in the unit lu. */
	default String toString(Unit lu) {
		Plane3d p = get();
		// Only w is a length and is converted to lu; x, y and z are unitless.
		return String.format("%.4g x + %.4g y + %.4g z + %.4g = 0", p.x, p.y, p.z, Geometry.toUnit(p.w, lu));
	}
}

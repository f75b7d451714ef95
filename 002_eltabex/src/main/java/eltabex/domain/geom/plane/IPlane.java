package eltabex.domain.geom.plane;

import java.io.Serializable;

import melvotra.geometry.Plane3d;

/**
 * A plane, in one of the ways a user may give it; all give the plane as ax + by + cz + w = 0.
 */
public interface IPlane extends Serializable {
	/** The plane, in the model's length unit. */
	public Plane3d get();
}

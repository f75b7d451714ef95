package eltabex.domain.geom;

import java.io.Serializable;
import java.util.Objects;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;

import eltabex.geom.Geometry;

import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

/**
 * The place of a device attached to a solid surface: a point, the normal of the face it sits on
 * (FDS IOR) and a rotation about that normal.
 */
public class AttachedPointLoc implements Serializable {
	static final long serialVersionUID = 1L;

	/**
	 * All fields are final. setLoc and transform return new places.
	 */
	public final UnitPoint3D d_location;
	public final Vector3d d_faceNormal;
	public final UnitDouble d_rotation;

	/** At the origin, on a face looking up (+Z), not rotated. */
	public AttachedPointLoc() {
		this(Geometry.UP3D_ZERO, new Vector3d(0, 0, 1), new UnitDouble(0, NonSI.DEGREE_ANGLE));
	}

	public AttachedPointLoc(UnitPoint3D location, Vector3d faceNormal, UnitDouble rotation) {
		d_location = location;
		d_faceNormal = faceNormal;
		d_rotation = rotation;
	}

	/** The place at another point (same normal and rotation). */
	public AttachedPointLoc setLoc(Point3d p) {
		// The point is taken in Geometry.LU.
		return new AttachedPointLoc(new UnitPoint3D(p, Geometry.LU), d_faceNormal, d_rotation);
	}

	/** The place moved by the transform (the normal turned with it). */
	public AttachedPointLoc transform(Matrix4d xform) {
		Point3d p = d_location.getPoint3dValue(Geometry.LU);
		xform.transform(p);
		// The normal is copied so that this place is not changed by the transform.
		Vector3d n = new Vector3d(d_faceNormal);
		// For a vector, the matrix applies only its rotation and scale, not its translation.
		xform.transform(n);
		// Scaling changes the normal's length, so it is made unit again. A zero vector is left
		// alone to avoid dividing by zero.
		if (n.lengthSquared() > 0) n.normalize();
		return new AttachedPointLoc(new UnitPoint3D(p, Geometry.LU), n, d_rotation);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof AttachedPointLoc)) return false;
		AttachedPointLoc o = (AttachedPointLoc)obj;
		return d_location.equals(o.d_location) && d_faceNormal.equals(o.d_faceNormal) &&
			Objects.equals(d_rotation, o.d_rotation);
	}

	@Override
	public int hashCode() {
		// The rotation is left out of the hash. Places equal by equals still hash alike.
		return d_location.hashCode() * 31 + d_faceNormal.hashCode();
	}
}

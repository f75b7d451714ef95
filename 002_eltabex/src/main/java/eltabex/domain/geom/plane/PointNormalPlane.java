/*
 * Builds the plane equation from a point and a normal of any length. get() normalizes a copy, so
 * the stored normal stays as given, and sets w to minus the dot product of n and the point. For
 * example, point (0,0,3) with normal (0,0,2) gives n = (0,0,1), w = -3, which is the plane z - 3 =
 * 0. Equality compares the stored vectors, so normals (0,0,1) and (0,0,2) through the same point
 * are unequal.
 */
package eltabex.domain.geom.plane;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Plane3d;

/**
 * A plane through a point with a normal.
 */
public class PointNormalPlane implements IPlane {
	static final long serialVersionUID = 1L;

	public final Point3d point;
	public final Vector3d normal;

	public PointNormalPlane(Point3d point, Vector3d normal) {
		this.point = point;
		this.normal = normal;
	}

	@Override
	public Plane3d get() {
		Vector3d n = new Vector3d(normal);
		n.normalize();
		return new Plane3d(n.x, n.y, n.z, -(n.x * point.x + n.y * point.y + n.z * point.z));
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof PointNormalPlane && ((PointNormalPlane)obj).point.equals(point) &&
			((PointNormalPlane)obj).normal.equals(normal);
	}

	@Override
	public int hashCode() {
		return point.hashCode() * 31 + normal.hashCode();
	}
}

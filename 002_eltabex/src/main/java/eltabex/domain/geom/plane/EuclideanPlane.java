/*
 * Keeps the four coefficients exactly as given and hands them to Plane3d without scaling them.
 * Equality compares the exact doubles, so (1,0,0,-2) and (2,0,0,-4) are unequal even though both
 * describe X = 2.
 */
package eltabex.domain.geom.plane;

import java.util.Objects;

import melvotra.geometry.Plane3d;

/**
 * A plane given by its equation x*X + y*Y + z*Z + w = 0.
 */
public class EuclideanPlane implements IPlane {
	static final long serialVersionUID = 1L;

	public final double x, y, z, w;

	public EuclideanPlane(double x, double y, double z, double w) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
	}

	@Override
	public Plane3d get() {
		return new Plane3d(x, y, z, w);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof EuclideanPlane)) return false;
		EuclideanPlane p = (EuclideanPlane)obj;
		return p.x == x && p.y == y && p.z == z && p.w == w;
	}

	@Override
	public int hashCode() {
		return Objects.hash(x, y, z, w);
	}
}

/*
 * Holds a fixed, serializable triple of coordinates that is compared by value.
 */
package teltaria;

import java.io.Serializable;

/**
 * A point (or vector) of the geometry handed to other programs.
 */
public final class PyroPoint3d implements Serializable {
	private static final long serialVersionUID = 1L;

	public final double x;
	public final double y;
	public final double z;

	public PyroPoint3d(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof PyroPoint3d))
			return false;
		PyroPoint3d p = (PyroPoint3d)o;
		// Double.compare is used instead of == so that NaN equals itself and 0.0 differs from
		// -0.0, which keeps equals consistent with Double.hashCode.
		return Double.compare(x, p.x) == 0 && Double.compare(y, p.y) == 0 && Double.compare(z, p.z) == 0;
	}

	@Override
	public int hashCode() {
		return (Double.hashCode(x) * 31 + Double.hashCode(y)) * 31 + Double.hashCode(z);
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ", " + z + ")";
	}
}

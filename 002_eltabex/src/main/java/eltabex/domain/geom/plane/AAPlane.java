package eltabex.domain.geom.plane;

import java.util.Objects;

import org.jscience.physics.units.Unit;

import eltabex.geom.Geometry;

import melvotra.geometry.Plane3d;

/**
 * An axis-aligned plane: axis = val, with its normal along the positive or negative axis.
 */
public class AAPlane implements IPlane {
	static final long serialVersionUID = 1L;

	public enum Axis { X, Y, Z }

	public final Axis axis;
	public final double val;
	/** Whether the normal points along the positive axis. */
	public final boolean pnormal;

	public AAPlane(Axis axis, double val, boolean pnormal) {
		this.axis = axis;
		this.val = val;
		this.pnormal = pnormal;
	}

	@Override
	public Plane3d get() {
		double s = pnormal ? 1 : -1;
		// e.g. axis X, val 2.5 and pnormal false give (-1, 0, 0, 2.5), that is -x + 2.5 = 0, so x
		// = 2.5.
		return new Plane3d(axis == Axis.X ? s : 0, axis == Axis.Y ? s : 0, axis == Axis.Z ? s : 0, -s * val);
	}

	/** "X = 2.5 m", with (+) or (-) for the side the normal points to. */
	@Override
	public String toString(Unit lu) {
		// A null lu prints Geometry.LU as the unit name.
		return String.format("%s = %.4g %s (%s)", axis, Geometry.toUnit(val, lu), lu == null ? Geometry.LU : lu,
				pnormal ? "+" : "-");
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof AAPlane)) return false;
		AAPlane p = (AAPlane)obj;
		// Exact double comparison; planes differing only by rounding are not equal.
		return p.axis == axis && p.val == val && p.pnormal == pnormal;
	}

	@Override
	public int hashCode() {
		return Objects.hash(axis, val, pnormal);
	}
}

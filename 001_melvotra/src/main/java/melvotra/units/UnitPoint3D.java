package melvotra.units;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

/**
 * A point (or vector) whose coordinates share one unit of measure. Immutable.
 */
public class UnitPoint3D implements Serializable {
	private static final long serialVersionUID = 1L;

	private final double d_x, d_y, d_z;
	private final Unit d_unit;

	public UnitPoint3D(double x, double y, double z, Unit unit) {
		d_x = x;
		d_y = y;
		d_z = z;
		d_unit = unit;
	}

	public UnitPoint3D(Tuple3d p, Unit unit) {
		this(p.x, p.y, p.z, unit);
	}

	/** A point of three values, in the unit of {@code x}. */
	public UnitPoint3D(UnitDouble x, UnitDouble y, UnitDouble z) {
		// y and z are converted to x's unit, so 1 m, 50 cm and 0 m give (1, 0.5, 0) m.
		this(x.getValueNoUnit(), y.getValue(x.getUnit()), z.getValue(x.getUnit()), x.getUnit());
	}

	/** A point of three values, in the unit of the first. */
	public UnitPoint3D(UnitDouble[] xyz) {
		// Needs at least three elements; any beyond the third are ignored.
		this(xyz[0], xyz[1], xyz[2]);
	}

	/** A point given in {@code from}, expressed in {@code to}. */
	public static UnitPoint3D convert(Tuple3d p, Unit from, Unit to) {
		return new UnitPoint3D(UnitDouble.convert(p.x, from, to), UnitDouble.convert(p.y, from, to),
				UnitDouble.convert(p.z, from, to), to);
	}

	public Unit getUnit() {
		return d_unit;
	}

	/** The x coordinate, in this point's unit. */
	public double x() {
		return d_x;
	}

	public double y() {
		return d_y;
	}

	public double z() {
		return d_z;
	}

	/** The x coordinate, in the given unit. */
	public double x(Unit unit) {
		return UnitDouble.convert(d_x, d_unit, unit);
	}

	public double y(Unit unit) {
		return UnitDouble.convert(d_y, d_unit, unit);
	}

	public double z(Unit unit) {
		return UnitDouble.convert(d_z, d_unit, unit);
	}

	public UnitDouble xu() {
		return new UnitDouble(d_x, d_unit);
	}

	public UnitDouble yu() {
		return new UnitDouble(d_y, d_unit);
	}

	public UnitDouble zu() {
		return new UnitDouble(d_z, d_unit);
	}

	/** This point expressed in the given unit. */
	public UnitPoint3D get(Unit unit) {
		// Always a new point, even when unit is this point's own.
		return new UnitPoint3D(UnitDouble.convert(d_x, d_unit, unit), UnitDouble.convert(d_y, d_unit, unit),
				UnitDouble.convert(d_z, d_unit, unit), unit);
	}

	/** This point expressed in the given unit. */
	public UnitPoint3D convert(Unit unit) {
		return get(unit);
	}

	public UnitPoint3D add(UnitPoint3D p) {
		// The result keeps this point's unit; p is converted into it.
		return new UnitPoint3D(d_x + p.x(d_unit), d_y + p.y(d_unit), d_z + p.z(d_unit), d_unit);
	}

	public UnitPoint3D sub(UnitPoint3D p) {
		return new UnitPoint3D(d_x - p.x(d_unit), d_y - p.y(d_unit), d_z - p.z(d_unit), d_unit);
	}

	/** The point, in the given unit. */
	public Point3d getValue(Unit unit) {
		return getPoint3dValue(unit);
	}

	public Point3d getPoint3dValue(Unit unit) {
		UnitPoint3D p = get(unit);
		return new Point3d(p.d_x, p.d_y, p.d_z);
	}

	public Vector3d getVector3dValue(Unit unit) {
		UnitPoint3D p = get(unit);
		return new Vector3d(p.d_x, p.d_y, p.d_z);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof UnitPoint3D))
			return false;
		UnitPoint3D p = (UnitPoint3D)o;
		// Raw coordinates and unit must match, so the same point in m and in mm is not equal.
		return d_x == p.d_x && d_y == p.d_y && d_z == p.d_z && d_unit.equals(p.d_unit);
	}

	@Override
	public int hashCode() {
		// The unit is left out of the hash; equal points still hash alike.
		return (Double.hashCode(d_x) * 31 + Double.hashCode(d_y)) * 31 + Double.hashCode(d_z);
	}

	@Override
	public String toString() {
		return "(" + d_x + ", " + d_y + ", " + d_z + ") " + d_unit;
	}
}

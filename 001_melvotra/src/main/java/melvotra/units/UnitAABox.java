/*
 * Holds a box's two corners as unit-carrying points and converts the max corner into the min
 * corner's unit on construction. Centre, equality and hashing all rely on both corners sharing
 * that unit.
 */
package melvotra.units;

import java.io.Serializable;

import melvotra.geometry.AABox;

import org.jscience.physics.units.Unit;

/**
 * An axis-aligned box whose corners carry a unit of measure. Immutable.
 */
public class UnitAABox implements Serializable {
	private static final long serialVersionUID = 1L;

	private final UnitPoint3D d_min;
	private final UnitPoint3D d_max;

	public UnitAABox(UnitPoint3D min, UnitPoint3D max) {
		d_min = min;
		// After this, both corners use the min corner's unit.
		d_max = max.get(min.getUnit());
	}

	public UnitAABox(AABox box, Unit unit) {
		this(new UnitPoint3D(box.getMin(), unit), new UnitPoint3D(box.getMax(), unit));
	}

	public UnitPoint3D getMin() {
		return d_min;
	}

	public UnitPoint3D getMax() {
		return d_max;
	}

	public UnitPoint3D getCenter() {
		// Averages the coordinates in the shared unit; e.g. min (0,0,0) and max (2,4,6) give
		// (1,2,3).
		return new UnitPoint3D((d_min.x() + d_max.x()) / 2, (d_min.y() + d_max.y()) / 2, (d_min.z() + d_max.z()) / 2,
				d_min.getUnit());
	}

	@Override
	public boolean equals(Object o) {
		// UnitPoint3D.equals compares raw coordinates and the unit, so the same box stored in
		// different units is not equal.
		return o instanceof UnitAABox && d_min.equals(((UnitAABox)o).d_min) && d_max.equals(((UnitAABox)o).d_max);
	}

	@Override
	public int hashCode() {
		return d_min.hashCode() * 31 + d_max.hashCode();
	}

	@Override
	public String toString() {
		return "[" + d_min + " - " + d_max + "]";
	}
}

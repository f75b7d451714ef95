package melvotra.units;

import java.io.Serializable;

import org.jscience.physics.units.Unit;

/**
 * A value with its unit of measure. Immutable.
 */
public class UnitDouble implements Comparable<UnitDouble>, Serializable {
	private static final long serialVersionUID = 1L;

	private final double d_value;
	private final Unit d_unit;

	public UnitDouble(double value, Unit unit) {
		d_value = value;
		d_unit = unit;
	}

	/** A value given in {@code from}, expressed in {@code to}. */
	public static UnitDouble from(double value, Unit from, Unit to) {
		return new UnitDouble(convert(value, from, to), to);
	}

	/** Converts a value in {@code from} to a value in {@code to}. */
	public static double convert(double value, Unit from, Unit to) {
		// Same or equal units skip the converter, so the number comes back unchanged.
		if (from == to || from.equals(to))
			return value;
		return from.getConverterTo(to).convert(value);
	}

	public static boolean areCompatible(Unit u1, Unit u2) {
		return u1.isCompatible(u2);
	}

	public static UnitDouble min(UnitDouble a, UnitDouble b) {
		// On a tie the first argument is returned.
		return a.compareTo(b) <= 0 ? a : b;
	}

	public static UnitDouble max(UnitDouble a, UnitDouble b) {
		return a.compareTo(b) >= 0 ? a : b;
	}

	/** The largest value in the given unit. */
	public static UnitDouble maxValue(Unit unit) {
		// This value is finite, so isInfinite is false. Converting it to a smaller unit, such as m
		// to mm, overflows to infinity.
		return new UnitDouble(Double.MAX_VALUE, unit);
	}

	/** The most negative value in the given unit. */
	public static UnitDouble maxNegValue(Unit unit) {
		return new UnitDouble(-Double.MAX_VALUE, unit);
	}

	/** The value expressed in the given unit. */
	public double getValue(Unit unit) {
		return convert(d_value, d_unit, unit);
	}

	/** The value expressed in the given unit. */
	public double get(Unit unit) {
		return getValue(unit);
	}

	/** This value expressed in the given unit. */
	public UnitDouble convert(Unit unit) {
		// Only the same Unit instance returns this; an equal but distinct unit gives a new object.
		if (unit == d_unit)
			return this;
		return new UnitDouble(getValue(unit), unit);
	}

	/** The same number in another unit (no conversion). */
	public UnitDouble reinterpret(Unit unit) {
		return new UnitDouble(d_value, unit);
	}

	/** The number, in this value's own unit. */
	public double getValueNoUnit() {
		return d_value;
	}

	/** The number, in this value's own unit. */
	public double getRawValue() {
		return d_value;
	}

	public Unit getUnit() {
		return d_unit;
	}

	public UnitDouble add(UnitDouble v) {
		// The result is in this value's unit, so 1 m add 50 cm gives 1.5 m.
		return new UnitDouble(d_value + v.getValue(d_unit), d_unit);
	}

	public UnitDouble sub(UnitDouble v) {
		return new UnitDouble(d_value - v.getValue(d_unit), d_unit);
	}

	/** The distance between the two values, in this value's unit. */
	public UnitDouble diff(UnitDouble v) {
		return sub(v).abs();
	}

	/** The product, in the product of the units. */
	public UnitDouble multiply(UnitDouble v) {
		// No conversion takes place, so 2 m times 3 cm gives 6 m·cm.
		return new UnitDouble(d_value * v.d_value, d_unit.multiply(v.d_unit));
	}

	public UnitDouble scale(double s) {
		return new UnitDouble(d_value * s, d_unit);
	}

	public UnitDouble negate() {
		return new UnitDouble(-d_value, d_unit);
	}

	public UnitDouble abs() {
		return d_value < 0 ? negate() : this;
	}

	public boolean epsilonEquals(UnitDouble v, double eps) {
		// eps is in this value's unit, as is tol in the comparisons below.
		return Math.abs(d_value - v.getValue(d_unit)) <= eps;
	}

	/** true if this value is less than {@code v} by more than {@code tol} */
	public boolean lt(UnitDouble v, double tol) {
		// For example, 1.0 against 1.05 with tol 0.1 makes lt and gt false, and le and ge true.
		return d_value - v.getValue(d_unit) < -tol;
	}

	/** true if this value is greater than {@code v} by more than {@code tol} */
	public boolean gt(UnitDouble v, double tol) {
		return d_value - v.getValue(d_unit) > tol;
	}

	/** true if this value is not less than {@code v} by more than {@code tol} */
	public boolean ge(UnitDouble v, double tol) {
		return d_value - v.getValue(d_unit) >= -tol;
	}

	/** true if this value is not greater than {@code v} by more than {@code tol} */
	public boolean le(UnitDouble v, double tol) {
		return d_value - v.getValue(d_unit) <= tol;
	}

	/** The number in the given format, and the unit's symbol. */
	public String format(java.text.NumberFormat nf) {
		String u = d_unit.toString();
		// A unit with an empty symbol prints the number alone.
		return u.isEmpty() ? nf.format(d_value) : nf.format(d_value) + " " + u;
	}

	public boolean isInfinite() {
		return Double.isInfinite(d_value);
	}

	@Override
	public int compareTo(UnitDouble v) {
		// v is converted to this unit first, so 1 m and 100 cm compare as 0.
		return Double.compare(d_value, v.getValue(d_unit));
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof UnitDouble))
			return false;
		UnitDouble v = (UnitDouble)o;
		// Requires the exact number and unit. 1 m and 100 cm are not equal, though they compare as
		// 0.
		return Double.compare(d_value, v.d_value) == 0 && d_unit.equals(v.d_unit);
	}

	@Override
	public int hashCode() {
		return Double.hashCode(d_value) * 31 + d_unit.hashCode();
	}

	@Override
	public String toString() {
		String u = d_unit.toString();
		return u.isEmpty() ? Double.toString(d_value) : d_value + " " + u;
	}
}

package melvotra.units;

import melvotra.util.DoubleVR;
import melvotra.util.ValueRange;

import org.jscience.physics.units.Unit;

/**
 * A range of values with units; values of any compatible unit are compared after conversion.
 */
public class UnitDoubleVR extends ValueRange<UnitDouble> {
	private static final long serialVersionUID = 1L;

	/**
	 * A null bound means no bound on that side; this instance is shared.
	 */
	public static final UnitDoubleVR UNBOUNDED = new UnitDoubleVR(null, null, true, true);

	public UnitDoubleVR(UnitDouble min, UnitDouble max, boolean minIncl, boolean maxIncl) {
		super(min, max, minIncl, maxIncl);
	}

	public static UnitDoubleVR unbounded() {
		return UNBOUNDED;
	}

	public static UnitDoubleVR above(UnitDouble min, boolean incl) {
		return new UnitDoubleVR(min, null, incl, true);
	}

	public static UnitDoubleVR above(double min, Unit unit, boolean incl) {
		return above(new UnitDouble(min, unit), incl);
	}

	public static UnitDoubleVR between(UnitDouble min, UnitDouble max, boolean minIncl, boolean maxIncl) {
		return new UnitDoubleVR(min, max, minIncl, maxIncl);
	}

	public static UnitDoubleVR between(double min, double max, Unit unit, boolean minIncl, boolean maxIncl) {
		return between(new UnitDouble(min, unit), new UnitDouble(max, unit), minIncl, maxIncl);
	}

	/** The range of a plain range whose values are in the given unit. */
	public static UnitDoubleVR from(DoubleVR range, Unit unit) {
		Double min = range.getMinValue(), max = range.getMaxValue();
		return new UnitDoubleVR(min == null ? null : new UnitDouble(min, unit), max == null ? null : new UnitDouble(max, unit),
				range.isMinInclusive(), range.isMaxInclusive());
	}

	/** The range of the numbers in the given unit. */
	public DoubleVR getDoubleRange(Unit unit) {
		// Each bound is converted to unit; a missing bound stays null.
		return new DoubleVR(d_min == null ? null : d_min.getValue(unit), d_max == null ? null : d_max.getValue(unit), d_minIncl,
				d_maxIncl);
	}

	/** A value clamped into the range, kept in the unit of the value given. */
	@Override
	public UnitDouble clampValue(UnitDouble v) {
		UnitDouble c = super.clampValue(v);
		// A result other than v itself is converted to v's unit, so the caller gets its own unit
		// back. For example, 500 mm clamped to an upper bound of 0.2 m gives 200 mm.
		return c == v ? v : c.convert(v.getUnit());
	}
}

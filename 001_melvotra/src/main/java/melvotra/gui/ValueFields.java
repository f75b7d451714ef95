package melvotra.gui;

import java.text.Format;
import java.text.NumberFormat;
import java.text.DecimalFormat;
import java.util.function.Predicate;

import org.jscience.physics.units.Unit;

import melvotra.gui.format.UnitDoubleFormat;
import melvotra.units.ConstantUnitSrc;
import melvotra.units.IUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.DoubleVR;
import melvotra.util.IntVR;

/**
 * Factories of the value fields: values with units (shown in the unit of a unit source), plain
 * numbers and whole numbers, each optionally limited by a range or filter.
 */
public class ValueFields
{
	protected ValueFields()
	{
	}

	// -----   values with units   -------------------------------------------------------

	public static ValueField<UnitDouble> udFld(IUnitSrc unitSrc)
	{
		// Starts at 0 in the source's unit, with no filter.
		return udFld(new UnitDouble(0.0, unitSrc.getUnit()), null, unitSrc);
	}

	public static ValueField<UnitDouble> udFld(IUnitSrc unitSrc, Predicate<UnitDouble> filter)
	{
		// Starts at 0, or at the nearest allowed value when the filter is a range that leaves 0
		// out.
		return udFld(initial(unitSrc.getUnit(), filter), filter, unitSrc);
	}

	public static ValueField<UnitDouble> udFld(UnitDouble value, IUnitSrc unitSrc)
	{
		return udFld(value, null, unitSrc);
	}

	public static ValueField<UnitDouble> udFld(double value, Unit unit)
	{
		return udFld(new UnitDouble(value, unit), null, new ConstantUnitSrc(unit));
	}

	public static ValueField<UnitDouble> udFld(double value, Unit unit, IUnitSrc unitSrc)
	{
		return udFld(new UnitDouble(value, unit), null, unitSrc);
	}

	public static ValueField<UnitDouble> udFld(double value, DoubleVR range, Unit unit,
		IUnitSrc unitSrc)
	{
		// The range is given in the same unit as the value.
		return udFld(new UnitDouble(value, unit), UnitDoubleVR.from(range, unit), unitSrc);
	}

	public static ValueField<UnitDouble> udFld(double value, DoubleVR range, Unit unit)
	{
		return udFld(value, range, unit, new ConstantUnitSrc(unit));
	}

	public static ValueField<UnitDouble> udFld(DoubleVR range, Unit unit, IUnitSrc unitSrc)
	{
		UnitDoubleVR udRange = UnitDoubleVR.from(range, unit);
		return udFld(initial(unit, udRange), udRange, unitSrc);
	}

	public static ValueField<UnitDouble> udFld(UnitDoubleVR range, Unit unit)
	{
		return udFld(initial(unit, range), range, new ConstantUnitSrc(unit));
	}

	public static ValueField<UnitDouble> udFld(UnitDouble value, Predicate<UnitDouble> filter,
		IUnitSrc unitSrc)
	{
		return new ValueField<>(new UnitDoubleFormat(unitSrc), filter, value);
	}

	/**
	 * Shows the field's value in the unit of another unit source; a value of another kind of unit
	 * keeps the number shown, in the new unit.
	 */
	public static void setUnitSource(ValueField<UnitDouble> field, IUnitSrc unitSrc)
	{
		// Saved and restored at the end, so a change of unit leaves the modified state as it was.
		boolean modified = field.isModified();
		UnitDouble v = field.getValue();
		// Units of another kind cannot be converted, so the number shown is kept. For example, 5 m
		// in a field switched to seconds becomes 5 s. A compatible value is kept and is only shown
		// in the new unit.
		boolean other = v != null && !UnitDouble.areCompatible(v.getUnit(), unitSrc.getUnit());
		// Read in the unit shown now, before the format changes.
		double shown = other ? v.getValue(getFormat(field).getUnit()) : 0;
		// Cleared before the format is swapped, so the new format is never given a value of the
		// other kind.
		if (other)
			field.setValue(null);
		field.setFormat(new UnitDoubleFormat(unitSrc));
		if (other)
			field.setValue(new UnitDouble(shown, unitSrc.getUnit()));
		field.setModified(modified);
	}

	/** The format of a value-with-unit field (to give it aliases, e.g. a name for null). */
	public static UnitDoubleFormat getFormat(ValueField<UnitDouble> field)
	{
		// Works only for a field whose format is a UnitDoubleFormat, as udFld makes. Any other
		// format throws ClassCastException.
		return (UnitDoubleFormat) field.getFormat();
	}

	private static UnitDouble initial(Unit unit, Predicate<UnitDouble> filter)
	{
		UnitDouble zero = new UnitDouble(0.0, unit);
		// Only a range can supply another start. Any other filter gets 0, even when it rejects 0.
		if (filter instanceof UnitDoubleVR && !filter.test(zero))
			return ((UnitDoubleVR) filter).clampValue(zero);
		return zero;
	}

	// -----   plain numbers   -----------------------------------------------------------

	public static ValueField<Double> doubleFld()
	{
		return doubleFld(0.0, null);
	}

	public static ValueField<Double> doubleFld(double value)
	{
		return doubleFld(value, null);
	}

	public static ValueField<Double> doubleFld(DoubleVR range)
	{
		// A range that leaves 0 out starts at its nearest end. For example, 2 to 5 starts at 2.
		double v = range.test(0.0) ? 0.0 : range.clampValue(0.0);
		return doubleFld(v, range);
	}

	public static ValueField<Double> doubleFld(double value, Predicate<Double> filter)
	{
		return new ValueField<>(new DoubleFormat(), filter, value);
	}

	/** Option of dblFld: the field commits each valid edit at once. */
	public static final int RECALC = 1;
	/** Option of dblFld: the field takes no negative values. */
	public static final int NONNEG = 2;

	/**
	 * A number field set up by options.
	 * @param commitOption RECALC or 0
	 * @param rangeOption NONNEG or 0
	 */
	public static ValueField<Double> dblFld(int commitOption, double value, int rangeOption,
		int columns)
	{
		ValueField<Double> fld = doubleFld(value,
			(rangeOption & NONNEG) != 0 ? DoubleVR.above(0.0, true) : null);
		fld.setCommitOnValidEdit((commitOption & RECALC) != 0);
		fld.setColumns(columns);
		return fld;
	}

	// -----   whole numbers   -----------------------------------------------------------

	public static ValueField<Integer> intFld()
	{
		return intFld(0, null);
	}

	public static ValueField<Integer> intFld(int value)
	{
		return intFld(value, null);
	}

	public static ValueField<Integer> intFld(IntVR range)
	{
		int v = range.test(0) ? 0 : range.clampValue(0);
		return intFld(v, range);
	}

	public static ValueField<Integer> intFld(int value, Predicate<Integer> filter)
	{
		// There is no grouping, so 1234 shows as 1234. Parsing stops at a decimal separator, so
		// "12.7" is read as 12 up to the point.
		NumberFormat nf = NumberFormat.getIntegerInstance();
		nf.setGroupingUsed(false);
		nf.setParseIntegerOnly(true);
		return new ValueField<>(new IntFormat(nf), filter, value);
	}

	/** Reads a number as a Double (NumberFormat gives Long for whole numbers). */
	private static class DoubleFormat extends Format
	{
		private static final long serialVersionUID = 1L;
		private final DecimalFormat d_nf;

		DoubleFormat()
		{
			d_nf = (DecimalFormat) NumberFormat.getInstance();
			// Up to nine decimals with no trailing zeros: 2.50 shows as 2.5, and 1/3 as
			// 0.333333333.
			d_nf.applyPattern("0.#########");
			d_nf.setGroupingUsed(false);
		}

		@Override
		public StringBuffer format(Object obj, StringBuffer toAppendTo, java.text.FieldPosition pos)
		{
			return d_nf.format(obj, toAppendTo, pos);
		}

		@Override
		public Object parseObject(String source, java.text.ParsePosition pos)
		{
			Number n = d_nf.parse(source, pos);
			// Long for "3" and Double for "3.5" both become a Double.
			return n == null ? null : n.doubleValue();
		}
	}

	/** Reads a whole number as an Integer. */
	private static class IntFormat extends Format
	{
		private static final long serialVersionUID = 1L;
		private final NumberFormat d_nf;

		IntFormat(NumberFormat nf)
		{
			d_nf = nf;
		}

		@Override
		public StringBuffer format(Object obj, StringBuffer toAppendTo, java.text.FieldPosition pos)
		{
			return d_nf.format(obj, toAppendTo, pos);
		}

		@Override
		public Object parseObject(String source, java.text.ParsePosition pos)
		{
			Number n = d_nf.parse(source, pos);
			if (n == null)
				return null;
			// Values outside the int range fail here instead of wrapping round. 3000000000 would
			// otherwise turn negative, and numbers too large for a Long also fail here.
			long l = n.longValue();
			if (l > Integer.MAX_VALUE || l < Integer.MIN_VALUE)
			{
				// Marks the error where parsing stopped.
				pos.setErrorIndex(pos.getIndex());
				return null;
			}
			return (int) l;
		}
	}
}

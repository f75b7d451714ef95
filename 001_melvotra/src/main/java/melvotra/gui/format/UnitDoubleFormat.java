package melvotra.gui.format;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.jscience.physics.units.Unit;

import melvotra.units.IUnitSrc;
import melvotra.units.UnitDouble;

/**
 * Writes a UnitDouble in the unit of its unit source, followed by the unit's symbol
 * ("2.5 m"), and reads one back. A value read without a unit is in the unit of the source; one
 * read with a unit symbol (of a compatible unit) is converted to it ("3 ft" in a metre field
 * gives 0.9144 m).
 */
public class UnitDoubleFormat extends Format
{
	private static final long serialVersionUID = 1L;

	private final IUnitSrc d_unitSrc;
	/** Texts that stand for a value, e.g. "TMPA" for null; the last of a value is shown. */
	private final Map<String, UnitDouble> d_aliases = new LinkedHashMap<>();

	public UnitDoubleFormat(IUnitSrc unitSrc)
	{
		d_unitSrc = unitSrc;
	}

	public IUnitSrc getUnitType()
	{
		return d_unitSrc;
	}

	/**
	 * Lets the texts stand for value (which may be null): each of them is read as the value, and
	 * the value is written as the last of them.
	 */
	public void alias(UnitDouble value, String... texts)
	{
		for (String t : texts)
			d_aliases.put(t.trim(), value);
	}

	/** True when text is an alias. */
	public boolean isAlias(String text)
	{
		return d_aliases.containsKey(text.trim());
	}

	/** The value an alias stands for. */
	public UnitDouble aliasValue(String text)
	{
		return d_aliases.get(text.trim());
	}

	/** The text shown for value, or null when it has no alias. */
	public String aliasText(UnitDouble value)
	{
		String text = null;
		for (Map.Entry<String, UnitDouble> e : d_aliases.entrySet())
			if (Objects.equals(e.getValue(), value))
				text = e.getKey();
		return text;
	}

	public Unit getUnit()
	{
		return d_unitSrc.getUnit();
	}

	@Override
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos)
	{
		UnitDouble ud = (UnitDouble) obj;
		String alias = aliasText(ud);
		// An alias is written instead of the number and unit.
		if (alias != null)
			return toAppendTo.append(alias);
		Unit unit = getUnit();
		toAppendTo.append(NumberText.format(ud.getValue(unit)));
		String sym = unit.toString();
		// A unit with an empty symbol writes the number alone.
		if (!sym.isEmpty())
			toAppendTo.append(' ').append(sym);
		return toAppendTo;
	}

	@Override
	public Object parseObject(String source, ParsePosition pos)
	{
		String rest = source.substring(pos.getIndex());
		// Only the whole rest of the text, trimmed, can match an alias; pos then moves to the end.
		if (isAlias(rest))
		{
			pos.setIndex(source.length());
			return aliasValue(rest);
		}
		return parse(source, pos, getUnit());
	}

	/** Reads a value with an optional unit symbol; null when the text holds none. */
	static UnitDouble parse(String source, ParsePosition pos, Unit unit)
	{
		int start = pos.getIndex();
		Double v = NumberText.parse(source, pos);
		if (v == null)
			return null;
		NumberText.skipBlanks(source, pos);
		int symStart = pos.getIndex();
		int symEnd = symStart;
		// The symbol ends at the next ',', ';' or blank, so list separators are never part of it.
		while (symEnd < source.length() && source.charAt(symEnd) != ',' && source.charAt(symEnd) != ';'
			&& !Character.isWhitespace(source.charAt(symEnd)))
			symEnd++;
		if (symEnd > symStart)
		{
			Unit given;
			try
			{
				given = Unit.valueOf(source.substring(symStart, symEnd));
			}
			catch (IllegalArgumentException e)
			{
				// An unknown symbol fails the whole value: pos goes back to start, with the error
				// at the symbol.
				pos.setIndex(start);
				pos.setErrorIndex(symStart);
				return null;
			}
			// A unit of another kind, such as "2 s" in a metre field, is rejected the same way.
			if (!UnitDouble.areCompatible(given, unit))
			{
				pos.setIndex(start);
				pos.setErrorIndex(symStart);
				return null;
			}
			pos.setIndex(symEnd);
			return new UnitDouble(UnitDouble.convert(v, given, unit), unit);
		}
		// Without a symbol, the number is taken in the source unit; pos stays after the blanks
		// that follow it.
		return new UnitDouble(v, unit);
	}
}

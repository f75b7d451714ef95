package melvotra.gui.format;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.List;

import melvotra.units.IUnitSrc;
import melvotra.units.UnitDouble;

/**
 * Writes and reads a list of values with units separated by ';' (e.g. a point
 * "1 m; 2 m; 0.5 m"), each as UnitDoubleFormat does. The list must hold from minCount to
 * maxCount values. Its value is a UnitDouble[].
 */
public class UDListFormat extends Format
{
	private static final long serialVersionUID = 1L;

	private final UnitDoubleFormat d_format;
	private final int d_minCount;
	private final int d_maxCount;

	public UDListFormat(IUnitSrc unitSrc, int minCount, int maxCount)
	{
		d_format = new UnitDoubleFormat(unitSrc);
		d_minCount = minCount;
		d_maxCount = maxCount;
	}

	public IUnitSrc getUnitType()
	{
		return d_format.getUnitType();
	}

	@Override
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos)
	{
		// obj must be a UnitDouble[]; each value is written in the source unit.
		UnitDouble[] values = (UnitDouble[]) obj;
		for (int i = 0; i < values.length; i++)
		{
			if (i > 0)
				toAppendTo.append("; ");
			d_format.format(values[i], toAppendTo, pos);
		}
		return toAppendTo;
	}

	@Override
	public Object parseObject(String source, ParsePosition pos)
	{
		int start = pos.getIndex();
		List<UnitDouble> values = new ArrayList<>();
		while (true)
		{
			// Each value is read in, or converted to, the source's unit.
			UnitDouble v = UnitDoubleFormat.parse(source, pos, d_format.getUnit());
			if (v == null)
				break;
			values.add(v);
			NumberText.skipBlanks(source, pos);
			// Only ';' separates values. A value not followed by ';' ends the list: "1 m 2 m"
			// reads one value and leaves "2 m" unread.
			if (pos.getIndex() < source.length() && source.charAt(pos.getIndex()) == ';')
				pos.setIndex(pos.getIndex() + 1);
			else
				break;
		}
		// A wrong count resets pos to start and returns null.
		if (values.size() < d_minCount || values.size() > d_maxCount)
		{
			pos.setIndex(start);
			pos.setErrorIndex(start);
			return null;
		}
		return values.toArray(new UnitDouble[values.size()]);
	}
}

/*
 * Edits a Double in a guiValueField, reading and writing the text in the default locale's number
 * format.
 */
package melvotra.gui;

import java.text.NumberFormat;
import java.text.ParsePosition;

import melvotra.util.DoubleVR;

/**
 * A field holding a number, optionally within a range.
 */
public class guiDoubleField extends guiValueField<Double>
{
	private static final long serialVersionUID = 1L;

	public guiDoubleField()
	{
		this(0.0, null);
	}

	public guiDoubleField(double value)
	{
		this(value, null);
	}

	/** Starts at the value of the range nearest 0. */
	public guiDoubleField(DoubleVR range)
	{
		this(range.test(0.0) ? 0.0 : range.clampValue(0.0), range);
	}

	public guiDoubleField(double value, DoubleVR range)
	{
		super(value, range);
	}

	@Override
	protected Double parse(String text)
	{
		String t = text.trim();
		ParsePosition pos = new ParsePosition(0);
		Number n = NumberFormat.getInstance().parse(t, pos);
		// When the locale format stops early, as at the 'e' of "1e3", Double.parseDouble reads the
		// whole text instead (1000.0) and throws on a wrong entry.
		if (n == null || pos.getIndex() != t.length())
			return Double.parseDouble(t);
		return n.doubleValue();
	}

	@Override
	protected String format(Double value)
	{
		NumberFormat nf = NumberFormat.getInstance();
		// With no grouping and at most nine decimals, 1234.5 shows as "1234.5".
		nf.setGroupingUsed(false);
		nf.setMaximumFractionDigits(9);
		return nf.format(value);
	}
}

package melvotra.gui.format;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * The writing and reading of plain numbers shared by the formats of this package: the decimal
 * separator of the user's locale, up to nine decimals, no grouping.
 */
class NumberText
{
	private NumberText()
	{
	}

	static NumberFormat newFormat()
	{
		DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
		// Up to nine decimals, with no trailing zeros: 2.50 is written "2.5".
		df.applyPattern("0.#########");
		df.setGroupingUsed(false);
		return df;
	}

	static String format(double v)
	{
		if (Double.isNaN(v) || Double.isInfinite(v))
			return Double.toString(v);
		double a = Math.abs(v);
		// Magnitudes of 1e12 and above, or nonzero below 1e-6, use %g. At nine decimals,
		// 1.23456e-7 would otherwise keep only "0.000000123".
		if (a != 0 && (a >= 1e12 || a < 1e-6))
			return String.format("%g", v).trim();
		return newFormat().format(v);
	}

	/** Reads a number at pos (after any blanks); null (pos unchanged) when there is none. */
	static Double parse(String text, ParsePosition pos)
	{
		skipBlanks(text, pos);
		int start = pos.getIndex();
		// Numbers written with an exponent are read by Double.parseDouble.
		int end = start;
		// Gathers the characters a number may hold, only to see whether it has an exponent.
		while (end < text.length() && "+-.,0123456789eE".indexOf(text.charAt(end)) >= 0)
			end++;
		String num = text.substring(start, end);
		// The locale format would stop at the 'e', so such text goes to Double.parseDouble, with
		// ',' read as '.'.
		if (num.toLowerCase().contains("e"))
		{
			try
			{
				double v = Double.parseDouble(num.replace(',', '.'));
				pos.setIndex(end);
				return v;
			}
			catch (NumberFormatException e)
			{
				// fall through to the locale format
			}
		}
		Number n = newFormat().parse(text, pos);
		if (n == null)
		{
			// Leaves pos at the first character after the blanks, with the error marked there.
			pos.setIndex(start);
			pos.setErrorIndex(start);
			return null;
		}
		return n.doubleValue();
	}

	static void skipBlanks(String text, ParsePosition pos)
	{
		int i = pos.getIndex();
		while (i < text.length() && Character.isWhitespace(text.charAt(i)))
			i++;
		pos.setIndex(i);
	}
}

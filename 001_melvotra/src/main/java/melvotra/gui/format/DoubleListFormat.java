/*
 * Turns a double[] into text, with each number separated by ", " and written by NumberText, and
 * reads such text back into a double[]. Reading takes numbers until one fails to parse, then
 * checks that the count lies in the configured range.
 */
package melvotra.gui.format;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes and reads a list of numbers separated by commas (or blanks), e.g. a direction
 * "0, 0, 1". The list read must hold from minCount to maxCount numbers. Its value is a double[].
 */
public class DoubleListFormat extends Format
{
	private static final long serialVersionUID = 1L;

	private final int d_minCount;
	private final int d_maxCount;

	public DoubleListFormat(int minCount, int maxCount)
	{
		d_minCount = minCount;
		d_maxCount = maxCount;
	}

	@Override
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos)
	{
		double[] values = (double[]) obj;
		for (int i = 0; i < values.length; i++)
		{
			if (i > 0)
				toAppendTo.append(", ");
			toAppendTo.append(NumberText.format(values[i]));
		}
		return toAppendTo;
	}

	@Override
	public Object parseObject(String source, ParsePosition pos)
	{
		int start = pos.getIndex();
		List<Double> values = new ArrayList<>();
		while (true)
		{
			// The loop stops at the first text that is not a number, so a trailing separator is
			// consumed and then ignored.
			Double v = NumberText.parse(source, pos);
			if (v == null)
				break;
			values.add(v);
			NumberText.skipBlanks(source, pos);
			// The separator is optional, so "0 0 1" also reads as three numbers.
			if (pos.getIndex() < source.length()
				&& (source.charAt(pos.getIndex()) == ',' || source.charAt(pos.getIndex()) == ';'))
				pos.setIndex(pos.getIndex() + 1);
		}
		// For example, "1, 2" with minCount 3 fails here; pos goes back to start and the error is
		// marked there.
		if (values.size() < d_minCount || values.size() > d_maxCount)
		{
			pos.setIndex(start);
			pos.setErrorIndex(start);
			return null;
		}
		double[] result = new double[values.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = values.get(i);
		return result;
	}
}

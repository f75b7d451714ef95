package merlin.gui;

import java.util.Comparator;

/** Orders objects by their {@link Object#toString()}, ignoring case; ties are broken by case. */
public class ToStringComparator implements Comparator<Object>
{
	@Override
	public int compare( Object o1, Object o2 )
	{
		// String.valueOf turns null into the text "null", so nulls sort as that text.
		String s1 = String.valueOf( o1 );
		String s2 = String.valueOf( o2 );
		int cmp = s1.compareToIgnoreCase( s2 );
		// The case tie-break keeps "a" and "A" distinct, so a sorted set holds both.
		return cmp != 0 ? cmp : s1.compareTo( s2 );
	}
}

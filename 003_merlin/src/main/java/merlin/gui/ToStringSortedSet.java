package merlin.gui;

import java.util.Collection;
import java.util.TreeSet;

/** A {@link TreeSet} which uses a {@link ToStringComparator}. */
public class ToStringSortedSet<T> extends TreeSet<T>
{
	/**
	 * Copies the given collection into a set ordered by ToStringComparator.
	 */
	public ToStringSortedSet( Collection<? extends T> coll )
	{
		super( new ToStringComparator() );
		addAll( coll );
	}
}

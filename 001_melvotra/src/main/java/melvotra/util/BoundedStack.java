/*
 * Keeps a last-in, first-out list capped at a fixed size, where pushing onto a full stack first
 * discards the bottom (oldest) item so that the newest items survive.
 */
package melvotra.util;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class BoundedStack<T>
{
	private final List<T> d_items = new Vector<T>();
	private int d_szMax;
	
	public BoundedStack( int szMax )
	{
		d_szMax = szMax;
	}
	
	public int 			size( ) 		{ return d_items.size(); }
	public List<T>		toList() 		{ return Collections.unmodifiableList( d_items ); }

	public void				clear( ) 		{ d_items.clear(); }
	/**
	 * The top of the stack is the end of the list, so pop and peek both throw an index exception
	 * on an empty stack.
	 */
	public T				pop( ) 			{ return d_items.remove( size() - 1 ); }
	public T				peek()			{ return d_items.get( size() - 1 ); }
	public void 			push( T item )	
	{ 
		// drop the oldest item when full
		if( ( size() + 1 ) > d_szMax )
			d_items.remove( 0 );
		d_items.add( item ); 
	}
	
	public String toString()				{ return d_items.toString(); }
}

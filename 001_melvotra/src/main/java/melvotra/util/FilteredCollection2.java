/*
 * Shows the elements of a backing collection that accept() passes, as a live set that can remove
 * elements but not add them. Every query walks the backing collection again, so size takes a full
 * pass, and subclasses change membership by overriding accept. The iterator looks ahead for the
 * next accepted element.
 */
package melvotra.util;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Predicate;

/**
 * A live view of the elements of a collection that a predicate accepts. Elements can be removed
 * through it, not added.
 */
public class FilteredCollection2<T> extends AbstractSet<T> implements IFilteredCollection<T> {
	private final Collection<? extends T> d_coll;
	private final Predicate<? super T> d_filter;

	public FilteredCollection2(Collection<? extends T> coll, Predicate<? super T> filter) {
		d_coll = coll;
		d_filter = filter;
	}

	/** true if the element is one of this view's */
	protected boolean accept(Object o) {
		@SuppressWarnings("unchecked")
		T t = (T)o;
		return d_filter.test(t);
	}

	@Override
	public Iterator<T> iterator() {
		Iterator<? extends T> it = d_coll.iterator();
		return new Iterator<T>() {
			private T d_next;
			private boolean d_has;

			@Override
			public boolean hasNext() {
				// Skips rejected elements and keeps the found one, so repeated hasNext calls do
				// not skip an element; next clears the flag to move on.
				while (!d_has && it.hasNext()) {
					T t = it.next();
					if (accept(t)) {
						d_next = t;
						d_has = true;
					}
				}
				return d_has;
			}

			@Override
			public T next() {
				if (!hasNext())
					throw new NoSuchElementException();
				d_has = false;
				return d_next;
			}

			@Override
			public void remove() {
				it.remove();
			}
		};
	}

	@Override
	public boolean isExclusive() {
		for (Object o : d_coll)
			if (!accept(o))
				return false;
		return true;
	}

	/** The collection filtered. */
	public Collection<? extends T> getUnfiltered() {
		return d_coll;
	}

	@Override
	public int size() {
		int n = 0;
		for (T t : d_coll)
			if (accept(t))
				n++;
		return n;
	}

	@Override
	public boolean isEmpty() {
		return !iterator().hasNext();
	}

	@Override
	public boolean contains(Object o) {
		// The backing collection is asked first, so accept only sees objects that are present
		// there.
		return d_coll.contains(o) && accept(o);
	}
}

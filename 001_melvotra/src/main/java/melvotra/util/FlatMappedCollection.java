/*
 * Yields, for each element of the source in order, the elements of the iterable the mapper gives
 * it. Nothing is cached, so the view follows changes to the source, and each traversal, including
 * size(), calls the mapper again.
 */
package melvotra.util;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Function;

/**
 * A live view of the elements that a mapping gives for each element of a collection, in order.
 */
public class FlatMappedCollection<InT, OutT> extends AbstractCollection<OutT> {
	private final Collection<InT> d_coll;
	private final Function<? super InT, ? extends Iterable<? extends OutT>> d_mapper;

	public FlatMappedCollection(Collection<InT> coll, Function<? super InT, ? extends Iterable<? extends OutT>> mapper) {
		d_coll = coll;
		d_mapper = mapper;
	}

	@Override
	public Iterator<OutT> iterator() {
		Iterator<InT> outer = d_coll.iterator();
		return new Iterator<OutT>() {
			private Iterator<? extends OutT> d_inner = Collections.emptyIterator();

			@Override
			public boolean hasNext() {
				// Loops rather than testing once so that elements mapped to empty iterables are
				// skipped; e.g. mapping [x, y] to [] and [1] makes hasNext pass over x and stop at
				// 1.
				while (!d_inner.hasNext() && outer.hasNext())
					d_inner = d_mapper.apply(outer.next()).iterator();
				return d_inner.hasNext();
			}

			@Override
			public OutT next() {
				if (!hasNext())
					throw new NoSuchElementException();
				return d_inner.next();
			}
		};
	}

	@Override
	public int size() {
		int n = 0;
		for (Iterator<OutT> it = iterator(); it.hasNext(); it.next())
			n++;
		return n;
	}
}

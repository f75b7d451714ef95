package melvotra.util;

import java.util.Iterator;
import java.util.function.Function;

/**
 * The elements of an iterator, mapped.
 */
public class MappedIterator<InT, OutT> implements Iterator<OutT> {
	private final Iterator<? extends InT> d_it;
	private final Function<? super InT, ?> d_mapper;

	/** The mapper's results are taken to be of type OutT. */
	public MappedIterator(Iterator<? extends InT> it, Function<? super InT, ?> mapper) {
		d_it = it;
		d_mapper = mapper;
	}

	@Override
	public boolean hasNext() {
		return d_it.hasNext();
	}

	@SuppressWarnings("unchecked")
	@Override
	public OutT next() {
		// The cast is unchecked, so a mapper result of another type fails only where the caller
		// uses it as OutT.
		return (OutT)d_mapper.apply(d_it.next());
	}

	@Override
	public void remove() {
		d_it.remove();
	}
}

package melvotra.util;

import java.util.Iterator;
import java.util.function.Function;

/**
 * The elements of an iterator, mapped.
 */
public class MappedIterator<InT, OutT> implements Iterator<OutT> {
	private final Iterator<? extends InT> d_it;
	private final Function<? super InT, ? extends OutT> d_mapper;

	public MappedIterator(Iterator<? extends InT> it, Function<? super InT, ? extends OutT> mapper) {
		d_it = it;
		d_mapper = mapper;
	}

	@Override
	public boolean hasNext() {
		return d_it.hasNext();
	}

	@Override
	public OutT next() {
		return d_mapper.apply(d_it.next());
	}

	@Override
	public void remove() {
		d_it.remove();
	}
}

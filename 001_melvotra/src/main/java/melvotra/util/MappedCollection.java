package melvotra.util;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.function.Function;

/**
 * A live view of a collection through a mapping. With the inverse mapping it can also be searched,
 * added to and removed from. It is a {@link java.util.Set} view, meant for sets (see
 * {@link theUtil#map(java.util.Set, Function)}).
 */
public class MappedCollection<InT, OutT> extends AbstractSet<OutT> {
	private final Collection<InT> d_coll;
	private final Function<InT, OutT> d_mapper;
	private final Function<OutT, InT> d_inv;
	private final Class<OutT> d_type;

	public MappedCollection(Collection<InT> coll, Function<InT, OutT> mapper) {
		this(coll, mapper, null, null);
	}

	public MappedCollection(Collection<InT> coll, Function<InT, OutT> mapper, Function<OutT, InT> invMapper,
			Class<OutT> targetType) {
		d_coll = coll;
		d_mapper = mapper;
		d_inv = invMapper;
		d_type = targetType;
	}

	@Override
	public Iterator<OutT> iterator() {
		return new MappedIterator<>(d_coll.iterator(), d_mapper);
	}

	@Override
	public int size() {
		// This is the source's size. The mapping must be one-to-one for it to equal the number of
		// distinct mapped values.
		return d_coll.size();
	}

	@Override
	public boolean contains(Object o) {
		// Without an inverse, contains maps and compares every element in turn.
		if (d_inv == null)
			return super.contains(o);
		// With an inverse, an object of another type is never a member; otherwise its inverse is
		// looked up in the source.
		return d_type.isInstance(o) && d_coll.contains(d_inv.apply(d_type.cast(o)));
	}

	@Override
	public boolean add(OutT o) {
		// Adding requires the inverse, which turns the value into a source element.
		if (d_inv == null)
			throw new UnsupportedOperationException();
		return d_coll.add(d_inv.apply(o));
	}

	@Override
	public boolean remove(Object o) {
		if (d_inv == null)
			return super.remove(o);
		return d_type.isInstance(o) && d_coll.remove(d_inv.apply(d_type.cast(o)));
	}
}

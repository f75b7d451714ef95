/*
 * Maps elements on each read, so the view follows later changes to the list. Writes and searches
 * convert back through the inverse mapping when one was given, and indexOf checks objects against
 * targetType before casting them.
 */
package melvotra.util;

import java.util.AbstractList;
import java.util.List;
import java.util.function.Function;

/**
 * A live view of a list through a mapping; with the inverse mapping it can also be searched and
 * changed.
 */
public class MappedList<InT, OutT> extends AbstractList<OutT> {
	private final List<InT> d_list;
	private final Function<InT, OutT> d_mapper;
	private final Function<OutT, InT> d_inv;
	private final Class<OutT> d_type;

	public MappedList(List<InT> list, Function<InT, OutT> mapper) {
		this(list, mapper, null, null);
	}

	public MappedList(List<InT> list, Function<InT, OutT> mapper, Function<OutT, InT> invMapper, Class<OutT> targetType) {
		d_list = list;
		d_mapper = mapper;
		d_inv = invMapper;
		d_type = targetType;
	}

	@Override
	public OutT get(int index) {
		return d_mapper.apply(d_list.get(index));
	}

	@Override
	public int size() {
		return d_list.size();
	}

	@Override
	public OutT set(int index, OutT o) {
		if (d_inv == null)
			throw new UnsupportedOperationException();
		// The old element that is returned is mapped too, as remove does.
		return d_mapper.apply(d_list.set(index, d_inv.apply(o)));
	}

	@Override
	public void add(int index, OutT o) {
		if (d_inv == null)
			throw new UnsupportedOperationException();
		d_list.add(index, d_inv.apply(o));
	}

	@Override
	public OutT remove(int index) {
		// Removal needs no inverse, so it works on views that lack one.
		return d_mapper.apply(d_list.remove(index));
	}

	@Override
	public int indexOf(Object o) {
		if (d_inv == null)
			return super.indexOf(o);
		// An object that is not of the target type cannot be in the view, so it gives -1 without
		// calling the inverse.
		return d_type.isInstance(o) ? d_list.indexOf(d_inv.apply(d_type.cast(o))) : -1;
	}
}

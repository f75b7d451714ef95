/*
 * Maps index i to size - 1 - i of the wrapped list on every call, so changes to either show in the
 * other; in a list of 5, index 0 is element 4.
 */
package melvotra.util;

import java.util.AbstractList;
import java.util.List;

/**
 * A live view of a list in reverse order.
 */
public class ReversedList<T> extends AbstractList<T> {
	private final List<T> d_list;

	public ReversedList(List<T> list) {
		d_list = list;
	}

	private int ix(int index) {
		return d_list.size() - 1 - index;
	}

	@Override
	public T get(int index) {
		return d_list.get(ix(index));
	}

	@Override
	public int size() {
		return d_list.size();
	}

	@Override
	public T set(int index, T o) {
		return d_list.set(ix(index), o);
	}

	@Override
	public T remove(int index) {
		return d_list.remove(ix(index));
	}
}

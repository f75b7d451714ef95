package eltabex.util;

/**
 * Holds an object for a list that compares its entries by identity and shows their names.
 */
public class RefWrapper<T> {
	public final T obj;

	public RefWrapper(T obj) {
		this.obj = obj;
	}

	@Override
	public boolean equals(Object o) {
		// Equal only when both wrap the same instance, so distinct objects with equal names or
		// equal by equals() stay separate.
		return o instanceof RefWrapper && ((RefWrapper<?>)o).obj == obj;
	}

	@Override
	public int hashCode() {
		// Kept in step with equals: the identity hash of the wrapped object, not its own hashCode.
		return System.identityHashCode(obj);
	}

	@Override
	public String toString() {
		return Util.getName(obj);
	}
}

package melvotra.util;

/**
 * Accepts the instances of any of the given types.
 */
public class TypeFilter<T> extends APredicate<T> {
	private static final long serialVersionUID = 1L;

	private final Class<?>[] d_types;

	public TypeFilter(Class<?>... types) {
		// The array is kept, not copied, and getTypes returns that same array.
		d_types = types;
	}

	public Class<?>[] getTypes() {
		return d_types;
	}

	@Override
	public boolean test(T t) {
		// isInstance is false for null, so null is never accepted, and no types accept nothing.
		for (Class<?> c : d_types)
			if (c.isInstance(t))
				return true;
		return false;
	}
}

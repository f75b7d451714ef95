package melvotra.util;

/**
 * The equality and hash a hashed collection uses for its elements.
 */
public interface IHasher<T> {
	/**
	 * o2 is an Object so lookups can take any key. Objects that equal reports as the same must
	 * hash alike.
	 */
	boolean equal(T o1, Object o2);

	int hash(Object o);
}

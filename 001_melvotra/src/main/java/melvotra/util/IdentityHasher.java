/*
 * Treats two objects as equal only when they are the same reference, and hashes with
 * System.identityHashCode to match.
 */
package melvotra.util;

import java.io.Serializable;

/**
 * Hashes by object identity.
 */
public class IdentityHasher implements IHasher<Object>, Serializable {
	private static final long serialVersionUID = 1L;

	@SuppressWarnings("rawtypes")
	public static final IHasher INSTANCE = new IdentityHasher();

	@Override
	public boolean equal(Object o1, Object o2) {
		return o1 == o2;
	}

	@Override
	public int hash(Object o) {
		return System.identityHashCode(o);
	}
}

/*
 * Compares with Objects.equals and hashes with Objects.hashCode, so null is accepted: two nulls
 * are equal and null hashes to 0.
 */
package melvotra.util;

import java.io.Serializable;
import java.util.Objects;

/**
 * Hashes with {@code equals}/{@code hashCode}.
 */
public final class JavaHasher implements IHasher<Object>, Serializable {
	private static final long serialVersionUID = 1L;

	@SuppressWarnings("rawtypes")
	public static final IHasher INSTANCE = new JavaHasher();

	@Override
	public boolean equal(Object o1, Object o2) {
		return Objects.equals(o1, o2);
	}

	@Override
	public int hash(Object o) {
		return Objects.hashCode(o);
	}

	/**
	 * Deserialization gives back the shared instance.
	 */
	private Object readResolve() {
		return INSTANCE;
	}
}

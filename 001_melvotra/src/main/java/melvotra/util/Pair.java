/*
 * Holds two public, changeable values and compares and hashes pairs by both, so a pair works as a
 * map key only while neither value changes.
 */
package melvotra.util;

import java.io.Serializable;
import java.util.Objects;

/**
 * Two values held together; equal when both values are equal.
 */
public class Pair<A, B> implements Serializable {
	private static final long serialVersionUID = 1L;

	public A v1;
	public B v2;

	public Pair(A v1, B v2) {
		this.v1 = v1;
		this.v2 = v2;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Pair))
			return false;
		Pair<?, ?> p = (Pair<?, ?>)o;
		return Objects.equals(v1, p.v1) && Objects.equals(v2, p.v2);
	}

	@Override
	public int hashCode() {
		// Null values hash as 0, so (null, null) hashes to 0.
		return Objects.hashCode(v1) * 31 + Objects.hashCode(v2);
	}

	@Override
	public String toString() {
		return "(" + v1 + ", " + v2 + ")";
	}
}

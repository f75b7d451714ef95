/*
 * Makes a two-value pair equal to its mirror image and gives both the same hash, so a hash set or
 * map finds (x, y) when looking up (y, x).
 */
package melvotra.util;

import java.util.Objects;

/**
 * A pair whose order does not matter: (a,b) equals (b,a).
 */
public class UnorderedPair<A, B> extends Pair<A, B> {
	private static final long serialVersionUID = 1L;

	public UnorderedPair(A v1, B v2) {
		super(v1, v2);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof UnorderedPair))
			return false;
		UnorderedPair<?, ?> p = (UnorderedPair<?, ?>)o;
		return Objects.equals(v1, p.v1) && Objects.equals(v2, p.v2) || Objects.equals(v1, p.v2) && Objects.equals(v2, p.v1);
	}

	@Override
	public int hashCode() {
		// Addition does not depend on order, so swapping the values keeps the hash: value hashes 3
		// and 5 give 8 either way.
		return Objects.hashCode(v1) + Objects.hashCode(v2);
	}
}

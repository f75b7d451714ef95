package eltabex.domain.appearance;

/**
 * A map key for an appearance that compares by content (name, size and attributes), while
 * appearances themselves compare by identity.
 */
public class HashMaterial {
	public final Material mat;
	private final int d_hashCode;

	public HashMaterial(Material mat) {
		this.mat = mat;
		// The hash is taken once here; changing mat while this is a map key leaves it in the wrong
		// bucket.
		d_hashCode = mat.pseudoHashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj == this || obj instanceof HashMaterial && ((HashMaterial)obj).mat.pseudoEquals(mat);
	}

	@Override
	public int hashCode() {
		return d_hashCode;
	}
}

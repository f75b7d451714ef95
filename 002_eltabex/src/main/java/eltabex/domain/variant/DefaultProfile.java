package eltabex.domain.variant;

/**
 * The kind "left to FDS".
 */
public class DefaultProfile {
	private final String d_name;

	public DefaultProfile(String name) {
		d_name = name;
	}

	@Override
	public String toString() {
		// The name is all this kind carries; toString gives it back.
		return d_name;
	}
}

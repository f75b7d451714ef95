package eltabex.domain.quantity;

import eltabex.Intl;

/**
 * The sign of velocity output (FDS VELO_INDEX): always positive, or the sign of one component.
 */
public enum VelocitySign {
	/**
	 * The number given with each constant is its VELO_INDEX, while toString gives the localised
	 * text shown to the user.
	 */
	ALWAYS_POSITIVE(Intl.intl("Always Positive"), 0),
	MATCH_U(Intl.intl("Match U-Velocity"), 1),
	MATCH_V(Intl.intl("Match V-Velocity"), 2),
	MATCH_W(Intl.intl("Match W-Velocity"), 3);

	private final String d_desc;
	/** The FDS VELO_INDEX. */
	public final int index;

	VelocitySign(String desc, int index) {
		d_desc = desc;
		this.index = index;
	}

	@Override
	public String toString() {
		return d_desc;
	}
}

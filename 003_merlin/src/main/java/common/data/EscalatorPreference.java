package common.data;

import melvotra.Intl;

/** Occupant's preference for walking or standing on an escalator */
public enum EscalatorPreference {
	/**
	 * Only WALK is non-standing; the left and right variants also say which side the occupant
	 * stands on.
	 */
	STAND_ANYWHERE(Intl.intl("Stand anywhere"), true), STAND_LEFT(Intl.intl("Stand left"), true), STAND_RIGHT(Intl.intl("Stand right"),true), WALK(Intl.intl("Walk"), false);

	public final String name;
	public final boolean standing;

	private EscalatorPreference(String name, boolean standing) {
		this.name = name;
		this.standing = standing;
	}
}

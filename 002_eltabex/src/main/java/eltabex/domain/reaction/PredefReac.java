package eltabex.domain.reaction;

/**
 * The fuels of the reactions EltaBex offers ready-made (named after their FDS species).
 */
public enum PredefReac {
	/**
	 * This is the only fuel offered, named as its FDS species.
	 */
	PROPANE
}

/*
 * Singleton of the English display units, built once at class initialization from the SI set with
 * overrides.
 */
package eltabex.unitsystem;

import eltabex.Intl;

/**
 * The English (US customary) unit system.
 */
public class EnglishUS extends UnitSystem {
	private static final EnglishUS s_instance = new EnglishUS();

	private EnglishUS() {
		super(Intl.intl("English"));
		UnitTypes.fillEnglish(this);
	}

	public static EnglishUS getInstance() {
		return s_instance;
	}
}

package eltabex;

import melvotra.util.IntlPackage;

/**
 * Localized text of EltaBex.
 */
public class Intl {
	/**
	 * Get a localized copy of the listed text.
	 *
	 * @param str The string to locate in the bundle.
	 *
	 * @return The localized string.
	 */
	public static String intl(String str) {
		// Looks up the text in the eltabex.EltaBexIntl bundle.
		return localBndl.getText(str);
	}

	/**
	 * Set when the class loads, before intl can be called from another class.
	 */
	private static final IntlPackage localBndl = new IntlPackage("eltabex.EltaBexIntl");
}

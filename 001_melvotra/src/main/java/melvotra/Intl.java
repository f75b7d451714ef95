package melvotra;

import melvotra.util.IntlPackage;

/**
 * Localized text of the shared library.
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
		return localBndl.getText(str);
	}

	/**
	 * The bundle is created once when the class is initialized and is shared by every call.
	 */
	private static final IntlPackage localBndl = new IntlPackage("melvotra.MelvotraIntl");
}

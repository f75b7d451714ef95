package merlin;

import melvotra.util.IntlPackage;

@SuppressWarnings("squid:S1118")
public class Intl
{
	/**
	 * Get a localized copy of the listed text.
	 *
	 * @param str The string to locate in the bundle.
	 *
	 * @return The localized string.
	 */
	public static String intl(String str) {
		// Looks up the text in the merlin.MerlinIntl bundle.
		return localBndl.getText(str);
	}

	///////////////////////////////////////////////////////////////////////////////
	// Private Members
	///////////////////////////////////////////////////////////////////////////////
	// Set up for Intl Support
	private static final IntlPackage
		localBndl = new IntlPackage("merlin.MerlinIntl");
}

/*
 * Looks up localized text by key in a shared bundle that init can replace.
 */
package results;

import melvotra.util.IntlPackage;

public class Intl {
	private	static IntlPackage	localBndl	= new IntlPackage("results.ResultsIntl");

	public	static void	init(IntlPackage bndl) {
		localBndl	= bndl;
	}
	static public String intl(String key) {
		return localBndl.getText(key);
	}
}

package melvotra.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A message bundle of localized text. English is the source text: a key that the bundle lacks (or a
 * bundle that is not there) gives the key itself.
 */
public class IntlPackage {
	private final ResourceBundle d_bundle;

	public IntlPackage(String bundleName) {
		ResourceBundle b;
		try {
			b = ResourceBundle.getBundle(bundleName);
		} catch (MissingResourceException e) {
			// A missing bundle is not an error; every lookup then returns its key.
			b = null;
		}
		d_bundle = b;
	}

	public String getText(String key) {
		// containsKey is checked first, so getString is never asked for an absent key. A null key
		// returns null.
		if (d_bundle == null || key == null || !d_bundle.containsKey(key))
			return key;
		return d_bundle.getString(key);
	}
}

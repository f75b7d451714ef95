package melvotra.util;

/**
 * Something known by an integer key (e.g. to the native side).
 */
@FunctionalInterface
public interface Keyable {
	/**
	 * An Integer, so the key can be null.
	 */
	Integer getKey();
}

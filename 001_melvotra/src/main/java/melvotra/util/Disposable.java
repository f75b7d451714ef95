package melvotra.util;

/**
 * An object shared by counted users: each user acquires it and releases it when done; the last
 * release disposes it.
 */
public interface Disposable {
	void acquire();

	/**
	 * Each release matches one earlier acquire.
	 */
	void release();

	/** Frees what the object holds; called on its last release. */
	void dispose();
}

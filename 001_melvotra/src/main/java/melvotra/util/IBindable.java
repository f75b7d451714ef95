package melvotra.util;

/**
 * Something that binds itself to what it works on (e.g. a session) and unbinds again.
 */
public interface IBindable {
	/**
	 * Binds to what this object works on; disconnect undoes it.
	 */
	void connect();

	void disconnect();
}

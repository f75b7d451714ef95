package merlin.data;

/** Data structure that stores the filepath for a recently loaded file. */
public class RecentFilesEntry {
	/**
	 * Immutable; set once in the constructor.
	 */
	public final String fn;

	public RecentFilesEntry(String fn) {
		this.fn = fn;
	}
}

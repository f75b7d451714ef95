package melvotra.legacy.v1.util;

/**
 * The first form of the linked identity map, under its old name (as older files and some callers
 * name it); it is the current {@link melvotra.util.LinkedIdentityHashMap}.
 */
public class LinkedIdentityHashMap<K, V> extends melvotra.util.LinkedIdentityHashMap<K, V> {
	/**
	 * Fixed, so data serialized under this name still deserializes.
	 */
	private static final long serialVersionUID = 1L;

	public LinkedIdentityHashMap() {
		super();
	}
}

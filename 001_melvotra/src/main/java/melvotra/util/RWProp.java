package melvotra.util;

/**
 * A property that its owner lets callers read and write.
 */
public class RWProp<T> extends RProp<T> {
	/**
	 * Adds no state to RProp; only the type differs.
	 */
	public RWProp(Object key, T defVal) {
		super(key, defVal);
	}

	public RWProp(Object key, Class<T> type) {
		super(key, type);
	}
}

package melvotra.util;

/**
 * A property that its owner lets callers read.
 */
public class RProp<T> extends TypedProp<T> {
	/**
	 * Both constructors pass their arguments to TypedProp unchanged; this class adds no state.
	 */
	public RProp(Object key, T defVal) {
		super(key, defVal);
	}

	public RProp(Object key, Class<T> type) {
		super(key, type);
	}
}

package melvotra.util;

/**
 * A property key that knows the type of its values.
 */
public class TypedProp<T> extends IPropertySet.Prop<T> {
	public final Class<T> type;

	@SuppressWarnings("unchecked")
	public TypedProp(Object key, T defVal) {
		super(key, defVal);
		// The type is the default's runtime class, which may be a subclass of T; a null default
		// throws here, so use the Class constructor instead.
		this.type = (Class<T>)defVal.getClass();
	}

	/** A property with no default value. */
	public TypedProp(Object key, Class<T> type) {
		super(key, null);
		this.type = type;
	}

	public Class<T> getType() {
		return type;
	}

	@Override
	public String toString() {
		// The key's text, "null" for a null key.
		return String.valueOf(key);
	}
}

/*
 * Uses each property's key as a system property name and turns its text into the property's type,
 * or gives the default when it is unset.
 */
package melvotra.util;

/**
 * Typed properties read from the Java system properties (e.g. {@code -Dsid=12}).
 */
public final class SystemProps {
	private SystemProps() {
	}

	public static <T> boolean isDefined(IPropertySet.Prop<T> prop) {
		return System.getProperty(String.valueOf(prop.key)) != null;
	}

	@SuppressWarnings("unchecked")
	public static <T> T get(IPropertySet.Prop<T> prop) {
		String v = System.getProperty(String.valueOf(prop.key));
		if (v == null)
			return prop.defVal;
		// Without a declared type or a default, the text comes back as is.
		if (!(prop instanceof TypedProp) && prop.defVal == null)
			return (T)v;
		Class<?> type = prop instanceof TypedProp ? ((TypedProp<?>)prop).type : prop.defVal.getClass();
		return (T)TeciProps.fromText(v, type);
	}
}

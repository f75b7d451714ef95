package eltabex.domain;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The extra keywords and values a user gives one FDS record beyond those the program writes.
 * Instances are immutable; equal sets of keywords compare equal.
 */
public class CustomFDSProps implements Serializable {
	static final long serialVersionUID = 1L;

	/** No extra keywords. */
	public static final CustomFDSProps EMPTY = new CustomFDSProps(Collections.emptyMap());

	/**
	 * Never changed after construction.
	 */
	private final Map<String, String> d_props;

	private CustomFDSProps(Map<String, String> props) {
		d_props = props;
	}

	/** The set of the given keywords (in their order). */
	public static CustomFDSProps get(Map<String, String> props) {
		// Null and empty maps both give EMPTY, so every empty set is the one instance.
		if (props == null || props.isEmpty()) return EMPTY;
		// The copy keeps the given order and detaches the result from the caller's map.
		return new CustomFDSProps(Collections.unmodifiableMap(new LinkedHashMap<>(props)));
	}

	/** The keywords of both; where both give a keyword, the second one's value. */
	public static CustomFDSProps union(CustomFDSProps a, CustomFDSProps b) {
		Map<String, String> props = new LinkedHashMap<>(a.d_props);
		// putAll lets b win: a {X=1} and b {X=2, Y=3} give {X=2, Y=3}.
		props.putAll(b.d_props);
		return get(props);
	}

	/** The keywords and their values, in order. */
	public Map<String, String> getProps() {
		return d_props;
	}

	@Override
	public boolean equals(Object obj) {
		// Map.equals ignores order, so the same keywords in another order compare equal.
		return obj instanceof CustomFDSProps && d_props.equals(((CustomFDSProps)obj).d_props);
	}

	@Override
	public int hashCode() {
		return d_props.hashCode();
	}

	@Override
	public String toString() {
		return d_props.toString();
	}

	/** Keeps the one empty instance after reading. */
	private Object readResolve() throws ObjectStreamException {
		// Reading would otherwise make a second empty instance. Returning EMPTY keeps comparisons
		// with EMPTY by identity working.
		return d_props.isEmpty() ? EMPTY : this;
	}
}

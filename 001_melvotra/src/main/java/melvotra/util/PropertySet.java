/*
 * Keeps property values in an insertion-ordered map keyed by each property's key, so two
 * properties with the same key share one value. A read gives the stored value, or the property's
 * default when the key has no entry; clone, equals and hashCode all work on that map.
 */
package melvotra.util;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A set of property values in memory, by property key.
 */
public class PropertySet implements IPropertySet, Cloneable, Serializable {
	private static final long serialVersionUID = 1L;

	private LinkedHashMap<Object, Object> d_vals = new LinkedHashMap<>();

	public PropertySet() {
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void set(Prop prop, Object val) {
		d_vals.put(prop.key, val);
	}

	/** The values, by property key (live). */
	public Map<Object, Object> getMap() {
		return d_vals;
	}

	/** Sets all the properties defined in {@code src}. */
	public void set(PropertySet src) {
		d_vals.putAll(src.d_vals);
	}

	@Override
	public <T> boolean isDefined(Prop<T> prop) {
		return d_vals.containsKey(prop.key);
	}

	@Override
	public <T> void remove(Prop<T> prop) {
		d_vals.remove(prop.key);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T get(Prop<T> prop) {
		// An entry holding null counts as defined and returns null, not the default; the cast is
		// unchecked, so a value of the wrong type fails only where the caller uses it.
		return d_vals.containsKey(prop.key) ? (T)d_vals.get(prop.key) : prop.defVal;
	}

	public int size() {
		return d_vals.size();
	}

	public boolean isEmpty() {
		return d_vals.isEmpty();
	}

	public void clear() {
		d_vals.clear();
	}

	@SuppressWarnings("unchecked")
	@Override
	public PropertySet clone() {
		try {
			PropertySet ps = (PropertySet)super.clone();
			// The map is copied so the clone's entries change apart from this one's, but the
			// values themselves stay shared.
			ps.d_vals = (LinkedHashMap<Object, Object>)d_vals.clone();
			return ps;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof PropertySet && d_vals.equals(((PropertySet)o).d_vals);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(d_vals);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("{");
		for (Map.Entry<Object, Object> e : d_vals.entrySet())
			sb.append(sb.length() > 1 ? ", " : "").append(e.getKey()).append('=').append(e.getValue());
		return sb.append('}').toString();
	}
}

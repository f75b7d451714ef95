package melvotra.util;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Metadata of an object as written by older files: values by key (see {@link MetaPool}).
 */
public class Meta implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Keys and values must be serializable for the meta to be written with its object.
	 */
	private HashMap<Object, Object> d_vals = new HashMap<>();

	public Object get(Object key) {
		return d_vals.get(key);
	}
}

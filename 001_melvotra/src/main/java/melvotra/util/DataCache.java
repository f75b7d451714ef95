package melvotra.util;

import java.util.Map;
import java.util.function.Function;

/**
 * A map whose values are made on first request.
 */
public class DataCache<K, V> {
	/** The values made so far. */
	public final Map<K, V> map;
	private final Function<? super K, ? extends V> d_maker;

	public DataCache(Map<K, V> map, Function<? super K, ? extends V> maker) {
		this.map = map;
		d_maker = maker;
	}

	/** The value of the key, made now if not yet made. */
	public V get(K key) {
		// computeIfAbsent stores nothing when the maker returns null, so that key is made again on
		// the next request.
		return map.computeIfAbsent(key, d_maker);
	}
}

package melvotra.util;

import java.util.Map;

/**
 * A map that compares its keys by identity and keeps them in insertion order.
 */
public class LinkedIdentityHashMap<K, V> extends theLinkedHashMap<K, V> {
	private static final long serialVersionUID = 1L;

	@SuppressWarnings("unchecked")
	public LinkedIdentityHashMap() {
		super(IdentityHasher.INSTANCE);
	}

	@SuppressWarnings("unchecked")
	public LinkedIdentityHashMap(int capacity) {
		super(Math.max(capacity, 4), 0.75f, IdentityHasher.INSTANCE);
	}

	public LinkedIdentityHashMap(Map<? extends K, ? extends V> m) {
		this(m.size() * 2);
		putAll(m);
	}
}

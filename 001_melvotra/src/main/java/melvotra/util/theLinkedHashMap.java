/*
 * Keeps theHashMap's hasher-based key matching but backs it with a LinkedHashMap, so iteration,
 * clone and serialization all follow the order in which keys were first inserted.
 */
package melvotra.util;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * A {@link theHashMap} that keeps its keys in insertion order.
 */
public class theLinkedHashMap<K, V> extends theHashMap<K, V> {
	private static final long serialVersionUID = 1L;

	public theLinkedHashMap() {
		super();
	}

	public theLinkedHashMap(IHasher<K> hasher) {
		super(hasher);
	}

	public theLinkedHashMap(int capacity, float loadFactor, IHasher<K> hasher) {
		super(capacity, loadFactor, hasher);
	}

	@Override
	protected <X, Y> HashMap<X, Y> newMap(int capacity, float loadFactor) {
		return new LinkedHashMap<>(capacity, loadFactor);
	}
}

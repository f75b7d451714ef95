/*
 * Deserializing this set replaces it with the identity-based linked set built from its own
 * elements.
 */
package merlin.legacy.v0011.melvotra.util;

import java.io.ObjectStreamException;

public class LinkedIdentityHashSet<V> extends theLinkedHashSet<V> {
	private static final long serialVersionUID = 1L;
	private Object readResolve() throws ObjectStreamException {
		return new melvotra.util.LinkedIdentityHashSet<V>(this);
	}
}

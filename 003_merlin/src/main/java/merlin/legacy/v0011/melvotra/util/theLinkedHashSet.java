/*
 * Subclass whose type tells theHashSet's readObject to build an ordered linked map;
 * deserialization then yields the linked identity set when the hasher is a PtrHasher, otherwise a
 * java.util.LinkedHashSet.
 */
package merlin.legacy.v0011.melvotra.util;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

import melvotra.util.PtrHasher;

public class theLinkedHashSet<E> extends theHashSet<E> implements Set<E>,
		Cloneable, Serializable {

	private static final long serialVersionUID = -2851667679971038690L;

	private Object readResolve() throws ObjectStreamException {
		return getHasher() instanceof PtrHasher ? new melvotra.util.LinkedIdentityHashSet<E>(
				this)
				: new LinkedHashSet<E>(this);
	}
}

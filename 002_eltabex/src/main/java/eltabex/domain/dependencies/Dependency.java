package eltabex.domain.dependencies;

import eltabex.domain.IPyroObject;

/**
 * One object's dependency on another: the dependent object and how it holds the reference.
 */
public class Dependency<S extends IPyroObject, T> {
	public final DLink link;
	public final IDirectDependent source;

	public Dependency(DLink link, IDirectDependent source) {
		this.link = link;
		this.source = source;
	}

	@Override
	public boolean equals(Object obj) {
		// Compares the source by identity rather than equals(), to match identityHashCode below;
		// two equal but distinct dependents stay apart.
		return obj instanceof Dependency && ((Dependency<?, ?>)obj).link == link &&
			((Dependency<?, ?>)obj).source == source;
	}

	@Override
	public int hashCode() {
		return link.hashCode() * 31 + System.identityHashCode(source);
	}

	@Override
	public String toString() {
		return link + " " + source;
	}
}

package eltabex.domain.dependencies;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import eltabex.domain.IPyroObject;

import melvotra.util.Pair;

/**
 * The model objects that one dependent object references, each with its link.
 */
public class DepList {
	private final IDirectDependent d_owner;
	/**
	 * Keeps insertion order and duplicates: adding the same object twice lists it twice.
	 */
	private final List<Pair<DLink, IPyroObject>> d_links = new ArrayList<>();

	public DepList(IDirectDependent owner) {
		d_owner = owner;
	}

	public IDirectDependent getOwner() {
		return d_owner;
	}

	/**
	 * Adds a referenced object; a collection or array adds each of its members. Nulls and objects
	 * that are not model objects are left out.
	 */
	public void add(DLink link, Object obj) {
		// Collections and arrays are unpacked member by member, so nested lists end up as single
		// links.
		if (obj instanceof Collection) {
			for (Object o : (Collection<?>)obj)
				add(link, o);
		} else if (obj instanceof Object[]) {
			for (Object o : (Object[])obj)
				add(link, o);
		} else if (obj instanceof IPyroObject) {
			// Null fails instanceof, so it is dropped here without a link.
			d_links.add(new Pair<>(link, (IPyroObject)obj));
		}
	}

	/**
	 * This is the live list, not a copy, so a caller's changes show in it.
	 */
	public List<Pair<DLink, IPyroObject>> getLinks() {
		return d_links;
	}

	public boolean isEmpty() {
		return d_links.isEmpty();
	}
}

/*
 * Base for domain objects owned by a PyroMod: it keeps a transient parent link and an enabled
 * flag, and registers the object with the domain's name registry and geometry locator, plus the
 * proximity index when registerProximity returns true. setDomain is the entry point: it detaches
 * from the old domain and attaches to the new one, each step with updates paused, and recurses
 * into members. changedEvt passes non-selection changes up to a Composite parent and refreshes
 * geometry caches before the base event handling.
 */
package eltabex.domain;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.function.Predicate;

import eltabex.PyroMod;
import eltabex.domain.dependencies.SkipDep;
import eltabex.geom.IGeomSource;

import melvotra.gui.ADomainObject;
import melvotra.util.theUtil;

public abstract class APyroObject
		extends ADomainObject<PyroMod>
		implements IPyroObject {
	static final long serialVersionUID = 1L;

	/** Parent; may be null. */
	@SkipDep
	private transient IPyroObject d_parent = null;

	/** Indicates whether the object is enabled. */
	private boolean d_enabled = true;

	@Override
	public Object clone() {
		APyroObject obj = (APyroObject)super.clone();
		// A clone starts without a parent; the link is set again only when addToDomain runs for
		// it.
		obj.d_parent = null;
		return obj;
	}

	/**
	 * Members are detached first, and the parent link is cleared only after removedEvt has run.
	 */
	protected void removeFromDomain(PyroMod domain) {
		for (IPyroObject child : getMembers())
			child.setDomain(null, null);
		if (this instanceof IGeomSource) {
			domain.getGeomLocator().remove((IGeomSource)this);
			if (registerProximity()) domain.getGeomProx().remove((IGeomSource)this);
		}
		if (this instanceof INamed)
			domain.getNames(this).unregisterName(((INamed)this).getName());
		removedEvt(this);
		d_parent = null;
	}

	/**
	 * Mirrors removeFromDomain in reverse: the parent is set before addedEvt and registration, and
	 * members are attached last with this object as their parent.
	 */
	protected void addToDomain(PyroMod domain, IPyroObject parent) {
		d_parent = parent;
		addedEvt(this);
		if (this instanceof INamed)
			domain.getNames(this).registerName(((INamed)this).getName());
		if (this instanceof IGeomSource) {
			domain.getGeomLocator().add((IGeomSource)this);
			if (registerProximity())
				domain.getGeomProx().add((IGeomSource)this);
		}
		for (IPyroObject child : getMembers())
			child.setDomain(domain, this);
	}

	@Override
	@Deprecated
	public void setDomain(PyroMod owner) {
		super.setDomain(owner);
	}

	@Override
	public void setDomain(PyroMod domain, IPyroObject parent) {
		// Passing the current domain again does nothing, so no remove/add pair or events are
		// produced; this includes null to null.
		if (getDomain() == domain) return;

		// Detaching happens while getDomain still returns the old domain, before the base
		// setDomain replaces it.
		if (getDomain() != null) {
			pauseUpdates();
			removeFromDomain(getDomain());
			resumeUpdates();
		}
		super.setDomain(domain);
		if (domain != null) {
			pauseUpdates();
			addToDomain(getDomain(), parent);
			resumeUpdates();
		}
	}

	@Override
	public IPyroObject getParent() { return d_parent; }

	@Override
	public void setEnabled(boolean enabled) {
		// An unchanged value returns early with no event; a detached object changes the flag
		// without raising EVT_ENABLED_CHANGED.
		if (d_enabled == enabled) return;
		d_enabled = enabled;
		if (getDomain() != null)
			getDomain().getEvents().changed(this, PyroMod.EVT_ENABLED_CHANGED);
	}

	@Override
	public boolean isEnabled() { return d_enabled; }

	/**
	 * Set before defaultReadObject so a stream lacking d_enabled leaves it true rather than false;
	 * a stream that has the field overwrites it.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// default for streams that don't contain this field
		d_enabled = true;

		in.defaultReadObject();
	}

	/**
	 * Subclasses return true to be added to, updated in and removed from the proximity index
	 * alongside the locator.
	 */
	protected boolean registerProximity() { return false; }

	@Override
	public boolean changedEvt(Object... changes) {
		// Updates stay paused through parent notification, cache refresh and base handling, and
		// resume only after the base call returns.
		pauseUpdates();

		// notify parent
		IPyroObject parent = getParent();
		if (parent instanceof Composite &&
				// don't notify parent if we just have a selection change
				!changesExclusiveTo(changes, PyroMod.EVT_SEL))
			((Composite)parent).changedEvt();

		// need to update geometry caches
		//
		// note: do not do anything if the object is not attached to the domain
		if (getDomain() != null && this instanceof IGeomSource && getDomain().isListening() &&
				!changesExclusiveTo(changes, PyroMod.EVT_SEL, PyroMod.EVT_VISIBILITY_CHANGED,
						PyroMod.EVT_APPEARANCE, PyroMod.EVT_PARENT_CHANGED)) {
			getDomain().getGeomLocator().update((IGeomSource)this);
			if (registerProximity()) getDomain().getGeomProx().update((IGeomSource)this);
		}

		boolean result = super.changedEvt(changes);
		resumeUpdates();
		return result;
	}

	/**
	 * True only if the list is non-empty and every entry is identical (==) to one of the given
	 * changes: {EVT_SEL} against (EVT_SEL) gives true, {EVT_SEL, EVT_ENABLED_CHANGED} gives false,
	 * and an empty list gives false, so changedEvt with no arguments still notifies the parent and
	 * refreshes geometry.
	 */
	protected static boolean changesExclusiveTo(Object[] changeList, Object... changes) {
		if (changeList.length == 0) return false;
		for (Object c1 : changeList) {
			boolean found = false;
			for (Object c2 : changes) {
				if (c1 == c2) {
					found = true;
					break;
				}
			}
			if (!found) return false;
		}
		return true;
	}

	// Implementations of the IHasMembers interface properties.  They're
	// included here because much of the Pyro objects do not have members;
	// overriding what's done here is rather easy.

	@Override
	public Collection<? extends IPyroObject> getMembers() { return Collections.emptyList(); }
	/**
	 * The getMembers overloads filter only direct members by type and optional predicate; flatten
	 * hands the members to Hierarchy.flatten instead.
	 */
	public<T> Collection<T> getMembers(Class<T> type) { return theUtil.filter(getMembers(), type); }
	public<T> Collection<T> getMembers(Class<T> type, Predicate<? super T> filter) {
		return theUtil.filter(getMembers(), type, filter);
	}
	public<T> Collection<T> flatten(Class<T> type) { return Hierarchy.flatten(getMembers(), type); }
	public<T> Collection<T> flatten(Class<T> type, Predicate<? super T> filter) {
		return Hierarchy.flatten(getMembers(), type, filter);
	}

}

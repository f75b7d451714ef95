package eltabex;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;

import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroObject;

import melvotra.util.IFilteredCollection;
import melvotra.util.LinkedIdentityHashSet;

/**
 * The selected objects of a model. An object counts as selected when it or one of its parents is
 * selected; each change fires the selection event (PyroMod.EVT_SEL) on the object.
 */
public class EltaBexSelectionModel {
	private final PyroMod d_domain;
	/**
	 * Identity set: two equal but distinct objects can both be selected. Insertion order is kept,
	 * so getSelection lists objects in the order they were selected.
	 */
	private final Set<Object> d_selection = new LinkedIdentityHashSet<>();

	/** The selected objects of one type; also tells whether the selection holds nothing else. */
	public static class Selected<T> extends LinkedHashSet<T> implements IFilteredCollection<T> {
		static final long serialVersionUID = 1L;
		/**
		 * True when the filter kept every selected object. With nothing selected it is also true,
		 * since 0 == 0.
		 */
		private final boolean d_exclusive;

		Selected(Collection<? extends T> objs, boolean exclusive) {
			super(objs);
			d_exclusive = exclusive;
		}

		/** Whether every selected object is among these. */
		public boolean isExclusive() {
			return d_exclusive;
		}
	}

	public EltaBexSelectionModel(PyroMod domain) {
		d_domain = domain;
	}

	private void fireSel(Object obj) {
		d_domain.getEvents().changed(obj, PyroMod.EVT_SEL);
	}

	public void select(Object obj) {
		// Pause and resume must stay paired. They nest when selectAll and setSelection call this,
		// so listeners get one update for the whole change.
		d_domain.pauseUpdates();
		// The event fires only when membership changes; selecting an object twice fires once.
		if (d_selection.add(obj)) fireSel(obj);
		d_domain.resumeUpdates();
	}

	public void selectAll(Collection<?> objs) {
		d_domain.pauseUpdates();
		for (Object o : objs)
			select(o);
		d_domain.resumeUpdates();
	}

	public void deselect(Object obj) {
		d_domain.pauseUpdates();
		if (d_selection.remove(obj)) fireSel(obj);
		d_domain.resumeUpdates();
	}

	public void deselectAll(Collection<?> objs) {
		d_domain.pauseUpdates();
		for (Object o : objs)
			deselect(o);
		d_domain.resumeUpdates();
	}

	public void clearSelection() {
		// Works on a copy, since deselect removes from d_selection while the loop runs.
		deselectAll(Arrays.asList(d_selection.toArray()));
	}

	/** Sets the selection to the given objects. */
	public void setSelection(Collection<?> objs) {
		d_domain.pauseUpdates();
		// Objects that are in both the old and the new selection are deselected and selected
		// again, firing two events. The outer pause still gives listeners one update.
		clearSelection();
		selectAll(objs);
		d_domain.resumeUpdates();
	}

	/** The selected objects (without the members of selected objects). */
	public Set<?> getSelection() {
		// A copy, so callers cannot change the selection through it.
		return new LinkedIdentityHashSet<>(d_selection);
	}

	/** Whether the object, or one of its parents, is selected. */
	public boolean isSelected(Object obj) {
		// An object also counts as selected when any ancestor is, found by walking getParent up to
		// null.
		if (d_selection.contains(obj)) return true;
		if (obj instanceof IPyroObject)
			for (IPyroObject p = ((IPyroObject)obj).getParent(); p != null; p = p.getParent())
				if (d_selection.contains(p)) return true;
		return false;
	}

	public boolean isEmpty() {
		return d_selection.isEmpty();
	}

	/** The number of selected objects of a type. */
	public int getNum(Class<?> type) {
		// Counts only directly selected objects, not members of selected objects.
		int n = 0;
		for (Object o : d_selection)
			if (type.isInstance(o)) n++;
		return n;
	}

	/**
	 * The selected objects of the type; with further types given, only those that are also of one
	 * of them.
	 */
	@SafeVarargs
	public final <T> Selected<T> getSelected(Class<T> type, Class<?>... only) {
		// With no further types, every selected object of the type passes.
		return getSelected(type, o -> only.length == 0 || Arrays.stream(only).anyMatch(c -> c.isInstance(o)));
	}

	/** The selected objects of the type that pass the filter. */
	public <T> Selected<T> getSelected(Class<T> type, Predicate<? super T> filter) {
		Set<T> result = new LinkedIdentityHashSet<>();
		for (Object o : d_selection)
			if (type.isInstance(o) && filter.test(type.cast(o))) result.add(type.cast(o));
		return new Selected<>(result, result.size() == d_selection.size());
	}

	/** The selected objects of the type and the members of the type of selected objects. */
	public <T> Collection<T> flatten(Class<T> type) {
		// Also yields members of selected objects, unlike getSelected.
		return Hierarchy.flatten(d_selection, type);
	}

	public <T> Collection<T> flatten(Class<T> type, Predicate<? super T> filter) {
		return Hierarchy.flatten(d_selection, type, filter);
	}
}

package eltabex.domain.dependencies;

import java.util.Collection;
import java.util.Set;

import eltabex.domain.IPyroObject;

import melvotra.util.Task;

/**
 * An object that lists the model objects it references, and replaces or updates those
 * references through undoable tasks.
 */
public interface IDirectDependent {
	/** Adds the referenced objects, with how they are held, to the list. */
	public void takeDepSnapshot(DepList deps);

	/** Removes from objs the objects that may not replace old. */
	public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs);

	/** The task that replaces the reference to old by replacement (null clears it). */
	public Task taskReplaceDep(IPyroObject old, IPyroObject replacement);

	/** The task that updates this object after a referenced object changed. */
	public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes);
}

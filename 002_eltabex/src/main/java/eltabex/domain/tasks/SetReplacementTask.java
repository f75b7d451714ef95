/*
 * Swaps one member of an owner's set for another as an undoable step, firing the owner's change
 * event after run and after undo.
 */
package eltabex.domain.tasks;

import java.util.Set;

import eltabex.domain.IPyroObject;

import melvotra.util.AUndoableTask;

/**
 * Replaces a member of an object's set by another (a null replacement removes it).
 */
public class SetReplacementTask<T> extends AUndoableTask {
	private final IPyroObject d_owner;
	private final Set<T> d_set;
	private final T d_old;
	private final T d_replacement;
	private boolean d_hadReplacement;

	public SetReplacementTask(IPyroObject owner, Set<T> set, T old, T replacement) {
		d_owner = owner;
		d_set = set;
		d_old = old;
		d_replacement = replacement;
	}

	@Override
	public void run() {
		d_set.remove(d_old);
		// True when run added nothing (the replacement is null or was already present), so undo
		// leaves the replacement in the set.
		d_hadReplacement = d_replacement == null || !d_set.add(d_replacement);
		d_owner.changedEvt();
	}

	@Override
	public void undo() {
		if (!d_hadReplacement) d_set.remove(d_replacement);
		d_set.add(d_old);
		d_owner.changedEvt();
	}
}

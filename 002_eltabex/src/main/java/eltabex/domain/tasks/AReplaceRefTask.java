package eltabex.domain.tasks;

import melvotra.util.AUndoableTask;

/**
 * Replaces one reference of an object: run sets the replacement, undo the old value back.
 */
public abstract class AReplaceRefTask<T> extends AUndoableTask {
	private final Object d_old;
	private final Object d_replacement;

	public AReplaceRefTask(Object old, Object replacement) {
		d_old = old;
		d_replacement = replacement;
	}

	/** Sets the reference. */
	protected abstract void set(T obj);

	/**
	 * The cast is unchecked. A value that is not a T fails only where the override of set uses it.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void run() {
		set((T)d_replacement);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void undo() {
		set((T)d_old);
	}
}

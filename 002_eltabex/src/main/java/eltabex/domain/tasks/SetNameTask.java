/*
 * Renames one object, and can be undone.
 */
package eltabex.domain.tasks;

import eltabex.domain.INamed;

import melvotra.util.AUndoableTask;

/**
 * Renames an object.
 */
public class SetNameTask extends AUndoableTask {
	private final INamed d_obj;
	private final String d_newName;
	private final String d_oldName;

	public SetNameTask(INamed obj, String newName) {
		d_obj = obj;
		d_newName = newName;
		// The old name is read when the task is constructed, so undo restores the name the object
		// had when the task was created.
		d_oldName = obj.getName();
	}

	@Override
	public void run() {
		d_obj.setName(d_newName);
	}

	@Override
	public void undo() {
		d_obj.setName(d_oldName);
	}
}

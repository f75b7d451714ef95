package eltabex.domain.tasks;

import eltabex.domain.NamedPyroObject;

import melvotra.util.AUndoableTask;

/**
 * Sets whether objects are written to the FDS file even when nothing references them; undo gives
 * each back its own setting.
 */
public class SetForceWriteTask extends AUndoableTask {
	private final boolean d_forceWrite;
	private final NamedPyroObject[] d_objs;
	private final boolean[] d_old;

	public SetForceWriteTask(boolean forceWrite, NamedPyroObject... objs) {
		d_forceWrite = forceWrite;
		// The array is cloned, so later changes to the caller's array do not change which objects
		// are affected.
		d_objs = objs.clone();
		d_old = new boolean[objs.length];
	}

	@Override
	public void run() {
		for (int m = 0; m < d_objs.length; m++) {
			// Each setting is read before it is set, so undo restores each object's own value.
			d_old[m] = d_objs[m].isForceWrite();
			d_objs[m].setForceWrite(d_forceWrite);
		}
	}

	@Override
	public void undo() {
		for (int m = 0; m < d_objs.length; m++)
			d_objs[m].setForceWrite(d_old[m]);
	}
}

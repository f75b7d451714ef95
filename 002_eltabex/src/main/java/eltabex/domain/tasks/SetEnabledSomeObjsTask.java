/*
 * Sets one enabled flag on a fixed list of objects. It records each object's previous flag so that
 * undo restores each one separately.
 */
package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;

import melvotra.util.AUndoableTask;

/**
 * Enables or disables objects; undo gives each back its own state.
 */
public class SetEnabledSomeObjsTask extends AUndoableTask {
	private final PyroMod d_domain;
	private final List<IPyroObject> d_objs;
	private final boolean d_enabled;
	private final boolean[] d_old;

	public SetEnabledSomeObjsTask(PyroMod domain, Collection<? extends IPyroObject> objs, boolean enabled) {
		d_domain = domain;
		d_objs = new ArrayList<>(objs);
		d_enabled = enabled;
		// d_old is sized once from the copied list, so its entries stay aligned with d_objs by
		// index.
		d_old = new boolean[d_objs.size()];
	}

	@Override
	public void run() {
		d_domain.pauseUpdates();
		for (int m = 0; m < d_objs.size(); m++) {
			// The previous state is overwritten on every run, so undo after a redo restores the
			// states seen by the latest run.
			d_old[m] = d_objs.get(m).isEnabled();
			d_objs.get(m).setEnabled(d_enabled);
		}
		d_domain.resumeUpdates();
	}

	@Override
	public void undo() {
		d_domain.pauseUpdates();
		for (int m = 0; m < d_objs.size(); m++)
			d_objs.get(m).setEnabled(d_old[m]);
		d_domain.resumeUpdates();
	}
}

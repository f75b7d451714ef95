/*
 * Sets one visibility on a fixed list of geometry sources as an undoable step; run records each
 * object's prior visibility by position, so undo restores a mixed state exactly.
 */
package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import eltabex.PyroMod;
import eltabex.domain.IPyroGeomSrc;

import melvotra.util.AUndoableTask;

/**
 * Shows or hides objects; undo gives each back its own visibility.
 */
public class ShowSomeGeomTask extends AUndoableTask {
	private final PyroMod d_domain;
	private final List<IPyroGeomSrc> d_objs;
	private final boolean d_visible;
	private boolean[] d_old;

	public ShowSomeGeomTask(PyroMod domain, Collection<? extends IPyroGeomSrc> objs, boolean visible) {
		d_domain = domain;
		// A private copy keeps positions aligned with d_old.
		d_objs = new ArrayList<>(objs);
		d_visible = visible;
	}

	@Override
	public void run() {
		// Both loops run between pauseUpdates and resumeUpdates on the model.
		d_domain.pauseUpdates();
		d_old = new boolean[d_objs.size()];
		for (int m = 0; m < d_objs.size(); m++) {
			d_old[m] = d_objs.get(m).isVisible();
			d_objs.get(m).setVisible(d_visible);
		}
		d_domain.resumeUpdates();
	}

	@Override
	public void undo() {
		d_domain.pauseUpdates();
		for (int m = 0; m < d_objs.size(); m++)
			d_objs.get(m).setVisible(d_old[m]);
		d_domain.resumeUpdates();
	}
}

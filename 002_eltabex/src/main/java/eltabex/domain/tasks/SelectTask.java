/*
 * Runs its subtasks and then selects the given objects, with model updates paused while it does
 * so; undo reverses both steps.
 */
package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import eltabex.PyroMod;

import melvotra.util.CompositeTask;

/**
 * Runs its tasks, then selects the given objects; undo puts back the selection from before.
 */
public class SelectTask extends CompositeTask<PyroMod> {
	private final List<Object> d_objs;
	private List<Object> d_oldSel = null;

	public SelectTask(PyroMod domain, Collection<?> objs) {
		super(domain);
		d_objs = new ArrayList<>(objs);
	}

	public SelectTask(PyroMod domain, Object... objs) {
		this(domain, Arrays.asList(objs));
	}

	@Override
	public void run() {
		PyroMod domain = getMediator();
		domain.pauseUpdates();
		// The old selection is captured only on the first run, so a redo after an undo still
		// restores the selection from before the first run.
		if (d_oldSel == null)
			d_oldSel = new ArrayList<>(domain.getSelectionModel().getSelection());
		super.run();
		domain.getSelectionModel().setSelection(d_objs);
		domain.resumeUpdates();
	}

	@Override
	public void undo() {
		PyroMod domain = getMediator();
		domain.pauseUpdates();
		super.undo();
		// The subtasks are undone first, and then the earlier selection is restored.
		domain.getSelectionModel().setSelection(d_oldSel);
		domain.resumeUpdates();
	}
}

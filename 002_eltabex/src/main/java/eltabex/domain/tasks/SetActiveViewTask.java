/*
 * Makes a view the active one in the model, and can be undone.
 */
package eltabex.domain.tasks;

import eltabex.PyroMod;
import eltabex.domain.view.View;

import melvotra.util.AUndoableTask;

/**
 * Makes a view the active one.
 */
public class SetActiveViewTask extends AUndoableTask {
	private final PyroMod d_domain;
	private final View d_view;
	private View d_oldView;

	public SetActiveViewTask(PyroMod domain, View view) {
		d_domain = domain;
		d_view = view;
	}

	@Override
	public void run() {
		// The previous view is read on each run, so undo goes back to the view that was active
		// just before the latest run.
		d_oldView = d_domain.getViews().getActiveView();
		d_domain.getViews().setActiveView(d_view);
	}

	@Override
	public void undo() {
		d_domain.getViews().setActiveView(d_oldView);
	}
}

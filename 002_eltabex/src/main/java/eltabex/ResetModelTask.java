package eltabex;

import melvotra.util.ATask;

/**
 * Replaces the model by a new one with the default content ("New Model"); it cannot be undone.
 */
public class ResetModelTask extends ATask {
	private final PyroMod d_mod;

	public ResetModelTask(PyroMod mod) {
		// The class cannot be undone, and undo throws.
		super(false);
		d_mod = mod;
	}

	@Override
	public void run() {
		d_mod.resetModel(true);
		// Default floors are added after the reset, so they belong to the new model.
		d_mod.getFloorManager().addDefaults();
	}

	@Override
	public void undo() {
		throw new UnsupportedOperationException();
	}
}

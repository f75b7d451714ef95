package eltabex.gui.tasks;

import eltabex.PyroMod;
import eltabex.domain.SimParams;
import eltabex.domain.rasterization.RasterizationOptions;
import eltabex.gui.SimulationPropertiesDlg;
import melvotra.util.AUndoableTask;

/**
 * Applies the simulation properties dialog to the model, undoably: the first
 * run saves the dialog into the model's parameters; undo and redo swap whole
 * copies of the parameters (and the rasterization options the dialog also sets).
 */
public class SimulationTask extends AUndoableTask {
    private final PyroMod d_mediator;
    private final SimulationPropertiesDlg d_dlg;
    private SimParams d_old, d_new;
    private RasterizationOptions d_oldRast, d_newRast;

    public SimulationTask(PyroMod mediator, SimulationPropertiesDlg dlg) {
        d_mediator = mediator;
        d_dlg = dlg;
    }

    @Override
    public void run() {
        // d_new is null only on the first run. That run snapshots the parameters on both sides of
        // saveData; every later run is a redo.
        if (d_new == null) {
            d_old = (SimParams) d_mediator.getSimParams().clone();
            d_oldRast = d_mediator.getRastOptions();
            d_dlg.saveData();
            d_new = (SimParams) d_mediator.getSimParams().clone();
            d_newRast = d_mediator.getRastOptions();
        } else {
            // A fresh clone on each redo and undo, so later edits of the live parameters leave the
            // stored snapshots unchanged.
            d_mediator.setSimParams((SimParams) d_new.clone());
            d_mediator.setRastProps(d_newRast);
        }
    }

    @Override
    public void undo() {
        d_mediator.setSimParams((SimParams) d_old.clone());
        d_mediator.setRastProps(d_oldRast);
    }
}

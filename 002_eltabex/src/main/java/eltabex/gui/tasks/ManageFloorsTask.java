package eltabex.gui.tasks;

import java.util.ArrayList;
import java.util.List;

import eltabex.EltaBex;
import eltabex.domain.Floor;
import eltabex.domain.FloorManager;
import eltabex.gui.ManageFloorsDlg;
import melvotra.util.AUndoableTask;

/**
 * Applies the floors dialog to the model, undoably: the first run saves the
 * dialog's table into the floor manager; undo and redo put back the floor
 * list (copies of the floors, so later edits do not leak into the history).
 */
public class ManageFloorsTask extends AUndoableTask {
    private final ManageFloorsDlg d_dlg;
    private List<Floor> d_before, d_after;
    private FloorManager d_mgr;

    public ManageFloorsTask(ManageFloorsDlg dlg) {
        d_dlg = dlg;
    }

    private static List<Floor> copy(FloorManager mgr) {
        List<Floor> floors = new ArrayList<>();
        for (Floor f : mgr.flatten())
            floors.add((Floor) f.clone());
        return floors;
    }

    private void restore(List<Floor> floors) {
        // Updates are paused while the manager is emptied and refilled, so listeners never see the
        // empty list. resumeUpdates must follow on every path.
        d_mgr.getDomain().pauseUpdates();
        // The flattened list is copied because removeAll changes the manager it comes from.
        d_mgr.removeAll(new ArrayList<>(d_mgr.flatten()));
        List<Floor> copies = new ArrayList<>();
        for (Floor f : floors)
            copies.add((Floor) f.clone());
        d_mgr.addAll(copies);
        d_mgr.getDomain().resumeUpdates();
    }

    @Override
    public void run() {
        // d_after is null only on the first run. That run snapshots the floors on both sides of
        // saveValues; every later run is a redo.
        if (d_after == null) {
            d_mgr = EltaBex.getApp().getMediator().getFloorManager();
            d_before = copy(d_mgr);
            d_dlg.saveValues();
            d_after = copy(d_mgr);
        } else {
            restore(d_after);
        }
    }

    @Override
    public void undo() {
        restore(d_before);
    }
}

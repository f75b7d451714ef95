/*
 * Shows the simulation parameter dialog, created on the first run and reused, and when it is
 * confirmed with changes stores them into md.simParams under the write lock. Change events are
 * then sent while updates are paused: SIM_PARAMS_CHANGED after every store, MESH_CHANGED only when
 * mesh-related settings changed.
 */
package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.SimParams;
import merlin.gui.EditSimParamsDlg;

import melvotra.units.UnitDouble;

/**
 * Edits simulation parameters
 *
 */
public class EditSimParams extends AMerlinOp {
    public static final UIHook UI_HOOK = new UIHook(
            new EditSimParams(),
            Intl.intl("Simulation &Parameters...,-,Edit Simulation Parameters")
    );

    private EditSimParamsDlg d_dlg = null;

    @Override
    public void run(MerlinApp app, MerlinData md) {
        if (d_dlg == null) {
            d_dlg = new EditSimParamsDlg(app.getMainFrame());
        }
        SimParams p = md.simParams;
        d_dlg.load(p);
        int ret = d_dlg.doModal();
        if (ret == 1 && d_dlg.isModified()) {
            // Old values are saved before store overwrites them, so the comparisons below can tell
            // what changed.
            boolean oldMaxEdgeFlag = p.maxEdgeLengthFlag;
            UnitDouble oldMaxEdgeLen = p.maxEdgeLength;
            double oldMinAngle = p.minAngle;

            md.beginWrite();
            d_dlg.store(p);
            md.endWrite();

            // Both events are sent between pauseUpdates and resumeUpdates.
            md.pauseUpdates();

            // UI updates
            md.getEvents().changed(md, new Object[] { MerlinData.SIM_PARAMS_CHANGED });

            boolean meFlagChanged = p.maxEdgeLengthFlag != oldMaxEdgeFlag;

            // UnitDouble is compared with equals rather than by reference.
            boolean meLenChanged = !p.maxEdgeLength.equals(oldMaxEdgeLen);

            boolean meAngleChanged = p.minAngle != oldMinAngle;

            // A toggled flag fires MESH_CHANGED either way; with the flag still true, a length
            // change or a minAngle change from 20 to 25 fires it; with the flag still false,
            // length and angle changes do not.
            if (meFlagChanged ||
                    p.maxEdgeLengthFlag && (meLenChanged || meAngleChanged))
            {
                md.getEvents().changed(md, new Object[] { MerlinData.MESH_CHANGED });
            }

            md.resumeUpdates();
        }
    }
}

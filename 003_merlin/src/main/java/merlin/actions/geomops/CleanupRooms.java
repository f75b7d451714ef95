/*
 * Cleans up the selected rooms whose modifications are allowed by remodelling each one to drop
 * extra vertices, then reports how many vertices went away. The work has two phases: under a read
 * lock each room's model is passed through room.cleanup and any changed result is collected, then
 * under a write lock every collected room gets a restore undo entry and its new geometry as one
 * undo step. A cancellable progress monitor wraps both phases, and cancelling skips both the write
 * and the message.
 */
package merlin.actions.geomops;

import java.util.Map;
import java.util.Set;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import melvotra.util.CancelledException;
import merlin.actions.SelectionObserver;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressModelGeom;
import merlin.data.egress.geom.EgressRoom;

import melvotra.geometry.nmt.Model;
import melvotra.gui.guiProgressMonitor;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.TaskProgress;
import melvotra.util.theUtil;

/** Scans through selected rooms, and remodels them, trying to remove extra vertices */
public class CleanupRooms extends AMerlinOp implements IEventObserver {

    public static final UIHook UI_HOOK = new UIHook(new CleanupRooms(),
            Intl.intl("Remove extra vertices...,-,Remove extra vertices on unused edges."));


    public CleanupRooms() {
        // Registering for room selection changes and calling update(null) right away sets the
        // enabled state before the first selection event arrives.
        SelectionObserver.add(this, EgressRoom.class);
        update(null);
    }


    /**
     * Rooms whose getModificationsAllowed is false are filtered out here, so they are never
     * remodelled.
     */
    protected Set<EgressRoom> getValidRooms(final MerlinData md) {
        return theUtil.filter(
                md.selection.getDeepSelected(EgressRoom.class),
                EgressRoom::getModificationsAllowed);
    }


    @Override
    public void update(Events events) {
        setEnabled(MerlinApp.getApp().getData().selection.isExclusive(EgressRoom.class));
    }


    @Override
    public void run(MerlinApp app, MerlinData md) {
        final TaskProgress progress = new TaskProgress();
        final guiProgressMonitor pm = new guiProgressMonitor(app.getMainFrame(), Intl.intl("Removing Extra Vertices"), true, progress);
        pm.begin();

        try {
            // iterate over selected geometry, and generate the cleaned up rooms
            final Map<EgressRoom, Model> newRoomGeom = new LinkedIdentityHashMap<>();
            int vertsRemoved = 0;

            md.beginRead();
            try {
                final Set<EgressRoom> rooms = getValidRooms(md);
                for (final EgressRoom room : rooms) {
                    checkCancelled(progress);
                    final Model model = room.getModel();
                    final Model newModel = room.cleanup(model);
                    // This is a reference comparison: when cleanup hands back the same Model the
                    // room is unchanged and is not queued for writing.
                    if (newModel != model) {
                        // Only net decreases are counted: a room going from 12 to 9 vertices adds
                        // 3, while a changed model with as many or more vertices adds nothing but
                        // is still applied.
                        if (newModel.getVerts().size() < model.getVerts().size()) vertsRemoved += model.getVerts().size() - newModel.getVerts().size();
                        newRoomGeom.put(room, newModel);
                    }
                }
            } finally {
                md.endRead();
            } //end of md.beginRead()

            // A cancel between the read and write phases leaves the document untouched.
            checkCancelled(progress);
            if (!newRoomGeom.isEmpty()) {
                // apply the findings
                md.beginWrite();
                try {
                    Undo.begin(Intl.intl("Remove Extra Vertices"));

                    for (final Map.Entry<EgressRoom, Model> entry : newRoomGeom.entrySet()) {
                        final EgressRoom room = entry.getKey();
                        final Model newModel = entry.getValue();

                        // The restore entry is recorded before setGeom so undo brings back the
                        // previous geometry.
                        Undo.insertUndoEntry_restore(md, room);
                        room.setGeom(new EgressModelGeom(newModel));
                    }

                    Undo.end(md);
                } finally {
                    md.endWrite();
                }
            }


            final int removed = vertsRemoved;
            // The count is copied to a final local for the lambda, and the message is queued only
            // after the write lock is released; it appears even when zero vertices were removed.
            md.uiLater(() -> JOptionPane.showMessageDialog(app.getActiveFrame(),
                    String.format(Intl.intl("Vertices removed: %d"), removed),
                    Intl.intl("Removed Vertices"), JOptionPane.INFORMATION_MESSAGE));

        } catch (final CancelledException e) {
            //nothing worth mentioning
            return;

        } finally {
            // The monitor is ended on normal completion, on cancel and on any exception.
            pm.end();
        }
    }

}

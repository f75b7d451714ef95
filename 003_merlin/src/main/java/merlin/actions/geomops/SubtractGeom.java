/*
 * Subtracts every other deep-selected room from the first one in the selection, after asking
 * whether the subtracted rooms should also be taken out of their parents. Cancelling the dialog or
 * closing it aborts the action. All edits happen under one write lock and one undo step: restore
 * entries are recorded for the target, it is subtracted, it is queued for cleanup if changed, the
 * subtracted rooms are optionally removed, and EgressRoom.cleanup runs last.
 */
package merlin.actions.geomops;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.SelectionObserver;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;

import melvotra.util.Events;
import melvotra.util.IEventObserver;

public class SubtractGeom extends AMerlinOp implements IEventObserver {

    public static final UIHook UI_HOOK = new UIHook(new SubtractGeom(),
            Intl.intl("&Subtract,T,Subtract the Selected Rooms...,Subtract the last selected rooms from the first in the selection."));


    public SubtractGeom() {
        SelectionObserver.add(this, EgressRoom.class);
        update(null);
    }


    @Override
    public void update(Events events) {
        final MerlinData md = MerlinApp.getApp().getData();
        final Set<EgressRoom> rooms = md.selection.getDeepSelected(EgressRoom.class);
        // At least two rooms are required, one to subtract from and one to subtract.
        setEnabled(rooms.size() >= 2);
    }


    @Override
    public void run(MerlinApp app, MerlinData md) {
        final Set<EgressRoom> subtractFrom = md.selection.getDeepSelected(EgressRoom.class);
        if (subtractFrom.size() < 2) {
            return;
        }

        final int selOption = JOptionPane.showConfirmDialog(app.getMainFrame(),
                Intl.intl("Would you like to delete the subtracted rooms?"),
                Intl.intl("Delete subtracted rooms?"), JOptionPane.YES_NO_CANCEL_OPTION);
        // Closing the dialog returns neither YES nor NO, so it is treated like cancel.
        if (selOption != JOptionPane.YES_OPTION && selOption != JOptionPane.NO_OPTION) {
            return;
        }
        final boolean deleteSubtracted = (selOption == JOptionPane.YES_OPTION);

        // the first selected room is the one the others are subtracted from
        final EgressRoom first = subtractFrom.iterator().next();
        subtractFrom.remove(first);

        // Wrapping the first room in a list lets subtract handle a collection of targets.
        subtract(md, Arrays.asList(first), subtractFrom, deleteSubtracted);
    }


    private void subtract(final MerlinData md, final Collection<EgressRoom> subtractFrom, final Set<EgressRoom> toSubtract, final boolean deleteSubtracted) {
        // Targets are removed from the rooms to subtract, so a room is never subtracted from
        // itself.
        toSubtract.removeAll(subtractFrom);

        if (toSubtract.isEmpty()) {
            return;
        }

        //there's something to do -- write access time
        md.beginWrite();
        try {
            Undo.begin(Intl.intl("Subtract"));

            final List<EgressRoom> toClean = new ArrayList<>();

            //do the subtraction
            for (final EgressRoom subtract : subtractFrom) {
                // A locked target is skipped entirely, with no undo entry.
                if (!subtract.getModificationsAllowed()) {
                    continue;
                }

                // record the room's state before subtracting, for undo
                final Object momento = subtract.getRestoreObj();
                // The restore entry is taken before any sub call, so it is recorded even if
                // nothing changes.
                Undo.insertUndoEntry_restore(md, subtract, momento, false);

                boolean modified = false;
                for (EgressRoom toSub : toSubtract) {
                    // The |= runs every subtraction: if the first sub returns true and the second
                    // false, modified stays true.
                    modified |= subtract.sub(toSub);
                }
                if (modified) toClean.add(subtract);
            }

            // remove the subtracted rooms from their parents
            if (deleteSubtracted) {
                // The add entry is recorded before the rooms leave their parents, so undo can put
                // them back.
                Undo.insertUndoEntry_add(md, toSubtract);

                for (final EgressRoom toSub : toSubtract) {
                    final Composite<?> parent = (Composite<?>)md.hierarchy.getParent(toSub);
                    parent.remove(toSub);
                }
            }

            //clean up any rooms that should be cleaned
            EgressRoom.cleanup(md, toClean);

            Undo.end(md);
        } finally {
            md.endWrite();
        }
    }

}

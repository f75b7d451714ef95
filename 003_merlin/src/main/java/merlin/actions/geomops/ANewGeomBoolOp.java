package merlin.actions.geomops;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.Delete;
import merlin.actions.SelectionObserver;
import merlin.actions.Undo;
import merlin.builders.NewCompUtil;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;

import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.LinkedIdentityHashSet;

/** Base class for boolean ops that *take* #2 nodes and return a completely 
 * new set of nodes to add, and the nodes to remove. */
public abstract class ANewGeomBoolOp extends AMerlinOp implements IEventObserver {

    /**
     * Registers for selection changes of occupiable geometry, then computes the initial enabled
     * state at once, since no selection event has fired yet.
     */
    public ANewGeomBoolOp() {
        SelectionObserver.add(this, IEgressOccupiable.class);
        update(null);
    }


    @Override
    public void update(Events events) {
        final MerlinData md = MerlinApp.getApp().getData();
        final Set<? extends IEgressOccupiable> selGeom = md.selection.getDeepSelected(IEgressOccupiable.class);
        // A boolean op needs at least two inputs; with zero or one selected the action stays
        // disabled.
        setEnabled(selGeom.size() >= 2);
    }


    @Override
    public void run(MerlinApp app, final MerlinData md) {
        final Set<? extends IEgressOccupiable> selGeom = md.selection.getDeepSelected(IEgressOccupiable.class);
        // Re-checks the selection, because it may have changed between the last update and this
        // run.
        if (selGeom.size() < 2) return;     //early exit

        // stairs and ramps become rooms, so ask first
        if (!md.selection.isDeepEmpty(EgressCorridor.class)) {
            final String msg = Intl.intl("Merged stairs and ramps will be converted to rooms.\nWould you like to continue?");
            final int option = JOptionPane.showConfirmDialog(app.getActiveFrame(), msg,
                    Intl.intl("Convert Stairs and Ramps?"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            // Closing the dialog or choosing No both cancel, so nothing is converted without an
            // explicit Yes.
            if (option != JOptionPane.YES_OPTION) return;
        }

        // Identity-based linked sets keep insertion order and treat distinct nodes as distinct
        // even if they compare equal.
        final Set<IEgressComp> toAdd = new LinkedIdentityHashSet<>();
        final Set<IEgressOccupiable> toRemove = new LinkedIdentityHashSet<>();
        final List<EgressRoom> toClean = new ArrayList<>();

        // performOp fills the three collections; nothing touches the document until it reports a
        // change.
        final boolean modified = performOp(selGeom, toAdd, toRemove, toClean::add);
        if (!modified) return;  //early exit


        // apply the updates
        md.beginWrite();
        try {
            Undo.begin(getOpName());
            // The undo entry records the removed nodes before they are detached, so undo can put
            // them back.
            Undo.insertUndoEntry_add(md, toRemove);

            // remove the old nodes from their parents
            for (final IEgressOccupiable geom : toRemove) {
                // Each removed node is assumed to have a Composite parent; a node without one
                // would fail here.
                final Composite<?> parent = (Composite<?>)md.hierarchy.getParent(geom);
                parent.remove(geom);
            }

            Delete.deleteAll(md, toRemove);

            // New nodes are added only after the old ones are gone, so merged results replace
            // their sources rather than sitting beside them.
            NewCompUtil.addEgressComps(md, true, toAdd);

            //clean up any rooms that should be cleaned
            EgressRoom.cleanup(md, toClean);

            Undo.end(md);
        } finally {
            // The write lock is released even if any step throws, though Undo.end is then skipped.
            md.endWrite();
        }
    }


    /** The name of the operation implemented by the derived class */
    protected abstract String getOpName();


    /** Performs the operation.
     * @param selGeom The nodes that were selected.
     * @param resultToAdd A collection where the results of the operation should be placed.  These will be added to the document.
     * @param resultToRemove A collection where nodes that should be removed should be placed.  Typically, this is the entire
     * set of selection geometry.
     * @param toClean Receives the rooms that should be cleaned up afterwards.
     * @return True if the resultToAdd node list should be applied to the doc, false if no modifications (or some error) occurred.
     */
    protected abstract boolean performOp(Set<? extends IEgressOccupiable> selGeom, Collection<IEgressComp> resultToAdd,
            Collection<IEgressOccupiable> resultToRemove, Consumer<EgressRoom> toClean);
}

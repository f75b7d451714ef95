package merlin.actions.geomops;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.Delete;
import merlin.actions.SelectionObserver;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.RoomUtil;

import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.LinkedIdentityHashMap;

/** Separates all disjoint rooms into their own components */
public class SeparateGeom extends AMerlinOp implements IEventObserver {

    public static final UIHook UI_HOOK = new UIHook(new SeparateGeom(),
            Intl.intl("Sepa&rate,P,Separate the selected rooms,Separate disjoint rooms from one another."));


    /**
     * Registers for room selection changes and sets the initial enabled state right away.
     */
    public SeparateGeom() {
        SelectionObserver.add(this, EgressRoom.class);
        update(null);
    }


    @Override
    public void update(Events events) {
        final MerlinData md = MerlinApp.getApp().getData();
        // Enabled whenever at least one room is deep-selected, since even one room may hold
        // disjoint parts.
        setEnabled(!md.selection.isDeepEmpty(EgressRoom.class));
    }


    @Override
    public void run(final MerlinApp app, final MerlinData md) {
        final Set<EgressRoom> sel = md.selection.getDeepSelected(EgressRoom.class);
        if (sel.isEmpty()) {
            return;
        }

        app.beginWaitCursor();
        try {
            md.beginWrite();
            try {
                final List<EgressRoom> toClean = new ArrayList<>();
                // The selection consumer is left empty, so the original selection is not replaced
                // by the new parts.
                separate(md, sel, toClean::add, (key, child) -> {
                });
                // new rooms aren't selected

                EgressRoom.cleanup(md, toClean);
            } finally {
                md.endWrite();
            }
        } finally {
            app.endWaitCursor();
        }
    }


    /**
     * Separates each room in 'rooms' into component areas -- See
     * EgressRoom.separate. If the geometry was separated, then the old
     * geometry is replaced by the separated components. Once this operation is
     * completed, there may be rooms in the original collection 'rooms' that
     * BECOME ZOMBIES and shouldn't be used.
     * <p>
     * This operation should be wrapped in a write block
     *
     * @param md The document containing the rooms. This must be wrapped in a
     * write block
     * @param rooms This collection of rooms will be split into different
     * sections.
     * @param toClean Rooms that need to be cleaned will be passed to this call
     * (new rooms only).
     * @return A map from input geometry to output generated from Separation. It
     * is possible for the input geometry to be returned unchanged (if it
     * couldn't be separated).
     */
    public static Map<EgressRoom, List<EgressRoom>> separate(
            final MerlinData md, final Collection<EgressRoom> rooms, final Consumer<? super EgressRoom> toClean) {
        // Delegates with an empty toSelect consumer for callers that do not need the
        // parent-to-part pairing.
        return separate(md, rooms, toClean, (parent, child) -> {
        });
    }


    /**
     * Separates each room in 'rooms' into component areas -- See
     * EgressRoom.separate. If the geometry was separated, then the old
     * geometry is replaced by the separated components. Once this operation is
     * completed, there may be rooms in the original collection 'rooms' that
     * BECOME ZOMBIES and shouldn't be used.
     * <p>
     * This operation should be wrapped in a write block
     *
     * @param md The document containing 'rooms'
     * @param rooms This collection of rooms will be split into different
     * sections.
     * @param toClean Rooms that need to be cleaned will be passed to this call
     * (new rooms only).
     * @param toSelect Any new rooms that should be selected in favor of their
     * parent should be passed to this consumer, along with their parent (new
     * rooms only).
     * @return A map from input geometry to output generated from Separation. It
     * is possible for the input geometry to be returned unchanged (if it
     * couldn't be separated).
     */
    public static Map<EgressRoom, List<EgressRoom>> separate(final MerlinData md,
            final Collection<EgressRoom> rooms, final Consumer<? super EgressRoom> toClean,
            final BiConsumer<? super EgressRoom, ? super EgressRoom> toSelect) {
        // Undo is opened inside the caller's write block; the caller must hold the write lock.
        Undo.begin(Intl.intl("Separate"));
        final Map<EgressRoom, List<EgressRoom>> result = new LinkedIdentityHashMap<>();
        boolean modified = false;

        for (final EgressRoom geom : rooms) {
            // Locked rooms are skipped and never appear in the result map.
            if (!geom.getModificationsAllowed()) {
                continue;
            }

            final List<EgressRoom> comps = geom.separate();
            // Every modifiable room is recorded, even when separate() returns a single part and
            // nothing is replaced.
            result.put(geom, comps);

            // One part means the room was already connected; only two or more parts replace the
            // original.
            if (comps.size() > 1) {
                //Separation successful, replace rooms
                RoomUtil.assignSeparatedProps(comps, md.roomNameGen);

                final Composite<?> parent = (Composite<?>)md.hierarchy.getParent(geom);
                // A delete entry is recorded because adding the parts moves them from their
                // current parent; undo then removes them again.
                Undo.insertUndoEntry_delete(md, parent, comps); //Hack -- we insert a delete entry because the 'add' automatically removes the children from their original parent
                parent.addAll(comps);
                modified = true;

                // Only the new parts go to toClean, never the original room.
                comps.forEach(toClean);
                for (final EgressRoom comp : comps) {
                    toSelect.accept(geom, comp);
                }
            }
        }

        //get initial rooms that should be removed
        final Set<EgressRoom> toDelete = result.entrySet().stream()
                .filter(e -> e.getValue().size() > 1)
                .map(e -> e.getKey())
                .collect(Collectors.toSet());
        if (!toDelete.isEmpty()) {
            Delete.deleteAll(md, toDelete);
        }

        // Passing the modified flag lets Undo.end handle the case where no room was separated.
        Undo.end(md, modified);
        return result;
    }

}

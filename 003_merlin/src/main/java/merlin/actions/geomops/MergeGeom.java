package merlin.actions.geomops;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.function.Consumer;

import merlin.Intl;
import merlin.actions.ConvertToRoom;
import merlin.actions.ConvertToRoom.ConvertedRoom;
import merlin.actions.UIHook;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.Geometry;

import melvotra.util.LinkedIdentityHashSet;

/** Merges all selected rooms into one.  This doesn't need to create anything -- it just removes all selected rooms and takes their
 * union, applying it to the 'biggest' region (if possible).
 */
public class MergeGeom extends ANewGeomBoolOp {

    public static final UIHook UI_HOOK = new UIHook(new MergeGeom(),
            Intl.intl("&Merge,M,Merge Selected Rooms,Merge the selected, touching rooms into one."));


    public MergeGeom() {
    }


    @Override
    protected String getOpName() {
        return Intl.intl("Merge");
    }


    @Override
    protected boolean performOp(final Set<? extends IEgressOccupiable> selGeom, final Collection<IEgressComp> resultToAdd,
            final Collection<IEgressOccupiable> resultToRemove, final Consumer<EgressRoom> toClean) {
        // first pass, convert the selected geometry to rooms
        final Set<ConvertedRoom> open = new LinkedIdentityHashSet<>();
        // Stairs and ramps are converted as well; inputs that cannot be converted come back null
        // and are skipped.
        for (final IEgressOccupiable room : selGeom) {
            final ConvertedRoom cr = ConvertToRoom.convertToRoom(room, true, selGeom);
            if (cr != null) {
                open.add(cr);
            }
        }

        // Merging needs at least two convertible rooms; otherwise the document is left untouched.
        if (open.size() <= 1) {
            return false;
        }

        //try to merge all the rooms into larger rooms
        boolean overallModified = false;
        while (!open.isEmpty()) {
            // Takes any remaining room as a seed and grows it by absorbing every room it can union
            // with.
            final ConvertedRoom mergeRoom = open.iterator().next();
            open.remove(mergeRoom);
            final Set<ConvertedRoom> merged = new LinkedIdentityHashSet<>();
            merged.add(mergeRoom);

            boolean modified = true;
            // Repeats the pass until nothing joins, because a room that failed earlier may touch
            // the grown seed later. For example, A touches C only through B, which is absorbed
            // after C was tried.
            while (modified) {
                modified = false;
                final Iterator<ConvertedRoom> mergeIt = open.iterator();
                while (mergeIt.hasNext()) {
                    final ConvertedRoom nextMergeRoom = mergeIt.next();
                    // A seed that forbids modification absorbs nothing and ends up alone, so its
                    // source stays in the document.
                    if (mergeRoom.room.getModificationsAllowed() && mergeRoom.room.add(nextMergeRoom.room)) {
                        //successful union
                        modified = true;
                        mergeIt.remove();
                        merged.add(nextMergeRoom);
                    }
                }
            }

            // A seed that absorbed nothing is dropped; its source is neither removed nor re-added.
            if (merged.size() > 1) {
                //modifications occurred, apply modifications to doc
                overallModified = true;

                // give mergedRoom the 'hints' from the most reasonable geometry that went into it
                applyProps(mergeRoom.room, merged);

                resultToAdd.add(mergeRoom.room);
                toClean.accept(mergeRoom.room);
                for (final ConvertedRoom mergedRoom : merged) {
                    // Every source, including the seed's own, is removed; the converted seed room
                    // replaces them all.
                    resultToRemove.add(mergedRoom.source);
                    // Doors produced by converting each source are re-added alongside the merged
                    // room.
                    resultToAdd.addAll(mergedRoom.doors);
                }
            }
        }

        return overallModified;
    }


    /** Applies any reserved attribute values to the new room */
    private static void applyProps(final IEgressOccupiable room, final Collection<ConvertedRoom> merged) {
        final IEgressOccupiable baseGeom = getBaseGeom(merged);

        //ID purposely NOT assigned

        room.setName(baseGeom.getName());
        room.setColor(baseGeom.getColor());
        room.setOpacity(baseGeom.getOpacity());
        room.setVisible(baseGeom.isVisible());
    }


    /**
     * Returns the 'master' geom to use when generating the returned room.
     *
     * @param mergedGeoms These are the geoms that went into the 'room' that is
     * returned.
     * @return the best source of room attributes
     */
    private static IEgressOccupiable getBaseGeom(final Collection<ConvertedRoom> mergedGeoms) {
        IEgressOccupiable largest = null;
        // Starts below any real area so that even a zero-area room can be chosen.
        double maxArea = -Double.MAX_VALUE;
        for (final ConvertedRoom cr : mergedGeoms) {
            // Only EgressRoom sources have an area; converted stairs and ramps are used only if no
            // room is present.
            if (cr.source instanceof EgressRoom) {
                final double area = ((EgressRoom)cr.source).getArea().getValue(Geometry.AREA_UNIT);
                if (area > maxArea) {
                    maxArea = area;
                    largest = cr.source;
                }
            }
        }


        // The first room with the largest area wins ties, in the set's insertion order.
        if (largest != null) return largest;

        //if no areas, just go with the first
        return mergedGeoms.iterator().next().source;
    }

}

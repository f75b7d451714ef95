package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.geom.Util;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.DoorSeek;
import inferno.sim.path.ExitSeek;
import inferno.sim.path.IPathSeek;
import inferno.sim.steering.PathFollow;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

public class GoalUtil
{
    /**
     * Returns true if there are any complications between the two agents, due
     * to their behaviors conflicting with each other
     */
    public static boolean overlap(KB kb,
            OccAgent occ1, ISeekGoalInstance occ1CurrGoal,
            OccAgent occ2, ISeekGoalInstance occ2CurrGoal)
    {
        // See whether either one's seek point lies within the other's goal:
        TriPoint loc1, loc2;

        // Only point goals give a seek point; other goal kinds are never tested for containment.
        loc1 = getLoc(kb, occ1, occ1CurrGoal);
        if (loc1!=null && occ2CurrGoal.contains(kb, occ2, loc1))
            return true;

        loc2 = getLoc(kb, occ2, occ2CurrGoal);
        if (loc2!=null && occ1CurrGoal.contains(kb, occ1, loc2))
            return true;

        // Also see whether they share any destination rooms
        Collection<ANode> rooms1 = occ1CurrGoal.getDestinationRooms();
        Collection<ANode> rooms2 = occ2CurrGoal.getDestinationRooms();
        // Both collections come from getDestinationRooms, which must not return null.
        return Util.containsAny(rooms1, rooms2);
    }

    /**
     * Calculates a set hashCode for a collection meant to represent a
     * set of elements; null safe
     */
    public static int setHashCode(Collection<?> coll)
    {
        if (coll==null)
            return 0;
        // A List with duplicates, for example [a, a, b], hashes like the set {a, b} by AbstractSet
        // summing element hashes over the iterator; duplicates are summed twice, so hashes can
        // differ from a true set.
        return ((coll instanceof Set) ? (Set<?>)coll : new CollSet<>(coll))
                .hashCode();
    }

    /**
     * Returns whether the specified collections, viewed as sets, contain the
     * same elements; null safe
     */
    public static boolean setsEqual(Collection<?> coll1, Collection<?> coll2)
    {
        if (coll1==null)
            return coll2==null;
        else if (coll2==null)
            return false;

        // Only when both are real Sets is their own equals used; otherwise both are wrapped the
        // same way so the comparison stays symmetric.
        if ((coll1 instanceof Set) && (coll2 instanceof Set))
            return coll1.equals(coll2);

        // AbstractSet equals checks size then containment one way, so it is asked both ways:
        // collections with duplicates compare unequal to deduplicated ones of the same elements,
        // and equal sizes with different elements compare unequal in either order.
        return (new CollSet<>(coll1)).equals(new CollSet<>(coll2))
            && (new CollSet<>(coll2)).equals(new CollSet<>(coll1));
    }

    /**
     * Read-only {@link Set} view of the elements in the contained
     * {@link Collection}, which results in an O(1) operation for {@link #size()}
     */
    private static class CollSet<T> extends AbstractSet<T>
    {
        private final Collection<T> d_coll;

        public CollSet(Collection<T> coll)
        {
            this.d_coll = coll;
        }

        @Override
        public Iterator<T> iterator()
        {
            return this.d_coll.iterator();
        }

        /** O(1) */
        @Override
        public int size()
        {
            return this.d_coll.size();
        }
    }

    private static TriPoint getLoc(KB kb, OccAgent occ, ISeekGoalInstance goal)
    {
        if (goal instanceof PointGoal.Instance)
        {
            PointGoal.Instance pg = (PointGoal.Instance)goal;
            return pg.getSeekPoint(kb, occ);
        } else
            return null;
    }

    /**
     * Returns a new {@link IProgressNote} for the specified occ's current
     * progress through their seek goal; {@link IProgressNote#PROGRESSING} if
     * the occ has no path.
     */
    public static IProgressNote getSeekProgress(KB kb, OccAgent occ,
            IProgressNote prevProgress)
    {
        // Find the first door along the path (if any)
        WingedEdge firstDoor = null;

        PathFollow pf = occ.getPathFollow();
        if (pf!=null && pf.getPath()!=null)
        {
            // Scans for the first door or exit along the path; it stays null if the path has
            // neither.
            final int numPts = pf.getPath().getNumPoints(false);
            for (int m = 0; m<numPts; ++m)
            {
                IPathSeek seek = pf.getPath().pointAt(m);
                if (seek instanceof DoorSeek)
                {
                    firstDoor = ((DoorSeek)seek).door;
                    break;
                } else if (seek instanceof ExitSeek)
                {
                    firstDoor = ((ExitSeek)seek).edge;
                    break;
                }
            }

            double remainingDist = occ.getRemainingDistance();
            // An unknown distance is treated as infinitely far rather than passing NaN into the
            // note.
            if (Double.isNaN(remainingDist))
                remainingDist = Double.POSITIVE_INFINITY;

            return new SeekProgressNote(kb, occ, firstDoor, remainingDist,
                    prevProgress);
        } else
            return IProgressNote.PROGRESSING;
    }
}

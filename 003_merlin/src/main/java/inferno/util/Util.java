package inferno.util;

import inferno.sim.OccAgent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.RandomAccess;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import melvotra.geometry.RTree;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.ListMap;
import melvotra.util.ListSet;
import melvotra.util.theTimer;
import melvotra.util.theUtil;

public class Util
{
    public static <T> int binarySearch(List<T> list, T key, Comparator<? super T> c)
    {
        // An empty list gives endIx -1; the loop does not run and the result is -1.
        return binarySearch(list, 0, list.size() - 1, key, c);
    }


    /**
     * Searches the inclusive range [beginIx, endIx] of a list sorted by c. On a miss it returns
     * -(insertion point + 1), as Collections.binarySearch does.
     */
    public static <T> int binarySearch(List<T> list, int beginIx, int endIx, T key, Comparator<? super T> c)
    {
        assert (beginIx >= 0 && endIx < list.size());
        int low = beginIx;
        int high = endIx;

        while (low <= high) {
            // Shifting the sum halves it but can overflow when the indexes are near
            // Integer.MAX_VALUE.
            int mid = (low + high) >> 1;
            T midVal = list.get(mid);
            int cmp = c.compare(midVal, key);
            if (cmp < 0)
                low = mid + 1;
            else if (cmp > 0)
                high = mid - 1;
            else
                return mid; // key found
        }
        return -(low + 1);  // key not found
    }

    public static double calcRTreeRebuildFactor(List<OccAgent> agents)
    {
        return calcRTreeRebuildFactor(agents, 20, new RTree<OccAgent>()); //TODO: Should not be hard coded
    }

    /**
     * Times a full rebuild against removing and reinserting every agent, averaged over the runs.
     * Returns insert time over total update time, clamped to [0, 1].
     */
    public static double calcRTreeRebuildFactor(List<OccAgent> agents, int averagingCount, RTree<OccAgent> occFinder)
    {
        theTimer timer = new theTimer();
        double insertTime = 0, updateTime = 0;
        List<OccAgent> updateAgents = new ArrayList<>(agents);
        OccAgent occ;
        for (int m = 0; m < averagingCount; ++m)
        {
            occFinder.clear();
            timer.reset();
            for (Iterator<OccAgent> iter = agents.iterator(); iter.hasNext();)
            {
                occ = iter.next();
                occFinder.insert(occ.getOcc().getBoundingBox(false), occ);
            }
            insertTime += timer.curr();

            Collections.shuffle(updateAgents);
            timer.reset();
            for (Iterator<OccAgent> iter = updateAgents.iterator(); iter.hasNext();)
            {
                occ = iter.next();
                occFinder.remove(occ);
                occFinder.insert(occ.getOcc().getBoundingBox(false), occ);
            }
            updateTime += timer.curr();
        }
        insertTime /= averagingCount;
        updateTime /= averagingCount;
        // want estimate of R = (t_upt * n_up)/(t_ins * n) where t = avg time per insert/update (includes delete for update)
        // and n_up = number of updates per time step = (count of ids to update)*(expected number of updates per id)
        // = (n*f)*(freq) = n*f (sim time counts time in dt units so freq=1.0)
        // so R = t_upt * f / t_ins (sim time in units of dt)
        double updatePerOcc = updateTime / agents.size();
        // insertTime / (updateTime/n) / n equals insertTime/updateTime. With an empty agent list
        // this gives NaN, which is not clamped.
        double factor = insertTime / updatePerOcc / agents.size();
        if (factor < 0)
            factor = 0;
        else if (factor > 1)
            factor = 1;

        return factor;
    }

    public static void profileRTreeRebuild(List<OccAgent> agents, double updateFactor)
    {
        profileRTreeRebuild(agents, updateFactor, 20, new RTree<OccAgent>()); //TODO: Should not be hard coded
    }

    public static void profileRTreeRebuild(List<OccAgent> agents, double updateFactor, int count, RTree<OccAgent> occFinder)
    {
        theTimer timer = new theTimer();
        OccAgent occ;
        // Truncated: a factor of 0.25 with 10 agents updates 2. The factor must be at most 1, or
        // get() runs past the list.
        int updateCount = (int)(updateFactor * agents.size());
        double insertTime = 0, updateTime = 0;
        List<OccAgent> removeAgents = new ArrayList<>(agents);
        for (int m = 0; m < count; ++m)
        {
            occFinder.clear();
            timer.reset();
            for (Iterator<OccAgent> iter = agents.iterator(); iter.hasNext();)
            {
                occ = iter.next();
                occFinder.insert(occ.getOcc().getBoundingBox(false), occ);
            }
            insertTime += timer.curr();

            Collections.shuffle(removeAgents);
            timer.reset();
            for (int n = 0; n < updateCount; ++n)
            {
                occ = removeAgents.get(n);
                occFinder.remove(occ);
                occFinder.insert(occ.getOcc().getBoundingBox(false), occ);
            }
            updateTime += timer.curr();
        }
        double avgInsert = insertTime / count;
        double avgUpdate = updateTime / (count);
        System.out.printf("avg insert all: %g%n", avgInsert);
        System.out.printf("avg update %d: %g%n", updateCount, avgUpdate);
    }

    /**
     * Sorts items by value, then groups runs whose values lie within max(binFrac*start,
     * minBinSize) of the bin's first value. It rewrites the values in valMap to that first value
     * and returns the bin sizes in order. Both items and valMap are modified.
     */
    private static <T> int[] createBins(List<T> items, Map<T, Double> valMap, double binFrac, double minBinSize)
    {
        if (items.size() <= 1)
            return new int[]{1};

        Collections.sort(items, new MapValueSorter<>(valMap));
        // NOTE: these only change if this is used on non-intersecting data ranges
        double minTol = minBinSize;
        int binSize = 1;
        double currDist = valMap.get(items.get(0));
        List<Integer> binSizes = new ArrayList<>();

        // group the sorted items into bins of near-equal value
        double dist, tol;
        for (int m = 1; m < items.size(); m++)
        {
            T door = items.get(m);
            dist = valMap.get(door);

            // if within tol, add this door to the current bin and snap its value
            tol = Math.max(binFrac * currDist, minTol);
            if (theUtil.eq(currDist, dist, tol))
            {
                valMap.put(door, currDist);
                binSize++;
            }
            // else start new bin
            else
            {
                currDist = dist;
                binSizes.add(binSize);
                binSize = 1;
            }
        }

        // add last bin
        binSizes.add(binSize);
        return theUtil.toIntArray(binSizes);
    }

    public static class MapValueSorter<T> implements Comparator<T>
    {

        private Map<T,Double> d_values;


        public MapValueSorter(Map<T,Double> values)
        {
            d_values = values;
        }

        @Override
        public int compare(T e1, T e2)
        {
            // Each item must have a value in the map; a missing one throws NullPointerException
            // when unboxed.
            return Double.compare(d_values.get(e1), d_values.get(e2));
        }
    }

    /**
     * This method will return true if the collection's
     * ordering is deterministic and repeatable. In general,
     * only the classes java.util.List, java.util.LinkedHashSet, melvotra.util.LinkedIdentityHashSet, melvotra.util.ListSet,
     * java.util.Queue, and java.util.SortedSet
     * can give deterministic orderings. Also sets which have less than 2 elements
     * trivially have repeatable ordering.
     * <p>
     * NOTE: this only applies to the static order, that is the order of iteration for a particular
     * collection without modification to the Collection. In particular, SortedSet and tree structures
     * may produce different iteration orderings between different versions of Java or different
     * versions of their implementation.
     *
     * @param c A collection
     * @return A boolean value
     */
    public static boolean isOrdered(Collection<?> c)
    {
        return c.isEmpty() || c.size() == 1 || c instanceof List || c instanceof LinkedHashSet
                || c instanceof LinkedIdentityHashSet || c instanceof Queue || c instanceof SortedSet
                || c instanceof ListSet;
    }

    /**
     * Returns true if the map's ordering is deterministic. In general, maps
     * other than SortedMap, LinkedHashMap, LinkedIdentityHashMap and ListMap do not have
     * repeatable ordering of keys, values, or entries.
     * <p>
     * NOTE: this only applies to the static order, that is the order of iteration for a particular
     * Map without modification to the Map. In particular, SortedMap and tree structures
     * may produce different iteration orderings between different versions of Java or different
     * versions of their implementation.
     *
     * @param map A map
     * @return A boolean value
     */
    public static boolean isOrdered(Map<?, ?> map)
    {
        return map.isEmpty() || map.size() == 1 || map instanceof LinkedHashMap
                || map instanceof LinkedIdentityHashMap || map instanceof SortedMap || map instanceof ListMap;
    }

    /**
     * Lazy stream in reverse order. It reads indexes fixed from the size at call time, so the list
     * must not shrink before the stream runs.
     */
    public static <T> Stream<T> reverseStream(List<T> items)
    {
        assert items instanceof RandomAccess;
        int num = items.size() - 1;
        return IntStream.rangeClosed(0, num).mapToObj(index -> items.get(num - index));
    }
}

/*
 * Exposes the floors as a sorted Swing list model and turns batches of data events into list
 * events. Each batch is handled in three steps. Removed floors are indexed in the old cache and
 * reported first. The cache is then rebuilt if membership changed, and added and changed floors
 * are indexed in the new order. Runs of consecutive indices are merged so each run fires one
 * event.
 */
package merlin.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.AbstractListModel;

import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorComposite;

import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.SortCache;

public class FloorListModel extends AbstractListModel<Object> implements IEventObserver {
   private SortCache<Object> d_floorCache;
   private final MerlinData d_data;

   public FloorListModel(MerlinData data) {
      d_data = data;
      regenFloorCache();
   }

   public MerlinData getData() {
      return d_data;
   }

   private void regenFloorCache() {
      // Subclasses may change the contents by overriding getFloors; this method runs from the
      // constructor.
      d_floorCache = new SortCache<Object>(getFloors(d_data));
   }

   private SortCache<Object> getFloorCache() {
      return d_floorCache;
   }

   protected Collection<?> getFloors(MerlinData md) {
      return md.floors.getMembers(Floor.class);
   }

   public Object getFloor(int index) {
      return getFloorCache().get(index);
   }

   @Override
   public Object getElementAt(int index) {
      return getFloor(index);
   }

   @Override
   public int getSize() {
      return getFloorCache().size();
   }

   @Override
   public void update(Events events) {
      // The removed indices must be taken before the cache is rebuilt, because the rebuilt cache
      // no longer holds the removed floors.
      TreeSet<Integer> removedIxes = new TreeSet<Integer>();

      for (EventChannel<? extends Floor> channel : events.getAffectedChannels(Floor.class)) {
         getIxes(removedIxes, channel.getRemovedObjs());
      }

      List<int[]> removedIntervals = getIntervals(removedIxes);
      // Fired from the last interval to the first, so each removal leaves the indices of the
      // earlier intervals valid for listeners.
      for (int idx=removedIntervals.size()-1; idx >=0; idx--) {
         int[] interval = removedIntervals.get(idx);
         fireIntervalRemoved(this, interval[0], interval[1]);
      }

      for (EventChannel<? extends FloorComposite> channel : events.getAffectedChannels(FloorComposite.class)) {
         // rebuild the cache once the floor membership changed, so added and changed
         // floors below are looked up in the new order
         if (channel.hasChangedObjs(MerlinData.CHILD_ADDED) ||
             channel.hasChangedObjs(MerlinData.CHILD_REMOVED) ||
             channel.hasChangedObjs(MerlinData.CHILDREN_CHANGED)) {

            regenFloorCache();
            break;
         }
      }


      TreeSet<Integer> addedIxes = new TreeSet<Integer>();
      TreeSet<Integer> changedIxes = new TreeSet<Integer>();
      for (EventChannel<? extends Floor> channel : events.getAffectedChannels(Floor.class)) {
         getIxes(addedIxes, channel.getAddedObjs());
         getIxes(changedIxes, channel.getChangedObjs());
      }

      for (int[] interval : getIntervals(addedIxes)) {
         fireIntervalAdded(this, interval[0], interval[1]);
      }

      for (int[] interval : getIntervals(changedIxes)) {
         fireContentsChanged(this, interval[0], interval[1]);
      }
   }

   public int indexOf(Object floor) {
      return getFloorCache().indexOf(floor);
   }

   /**
    * Looks up each floor in the current cache and adds its index to ixes; as a set, ixes stores a
    * floor listed twice only once.
    */
   private void getIxes(Collection<Integer> ixes, Collection<? extends Floor> floors) {
      SortCache<Object> floorCache = getFloorCache();
      for (Object floor : floors) {
         int ix = floorCache.indexOf(floor);
         ixes.add(ix);
      }
   }

   /**
    * Merges sorted indices into inclusive [start, end] runs, for example {2,3,4,7,9,10} gives
    * [2,4], [7,7], [9,10]; an empty set gives an empty list.
    */
   private List<int[]> getIntervals(SortedSet<Integer> ixes) {
      if (ixes.isEmpty()) return Collections.emptyList();

      List<int[]> intervals = new ArrayList<int[]>();

      Iterator<Integer> it = ixes.iterator();
      int i;
      int intervalStart = it.next();
      int intervalEnd = intervalStart;

      while (it.hasNext()) {
         i = it.next();
         // A gap closes the current run; the last open run is added after the loop.
         if (i != intervalEnd+1) {
            intervals.add(new int[]{intervalStart, intervalEnd});
            intervalStart = i;
         }
         intervalEnd = i;
      }
      intervals.add(new int[]{intervalStart, intervalEnd});
      return intervals;
   }
}

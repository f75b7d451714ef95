package eltabex.legacy_2006_2.domain;

import java.util.ArrayList;
import java.util.List;

import eltabex.legacy_2006_2.melvotra.util.Task;

/**
 * Removes objects from a manager of the EltaBex 2006.2 model; undo adds back those that were
 * removed. The replacements are the objects their dependents are pointed at, by the dependents'
 * own tasks.
 */
@Deprecated
public abstract class APyroManReplaceTask<K, V> implements Task
{
   private final APyroDomainManager<K, V> d_mgr;
   private final List<V> d_objs;
   private final List<V> d_removed = new ArrayList<V>();

   public APyroManReplaceTask(APyroDomainManager<K, V> mgr, List<V> objs, List<V> replacements)
   {
      d_mgr = mgr;
      // The objects are copied, so later changes to the caller's list do not alter the task.
      d_objs = new ArrayList<V>(objs);
   }

   public abstract boolean add(V obj);

   public abstract boolean remove(V obj);

   @Override
   public void run()
   {
      // The list is cleared so each run records afresh what was removed.
      d_removed.clear();
      d_mgr.pauseUpdates();
      for (V obj : d_objs)
         if (remove(obj))
            d_removed.add(obj);
      d_mgr.resumeUpdates();
   }

   @Override
   public void undo()
   {
      d_mgr.pauseUpdates();
      // Only objects whose remove succeeded are added back, with events held until the loop ends.
      for (V obj : d_removed)
         add(obj);
      d_mgr.resumeUpdates();
   }

   @Override
   public boolean canUndo()
   {
      return true;
   }

   @Override
   public int getEst()
   {
      return d_objs.size();
   }
}

/*
 * Adds a fixed list of objects through the subclass's add and records which ones it accepted, so
 * undo removes only those; manager events are held during each pass and sent together at its end.
 */
package eltabex.legacy_2006_2.domain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import eltabex.legacy_2006_2.melvotra.util.Task;

/** Adds objects to a manager of the EltaBex 2006.2 model; undo removes those that went in. */
@Deprecated
public abstract class APyroManAddTask<K, V> implements Task
{
   private final APyroDomainManager<K, V> d_mgr;
   private final List<V> d_objs;
   private final List<V> d_added = new ArrayList<V>();

   public APyroManAddTask(APyroDomainManager<K, V> mgr, Collection<? extends V> objs)
   {
      d_mgr = mgr;
      // Copies the caller's collection, so later changes to it do not alter what run adds.
      d_objs = new ArrayList<V>(objs);
   }

   public abstract boolean add(V obj);

   public abstract boolean remove(V obj);

   @Override
   public void run()
   {
      d_added.clear();
      d_mgr.pauseUpdates();
      for (V obj : d_objs)
         if (add(obj))
            d_added.add(obj);
      d_mgr.resumeUpdates();
   }

   @Override
   public void undo()
   {
      d_mgr.pauseUpdates();
      for (V obj : d_added)
         remove(obj);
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

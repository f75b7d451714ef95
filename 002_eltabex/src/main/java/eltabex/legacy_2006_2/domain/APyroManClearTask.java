/*
 * Empties a manager by taking a snapshot of its members and handing it to the subclass's
 * removeAll; undo passes the same snapshot to addAll.
 */
package eltabex.legacy_2006_2.domain;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Collection;

import eltabex.legacy_2006_2.melvotra.util.Task;

/** Removes every member of a manager of the EltaBex 2006.2 model; undo puts them back. */
@Deprecated
public abstract class APyroManClearTask<K, V> implements Task
{
   private final APyroDomainManager<K, V> d_mgr;
   private List<V> d_removed = new ArrayList<V>();

   public APyroManClearTask(APyroDomainManager<K, V> mgr)
   {
      d_mgr = mgr;
   }

   public abstract void addAll(Collection<V> objs);

   public abstract void removeAll(Collection<V> objs);

   @Override
   public void run()
   {
      // A fresh list on each run, so undo after a rerun restores what that run removed.
      d_removed = new ArrayList<V>();
      for (Iterator<V> it = d_mgr.iterator(); it.hasNext();)
         d_removed.add(it.next());
      removeAll(d_removed);
   }

   @Override
   public void undo()
   {
      addAll(d_removed);
   }

   @Override
   public boolean canUndo()
   {
      return true;
   }

   @Override
   public int getEst()
   {
      // Zero until run has taken its snapshot.
      return d_removed.size();
   }
}

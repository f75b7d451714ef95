package eltabex.legacy_2006_2.domain;

import java.util.Collection;

import eltabex.legacy_2006_2.melvotra.util.Task;

/**
 * Gives an object of the EltaBex 2006.2 model a name of its own when another member of a manager
 * of its kind has its key; otherwise the task changes nothing.
 */
@Deprecated
public abstract class AMakeUniqueNameTask<V> implements Task
{
   private final Collection<? extends IPyroManager<?, ?>> d_domains;
   private final V d_obj;
   private Task d_task;

   public AMakeUniqueNameTask(Collection<? extends IPyroManager<?, ?>> domains, V obj)
   {
      d_domains = domains;
      d_obj = obj;
   }

   /** @return the task that renames obj to a name no member has */
   protected abstract Task taskMakeUnique(V obj);

   @Override
   @SuppressWarnings({ "unchecked", "rawtypes" })
   public void run()
   {
      // The task is reset, so a run after undo decides again.
      d_task = null;
      for (IPyroManager mgr : d_domains)
      {
         if (!mgr.getVClass().isInstance(d_obj))
            continue;
         Object same = mgr.get(d_obj);
         // Finding the object itself is not a clash.
         if (same != null && same != d_obj)
         {
            d_task = taskMakeUnique(d_obj);
            d_task.run();
            // Only the first clash renames, so at most one rename is undone.
            return;
         }
      }
   }

   @Override
   public void undo()
   {
      if (d_task != null)
         d_task.undo();
   }

   @Override
   public boolean canUndo()
   {
      return true;
   }

   @Override
   public int getEst()
   {
      return 1;
   }
}

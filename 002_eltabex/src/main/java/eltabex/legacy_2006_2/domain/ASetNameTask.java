package eltabex.legacy_2006_2.domain;

import eltabex.legacy_2006_2.melvotra.util.Task;

/** Renames an object of the EltaBex 2006.2 model; undo gives back the name it had when run. */
@Deprecated
public abstract class ASetNameTask implements Task
{
   private final String d_name;
   private String d_oldName;

   public ASetNameTask(String name)
   {
      d_name = name;
   }

   public abstract void setName(String newName);

   protected abstract String getName();

   @Override
   public void run()
   {
      // Read the old name before setting the new one; in the other order, undo would put back the
      // new name.
      d_oldName = getName();
      setName(d_name);
   }

   @Override
   public void undo()
   {
      setName(d_oldName);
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

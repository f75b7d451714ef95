/*
 * Undoable deletion that stores each object together with the parent it had at construction, as
 * consecutive parent-then-object pairs in one array. run removes them front to back and undo
 * re-adds them back to front. Both go through the parent's tree-view entry point with domain
 * updates paused.
 */
package eltabex.domain.tasks;

import java.util.Arrays;
import java.util.Collection;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.treeview.TVEntryPoints;

import melvotra.util.AUndoableTask;

public class DeleteTask extends AUndoableTask {
   private IPyroObject[] d_deletions;
   
   public DeleteTask(IPyroObject ... objs)
   {
      this(Arrays.asList(objs));
   }
   
   public DeleteTask(Collection<? extends IPyroObject> objs)
   {
      // Each object takes two slots: for objects o1 and o2 the array is P1, o1, P2, o2.
      d_deletions = new IPyroObject[objs.size() * 2];
      int i = 0;
      for (IPyroObject obj : objs) {
         d_deletions[i++] = obj.getParent();
         d_deletions[i++] = obj;
      }
   }
   
   private PyroMod getDomain()
   {
      return d_deletions.length == 0 ? null : d_deletions[0].getDomain();
   }
   
   private void pauseUpdates() 
   { 
      PyroMod domain = getDomain();
      if (domain != null) domain.pauseUpdates();
   }
   
   private void resumeUpdates() 
   {
      PyroMod domain = getDomain();
      if (domain != null) domain.resumeUpdates();
   }

   @Override
   public void undo()
   {
      pauseUpdates();
      // Walking from the end reads the object before its parent, so with the array above undo
      // re-adds o2 to P2 before o1 to P1.
      for (int m = d_deletions.length - 1; m >= 0; ) {
         IPyroObject obj = d_deletions[m--];
         IPyroObject parent = d_deletions[m--];
         boolean added = TVEntryPoints.ep(parent).add(parent, obj);
         assert added;
      }
      resumeUpdates();
   }

   @Override
   public void run()
   {
      pauseUpdates();
      for (int m = 0; m < d_deletions.length; ) {
         IPyroObject parent = d_deletions[m++];
         IPyroObject obj = d_deletions[m++];
         boolean removed = TVEntryPoints.ep(parent).remove(parent, obj);
         assert removed;
      }
      resumeUpdates();
   }
}

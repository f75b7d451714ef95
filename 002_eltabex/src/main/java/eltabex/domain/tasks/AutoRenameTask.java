/*
 * Undoable renaming of objects to names that the target domain generates once, on the first run;
 * later runs and undos reuse the same names.
 */
package eltabex.domain.tasks;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import eltabex.PyroMod;
import eltabex.domain.INamed;

import melvotra.util.AUndoableTask;
import melvotra.util.theUtil;

public class AutoRenameTask<V extends INamed> extends AUndoableTask {
   private final PyroMod d_targetDomain;
   private final INamed[] d_objects;

   private String[] d_names;

   public AutoRenameTask( PyroMod targetDomain, V... objs )
   {
      this( targetDomain, Arrays.asList( objs ) );
   }

   public AutoRenameTask( PyroMod targetDomain, Collection<? extends V> objs )
   {
      d_targetDomain = targetDomain;
      d_objects = objs.toArray( new INamed[objs.size()] );
   }

   @Override
   public void undo()
   {
      rename();
   }

   @Override
   public void run()
   {
      // Names are generated only once, so a redo reapplies exactly the names used the first time.
      if( d_names == null ) {
         List<String> names = d_targetDomain.getNames().generateValidNames( Arrays.asList( d_objects ),
               false );
         d_names = theUtil.toArray( names, String.class );
      }
      rename();
   }

   private void rename()
   {
      d_targetDomain.pauseUpdates();
      for( int m = 0; m < d_objects.length; ++m ) {
         String oldName = d_objects[m].getName();
         String newName = d_names[m];
         // Each swap leaves the old name in the slot, so one method serves run, undo and redo.
         // With an object named Y and slot X, rename sets the object to X and the slot to Y, and
         // the next call reverses that.
         d_names[m] = oldName;
         d_objects[m].setName( newName );
      }
      d_targetDomain.resumeUpdates();
   }
}

/*
 * Undoable reordering of a target's members. run snapshots the current order, applies the supplied
 * operator to the members and passes the result to the target's tree-view entry point; undo passes
 * back the snapshot. Both steps pause domain updates when the target has a domain.
 */
package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.UnaryOperator;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.treeview.TVEntryPoints;

import melvotra.util.AUndoableTask;

public class ChangeOrderTask extends AUndoableTask {
   private final IPyroObject d_target;
   private List<IPyroObject> d_originalOrder;
   private final UnaryOperator<Collection<? extends IPyroObject>> d_reorder;

   public ChangeOrderTask( IPyroObject target, UnaryOperator<Collection<? extends IPyroObject>> reorder )
   {
      d_target = target;
      d_originalOrder = null;
      d_reorder = reorder;
   }

   private void changeUpdates( boolean pause )
   {
      PyroMod domain = d_target.getDomain();
      if( domain != null ) {
         if( pause ) domain.pauseUpdates();
         else domain.resumeUpdates();
      }
   }

   @Override
   public void undo()
   {
      changeUpdates( true );
      TVEntryPoints.ep( d_target ).reorder( d_target, d_originalOrder );
      d_originalOrder = null;
      changeUpdates( false );
   }

   @Override
   public void run()
   {
      changeUpdates( true );
      // The copy is taken before the operator runs, so the saved order is unaffected by the
      // reorder that follows it.
      d_originalOrder = new ArrayList<>( d_target.getMembers() );
      Collection<? extends IPyroObject> newOrder = d_reorder.apply( d_target.getMembers() );
      TVEntryPoints.ep( d_target ).reorder( d_target, newOrder );
      changeUpdates( false );
   }
}

/*
 * Undoable addition of one or more objects under a single parent, done through that parent's
 * tree-view entry point. run adds the objects in order and undo removes them in reverse, both with
 * domain updates paused. If any added object holds a View, the active view from before the first
 * run is saved and restored on undo.
 */
package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import eltabex.PyroMod;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroObject;
import eltabex.domain.view.View;
import eltabex.treeview.TVEntryPoints;

import melvotra.util.AUndoableTask;

public class AddTask<V extends IPyroObject> extends AUndoableTask {

   // holds the object itself when there is exactly one, otherwise an ArrayList of the objects
   private final Object d_objs;

   private final IPyroObject d_parent;

   private View d_prevActiveView;

   public AddTask( IPyroObject parent, V... objs )
   {
      this( parent, Arrays.asList( objs ) );
   }

   @SuppressWarnings( "unchecked" )
   public AddTask( IPyroObject parent, Collection<? extends V> objs )
   {
      d_parent = parent;
      d_objs = ( objs.size() == 1 ) ? objs.iterator().next() : new ArrayList<V>( objs );
   }

   public List<? extends V> getObjects()
   {
      // A lone object is wrapped in a fixed-size list, so callers always receive a List; undo
      // relies on this for index access.
      return ( d_objs instanceof ArrayList ) ? (ArrayList<? extends V>)d_objs : Arrays.asList( (V)d_objs );
   }

   protected PyroMod getDomain()
   {
      return d_parent.getDomain();
   }

   protected IPyroObject getParent()
   {
      return d_parent;
   }

   protected void pauseUpdates()
   {
      PyroMod domain = getDomain();
      if( domain != null ) domain.pauseUpdates();
   }

   protected void resumeUpdates()
   {
      PyroMod domain = getDomain();
      if( domain != null ) domain.resumeUpdates();
   }

   @Override
   public void undo()
   {
      pauseUpdates();
      List<? extends V> objs = getObjects();
      // Removing in reverse undoes the additions last-first: objects added as A, B, C are removed
      // as C, B, A.
      for( int m = objs.size() - 1; m >= 0; --m )
         remove( d_parent, objs.get( m ) );

      if( d_prevActiveView != null ) getDomain().getViews().setActiveView( d_prevActiveView );
      resumeUpdates();
   }

   @Override
   public void run()
   {
      pauseUpdates();
      // The null check captures the active view only on the first run, so a redo keeps the view
      // from before the original run.
      if( d_prevActiveView == null && getDomain() != null
            && !Hierarchy.flatten( getObjects(), View.class ).isEmpty() )
         d_prevActiveView = getDomain().getViews().getActiveView();

      for( V obj : getObjects() )
         add( d_parent, obj );
      resumeUpdates();
   }

   protected void remove( IPyroObject parent, V obj )
   {
      TVEntryPoints.ep( d_parent ).remove( d_parent, obj );
   }

   protected void add( IPyroObject parent, V obj )
   {
      final boolean added = TVEntryPoints.ep( d_parent ).add( d_parent, obj );
      assert added;
   }
}

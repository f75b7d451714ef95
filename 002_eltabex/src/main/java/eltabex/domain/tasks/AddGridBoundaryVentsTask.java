/*
 * Builds, when constructed, a composite task that files each grid's vents under a per-grid group
 * inside a top-level group of the obstructions tree, creating any group that is missing. Subtasks
 * are queued in a fixed order: the top group's insert first, then each grid's group add followed
 * by its vent add. This way each parent is in place before its children are added.
 */
package eltabex.domain.tasks;

import java.util.List;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Grid;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.Vent;

import melvotra.util.CompositeTask;
import melvotra.util.Pair;

public class AddGridBoundaryVentsTask extends CompositeTask<PyroMod> {

   private static final String GRID_BOUNDARY_VENT_PARENT = Intl.intl( "Mesh Boundary Vents" );

   public AddGridBoundaryVentsTask( PyroMod mediator, List<Pair<Grid, List<Vent>>> gridVentMap )
   {
      super( mediator );

      // traverse grid list
      ModelComposite gridCompsParent = findComposite( mediator.getObstructions(), GRID_BOUNDARY_VENT_PARENT, 0 );
      for( Pair<Grid, List<Vent>> entry : gridVentMap ) {
         String gridCompName = String.format( Intl.intl( "Vents for %s" ), entry.v1.getName() );
         ModelComposite gridComp = findComposite( gridCompsParent, gridCompName, null );
         addTask( new AddTask<>( gridComp, entry.v2 ) );
      }
   }

   private ModelComposite findComposite( ModelComposite parent, String name, Integer insertIndex )
   {
      ModelComposite composite = parent.find( name, ModelComposite.class, false );
      if( composite == null ) {
         composite = new ModelComposite( name );
         // A non-null index inserts the new group at that position, and the top group uses index
         // 0. A null index appends it to the parent.
         if( insertIndex != null ) addTask( new InsertTask<>( parent, insertIndex, composite ) );
         else addTask( new AddTask<>( parent, composite ) );
      }

      return composite;
   }
}

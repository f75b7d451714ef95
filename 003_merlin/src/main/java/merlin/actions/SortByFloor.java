/*
 * A menu action that assigns the egress components found anywhere under the current selection to
 * floors, as one undoable step. The candidates are the deep-selected IEgressComp objects, filtered
 * by FloorSortActions.getSortableObjs. update enables the action only when that filtered
 * collection is non-empty, and the constructor listens for selection changes on egress components
 * or composites. run forces the AUTO_SELECT_FLOOR option on while floors are updated and then
 * restores the earlier value.
 */
package merlin.actions;

import java.util.Collection;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.egress.FloorSort;
import merlin.data.egress.geom.IEgressComp;

import melvotra.util.Events;
import melvotra.util.IEventObserver;

public class SortByFloor extends AMerlinOp implements IEventObserver
   {
   public static final UIHook UI_HOOK =
          new UIHook(new SortByFloor(), 
            Intl.intl("&Sort into Floors,-,Sort egress components into appropriate floors."));

   public SortByFloor()
     {
     SelectionObserver.add(this, 
                           IEgressComp.class,
                           Composite.class);
     update(null);
     }

   @Override
   public void update(Events ev)
     {
     MerlinApp app = MerlinApp.getApp();
     MerlinData md = app.getData();

     // The same filter is used here and in run, so the action is enabled exactly when run would
     // have something to sort.
     setEnabled(!getSortableObjs(md).isEmpty());
     }

   private static Collection<IEgressComp> getSortableObjs(MerlinData md)
     {
     Set<IEgressComp> selObjs = md.selection.getDeepSelected(IEgressComp.class);
     return FloorSortActions.getSortableObjs(md, selObjs);
     }

   @Override
   public void run(MerlinApp app,
                   MerlinData md)
     {
     md.beginWrite();
     try
       {
       Collection<IEgressComp> comps = getSortableObjs(md);

       Undo.begin(Intl.intl("Sort by Floor"));

       // The user's current setting is saved so it can be put back once the forced automatic floor
       // selection is done.
       boolean oldAuto = 
         md.floorSortOptions.get(FloorSort.AUTO_SELECT_FLOOR);

       md.floorSortOptions.set(FloorSort.AUTO_SELECT_FLOOR,
                               true);
       
       FloorSortActions.updateComponentFloors(md, comps);
         
       md.floorSortOptions.set(FloorSort.AUTO_SELECT_FLOOR,
                               oldAuto);
         
       Undo.end(md);
       }
     finally
       {
       md.endWrite();
       }
     }
   }

/*
 * A menu action that reorders the members of each selected Composite so nested composites come
 * first and all other members follow in name order, recorded as one undoable step. The constructor
 * subscribes to selection changes involving Composite and then calls update, so the enabled state
 * is correct before any event arrives. update enables the action only while at least one Composite
 * is selected. run holds the data's write lock for the whole sort and releases it in finally even
 * if a reorder throws.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;

import melvotra.util.Events;
import melvotra.util.IEventObserver;

public class SortAlphaAction extends AMerlinOp implements IEventObserver
{
   /**
    * The shared instance is created in a static initializer, so its selection subscription happens
    * as soon as the class is initialised.
    */
   public static final UIHook UI_HOOK =   new UIHook(new SortAlphaAction(),
                                                     Intl.intl("&Sort Alphabetically"));

   public SortAlphaAction()
     {
     SelectionObserver.add(this,
                           Composite.class);

     // Passing null is fine because update never reads its events argument and queries the current
     // selection instead.
     update(null);
     }

   @Override
   public void run(MerlinApp app,
                   MerlinData md)
     {
     MerlinSelectionModel sel = md.selection;
     assert !sel.isEmpty();

     Set<Composite> comps = sel.getSelected(Composite.class);

     md.beginWrite();
     try
       {
       Undo.begin(Intl.intl("Sort Groups"));

       for(Composite<?> comp : comps)
         {
         // A fresh copy is taken so the old order and the sorted list never share storage with the
         // list the composite returned.
         List<ICompElement> oldOrder = new ArrayList<>(comp.getMembers());
         List<ICompElement> newOrder = sort(oldOrder);
         ReorderGroupOp op = new ReorderGroupOp(comp, oldOrder, newOrder);
         // Each composite's reorder is inserted between Undo.begin and Undo.end, so all selected
         // composites are grouped under the single "Sort Groups" step.
         Undo.insertEntry(md, op.perform(sel));
         }

       Undo.end(md);
       }
     finally
       {
       md.endWrite();
       }
     }

   //--------------------------------------------------------------------------//
   //--------------------------------------------------------------------------//

   /** Returns a sorted copy of the given elements */
   private static List<ICompElement> sort(Collection<? extends ICompElement> objs)
     {
     List<ICompElement> toSort = new ArrayList<>(objs);
     Collections.sort(toSort, new Comparator<ICompElement>()
       {
       @Override
       public int compare(ICompElement ice1,
                          ICompElement ice2)
         {
         // Put composites at top
         if(((ice1 instanceof Composite)) && (!(ice2 instanceof Composite)))
           { return -1; }
         if(((!(ice1 instanceof Composite))) && (ice2 instanceof Composite))
           { return 1; }

         String name1 = ice1.getName();
         String name2 = ice2.getName();
         return name1.compareTo(name2);
         }
       });
     return toSort;
     }

   //--------------------------------------------------------------------------//
   //--------------------------------------------------------------------------//

   @Override
   public void update(Events events)
     {
     MerlinApp app = MerlinApp.getApp();
     MerlinData data = app.getData();
     MerlinSelectionModel sel = data.selection;
     setEnabled(!sel.isEmpty(Composite.class));
     }
   }

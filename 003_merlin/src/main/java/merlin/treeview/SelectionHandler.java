/*
 * Keeps the Swing tree selection and the data's selection in step, in both directions. update
 * pushes data selection events into the TreeSelectionModel, and valueChanged writes user selection
 * changes back into the data through an operation. A one-permit semaphore taken with tryAcquire
 * guards both directions, so selection callbacks triggered by one direction are dropped instead of
 * echoed back. An object is shown as selected in the tree only when it is selected in the data and
 * its parent is not.
 */
package merlin.treeview;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.data.MerlinData;

import melvotra.util.EventChannel;
import melvotra.util.Events;

public class SelectionHandler implements TreeSelectionListener
{
   private final MerlinData        d_data;
   private final TreeSelectionModel d_tsm;
   private final Model     d_ptm;
   private final Semaphore         d_sema;

   public SelectionHandler(MerlinData md, TreeSelectionModel tsm, Model model)
   {
      d_data = md;
      d_tsm = tsm;
      d_ptm = model;
      d_sema = new Semaphore(1); // to prevent selection ping-ponging
      // The handler registers itself as soon as it is constructed, so it sees every later tree
      // selection change.
      tsm.addTreeSelectionListener(this);
   }

   public boolean lock()
   {
      // Non-blocking. It returns false while the other direction holds the permit, and the caller
      // then skips its work.
      return d_sema.tryAcquire();
   }

   public void unlock()
   {
      d_sema.release();
   }
   
   private boolean isSelectable(Object obj)
   {
      // Children of a selected parent are never shown as selected themselves.
      return (d_data.selection.isSelected(obj) && !Util.objectsParentIsSelected(d_data, obj));
   }
   
   public void update(Events events)
   {
      // we have to lock the selection handler while we push selection state to the tree selection model because
      // otherwise, the addSelectionPaths and removeSelectionPaths below will trigger "selection did
      // change" callbacks, which we want nothing to do with -- beause we're already pushing that state.
      if (!lock())
      {
         return;
      }
      
      List<Object> addedSel = new ArrayList<Object>();
      List<Object> removedSel = new ArrayList<Object>();
      
      for (EventChannel<?> channel : events.getAffectedChannels(Object.class))
      {
         for (Object o : channel.getChangedObjs(MerlinData.SELECTION_CHANGED))
         {
            // Any object whose selection changed and that fails the selectable test is removed
            // from the tree selection.
            if (d_data.selection.isSelected(o) && !Util.objectsParentIsSelected(d_data, o))
            {
               addedSel.add(o);
            }
            else
            {
               removedSel.add(o);
            }
         }
         for (Object o : channel.getRemovedObjs())
         {
            // A removed object is dropped from the tree selection only if the data no longer marks
            // it selected.
            if (!d_data.selection.isSelected(o))
            {
               removedSel.add(o);
            }
         }
         for (Object o : channel.getAddedObjs())
         {
            if (isSelectable(o))
            {
               addedSel.add(o);
            }
         }
         // A reparented object may become selectable or stop being so, but only the selectable
         // case is acted on here.
         for (Object o : channel.getChangedObjs(MerlinData.PARENT_CHANGED))
         {
            if (isSelectable(o))
            {
               addedSel.add(o);
            }
         }
      }
      if (addedSel.isEmpty() && removedSel.isEmpty())
      {
         // The permit must also be released on this early exit. Otherwise every later update and
         // valueChanged call would fail tryAcquire and be skipped.
         unlock();
         return;
      }

      TreePath[] removedPaths = d_ptm.getPaths(removedSel);
      TreePath[] addedPaths = d_ptm.getPaths(addedSel);
      
      // Removing before adding means an object that lands in both lists ends up selected.
      d_tsm.removeSelectionPaths(removedPaths);
      d_tsm.addSelectionPaths(addedPaths);

      unlock();
   }

   @Override
   public void valueChanged(final TreeSelectionEvent evt)
   {
      // Selection changes made during a drag are not written to the data.
      if (d_ptm.isDragging())
      {
         return;
      }
      if (!lock())
      {
         return;
      }
      
      AMerlinOp op = new AMerlinOp()
      {
         @Override
         public void run(MerlinApp app, MerlinData md)
         {
            // getPaths holds both added and removed paths. isAddedPath(i) tells the two apart for
            // the same index.
            TreePath[] changedNodes = evt.getPaths();
            if (changedNodes.length == 0)
            {
               return;
            }
            d_data.beginWrite();
            try
            {
               // deselect first
               for (int i = 0; i < changedNodes.length; i++)
               {
                  assert(changedNodes[i] != null);
                  Object treeObj = changedNodes[i].getLastPathComponent();
                  // A deselected node whose parent is still selected stays selected in the data,
                  // because the tree hides selection under a selected parent.
                  if (!evt.isAddedPath(i) && !Util.objectsParentIsSelected(d_data, treeObj))
                  {
                     d_data.selection.deselect(treeObj);
                  }
               }
               // ...then select
               for (int i = 0; i < changedNodes.length; i++)
               {
                  assert(changedNodes[i] != null);
                  Object treeObj = changedNodes[i].getLastPathComponent();
                  if (evt.isAddedPath(i))
                  {
                     d_data.selection.select(treeObj);
                  }
               }
            }
            finally
            {
               d_data.endWrite();
            }
         }
      };
      // The permit is released only after UIHook.run returns.
      UIHook.run(UIHook.getComponent(evt), "merlin.treeview.SelectionHandler.valueChanged", op, 2);
      unlock();
   }
}

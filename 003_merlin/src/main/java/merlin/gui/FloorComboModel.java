/*
 * Keeps a combo-box selection over the floor list and puts three fixed entries first: add-new,
 * show-all and a separator. Picking add-new or show-all runs the matching UI hook and leaves the
 * selection alone, and picking the separator does nothing. Picking a floor records it, refreshes
 * its row and, by default, makes it the active floor. When the data reports an active-floor
 * change, the selection is synced back without setting the floor active again.
 */
package merlin.gui;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Semaphore;

import javax.swing.ComboBoxModel;
import javax.swing.JSeparator;

import merlin.Intl;
import merlin.actions.NewFloor;
import merlin.actions.SetActiveFloor;
import merlin.actions.ShowAllFloors;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorComposite;

import melvotra.util.EventChannel;
import melvotra.util.Events;

public class FloorComboModel extends FloorListModel implements ComboBoxModel<Object> {
   /**
    * Weak, so the combo does not keep a deleted floor alive; getSelectedItem then returns null.
    */
   private WeakReference<Floor> d_selectedFloor;
   /**
    * One permit, taken for the length of a floor selection, so a nested call during that selection
    * returns at once.
    */
   private Semaphore d_lock = new Semaphore(1);

   public static final Object NEW_FLOOR_ITEM = Intl.intl("<Add New...>");
   public static final Object SHOW_ALL_ITEM = Intl.intl("<Show All>");
   public static final Object SEPARATOR = new JSeparator(JSeparator.HORIZONTAL);

   public FloorComboModel(MerlinData data) {
      super(data);
      // The superclass constructor has already filled the cache through the overridden getFloors,
      // which may only use static fields because this class's fields are still unset at that
      // point.
      updateSelectedFloor();
   }

   @Override
   protected Collection<?> getFloors(MerlinData md) {
      Collection<?> floors = super.getFloors(md);
      // The size is the floor count plus the three fixed entries, so floors start at index 3.
      ArrayList<Object> newItems = new ArrayList<Object>(floors.size()+2);
      newItems.add(NEW_FLOOR_ITEM);
      newItems.add(SHOW_ALL_ITEM);
      newItems.add(SEPARATOR);
      newItems.addAll(floors);
      return newItems;
   }

   @Override
   public Object getSelectedItem() {
      return d_selectedFloor.get();
   }

   @Override
   public void setSelectedItem(Object anItem) {
      setSelectedItem(anItem, true);
   }

   public void setSelectedItem(Object anItem, boolean setActive) {
      // The fixed entries are compared by identity, so only these exact objects trigger their
      // actions.
      if (anItem == NEW_FLOOR_ITEM) {
         NewFloor.UI_HOOK.run(null);
      } else if (anItem == SHOW_ALL_ITEM) {
         ShowAllFloors.UI_HOOK.run(null);
      } else if (anItem != SEPARATOR) {
         if (!d_lock.tryAcquire()) {
            // this function is reentrant from setActiveFloor, which can end up
            // calling this function again.  So the 2nd time through here we
            // want to fail.
            return;
         }

         try {
            d_selectedFloor = new WeakReference<Floor>((Floor) anItem);
            int ix = indexOf(d_selectedFloor.get());
            fireContentsChanged(this, ix, ix);

            if (setActive) {
               SetActiveFloor.setActiveFloor(null, (Floor) anItem);
            }
         } finally {
            d_lock.release();
         }
      }
   }

   /**
    * Passes false so that syncing from the data never sets the floor active again.
    */
   private void updateSelectedFloor() {
      setSelectedItem(getData().activeFloor(), false);
   }

   @Override
   public void update(Events events) {
      super.update(events);
      // The selection is synced once per batch, however many channels report an active-floor
      // change.
      for (EventChannel<? extends FloorComposite> channel : events.getAffectedChannels(FloorComposite.class)) {
         if (channel.hasChangedObjs(FloorComposite.ACTIVE_FLOOR_CHANGED)) {
            updateSelectedFloor();
            break;
         }
      }
   }
}

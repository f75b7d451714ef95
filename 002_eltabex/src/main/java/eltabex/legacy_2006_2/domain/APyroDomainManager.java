package eltabex.legacy_2006_2.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

import eltabex.legacy_2006_2.events.PyroDomainEvent;

/**
 * The base of the managers of the EltaBex 2006.2 model. It registers its members, so that their
 * changes reach the manager's listeners; while updates are paused, events are held and sent on
 * resuming.
 */
@Deprecated
public abstract class APyroDomainManager<K, V> implements IPyroManager<K, V>, Serializable
{
   private static final long serialVersionUID = 1L;

   /**
    * These fields are transient, so after reading they are null or 0. They are created on first
    * use.
    */
   private transient List<Consumer<PyroDomainEvent>> d_listeners;
   private transient List<PyroDomainEvent> d_held;
   private transient int d_paused;

   protected boolean add(V obj)
   {
      if (obj instanceof ActivatableObject)
         ((ActivatableObject)obj).setManager(this);
      return true;
   }

   protected boolean remove(V obj)
   {
      // The link is cleared only if it still points here, so an object that has since moved to
      // another manager keeps its link.
      if (obj instanceof ActivatableObject && ((ActivatableObject)obj).getManager() == this)
         ((ActivatableObject)obj).setManager(null);
      return true;
   }

   /** @return the managers of the model this manager is part of */
   public Collection<IPyroManager<?, ?>> getDomains()
   {
      return Collections.singletonList(this);
   }

   public void addDomainListener(Consumer<PyroDomainEvent> listener)
   {
      if (d_listeners == null)
         d_listeners = new ArrayList<Consumer<PyroDomainEvent>>();
      d_listeners.add(listener);
   }

   protected void fireDomainEvent(PyroDomainEvent evt)
   {
      if (d_paused > 0)
      {
         if (d_held == null)
            d_held = new ArrayList<PyroDomainEvent>();
         d_held.add(evt);
      }
      else if (d_listeners != null)
      {
         // Iterating over a copy lets listeners add listeners while an event is sent.
         for (Consumer<PyroDomainEvent> l : new ArrayList<Consumer<PyroDomainEvent>>(d_listeners))
            l.accept(evt);
      }
   }

   protected void pauseUpdates()
   {
      // Pauses nest. Each pause needs its own resume.
      d_paused++;
   }

   protected void resumeUpdates()
   {
      // Only the outermost resume sends held events. A resume with no pause is ignored.
      if (d_paused > 0 && --d_paused == 0 && d_held != null)
      {
         List<PyroDomainEvent> held = d_held;
         // The list is detached first, so events raised during sending go to the listeners or a
         // new list, not into this loop.
         d_held = null;
         for (PyroDomainEvent evt : held)
            fireDomainEvent(evt);
      }
   }

   /** @return name, or name_N with the lowest N that no member of mgr has */
   public static <V> String getUniqueName(IPyroManager<?, V> mgr, String name)
   {
      String unique = name;
      // For example, with "S" and "S_1" taken, this returns "S_2".
      for (int i = 1; isTaken(mgr, unique); i++)
         unique = name + "_" + i;
      return unique;
   }

   private static <V> boolean isTaken(IPyroManager<?, V> mgr, String name)
   {
      // Every member is scanned and compared by describeObject.
      for (Iterator<V> it = mgr.iterator(); it.hasNext();)
         if (name.equals(mgr.describeObject(it.next())))
            return true;
      return false;
   }
}

package eltabex.legacy_2006_2.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.io.FDSInputRecord;

/**
 * The base of the EltaBex 2006.2 model objects that FDS switches at given times. The times are
 * kept by event type (0 activate, 1 deactivate); each type is written under the key that
 * {@link #getEventInputRecordMap(int)} gives it. The object sends its changes through the manager
 * it is a member of.
 */
@Deprecated
public abstract class ActivatableObject implements Serializable, Cloneable
{
   private static final long serialVersionUID = 1L;

   /**
    * Maps each event type (0 activate, 1 deactivate) to its time. It is a TreeMap, so types are
    * always set in ascending order.
    */
   private TreeMap<Integer, Double> d_eventTimes = new TreeMap<Integer, Double>();
   /**
    * This field is transient, so an object that has just been read is in no manager until
    * setManager is called. Until then, events are dropped and getDomains is empty.
    */
   private transient APyroDomainManager<?, ?> d_manager;

   /** @return the FDS key of each event type */
   public abstract Map getEventInputRecordMap(int eventType);

   /**
    * @return a copy of rec with the event times set, or nothing if the object has no events
    */
   public Collection<FDSInputRecord> getEventInputRecords(FDSInputRecord rec)
   {
      if (d_eventTimes.isEmpty())
         return Collections.emptyList();
      // Works on a copy so that rec stays unchanged. Every event type sets its own key on this one
      // copy, so a single record carries all the times.
      FDSInputRecord timed = new FDSInputRecord(rec);
      for (Map.Entry<Integer, Double> e : d_eventTimes.entrySet())
         timed.setValue((String)getEventInputRecordMap(e.getKey()).get(e.getKey()), e.getValue());
      List<FDSInputRecord> recs = new ArrayList<FDSInputRecord>();
      recs.add(timed);
      return recs;
   }

   APyroDomainManager<?, ?> getManager()
   {
      return d_manager;
   }

   void setManager(APyroDomainManager<?, ?> manager)
   {
      d_manager = manager;
   }

   /** @return the managers of the model the object is in (none if it is in no manager) */
   public Collection<IPyroManager<?, ?>> getDomains()
   {
      return d_manager == null ? Collections.<IPyroManager<?, ?>>emptyList() : d_manager.getDomains();
   }

   protected void fireDomainEvent(PyroDomainEvent evt)
   {
      if (d_manager != null)
         d_manager.fireDomainEvent(evt);
   }

   /** Called once the object is read: files without event times get an empty set of them. */
   protected void fixSerializable()
   {
      // A field that is missing from the stream is read as null, because field initializers do not
      // run on reading.
      if (d_eventTimes == null)
         d_eventTimes = new TreeMap<Integer, Double>();
   }

   /** A copy with its own event times, in no manager. */
   @Override
   @SuppressWarnings("unchecked")
   public Object clone()
   {
      try
      {
         ActivatableObject clone = (ActivatableObject)super.clone();
         clone.d_eventTimes = (TreeMap<Integer, Double>)d_eventTimes.clone();
         // A clone is in no manager, so it sends no events until it is added to one.
         clone.d_manager = null;
         return clone;
      }
      catch (CloneNotSupportedException e)
      {
         throw new IllegalStateException(e);
      }
   }

   @Override
   public boolean equals(Object obj)
   {
      // Compares only event times; the manager and the exact subclass play no part unless a
      // subclass overrides this.
      return obj instanceof ActivatableObject && d_eventTimes.equals(((ActivatableObject)obj).d_eventTimes);
   }

   @Override
   public int hashCode()
   {
      return d_eventTimes.hashCode();
   }
}

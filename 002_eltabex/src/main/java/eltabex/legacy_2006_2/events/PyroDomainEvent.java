package eltabex.legacy_2006_2.events;

import java.util.EventObject;

/** A change of an object of the EltaBex 2006.2 model: what changed (type, object) and how (id). */
@Deprecated
public class PyroDomainEvent extends EventObject
{
   private static final long serialVersionUID = 1L;
   private final Object d_object;
   private final Class<?> d_type;
   /**
    * The kind of change; the sender picks the number, and this class gives it no meaning.
    */
   private final int d_id;

   public PyroDomainEvent(Object source, Object object, Class<?> type, int id)
   {
      super(source);
      d_object = object;
      d_type = type;
      d_id = id;
   }

   public PyroDomainEvent(Object source, Class<?> type, int id)
   {
      // With no separate object given, the source is both the sender and the changed object.
      this(source, source, type, id);
   }

   public Object getObject()
   {
      return d_object;
   }

   public Class<?> getType()
   {
      return d_type;
   }

   public int getID()
   {
      return d_id;
   }
}

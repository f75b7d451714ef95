package eltabex.io.eltabexV5V6;

/**
 * Holds the converted object of a legacy object once it exists. Loaders registered before the
 * conversion read it when they run, after every object has been converted.
 */
public class DelayedRef
{
   private Object d_obj;

   public Object get()
   {
      // Null until set is called, so loaders must run only after conversion.
      return d_obj;
   }

   public void set(Object obj)
   {
      d_obj = obj;
   }
}

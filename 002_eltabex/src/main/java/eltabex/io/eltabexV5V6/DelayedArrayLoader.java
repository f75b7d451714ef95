package eltabex.io.eltabexV5V6;

/**
 * Fills the elements of an array with the converted objects held by references, in order.
 */
public class DelayedArrayLoader implements DelayedLoader
{
   private final Object[] d_array;
   private final DelayedRef[] d_refs;

   public DelayedArrayLoader(Object[] array, DelayedRef[] refs)
   {
      d_array = array;
      d_refs = refs;
   }

   @Override
   public void run()
   {
      // The array must be at least as long as the refs. A ref never set leaves null in its
      // element.
      for (int i = 0; i < d_refs.length; ++i)
         d_array[i] = d_refs[i].get();
   }
}

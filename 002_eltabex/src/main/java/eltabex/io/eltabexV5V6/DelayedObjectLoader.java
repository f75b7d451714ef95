package eltabex.io.eltabexV5V6;

import java.lang.reflect.Field;

/**
 * Sets a field of a converted object to the converted object held by a reference.
 */
public class DelayedObjectLoader implements DelayedLoader
{
   private final Object d_target;
   private final Field d_field;
   private final DelayedRef d_ref;

   public DelayedObjectLoader(Object target, Field field, DelayedRef ref)
   {
      d_target = target;
      d_field = field;
      d_ref = ref;
   }

   @Override
   public void run()
   {
      try
      {
         // setAccessible lets private fields of the converted objects be set too.
         d_field.setAccessible(true);
         d_field.set(d_target, d_ref.get());
      }
      catch (IllegalAccessException e)
      {
         // run cannot throw checked exceptions, so the failure is rethrown unchecked.
         throw new IllegalStateException(e);
      }
   }
}

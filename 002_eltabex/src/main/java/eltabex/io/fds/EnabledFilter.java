package eltabex.io.fds;

import java.util.function.Predicate;

import eltabex.domain.IPyroObject;

/**
 * Accepts the objects that are enabled.
 */
public class EnabledFilter<T extends IPyroObject> implements Predicate<T>
{
   @Override
   public boolean test(T obj)
   {
      // The object must not be null.
      return obj.isEnabled();
   }
}

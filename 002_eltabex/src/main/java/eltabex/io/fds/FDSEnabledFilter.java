package eltabex.io.fds;

import java.util.function.Predicate;

import eltabex.domain.IPyroObject;

/**
 * Accepts the objects that are written to FDS input: those that are enabled.
 */
public class FDSEnabledFilter implements Predicate<IPyroObject>
{
   @Override
   public boolean test(IPyroObject obj)
   {
      // Null objects are rejected rather than failing.
      return obj != null && obj.isEnabled();
   }
}

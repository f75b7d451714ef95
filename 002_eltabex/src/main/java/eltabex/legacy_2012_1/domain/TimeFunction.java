/*
 * Serializable holders for time-dependent function shapes, where the concrete subclass records
 * which shape applies and its one public field carries the parameter.
 */
package eltabex.legacy_2012_1.domain;

import eltabex.legacy_2012_1.domain.ramp.Ramp;
import eltabex.legacy_2012_1.melvotra.units.UnitDouble;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.TimeFunction}, as read from old model files. */
@Deprecated
public abstract class TimeFunction<T> implements Serializable
{
   private static final long serialVersionUID = 1L;

   /**
    * Type parameter T is erased at runtime and plays no part in what is stored; the field's
    * declared type governs what is read.
    */
   public static class Custom extends TimeFunction<Ramp>
   {
      private static final long serialVersionUID = 1L;
      public Ramp val;
   }

   public static class TSquared extends TimeFunction<UnitDouble>
   {
      private static final long serialVersionUID = 1L;
      public UnitDouble val;
   }

   public static class TanH extends TimeFunction<UnitDouble>
   {
      private static final long serialVersionUID = 1L;
      public UnitDouble val;
   }
}

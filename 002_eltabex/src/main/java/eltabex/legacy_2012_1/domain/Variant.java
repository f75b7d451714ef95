/*
 * Serializable tagged values whose concrete subclass marks the kind: DefaultVar carries nothing,
 * while RampVar and UnitDoubleVar each wrap one value in val.
 */
package eltabex.legacy_2012_1.domain;

import eltabex.legacy_2012_1.domain.ramp.Ramp;
import eltabex.legacy_2012_1.melvotra.units.UnitDouble;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.Variant}, as read from old model files. */
@Deprecated
public abstract class Variant implements Serializable
{
   private static final long serialVersionUID = 1L;

   public static class DefaultVar extends Variant
   {
      private static final long serialVersionUID = 1L;
   }

   public static class RampVar extends Variant
   {
      private static final long serialVersionUID = 1L;
      public Ramp val;
   }

   public static class UnitDoubleVar extends Variant
   {
      private static final long serialVersionUID = 1L;
      public UnitDouble val;
      /**
       * Deserialization skips this constructor, since Java runs only the no-arg constructor of the
       * first non-serializable superclass, which here is Object.
       */
      public UnitDoubleVar(UnitDouble val)
      {
         this.val = val;
      }
   }
}

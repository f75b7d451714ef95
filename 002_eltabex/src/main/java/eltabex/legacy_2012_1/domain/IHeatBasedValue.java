/*
 * Types a heat-based value of a 2012.1 model as one of two forms told apart by their class: a
 * fixed quantity in Constant or a Ramp in Custom.
 */
package eltabex.legacy_2012_1.domain;

import eltabex.legacy_2012_1.domain.ramp.Ramp;
import eltabex.legacy_2012_1.melvotra.units.UnitDouble;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.IHeatBasedValue}, as read from old model files. */
@Deprecated
public interface IHeatBasedValue extends Serializable
{

   public static class Constant implements IHeatBasedValue, Serializable
   {
      private static final long serialVersionUID = 1L;
      public UnitDouble value;
   }

   public static class Custom implements IHeatBasedValue, Serializable
   {
      private static final long serialVersionUID = 1L;
      public Ramp value;
   }
}

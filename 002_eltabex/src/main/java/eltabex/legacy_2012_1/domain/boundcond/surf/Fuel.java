/*
 * Fuel has no fields of its own and only groups nested types: the IReaction implementations
 * ManualReac, which stores a HeatRelease, d_heatOfVap and an IIgnition, and MaterialReac, which
 * stores nothing.
 */
package eltabex.legacy_2012_1.domain.boundcond.surf;

import eltabex.legacy_2012_1.melvotra.units.UnitDouble;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.boundcond.surf.Fuel}, as read from old model files. */
@Deprecated
public class Fuel implements Serializable
{
   private static final long serialVersionUID = 1L;

   /**
    * IReaction and IIgnition do not extend Serializable, so each implementing class lists
    * Serializable itself; a stored implementation without it would fail to write.
    */
   public interface IReaction
   {
   }

   public static class ManualReac implements IReaction, Serializable
   {
      private static final long serialVersionUID = 1L;
      public HeatRelease d_heatRelease;
      public UnitDouble d_heatOfVap;
      public Fuel.ManualReac.IIgnition d_ignition;

      public interface IIgnition
      {
      }

      public static class ImmediateIgnite implements IIgnition, Serializable
      {
         private static final long serialVersionUID = 1L;
      }

      public static class TemperatureIgnite implements IIgnition, Serializable
      {
         private static final long serialVersionUID = 1L;
         public UnitDouble d_temperature;
      }
   }

   public static class MaterialReac implements IReaction, Serializable
   {
      private static final long serialVersionUID = 1L;
   }
}

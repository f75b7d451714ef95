/*
 * An air flow setting built from three parts: an untyped duct reference, a velocity profile chosen
 * by which IProfile class is stored, and a Rate subclass naming the flow quantity, with tangential
 * velocities, a TimeFunction and species injection shared through the base Rate.
 */
package eltabex.legacy_2012_1.domain.boundcond.surf;

import eltabex.legacy_2012_1.domain.TimeFunction;
import eltabex.legacy_2012_1.melvotra.units.UnitDouble;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.boundcond.surf.AirFlow}, as read from old model files. */
@Deprecated
public class AirFlow implements Serializable
{
   private static final long serialVersionUID = 1L;
   public Object d_duct;
   public AirFlow.IProfile d_profile;
   public AirFlow.Rate d_rate;

   public static class AtmosphericProf implements IProfile, Serializable
   {
      private static final long serialVersionUID = 1L;
      public double d_exponent;
      public UnitDouble d_origin;
   }

   public static class ExSpecMassFlux extends Rate
   {
      private static final long serialVersionUID = 1L;
   }

   /**
    * IProfile does not extend Serializable, so each implementing class declares Serializable
    * itself for d_profile to be written and read.
    */
   public interface IProfile
   {
   }

   public static class NormalVel extends Rate
   {
      private static final long serialVersionUID = 1L;
      public UnitDouble val;
      /**
       * Here and in TotalMassFlux and VolumeFlux, tanVelU and tanVelV hide Rate's fields of the
       * same name; a Rate-typed reference reads Rate's copies, and the stream stores both sets
       * apart.
       */
      public UnitDouble tanVelU;
      public UnitDouble tanVelV;
   }

   public static class ParabolicProf implements IProfile, Serializable
   {
      private static final long serialVersionUID = 1L;
   }

   public static abstract class Rate implements Serializable
   {
      private static final long serialVersionUID = 1L;
      public UnitDouble tanVelU;
      public UnitDouble tanVelV;
      public TimeFunction func;
      public SpecInjList specInj;
   }

   public static class TopHatProf implements IProfile, Serializable
   {
      private static final long serialVersionUID = 1L;
   }

   public static class TotalMassFlux extends Rate
   {
      private static final long serialVersionUID = 1L;
      public UnitDouble val;
      public UnitDouble tanVelU;
      public UnitDouble tanVelV;
   }

   public static class VolumeFlux extends Rate
   {
      private static final long serialVersionUID = 1L;
      public UnitDouble val;
      public UnitDouble tanVelU;
      public UnitDouble tanVelV;
   }
}

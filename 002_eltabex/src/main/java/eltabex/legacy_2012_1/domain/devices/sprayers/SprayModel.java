package eltabex.legacy_2012_1.domain.devices.sprayers;

import eltabex.legacy_2012_1.domain.NamedPyroObject;
import eltabex.legacy_2012_1.domain.TimeFunction;
import eltabex.legacy_2012_1.melvotra.units.UnitDouble;
import java.io.Serializable;

public class SprayModel extends NamedPyroObject
{
   private static final long serialVersionUID = 1L;
   public <R> R getJets() { return null; } //?
   public <R> R getDtInsert() { return null; } //?
   private Object[] d_name;
   public Object[] getName() { return d_name; }
   public <R> R getDropsPerSecond() { return null; } //?
   private SprayModel.FlowRate d_flowRate;
   public SprayModel.FlowRate getFlowRate() { return d_flowRate; }
   private UnitDouble d_sprayOffset;
   public UnitDouble getSprayOffset() { return d_sprayOffset; }
   public <R> R getParticle() { return null; } //?
   private String d_fYI;
   public String getFYI() { return d_fYI; }

   public static class VaryingFlowRate extends FlowRate
   {
      private static final long serialVersionUID = 1L;
      public static Object DEF_RAMP_INPUT; //?
      public Object d_pressureRamp; //?
      public UnitDouble d_opPressure;
      public UnitDouble d_kFactor;
      public UnitDouble d_rate;
      public TimeFunction d_ramp;
   }

   public static class PressurizedFlowRate extends FlowRate
   {
      private static final long serialVersionUID = 1L;
      public UnitDouble d_opPressure;
      public UnitDouble d_kFactor;
      public TimeFunction d_ramp;
   }

   public static class ExplicitFlowRate extends FlowRate
   {
      private static final long serialVersionUID = 1L;
      public UnitDouble d_rate;
      public TimeFunction d_ramp;
   }

   public static class Jet implements Serializable
   {
      private static final long serialVersionUID = 1L;
      public Object d_flowFrac; //?
      public UnitDouble d_velocity;
      public UnitDouble d_orificeDiam;
      public UnitDouble d_long1;
      public UnitDouble d_long2;
      public UnitDouble d_lat1;
      public UnitDouble d_lat2;
   }

   public static abstract class FlowRate implements Serializable
   {
      private static final long serialVersionUID = 1L;
   }
}

/*
 * Describes a spray as a particle, a list of jets, a drop rate, a flow rate, a spray offset and an
 * insertion interval, each read through a getter. Its constructor sets only the name, particle and
 * interval, so every other field stays null or 0 until it is read in. The flow rate is held
 * through the abstract FlowRate, and a caller tells the pressurized, explicit and varying forms
 * apart by their runtime class. Each Jet and FlowRate subclass exposes its data as public fields
 * with no checks.
 */
package eltabex.legacy_2012_1.domain.devices.sprayers;

import eltabex.legacy_2012_1.domain.NamedPyroObject;
import eltabex.legacy_2012_1.domain.TimeFunction;
import eltabex.legacy_2012_1.domain.particle.Particle;
import eltabex.legacy_2012_1.domain.ramp.IRampInput;
import eltabex.legacy_2012_1.domain.ramp.Ramp;
import eltabex.legacy_2012_1.domain.ramp.RampInputs;
import eltabex.legacy_2012_1.melvotra.units.UnitDouble;
import java.io.Serializable;
import java.util.List;

/** The EltaBex 2012.1 form of {@code eltabex.domain.devices.sprayers.SprayModel}, as read from old model files. */
@Deprecated
public class SprayModel extends NamedPyroObject
{
   private static final long serialVersionUID = 1L;
   /** A model with the defaults of a new spray model (insertion every 0.01 s, FDS's own default). */
   public SprayModel(String name, Particle particle)
   {
      setName(name);
      d_particle  = particle;
      d_dtInsert  = 0.01;
   }
   /**
    * Null for a model built by the constructor; getJets returns the stored list itself, so a
    * change made through it changes this model.
    */
   private List<SprayModel.Jet> d_jets;
   public List<SprayModel.Jet> getJets() { return d_jets; }
   private int d_dropsPerSecond;
   public int getDropsPerSecond() { return d_dropsPerSecond; }
   /**
    * Holds one of the FlowRate subclasses below, or null; a reader must test which before reaching
    * its fields.
    */
   private SprayModel.FlowRate d_flowRate;
   public SprayModel.FlowRate getFlowRate() { return d_flowRate; }
   private UnitDouble d_sprayOffset;
   public UnitDouble getSprayOffset() { return d_sprayOffset; }
   private Particle d_particle;
   public Particle getParticle() { return d_particle; }
   private double d_dtInsert;
   public double getDtInsert() { return d_dtInsert; }
   private boolean d_mixFracOnly;
   public boolean isMixFracOnly() { return d_mixFracOnly; }
   private boolean d_invokesMixFrac;
   public boolean invokesMixFrac() { return d_invokesMixFrac; }

   /**
    * Carries every field of PressurizedFlowRate and ExplicitFlowRate and adds a separate pressure
    * ramp.
    */
   public static class VaryingFlowRate extends FlowRate
   {
      private static final long serialVersionUID = 1L;
      /**
       * Static, so it is no part of a saved object's state: it is built once when the class
       * initialises, and every VaryingFlowRate shares that one instance.
       */
      public static final IRampInput DEF_RAMP_INPUT = new RampInputs.PressureInput();
      public Ramp d_pressureRamp;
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

   /**
    * One jet of the spray; d_flowFrac is a bare double while the other values carry units, and no
    * range is checked on any of them.
    */
   public static class Jet implements Serializable
   {
      private static final long serialVersionUID = 1L;
      public double d_flowFrac;
      public UnitDouble d_velocity;
      public UnitDouble d_orificeDiam;
      public UnitDouble d_long1;
      public UnitDouble d_long2;
      public UnitDouble d_lat1;
      public UnitDouble d_lat2;
   }

   /**
    * An empty common base, so the subclasses can be stored in d_flowRate as one type and saved
    * with it.
    */
   public static abstract class FlowRate implements Serializable
   {
      private static final long serialVersionUID = 1L;
   }
}

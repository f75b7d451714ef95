/*
 * Describes a particle cloud from the old format: a geometry and a particle, how many droplets it
 * starts with, how particles are inserted, and display and flag fields. The droplet count and
 * insertion are typed by empty marker interfaces. A converter must test the runtime class
 * (ConstDropletCount or DropDensityCount, InsertOnce or InsertPeriodically) before it can read
 * their public fields.
 */
package eltabex.legacy_2012_1.domain.geom;

import eltabex.legacy_2012_1.domain.particle.Particle;
import eltabex.legacy_2012_1.melvotra.geometry.objs.IGeom;
import eltabex.legacy_2012_1.melvotra.units.UnitDouble;
import java.awt.Color;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.geom.PartCloud}, as read from old model files. */
@Deprecated
public class PartCloud extends AFDSObject
{
   private static final long serialVersionUID = 1L;
   private IGeom d_geom;
   public IGeom getGeom() { return d_geom; }
   /**
    * Either droplet-count variant may sit here; the interface carries no data and is not
    * Serializable itself, so the concrete class decides what is written.
    */
   private PartCloud.IDropletCount d_initDrops;
   public PartCloud.IDropletCount getInitDrops() { return d_initDrops; }
   private PartCloud.IInsertion d_insertion;
   public PartCloud.IInsertion getInsertion() { return d_insertion; }
   private boolean d_static;
   public boolean isStatic() { return d_static; }
   private Particle d_particle;
   public Particle getParticle() { return d_particle; }
   private Color[] d_colors;
   public Color[] getColors() { return d_colors; }
   private EvacProps d_evac;
   public EvacProps getEvac() { return d_evac; }
   private boolean d_visible;
   public boolean isVisible() { return d_visible; }
   private boolean d_mixFracOnly;
   public boolean isMixFracOnly() { return d_mixFracOnly; }
   private boolean d_invokesMixFrac;
   public boolean invokesMixFrac() { return d_invokesMixFrac; }

   public static class ConstDropletCount implements IDropletCount, Serializable
   {
      private static final long serialVersionUID = 1L;
      public int d_dropCount;
   }

   public static class DropDensityCount implements IDropletCount, Serializable
   {
      private static final long serialVersionUID = 1L;
      public UnitDouble d_density;
   }

   public interface IDropletCount
   {
   }

   public interface IInsertion
   {
   }

   public static class InsertOnce implements IInsertion, Serializable
   {
      private static final long serialVersionUID = 1L;
      public UnitDouble massPerVolume;
   }

   /**
    * InsertOnce stores a single mass per volume, while this variant keeps two values: an interval
    * and a mass per time.
    */
   public static class InsertPeriodically implements IInsertion, Serializable
   {
      private static final long serialVersionUID = 1L;
      public UnitDouble dt;
      public UnitDouble massPerTime;
   }
}

/*
 * Stores a vent in its old serialized shape: a flat geometry, a fire spread, a surface,
 * open-boundary properties, colors, evacuation properties and flags. The geometry, fire spread and
 * open properties are nested classes with public fields, which a converter reads directly.
 */
package eltabex.legacy_2012_1.domain.geom;

import eltabex.legacy_2012_1.domain.ExSpec;
import eltabex.legacy_2012_1.domain.TimeBasedValue;
import eltabex.legacy_2012_1.domain.boundcond.surf.Surface;
import eltabex.legacy_2012_1.melvotra.units.UnitDouble;
import eltabex.legacy_2012_1.melvotra.units.UnitPoint3D;
import java.awt.Color;
import java.io.Serializable;
import java.util.Map;

/** The EltaBex 2012.1 form of {@code eltabex.domain.geom.Vent}, as read from old model files. */
@Deprecated
public class Vent extends AFDSObject
{
   private static final long serialVersionUID = 1L;
   private Vent.VentGeom d_geom;
   public Vent.VentGeom getGeom() { return d_geom; }
   private Vent.FireSpread d_fireSpread;
   public Vent.FireSpread getFireSpread() { return d_fireSpread; }
   private Surface d_surface;
   public Surface getSurface() { return d_surface; }
   private Vent.OpenProps d_openProps;
   public Vent.OpenProps getOpenProps() { return d_openProps; }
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

   /**
    * Unlike the IGeom fields elsewhere in this package, this is a byte d_plane, a value d_planeVal
    * and four bounds, all plain doubles with no unit attached. Any unit has to be supplied by the
    * reader, as TexOrigin does with Geometry.LU for raw coordinates.
    */
   public static class VentGeom implements Serializable
   {
      private static final long serialVersionUID = 1L;
      public byte d_plane;
      public double d_planeVal;
      public double d_minx;
      public double d_miny;
      public double d_maxx;
      public double d_maxy;
   }

   public static class FireSpread implements Serializable
   {
      private static final long serialVersionUID = 1L;
      public UnitPoint3D d_source;
      public UnitDouble d_spreadRate;
   }

   public static class OpenProps implements Serializable
   {
      private static final long serialVersionUID = 1L;
      public Map<ExSpec, UnitDouble> species;
      public UnitDouble temp;
      /**
       * Pressure is a time-based value, while species amounts and temperature are single values.
       */
      public TimeBasedValue<UnitDouble> pressure;
   }
}

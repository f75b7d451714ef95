package eltabex.legacy_2012_1.domain.geom;

import java.io.Serializable;

public class Vent extends AFDSObject
{
   private static final long serialVersionUID = 1L;
   private Vent.VentGeom d_geom;
   public Vent.VentGeom getGeom() { return d_geom; }
   public <R> R getFireSpread() { return null; } //?
   public <R> R getSurface() { return null; } //?
   public <R> R getOpenProps() { return null; } //?
   private String d_name;
   public String getName() { return d_name; }

   public static class VentGeom implements Serializable
   {
      private static final long serialVersionUID = 1L;
      public Object d_plane; //?
      public Object d_planeVal; //?
      public Object d_minx; //?
      public Object d_miny; //?
      public Object d_maxx; //?
      public Object d_maxy; //?
   }
}

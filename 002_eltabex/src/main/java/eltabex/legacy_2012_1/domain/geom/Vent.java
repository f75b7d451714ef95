package eltabex.legacy_2012_1.domain.geom;

import java.io.Serializable;

public class Vent implements Serializable
{
   private static final long serialVersionUID = 1L;

   public static class VentGeom implements Serializable
   {
      private static final long serialVersionUID = 1L;
   }
}

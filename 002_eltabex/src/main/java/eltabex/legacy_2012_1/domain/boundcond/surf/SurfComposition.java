/*
 * A surface's make-up: an ordered layer list, each layer a thickness plus components pairing a
 * Material with a mass fraction, along with a layer divide value and a Backing.
 */
package eltabex.legacy_2012_1.domain.boundcond.surf;

import eltabex.legacy_2012_1.domain.boundcond.mat.Material;
import eltabex.legacy_2012_1.melvotra.units.UnitDouble;
import java.io.Serializable;
import java.util.Collection;
import java.util.List;

/** The EltaBex 2012.1 form of {@code eltabex.domain.boundcond.surf.SurfComposition}, as read from old model files. */
@Deprecated
public class SurfComposition implements Serializable
{
   private static final long serialVersionUID = 1L;
   public List<SurfLayer> d_layers;
   /**
    * Boxed Double, so unlike the primitive fields it can be null when unset.
    */
   public Double d_layerDivide;
   public Backing d_backing;

   public static class SurfLayer implements Serializable
   {
      private static final long serialVersionUID = 1L;
      private Collection<SurfComponent> d_components;
      public Collection<SurfComponent> getComponents() { return d_components; }
      public UnitDouble d_thickness;

      public static class SurfComponent implements Serializable
      {
         private static final long serialVersionUID = 1L;
         public Material d_material;
         /**
          * Primitive, so it reads as 0.0 rather than null when absent.
          */
         public double d_massFraction;
      }
   }
}

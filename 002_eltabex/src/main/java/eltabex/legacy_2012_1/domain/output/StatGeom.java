package eltabex.legacy_2012_1.domain.output;

import eltabex.legacy_2012_1.LegacyDictionary_2012_1;
import eltabex.legacy_2012_1.domain.Grid;
import eltabex.legacy_2012_1.geom.Geometry;
import eltabex.legacy_2012_1.melvotra.geometry.objs.IGeom;
import java.io.Serializable;
import melvotra.geometry.AABox;

/** The EltaBex 2012.1 form of {@code eltabex.domain.output.StatGeom}, as read from old model files. */
@Deprecated
public class StatGeom implements Serializable
{
   /**
    * Carries no fields of its own; it only nests GridGeom.
    */
   private static final long serialVersionUID = 1L;

   public static class GridGeom implements IGeom, Serializable
   {
      private static final long serialVersionUID = 1L;
      public Grid grid;
      @Override
      public AABox getBoundingBox(AABox box)
      {
         // grid must be set, or this throws. The passed box is filled in place and returned.
         box.set(grid.getMinPoint().getValue(Geometry.LU), grid.getMaxPoint().getValue(Geometry.LU));
         return box;
      }
      /** The grid is linked by the caller once the grids are converted. */
      @Override
      public eltabex.domain.output.StatGeom.GridGeom fromLegacy(LegacyDictionary_2012_1 dict) { return new eltabex.domain.output.StatGeom.GridGeom(null); }
   }
}

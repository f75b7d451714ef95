package eltabex.io.extloader;

import java.awt.Color;

import eltabex.domain.boundcond.surf.Surface;

import melvotra.scene3d.geom.IPrimProps;

import teltaria.IPyroPrimProps;
import teltaria.IPyroSurface;

/**
 * Presents the display properties of primitives (color, line and point sizes, surface) to the
 * external loader.
 */
public class PrimPropWrapper implements IPyroPrimProps
{
   private final DataStore d_store;
   private final IPrimProps d_props;

   public PrimPropWrapper(DataStore store, IPrimProps props)
   {
      d_store = store;
      d_props = props;
   }

   @Override
   public Type getType()
   {
      // Face is tested before Edge and Vertex, so props of more than one kind report the first
      // match.
      if (d_props instanceof IPrimProps.Face)
         return Type.FACE;
      if (d_props instanceof IPrimProps.Edge)
         return Type.EDGE;
      if (d_props instanceof IPrimProps.Vertex)
         return Type.VERTEX;
      // Props of no known kind are GENERIC.
      return Type.GENERIC;
   }

   @Override
   public Color getColor()
   {
      return d_props.getColor();
   }

   @Override
   public double getPointSize()
   {
      return d_props.getPointSize();
   }

   @Override
   public double getEdgeWidth()
   {
      return d_props.getEdgeWidth();
   }

   @Override
   public int getEdgeStipple()
   {
      return d_props.getEdgeStipple();
   }

   /** @return the surface of the primitives, or null when their material is not a surface */
   @Override
   public IPyroSurface getMaterial()
   {
      // A material that is not a Surface, or no material, gives null.
      return d_props.getMaterial() instanceof Surface ? d_store.getSurface((Surface) d_props.getMaterial()) : null;
   }
}

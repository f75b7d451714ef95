package eltabex.io.fds.v6.renderers;

import java.util.Collection;

import eltabex.domain.IPyroObject;
import eltabex.domain.rasterization.FDSObjectRasterization;
import eltabex.domain.rasterization.FDSRasterization;
import eltabex.domain.rasterization.FaceProps;
import eltabex.io.fds.IFDSRecordRenderer;

import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.IGeom;
import melvotra.util.Pair;

/**
 * Base of the renderers of objects that FDS reads as boxes: an object whose geometry is not a
 * mesh-aligned box is first rasterized into blocks, and each block is written as a record.
 *
 * @param <T> the object type
 */
public abstract class AFDSObjRenderer<T extends IPyroObject> extends AFDS6Renderer
{
   private final FDSRasterization d_raster;

   protected AFDSObjRenderer(FDSRasterization raster)
   {
      d_raster = raster;
   }

   /** Writes one block made from the source objects, with the properties of each face. */
   protected abstract boolean renderBlock(IFDSRecordRenderer props, AABoxGeom geom, Collection<T> srcObjs,
      FaceProps[] faceProps);

   /** Writes an object that needs no rasterizing. */
   protected abstract boolean renderBlock(IFDSRecordRenderer props, T obj);

   @SuppressWarnings("unchecked")
   @Override
   protected boolean render(IFDSRecordRenderer props, IPyroObject obj)
   {
      T o = (T) obj;
      if (!d_raster.shouldRasterize(obj))
         return renderBlock(props, o);

      FDSObjectRasterization r = d_raster.rasterize(obj);
      boolean result = false;
      for (Pair<IGeom, FaceProps[]> block : r.geoms)
         if (block.v1 instanceof AABoxGeom)
            result |= renderBlock(props, (AABoxGeom) block.v1, (Collection<T>) (Collection<?>) r.sources, block.v2);
      return result;
   }
}

package eltabex.io.fds.v6.renderers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import eltabex.domain.IPyroObject;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.rasterization.FDSObjectRasterization;
import eltabex.domain.rasterization.FDSRasterization;
import eltabex.domain.rasterization.FaceProps;
import eltabex.io.fds.IFDSRecordRenderer;

import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.IGeom;
import melvotra.util.Pair;

/**
 * Base of the renderers of objects that FDS reads as boxes: an object whose geometry is not a
 * mesh-aligned box is first rasterized into blocks, and each block is written as a record. The
 * objects rendered together are rasterized together, so objects merged by the rasterization
 * options write their shared blocks once, at the first of them.
 *
 * @param <T> the object type
 */
public abstract class AFDSObjRenderer<T extends IPyroObject> extends AFDS6Renderer
{
   private final FDSRasterization d_raster;
   /** The blocks of each rasterized object of the objects being rendered, shared by merged objects. */
   private final Map<IPyroObject, FDSObjectRasterization> d_groups = new IdentityHashMap<>();

   protected AFDSObjRenderer(FDSRasterization raster)
   {
      d_raster = raster;
   }

   /** Writes one block made from the source objects, with the properties of each face. */
   protected abstract boolean renderBlock(IFDSRecordRenderer props, AABoxGeom geom, Collection<T> srcObjs,
      FaceProps[] faceProps);

   /** Writes an object that needs no rasterizing. */
   protected abstract boolean renderBlock(IFDSRecordRenderer props, T obj);

   @Override
   public boolean render(IFDSRecordRenderer props, Collection<? extends IPyroObject> objs)
   {
      // Every object the rasterization selects must be an FDSObject, otherwise this cast fails.
      List<FDSObject> rasterized = new ArrayList<>();
      for (IPyroObject obj : objs)
         if (d_raster.shouldRasterize(obj))
            rasterized.add((FDSObject) obj);
      // The map is cleared so that groups from an earlier call are not reused. Identity keys keep
      // objects that are equal but distinct in their own groups.
      d_groups.clear();
      for (FDSObjectRasterization r : d_raster.rasterize(rasterized))
         for (FDSObject src : r.sources)
            d_groups.put(src, r);
      // This renders each object in turn, then doneRendering.
      return super.render(props, objs);
   }

   @SuppressWarnings("unchecked")
   @Override
   protected boolean render(IFDSRecordRenderer props, IPyroObject obj)
   {
      T o = (T) obj;
      FDSObjectRasterization r = d_groups.get(obj);
      if (r == null)
         return renderBlock(props, o);
      // merged into the blocks of the first object of its group
      if (r.sources.get(0) != obj)
         return false;
      boolean result = false;
      for (Pair<IGeom, FaceProps[]> block : r.geoms)
         if (block.v1 instanceof AABoxGeom)
            result |= renderBlock(props, (AABoxGeom) block.v1, (Collection<T>) (Collection<?>) r.sources, block.v2);
      return result;
   }
}

package eltabex.io.fds.v6.renderers;

import java.awt.Color;
import java.util.Map;
import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;

/**
 * Writes the surfaces used by the objects written (and those asked for) as SURF records: ID,
 * color, FYI and the surface's additional fields. The predefined surfaces (INERT, OPEN, MIRROR,
 * ...) are known to FDS and are not written.
 */
public class SurfaceRenderer extends AFDS6UniqueRenderer
{
   public SurfaceRenderer(FDSNameMap nameMap)
   {
      super(nameMap);
   }

   @Override
   public void getPyroTypes(Set<Class<? extends IPyroObject>> types)
   {
      types.add(Surface.class);
   }

   @Override
   public boolean markDependency(eltabex.domain.dependencies.DepSnapshot deps, IPyroObject obj, boolean renderExplicit)
   {
      return !((Surface) obj).isPredefined();
   }

   @Override
   protected boolean render(IFDSRecordRenderer props, IPyroObject obj)
   {
      Surface surf = (Surface) obj;
      FDSRenderRecord rec = FDS6Const.newRenderRecord("SURF");
      rec.setValue("ID", surf.getName());
      Color color = surf.getColor();
      if (color != null)
         renderColor(rec, true, color, "RGB", null, "TRANSPARENCY");
      if (surf.getFYI() != null && !surf.getFYI().isEmpty())
         rec.setValue("FYI", surf.getFYI());
      renderCustomFDSProps(rec, surf);
      props.render(rec, surf);
      return true;
   }
}

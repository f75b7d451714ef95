package eltabex.io.fds.v6.renderers;

import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.mat.Material;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;

/**
 * Writes the materials used by the surfaces written (and those asked for) as MATL records: the
 * ID and the material's additional fields.
 */
public class MaterialRenderer extends AFDS6UniqueRenderer
{
   public MaterialRenderer(FDSNameMap nameMap)
   {
      super(nameMap);
   }

   @Override
   public void getPyroTypes(Set<Class<? extends IPyroObject>> types)
   {
      types.add(Material.class);
   }

   @Override
   public boolean markDependency(eltabex.domain.dependencies.DepSnapshot deps, IPyroObject obj, boolean renderExplicit)
   {
      return true;
   }

   @Override
   protected boolean render(IFDSRecordRenderer props, IPyroObject obj)
   {
      Material matl = (Material) obj;
      FDSRenderRecord rec = FDS6Const.newRenderRecord("MATL");
      rec.setValue("ID", matl.getName());
      renderCustomFDSProps(rec, matl);
      props.render(rec, matl);
      return true;
   }
}

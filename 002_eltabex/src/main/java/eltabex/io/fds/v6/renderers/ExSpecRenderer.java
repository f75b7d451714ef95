package eltabex.io.fds.v6.renderers;

import java.util.Map;
import java.util.Set;

import eltabex.domain.ExSpec;
import eltabex.domain.IPyroObject;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;

/**
 * Writes species as SPEC records, each at most once, and remembers the ID each got so that other
 * records (vents, surfaces) can name them.
 */
public class ExSpecRenderer extends AFDS6UniqueRenderer
{
   public ExSpecRenderer(FDSNameMap nameMap)
   {
      super(nameMap);
   }

   @Override
   public void getPyroTypes(Set<Class<? extends IPyroObject>> types)
   {
      types.add(ExSpec.class);
   }

   /** @return the ID of the species' SPEC record */
   public String getID(ExSpec spec)
   {
      return getNameMap().getName(spec);
   }

   @Override
   protected boolean render(IFDSRecordRenderer props, IPyroObject obj)
   {
      ExSpec spec = (ExSpec) obj;
      FDSRenderRecord rec = FDS6Const.newRenderRecord("SPEC");
      rec.setValue("ID", getNameMap().mapToName("SPEC", spec));
      if (spec.getCustomFDSProps() != null)
         for (Map.Entry<String, String> e : spec.getCustomFDSProps().getProps().entrySet())
            rec.addUnknownProp(e.getKey(), e.getValue());
      props.render(rec, obj);
      return true;
   }
}

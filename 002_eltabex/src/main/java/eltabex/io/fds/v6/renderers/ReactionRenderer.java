/*
 * Writes each combustion reaction as one REAC record: its ID and fuel through the name map, then
 * the fuel's C, H, O and N atoms, the CO and soot yields, suppression, ideal, EPUMO2 and critical
 * flame temperature, followed by the FYI text and additional fields. The finished record is passed
 * to props.render together with the reaction.
 */
package eltabex.io.fds.v6.renderers;

import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.reaction.Reaction;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;

/**
 * Writes the active reactions as REAC records: fuel, fuel composition, yields, suppression,
 * ideal heat of combustion, energy per unit mass of oxygen, critical flame temperature, FYI and
 * the reaction's additional fields.
 */
public class ReactionRenderer extends AFDS6UniqueRenderer
{
   public ReactionRenderer(FDSNameMap nameMap)
   {
      super(nameMap);
   }

   @Override
   public void getPyroTypes(Set<Class<? extends IPyroObject>> types)
   {
      types.add(Reaction.class);
   }

   @Override
   protected boolean render(IFDSRecordRenderer props, IPyroObject obj)
   {
      Reaction reac = (Reaction) obj;
      FDSRenderRecord rec = FDS6Const.newRenderRecord("REAC");
      rec.setValue("ID", getNameMap().mapToName("REAC", reac));
      // The fuel is mapped under the SPEC kind, not REAC, so it is named as a species. A reaction
      // without fuel omits FUEL.
      if (reac.getFuel() != null)
         rec.setValue("FUEL", getNameMap().mapToName("SPEC", reac.getFuel()));
      rec.setValue("C", reac.getC(), false);
      rec.setValue("H", reac.getH(), false);
      rec.setValue("O", reac.getO(), false);
      rec.setValue("N", reac.getN(), false);
      rec.setValue("CO_YIELD", reac.getCOYield(), false);
      rec.setValue("SOOT_YIELD", reac.getSootYield(), false);
      rec.setValue("SUPPRESSION", reac.allowSuppression(), false);
      rec.setValue("IDEAL", reac.isIdeal(), false);
      rec.setValue("EPUMO2", reac.getEpumo2(), false);
      rec.setValue("CRITICAL_FLAME_TEMPERATURE", reac.getCritFlameTemp(), false);
      // FYI is written only when the text is non-empty; both null and "" leave it out.
      if (reac.getFYI() != null && !reac.getFYI().isEmpty())
         rec.setValue("FYI", reac.getFYI());
      renderCustomFDSProps(rec, reac);
      props.render(rec, reac);
      return true;
   }
}

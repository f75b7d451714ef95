/*
 * Builds simple-chemistry reactions from REAC records. process resolves the fuel species, adding a
 * predefined species the model lacks, and then reads composition, yields, flags and optional
 * energies. The claimed field names go into used, and keepOtherFields keeps whatever else the
 * record holds. d_first persists across calls, so the order in which records arrive decides which
 * reaction is set as the list's active one.
 */
package eltabex.io.fds.v6.parsers;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.reaction.ReactionList;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

import melvotra.units.UnitDouble;

/**
 * Parses REAC records into active simple-chemistry reactions: fuel, fuel composition, yields,
 * suppression, ideal heat of combustion, energy per unit mass of oxygen, critical flame
 * temperature and FYI; the other fields are kept with the reaction and written back as read.
 */
public class ReactionParser extends AFDS6Parser
{
   /**
    * True until the first REAC is processed; that reaction becomes the list's active reaction, and
    * each later one is only flagged active itself.
    */
   private boolean d_first = true;

   public ReactionParser(FDS6ParsingInfo parsingInfo)
   {
      super(parsingInfo);
   }

   @Override
   public void getRecordTypes(Set<String> types)
   {
      types.add("REAC");
   }

   @Override
   public void getUnsupportedFields(String type, Map<String, String> unsupportedFields)
   {
   }

   @Override
   protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException
   {
      String id = generateName(rec, "ID", Intl.intl("Reaction"));
      Reaction reac = new Reaction(id, Reaction.ReacType.SIMPLE);
      // These keys are the fields this method reads itself; keepOtherFields treats every other key
      // of the record as additional.
      Set<String> used = new HashSet<>(Set.of("ID", "C", "H", "O", "N", "SOOT_YIELD", "CO_YIELD", "SUPPRESSION",
         "IDEAL", "EPUMO2", "CRITICAL_FLAME_TEMPERATURE", "FYI"));

      // FUEL joins the used set only when it resolves to a species, so an unknown fuel name stays
      // among the other fields.
      if (rec.contains("FUEL"))
      {
         ExSpec fuel = getParsingInfo().findObject(ExSpec.class, rec.getString("FUEL"));
         // a predefined fuel without a SPEC record joins the model's species, as the editor picks it
         if (fuel == null && ExSpecList.isPredefinedSpecies(rec.getString("FUEL")))
         {
            fuel = new ExSpec(ExSpecList.getPredefinedSpecies(rec.getString("FUEL")));
            getContainer().getExSpecList().add(fuel);
            flagObjectAdded(fuel);
         }
         if (fuel != null)
         {
            reac.setFuel(fuel);
            used.add("FUEL");
         }
      }
      // The argument order is H, C, O, N, unlike the order in which the keys were listed above.
      reac.setFuelComp(dbl(rec, "H"), dbl(rec, "C"), dbl(rec, "O"), dbl(rec, "N"));
      reac.setYields(dbl(rec, "CO_YIELD"), dbl(rec, "SOOT_YIELD"));
      reac.setSuppression(rec.getBoolean("SUPPRESSION", true));
      reac.setIdeal(rec.getBoolean("IDEAL", true));
      if (rec.contains("EPUMO2"))
         reac.setEpumo2(rec.getUnitDouble("EPUMO2"));
      if (rec.contains("CRITICAL_FLAME_TEMPERATURE"))
         reac.setCritFlameTemp(rec.getUnitDouble("CRITICAL_FLAME_TEMPERATURE"));
      if (rec.contains("FYI"))
         reac.setFYI(rec.getString("FYI"));
      keepOtherFields(reac, rec, used);

      ReactionList reactions = getContainer().getReactions();
      reactions.add(reac);
      if (d_first)
         reactions.setActiveReaction(reac);
      else
         reac.setActive(true);
      d_first = false;
      flagObjectAdded(reac);
      return true;
   }

   /**
    * Accepts a value with a unit, whose unit is dropped, or a plain number, so the yields and atom
    * counts come out as bare doubles.
    */
   private static double dbl(FDSParseRecord rec, String key)
   {
      Object v = rec.get(key, true);
      return v instanceof UnitDouble ? ((UnitDouble) v).getValueNoUnit() : ((Number) v).doubleValue();
   }
}

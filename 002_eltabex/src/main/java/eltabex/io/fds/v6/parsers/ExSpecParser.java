package eltabex.io.fds.v6.parsers;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.RampInputs;
import eltabex.domain.variant.Variant;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.unitsystem.SIUS;

import melvotra.units.UnitDouble;

/**
 * Parses SPEC records into species, which the records read after them (REAC FUEL, SURF, VENT,
 * INIT, DEVC and output SPEC_ID) then name. A predefined species (PROPANE, SOOT, ...) is a copy of
 * the predefined one; a primitive species takes its formula or molecular weight and properties, a
 * lumped one its composition; the other fields of the record are kept with the species and
 * written back as read (see {@link eltabex.io.fds.v6.renderers.ExSpecRenderer}).
 */
public class ExSpecParser extends AFDS6Parser
{
   public ExSpecParser(FDS6ParsingInfo parsingInfo)
   {
      super(parsingInfo);
   }

   @Override
   public void getRecordTypes(Set<String> types)
   {
      types.add("SPEC");
   }

   @Override
   public void getUnsupportedFields(String type, Map<String, String> unsupportedFields)
   {
   }

   @Override
   protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException
   {
      String id = parseName(rec, "ID", ExSpec.class);
      // An empty ID is treated like a missing one.
      if (id == null || id.isEmpty())
      {
         addWarning(rec, Intl.intl("Species has no ID."), Intl.intl("Adding species to additional records section."));
         return false;
      }
      // a species the model has already (its AIR) takes the record's fields
      ExSpec spec = getParsingInfo().findObject(ExSpec.class, id);
      if (spec != null)
      {
         // Only the ID is read. Every other field of the record is kept and written as read.
         keepOtherFields(spec, rec, Set.of("ID"));
         spec.setForceWrite(true);
         return true;
      }
      // These fields are read for every kind of species.
      Set<String> used = new HashSet<>(Set.of("ID", "LUMPED_COMPONENT_ONLY", "MASS_FRACTION_0", "FYI"));
      if (ExSpecList.isPredefinedSpecies(id))
         spec = new ExSpec(ExSpecList.getPredefinedSpecies(id));
      else
      {
         // A SPEC_ID makes the species lumped. VOLUME_FRACTION selects volume fractions, otherwise
         // mass fractions.
         spec = new ExSpec(id, rec.contains("SPEC_ID")
            ? rec.contains("VOLUME_FRACTION") ? ExSpec.TYPE_LUMPED_VOLUME : ExSpec.TYPE_LUMPED_MASS
            : ExSpec.TYPE_PRIMITIVE);
         if (spec.getType() == ExSpec.TYPE_PRIMITIVE)
            parsePrimitive(rec, spec, used);
         else
         {
            List<String> ids = rec.getList("SPEC_ID", false);
            List<Object> fracs = rec.getList(spec.getType() == ExSpec.TYPE_LUMPED_VOLUME ? "VOLUME_FRACTION" : "MASS_FRACTION", false);
            // Insertion order keeps the components in the order of the file.
            Map<ExSpec, Double> comp = new LinkedHashMap<>();
            // Components pair up to the shorter of the two lists. Without fractions the
            // composition is empty.
            for (int i = 0; fracs != null && i < ids.size() && i < fracs.size(); ++i)
            {
               ExSpec part = getParsingInfo().findObject(ExSpec.class, ids.get(i));
               // A predefined component not yet in the model is added to it on first use.
               if (part == null && ExSpecList.isPredefinedSpecies(ids.get(i)))
               {
                  part = new ExSpec(ExSpecList.getPredefinedSpecies(ids.get(i)));
                  getContainer().getExSpecList().add(part);
                  flagObjectAdded(part);
               }
               // One unresolved component or missing fraction leaves the whole record as text.
               // Predefined components added above stay in the model.
               if (part == null || fracs.get(i) == null)
                  return false;
               comp.put(part, ((Number) fracs.get(i)).doubleValue());
            }
            spec.setComposition(spec.getType(), comp);
            used.addAll(List.of("SPEC_ID", "MASS_FRACTION", "VOLUME_FRACTION"));
         }
      }
      if (rec.contains("LUMPED_COMPONENT_ONLY"))
         spec.setLumpedComponentOnlyRule(rec.getBoolean("LUMPED_COMPONENT_ONLY") ? ExSpec.LUMPED_RULE.TRUE : ExSpec.LUMPED_RULE.FALSE);
      if (rec.contains("MASS_FRACTION_0"))
         spec.setMassFrac0(((Number) rec.get("MASS_FRACTION_0")).doubleValue());
      if (rec.contains("FYI"))
         spec.setFYI(rec.getString("FYI"));
      keepOtherFields(spec, rec, used);

      // read from the file: written back even when nothing uses it
      spec.setForceWrite(true);

      int exists = existsStatus(rec, spec, ExSpec.class);
      if (exists != 0)
         return convertToReturn(exists);
      getContainer().getExSpecList().add(spec);
      flagObjectAdded(spec);
      return true;
   }

   /** The formula or molecular weight and the properties of a primitive species, each in the FDS unit of its field. */
   private void parsePrimitive(FDSParseRecord rec, ExSpec spec, Set<String> used)
   {
      if (rec.contains("FORMULA"))
         spec.setChemFormula(rec.getString("FORMULA"));
      else if (rec.contains("MW"))
         spec.setMolecularWeight(SIUS.newud(((Number) rec.get("MW")).doubleValue(), 17));
      ExSpec.PrimitiveParams pp = spec.getPrimParams();
      pp.setDiffusivity(variant(rec, "DIFFUSIVITY", "RAMP_D", 91, used));
      pp.setViscosity(variant(rec, "VISCOSITY", "RAMP_MU", 41, used));
      pp.setConductivity(variant(rec, "CONDUCTIVITY", "RAMP_K", 19, used));
      pp.setSpecHeat(variant(rec, "SPECIFIC_HEAT", "RAMP_CP", 11, used));
      pp.setSpecHeatLiquid(variant(rec, "SPECIFIC_HEAT_LIQUID", "RAMP_CP_L", 11, used));
      if (rec.contains("SIGMALJ"))
         pp.setSigmaLJ(((Number) rec.get("SIGMALJ")).doubleValue(), true);
      if (rec.contains("EPSILONKLJ"))
         pp.setEpsilonKLJ(((Number) rec.get("EPSILONKLJ")).doubleValue(), true);
      if (rec.contains("RADCAL_ID"))
         pp.setRadCalSurrogate(rec.getString("RADCAL_ID"));
      // The solid fields are read only for an aerosol. They are in the used list either way, so
      // otherwise they are neither read nor kept.
      if (rec.getBoolean("AEROSOL", true))
      {
         pp.setAerosol(true);
         if (rec.contains("DENSITY_SOLID"))
            pp.setDensitySolid(SIUS.newud(((Number) rec.get("DENSITY_SOLID")).doubleValue(), 4));
         if (rec.contains("CONDUCTIVITY_SOLID"))
            pp.setConductivitySolid(SIUS.newud(((Number) rec.get("CONDUCTIVITY_SOLID")).doubleValue(), 19));
         if (rec.contains("MEAN_DIAMETER"))
            pp.setMeanDiameter(rec.getUnitDouble("MEAN_DIAMETER"));
      }
      if (rec.contains("REFERENCE_TEMPERATURE"))
         pp.setRefTemp(rec.getUnitDouble("REFERENCE_TEMPERATURE"), true);
      pp.setRefEnthalpy(constant(rec, "REFERENCE_ENTHALPY", 65));
      pp.setDensityLiquid(constant(rec, "DENSITY_LIQUID", 4));
      pp.setVapTemp(constant(rec, "VAPORIZATION_TEMPERATURE", 1));
      pp.setMeltingTemp(constant(rec, "MELTING_TEMPERATURE", 1));
      pp.setHoVaporization(constant(rec, "HEAT_OF_VAPORIZATION", 46));
      pp.setEoFormation(constant(rec, "ENTHALPY_OF_FORMATION", 86));
      pp.setHVRefTemp(constant(rec, "H_V_REFERENCE_TEMPERATURE", 1));
      used.addAll(List.of("FORMULA", "MW", "SIGMALJ", "EPSILONKLJ", "RADCAL_ID", "AEROSOL", "DENSITY_SOLID", "CONDUCTIVITY_SOLID",
         "MEAN_DIAMETER", "REFERENCE_TEMPERATURE", "REFERENCE_ENTHALPY", "DENSITY_LIQUID", "VAPORIZATION_TEMPERATURE",
         "MELTING_TEMPERATURE", "HEAT_OF_VAPORIZATION", "ENTHALPY_OF_FORMATION", "H_V_REFERENCE_TEMPERATURE"));
   }

   /** A value in the SI unit of the type id (a temperature field's value in its own unit), or null when not given. */
   private static UnitDouble constant(FDSParseRecord rec, String key, int unitType)
   {
      Object v = rec.get(key);
      // A value given with a unit, such as a temperature, stays as given. A plain number takes the
      // SI unit of the type id.
      return v == null ? null : v instanceof UnitDouble ? (UnitDouble) v : SIUS.newud(((Number) v).doubleValue(), unitType);
   }

   /** A constant, the RAMP named in the ramp field, or the default. */
   private Variant variant(FDSParseRecord rec, String key, String rampKey, int unitType, Set<String> used)
   {
      used.add(key);
      // A ramp wins over the constant. A RAMP name that finds no ramp falls back to the constant
      // and keeps the ramp field.
      Ramp ramp = rec.contains(rampKey) ? getParsingInfo().getRamp(rec.getString(rampKey), RampInputs.TIME, unitType, false) : null;
      if (ramp != null && used.add(rampKey))
         return Variant.ramp(ramp);
      UnitDouble v = constant(rec, key, unitType);
      return v == null ? Variant.DEFAULT : Variant.constant(v);
   }
}

/*
 * Turns each MATL record into a solid or liquid Material and adds it to the container's material
 * manager. The work runs in two passes. process builds each material and its reactions, and
 * registers an empty byproducts object for every reaction. done runs after all records and fills
 * those objects with species and residue materials, which lets a reaction name a material whose
 * record comes later in the file. Fields not read here are stored with the material so they are
 * written back unchanged.
 */
package eltabex.io.fds.v6.parsers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.IHeatBasedValue;
import eltabex.domain.boundcond.mat.LiquidPyrolysis;
import eltabex.domain.boundcond.mat.LiquidReaction;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.mat.ReacByproducts;
import eltabex.domain.boundcond.mat.SolidPyrolysis;
import eltabex.domain.boundcond.mat.SolidReaction;
import eltabex.domain.boundcond.mat.ThermalProps;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.RampInputs;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.unitsystem.SIUS;

import melvotra.units.UnitDouble;

/**
 * Parses MATL records into materials: the ID, the thermal properties (constant or a RAMP over
 * temperature), the heat of combustion and the reactions of a solid or the boiling of a liquid;
 * the other fields are kept with the material as its additional fields and written back as read.
 */
public class MaterialParser extends AFDS6Parser
{
   /** The byproducts of each reaction read, with their record and reaction index, filled once all materials are read. */
   private final List<Object[]> d_byproducts = new ArrayList<>();

   public MaterialParser(FDS6ParsingInfo parsingInfo)
   {
      super(parsingInfo);
   }

   @Override
   public void getRecordTypes(Set<String> types)
   {
      types.add("MATL");
   }

   @Override
   public void getUnsupportedFields(String type, Map<String, String> unsupportedFields)
   {
   }

   @Override
   protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException
   {
      // A record without a usable ID is not converted, and returning false leaves it in the
      // additional records.
      String id = parseName(rec, "ID", Material.class);
      if (id == null || id.isEmpty())
      {
         addWarning(rec, Intl.intl("Material has no ID."), Intl.intl("Adding material to additional records section."));
         return false;
      }
      // These are the fields read below; keepOtherFields is given this set, so any field read
      // below must also be listed here.
      Set<String> used = new HashSet<>(Set.of("ID", "DENSITY", "CONDUCTIVITY", "CONDUCTIVITY_RAMP", "SPECIFIC_HEAT",
         "SPECIFIC_HEAT_RAMP", "EMISSIVITY", "ABSORPTION_COEFFICIENT", "HEAT_OF_COMBUSTION", "HEAT_OF_REACTION", "A", "E",
         "N_S", "N_T", "N_REACTIONS", "THRESHOLD_TEMPERATURE", "REFERENCE_TEMPERATURE", "PYROLYSIS_RANGE", "HEATING_RATE",
         "NU_SPEC", "SPEC_ID", "NU_MATL", "MATL_ID", "BOILING_TEMPERATURE"));
      ThermalProps def = new ThermalProps();
      // Each property that the record omits takes the value of a default ThermalProps.
      // Conductivity and specific heat may instead come from a *_RAMP field.
      ThermalProps tp = new ThermalProps(heatBased(rec, "CONDUCTIVITY", 19, def.d_conductivity),
         rec.contains("DENSITY") ? SIUS.newud(dbl(rec, "DENSITY", 0), 4) : def.d_density,
         heatBased(rec, "SPECIFIC_HEAT", 11, def.d_specificHeat),
         rec.contains("EMISSIVITY") ? dbl(rec, "EMISSIVITY", 0) : def.d_emissivity,
         rec.contains("ABSORPTION_COEFFICIENT") ? SIUS.newud(dbl(rec, "ABSORPTION_COEFFICIENT", 0), 52) : def.d_absorptionCoeff);
      UnitDouble hoc = ud(rec, "HEAT_OF_COMBUSTION", 0, 48);
      // For a solid, N_REACTIONS sets how many reactions the loop reads. For a liquid, zero means
      // there is no boiling reaction at all.
      int n = rec.getInteger("N_REACTIONS", true);
      Material matl;
      // BOILING_TEMPERATURE alone makes the material a liquid; its single reaction reads entry 0
      // of the per-reaction fields.
      if (rec.contains("BOILING_TEMPERATURE"))
         matl = new Material(id, new LiquidPyrolysis(hoc, n == 0 ? null
            : new LiquidReaction(new LiquidReaction.Rate(rec.getUnitDouble("BOILING_TEMPERATURE")), byproducts(rec, 0))),
            tp);
      else
      {
         List<SolidReaction> reacs = new ArrayList<>();
         for (int r = 0; r < n; ++r)
         {
            SolidReaction.Rate.RefSpec d = new SolidReaction.Rate.RefSpec();
            // A value of A for reaction r selects the A and E rate form. Otherwise the reference
            // form is used, and each missing part is taken from the default RefSpec d.
            SolidReaction.Rate.ISpecification spec = dbl(rec, "A", r) != null
               ? new SolidReaction.Rate.AESpec(ud(rec, "A", r, 50), ud(rec, "E", r, 54))
               : new SolidReaction.Rate.RefSpec(or(ud(rec, "REFERENCE_TEMPERATURE", r, 1), d.d_refTemp),
                  or(dbl(rec, "PYROLYSIS_RANGE", r) == null ? null : new UnitDouble(dbl(rec, "PYROLYSIS_RANGE", r), SI.KELVIN),
                     d.d_pyrolysisRange), or(ud(rec, "HEATING_RATE", r, 74), d.d_heatingRate));
            // Missing N_S and N_T default to 1.0 and 0.0, and THRESHOLD_TEMPERATURE stays null
            // when it is absent.
            reacs.add(new SolidReaction(new SolidReaction.Rate(dbl(rec, "N_S", r) == null ? 1.0 : dbl(rec, "N_S", r),
               dbl(rec, "N_T", r) == null ? 0.0 : dbl(rec, "N_T", r), ud(rec, "THRESHOLD_TEMPERATURE", r, 1), spec),
               byproducts(rec, r)));
         }
         matl = new Material(id, new SolidPyrolysis(hoc, reacs), tp);
      }
      keepOtherFields(matl, rec, used);

      // read from the file: written back even when nothing uses it
      matl.setForceWrite(true);

      // A nonzero status from existsStatus ends processing with the result that convertToReturn
      // derives from it, before the material is added or flagged.
      int exists = existsStatus(rec, matl, Material.class);
      if (exists != 0)
         return convertToReturn(exists);
      getContainer().getMaterialMgr().add(matl);
      flagObjectAdded(matl);
      return true;
   }

   /** The property constant in the FDS unit of the type id, or its RAMP over temperature. */
   private IHeatBasedValue heatBased(FDSParseRecord rec, String key, int unitType, IHeatBasedValue def)
   {
      // A RAMP reference is tried first and wins over a constant in the same record; when getRamp
      // returns null, the constant or the default is used instead.
      Ramp ramp = rec.contains(key + "_RAMP") ? getParsingInfo().getRamp(rec.getString(key + "_RAMP"), RampInputs.HEAT, unitType, false) : null;
      if (ramp != null)
         return new IHeatBasedValue.Custom(ramp);
      return rec.contains(key) ? new IHeatBasedValue.Constant(SIUS.newud(dbl(rec, key, 0), unitType)) : def;
   }

   /** The byproducts of reaction r, its heat now and its residues once every material is read. */
   private ReacByproducts byproducts(FDSParseRecord rec, int r)
   {
      // Only the heat of reaction is known at this point; the residues are added in done, which is
      // why the record and reaction index are stored with the byproducts object.
      ReacByproducts byp = new ReacByproducts(null, null, null, null, ud(rec, "HEAT_OF_REACTION", r, 48));
      d_byproducts.add(new Object[] { rec, r, byp });
      return byp;
   }

   /** Fills the residues of each reaction from its column of the MATL SPEC_ID, NU_SPEC, MATL_ID and NU_MATL arrays. */
   @Override
   public void done() throws FDSRecordFormatException
   {
      for (Object[] b : d_byproducts)
      {
         FDSParseRecord rec = (FDSParseRecord) b[0];
         FDSArray<String> specIDs = rec.getArray("SPEC_ID", false), matlIDs = rec.getArray("MATL_ID", false);
         FDSArray<Double> nuSpecs = rec.getArray("NU_SPEC", false), nuMatls = rec.getArray("NU_MATL", false);
         // Each reaction owns a block of 20 array entries: reaction 0 reads entries 0 to 19, and
         // reaction 1 reads entries 20 to 39.
         for (int ix = (Integer) b[1] * 20; ix < (Integer) b[1] * 20 + 20; ++ix)
         {
            String specID = specIDs == null ? null : specIDs.get(ix);
            ExSpec spec = specID == null ? null : getParsingInfo().findObject(ExSpec.class, specID);
            // A predefined species that the lookup does not find is created and added to the
            // species list as soon as a reaction names it.
            if (spec == null && specID != null && ExSpecList.isPredefinedSpecies(specID))
            {
               spec = new ExSpec(ExSpecList.getPredefinedSpecies(specID));
               getContainer().getExSpecList().add(spec);
               flagObjectAdded(spec);
            }
            if (spec != null)
               ((ReacByproducts) b[2]).addResidue(spec, nuSpecs == null || nuSpecs.get(ix) == null ? 1.0 : nuSpecs.get(ix));
            // Residue materials are looked up only here, once every MATL record has been
            // processed.
            Material matl = matlIDs == null || matlIDs.get(ix) == null ? null : getParsingInfo().findObject(Material.class, matlIDs.get(ix));
            if (matl != null)
               ((ReacByproducts) b[2]).addResidue(matl, nuMatls == null || nuMatls.get(ix) == null ? 1.0 : nuMatls.get(ix));
         }
      }
   }

   /** Entry ix of a real field (a single value or a list), or null when not given. */
   private static Double dbl(FDSParseRecord rec, String key, int ix)
   {
      List<Object> vals = rec.getList(key, false);
      // An index past the end of the list reads as not given; for example, a field holding a
      // single value returns null when asked for r = 2.
      if (vals == null || ix >= vals.size() || vals.get(ix) == null)
         return null;
      Object v = vals.get(ix);
      // Values that carry a unit are read as their bare number, and plain numbers are widened to
      // double.
      return v instanceof UnitDouble ? ((UnitDouble) v).getValueNoUnit() : ((Number) v).doubleValue();
   }

   private static UnitDouble or(UnitDouble val, UnitDouble def)
   {
      return val != null ? val : def;
   }

   /** Entry ix of a real field in the FDS unit of the type id, or null when not given. */
   private static UnitDouble ud(FDSParseRecord rec, String key, int ix, int unitType)
   {
      Double v = dbl(rec, key, ix);
      // An absent field passes through as null; otherwise the bare number gets the unit of the
      // type id through SIUS.
      return v == null ? null : SIUS.newud(v, unitType);
   }
}

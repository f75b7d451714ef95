/*
 * Turns each material into one MATL record: density, conductivity, specific heat, emissivity and
 * absorption in FDS units, then the reaction data as parallel per-reaction lists and flattened
 * byproduct arrays. render fills one list per key while walking the reactions in order, then
 * writes only the lists that hold a value. A conductivity or specific heat given over temperature
 * becomes a RAMP reference, and its ramp is kept in d_ramps. doneRendering writes those RAMP
 * records after every material has been rendered.
 */
package eltabex.io.fds.v6.renderers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jscience.physics.units.SI;

import eltabex.domain.IHeatBasedValue;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.mat.LiquidPyrolysis;
import eltabex.domain.boundcond.mat.LiquidReaction;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.mat.Reaction;
import eltabex.domain.boundcond.mat.SolidPyrolysis;
import eltabex.domain.boundcond.mat.SolidReaction;
import eltabex.domain.boundcond.mat.ThermalProps;
import eltabex.domain.ramp.Ramp;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.unitsystem.SIUS;

import melvotra.units.UnitDouble;

/**
 * Writes the materials used by the surfaces written (and those asked for) as MATL records: the
 * ID, the thermal properties (a property given over temperature as a RAMP record), the heat of
 * combustion, the reactions of a solid (rate and byproducts, one entry a reaction) or the boiling
 * of a liquid, and the material's additional fields.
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

   /**
    * Accepts every material, whatever the snapshot or flag; SurfaceRenderer, by contrast, refuses
    * predefined surfaces.
    */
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
      ThermalProps tp = matl.getThermalProps();
      rec.setValue("DENSITY", tp.d_density.getValue(SIUS.unit(4)));
      // Both temperature-dependent properties go through renderHeatBased, which writes either a
      // converted constant or a RAMP reference.
      renderHeatBased(rec, matl, "CONDUCTIVITY", tp.d_conductivity, 19);
      renderHeatBased(rec, matl, "SPECIFIC_HEAT", tp.d_specificHeat, 11);
      rec.setValue("EMISSIVITY", tp.d_emissivity, false);
      if (tp.d_absorptionCoeff != null)
         rec.setValue("ABSORPTION_COEFFICIENT", tp.d_absorptionCoeff.getValue(SIUS.unit(52)), false);

      // A liquid's heat of combustion comes from a getter and a solid's from a field; any
      // pyrolysis that is not a LiquidPyrolysis is cast to SolidPyrolysis.
      UnitDouble hoc = matl.getPyrolysis() instanceof LiquidPyrolysis
         ? ((LiquidPyrolysis) matl.getPyrolysis()).getHeatOfCombustion() : ((SolidPyrolysis) matl.getPyrolysis()).d_heatOfCombustion;
      List<? extends Reaction> reacs = matl.getPyrolysis().getReactions();
      // N_REACTIONS is written only when there is at least one reaction.
      if (!reacs.isEmpty())
         rec.setValue("N_REACTIONS", reacs.size());
      // One list per per-reaction key, so entry r of each list belongs to reaction r; the solid
      // branch adds null for an unused value to keep that position.
      List<Object> heat = new ArrayList<>(), hocs = new ArrayList<>(), a = new ArrayList<>(), e = new ArrayList<>(),
         ns = new ArrayList<>(), nt = new ArrayList<>(), thr = new ArrayList<>(), ref = new ArrayList<>(),
         range = new ArrayList<>(), rate = new ArrayList<>();
      // The byproduct arrays are flat: element i + r * 20 holds byproduct i of reaction r. For
      // example, the third byproduct (i = 2) of the second reaction (r = 1) goes to element 22.
      FDSArray<Object> specs = new FDSArray<>(MATL_BYPRODUCT_DIMENSIONS), nuSpecs = new FDSArray<>(MATL_BYPRODUCT_DIMENSIONS),
         matls = new FDSArray<>(MATL_BYPRODUCT_DIMENSIONS), nuMatls = new FDSArray<>(MATL_BYPRODUCT_DIMENSIONS);
      for (int r = 0; r < reacs.size(); ++r)
      {
         Reaction reac = reacs.get(r);
         heat.add(value(reac.d_byproducts.d_heat, 48));
         // The material's single heat of combustion is repeated once for each reaction.
         hocs.add(value(hoc, 48));
         for (int i = 0; i < reac.d_byproducts.getSpecies().size(); ++i)
         {
            specs.setElement(i + r * MATL_BYPRODUCT_DIMENSIONS[0], getNameMap().getName(reac.d_byproducts.getSpecies().get(i)));
            nuSpecs.setElement(i + r * MATL_BYPRODUCT_DIMENSIONS[0], reac.d_byproducts.getNuSpecies().get(i));
         }
         for (int i = 0; i < reac.d_byproducts.getMaterials().size(); ++i)
         {
            matls.setElement(i + r * MATL_BYPRODUCT_DIMENSIONS[0], getNameMap().getName(reac.d_byproducts.getMaterials().get(i)));
            nuMatls.setElement(i + r * MATL_BYPRODUCT_DIMENSIONS[0], reac.d_byproducts.getNuMaterials().get(i));
         }
         // A liquid reaction adds only its boiling temperature and skips the kinetics lists
         // through continue.
         if (reac instanceof LiquidReaction)
         {
            rec.setValue("BOILING_TEMPERATURE", ((LiquidReaction) reac).d_rate.d_boilingTemp);
            continue;
         }
         SolidReaction.Rate sr = ((SolidReaction) reac).d_rate;
         ns.add(sr.d_massFracExponent);
         nt.add(sr.d_tempExponent);
         thr.add(value(sr.d_thresholdTemp, 1));
         // A solid rate is given either by A and E or by a reference temperature with pyrolysis
         // range and heating rate; whichever kind is not used puts null into its lists.
         SolidReaction.Rate.AESpec ae = sr.d_spec instanceof SolidReaction.Rate.AESpec ? (SolidReaction.Rate.AESpec) sr.d_spec : null;
         SolidReaction.Rate.RefSpec rs = sr.d_spec instanceof SolidReaction.Rate.RefSpec ? (SolidReaction.Rate.RefSpec) sr.d_spec : null;
         a.add(ae == null ? null : value(ae.d_a, 50));
         e.add(ae == null ? null : value(ae.d_e, 54));
         ref.add(rs == null ? null : value(rs.d_refTemp, 1));
         // The pyrolysis range is converted straight to kelvin and is null when absent.
         range.add(rs == null || rs.d_pyrolysisRange == null ? null : rs.d_pyrolysisRange.getValue(SI.KELVIN));
         rate.add(rs == null ? null : value(rs.d_heatingRate, 74));
      }
      // Without reactions the heat of combustion is still written, as a one-element list.
      if (reacs.isEmpty())
         hocs.add(value(hoc, 48));
      String[] keys = { "HEAT_OF_COMBUSTION", "HEAT_OF_REACTION", "A", "E", "N_S", "N_T", "THRESHOLD_TEMPERATURE",
         "REFERENCE_TEMPERATURE", "PYROLYSIS_RANGE", "HEATING_RATE" };
      List<?>[] vals = { hocs, heat, a, e, ns, nt, thr, ref, range, rate };
      // A key is written only if at least one of its values is non-null. For example, when every
      // reaction uses RefSpec, A and E hold only nulls and are left out.
      for (int k = 0; k < keys.length; ++k)
         if (vals[k].stream().anyMatch(v -> v != null))
            rec.setValue(keys[k], vals[k]);
      // A byproduct array is written when its first element is set or there is more than one
      // reaction. With one reaction and no species byproducts, SPEC_ID and NU_SPEC are left out.
      for (FDSArray<Object> arr : List.of(specs, nuSpecs, matls, nuMatls))
         if (arr.get(0) != null || reacs.size() > 1)
            rec.setValue(arr == specs ? "SPEC_ID" : arr == nuSpecs ? "NU_SPEC" : arr == matls ? "MATL_ID" : "NU_MATL", arr);
      renderCustomFDSProps(rec, matl);
      props.render(rec, matl);
      return true;
   }

   /** Dimensions of the MATL SPEC_ID, NU_SPEC, MATL_ID and NU_MATL arrays: byproduct by reaction. */
   private static final int[] MATL_BYPRODUCT_DIMENSIONS = { 20, 10 };

   /**
    * Maps each RAMP ID to its ramp as renderHeatBased collects them; the LinkedHashMap keeps the
    * order in which materials added them, and doneRendering writes them in that order.
    */
   private final Map<String, Ramp> d_ramps = new LinkedHashMap<>();

   /** A property constant in the FDS unit of the type id, or over temperature as a RAMP record. */
   private void renderHeatBased(FDSRenderRecord rec, Material matl, String key, IHeatBasedValue val, int unitType)
   {
      // A value that is neither Constant nor Custom writes nothing for the key.
      if (val instanceof IHeatBasedValue.Constant)
         rec.setValue(key, ((IHeatBasedValue.Constant) val).value.getValue(SIUS.unit(unitType)));
      else if (val instanceof IHeatBasedValue.Custom)
      {
         // The ramp ID is derived from the material name and key + "_RAMP", and the MATL record
         // names it under that same key.
         String name = RampRenderer.createID(getNameMap(), matl.getName(), key + "_RAMP");
         d_ramps.put(name, ((IHeatBasedValue.Custom) val).value);
         rec.setValue(key + "_RAMP", name);
      }
   }

   /**
    * Converts a value in a null-tolerant way, so an absent optional value becomes a null list
    * entry rather than an exception.
    */
   private static Double value(UnitDouble val, int unitType)
   {
      return val == null ? null : val.getValue(SIUS.unit(unitType));
   }

   @Override
   protected void doneRendering(IFDSRecordRenderer props)
   {
      // No pin connection renderer is passed, so material ramps are written without DEVC_ID.
      RampRenderer.render(props, d_ramps, null);
   }
}

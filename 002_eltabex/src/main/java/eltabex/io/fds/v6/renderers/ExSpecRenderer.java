package eltabex.io.fds.v6.renderers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.domain.ExSpec;
import eltabex.domain.IPyroObject;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.variant.Variant;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.unitsystem.SIUS;

import melvotra.units.UnitDouble;

/**
 * Writes species as SPEC records, each at most once, and remembers the ID each got so that other
 * records (vents, surfaces) can name them: a primitive species' formula or molecular weight and
 * properties, a lumped species' composition, the initial mass fraction and FYI.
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
      // A predefined species gets neither composition nor properties, only its ID and the keywords
      // below. Every other non-primitive type gets SPEC_ID and fractions.
      if (spec.getType() == ExSpec.TYPE_PRIMITIVE)
         renderPrimitive(rec, spec);
      else if (spec.getType() != ExSpec.TYPE_PREDEFINED)
      {
         List<String> ids = new ArrayList<>();
         // IDs and fractions both come from the same composition map, whose keys and values run in
         // the same order, so the n-th fraction belongs to the n-th SPEC_ID.
         for (ExSpec part : spec.getComposition().keySet())
            ids.add(getNameMap().getName(part));
         rec.setValue("SPEC_ID", ids);
         // A volume-lumped species gets VOLUME_FRACTION, and every other lumped type gets
         // MASS_FRACTION.
         rec.setValue(spec.getType() == ExSpec.TYPE_LUMPED_VOLUME ? "VOLUME_FRACTION" : "MASS_FRACTION",
            new ArrayList<>(spec.getComposition().values()));
      }
      // DEFAULT writes no LUMPED_COMPONENT_ONLY at all. Only an explicit TRUE or FALSE rule writes
      // the flag.
      if (spec.getLumpedComponentOnlyRule() != ExSpec.LUMPED_RULE.DEFAULT)
         rec.setValue("LUMPED_COMPONENT_ONLY", spec.getLumpedComponentOnlyRule() == ExSpec.LUMPED_RULE.TRUE);
      rec.setValue("MASS_FRACTION_0", spec.getMassFrac0(), false);
      if (!spec.getFYI().isEmpty())
         rec.setValue("FYI", spec.getFYI());
      if (spec.getCustomFDSProps() != null)
         for (Map.Entry<String, String> e : spec.getCustomFDSProps().getProps().entrySet())
            rec.addUnknownProp(e.getKey(), e.getValue());
      props.render(rec, obj);
      return true;
   }

   /**
    * The ramps asked for during the pass, by the ID they were given, in the order they were asked
    * for. They are written as RAMP records after the last SPEC record.
    */
   private final Map<String, Ramp> d_ramps = new LinkedHashMap<>();

   /**
    * The formula or molecular weight and the properties of a primitive species, each in the FDS
    * unit of its field (transport properties given by a ramp as RAMP records).
    */
   private void renderPrimitive(FDSRenderRecord rec, ExSpec spec)
   {
      if (spec.getWtType() == ExSpec.WT_FORMULA)
         rec.setValue("FORMULA", spec.getChemFormula());
      else
         rec.setValue("MW", spec.getMolecularWeight().getValue(SIUS.unit(17)));
      ExSpec.PrimitiveParams pp = spec.getPrimParams();
      renderVariant(rec, spec, "DIFFUSIVITY", "RAMP_D", pp.getDiffusivity(), 91);
      renderVariant(rec, spec, "VISCOSITY", "RAMP_MU", pp.getViscosity(), 41);
      renderVariant(rec, spec, "CONDUCTIVITY", "RAMP_K", pp.getConductivity(), 19);
      renderVariant(rec, spec, "SPECIFIC_HEAT", "RAMP_CP", pp.getSpecHeat(), 11);
      renderVariant(rec, spec, "SPECIFIC_HEAT_LIQUID", "RAMP_CP_L", pp.getSpecHeatLiquid(), 11);
      if (pp.isSigmaLJSet())
         rec.setValue("SIGMALJ", pp.getSigmaLJ());
      if (pp.isEpsilonKLJSet())
         rec.setValue("EPSILONKLJ", pp.getEpsilonKLJ());
      if (!pp.getRadCalSurrogate().isEmpty())
         rec.setValue("RADCAL_ID", pp.getRadCalSurrogate());
      if (pp.isAerosol())
      {
         // The solid density, solid conductivity and mean diameter are written only for an
         // aerosol.
         rec.setValue("AEROSOL", true);
         rec.setValue("DENSITY_SOLID", pp.getDensitySolid().getValue(SIUS.unit(4)));
         rec.setValue("CONDUCTIVITY_SOLID", pp.getConductivitySolid().getValue(SIUS.unit(19)));
         rec.setValue("MEAN_DIAMETER", pp.getMeanDiameter());
      }
      if (pp.isRefTempSet())
         rec.setValue("REFERENCE_TEMPERATURE", pp.getRefTemp());
      // These fields have no ramp keyword, so only a constant is written for them and a ramp given
      // for them writes nothing.
      renderVariant(rec, spec, "REFERENCE_ENTHALPY", null, pp.getRefEnthalpy(), 65);
      renderVariant(rec, spec, "DENSITY_LIQUID", null, pp.getDensityLiquid(), 4);
      renderVariant(rec, spec, "VAPORIZATION_TEMPERATURE", null, pp.getVapTemp(), 1);
      renderVariant(rec, spec, "MELTING_TEMPERATURE", null, pp.getMeltTemp(), 1);
      renderVariant(rec, spec, "HEAT_OF_VAPORIZATION", null, pp.getHoVaporization(), 46);
      renderVariant(rec, spec, "ENTHALPY_OF_FORMATION", null, pp.getEoFormation(), 86);
      renderVariant(rec, spec, "H_V_REFERENCE_TEMPERATURE", null, pp.getHVRefTemp(), 1);
   }

   /** A value given as a constant (in the SI unit of the type id) or as a RAMP record; nothing for the default. */
   private void renderVariant(FDSRenderRecord rec, ExSpec spec, String key, String rampKey, Variant v, int unitType)
   {
      // A constant with no value writes nothing, and neither does a ramp for a field without a
      // ramp keyword.
      if (v.isConstant() && v.val != null)
         rec.setValue(key, ((UnitDouble) v.val).getValue(SIUS.unit(unitType)));
      else if (v.isRamp() && rampKey != null)
      {
         // The same ID goes into the record's ramp keyword and keys the ramp, so the RAMP record
         // written later carries the ID the SPEC record names.
         String name = RampRenderer.createID(getNameMap(), spec.getName(), rampKey);
         d_ramps.put(name, (Ramp) v.val);
         rec.setValue(rampKey, name);
      }
   }

   @Override
   protected void doneRendering(IFDSRecordRenderer props)
   {
      // This runs after the last species, so the RAMP records follow the SPEC records. Clearing
      // the map keeps a later pass from writing the same ramps again.
      RampRenderer.render(props, d_ramps, null);
      d_ramps.clear();
   }
}

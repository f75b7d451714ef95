/*
 * Turns SURF records into Surface objects with a surface description. process checks the ID, skips
 * names the model already holds as predefined, and sets colour and FYI. It then either reads the
 * description at once or defers it to done when the record has PART_ID or LEAK_PATH. readDesc
 * seeds a used set, and parseDesc and its helpers each add the keys they consume. keepOtherFields
 * then stores the remaining keys. parseDesc picks the kind from the helper results; several
 * helpers also add missing predefined species to the model.
 */
package eltabex.io.fds.v6.parsers;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.surf.AirFlow;
import eltabex.domain.boundcond.surf.Backing;
import eltabex.domain.boundcond.surf.BlowerSurfDesc;
import eltabex.domain.boundcond.surf.BurnerSurfDesc;
import eltabex.domain.boundcond.surf.ConstantTempSurfDesc;
import eltabex.domain.boundcond.surf.Fuel;
import eltabex.domain.boundcond.surf.GeneralSurfDesc;
import eltabex.domain.boundcond.surf.HeatRelease;
import eltabex.domain.boundcond.surf.IGeometry;
import eltabex.domain.boundcond.surf.ISlip;
import eltabex.domain.boundcond.surf.ISurfDesc;
import eltabex.domain.boundcond.surf.InFlowSurfDesc;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.LeakSurfDesc;
import eltabex.domain.boundcond.surf.ParticleInjection;
import eltabex.domain.boundcond.surf.SpecInjList;
import eltabex.domain.boundcond.surf.SpeciesInjection;
import eltabex.domain.boundcond.surf.SurfComposition;
import eltabex.domain.boundcond.surf.SurfDescStatic;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.TempRegulation;
import eltabex.domain.boundcond.surf.ZonePath;
import eltabex.domain.particle.Particle;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.RampInputs;
import eltabex.domain.variant.Variant;
import eltabex.domain.zones.Zone;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.unitsystem.SIUS;

import melvotra.units.UnitDouble;

/**
 * Parses SURF records into surfaces: the ID, color, FYI, and the fields of the surface's kind
 * (with their ramps); the other fields are kept with the surface as its additional fields and written back as
 * read. Surfaces that the model already
 * has with the same name (the predefined INERT, OPEN, MIRROR, ...) are not read again.
 */
public class SurfaceParser extends AFDS6Parser
{
   /** The surfaces that emit particles or leak, with their records. */
   private final List<Object[]> d_partSurfs = new ArrayList<>();

   public SurfaceParser(FDS6ParsingInfo parsingInfo)
   {
      super(parsingInfo);
   }

   @Override
   public void getRecordTypes(Set<String> types)
   {
      types.add("SURF");
   }

   @Override
   public void getUnsupportedFields(String type, Map<String, String> unsupportedFields)
   {
   }

   @Override
   protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException
   {
      // An empty or missing ID returns false, leaving the whole record as an additional record.
      String id = parseName(rec, "ID", Surface.class);
      if (id == null || id.isEmpty())
      {
         addWarning(rec, Intl.intl("Surface has no ID."), Intl.intl("Adding surface to additional records section."));
         return false;
      }
      Surface existing = getParsingInfo().findObject(Surface.class, id);
      // Returning true marks the record handled without replacing the predefined surface or
      // reading any of its fields.
      if (existing != null && existing.isPredefined())
         return true;

      Surface surf = new Surface(id);
      Color color = parseColor(rec, "RGB", "COLOR", "TRANSPARENCY", false);
      // The hidden-colour sentinel is not stored, so such a surface keeps its default colour.
      if (color != null && color != INVISIBLE_COLOR)
         surf.setColor(color);
      if (rec.contains("FYI"))
         surf.setFYI(rec.getString("FYI"));
      // A deferred surface is still added to the surface manager below, without a description
      // until done runs.
      if (rec.contains("PART_ID") || rec.contains("LEAK_PATH"))
         d_partSurfs.add(new Object[] { surf, rec }); // the particles and zones are read after the surfaces
      else
         readDesc(surf, rec);

      // read from the file: written back even when nothing uses it
      surf.setForceWrite(true);

      // A non-zero status means the name clashes with an existing object; convertToReturn turns it
      // into the return value, and the surface is not added.
      int exists = existsStatus(rec, surf, Surface.class);
      if (exists != 0)
         return convertToReturn(exists);
      getContainer().getSurfaceMgr().add(surf);
      flagObjectAdded(surf);
      return true;
   }

   private void readDesc(Surface surf, FDSParseRecord rec)
   {
      // These keys were handled in process, so they must not be kept again as additional fields.
      Set<String> used = new HashSet<>(Set.of("ID", "RGB", "COLOR", "TRANSPARENCY", "FYI"));
      ISurfDesc desc = parseDesc(rec, used);
      if (desc != null)
         surf.setSurfDesc(desc);
      keepOtherFields(surf, rec, used);
   }

   /** Reads the kinds of the surfaces that emit particles or leak, once the particles and zones are read. */
   @Override
   public void done()
   {
      // Deferred surfaces are read in the order of their records, each through the same readDesc
      // path as the others.
      for (Object[] s : d_partSurfs)
         readDesc((Surface) s[0], (FDSParseRecord) s[1]);
   }

   /**
    * The surface's kind from its fields: layers of materials (MATL_ID with a THICKNESS for each
    * layer, a layer of several materials with their MATL_MASS_FRACTION), a leak path, a burner
    * (HRRPUA or MLRPUA with its ramp), a supply or exhaust (VEL or VOLUME_FLOW), a general surface
    * (a mix of these or injected species), an adiabatic wall, or a surface held at a temperature
    * or heat flux; with the thermal condition, injections and geometry of the kinds that have
    * them. Null when no kind's field is given.
    */
   private ISurfDesc parseDesc(FDSParseRecord rec, Set<String> used)
   {
      // Heat release comes first because the flow loop returns an inflow description only when
      // there is none.
      HeatRelease hr = parseHeatRelease(rec, used);
      AirFlow af = null;
      // VEL is tried before VOLUME_FLOW, and only the first non-zero one counts. With VEL=0 and
      // VOLUME_FLOW=0.5, the volume flow is used.
      for (String key : new String[] { "VEL", "VOLUME_FLOW" })
      {
         if (!rec.contains(key) || af != null)
            continue;
         Object val = rec.get(key);
         // A velocity with a unit is converted to m/s; a bare number is used as written.
         double v = val instanceof UnitDouble ? ((UnitDouble) val).getValue(SI.METER.divide(SI.SECOND))
            : ((Number) val).doubleValue();
         // A zero rate is skipped without claiming the key, so it stays among the other fields.
         if (v == 0)
            continue;
         // FDS: negative into the domain (a supply), positive out of it (an exhaust)
         TimeFunction<?> func = parseTimeFunc(rec, "RAMP_V", "TAU_V", used);
         // Only the magnitude is stored and the sign chooses the kind. VEL=-1.5 stores 1.5 m/s and
         // continues, while VEL=0.5 with no heat release returns an InFlowSurfDesc here, skipping
         // every later field.
         AirFlow.Rate rate = key.equals("VEL")
            ? new AirFlow.NormalVel(new UnitDouble(Math.abs(v), SI.METER.divide(SI.SECOND)), null, null, func, null)
            : new AirFlow.VolumeFlux(SIUS.newud(Math.abs(v), 24), null, null, func, null);
         used.add(key);
         af = new AirFlow(rate, null);
         if (v > 0 && hr == null)
            return new InFlowSurfDesc(af, or(parseTempReg(rec, used), TempRegulation.newDefault()));
      }
      // FREE_SLIP takes precedence over NO_SLIP, which takes precedence over ROUGHNESS; with none
      // of them the slip is null.
      ISlip slip = rec.getBoolean("FREE_SLIP", true) ? ISlip.FREE_SLIP : rec.getBoolean("NO_SLIP", true) ? ISlip.NO_SLIP
         : rec.contains("ROUGHNESS") ? new ISlip.RoughSlip(rec.getUnitDouble("ROUGHNESS")) : null;
      // All three are claimed even when absent or overridden by an earlier one.
      used.addAll(List.of("FREE_SLIP", "NO_SLIP", "ROUGHNESS"));
      TempRegulation tr = parseTempReg(rec, used);
      SpecInjList si = parseSpecInj(rec, used);
      ParticleInjection pi = parsePartInj(rec, used);
      IGeometry geom = parseGeometry(rec, used);
      ZonePath leak = null;
      // Only the first two LEAK_PATH entries are used, as the zones on either side.
      if (rec.contains("LEAK_PATH"))
      {
         FDSArray<Integer> path = rec.getArray("LEAK_PATH", false);
         leak = new ZonePath(zone(path.get(0)), zone(path.get(1)));
         used.add("LEAK_PATH");
      }

      FDSArray<String> matls = rec.getArray("MATL_ID", false);
      List<Object> thick = rec.getList("THICKNESS", false);
      // Layers are built only when both MATL_ID and THICKNESS are given; either alone falls
      // through to the other kinds.
      if (matls != null && thick != null)
      {
         FDSArray<Double> fracs = rec.getArray("MATL_MASS_FRACTION", false);
         List<SurfComposition.SurfLayer> layers = new ArrayList<>();
         for (int i = 0; i < thick.size(); ++i)
         {
            List<SurfComposition.SurfLayer.SurfComponent> comps = new ArrayList<>();
            // Layer i takes MATL_ID entries i, i+20, i+40 and so on; for example, layer 1 reads
            // entries 1, 21 and 41. MATL_MASS_FRACTION is indexed the same way.
            for (int ix = i; ix < matls.size(); ix += 20)
            {
               Material matl = matls.get(ix) == null ? null : getParsingInfo().findObject(Material.class, matls.get(ix));
               if (matl != null)
                  comps.add(new SurfComposition.SurfLayer.SurfComponent(fracs == null || fracs.get(ix) == null ? 1.0 : fracs.get(ix), matl));
            }
            // A layer with no found material or no thickness makes the whole surface description
            // null.
            if (comps.isEmpty() || thick.get(i) == null)
               return null;
            layers.add(new SurfComposition.SurfLayer(new UnitDouble(((Number) thick.get(i)).doubleValue(), SI.METER), comps));
         }
         String backing = rec.getString("BACKING");
         // BACKING is matched ignoring case; any other value or none gives the default backing.
         Backing back = "EXPOSED".equalsIgnoreCase(backing) ? Backing.EXPOSED
            : "INSULATED".equalsIgnoreCase(backing) ? Backing.INSULATED : Backing.newDefault();
         List<Object> inner = rec.getList("TMP_INNER", false);
         // Without HRRPUA or MLRPUA the materials' own reactions apply. With one, the surface
         // burns as set here, igniting at IGNITION_TEMPERATURE when given or at once otherwise.
         Fuel.IReaction reac = hr == null ? new Fuel.MaterialReac()
            : new Fuel.ManualReac(hr, rec.contains("HEAT_OF_VAPORIZATION") ? SIUS.newud(((Number) rec.get("HEAT_OF_VAPORIZATION")).doubleValue(), 46) : null,
               rec.contains("IGNITION_TEMPERATURE") ? new Fuel.ManualReac.TemperatureIgnite(rec.getUnitDouble("IGNITION_TEMPERATURE"))
                  : new Fuel.ManualReac.ImmediateIgnite());
         used.addAll(List.of("MATL_ID", "MATL_MASS_FRACTION", "THICKNESS", "BACKING", "TMP_INNER", "BURN_AWAY",
            "HEAT_OF_VAPORIZATION", "IGNITION_TEMPERATURE"));
         // the inner temperature, or its ramp over the depth into the solid
         Ramp innerRamp = rec.contains("RAMP_T_I") ? getParsingInfo().getRamp(rec.getString("RAMP_T_I"), RampInputs.DEPTH, 1, false) : null;
         // A RAMP_T_I that getRamp does not return stays unclaimed.
         if (innerRamp != null)
            used.add("RAMP_T_I");
         // The inner temperature comes from the ramp first, then the default when TMP_INNER is
         // absent or empty, and otherwise the first TMP_INNER value in °C.
         return new LayeredSurfDesc(geom, slip, reac, new SurfComposition(innerRamp != null ? Variant.ramp(innerRamp)
            : inner == null || inner.isEmpty() ? SurfComposition.TEMP_RAMP_INTERNAL.getDefault()
               : Variant.constant(new UnitDouble(((Number) inner.get(0)).doubleValue(), SI.CELSIUS)),
            back, null, layers), si, pi, rec.getBoolean("BURN_AWAY", true), leak, or(tr, TempRegulation.defaultCalcTempTR()));
      }
      // Checked after the layers, so a LEAK_PATH with materials yields a layered surface that
      // carries the leak.
      if (leak != null)
         return new LeakSurfDesc(leak);
      // HRRPUA alone gives a burner, a flow alone gives a blower, and any other mix of heat
      // release, flow and species (SPEC_ID alone included) gives a general surface.
      if (hr != null && af == null && si == null)
         return new BurnerSurfDesc(hr, pi, or(tr, TempRegulation.newDefault()), geom);
      if (af != null && hr == null && si == null)
         return new BlowerSurfDesc(or(tr, TempRegulation.newDefault()), af, pi, geom);
      if (hr != null || af != null || si != null)
         return new GeneralSurfDesc(or(tr, TempRegulation.newDefault()), pi, si, hr, af, geom);
      // ADIABATIC with a heat transfer coefficient or log law is not the plain adiabatic kind and
      // falls to the constant temperature case.
      if (tr != null && tr.isAdiabaticTR() && tr.d_htCoef == null && !tr.d_logarithmic)
         return new SurfDescStatic.Adiabatic(slip);
      if (tr != null || pi != null)
         return new ConstantTempSurfDesc(or(tr, TempRegulation.newDefault()), pi, geom);
      // A null result makes readDesc leave the surface's own description in place.
      return null;
   }

   private static TempRegulation or(TempRegulation tr, TempRegulation def)
   {
      return tr != null ? tr : def;
   }

   /** HRRPUA or MLRPUA with its RAMP_Q or TAU_Q; null when neither is given. */
   private HeatRelease parseHeatRelease(FDSParseRecord rec, Set<String> used)
   {
      // HRRPUA is tried first, and the first key present is the only one read; MLRPUA is then left
      // as an other field.
      for (String key : new String[] { "HRRPUA", "MLRPUA" })
      {
         if (!rec.contains(key))
            continue;
         double v = ((Number) rec.get(key)).doubleValue();
         TimeFunction<?> func = parseTimeFunc(rec, "RAMP_Q", "TAU_Q", used);
         HeatRelease.Type type = key.equals("HRRPUA")
            ? new HeatRelease.HRRType(new UnitDouble(v, SI.KILO(SI.WATT).divide(SI.METER.pow(2))), func)
            : new HeatRelease.MLRType(new UnitDouble(v, SI.KILOGRAM.divide(SI.METER.pow(2).multiply(SI.SECOND))), func);
         used.add(key);
         return new HeatRelease(type, HeatRelease.defaultExtinctionCoeff());
      }
      return null;
   }

   /**
    * The thermal condition: ADIABATIC, a front temperature (with a convective flux, a gross
    * flux), a net heat flux, or only an emissivity or heat transfer coefficient; null when none is
    * given.
    */
   private TempRegulation parseTempReg(FDSParseRecord rec, Set<String> used)
   {
      // EMISSIVITY falls back to the class default when absent, so later branches can always pass
      // a value.
      Double emis = rec.contains("EMISSIVITY") ? ((Number) rec.get("EMISSIVITY")).doubleValue() : TempRegulation.DEFAULT_EMISSIVITY;
      UnitDouble htc = rec.contains("HEAT_TRANSFER_COEFFICIENT")
         ? SIUS.newud(((Number) rec.get("HEAT_TRANSFER_COEFFICIENT")).doubleValue(), 81) : null;
      boolean log = "LOGLAW".equalsIgnoreCase(rec.getString("HEAT_TRANSFER_MODEL"));
      used.addAll(List.of("EMISSIVITY", "HEAT_TRANSFER_COEFFICIENT", "HEAT_TRANSFER_MODEL"));
      // ADIABATIC beats CONVECTIVE_HEAT_FLUX, which beats NET_HEAT_FLUX, which beats TMP_FRONT.
      // Only one branch returns.
      if (rec.getBoolean("ADIABATIC", true))
      {
         used.add("ADIABATIC");
         return TempRegulation.newAdiabaticTR(htc, log);
      }
      if (rec.contains("CONVECTIVE_HEAT_FLUX"))
      {
         used.addAll(List.of("CONVECTIVE_HEAT_FLUX", "TMP_FRONT"));
         // TMP_FRONT is optional with a convective flux, and the default temperature fills in when
         // it is missing.
         return TempRegulation.newFixedHeatFluxTR(or(rec.getUnitDouble("TMP_FRONT"), TempRegulation.defaultTemp()),
            parseTimeFunc(rec, "RAMP_T", "TAU_T", used), SIUS.newud(((Number) rec.get("CONVECTIVE_HEAT_FLUX")).doubleValue(), 33),
            parseTimeFunc(rec, "RAMP_Q", "TAU_Q", used), emis, htc, log);
      }
      if (rec.contains("NET_HEAT_FLUX"))
      {
         used.add("NET_HEAT_FLUX");
         return TempRegulation.newNetHeatFluxTR(SIUS.newud(((Number) rec.get("NET_HEAT_FLUX")).doubleValue(), 33),
            parseTimeFunc(rec, "RAMP_Q", "TAU_Q", used), emis, htc, log);
      }
      if (rec.contains("TMP_FRONT"))
      {
         used.add("TMP_FRONT");
         return TempRegulation.newFixedTempTR(rec.getUnitDouble("TMP_FRONT"), parseTimeFunc(rec, "RAMP_T", "TAU_T", used), emis, htc, log);
      }
      // Emissivity, a coefficient or log law alone still yields a calculated-temperature
      // condition; with none of them the result is null.
      if (rec.contains("EMISSIVITY") || htc != null || log)
         return TempRegulation.newCalcTempTR(emis, htc, log);
      return null;
   }

   private static UnitDouble or(UnitDouble val, UnitDouble def)
   {
      return val != null ? val : def;
   }

   /** SPEC_ID with MASS_FLUX or MASS_FRACTION, each with its RAMP_MF or TAU_MF; null when no species is given. */
   private SpecInjList parseSpecInj(FDSParseRecord rec, Set<String> used)
   {
      List<String> specs = rec.getList("SPEC_ID", false);
      // MASS_FRACTION present selects fraction mode, and any MASS_FLUX is then not read.
      boolean frac = rec.contains("MASS_FRACTION");
      List<Object> vals = rec.getList(frac ? "MASS_FRACTION" : "MASS_FLUX", false);
      if (specs == null || vals == null)
         return null;
      List<String> ramps = rec.getList("RAMP_MF", false);
      List<Object> taus = rec.getList("TAU_MF", false);
      List<SpeciesInjection> injs = new ArrayList<>();
      // Species and values are paired by index up to the shorter list.
      for (int i = 0; i < specs.size() && i < vals.size(); ++i)
      {
         ExSpec spec = specs.get(i) == null ? null : getParsingInfo().findObject(ExSpec.class, specs.get(i));
         if (spec == null && specs.get(i) != null && ExSpecList.isPredefinedSpecies(specs.get(i)))
         {
            spec = new ExSpec(ExSpecList.getPredefinedSpecies(specs.get(i)));
            getContainer().getExSpecList().add(spec);
            flagObjectAdded(spec);
         }
         // One species that is not found, or one missing value, drops the whole injection list.
         // Its keys then stay unclaimed.
         if (spec == null || vals.get(i) == null)
            return null;
         Ramp ramp = ramps == null || i >= ramps.size() || ramps.get(i) == null ? null
            : getParsingInfo().getRamp(ramps.get(i), RampInputs.TIME, 28, true);
         // A missing TAU_MF defaults to 1 s. A negative tau gives a t² ramp, so -30 becomes
         // TSquared 30 s, while 5 gives TanH 5 s. A RAMP_MF entry overrides both.
         double tau = taus == null || i >= taus.size() || taus.get(i) == null ? 1 : ((Number) taus.get(i)).doubleValue();
         TimeFunction<?> func = ramp != null ? new TimeFunction.Custom(ramp)
            : tau < 0 ? new TimeFunction.TSquared(new UnitDouble(-tau, SI.SECOND)) : new TimeFunction.TanH(new UnitDouble(tau, SI.SECOND));
         double v = ((Number) vals.get(i)).doubleValue();
         injs.add(new SpeciesInjection(spec, frac ? (Object) v : SIUS.newud(v, 45), func));
      }
      used.addAll(List.of("SPEC_ID", "MASS_FRACTION", "MASS_FLUX", "RAMP_MF", "TAU_MF"));
      return new SpecInjList(frac ? SpecInjList.MASS_FRACTION : SpecInjList.MASS_FLUX, injs);
   }

   /** PART_ID with its mass flux (and ramp), NPPC and DT_INSERT; null when no particle is given. */
   private ParticleInjection parsePartInj(FDSParseRecord rec, Set<String> used)
   {
      // An unknown or missing PART_ID returns null before any key is claimed.
      Particle part = rec.contains("PART_ID") ? getParsingInfo().findObject(Particle.class, rec.getString("PART_ID")) : null;
      if (part == null)
         return null;
      used.addAll(List.of("PART_ID", "NPPC", "DT_INSERT", "PARTICLE_MASS_FLUX"));
      TimeBasedValue<UnitDouble> flux = rec.contains("PARTICLE_MASS_FLUX") ? new TimeBasedValue<>(
         SIUS.newud(((Number) rec.get("PARTICLE_MASS_FLUX")).doubleValue(), 45), parseTimeFunc(rec, "RAMP_PART", "TAU_PART", used)) : null;
      return new ParticleInjection(part, rec.getInteger("NPPC", true), flux, rec.getUnitDouble("DT_INSERT", true));
   }

   /** GEOMETRY with its sizes. */
   private static IGeometry parseGeometry(FDSParseRecord rec, Set<String> used)
   {
      String geom = rec.getString("GEOMETRY");
      // With no GEOMETRY the sizes are not claimed and stay with the other fields.
      if (geom == null)
         return IGeometry.DEFAULT;
      used.addAll(List.of("GEOMETRY", "LENGTH", "WIDTH", "RADIUS", "INNER_RADIUS"));
      // Matched after trimming and upper-casing; any name other than SPHERICAL or CYLINDRICAL
      // gives Cartesian sizes.
      switch (geom.trim().toUpperCase())
      {
         case "SPHERICAL":
            return new IGeometry.Spherical(rec.getUnitDouble("INNER_RADIUS"), rec.getUnitDouble("RADIUS"));
         case "CYLINDRICAL":
            return new IGeometry.Cylindrical(rec.getUnitDouble("INNER_RADIUS"), rec.getUnitDouble("RADIUS"),
               rec.contains("LENGTH") ? Variant.constant(rec.getUnitDouble("LENGTH")) : null);
         default:
            return new IGeometry.Cartesian(rec.getUnitDouble("LENGTH"), rec.getUnitDouble("WIDTH"));
      }
   }

   /** The pressure zone of a LEAK_PATH index: 0 the outer zone, N the Nth zone read. */
   private Zone zone(Integer index)
   {
      // Index 0, or a missing index, means the outer zone.
      if (index == null || index == 0)
         return getContainer().getZoneMgr().getOuter();
      // The flattened zones without the outer zone are numbered from 1; an index above their count
      // yields null.
      List<Zone> zones = new ArrayList<>(getContainer().getZoneMgr().flatten());
      zones.removeIf(Zone::isOuter);
      return index <= zones.size() ? zones.get(index - 1) : null;
   }
}

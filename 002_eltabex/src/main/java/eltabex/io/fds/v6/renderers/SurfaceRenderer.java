/*
 * Writes each surface that is not predefined as one SURF record, with fields chosen by the kind of
 * its description: burner, supply, exhaust, constant temperature, general, leak, layered solid or
 * adiabatic. Helpers write the shared parts (heat release, thermal condition, species and particle
 * injection, slip, geometry and leak path), and every ramp they reference is collected in d_ramps.
 * Ramps are written in two passes: doneRendering emits the time-driven ones after all surfaces,
 * and renderDeviceRamps later emits the device-driven ones with DEVC_ID through the pin connection
 * renderer. doneRendering must therefore run before renderDeviceRamps.
 */
package eltabex.io.fds.v6.renderers;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jscience.physics.units.SI;

import eltabex.domain.IPyroObject;
import eltabex.domain.TimeFunction;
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
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.SignalInput;
import eltabex.domain.zones.Zone;
import eltabex.domain.zones.ZoneMgr;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.unitsystem.SIUS;

import melvotra.units.UnitDouble;

/**
 * Writes the surfaces used by the objects written (and those asked for) as SURF records: ID,
 * color, FYI, the fields of the surface's kind (with their ramps as RAMP records), and the
 * surface's additional fields. The predefined surfaces (INERT, OPEN, MIRROR,
 * ...) are known to FDS and are not written.
 */
public class SurfaceRenderer extends AFDS6UniqueRenderer
{
   /**
    * Used only by renderDeviceRamps, to resolve a ramp's signal input into the device ID written
    * in its first record.
    */
   private final PinConnectionRenderer d_pinConns;

   public SurfaceRenderer(FDSNameMap nameMap, PinConnectionRenderer pinConns)
   {
      super(nameMap);
      d_pinConns = pinConns;
   }

   @Override
   public void getPyroTypes(Set<Class<? extends IPyroObject>> types)
   {
      types.add(Surface.class);
   }

   @Override
   public boolean markDependency(eltabex.domain.dependencies.DepSnapshot deps, IPyroObject obj, boolean renderExplicit)
   {
      // Predefined surfaces are refused, so no SURF record is produced for them.
      return !((Surface) obj).isPredefined();
   }

   @Override
   protected boolean render(IFDSRecordRenderer props, IPyroObject obj)
   {
      Surface surf = (Surface) obj;
      FDSRenderRecord rec = FDS6Const.newRenderRecord("SURF");
      rec.setValue("ID", surf.getName());
      Color color = surf.getColor();
      // Without a colour, neither RGB nor TRANSPARENCY is written.
      if (color != null)
         renderColor(rec, true, color, "RGB", null, "TRANSPARENCY");
      if (surf.getFYI() != null && !surf.getFYI().isEmpty())
         rec.setValue("FYI", surf.getFYI());
      // The surface name becomes the prefix of every ramp ID this description creates.
      renderDesc(rec, surf.getName(), surf.getSurfDesc());
      renderCustomFDSProps(rec, surf);
      props.render(rec, surf);
      return true;
   }

   /**
    * Ramp ID to ramp, shared by every helper for every surface. Insertion order is kept, so RAMP
    * records follow the order in which surfaces referenced them. Entries leave the map in
    * doneRendering (time-driven) and in renderDeviceRamps (the rest).
    */
   private final Map<String, Ramp> d_ramps = new LinkedHashMap<>();

   /**
    * The kind's fields: a burner's rate and ramp, a supply's or exhaust's flow, the layers of a
    * solid (a layer of several materials as a mixture) and backing, a leak path, and the thermal
    * condition, injections and geometry of the kinds that have them.
    */
   private void renderDesc(FDSRenderRecord rec, String id, ISurfDesc desc)
   {
      // The kinds are tested in this order; a description of none of them adds no kind fields.
      if (desc instanceof BurnerSurfDesc)
      {
         BurnerSurfDesc b = (BurnerSurfDesc) desc;
         renderHeatRelease(rec, id, b.d_heatRelease);
         renderTempReg(rec, id, b.d_temperature, false);
         renderPartInj(rec, id, b.d_partInj);
         renderGeometry(rec, b.d_geometry);
      }
      else if (desc instanceof BlowerSurfDesc || desc instanceof InFlowSurfDesc)
      {
         // FDS: negative into the domain (a supply), positive out of it (an exhaust)
         double sign = desc instanceof BlowerSurfDesc ? -1 : 1;
         // Both kinds keep the rate under d_airFlow.d_rate, picked by the same instanceof test
         // that chose the sign.
         AirFlow.Rate rate = (desc instanceof BlowerSurfDesc ? ((BlowerSurfDesc) desc).d_airFlow
            : ((InFlowSurfDesc) desc).d_airFlow).d_rate;
         // A velocity goes out in m/s and a volume flow in unit type 24, each multiplied by the
         // sign. For example, a blower at 2 m/s writes VEL = -2.0 and an exhaust at 2 m/s writes
         // VEL = 2.0.
         if (rate instanceof AirFlow.NormalVel)
            rec.setValue("VEL", sign * ((AirFlow.NormalVel) rate).val.getValue(SI.METER.divide(SI.SECOND)));
         else if (rate instanceof AirFlow.VolumeFlux)
            rec.setValue("VOLUME_FLOW", sign * ((AirFlow.VolumeFlux) rate).val.getValue(SIUS.unit(24)));
         // The rate's time function is passed to renderTimeFunc with the RAMP_V and TAU_V keys and
         // d_ramps, so any ramp it needs joins the others.
         renderTimeFunc(rec, getNameMap(), d_ramps, id, rate.func, "RAMP_V", "TAU_V");
         if (desc instanceof BlowerSurfDesc)
         {
            renderTempReg(rec, id, ((BlowerSurfDesc) desc).d_tempReg, false);
            renderPartInj(rec, id, ((BlowerSurfDesc) desc).d_partInj);
            renderGeometry(rec, ((BlowerSurfDesc) desc).d_geometry);
         }
         else
            renderTempReg(rec, id, ((InFlowSurfDesc) desc).d_temperature, false);
      }
      else if (desc instanceof ConstantTempSurfDesc)
      {
         ConstantTempSurfDesc c = (ConstantTempSurfDesc) desc;
         // always is true here, so a constant-temperature surface writes TMP_FRONT even at the
         // default temperature.
         renderTempReg(rec, id, c.d_tempReg, true);
         renderPartInj(rec, id, c.d_partInj);
         renderGeometry(rec, c.d_geometry);
      }
      else if (desc instanceof GeneralSurfDesc)
      {
         GeneralSurfDesc g = (GeneralSurfDesc) desc;
         if (g.d_heatRelease != null)
            renderHeatRelease(rec, id, g.d_heatRelease);
         // A general surface's flow is always negated, so it is written as a supply in the same
         // way a blower is.
         if (g.d_airflow != null && g.d_airflow.d_rate instanceof AirFlow.NormalVel)
            rec.setValue("VEL", -((AirFlow.NormalVel) g.d_airflow.d_rate).val.getValue(SI.METER.divide(SI.SECOND)));
         else if (g.d_airflow != null && g.d_airflow.d_rate instanceof AirFlow.VolumeFlux)
            rec.setValue("VOLUME_FLOW", -((AirFlow.VolumeFlux) g.d_airflow.d_rate).val.getValue(SIUS.unit(24)));
         if (g.d_airflow != null)
            renderTimeFunc(rec, getNameMap(), d_ramps, id, g.d_airflow.d_rate.func, "RAMP_V", "TAU_V");
         renderTempReg(rec, id, g.d_tempReg, false);
         renderSpecInj(rec, id, g.d_specInj);
         renderPartInj(rec, id, g.d_partInj);
         renderGeometry(rec, g.d_geometry);
      }
      else if (desc instanceof LeakSurfDesc)
         renderLeakPath(rec, ((LeakSurfDesc) desc).d_leak);
      else if (desc instanceof LayeredSurfDesc)
      {
         LayeredSurfDesc l = (LayeredSurfDesc) desc;
         SurfComposition comp = l.d_surfComp;
         // Flat layout: element layer + component * 20, where thick.size() is the index of the
         // layer being filled. For example, the second component (c = 1) of the third layer (index
         // 2) goes to element 22.
         FDSArray<Object> matls = new FDSArray<>(SURF_MATL_DIMENSIONS), fracs = new FDSArray<>(SURF_MATL_DIMENSIONS);
         List<Double> thick = new ArrayList<>();
         boolean mixture = false;
         for (SurfComposition.SurfLayer layer : comp.d_layers)
         {
            int c = 0;
            for (SurfComposition.SurfLayer.SurfComponent sc : layer.getComponents())
            {
               matls.setElement(thick.size() + c * SURF_MATL_DIMENSIONS[0], getNameMap().getName(sc.d_material));
               // c is incremented only after the fraction's index is computed, so a component's
               // material and fraction share one element.
               fracs.setElement(thick.size() + c++ * SURF_MATL_DIMENSIONS[0], sc.d_massFraction);
            }
            // A single layer with more than one component makes the whole surface a mixture, which
            // enables MATL_MASS_FRACTION.
            mixture |= c > 1;
            thick.add(layer.d_thickness.getValue(SI.METER));
         }
         // A composition without layers writes no MATL_ID, THICKNESS or BACKING.
         if (!thick.isEmpty())
         {
            rec.setValue("MATL_ID", matls);
            if (mixture)
               rec.setValue("MATL_MASS_FRACTION", fracs);
            rec.setValue("THICKNESS", thick);
            Backing back = comp.d_backing;
            // Any backing other than EXPOSED or INSULATED is written as VOID.
            rec.setValue("BACKING", back == Backing.EXPOSED ? "EXPOSED" : back == Backing.INSULATED ? "INSULATED" : "VOID", false);
         }
         // A constant inner temperature equal to the default is left out; any other constant is
         // written in Celsius as a one-element list, and a ramp is referenced through RAMP_T_I.
         if (comp.d_innerTempVariant.isConstant() && !comp.d_innerTempVariant.equals(SurfComposition.TEMP_RAMP_INTERNAL.getDefault()))
            rec.setValue("TMP_INNER", List.of(((UnitDouble) comp.d_innerTempVariant.val).getValue(SI.CELSIUS)));
         else if (comp.d_innerTempVariant.isRamp())
         {
            String name = RampRenderer.createID(getNameMap(), id, "RAMP_T_I");
            d_ramps.put(name, (Ramp) comp.d_innerTempVariant.val);
            rec.setValue("RAMP_T_I", name);
         }
         // Heat release, heat of vaporization and ignition temperature are written only for a
         // manually specified reaction.
         if (l.d_iReac instanceof Fuel.ManualReac)
         {
            Fuel.ManualReac m = (Fuel.ManualReac) l.d_iReac;
            renderHeatRelease(rec, id, m.d_heatRelease);
            if (m.d_heatOfVap != null)
               rec.setValue("HEAT_OF_VAPORIZATION", m.d_heatOfVap.getValue(SIUS.unit(46)));
            if (m.d_ignition instanceof Fuel.ManualReac.TemperatureIgnite)
               rec.setValue("IGNITION_TEMPERATURE", ((Fuel.ManualReac.TemperatureIgnite) m.d_ignition).d_temperature);
         }
         rec.setValue("BURN_AWAY", l.d_burnAway, false);
         renderSlip(rec, l.d_slip);
         // always is true, so a layered surface writes its front temperature even when it is the
         // default.
         renderTempReg(rec, id, l.d_temperature, true);
         renderSpecInj(rec, id, l.d_specInj);
         renderPartInj(rec, id, l.d_partInj);
         renderLeakPath(rec, l.d_leakPath);
         renderGeometry(rec, l.d_geometry);
      }
      else if (desc instanceof SurfDescStatic.Adiabatic)
      {
         rec.setValue("ADIABATIC", true);
         renderSlip(rec, ((SurfDescStatic.Adiabatic) desc).slip);
      }
   }

   /** Dimensions of the SURF MATL_ID and MATL_MASS_FRACTION arrays: layer by component. */
   private static final int[] SURF_MATL_DIMENSIONS = { 20, 20 };

   private void renderHeatRelease(FDSRenderRecord rec, String id, HeatRelease hr)
   {
      // An HRRType gives HRRPUA in kW/m²; any other type is taken as a mass loss rate and gives
      // MLRPUA in kg/(m²·s). Both share the RAMP_Q and TAU_Q keys.
      HeatRelease.Type type = hr.d_type;
      if (type instanceof HeatRelease.HRRType)
         rec.setValue("HRRPUA", type.val.getValue(SI.KILO(SI.WATT).divide(SI.METER.pow(2))));
      else
         rec.setValue("MLRPUA", type.val.getValue(SI.KILOGRAM.divide(SI.METER.pow(2).multiply(SI.SECOND))));
      renderTimeFunc(rec, getNameMap(), d_ramps, id, type.func, "RAMP_Q", "TAU_Q");
   }

   /**
    * The thermal condition: ADIABATIC, a front temperature (with its ramp), a net or convective
    * heat flux, the emissivity and heat transfer coefficient. A fixed ambient temperature is left
    * out unless always is set (it is the default of the kinds that burn or blow).
    */
   private void renderTempReg(FDSRenderRecord rec, String id, TempRegulation tr, boolean always)
   {
      // A kind without a thermal condition writes nothing here.
      if (tr == null)
         return;
      TempRegulation.ThermalBCs bcs = tr.d_thermalBCs;
      if (tr.isAdiabaticTR())
         rec.setValue("ADIABATIC", true);
      // TMP_FRONT is written when always is set, for gross-flux regulation, or when the
      // temperature or its time function differs from the default. For example, a burner at the
      // default temperature with the default function omits it.
      if (bcs.d_temp != null && (always || tr.isGrossFluxTR() || !bcs.d_temp.equals(TempRegulation.defaultTemp())
         || !TimeFunction.newDefault().equals(bcs.d_tempRamp)))
      {
         rec.setValue("TMP_FRONT", bcs.d_temp);
         renderTimeFunc(rec, getNameMap(), d_ramps, id, bcs.d_tempRamp, "RAMP_T", "TAU_T");
      }
      // Each flux is converted with unit type 33 and paired with its own time function.
      if (bcs.d_netHeatFlux != null)
      {
         rec.setValue("NET_HEAT_FLUX", bcs.d_netHeatFlux.getValue(SIUS.unit(33)));
         renderTimeFunc(rec, getNameMap(), d_ramps, id, bcs.d_netFluxRamp, "RAMP_Q", "TAU_Q");
      }
      if (bcs.d_convHeatFlux != null)
      {
         rec.setValue("CONVECTIVE_HEAT_FLUX", bcs.d_convHeatFlux.getValue(SIUS.unit(33)));
         renderTimeFunc(rec, getNameMap(), d_ramps, id, bcs.d_convFluxRamp, "RAMP_Q", "TAU_Q");
      }
      if (bcs.d_emissivity != null && bcs.d_emissivity != TempRegulation.DEFAULT_EMISSIVITY)
         rec.setValue("EMISSIVITY", bcs.d_emissivity);
      // The heat transfer coefficient is converted with unit type 81 and written only when set.
      if (tr.d_htCoef != null)
         rec.setValue("HEAT_TRANSFER_COEFFICIENT", tr.d_htCoef.getValue(SIUS.unit(81)));
      if (tr.d_logarithmic)
         rec.setValue("HEAT_TRANSFER_MODEL", "LOGLAW");
   }

   /** The species injected, by mass flux or mass fraction, each with its ramp. */
   private void renderSpecInj(FDSRenderRecord rec, String id, SpecInjList inj)
   {
      // A null or empty list writes nothing, so SPEC_ID is never an empty array.
      if (inj == null || inj.getInjections().isEmpty())
         return;
      List<String> specs = new ArrayList<>();
      List<Double> vals = new ArrayList<>();
      List<Object> ramps = new ArrayList<>(), taus = new ArrayList<>();
      for (SpeciesInjection si : inj.getInjections())
      {
         String spec = getNameMap().getName(si.species);
         specs.add(spec);
         // A value is either a UnitDouble converted with unit type 45 or a plain Number taken as a
         // double.
         vals.add(si.val instanceof UnitDouble ? ((UnitDouble) si.val).getValue(SIUS.unit(45)) : ((Number) si.val).doubleValue());
         String ramp = null;
         Double tau = null;
         // A custom function gets a ramp ID from the surface ID and species name; a t-squared
         // function gives a negative tau, and any other non-default function gives a positive one.
         // For example, a t-squared function of 10 s gives -10.0, and the default function gives
         // null.
         if (si.func instanceof TimeFunction.Custom)
            d_ramps.put(ramp = RampRenderer.createID(getNameMap(), id + "_" + spec, "RAMP_MF"), (Ramp) si.func.val);
         else if (si.func instanceof TimeFunction.TSquared || !TimeFunction.newDefault().equals(si.func))
            tau = (si.func instanceof TimeFunction.TSquared ? -1 : 1) * ((UnitDouble) si.func.val).getValue(SI.SECOND);
         // One entry per species, null where unused, so positions line up with SPEC_ID.
         ramps.add(ramp);
         taus.add(tau);
      }
      rec.setValue("SPEC_ID", specs);
      rec.setValue(inj.injType == SpecInjList.MASS_FRACTION ? "MASS_FRACTION" : "MASS_FLUX", vals);
      // RAMP_MF and TAU_MF are written only when some species has a value for them.
      if (ramps.stream().anyMatch(v -> v != null))
         rec.setValue("RAMP_MF", ramps);
      if (taus.stream().anyMatch(v -> v != null))
         rec.setValue("TAU_MF", taus);
   }

   /** The particles emitted: PART_ID, their mass flux and its ramp, NPPC and DT_INSERT. */
   private void renderPartInj(FDSRenderRecord rec, String id, ParticleInjection inj)
   {
      // Without a particle, no particle fields are written at all.
      if (inj == null || inj.getParticle() == null)
         return;
      rec.setValue("PART_ID", getNameMap().getName(inj.getParticle()));
      rec.setValue("NPPC", inj.d_numPartsPerCell, false);
      if (inj.getMassFlux() != null)
      {
         // The mass flux is converted with unit type 45, and its time function uses the RAMP_PART
         // and TAU_PART keys.
         rec.setValue("PARTICLE_MASS_FLUX", inj.getMassFlux().val.getValue(SIUS.unit(45)));
         renderTimeFunc(rec, getNameMap(), d_ramps, id, inj.getMassFlux().func, "RAMP_PART", "TAU_PART");
      }
      rec.setValue("DT_INSERT", inj.d_dtInsert, false);
   }

   /** LEAK_PATH: the indices of the two zones, 0 for the outer one. */
   private static void renderLeakPath(FDSRenderRecord rec, ZonePath path)
   {
      // Both zones are needed; a path missing either end writes no LEAK_PATH.
      if (path == null || path.getFrom() == null || path.getTo() == null)
         return;
      rec.setValue("LEAK_PATH", new FDSArray<Integer>(zoneIndex(path.getFrom()), zoneIndex(path.getTo())));
   }

   private static int zoneIndex(Zone zone)
   {
      // The outer zone is 0. Any other zone climbs its parents up to the ZoneMgr, whose flattened
      // list without outer zones gives a 1-based index; for example, the first inner zone in that
      // list is 1.
      if (zone.isOuter())
         return 0;
      IPyroObject mgr = zone;
      while (!(mgr instanceof ZoneMgr))
         mgr = mgr.getParent();
      List<Zone> zones = new ArrayList<>(((ZoneMgr) mgr).flatten());
      zones.removeIf(Zone::isOuter);
      return zones.indexOf(zone) + 1;
   }

   private static void renderSlip(FDSRenderRecord rec, ISlip slip)
   {
      // FREE_SLIP and NO_SLIP are matched by reference, and a rough slip writes ROUGHNESS; any
      // other slip writes nothing.
      if (slip == ISlip.FREE_SLIP)
         rec.setValue("FREE_SLIP", true);
      else if (slip == ISlip.NO_SLIP)
         rec.setValue("NO_SLIP", true);
      else if (slip instanceof ISlip.RoughSlip)
         rec.setValue("ROUGHNESS", ((ISlip.RoughSlip) slip).roughness);
   }

   /** GEOMETRY and its sizes. */
   private static void renderGeometry(FDSRenderRecord rec, IGeometry geom)
   {
      // A geometry without an FDS name writes nothing.
      if (geom == null || geom.getFDSName() == null)
         return;
      rec.setValue("GEOMETRY", geom.getFDSName(), false);
      if (geom instanceof IGeometry.Cartesian)
      {
         rec.setValue("LENGTH", ((IGeometry.Cartesian) geom).length);
         rec.setValue("WIDTH", ((IGeometry.Cartesian) geom).width);
      }
      else if (geom instanceof IGeometry.Spherical)
      {
         rec.setValue("INNER_RADIUS", ((IGeometry.Spherical) geom).innerRadius);
         rec.setValue("RADIUS", ((IGeometry.Spherical) geom).radius);
      }
      else if (geom instanceof IGeometry.Cylindrical)
      {
         rec.setValue("INNER_RADIUS", ((IGeometry.Cylindrical) geom).innerRadius);
         rec.setValue("RADIUS", ((IGeometry.Cylindrical) geom).radius);
         // A cylinder's length is written only when it is a constant.
         if (((IGeometry.Cylindrical) geom).lengthVar.isConstant())
            rec.setValue("LENGTH", ((IGeometry.Cylindrical) geom).lengthVar.val);
      }
   }

   /** Writes the time ramps; a ramp a device drives waits for {@link #renderDeviceRamps}. */
   @Override
   protected void doneRendering(IFDSRecordRenderer props)
   {
      // Copies d_ramps, drops the signal-driven ramps from the copy, then removes the copy's keys
      // from d_ramps, so d_ramps keeps only device-driven ramps for renderDeviceRamps.
      Map<String, Ramp> timeRamps = new LinkedHashMap<>(d_ramps);
      timeRamps.values().removeIf(r -> r.getInput() instanceof SignalInput);
      d_ramps.keySet().removeAll(timeRamps.keySet());
      // A null pin connection renderer means the time ramps are written without DEVC_ID.
      RampRenderer.render(props, timeRamps, null);
   }

   /** Writes the ramps devices drive, with DEVC_ID, once the devices' records have their IDs. */
   void renderDeviceRamps(IFDSRecordRenderer props)
   {
      // Relies on doneRendering having already removed the time ramps, or they would be written
      // here a second time. Clearing the map afterwards keeps a later call from repeating these
      // records.
      RampRenderer.render(props, d_ramps, d_pinConns);
      d_ramps.clear();
   }
}

package eltabex.io.eltabexV5V6;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.APyroObject;
import eltabex.domain.ExSpecList;
import eltabex.domain.IPyroObject;
import eltabex.domain.Serialized;
import eltabex.domain.appearance.MaterialCache;
import eltabex.domain.appearance.MaterialDB;
import eltabex.domain.boundcond.mat.ReacByproducts;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.devices.DeviceManager;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.aspiration.Aspirator;
import eltabex.domain.geom.PartCloud;
import eltabex.domain.particle.Particle;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.ObjectQuantity;
import eltabex.domain.ramp.SignalInput;
import eltabex.io.EltaBexObjectInputStream;
import eltabex.legacy_2012_1.ILegacy_2012_1;
import eltabex.legacy_2012_1.LegacyDictionary_2012_1;
import eltabex.legacy_2012_1.domain.ExSpec;
import eltabex.legacy_2012_1.domain.Grid;
import eltabex.legacy_2012_1.domain.Hierarchy;
import eltabex.legacy_2012_1.domain.NamedPyroObject;
import eltabex.legacy_2012_1.domain.boundcond.mat.Material;
import eltabex.legacy_2012_1.domain.evac.Corr;
import eltabex.legacy_2012_1.domain.evac.Door;
import eltabex.legacy_2012_1.domain.evac.Entr;
import eltabex.legacy_2012_1.domain.evac.Evac;
import eltabex.legacy_2012_1.domain.evac.Evho;
import eltabex.legacy_2012_1.domain.evac.Evss;
import eltabex.legacy_2012_1.domain.evac.Exit;
import eltabex.legacy_2012_1.domain.evac.Pers;
import eltabex.legacy_2012_1.domain.geom.InitRegion;
import eltabex.legacy_2012_1.domain.signals.IOutPin;
import eltabex.legacy_2012_1.domain.signals.ISignalSink;
import eltabex.legacy_2012_1.domain.signals.ISignalSource;
import eltabex.legacy_2012_1.melvotra.util.IObjectFilter;
import melvotra.units.UnitDouble;
import melvotra.util.Filters;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.NameGenerator;
import melvotra.util.Pair;
import melvotra.util.Warning;
import melvotra.util.WarningReport;
import melvotra.util.theUtil;

/**
 * Converts legacy objects into the relevant EltaBex counterparts. Can handle
 * multiple input sets; keeps track of internal references between the two sets.
 * Allows for some tweaking of results along the way, especially with respect to
 * version differences.
 */
public class Convert
{
   private WarningReport<Warning> d_warnings;
   private final File d_dbDir;

   // Required for reference fixup on load, keep a master map of it. The
   // DelayLoadLoader object might never fire, so don't just keep the
   // information there.
   private Map<Object, DelayedRef> d_delayLoadMap;
   private Collection<DelayedLoader> d_delayLoaders;
   private Map<ISignalSource, eltabex.domain.signals.ISignalSource> d_signalSources;
   private Map<ISignalSink, eltabex.domain.signals.ISignalSink> d_signalSinks;
   private Map<SignalInput, ISignalSource> d_rampSignalInputs; // use old ISignalSource to ease adaptation to ramps
   private Map<IOutPin, eltabex.domain.signals.IOutPin> d_outputPins;

   /* Map evac objects from old representation to new representation. */
   private Map<NamedPyroObject, eltabex.domain.NamedPyroObject> d_evacMap;

   // Used temporarily to store residues until we read in gases
   private Map<Pair<ReacByproducts, NamedPyroObject>, Pair<String, Double>> d_matResMap;
   private Map<ExSpec, eltabex.domain.ExSpec> d_mixFracMap;
   // Used to rebuild initial boxes
   private Map<InitRegion, eltabex.domain.geom.InitRegion> d_initRegions;

   // Used to reference external classes without updating everything to v6.
   private final LegacyDictionary_2012_1 d_dictionary;
   private final MaterialCache d_appearanceCache;

   private ExSpecList d_specList;
   private final Set<PartCloud> d_staticPartClouds;

   public Convert(File dbDir, WarningReport warnings)
   {
      d_dbDir          = dbDir;
      d_warnings       = warnings;
      d_delayLoadMap   = new LinkedHashMap<Object, DelayedRef>();
      d_delayLoaders   = new ArrayDeque<DelayedLoader>();
      d_signalSources  = new LinkedHashMap<ISignalSource, eltabex.domain.signals.ISignalSource>();
      d_signalSinks    = new LinkedHashMap<ISignalSink, eltabex.domain.signals.ISignalSink>();
      d_rampSignalInputs = new LinkedHashMap<SignalInput, ISignalSource>();
      d_evacMap        = new HashMap<NamedPyroObject, eltabex.domain.NamedPyroObject>();
      d_matResMap      = new LinkedHashMap<Pair<ReacByproducts, NamedPyroObject>, Pair<String, Double>>();
      d_mixFracMap     = new HashMap<ExSpec, eltabex.domain.ExSpec>();
      d_initRegions    = new LinkedHashMap<InitRegion, eltabex.domain.geom.InitRegion>();

      d_dictionary     = new LegacyDictionary_2012_1();
      d_appearanceCache = new MaterialCache(Collections.EMPTY_LIST);
      d_staticPartClouds = new LinkedIdentityHashSet<PartCloud>();
      d_specList       = null;
      // Seeding null means a legacy field that held null resolves to null during the delayed pass
      // rather than leaving a reference unresolved.
      makeAvailableForDelayLoad(null, null);    // establish that null is available for post-delayload reference
   }
   
   private File getAppearanceDBDir()
   {
      return new File(d_dbDir, "textures");
   }

   /**
    * Loaders that target the same legacy object share one DelayedRef. The field is only written
    * when the loaders run at the end of fromLegacy, not here.
    */
   private void registerForDelayLoad(Object newObj, Field f, Object legObj)
   {
      DelayedRef ref = null;
      if (!d_delayLoadMap.containsKey(legObj))
      {
         ref = new DelayedRef();
         d_delayLoadMap.put(legObj, ref);
         d_delayLoaders.add(new DelayedObjectLoader(newObj, f, ref));
      }
      else
         d_delayLoaders.add(new DelayedObjectLoader(newObj, f, d_delayLoadMap.get(legObj)));
   }

   /**
    * One DelayedRef per element, reused where the legacy element is already known; the array's
    * order is kept. container, setMethod and behavior are not passed to the loader.
    */
   private void registerArrayForDelayLoad(Object[] legArray, Object[] newArray, Object container, Method setMethod, int behavior)
   {
      DelayedRef[] refs = new DelayedRef[legArray.length];
      for (int i = 0; i < legArray.length; i++)
      {
         DelayedRef ref = null;
         if (!d_delayLoadMap.containsKey(legArray[i]))
         {
            ref = new DelayedRef();
            d_delayLoadMap.put(legArray[i], ref);
         }
         else ref = d_delayLoadMap.get(legArray[i]);
         refs[i] = ref;
      }
      d_delayLoaders.add(new DelayedArrayLoader(newArray, refs));
   }

   private void makeAvailableForDelayLoad(Object newObj, Object legObj)
   {
      if (!d_delayLoadMap.containsKey(legObj))
         d_delayLoadMap.put(legObj, new DelayedRef());
      // The ref is filled in place, so every loader that registered against this legacy object
      // before it was converted still sees the new object when the loaders run.
      d_delayLoadMap.get(legObj).set(newObj);
   }
   
   // ==========================================================================
   //  TOP LEVEL METHODS & SUPPORTING METHODS
   // ==========================================================================
   public Serialized fromLegacy(Serialized ser, eltabex.legacy_2012_1.domain.Serialized old, MaterialDB appearanceDB)
   {
      // First, convert everything.
      fromLegacyGridList(old.grids, ser.grids);
      fromLegacyZoneMgr(old.zones, ser.zones);                       // must be done after grids
      fromLegacyBridgeList(old.zoneLeaks, ser.bridges);          // after zones
      fromLegacyFloorMgr(old.floors, ser.floors);                    // after zones
      fromLegacyPartList(old.particles, ser.particles, ser.exSpecs);
      fromLegacyMatMgr(old.matmgr, ser.matmgr);
      fromLegacySurfMgr(old.surfmgr, ser.surfmgr, true, old.textures, ser.matmgr, appearanceDB);
      d_specList       = fromLegacySpecList(old.exSpecs, ser.exSpecs, ser, true);   // must be done after materials
      // Residues were parked in d_matResMap while materials and species were read; both managers
      // are filled by now, so names can be resolved.
      addResidues(ser);
      fromLegacyReacList(old.reactions, ser.reactions, ser.simParams, ser.exSpecs);
      fromLegacyHvacList(old.hvacSystem, ser.hvacSystem);
      fromLegacyModelComp(old.obstructions, ser.obstructions);  // must be done after surface refcon
      fromLegacySimParams(old.simParams, ser.simParams, d_specList);      // must be done after reactions
      warnOnMixFrac(old);
      ser.enableFdsEvac = old.enableFdsEvac;
      
      // evac, before devices. Requires significant iteration here.
      fromLegacy(old.perss, ser.perss);
      fromLegacy(old.exits, ser.exits);
      fromLegacy(old.evacs, ser.evacs);
      fromLegacy(old.entrs, ser.entrs);
      fromLegacy(old.evhos, ser.evhos);
      fromLegacy(old.corrs, ser.corrs);
      fromLegacy(old.evsss, ser.evsss);
      fromLegacy(old.doors, ser.doors);
      setEvacProps(old, ser);
      
      fromLegacy(old.controls, ser.controls);
      fromLegacyHeatLinkMgr(old.heatLinkModels, ser.heatLinkModels);    // heatlinks and hvacs need to go before devices
      fromLegacySmokeLinkMgr(old.smokeLinkModels, ser.smokeLinkModels);
      fromLegacySprinklerLinkMgr(old.sprkLinkModels, ser.sprkLinkModels);
      fromLegacySprayMgr(old.sprayModels, ser.sprayModels);
      // must be after sensor linking, control importing, and sprinkler linking
      // also sprayMdls
      fromLegacyDevcMgr(old.devices, ser.devices, ser);
      ser.boundaryOutput = fromLegacyBound(old.boundaryOutput, ser.boundaryOutput);
      fromLegacyIsoMgr(old.isosurfaces, ser.isosurfaces);
      fromLegacyPl3d(old.plot3d, ser.plot3d);
      fromLegacySlcfList(old.slices, ser.slices);
      fromLegacyProfList(old.profs, ser.profs);
      fromLegacyStatMgr(old.msrStats, ser.msrStats);
      fromLegacyMatlDB(old.textures, ser.appearances);
      fromLegacyRaster(old.rastProps, ser.rastProps);
      ser.unprocessedRecords = old.unprocessedRecords;
      ser.lastFDSRun = fromLegacyRunConfig(old.lastFDSRun, ser.lastFDSRun);
      fromLegacyClusterConfig(old.clusterOptions, ser.clusterOptions);
      fromLegacyResultArch(old.resultsArchive, ser.resultsArchive);
      ser.d_protect = old.d_protect;
      ser.d_protectPassHash = old.d_protectPassHash;
      
      // Now run through delayed load calls
      for(DelayedLoader d : d_delayLoaders)
         d.run();

      // Now run through required import hacks
      EltaBexObjectInputStream.addPeriodicSurface(ser, d_warnings);
      ser.initDefaults();
      // Replaces each aspirator's sampler line list with a fresh ArrayList holding the same
      // entries, after the delayed loaders have filled them.
      linkAspiratorLines(ser.devices);
      // Needs the delayed refs for ExSpecs, so it must follow the delayed load pass.
      loadInitRegionSpecies();
      connectPins();
      
      // Update enabled status of objects to match supplied file
      updateEnabled(old);      

      // Some files may be "tainted." Do deprecation removal now.
      EltaBexObjectInputStream.removePre52deprecatedQuants(ser, d_warnings);
      EltaBexObjectInputStream.fixPre52ThermocoupleQuants(ser, d_warnings);
      EltaBexObjectInputStream.removePre54HRRPUA(ser, d_warnings);
      EltaBexObjectInputStream.fixPre54DefaultSurfs(ser, d_warnings);
      EltaBexObjectInputStream.updatePre63Surfs(ser, d_warnings);
      EltaBexObjectInputStream.updatePre69Adiabatic(ser, d_warnings);
      EltaBexObjectInputStream.updatePre65Surfs(ser, d_warnings);
      EltaBexObjectInputStream.fixPre68SprayModels(ser, d_warnings);
      EltaBexObjectInputStream.fixPre72ClonedPins(ser, d_warnings);
      EltaBexObjectInputStream.fixPre73SprayModels(ser, d_warnings);
      EltaBexObjectInputStream.fixPre75FireSpreadVents(ser, d_warnings);
      EltaBexObjectInputStream.fixPre76SliceDuplicates(ser, d_warnings);
      EltaBexObjectInputStream.fixPre82FanCurves(ser, d_warnings);
      EltaBexObjectInputStream.fixPre84Evac(ser, d_warnings);
      EltaBexObjectInputStream.fds_6_3_update(ser, d_warnings);
      EltaBexObjectInputStream.manuallyConvertPre86AtmGradUnits(ser, d_warnings);
      EltaBexObjectInputStream.generatePre87Elements(ser, d_warnings);
      EltaBexObjectInputStream.warnPre91SingleSprkDryPipe(ser, d_warnings);
      EltaBexObjectInputStream.warnPre94OutflowSurfs(ser, d_warnings);
      EltaBexObjectInputStream.fixPre95MultipleReacs(ser, d_warnings);
      EltaBexObjectInputStream.bakePre99Transforms(ser, d_warnings);
      EltaBexObjectInputStream.fixPre131AspiratorUnits(ser, d_warnings);
            
      // Runs after the version fixups so the dependency snapshot sees the final model.
      updateStaticPartClouds(ser);

      // Some times this needs to be run again
      EltaBexObjectInputStream.fixMissingJets(ser, d_warnings);
      // fds_6_3_update runs a second time on purpose, after fixMissingJets and the static cloud
      // update may have changed the model.
      EltaBexObjectInputStream.fds_6_3_update(ser, d_warnings);
      EltaBexObjectInputStream.fixBadDeviceRefs(ser);
      return ser;
   }
   
   /**
    * Particles used by clouds that became static during import must match: static if every
    * dependent is such a cloud, split in two if only some are, left unchanged if none are.
    */
   private void updateStaticPartClouds(Serialized ser)
   {
      // stationary transformed to static upon converting to new format. Update part quants with this knowledge.
      // For all particles that have been used as static (and changed due to import) ...
      Set<Particle> affectedParts = new LinkedIdentityHashSet<Particle>();
      for (PartCloud staticPC : d_staticPartClouds)
         affectedParts.add(staticPC.getParticle());
      if (affectedParts.isEmpty())
         return;
      
      PyroMod tempMod = new PyroMod(ser, false, false);
      NameGenerator partNames = tempMod.getNames(Particle.class);
      DepSnapshot deps = tempMod.getDependencies(affectedParts);
      
      for (Particle part : affectedParts)
      {
         // ... determine what has been used as a static particle (PCs & other stuff o_0)
         Set<IPyroObject> dependents = deps.findAllDependents(IPyroObject.class, part);
         // Every particle here came from a static cloud, so at least that cloud should depend on
         // it.
         if (dependents.isEmpty())
         {
            assert false;
            continue;
         }
         
         // Tri-state: null before the first dependent and again once static and non-static
         // dependents are mixed; otherwise true or false for all.
         Boolean depsStatic = null;
         for (IPyroObject dep : dependents)
         {
            boolean depStatic = dep instanceof PartCloud && d_staticPartClouds.contains(dep);
            if (depsStatic == null)
            {
               depsStatic = depStatic;
            }
            else if (depsStatic.booleanValue() != depStatic)
            {
               depsStatic = null;
               break;
            }
         }

         // Various subsets motivate a few different treatments
         if (depsStatic == null)
         {
            // This part was not explicitly static before & so has been used for both static and dynamic clouds. Now we need to split the two.
            Particle staticPart = (Particle)part.clone();
            staticPart.setStatic(true);
            // Example: a particle named "ASH" gives "ASH [static]", then passed through the
            // generator to avoid a clash.
            String staticPartName = String.format(Intl.intl("%s [static]"), part.getName());
            staticPart.setName(partNames.generateValidName(staticPartName));
            ser.particles.add(staticPart);
            // Registers the base string, which may differ from the generated name if the generator
            // changed it.
            partNames.registerName(staticPartName); // not currently in model file, but registered with this namegen
            for (PartCloud pc : theUtil.filter(dependents, PartCloud.class, Filters.<PartCloud>accept(d_staticPartClouds)))
               pc.setParticle(staticPart);
         }
         else if (depsStatic)
         {
            part.setStatic(true);
         }
      }
   }
   
   /**
    * Take an imported file and update all the enabled parameters on objects.
    * @param serOld the legacy model whose disabled objects are carried over
    */
   private void updateEnabled(eltabex.legacy_2012_1.domain.Serialized serOld)
   {
      // collect all disabled legacy objects
      IObjectFilter<eltabex.legacy_2012_1.domain.IPyroObject> disabledObjsOnly = new IObjectFilter<eltabex.legacy_2012_1.domain.IPyroObject>() {
         @Override
         public boolean shouldFilter(eltabex.legacy_2012_1.domain.IPyroObject o)
         {
            // Returning true filters an object out, so only disabled objects remain after flatten.
            return o.isEnabled();
         }
      };
      Collection<? extends eltabex.legacy_2012_1.domain.IPyroObject> allDisabledObjs = Hierarchy.flatten(
         eltabex.legacy_2012_1.PyroMod.getMembers(serOld, true), eltabex.legacy_2012_1.domain.IPyroObject.class, disabledObjsOnly
      );
      
      // then re-disable any matching objects in the new model
      for (eltabex.legacy_2012_1.domain.IPyroObject obj : allDisabledObjs)
      {
         assert !obj.isEnabled();
         // Repeats the assertion's check for runs with assertions off.
         if (obj.isEnabled()) continue;
         if (d_delayLoadMap.containsKey(obj))
         {
            APyroObject objNew = ((APyroObject)d_delayLoadMap.get(obj).get());
            objNew.setEnabled(false);
         }
         else
         {
            // Unnamed objects fall back to their hash code so the warning still names something.
            String helpfulName = obj instanceof NamedPyroObject ? 
               ((NamedPyroObject)obj).getName() : ""+obj.hashCode();
            d_warnings.addWarning(new Warning(
               String.format(Intl.intl("Unable to maintain disabled status on %s: %s"),
                  obj.getClass().getSimpleName(), helpfulName),
                  Intl.intl("Updated value must be disabled manually.")));
         }
      }
   }
      
   private void addResidues(Serialized ser)
   {
      // Now run through all reactions (we store on bp) and rebuild residue hierarchy
      for(Map.Entry<Pair<ReacByproducts, NamedPyroObject>, Pair<String, Double>> entr : d_matResMap.entrySet())
      {
         ReacByproducts bp = entr.getKey().v1;
         String resName = entr.getValue().v1;
         double comp = entr.getValue().v2;
         
         if (entr.getKey().v2 instanceof Material)
         {
            eltabex.domain.boundcond.mat.Material mat = (eltabex.domain.boundcond.mat.Material)ser.matmgr.get(resName);
            if (mat == null)
               continue;      // These products probably didn't normalize, report this upstream if needed?
            else
               bp.addResidue(mat, comp);
         }
         else if (entr.getKey().v2 instanceof ExSpec)
         {
            // Account for dependency ordering
            if (eltabex.legacy_2012_1.domain.ExSpecList.isPredefinedSpecies(resName) &&
               ser.exSpecs.get("WATER VAPOR") == null)
            {
               eltabex.domain.ExSpec waterSpec = new eltabex.domain.ExSpec(ExSpecList.getPredefinedSpecies("WATER VAPOR"));
               d_specList.add(waterSpec);
            }
            
            eltabex.domain.ExSpec spec = (eltabex.domain.ExSpec)ser.exSpecs.get(resName);
            if (spec != null)          // might have been a bogus reference, maybe this needs to be upstream?
               bp.addResidue(spec, comp);
         }
      }
   }
   
   private void linkAspiratorLines(DeviceManager devMan)
   {
      for(IDevice dev : devMan.flatten())
      {
         if (dev instanceof Aspirator)
         {
            Aspirator asp = (Aspirator)dev;
            List<Aspirator.SamplerLine> samplerLines = new ArrayList<Aspirator.SamplerLine>();
            samplerLines.addAll(asp.getSamplerLines());
            asp.setSamplerLines(samplerLines);
         }
      }
   }
   
   private void loadInitRegionSpecies()
   {
      for(Map.Entry<InitRegion, eltabex.domain.geom.InitRegion> entr : d_initRegions.entrySet())
      {
         // only do anything if there's extra species
         if (entr.getKey().getExtraSpecies().size() == 0) continue;
         
         Map<eltabex.domain.ExSpec,UnitDouble> newCompMap = new LinkedHashMap<eltabex.domain.ExSpec, UnitDouble>();
         for(Map.Entry<ExSpec, eltabex.legacy_2012_1.melvotra.units.UnitDouble> legEntr : entr.getKey().getExtraSpecies().entrySet())
         {
            // Assumes every legacy species was registered for delayed load; a missing one fails
            // here with a NullPointerException.
            eltabex.domain.ExSpec newSpec = (eltabex.domain.ExSpec)d_delayLoadMap.get(legEntr.getKey()).get();
            newCompMap.put(newSpec, ConvertUtil.c(legEntr.getValue()));
         }
         // Legacy values are stored as mass fractions.
         entr.getValue().setExtraSpecies(newCompMap, eltabex.domain.geom.InitRegion.SpecFractionType.MASS_FRACTION);
      }
   }
   
   // Offers substantial coverage, but simply can't consistently identify obj refs
   private IQuantity quantRefsObject(IQuantity quant, Object obj)
   {
      if (quant instanceof ObjectQuantity)
      {
         ObjectQuantity objQuant = (ObjectQuantity)quant;
         for(IPyroObject pyroObj : objQuant.objects)
         {
            if (pyroObj == obj)
               return objQuant;
         }
      }
      return null;
   }
   
   
   // ==========================================================================
   //  EVAC - DEALS WITH IMPORTING ANY KIND OF REFERENCING PROPERTIES
   // ==========================================================================
   private Object fromLegacyEvacProp(Object legVal)
   {
      if (legVal == null)
         return null;
      else if (legVal instanceof NamedPyroObject)
      {
         if (legVal instanceof Grid)
         {
            // Zones, etc aren't available now, import everything after
            return d_delayLoadMap.get(legVal).get();
         }
         else
            return d_evacMap.get(legVal);
      }
      else if (legVal instanceof ILegacy_2012_1)
      {
         return d_dictionary.get((ILegacy_2012_1)legVal);
      }
      else if (legVal instanceof eltabex.legacy_2012_1.melvotra.units.UnitDouble[])
      {
         return ConvertUtil.c((eltabex.legacy_2012_1.melvotra.units.UnitDouble[])legVal);
      }
      else if (legVal instanceof Map)
      {
         Map<?,?> legMap = (Map<?,?>)legVal;
         // Identity map, so distinct keys that compare equal stay distinct, with order kept.
         Map newMap = new LinkedIdentityHashMap(legMap.size());
         for(Map.Entry<?, ?> entry : legMap.entrySet())
            newMap.put(fromLegacyEvacProp(entry.getKey()), fromLegacyEvacProp(entry.getValue()));
         return newMap;
      }
      else
         return legVal;
   }
   
   private void setEvacProps(eltabex.legacy_2012_1.domain.Serialized old, Serialized ser)
   {
      // legacy objects are referenced by other legacy objects, needs to ref updated objects in this case
      for(Pers legPers : old.perss.flatten())
      {
         eltabex.domain.evac.Pers newPers = (eltabex.domain.evac.Pers)d_evacMap.get(legPers);
         for(Map.Entry<String,Object> legEntr : legPers.getProps().entrySet())
            newPers.setProp(legEntr.getKey(), fromLegacyEvacProp(legEntr.getValue()));
      }
      for(Exit legExit : old.exits.flatten())
      {
         eltabex.domain.evac.Exit newExit = (eltabex.domain.evac.Exit)d_evacMap.get(legExit);
         for(Map.Entry<String,Object> legEntr : legExit.getProps().entrySet())
            newExit.setProp(legEntr.getKey(), fromLegacyEvacProp(legEntr.getValue()));
      }
      for(Evac legEvac : old.evacs.flatten())
      {
         eltabex.domain.evac.Evac newEvac = (eltabex.domain.evac.Evac)d_evacMap.get(legEvac);
         for(Map.Entry<String,Object> legEntr : legEvac.getProps().entrySet())
            newEvac.setProp(legEntr.getKey(), fromLegacyEvacProp(legEntr.getValue()));
      }
      for(Entr legEntr : old.entrs.flatten())
      {
         eltabex.domain.evac.Entr newEntr = (eltabex.domain.evac.Entr)d_evacMap.get(legEntr);
         for(Map.Entry<String,Object> legEntry : legEntr.getProps().entrySet())
            newEntr.setProp(legEntry.getKey(), fromLegacyEvacProp(legEntry.getValue()));
      }
      for(Evho legEvho : old.evhos.flatten())
      {
         eltabex.domain.evac.Evho newEvho = (eltabex.domain.evac.Evho)d_evacMap.get(legEvho);
         for(Map.Entry<String,Object> legEntr : legEvho.getProps().entrySet())
            newEvho.setProp(legEntr.getKey(), fromLegacyEvacProp(legEntr.getValue()));
      }
      for(Corr legCorrs : old.corrs.flatten())
      {
         eltabex.domain.evac.Corr newCorrs = (eltabex.domain.evac.Corr)d_evacMap.get(legCorrs);
         for(Map.Entry<String,Object> legEntr : legCorrs.getProps().entrySet())
            newCorrs.setProp(legEntr.getKey(), fromLegacyEvacProp(legEntr.getValue()));
      }
      for(Evss legEvss : old.evsss.flatten())
      {
         eltabex.domain.evac.Evss newEvss = (eltabex.domain.evac.Evss)d_evacMap.get(legEvss);
         for(Map.Entry<String,Object> legEntr : legEvss.getProps().entrySet())
            newEvss.setProp(legEntr.getKey(), fromLegacyEvacProp(legEntr.getValue()));
      }
      for(Door legDoor : old.doors.flatten())
      {
         eltabex.domain.evac.Door newDoor = (eltabex.domain.evac.Door)d_evacMap.get(legDoor);
         for(Map.Entry<String,Object> legEntr : legDoor.getProps().entrySet())
            newDoor.setProp(legEntr.getKey(), fromLegacyEvacProp(legEntr.getValue()));
      }
   }
}

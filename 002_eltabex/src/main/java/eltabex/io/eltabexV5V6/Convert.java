/*
 * Turns a deserialized 2012.1-format model into the current domain model in one pass driven by
 * fromLegacy. Each section of the legacy Serialized is walked, its composite groups are rebuilt
 * recursively, and each leaf becomes a new object in the matching section of the target
 * Serialized. References that may point at objects not built yet are queued as delayed loads keyed
 * by the legacy object. Those loads are resolved once every section exists. Signal wiring is
 * gathered into source and sink maps and connected last. Any step that drops or alters data adds
 * an entry to the shared warning report.
 */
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
import java.util.Iterator;
import org.jscience.physics.units.NonSI;
import eltabex.EltaBex;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.SimParams;
import eltabex.domain.variant.Variant;
import eltabex.io.fds.FDSRecordSpec;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.v6.FDS6Const;
import eltabex.legacy_2012_1.domain.boundcond.surf.Surface;
import eltabex.legacy_2012_1.domain.controls.AndOp;
import eltabex.legacy_2012_1.domain.controls.ControlBridge;
import eltabex.legacy_2012_1.domain.controls.CustomCtrl;
import eltabex.legacy_2012_1.domain.controls.DblGreaterThanOp;
import eltabex.legacy_2012_1.domain.controls.DblLessThanOp;
import eltabex.legacy_2012_1.domain.controls.DeadbandCtrl;
import eltabex.legacy_2012_1.domain.controls.IControl;
import eltabex.legacy_2012_1.domain.controls.IntEqualOp;
import eltabex.legacy_2012_1.domain.controls.IntGreaterThanOp;
import eltabex.legacy_2012_1.domain.controls.IntLessThanOp;
import eltabex.legacy_2012_1.domain.controls.IntNotEqualOp;
import eltabex.legacy_2012_1.domain.controls.LatchCtrl;
import eltabex.legacy_2012_1.domain.controls.ManualCtrl;
import eltabex.legacy_2012_1.domain.controls.NotOp;
import eltabex.legacy_2012_1.domain.controls.OrOp;
import eltabex.legacy_2012_1.domain.controls.SumOp;
import eltabex.legacy_2012_1.domain.controls.TimeDelayCtrl;
import eltabex.legacy_2012_1.domain.devices.detectors.Timer;
import eltabex.legacy_2012_1.domain.devices.measurers.Clock;
import eltabex.util.Util;
import melvotra.units.UnitPoint3D;
import java.awt.Color;
import eltabex.domain.FloorManager;
import eltabex.domain.GridList;
import eltabex.domain.ModelImage;
import eltabex.domain.bridge.BridgeList;
import eltabex.domain.geom.EvacProps;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.particle.IColoring;
import eltabex.domain.particle.Output;
import eltabex.domain.particle.ParticleList;
import eltabex.domain.zones.ZoneMgr;
import eltabex.legacy_2012_1.domain.Composite;
import eltabex.legacy_2012_1.domain.Floor;
import eltabex.legacy_2012_1.domain.geom.AFDSObject;
import eltabex.legacy_2012_1.domain.geom.GenericGeomSrc;
import eltabex.legacy_2012_1.domain.geom.Hole;
import eltabex.legacy_2012_1.domain.geom.IModelObj;
import eltabex.legacy_2012_1.domain.geom.Obstruction;
import eltabex.legacy_2012_1.domain.geom.Vent;
import eltabex.legacy_2012_1.domain.zones.Leak;
import eltabex.legacy_2012_1.domain.zones.LeakMgr;
import eltabex.legacy_2012_1.domain.zones.Zone;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.AARectangle;
import eltabex.domain.IHeatBasedValue;
import eltabex.domain.boundcond.mat.IPyrolysis;
import eltabex.domain.boundcond.mat.MaterialManager;
import eltabex.domain.boundcond.mat.SolidReaction;
import eltabex.domain.particle.ConstColoring;
import eltabex.domain.particle.DropletColoring;
import eltabex.domain.ramp.IRampInput;
import eltabex.domain.ramp.Ramp;
import eltabex.legacy_2012_1.domain.boundcond.mat.LiquidPyrolysis;
import eltabex.legacy_2012_1.domain.boundcond.mat.LiquidReaction;
import eltabex.legacy_2012_1.domain.boundcond.mat.Reaction;
import eltabex.legacy_2012_1.domain.boundcond.mat.SolidPyrolysis;
import eltabex.legacy_2012_1.domain.particle.FuelPartDesc;
import eltabex.legacy_2012_1.domain.particle.FuelPyrolysis;
import eltabex.legacy_2012_1.domain.particle.GenericPartDesc;
import eltabex.legacy_2012_1.domain.particle.IParticleDesc;
import eltabex.legacy_2012_1.domain.particle.Pyrolysis;
import eltabex.legacy_2012_1.domain.particle.SizeDistribution;
import eltabex.legacy_2012_1.domain.particle.ThermalProps;
import eltabex.legacy_2012_1.domain.particle.TracerPartDesc;
import eltabex.legacy_2012_1.domain.particle.WaterPartDesc;
import eltabex.legacy_2012_1.domain.ramp.RampInputs;
import eltabex.unitsystem.SIUS;
import org.jscience.physics.units.SI;
import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.surf.AirFlow;
import eltabex.domain.boundcond.surf.Fuel;
import eltabex.domain.boundcond.surf.IGeometry;
import eltabex.domain.boundcond.surf.ISurfDesc;
import eltabex.domain.boundcond.surf.InFlowSurfDesc;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.SpecInjList;
import eltabex.domain.boundcond.surf.SpeciesInjection;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.domain.boundcond.surf.TempRegulation;
import eltabex.domain.boundcond.surf.ZonePath;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.legacy_2012_1.domain.boundcond.surf.BlowerSurfDesc;
import eltabex.legacy_2012_1.domain.boundcond.surf.BurnerSurfDesc;
import eltabex.legacy_2012_1.domain.boundcond.surf.ConstantTempSurfDesc;
import eltabex.legacy_2012_1.domain.boundcond.surf.FanSurfDesc;
import eltabex.legacy_2012_1.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.legacy_2012_1.domain.boundcond.surf.LeakSurfDesc;
import eltabex.legacy_2012_1.domain.boundcond.surf.SurfDescStatic;
import eltabex.legacy_2012_1.domain.texture.Texture;
import eltabex.legacy_2012_1.domain.texture.TextureDB;
import eltabex.legacy_2012_1.domain.texture.TextureInfo;
import melvotra.scene3d.geom.MatChannel;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.boundcond.surf.Backing;
import eltabex.domain.boundcond.surf.HeatRelease;
import eltabex.domain.boundcond.surf.ISlip;
import eltabex.domain.boundcond.surf.ParticleInjection;
import eltabex.domain.boundcond.surf.SurfComposition;
import eltabex.domain.evac.PersList;
import eltabex.domain.hvac.HvacList;
import eltabex.domain.reaction.PredefReac;
import eltabex.domain.reaction.ReactionList;
import eltabex.legacy_2012_1.domain.reaction.Byproducts;
import eltabex.legacy_2012_1.domain.reaction.Soot;
import eltabex.domain.controls.ControlMgr;
import eltabex.domain.devices.detectors.HeatLinkModelMgr;
import eltabex.domain.devices.detectors.SmokeLinkModelMgr;
import eltabex.domain.devices.detectors.SprinklerLinkModelMgr;
import eltabex.domain.devices.sprayers.SprayModelMgr;
import eltabex.domain.evac.CorrList;
import eltabex.domain.evac.DoorList;
import eltabex.domain.evac.EntrList;
import eltabex.domain.evac.EvacList;
import eltabex.domain.evac.EvhoList;
import eltabex.domain.evac.EvssList;
import eltabex.domain.evac.ExitList;
import eltabex.legacy_2012_1.domain.devices.detectors.HeatLinkModel;
import eltabex.legacy_2012_1.domain.devices.detectors.SmokeLinkModel;
import eltabex.legacy_2012_1.domain.devices.detectors.SprinklerLinkModel;
import eltabex.legacy_2012_1.domain.devices.sprayers.SprayModel;
import eltabex.domain.devices.TripFlags;
import eltabex.domain.devices.detectors.APointDetector;
import eltabex.domain.devices.hvac.DuctDevice;
import eltabex.domain.devices.hvac.NodeDevice;
import eltabex.domain.devices.measurers.AMeasuringDevc;
import eltabex.domain.geom.AttachedPointLoc;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.output.Boundaries;
import eltabex.domain.output.Isosurface;
import eltabex.domain.output.IsosurfaceMgr;
import eltabex.legacy_2012_1.domain.devices.AlarmInfo;
import eltabex.legacy_2012_1.domain.devices.aspiration.AspiratorSampler;
import eltabex.legacy_2012_1.domain.devices.detectors.CableFailDetector;
import eltabex.legacy_2012_1.domain.devices.detectors.HeatDetector;
import eltabex.legacy_2012_1.domain.devices.detectors.SmokeDetector;
import eltabex.legacy_2012_1.domain.devices.detectors.SprinklerLink;
import eltabex.legacy_2012_1.domain.devices.hvac.HvacDevice;
import eltabex.legacy_2012_1.domain.devices.measurers.AABoxMeasurer;
import eltabex.legacy_2012_1.domain.devices.measurers.FlowMeasurer;
import eltabex.legacy_2012_1.domain.devices.measurers.GasPointMeasurer;
import eltabex.legacy_2012_1.domain.devices.measurers.GaugeHeatFluxMeasurer;
import eltabex.legacy_2012_1.domain.devices.measurers.InnerTempMeasurer;
import eltabex.legacy_2012_1.domain.devices.measurers.LayerMeasurer;
import eltabex.legacy_2012_1.domain.devices.measurers.PathObscurationMeasurer;
import eltabex.legacy_2012_1.domain.devices.measurers.PressureCoeffMeasurer;
import eltabex.legacy_2012_1.domain.devices.measurers.SolidDensityMeasurer;
import eltabex.legacy_2012_1.domain.devices.measurers.SolidPointMeasurer;
import eltabex.legacy_2012_1.domain.devices.measurers.Thermocouple;
import eltabex.legacy_2012_1.domain.devices.simctrl.KillDevice;
import eltabex.legacy_2012_1.domain.devices.simctrl.RestartFileDevc;
import eltabex.legacy_2012_1.domain.devices.sprayers.DryPipe;
import eltabex.legacy_2012_1.domain.devices.sprayers.Nozzle;
import eltabex.legacy_2012_1.domain.devices.sprayers.Sprinkler;
import eltabex.domain.output.Plot3d;
import eltabex.domain.quantity.VelocitySign;
import eltabex.legacy_2012_1.domain.quantity.Quantity;
import eltabex.legacy_2012_1.domain.quantity.StaticQuantity;
import java.util.stream.Collectors;
import javax.vecmath.Point2d;
import eltabex.domain.FDSClusterOptions;
import eltabex.domain.FDSRun;
import eltabex.domain.INamed;
import eltabex.domain.ResultsArchive;
import eltabex.domain.output.ProfList;
import eltabex.domain.output.ProfRec;
import eltabex.domain.output.Slice;
import eltabex.domain.output.SliceList;
import eltabex.domain.output.StatisticMgr;
import eltabex.domain.rasterization.RasterizationOptions;
import eltabex.legacy_2012_1.domain.output.GasMsrStat;
import eltabex.legacy_2012_1.domain.output.GridBoundarySlice;
import eltabex.legacy_2012_1.domain.output.IMeasurementStat;
import eltabex.legacy_2012_1.domain.output.PlanarSlice;
import eltabex.legacy_2012_1.domain.output.SolidMsrStat;
import eltabex.legacy_2012_1.domain.output.StatGeom;
import eltabex.legacy_2012_1.io.fds.FDSRenderer;
import eltabex.legacy_2012_1.melvotra.geometry.objs.IGeom;
import eltabex.legacy_2012_1.melvotra.scene3d.geom.ITexCoordGenerator;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.image.IImage;
import melvotra.image.Image;
import melvotra.scene3d.geom.IMatAttrs;
import melvotra.scene3d.geom.IPropsSrc;
import melvotra.scene3d.geom.MatAttrs;

/**
 * Converts legacy objects into the relevant EltaBex counterparts. Can handle
 * multiple input sets; keeps track of internal references between the two sets.
 * Allows for some tweaking of results along the way, especially with respect to
 * version differences.
 *
 * Converts legacy EltaBex 2012.1 domain objects to current domain objects.
 *
 * This class is responsible for converting a deserialized instance of an old-version PyroMod into a current version.
 *
 * Converts legacy 2012.1 model objects into their current domain equivalents.
 *
 * The legacy_2012_1 domain types used for conversion are deprecated. The suppression keeps every
 * reference to them from raising a warning.
 */
@SuppressWarnings("deprecation")
public class Convert
{
   //warning report, used to present warnings to the user.
   // SUPPORTING METHODS
   private WarningReport<Warning> d_warnings;

   /**
    * Directory supplied by the caller; getAppearanceDBDir resolves the textures subfolder beneath
    * it.
    */
   private final File d_dbDir;

   // Required for reference fixup on load, keep a master map of it. The
   // DelayLoadLoader object might never fire, so don't just keep the
   // information there.
   // history of delay load linkages.
   private Map<Object, DelayedRef> d_delayLoadMap;

   /**
    * Loaders queued by registerForDelayLoad and registerArrayForDelayLoad. fromLegacy runs them in
    * insertion order, after every section has been converted, so each shared ref has had its
    * chance to be set by makeAvailableForDelayLoad first.
    */
   private Collection<DelayedLoader> d_delayLoaders;

   /**
    * Legacy signal source mapped to its new counterpart, filled by addToConnectionsMap.
    * connectPins looks up each legacy source here to reach the new output pins. A legacy Clock
    * always maps to the shared Clock.INSTANCE, and the first mapping recorded for a source is
    * kept.
    */
   private Map<ISignalSource, eltabex.domain.signals.ISignalSource> d_signalSources;

   /**
    * Legacy sink mapped to its new sink. connectPins walks this map and wires the new sink to the
    * new form of every source that fed the legacy sink's input pin. Sinks with no connected
    * sources are never entered here.
    */
   private Map<ISignalSink, eltabex.domain.signals.ISignalSink> d_signalSinks;

   /**
    * Ramp SignalInput objects created without a pin, each paired with the legacy source it read
    * from. The legacy type is kept so that connectPins can translate it through d_signalSources
    * once all sources are converted, and then bind the input.
    */
   private Map<SignalInput, ISignalSource> d_rampSignalInputs; // use old ISignalSource to ease adaptation to ramps

   private Map<IOutPin, eltabex.domain.signals.IOutPin> d_outputPins;

   /* Map evac objects from old representation to new representation. */
   // history of linkages for setting evacuation components.
   private Map<NamedPyroObject, eltabex.domain.NamedPyroObject> d_evacMap;

   // Used temporarily to store residues until we read in gases
   private Map<Pair<ReacByproducts, NamedPyroObject>, Pair<String, Double>> d_matResMap;

   // history of linkages for setting mixture fractions
   private Map<ExSpec, eltabex.domain.ExSpec> d_mixFracMap;

   // Used to rebuild initial boxes
   private Map<InitRegion, eltabex.domain.geom.InitRegion> d_initRegions;

   // Used to reference external classes without updating everything to v6.
   private final LegacyDictionary_2012_1 d_dictionary;

   /**
    * Collects the appearance materials built from legacy textures. toMaterial passes each new
    * material through add and returns whatever add hands back. fromLegacyMatlDB later copies every
    * added material into the target's material DB. It starts from an empty list.
    */
   private final MaterialCache d_appearanceCache;

   /**
    * Top-level species list of the target model. It is null until fromLegacy assigns the result of
    * fromLegacySpecList, which is the same object as ser.exSpecs. addResidues,
    * addPredefSpecToDomain and fromLegacyIQuant all read it, so they depend on running after that
    * step.
    */
   private ExSpecList d_specList;

   /**
    * New particle clouds whose legacy cloud was flagged static, kept as a set of the new objects.
    * updateStaticPartClouds uses it to tell static users of a particle from every other user, and
    * then moves the flag onto particles.
    */
   private final Set<PartCloud> d_staticPartClouds;

   /**
    * Creates a converter for a single conversion run. Every map starts empty apart from the
    * delay-load map, which receives an entry for null. The maps that are iterated later (signals,
    * residues, initial regions) are insertion-ordered, so their processing follows conversion
    * order; the evac and mixture-fraction maps are only used for lookups.
    */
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
      // Because null now has a ref that is already set to null, registerForDelayLoad finds it and
      // reuses it. A field whose legacy value is null is therefore assigned null when the loaders
      // run, instead of waiting on a ref that nothing ever sets.
      makeAvailableForDelayLoad(null, null);    // establish that null is available for post-delayload reference
   }

   private File getAppearanceDBDir()
   {
      return new File(d_dbDir, "textures");
   }

   /**
    * Records that field f of newObj must later hold the new counterpart of legObj. All requests
    * for the same legacy object share one DelayedRef, which is created here if no converter has
    * mentioned that object yet; makeAvailableForDelayLoad sets it. A loader is queued either way.
    * Referrer and referee may therefore be converted in either order, as long as the referee is
    * published before fromLegacy runs the loaders. The field object comes from getDeclaredField on
    * the new class, so callers wrap lookup failures in RuntimeException.
    */
   private void registerForDelayLoad(Object newObj, Field f, Object legObj)
   {
      DelayedRef ref = null;
      // First mention of legObj: the slot is created now, so a later makeAvailableForDelayLoad on
      // the same legacy object fills this very ref rather than making a second one.
      if (!d_delayLoadMap.containsKey(legObj))
      {
         ref = new DelayedRef();
         d_delayLoadMap.put(legObj, ref);
         d_delayLoaders.add(new DelayedObjectLoader(newObj, f, ref));
      }
      else
         d_delayLoaders.add(new DelayedObjectLoader(newObj, f, d_delayLoadMap.get(legObj)));
   }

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

   /**
    * Publishes newObj as the converted form of legObj. The ref is created when nobody has asked
    * for legObj yet and is then set, so loaders registered earlier and later both see newObj. Keys
    * are the legacy objects themselves, which makes this map the general legacy-to-new lookup:
    * updateEnabled, fromLegacyZone, setFDSObjectProps, fromLegacySurfLayer and fromLegacyIQuant
    * all read it directly.
    */
   private void makeAvailableForDelayLoad(Object newObj, Object legObj)
   {
      if (!d_delayLoadMap.containsKey(legObj))
         d_delayLoadMap.put(legObj, new DelayedRef());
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
      // Every non-tracer particle creates a '<name>_SPEC' species and adds it straight to
      // ser.exSpecs. This happens before the species section itself is converted into that same
      // list.
      fromLegacyPartList(old.particles, ser.particles, ser.exSpecs);
      // Each material is published for delay load here. fromLegacySurfMgr then finds materials by
      // their legacy object when building layered surface compositions, and it creates a renamed
      // copy of any material it cannot find.
      fromLegacyMatMgr(old.matmgr, ser.matmgr);
      // The true flag publishes the target's predefined surfaces (INERT, OPEN, MIRROR, HVAC, and
      // ADIABATIC when both sides have it) as the counterparts of the legacy ones. Species
      // references inside surface injections are deferred, because species are converted only on
      // the next line.
      fromLegacySurfMgr(old.surfmgr, ser.surfmgr, true, old.textures, ser.matmgr, appearanceDB);
      // Passing true as isRoot publishes the eight mixture-fraction species and all legacy
      // predefined species before the legacy list is walked. The returned list is ser.exSpecs
      // itself, stored for later additions.
      d_specList       = fromLegacySpecList(old.exSpecs, ser.exSpecs, ser, true);   // must be done after materials
      // Residues noted by fromLegacyMatlReac can be attached only now, because addResidues looks
      // them up by name in the converted materials and species.
      addResidues(ser);
      // Each active reaction writes the ambient oxygen mass fraction and the visibility settings
      // into ser.simParams' environment. An empty legacy list produces a propane reaction and, if
      // absent, a PROPANE species.
      fromLegacyReacList(old.reactions, ser.reactions, ser.simParams, ser.exSpecs);
      // Legacy HVAC content is not converted. A non-empty legacy system only adds a warning.
      fromLegacyHvacList(old.hvacSystem, ser.hvacSystem);
      // Obstructions and solid statistics read their surfaces from the delay-load map and call
      // get() immediately, not through a deferred load, so every surface has to be published
      // already. Vents and particle clouds queue delayed loads instead.
      fromLegacyModelComp(old.obstructions, ser.obstructions);  // must be done after surface refcon
      // The background species named in the legacy MISC record is resolved against d_specList
      // here, and a predefined species may be added for it. The default surface is deferred.
      fromLegacySimParams(old.simParams, ser.simParams, d_specList);      // must be done after reactions
      // Only adds a warning: it reads the legacy model and changes nothing in ser.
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
      // Evac properties may point at evac objects of any other kind, so they are copied only after
      // all eight evac lists have filled d_evacMap.
      setEvacProps(old, ser);
      
      // Legacy control groups hold bridges. Each bridge records itself and, through
      // addToConnectionsMap, creates the non-bridge controls that feed it, recording them in the
      // signal maps for connectPins.
      fromLegacy(old.controls, ser.controls);
      fromLegacyHeatLinkMgr(old.heatLinkModels, ser.heatLinkModels);    // heatlinks and hvacs need to go before devices
      fromLegacySmokeLinkMgr(old.smokeLinkModels, ser.smokeLinkModels);
      fromLegacySprinklerLinkMgr(old.sprkLinkModels, ser.sprkLinkModels);
      // Spray models queue their particle for delayed load and are published, so the nozzles and
      // sprinklers converted next can defer their spray-model fields to them.
      fromLegacySprayMgr(old.sprayModels, ser.sprayModels);
      // must be after sensor linking, control importing, and sprinkler linking
      // also sprayMdls
      fromLegacyDevcMgr(old.devices, ser.devices, ser);
      // A new Boundaries object replaces the target's one. It is built only from quantities that
      // have a current equivalent; the others are dropped without a warning.
      ser.boundaryOutput = fromLegacyBound(old.boundaryOutput, ser.boundaryOutput);
      fromLegacyIsoMgr(old.isosurfaces, ser.isosurfaces);
      fromLegacyPl3d(old.plot3d, ser.plot3d);
      // Slices whose quantity cannot be converted are dropped. Only planar slices get a warning,
      // and that warning names the plane.
      fromLegacySlcfList(old.slices, ser.slices);
      fromLegacyProfList(old.profs, ser.profs);
      fromLegacyStatMgr(old.msrStats, ser.msrStats);
      // Runs after all surfaces, so every appearance material built by toMaterial is already in
      // the cache before it is copied into ser.appearances.
      fromLegacyMatlDB(old.textures, ser.appearances);
      ser.rastProps = fromLegacyRaster(old.rastProps, ser.rastProps);
      // The legacy collection of unprocessed records is assigned directly, so both models hold the
      // same object.
      ser.unprocessedRecords = old.unprocessedRecords;
      // fromLegacyRunConfig returns the target's existing run object unchanged when the legacy
      // mode is none of SINGLE, PARALLEL or CLUSTER.
      ser.lastFDSRun = fromLegacyRunConfig(old.lastFDSRun, ser.lastFDSRun);
      if (old.clusterOptions != null)
         ser.clusterOptions = fromLegacyClusterConfig(old.clusterOptions, ser.clusterOptions);
      fromLegacyResultArch(old.resultsArchive, ser.resultsArchive);
      // The protection flag and the password hash are copied as they are; nothing here reads or
      // checks them.
      ser.d_protect = old.d_protect;
      ser.d_protectPassHash = old.d_protectPassHash;
      
      // Now run through delayed load calls
      for(DelayedLoader d : d_delayLoaders)
         d.run();

      // Now run through required import hacks
      EltaBexObjectInputStream.addPeriodicSurface(ser, d_warnings);
      // Called after the loaders have replaced the null placeholders the converters left in
      // deferred fields.
      ser.initDefaults();
      // Re-submits each aspirator's sampler lines through setSamplerLines now that the delayed
      // loads have set every line's real sampler.
      linkAspiratorLines(ser.devices);
      // Extra species of initial regions are read from the delay-load map, which by this point
      // holds every converted species.
      loadInitRegionSpecies();
      // Wiring needs both ends converted, including the controls and timers that
      // addToConnectionsMap created on demand while sinks were recorded.
      connectPins();
      
      // Update enabled status of objects to match supplied file
      updateEnabled(old);      

      // Some files may be "tainted." Do deprecation removal now.
      EltaBexObjectInputStream.removePre52deprecatedQuants(ser, d_warnings);
      // These EltaBexObjectInputStream passes run over the converted model in a fixed sequence.
      // Each one reports to the same warning list; fds_6_3_update and fixMissingJets run again
      // further down.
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
            
      // May add renamed static copies of particles to ser.particles and repoint static clouds to
      // them. It uses a dependency snapshot of the model as it stands after the passes above.
      updateStaticPartClouds(ser);

      // Some times this needs to be run again
      EltaBexObjectInputStream.fixMissingJets(ser, d_warnings);
      EltaBexObjectInputStream.fds_6_3_update(ser, d_warnings);
      EltaBexObjectInputStream.fixBadDeviceRefs(ser);
      return ser;
   }

   /**
    * In the legacy format a cloud could be static while sharing its particle with dynamic users;
    * the current model flags staticness on the particle. Each particle used by a static cloud is
    * examined through its dependents. If all of them are static clouds, the particle becomes
    * static in place. If static clouds are mixed with other users, a static clone is added and
    * only the static clouds move onto it. Otherwise nothing changes.
    */
   private void updateStaticPartClouds(Serialized ser)
   {
      // stationary transformed to static upon converting to new format. Update part quants with this knowledge.
      // For all particles that have been used as static (and changed due to import) ...
      Set<Particle> affectedParts = new LinkedIdentityHashSet<Particle>();
      for (PartCloud staticPC : d_staticPartClouds)
         affectedParts.add(staticPC.getParticle());
      // No cloud was static, so the temporary PyroMod and the dependency snapshot are never built.
      if (affectedParts.isEmpty())
         return;
      
      // A temporary PyroMod over ser supplies particle name bookkeeping and dependency search. It
      // is discarded when the method returns.
      PyroMod tempMod = new PyroMod(ser, false, false);
      NameGenerator partNames = tempMod.getNames(Particle.class);
      DepSnapshot deps = tempMod.getDependencies(affectedParts);
      
      for (Particle part : affectedParts)
      {
         // ... determine what has been used as a static particle (PCs & other stuff o_0)
         Set<IPyroObject> dependents = deps.findAllDependents(IPyroObject.class, part);
         // Asserts because each affected particle was taken from a cloud that uses it. With
         // assertions off, the particle is left unchanged.
         if (dependents.isEmpty())
         {
            assert false;
            continue;
         }
         
         // Three-way result. It becomes true if every dependent is a static cloud and false if
         // none is. It becomes null once both kinds have been seen, and the loop then stops.
         // Example: dependents {static cloud A, dynamic cloud B} give true after A, then B
         // mismatches and the result becomes null.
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
            // Example: a particle named WATER yields the candidate 'WATER [static]' (after the
            // pattern is translated). generateValidName then turns that into a name not already
            // registered among the model's particles.
            String staticPartName = String.format(Intl.intl("%s [static]"), part.getName());
            staticPart.setName(partNames.generateValidName(staticPartName));
            ser.particles.add(staticPart);
            partNames.registerName(staticPartName); // not currently in model file, but registered with this namegen
            // Only dependents contained in d_staticPartClouds move to the clone. Dynamic clouds
            // and every other user keep the original particle.
            for (PartCloud pc : theUtil.filter(dependents, PartCloud.class, Filters.<PartCloud>accept(d_staticPartClouds)))
               pc.setParticle(staticPart);
         }
         else if (depsStatic)
         {
            // Every user is a static cloud, so the original particle is flagged static in place
            // and no clone is needed.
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
            // Returning true for enabled objects is what leaves only disabled objects in the
            // flattened result, as the assert in the loop below expects.
            return o.isEnabled();
         }
      };
      // Collects every disabled legacy object by walking all legacy members recursively. The loop
      // then disables the new counterpart of each one, or warns when none can be found.
      Collection<? extends eltabex.legacy_2012_1.domain.IPyroObject> allDisabledObjs = Hierarchy.flatten(
         eltabex.legacy_2012_1.PyroMod.getMembers(serOld, true), eltabex.legacy_2012_1.domain.IPyroObject.class, disabledObjsOnly
      );
      
      // then re-disable any matching objects in the new model
      for (eltabex.legacy_2012_1.domain.IPyroObject obj : allDisabledObjs)
      {
         assert !obj.isEnabled();
         // Guard for runs without assertions: an enabled object is left untouched.
         if (obj.isEnabled()) continue;
         // Only objects published through makeAvailableForDelayLoad have a known counterpart here.
         // Objects whose converter never publishes them, such as evac objects, leaks and controls,
         // take the warning branch.
         if (d_delayLoadMap.containsKey(obj))
         {
            // The counterpart is already part of the new model, so disabling it in place is
            // enough.
            APyroObject objNew = ((APyroObject)d_delayLoadMap.get(obj).get());
            objNew.setEnabled(false);
         }
         else
         {
            // Unnamed objects are identified by hash code, giving text such as '...: 12345678'
            // after the simple class name.
            String helpfulName = obj instanceof NamedPyroObject ? 
               ((NamedPyroObject)obj).getName() : ""+obj.hashCode();
            d_warnings.addWarning(new Warning(
               String.format(Intl.intl("Unable to maintain disabled status on %s: %s"),
                  obj.getClass().getSimpleName(), helpfulName),
                  Intl.intl("Updated value must be disabled manually.")));
         }
      }
   }

   /**
    * Attaches the residues noted by fromLegacyMatlReac once materials and species exist in the new
    * model. Each entry's key pairs the new byproducts object with the legacy residue object, and
    * its value pairs the residue name with its yield. The legacy object's type decides whether the
    * name is looked up in ser.matmgr (a material) or in ser.exSpecs (a species). Names that
    * resolve to nothing are skipped without a warning.
    */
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
               // Any predefined residue name causes WATER VAPOR to be added when the model lacks
               // it. d_specList is the same list as ser.exSpecs, so the lookup just below sees the
               // added species.
               eltabex.domain.ExSpec waterSpec = new eltabex.domain.ExSpec(ExSpecList.getPredefinedSpecies("WATER VAPOR"));
               d_specList.add(waterSpec);
            }
            
            // The result is cast to a species; a name that still resolves to nothing is skipped.
            eltabex.domain.ExSpec spec = (eltabex.domain.ExSpec)ser.exSpecs.get(resName);
            if (spec != null)          // might have been a bogus reference, maybe this needs to be upstream?
               bp.addResidue(spec, comp);
         }
      }
   }

   /**
    * Copies each aspirator's current sampler lines into a fresh list and sets that list back. It
    * runs after the delayed loads, which have filled each line's d_sampler field by then.
    */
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

   /**
    * Copies the extra species of each legacy initial region onto its new region. Each legacy
    * species key is mapped to its converted species through the delay-load map, so every species
    * these regions mention has to be published before this runs.
    */
   private void loadInitRegionSpecies()
   {
      for(Map.Entry<InitRegion, eltabex.domain.geom.InitRegion> entr : d_initRegions.entrySet())
      {
         // only do anything if there's extra species
         if (entr.getKey().getExtraSpecies().size() == 0) continue;
         
         Map<eltabex.domain.ExSpec,UnitDouble> newCompMap = new LinkedHashMap<eltabex.domain.ExSpec, UnitDouble>();
         for(Map.Entry<ExSpec, eltabex.legacy_2012_1.melvotra.units.UnitDouble> legEntr : entr.getKey().getExtraSpecies().entrySet())
         {
            // get() on the shared ref; fromLegacySpecies and fromLegacySpecList publish species
            // before this method is called.
            eltabex.domain.ExSpec newSpec = (eltabex.domain.ExSpec)d_delayLoadMap.get(legEntr.getKey()).get();
            newCompMap.put(newSpec, ConvertUtil.c(legEntr.getValue()));
         }
         // Replaces the region's extra species with the rebuilt map, using MASS_FRACTION as the
         // fraction type.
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
      // Translates one evac property value by its kind. null stays null. Grids come from the
      // delay-load map and other named legacy objects from d_evacMap. Other legacy-dictionary
      // types go through d_dictionary, legacy unit arrays are converted element by element, and
      // maps are rebuilt recursively on both keys and values. Anything else is returned as is.
      if (legVal == null)
         return null;
      else if (legVal instanceof NamedPyroObject)
      {
         // Of the named objects, only grids are looked up in the delay-load map. Evac objects are
         // looked up in d_evacMap, where an object that was never converted yields null.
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
         // Keys and values are each converted recursively. A map keyed by legacy evac objects
         // therefore comes back keyed by their new counterparts.
         Map<?,?> legMap = (Map<?,?>)legVal;
         Map newMap = new LinkedIdentityHashMap(legMap.size());
         for(Map.Entry<?, ?> entry : legMap.entrySet())
            newMap.put(fromLegacyEvacProp(entry.getKey()), fromLegacyEvacProp(entry.getValue()));
         return newMap;
      }
      else
         return legVal;
   }

   /**
    * Copies every property of each legacy evac object onto its new counterpart, converting values
    * with fromLegacyEvacProp. It has to run after all eight evac lists are converted, because one
    * evac object's property may name an object of another evac kind. Every counterpart is found in
    * d_evacMap, where the fromLegacy list overloads put them.
    */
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

  /**
   * Records the signal roles of a converted object. A legacy source is mapped to its new form
   * once. A legacy sink is mapped as well, and each source wired to its input that is a non-bridge
   * control, a clock, or an unpublished timer is converted here and recorded recursively.
   * connectPins therefore finds both ends later. Non-bridge controls are created only here, when a
   * sink that reads them is recorded.
   */
  private void addToConnectionsMap(Object newObj, Object oldObj) {
    // special case for connecting to a clock
    if (oldObj instanceof Clock) {
      // Every legacy clock maps to the single shared Clock, whatever object the caller passed.
      newObj = eltabex.domain.devices.measurers.Clock.INSTANCE;
    }

    // The first mapping wins: a source recorded earlier keeps its original new object.
    if (oldObj instanceof ISignalSource && !d_signalSources.containsKey(oldObj))
      d_signalSources.put((ISignalSource) oldObj,
                          (eltabex.domain.signals.ISignalSource) newObj);

    if (oldObj instanceof ISignalSink) {
      Set<ISignalSource> legSources = ((ISignalSink) oldObj).getInputPin()
      .getConnectedSources();

      // A sink with no connected sources returns here, so it is not recorded as a sink either.
      if (legSources.isEmpty()) return;

      for (ISignalSource legSource : legSources) {

        // Stays null for sources whose own converter records them, such as devices other than
        // clocks and timers, leaks, geometry and bridges.
        Object newSource = null;

        // handle controls. Bridges shouldn't be in connection map.
        if (legSource instanceof IControl
            && !(legSource instanceof ControlBridge)) {

          // don't create a control if it already exists (is bridged)
          if (d_delayLoadMap.containsKey(legSource)) continue;

          // otherwise, create new control
          newSource = fromLegacyIControl((IControl) legSource);
        }
        else if (legSource instanceof Clock) {
          // Clocks go through fromLegacyDevc, which returns the shared Clock instance and records
          // and publishes it itself.
          newSource = fromLegacyDevc((eltabex.legacy_2012_1.domain.devices.IDevice) legSource, null);
        }
        else if (legSource instanceof Timer && !d_delayLoadMap.containsKey(legSource)) {
          // The timer branch of fromLegacyDevc does not read the Serialized argument, so null is
          // passed. The timer is also published there.
          newSource = fromLegacyDevc((Timer) legSource, null);
        }

        // The recursive call maps the new source. If that source is itself a sink (a control with
        // inputs), its own upstream sources are pulled in as well.
        if (newSource != null)
          addToConnectionsMap(newSource, legSource);
      } // end for each legSource

      // A sink is recorded after its sources have been handled, and a sink seen twice keeps its
      // first new object.
      if (!d_signalSinks.containsKey(oldObj))
        d_signalSinks.put((ISignalSink) oldObj,
                          (eltabex.domain.signals.ISignalSink) newObj);
    }
  }

  /**
   * Rebuilds the signal wiring from the legacy graph. For every recorded sink, each legacy source
   * on its input pin is looked up in d_signalSources, and the new sink's input is connected to the
   * first output pin of that source which the input accepts. After that, each pin-less ramp
   * SignalInput is bound to the first output pin of its converted source. Sources that were never
   * converted are skipped, and that connection stays absent.
   */
  private void connectPins() {
    // first connect controls
    for (Map.Entry<ISignalSink, eltabex.domain.signals.ISignalSink> sinkEntry : d_signalSinks.entrySet()) {

      Set<ISignalSource> legSources = sinkEntry.getKey().getInputPin()
      .getConnectedSources();

      for (ISignalSource legSource : legSources) {
        eltabex.domain.signals.ISignalSource newSource = d_signalSources.get(legSource);

        eltabex.domain.signals.ISignalSink newSink = sinkEntry.getValue();

        // skip sources that were not converted
        if (newSource == null) continue;

        // connect the first compatible output pin
        for (eltabex.domain.signals.IOutPin outPin : newSource.getOutputPins()) {
          // isCompatible picks the pin. A source whose pins are all incompatible leaves the sink
          // without a connection to that source.
          if (newSink.getInputPin().isCompatible(outPin)) {
            newSink.getInputPin().connect(outPin);
            // One pin per legacy connection: stop at the first match.
            break;
          }
        }
      } // end for legSource
    } // end for sinkMap

    // now connect ramps
    for (Map.Entry<SignalInput, ISignalSource> rampEntry : d_rampSignalInputs.entrySet()) {
      // The stored value is the legacy source, so it is translated here; the ramp map is keyed by
      // the new SignalInput objects.
      eltabex.domain.signals.ISignalSource newSrc = d_signalSources.get(rampEntry.getValue());
      // skip sources that were not converted
      if (newSrc == null) continue;
      for (eltabex.domain.signals.IOutPin out : newSrc.getOutputPins()) {
        try {
          // Binds the ramp input to the first output pin of the converted source by writing the
          // final field "input" reflectively, because the field cannot be assigned any other way
          // here. The break below means only one pin is ever tried. Sources that were never
          // converted are skipped above.
          Util.assignFinalField(rampEntry.getKey(), "input", out);
        }
        catch (Exception e) {
          assert false;
        }
        break;
      }
    }
  }

  /**
   * Builds the new control that matches a legacy control's class. Comparison value, bounds, trip
   * values, delay, or FDS text and name are carried over. The logic operators and the latch carry
   * no settings. Any other class, bridges included, yields null, which addToConnectionsMap treats
   * as nothing to record. Input wiring is not copied here; connectPins rebuilds it.
   */
  private eltabex.domain.controls.IControl fromLegacyIControl(IControl legacy) {

    eltabex.domain.controls.IControl newControl = null;

    if (legacy instanceof DblGreaterThanOp) {
      newControl = new eltabex.domain.controls.DblGreaterThanOp(ConvertUtil.c(((DblGreaterThanOp) legacy)
      .getN()));
    }
    else if (legacy instanceof DblLessThanOp) {
      newControl = new eltabex.domain.controls.DblLessThanOp(ConvertUtil.c(((DblLessThanOp) legacy)
      .getN()));
    }
    else if (legacy instanceof IntLessThanOp) {
      newControl = new eltabex.domain.controls.IntLessThanOp(((IntLessThanOp) legacy)
      .getN());
    }
    else if (legacy instanceof IntGreaterThanOp) {
      newControl = new eltabex.domain.controls.IntGreaterThanOp(((IntGreaterThanOp) legacy)
      .getN());
    }
    else if (legacy instanceof IntEqualOp) {
      newControl = new eltabex.domain.controls.IntEqualOp(((IntEqualOp) legacy).getN());
    }
    else if (legacy instanceof IntNotEqualOp) {
      newControl = new eltabex.domain.controls.IntNotEqualOp(((IntNotEqualOp) legacy)
      .getN());
    }
    else if (legacy instanceof AndOp) {
      newControl = new eltabex.domain.controls.AndOp();
    }
    else if (legacy instanceof OrOp) {
      newControl = new eltabex.domain.controls.OrOp();
    }
    else if (legacy instanceof NotOp) {
      newControl = new eltabex.domain.controls.NotOp();
    }
    else if (legacy instanceof SumOp) {
      newControl = new eltabex.domain.controls.SumOp();
    }
    else if (legacy instanceof CustomCtrl) {
      // CustomCtrl receives the legacy enabled flag as a constructor argument, which none of the
      // other controls here do.
      newControl = new eltabex.domain.controls.CustomCtrl(legacy.isEnabled(),
                                                          ConvertUtil.c(((CustomCtrl) legacy).getTripValues()));
    }
    else if (legacy instanceof DeadbandCtrl) {
      DeadbandCtrl legCtrl = (DeadbandCtrl) legacy;
      // The trip direction is passed as is, while both bounds go through ConvertUtil.c.
      newControl = new eltabex.domain.controls.DeadbandCtrl(legCtrl.getTripDirection(),
                                                            ConvertUtil.c(legCtrl.getLowerBound()),
                                                            ConvertUtil.c(legCtrl.getUpperBound()));
    }
    else if (legacy instanceof LatchCtrl) {
      newControl = new eltabex.domain.controls.LatchCtrl();
    }
    else if (legacy instanceof ManualCtrl) {
      ManualCtrl legCtrl = (ManualCtrl) legacy;
      // Manual controls keep their raw FDS text and their name.
      newControl = new eltabex.domain.controls.ManualCtrl(legCtrl.getFDSText(),
                                                          legCtrl.getName());
    }
    else if (legacy instanceof TimeDelayCtrl) {
      newControl = new eltabex.domain.controls.TimeDelayCtrl(ConvertUtil.c(((TimeDelayCtrl) legacy)
      .getTimeDelay()));
    }
    return newControl;

  }

  /**
   * Fills the target's existing SimParams section by section and returns that same object. The
   * legacy environment feeds both the new environment and the new wind settings. specs is the
   * converted species list, needed because the legacy background species may have to be added to
   * it. Custom FDS properties are copied only for the TIME, DUMP, RADI and MISC records.
   */
  private SimParams fromLegacySimParams(eltabex.legacy_2012_1.domain.SimParams legacy,
                                        SimParams newParams,
                                        ExSpecList specs) {
    newParams.setJobTitle(legacy.getJobTitle());
    fromLegacySPTime(legacy.getTime(), newParams.getTime());
    fromLegacySPCalc(legacy.getCalculations(), newParams.getCalculations());
    fromLegacySPEnv(legacy.getEnvironment(), newParams.getEnvironment());
    // Wind values come from the legacy environment's ambient velocity and lapse rate; the legacy
    // model had no separate wind record.
    fromLegacySPWind(legacy.getEnvironment(), newParams.getWind());
    fromLegacySPRad(legacy.getRadiTransport(), newParams.getRadiTransport());
    fromLegacySPFile(legacy.getFileOutput(), newParams.getFileOutput());
    fromLegacySPPart(legacy.getParticles(), newParams.getParticles());
    fromLegacySPMisc(legacy.getMisc(), newParams.getMisc(), specs);

    // custom FDS params
    newParams.setCustomFDSProps("TIME", fromLegacyCustomFDS(legacy.getCustomFDSProps("TIME")));
    newParams.setCustomFDSProps("DUMP", fromLegacyCustomFDS(legacy.getCustomFDSProps("DUMP")));
    newParams.setCustomFDSProps("RADI", fromLegacyCustomFDS(legacy.getCustomFDSProps("RADI")));
    newParams.setCustomFDSProps("MISC", fromLegacyCustomFDS(legacy.getCustomFDSProps("MISC")));

    return newParams;
  }

  /**
   * Copies the initial step, wall increment, start and stop times and both time-step locks. Every
   * evac property of the legacy time record is then translated through fromLegacyEvacProp.
   */
  private void fromLegacySPTime(eltabex.legacy_2012_1.domain.SimParams.Time legacy,
                                SimParams.Time newTime) {
    newTime.setInitTimeStep(ConvertUtil.c(legacy.getInitTimeStep()));
    newTime.setWallIncrement(legacy.getWallIncrement());
    newTime.setStartTime(ConvertUtil.c(legacy.getStartTime()));
    newTime.setStopTime(ConvertUtil.c(legacy.getStopTime()));
    newTime.setTimeStepLocks(legacy.lockTimeSteps(),
                             legacy.restrictTimeSteps());
    Map<String, Object> props = legacy.getEvacProps();
    for (Map.Entry<String, Object> entry : props.entrySet()) {
      newTime.setEvacProp(entry.getKey(), fromLegacyEvacProp(entry.getValue()));
    }
  }

  /**
   * Maps the legacy calculation options. DNS mode always gets the AUTO baroclinic state; VLES gets
   * AUTO only when baroclinic torque correction was on, and FALSE otherwise. The Moinuddin and Li
   * turbulence model and non-default convection coefficients have no equivalent and are dropped
   * with warnings.
   */
  private void fromLegacySPCalc(eltabex.legacy_2012_1.domain.SimParams.Calculations legacy,
                                SimParams.Calculations newCalcs) {
    if (legacy.getUseMLTurbulentModel()) {
      d_warnings.addWarning(new Warning(Intl.intl("FDS no longer supports the H_EDDY parameter in the MISC namelist (Moinuddin and Li Turbulent Model)."),
                                        Intl.intl("Moinuddin and Li Turbulent Model dropped from MISC record.")));
    }

    if (legacy.calcDNS()) {
      newCalcs.setSimMode(SimParams.Calculations.SimulationMode.DNS);
      newCalcs.setBaroclinicState(SimParams.Calculations.BaroclinicState.AUTO);
    }
    else {
      newCalcs.setSimMode(SimParams.Calculations.SimulationMode.VLES);
      if (legacy.isCorrectBaroclinicTorque()) {
        newCalcs.setBaroclinicState(SimParams.Calculations.BaroclinicState.AUTO);
      }
      else {
        newCalcs.setBaroclinicState(SimParams.Calculations.BaroclinicState.FALSE);
      }
    }
    // Element 0 of each two-element legacy range is passed as the lower argument and element 1 as
    // the upper.
    newCalcs.setCflRange(legacy.getCflRange()[0], legacy.getCflRange()[1]);
    newCalcs.setVnRange(legacy.getVnRange()[0], legacy.getVnRange()[1]);
    newCalcs.setCsmag(legacy.getCsmag());
    newCalcs.setPrandtlNum(legacy.getPrandtlNum());
    newCalcs.setSchmidtNum(legacy.getSchmidtNum());

    // A freshly built legacy Calculations supplies the defaults. A coefficient warns only when it
    // differs from that default by exact double comparison. Example: C_FORCED of 0.5 against a
    // different default gives 'C_FORCED=0.500 dropped from MISC record.'
    eltabex.legacy_2012_1.domain.SimParams.Calculations defCalcs = new eltabex.legacy_2012_1.domain.SimParams.Calculations();

    if (legacy.getCForced() != defCalcs.getCForced()) {
      d_warnings.addWarning(new Warning(Intl.intl("Forced convection coefficient now set individually for surfaces."),
                                        String.format(Intl.intl("%s=%.3f dropped from MISC record."),
                                                      "C_FORCED",
                                                      legacy.getCForced())));
    }
    if (legacy.getCHorizontal() != defCalcs.getCHorizontal()) {
      d_warnings.addWarning(new Warning(Intl.intl("Horizontal convection coefficient now set individually for surfaces."),
                                        String.format(Intl.intl("%s=%.3f dropped from MISC record."),
                                                      "C_HORIZONTAL",
                                                      legacy.getCHorizontal())));
    }
    if (legacy.getCVertical() != defCalcs.getCVertical()) {
      d_warnings.addWarning(new Warning(Intl.intl("Vertical convection coefficient now set individually for surfaces."),
                                        String.format(Intl.intl("%s=%.3f dropped from MISC record."),
                                                      "C_VERTICAL",
                                                      legacy.getCVertical())));
    }
  }

  /**
   * Copies ambient conditions. Each gravity component goes through fromLegacyVariant, which keeps
   * the target's current component when the legacy variant is of an unknown kind.
   */
  private void fromLegacySPEnv(eltabex.legacy_2012_1.domain.SimParams.Environment legacy,
                               SimParams.Environment newEnv) {
    // Humidity is stored as a bare number and is tagged as a percent here, e.g. 40 becomes 40 %.
    newEnv.setRelHumidity(new UnitDouble(legacy.getRelHumidity(), NonSI.PERCENT));
    newEnv.setAmbTemp(ConvertUtil.c(legacy.getAmbTemp()));
    newEnv.setAmbPressure(ConvertUtil.c(legacy.getAmbPressure()));
    newEnv.setGroundLevel(ConvertUtil.c(legacy.getGroundLevel()));
    newEnv.setGravityAccel(fromLegacyVariant(legacy.getGravityX(),
                                             newEnv.getGravityX()),
                           fromLegacyVariant(legacy.getGravityY(),
                                             newEnv.getGravityY()),
                           fromLegacyVariant(legacy.getGravityZ(),
                                             newEnv.getGravityZ()));
  }

  /**
   * Converts a legacy variant. A unit value becomes a constant, the default marker becomes
   * Variant.DEFAULT, and a ramp is rebuilt with fromLegacyRamp. Any other kind, null included,
   * returns newVar unchanged; callers pass the current value there, so it survives.
   */
  private Variant fromLegacyVariant(eltabex.legacy_2012_1.domain.Variant legacy,
                                    Variant newVar) {
    if (legacy instanceof eltabex.legacy_2012_1.domain.Variant.UnitDoubleVar) {
      newVar = Variant.constant(ConvertUtil.c((eltabex.legacy_2012_1.melvotra.units.UnitDouble) ((eltabex.legacy_2012_1.domain.Variant.UnitDoubleVar) legacy).val));
    }
    else if (legacy instanceof eltabex.legacy_2012_1.domain.Variant.DefaultVar) {
      newVar = Variant.DEFAULT;
    }
    else if (legacy instanceof eltabex.legacy_2012_1.domain.Variant.RampVar) {
      eltabex.legacy_2012_1.domain.Variant.RampVar rampVar = (eltabex.legacy_2012_1.domain.Variant.RampVar) legacy;
      newVar = Variant.ramp(fromLegacyRamp(rampVar.val));
    }
    return newVar;
  }

  /**
   * Copies the radiation settings. Extra fuel bands have no equivalent and only produce a warning.
   * The absorption coefficient goes through the ConvertUtil.c overload that also receives the
   * warning report and a field label.
   */
  private void fromLegacySPRad(eltabex.legacy_2012_1.domain.SimParams.RadiationTransport legacy,
                               SimParams.RadiationTransport newRad) {
    newRad.setRadiationOn(legacy.isRadiationOn());
    newRad.setAngleIncrement(legacy.getAngleIncrement());

    if (legacy.isIncludeExtraFuelBands()) {
      d_warnings.addWarning(new Warning(Intl.intl("EltaBex no longer supports CH4_BANDS parameter in the MISC namelist."),
                                        Intl.intl("Use Additional Fuel Bands dropped from MISC record.")));
    }

    UnitDouble absorptionCoeff = ConvertUtil.c(d_warnings,
                                               Intl.intl("Radiation Absorption Coefficient"),
                                               13,
                                               legacy.getConstAbsorptionCoef());
    newRad.setConstAbsorptionCoef(absorptionCoeff);

    newRad.setNumPolarAngles(legacy.getNumPolarAngles());
    newRad.setNumSolidAngles(legacy.getNumSolidAngles());
    newRad.setRadCalcPathLen(ConvertUtil.c(legacy.getRadCalcPathLen()));
    newRad.setRadiativeLossFraction(legacy.getRadiativeLossFraction());
    newRad.setAssumedRadSourceTemp(ConvertUtil.c(legacy.getAssumedRadSourceTemp()));
    newRad.setTimeStepInc(legacy.getTimeStepInc());
    newRad.setNonGrayGasAssumption(legacy.isNonGrayGasAssumption());
  }

  /**
   * Copies every output interval and output flag one to one; nothing is dropped and no warning is
   * added.
   */
  private void fromLegacySPFile(eltabex.legacy_2012_1.domain.SimParams.FileOutput legacy,
                                SimParams.FileOutput newOut) {
    newOut.setLimitCSVColumns(legacy.isLimitCSVColumns());
    newOut.setDtBoundaryFile(ConvertUtil.c(legacy.getDtBoundaryFile()));
    newOut.setDtDeviceFiles(ConvertUtil.c(legacy.getDtDeviceFiles()));
    newOut.setDtHeatReleaseRateFiles(ConvertUtil.c(legacy.getDtHeatReleaseRateFiles()));
    newOut.setDtIsofFiles(ConvertUtil.c(legacy.getDtIsofFiles()));
    newOut.setDtParticleFiles(ConvertUtil.c(legacy.getDtParticleFiles()));
    newOut.setDtRestartFile(ConvertUtil.c(legacy.getDtRestartFile()));
    newOut.setDtSliceFiles(ConvertUtil.c(legacy.getDtSliceFiles()));
    newOut.setDtMassFiles(ConvertUtil.c(legacy.getDtMassFiles()));
    newOut.setDtPlot3dFile(ConvertUtil.c(legacy.getDtPlot3dFile()));
    newOut.setDtProfileDumpInterval(ConvertUtil.c(legacy.getDtProfileDumpInterval()));
    newOut.setNumOutputFrames(legacy.getNumOutputFrames());
    newOut.setVisualize3dSmoke(legacy.isVisualize3dSmoke());
    newOut.setWriteSpeciesMassFile(legacy.isWriteSpeciesMassFile());
  }

  /**
   * Three particle options are copied unchanged.
   */
  private void fromLegacySPPart(eltabex.legacy_2012_1.domain.SimParams.Particles legacy,
                                SimParams.Particles newPart) {
    newPart.setPourousFloor(legacy.isPourousFloor());
    newPart.setAllowUndersideDroplets(legacy.getAllowUndersideDroplets());
    newPart.setMaxParticlesPerMesh(legacy.getMaxParticlesPerMesh());
  }

  /**
   * Marks the named species as the background species by adding BACKGROUND=true to its custom FDS
   * properties, and warns that the setting moved there. If the name is absent from the list but
   * predefined, a copy of the predefined species is added first. An unknown name, or an absent
   * AIR, returns with no change and no warning. Example: NITROGEN missing from the list is added
   * from the predefined table and then flagged.
   */
  private void setBGSpec(ExSpecList exSpecList, String specName) {

    eltabex.domain.ExSpec bgSpec = exSpecList.get(specName);
    if (bgSpec == null) {
      // it might be a predefined species that we need to add
      if (!ExSpecList.isPredefinedSpecies(specName))
        return;

      if (specName.equals(ExSpecList.Predefined.AIR.getName()))
        return; // there's always a 'AIR' species

      // create ExSpec for predefined record and add it.
      exSpecList.add(new eltabex.domain.ExSpec(ExSpecList.getPredefinedSpecies(specName)));

      // Re-read from the list, so the flagged species is exactly the object the list holds.
      bgSpec = exSpecList.get(specName);
    }

    // mark this species as the background through its custom FDS params
    CustomFDSProps bgProps = bgSpec.getCustomFDSProps();
    Map<String, String> newProp = new HashMap<>();
    FDSRecordSpec specSpec = (FDSRecordSpec) FDS6Const.getRecordSpecs().get("SPEC");
    FDSRenderProps renderProps = EltaBex.getApp() != null ? EltaBex.getApp().getFDSRenderProps()
      : new FDSRenderProps();
    // When true is the SPEC record's default for BACKGROUND, addPropIfNotDefault adds nothing and
    // the union below leaves the props as they were. The warning is still added.
    addPropIfNotDefault(newProp,
                        renderProps,
                        specSpec,
                        "BACKGROUND",
                        true);
    // CustomFDSProps.union combines the species' existing custom props with the one-entry map
    // built above.
    bgSpec.setCustomFDSProps(CustomFDSProps.union(bgProps,
                                                  CustomFDSProps.get(newProp)));
    d_warnings.addWarning(new Warning(Intl.intl("EltaBex no longer supports the BACKGROUND parameter in the SPEC namelist."),
                                      String.format(Intl.intl("%s moved to %s Advanced Parameters."),
                                                    "BACKGROUND",
                                                    specName)));
  }

  /**
   * A non-default ambient velocity switches the initial speed option to UV and copies its three
   * components into U0, V0 and W0. A default velocity leaves the wind options as they were. A
   * lapse rate is copied only when the legacy one is present.
   */
  private void fromLegacySPWind(eltabex.legacy_2012_1.domain.SimParams.Environment legacyEnv,
                                SimParams.Wind newWind) {

    // A default legacy environment, used only for the velocity comparison.
    eltabex.legacy_2012_1.domain.SimParams.Environment defEnv = new eltabex.legacy_2012_1.domain.SimParams.Environment();

    if (!defEnv.getAmbVel().equals(legacyEnv.getAmbVel())) {
      UnitPoint3D legVel = ConvertUtil.c(legacyEnv.getAmbVel());
      newWind.set(SimParams.Wind.INITSPEEDOPT,
                  SimParams.Wind.InitSpeedOptions.UV);
      newWind.set(SimParams.Wind.U0, legVel.xu());
      newWind.set(SimParams.Wind.V0, legVel.yu());
      newWind.set(SimParams.Wind.W0, legVel.zu());
    }
    if (legacyEnv.getAtmLapseRate() != null) {
      newWind.set(SimParams.Wind.LAPSE_RATE,
                  ConvertUtil.c(legacyEnv.getAtmLapseRate()));
    }
  }

  /**
   * Converts the MISC settings. The background species is flagged, the default surface is deferred
   * through the delay-load map, and the texture origin is copied. The CO production flag is
   * dropped with a warning. Evac properties holding a legacy surface are translated to the
   * converted surface, since surfaces are already published when this runs. Other property values
   * are stored as they are.
   */
  private void fromLegacySPMisc(eltabex.legacy_2012_1.domain.SimParams.Misc legacy,
                                SimParams.Misc newMisc,
                                ExSpecList exSpecList) {
    String bgSpecName = legacy.getBackgroundSpecies();
    setBGSpec(exSpecList, bgSpecName);

    try {
      // d_surfDefault is assigned when the loaders run. Renaming that field in SimParams.Misc
      // makes getDeclaredField fail, and the failure surfaces here as a RuntimeException.
      registerForDelayLoad(newMisc,
                           SimParams.Misc.class.getDeclaredField("d_surfDefault"),
                           legacy.getSurfDefault());
    }
    catch (Throwable t) {
      throw new RuntimeException(t);
    }
    newMisc.setTextureOrigin(ConvertUtil.c(legacy.getTextureOrigin()));

    if (legacy.predictCOProd()) {

      d_warnings.addWarning(new Warning(Intl.intl("CO Production now handled by finite element reactions."),
                                        Intl.intl("CO Production dropped from MISC record.")));
    }

    for (Map.Entry<String, Object> entry : legacy.getEvacProps().entrySet()) {

      if (entry.getValue() instanceof Surface) {

        String key = entry.getKey();
        Surface oldSurf = (Surface) entry.getValue();
        // A null ref means no converter ever saw this surface. The property is then skipped and a
        // warning is added.
        DelayedRef ref = d_delayLoadMap.get(oldSurf);
        if (ref == null) {
          d_warnings.addWarning(new Warning(Intl.intl("SURF: Problem converting field EVAC_DEFAULT."),
                                            Intl.intl("Surface INERT set as default.")));
          continue;
        }

        eltabex.domain.boundcond.surf.Surface newSurf = (eltabex.domain.boundcond.surf.Surface) ref.get();
        newMisc.setEvacProp(key, newSurf);
      }
      else {
        newMisc.setEvacProp(entry.getKey(), entry.getValue());
      }
    }
  }

    /**
     * Rebuilds the geometry tree. Each legacy sub-group becomes a new ModelComposite of the same
     * name, converted recursively before it is added. Each leaf is converted by
     * fromLegacyModelObj, and leaves that come back null are left out with a warning.
     */
    @SuppressWarnings("unchecked")
    private ModelComposite fromLegacyModelComp(eltabex.legacy_2012_1.domain.geom.ModelComposite legacy, ModelComposite newComp) {
        newComp.setName(legacy.getName());
        ModelComposite newSubComp;
        eltabex.domain.geom.IModelObj convertedComp;

        for (eltabex.legacy_2012_1.domain.IPyroObject legObj : legacy.getMembers()) {
            // The sub-group is cast to the legacy ModelComposite, so every composite under
            // geometry is expected to be one.
            if (legObj instanceof Composite) { // Handle composite
                eltabex.legacy_2012_1.domain.geom.ModelComposite oldSubComp = (eltabex.legacy_2012_1.domain.geom.ModelComposite) legObj;
                newSubComp = new ModelComposite(oldSubComp.getName());
                // Recurse
                newComp.add(fromLegacyModelComp(oldSubComp, newSubComp));
                continue;
            }

            // Everything else is leaf
            IModelObj legGeom = (IModelObj) legObj;
            convertedComp = fromLegacyModelObj(legGeom);
            // Only asserts. With assertions off, a null result is handled by the warning branch
            // below.
            assert convertedComp != null;
            if (convertedComp != null) {
                newComp.add(convertedComp);
            } else {
                addUnableToLoadWarn(legGeom.getName(), Intl.intl("geometry object"));
            }
        }
        return newComp;
    }

    /**
     * Converts one geometry leaf by class: generic geometry, hole, obstruction, initial region,
     * particle cloud or vent. Obstruction surfaces are read from the delay-load map at once; a
     * vent's surface and a cloud's particle are deferred. FDS-object kinds get colors and evac
     * settings. Legacy AFDSObject leaves are recorded for signal wiring. Each non-null result
     * takes the legacy visibility and enabled flags and is published. An unrecognized class
     * returns null.
     */
    private eltabex.domain.geom.IModelObj fromLegacyModelObj(IModelObj legacy) {
        eltabex.domain.geom.IModelObj newObj = null;
        if (legacy instanceof GenericGeomSrc) {
            GenericGeomSrc geom = (GenericGeomSrc) legacy;
            // Geometry and texture coordinates are rebuilt together, and the display props come
            // from the legacy dictionary.
            newObj = new eltabex.domain.geom.GenericGeomSrc(
                    geom.getName(),
                    fromLegacyNode(geom.getGeom(), geom.getTexCoordGen()),
                    fromLegacyProp(geom.getDisplayProps()));
        } else if (legacy instanceof Hole) {
            Hole hole = (Hole) legacy;
            newObj = new eltabex.domain.geom.Hole(hole.getName(), fromLegacyNode(hole.getGeom()));
            setFDSObjectProps(hole, (eltabex.domain.geom.FDSObject) newObj);
        } else if (legacy instanceof Obstruction) {
            Obstruction obst = (Obstruction) legacy;
            // The array keeps the order of obst.getSurfaces(), one entry per legacy surface.
            List<eltabex.domain.boundcond.surf.Surface> newSurfs = new ArrayList<eltabex.domain.boundcond.surf.Surface>();
            for (Surface oldSurf : obst.getSurfaces()) {
                // get() is called now rather than deferred, so surfaces must already be published;
                // fromLegacy converts surfaces before geometry for this reason.
                newSurfs.add((eltabex.domain.boundcond.surf.Surface) d_delayLoadMap.get(oldSurf).get());
            }
            eltabex.domain.boundcond.surf.Surface[] newSurfArray = newSurfs.toArray(new eltabex.domain.boundcond.surf.Surface[newSurfs.size()]);
            eltabex.domain.geom.Obstruction newObst = new eltabex.domain.geom.Obstruction(
                    obst.getName(), fromLegacyNode(obst.getGeom()),
                    newSurfArray); // FIXME - possible incorrect faces case
            //TODO null surf handling
            newObst.setBulkDensity(ConvertUtil.c(obst.getBulkDensity()));
            // 0xFD is binary 11111101, covering every bit of the low byte except the one worth 2.
            // The second setOptions call below applies the legacy bits with that same bit masked
            // out.
            newObst.setOptions(0xFD, false); // Set everything but Smooth
            // A set smooth bit now only produces a warning that names the obstruction.
            if ((obst.getSetOptions() & 2) != 0) { //was smooth
                d_warnings.addWarning(new Warning(Intl.intl("EltaBex no longer supports Smooth surfaces."), String.format(Intl.intl("Smooth option removed from obstruction, %s."), obst.getName())));
            }
            // Example: legacy options 6 (binary 110) become 4 (binary 100) after masking with ~2.
            newObst.setOptions(obst.getSetOptions() & (~2), true); // No smooth
            newObj = newObst;
            setFDSObjectProps(obst, (eltabex.domain.geom.FDSObject) newObj);
        } else if (legacy instanceof InitRegion) {
            InitRegion init = (InitRegion) legacy;
            // The legacy geometry is rebuilt, flattened to a single node, and its local geometry
            // is cast to an axis-aligned box.
            newObj = new eltabex.domain.geom.InitRegion(
                    init.getName(), (AABoxGeom) fromLegacyNode(init.getGeom()).flatten().getLocalGeom());
            ((eltabex.domain.geom.InitRegion) newObj).setDensity(ConvertUtil.c(init.getDensity()));
            ((eltabex.domain.geom.InitRegion) newObj).setTemperature(ConvertUtil.c(init.getTemperature()));
            // Recorded so that loadInitRegionSpecies can copy the extra species after all species
            // are published.
            d_initRegions.put(init, (eltabex.domain.geom.InitRegion) newObj);
            setFDSObjectProps(init, (eltabex.domain.geom.FDSObject) newObj);
        } else if (legacy instanceof eltabex.legacy_2012_1.domain.geom.PartCloud) {
            //TODO might not need a registration mechanism here
            eltabex.legacy_2012_1.domain.geom.PartCloud cloud = (eltabex.legacy_2012_1.domain.geom.PartCloud) legacy;
            // The particle is left null in the constructor; the delayed load of d_particle sets
            // it.
            PartCloud newPC = new PartCloud(cloud.getName(), null, (AABoxGeom) fromLegacyNode(cloud.getGeom()).flatten().getLocalGeom());
            newObj = newPC;
            newPC.setInitDrops(fromLegacyPCDropCount(cloud.getInitDrops()));
            newPC.setInsertion(fromLegacyPCInsert(cloud.getInsertion()));
            // Staticness is tracked in this set and moved onto particles later by
            // updateStaticPartClouds.
            if (cloud.isStatic()) {
                d_staticPartClouds.add(newPC);
            }
            // particle is filled in on delayed load
            try {
                registerForDelayLoad(newObj, PartCloud.class.getDeclaredField("d_particle"), cloud.getParticle());
            } catch (Throwable t) {
                throw new RuntimeException(t);
            }
            setFDSObjectProps(cloud, (eltabex.domain.geom.FDSObject) newObj);
        } else if (legacy instanceof Vent) {
            Vent vent = (Vent) legacy;
            eltabex.legacy_2012_1.domain.geom.Vent.VentGeom vg = vent.getGeom();
            // The vent rectangle is rebuilt from the legacy plane index, plane value and
            // two-dimensional extent.
            AARectangle geom = new AARectangle(
                    vg.d_plane, vg.d_planeVal, vg.d_minx, vg.d_miny, vg.d_maxx, vg.d_maxy, false);
            UnitPoint3D centerPoint = null;
            UnitDouble spreadRate = null;
            // The fire-spread center and rate stay null unless the legacy vent has fire spread.
            if (vent.getFireSpread() != null) {
                centerPoint = vent.getFireSpread().d_source.fromLegacy(d_dictionary);
                spreadRate = vent.getFireSpread().d_spreadRate.fromLegacy(d_dictionary);
            }
            newObj = new eltabex.domain.geom.Vent(
                    vent.getName(), null, geom, spreadRate, centerPoint);
            // surface is filled in on delayed load
            try {
                // As with particle clouds, d_surf is set later by reflection; the field name must
                // match eltabex.domain.geom.Vent exactly.
                registerForDelayLoad(newObj, eltabex.domain.geom.Vent.class.getDeclaredField("d_surf"), vent.getSurface());
            } catch (Throwable t) {
                throw new RuntimeException(t);
            }
            // Open-vent species fractions have no equivalent. Only temperature and pressure are
            // kept, and a warning is added when species were set.
            if (vent.getOpenProps() != null) {
                if (!vent.getOpenProps().species.isEmpty()) {
                    d_warnings.addWarning(new Warning(Intl.intl("EltaBex no longer supports Open Vent Species Mixture Fractions."), String.format(Intl.intl("%s dropped from Vent %s."), "MASS_FRACTION", vent.getName())));
                }
                ((eltabex.domain.geom.Vent) newObj).setOpenProps(new eltabex.domain.geom.Vent.OpenProps(
                        ConvertUtil.c(vent.getOpenProps().temp), fromLegacyTBV(vent.getOpenProps().pressure)));
            }
            setFDSObjectProps(vent, (eltabex.domain.geom.FDSObject) newObj);
        }
        if (legacy instanceof AFDSObject) {
            //TODO shouldn't this register zone as well?
            addToConnectionsMap(newObj, legacy);
        }
        // Only non-null results are published. A later lookup of a leaf that failed to convert
        // gets nothing from here.
        if (newObj != null) {
            newObj.setVisible(legacy.isVisible());
            newObj.setEnabled(legacy.isEnabled());
            makeAvailableForDelayLoad(newObj, legacy);
        }
        return newObj;
    }

    /**
     * A constant legacy count becomes a constant count; any other count is treated as a drop
     * density, and the assert records that these are the only two kinds.
     */
    private PartCloud.IDropletCount fromLegacyPCDropCount(
            eltabex.legacy_2012_1.domain.geom.PartCloud.IDropletCount count) {
        if (count instanceof eltabex.legacy_2012_1.domain.geom.PartCloud.ConstDropletCount) {
            eltabex.legacy_2012_1.domain.geom.PartCloud.ConstDropletCount cdc =
                    (eltabex.legacy_2012_1.domain.geom.PartCloud.ConstDropletCount) count;
            return new PartCloud.ConstDropletCount(cdc.d_dropCount);
        }
        assert count instanceof eltabex.legacy_2012_1.domain.geom.PartCloud.DropDensityCount;
        eltabex.legacy_2012_1.domain.geom.PartCloud.DropDensityCount ddc =
                (eltabex.legacy_2012_1.domain.geom.PartCloud.DropDensityCount) count;
        return new PartCloud.DropDensityCount(ConvertUtil.c(ddc.d_density));
    }

    /**
     * Insert-once keeps its mass per volume. Any other insertion is treated as periodic and
     * carries its interval and mass per time.
     */
    private PartCloud.IInsertion fromLegacyPCInsert(
            eltabex.legacy_2012_1.domain.geom.PartCloud.IInsertion insertion) {
        if (insertion instanceof eltabex.legacy_2012_1.domain.geom.PartCloud.InsertOnce) {
            eltabex.legacy_2012_1.domain.geom.PartCloud.InsertOnce ionce =
                    (eltabex.legacy_2012_1.domain.geom.PartCloud.InsertOnce) insertion;
            return new PartCloud.InsertOnce(ConvertUtil.c(ionce.massPerVolume));
        }
        assert insertion instanceof eltabex.legacy_2012_1.domain.geom.PartCloud.InsertPeriodically;
        eltabex.legacy_2012_1.domain.geom.PartCloud.InsertPeriodically iper =
                (eltabex.legacy_2012_1.domain.geom.PartCloud.InsertPeriodically) insertion;
        return new PartCloud.InsertPeriodically(ConvertUtil.c(iper.dt), ConvertUtil.c(iper.massPerTime));
    }

    /**
     * Copies colors and evac settings onto the new FDS object. The evac mesh is resolved from the
     * delay-load map at once, so grids must be published first; fromLegacy converts grids before
     * geometry. A legacy object with no mesh gets the ref registered for null in the constructor,
     * which holds null.
     */
    private void setFDSObjectProps(eltabex.legacy_2012_1.domain.geom.FDSObject legacy,
                                   eltabex.domain.geom.FDSObject newObj) {
        newObj.setColors(legacy.getColors());
        newObj.setEvac(EvacProps.get(
                legacy.getEvac().evacuation,
                (eltabex.domain.Grid) d_delayLoadMap.get(legacy.getEvac().mesh).get()));
    }

    /**
     * Rebuilds the mesh tree, recursing into sub-groups and converting each mesh with
     * fromLegacyGrid, which publishes it. Geometry evac settings and evac properties later resolve
     * meshes through the delay-load map.
     */
    @SuppressWarnings("unchecked")
    private GridList fromLegacyGridList(eltabex.legacy_2012_1.domain.GridList legacy, GridList newGridList) {
        GridList newSubComp;
        eltabex.domain.Grid convertedGrid;

        for (eltabex.legacy_2012_1.domain.IPyroObject legObj : legacy.getMembers()) {
            if (legObj instanceof Composite) { // Handle composite
                eltabex.legacy_2012_1.domain.GridList oldSubComp = (eltabex.legacy_2012_1.domain.GridList) legObj;
                newSubComp = new GridList(oldSubComp.getName());
                // Recurse
                newGridList.add(fromLegacyGridList(oldSubComp, newSubComp));
                continue;
            }

            // Everything else is leaf
            Grid legGrid = (Grid) legObj;
            convertedGrid = fromLegacyGrid(legGrid);
            assert convertedGrid != null;
            if (convertedGrid != null) {
                newGridList.add(convertedGrid);
            } else {
                addUnableToLoadWarn(legGrid.getName(), Intl.intl("mesh"));
            }
        }
        return newGridList;
    }

    /**
     * Builds a new mesh from a legacy one and publishes it; null gives null. Name, bounds,
     * divisions, notes, time-step sync and evac settings carry over, and visibility is forced on.
     */
    public eltabex.domain.Grid fromLegacyGrid(Grid legacy) {
        if (legacy == null) {
            return null;
        }
        eltabex.domain.Grid newGrid = new eltabex.domain.Grid(
                legacy.getName(),
                ConvertUtil.c(legacy.getMinPoint()), ConvertUtil.c(legacy.getMaxPoint()),
                ConvertUtil.c(legacy.getXDivisions()),
                ConvertUtil.c(legacy.getYDivisions()),
                ConvertUtil.c(legacy.getZDivisions()));
        newGrid.setFYI(legacy.getFYI());
        if (legacy.getColor() != null) {
            // Red, green and blue are kept while alpha is forced to 255. Example: a legacy color
            // with alpha 128 becomes opaque and adds the transparency warning.
            newGrid.setColor(new Color(
                    legacy.getColor().getRed(), legacy.getColor().getGreen(), legacy.getColor().getBlue(), 255));
            if (legacy.getColor().getAlpha() < 255) {
                d_warnings.addWarning(new Warning(Intl.intl("EltaBex no longer supports transparency for MESHES."),
                        String.format(Intl.intl("Parameter Alpha dropped from MESH %s"), legacy.getName())));
            }
        }
        newGrid.setSyncTimeStep(legacy.syncTimeStep());
        newGrid.setVisible(true); // Always true for now
        newGrid.setEvacuation(legacy.getEvacuation());
        newGrid.setEvacHumans(legacy.getEvacHumans());
        newGrid.setEvacZOffset(ConvertUtil.c(legacy.getEvacZOffset()));
        makeAvailableForDelayLoad(newGrid, legacy);
        return newGrid;
    }

    /**
     * Rebuilds zone groups. The legacy outer zone maps to the target's own outer zone instead of
     * receiving a copy, and it is skipped when met as a leaf. Every other zone is converted
     * through fromLegacyZone.
     */
    private ZoneMgr fromLegacyZoneMgr(eltabex.legacy_2012_1.domain.zones.ZoneMgr legacy, ZoneMgr newMgr) {
        // Published before the loop, so every reference to the legacy outer zone resolves to the
        // new model's outer zone.
        makeAvailableForDelayLoad(newMgr.getOuter(), legacy.getOuter());

        ZoneMgr newSubComp;
        eltabex.domain.zones.Zone convertedZone;

        for (eltabex.legacy_2012_1.domain.IPyroObject legObj : legacy.getMembers()) {
            if (legObj instanceof Composite) { // Handle composite
                eltabex.legacy_2012_1.domain.zones.ZoneMgr oldSubComp = (eltabex.legacy_2012_1.domain.zones.ZoneMgr) legObj;
                newSubComp = new ZoneMgr(oldSubComp.getName());
                // Recurse
                newMgr.add(fromLegacyZoneMgr(oldSubComp, newSubComp));
                continue;
            }
            // Everything else is leaf
            Zone oldZone = (Zone) legObj;
            if (!oldZone.isOuter()) { //assumes Outer is singular
                convertedZone = fromLegacyZone(oldZone);
                assert convertedZone != null;
                if (convertedZone != null) {
                    newMgr.add(convertedZone);
                } else {
                    addUnableToLoadWarn(oldZone.getName(), Intl.intl("zone"));
                }
            }
        }
        return newMgr;
    }

    /**
     * Returns the published zone when the legacy zone has already been seen; otherwise builds,
     * publishes and returns a new one. Surface zone paths call this as well, and the lookup lets
     * them share the zones built by fromLegacyZoneMgr.
     */
    private eltabex.domain.zones.Zone fromLegacyZone(Zone legacy) {
        if (legacy == null) {
            return null;
        } else if (d_delayLoadMap.containsKey(legacy)) {
            return (eltabex.domain.zones.Zone) d_delayLoadMap.get(legacy).get();
        } else {
            eltabex.domain.zones.Zone newZone = new eltabex.domain.zones.Zone(legacy.getName(), ConvertUtil.c(legacy.getBox()));
            newZone.setVisible(legacy.isVisible()); //TODO should this be true at present?
            newZone.setColor(legacy.getColor());
            makeAvailableForDelayLoad(newZone, legacy);
            return newZone;
        }
    }

    /**
     * Converts legacy leak groups into bridge groups, one leak per leaf. fromLegacyLeak always
     * returns an object, so no warning branch exists. The closing assert checks that the flattened
     * counts match.
     */
    private BridgeList fromLegacyBridgeList(LeakMgr legacy, BridgeList newMgr) {
        BridgeList newSubComp;
        eltabex.domain.zones.Leak convertedLeak;
        for (eltabex.legacy_2012_1.domain.IPyroObject legObj : legacy.getMembers()) {
            if (legObj instanceof LeakMgr) { // Handle composite
                LeakMgr oldSubComp = (LeakMgr) legObj;
                newSubComp = new BridgeList(oldSubComp.getName());
                // Recurse
                newMgr.add(fromLegacyBridgeList(oldSubComp, newSubComp));
                continue;
            }

            // Everything else is leaf
            Leak legLeak = (Leak) legObj;
            convertedLeak = fromLegacyLeak(legLeak);
            assert convertedLeak != null;
            newMgr.add(convertedLeak);
        }
        assert legacy.flatten().size() == newMgr.flatten().size();
        return newMgr;
    }

    /**
     * Creates a leak with only its area and defers both zone ends through the delay-load map; the
     * existing note says zones are filled in later. The leak is also recorded for signal wiring.
     */
    private eltabex.domain.zones.Leak fromLegacyLeak(Leak legacy) {
        eltabex.domain.zones.Leak newLeak = new eltabex.domain.zones.Leak(null, null, ConvertUtil.c(legacy.area));
        //zones must be loaded later, so setup reference in proxy container
        try {
            // The field names zone1 and zone2 must match the new Leak class; a missing field turns
            // into a RuntimeException.
            registerForDelayLoad(newLeak, eltabex.domain.zones.Leak.class.getDeclaredField("zone1"), legacy.zone1);
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
        try {
            registerForDelayLoad(newLeak, eltabex.domain.zones.Leak.class.getDeclaredField("zone2"), legacy.zone2);
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }

        addToConnectionsMap(newLeak, legacy);
        return newLeak;
    }

    /**
     * Rebuilds the floor tree. Nested groups become new FloorManager objects that are filled
     * recursively, and each floor is converted by fromLegacyFloor.
     */
    private FloorManager fromLegacyFloorMgr(eltabex.legacy_2012_1.domain.FloorManager legacy, FloorManager newMgr) {
        newMgr.clear(); // remove default floor

        FloorManager newSubComp;
        eltabex.domain.Floor convertedFloor;

        for (eltabex.legacy_2012_1.domain.IPyroObject legObj : legacy.getMembers()) {
            if (legObj instanceof Composite) { // Handle composite
                eltabex.legacy_2012_1.domain.FloorManager oldSubComp = (eltabex.legacy_2012_1.domain.FloorManager) legObj;
                newSubComp = new FloorManager(oldSubComp.getName());
                // Recurse
                newMgr.add(fromLegacyFloorMgr(oldSubComp, newSubComp));
                continue;
            }

            // Everything else is leaf
            Floor legFloor = (Floor) legObj;
            convertedFloor = fromLegacyFloor(legFloor);
            assert convertedFloor != null;
            if (convertedFloor != null) {
                newMgr.add(convertedFloor);
            } else {
                addUnableToLoadWarn(legFloor.getName(), Intl.intl("floor"));
            }
        }
        return newMgr;
    }

    /**
     * Copies elevation, slab thickness, wall height and the background image into a new floor; it
     * is not published for delay load.
     */
    private eltabex.domain.Floor fromLegacyFloor(Floor legacy) {
        eltabex.domain.Floor newFloor = new eltabex.domain.Floor(legacy.getName(),
                ConvertUtil.c(legacy.getElevation()),
                ConvertUtil.c(legacy.getSlabThickness()),
                ConvertUtil.c(legacy.getWallHeight()),
                fromLegacyImg(legacy.getBgImage()),
                eltabex.domain.Floor.DEFAULT_COLOR); // legacy floor color is not carried over
        return newFloor;
    }

    /**
     * A missing image stays null. Otherwise the image is resolved through the dictionary, and the
     * transform and opacity are carried over.
     */
    private ModelImage fromLegacyImg(eltabex.legacy_2012_1.domain.texture.ModelImage legacy) {
        return legacy != null ?
                new ModelImage(fromLegacyImage(legacy.getImage()), ConvertUtil.c(legacy.getLWTransform()), legacy.getOpacity()) :
                null;
    }

    /**
     * Rebuilds particle groups and converts each particle, adding any species a particle creates
     * to specList. Each particle is added to newList after fromLegacyParticle has renamed any
     * same-named particle already there.
     */
    @SuppressWarnings("unchecked")
    private ParticleList fromLegacyPartList(eltabex.legacy_2012_1.domain.particle.ParticleList legacy, ParticleList newList,
                                            ExSpecList specList) {
        ParticleList newSubComp;
        Particle newPart;
        eltabex.legacy_2012_1.domain.particle.ParticleList legDefList = new eltabex.legacy_2012_1.domain.particle.ParticleList();
        legDefList.addDefaults();
        for (eltabex.legacy_2012_1.domain.IPyroObject legObj : legacy.getMembers()) {
            if (legObj instanceof Composite) { // Handle composite
                eltabex.legacy_2012_1.domain.particle.ParticleList oldSubComp = (eltabex.legacy_2012_1.domain.particle.ParticleList) legObj;
                newSubComp = new ParticleList(oldSubComp.getName());
                // Recurse
                newList.add(fromLegacyPartList(oldSubComp, newSubComp, specList));
                continue;
            }

            // Everything else is leaf
            eltabex.legacy_2012_1.domain.particle.Particle legPart = (eltabex.legacy_2012_1.domain.particle.Particle) legObj;
            newPart = fromLegacyParticle(legPart, newList, specList);
            assert newPart != null;
            if (newPart != null) {
                newList.add(newPart);
            } else {
                addUnableToLoadWarn(legPart.getName(), Intl.intl("particle"));
            }
        }
        return newList;
    }

    /**
     * Builds a particle as LIQUID, then setTypeFromLegacyPartDesc sets its real type and size
     * distribution. Non-tracer descriptions also produce a '<name>_SPEC' species, which is added
     * to specList and linked to the particle. Custom props join the legacy ones with thermal data
     * rendered as FDS parameters. The particle is published so clouds, injections and spray models
     * can resolve it.
     */
    private Particle fromLegacyParticle(
            eltabex.legacy_2012_1.domain.particle.Particle legacy, ParticleList partList, ExSpecList specList) {
        Output output = new Output(
                ConvertUtil.c(legacy.getDescription().getOutput().d_age),
                legacy.getDescription().getOutput().d_samplingFactor);
        IColoring coloring = createColoringFromLegacyPartDesc(legacy.getDescription());
        Particle newPart = new Particle(legacy.getName(), Particle.Type.LIQUID, output, coloring);
        setTypeFromLegacyPartDesc(legacy.getDescription(), newPart);
        //Species
        eltabex.domain.ExSpec partSpec
                = createSpeciesFromLegacyPartDesc(legacy, legacy.getDescription());
        if (partSpec != null) {
            specList.add(partSpec);
            newPart.setSpecies(partSpec);
        }
        //Custom Props
        CustomFDSProps newCustomProps = CustomFDSProps.get(
                convertDataFromLegacyPartDesc(legacy.getDescription(), newPart));
        newPart.setCustomFDSProps(CustomFDSProps.union(fromLegacyCustomFDS(legacy.getCustomFDSProps()), newCustomProps));
        newPart.setFYI(legacy.getFYI());
        String partName = newPart.getName();
        // A same-named particle already in partList is renamed with '_1'. Example: an earlier
        // 'DROP' becomes 'DROP_1' and the new one keeps 'DROP'.
        Particle nameStealer = partList.get(partName);
        if (nameStealer != null) {
            nameStealer.setName(partName + "_1"); // rename the existing particle that has the same name
        }
        makeAvailableForDelayLoad(newPart, legacy);
        return newPart;
    }

    //map from pairs, (reac byproducts pyro obj, spec pyro obj), to pairs, (species name:String, mass frac:double)

    //
    //---------- Particle Update Helpers ------------
    //
    private void setSizeDistFromLegacyPartSize(SizeDistribution sizeDist, Particle newPart) {
        
        // The median diameter is always copied. A Rosin-Rammler distribution adds gamma, min and
        // max diameter, and sigma when present; any other distribution becomes CONST.
        newPart.setDiameter(ConvertUtil.c(sizeDist.d_medianDiameter));
                
        if (sizeDist.d_type instanceof SizeDistribution.RosinRammler) {
            
            SizeDistribution.RosinRammler rosin = (SizeDistribution.RosinRammler)sizeDist.d_type;
            
            newPart.setGammaD(rosin.d_gammaD);
            newPart.setMinDiameter(ConvertUtil.c(rosin.d_minDiameter));
            newPart.setMaxDiameter(ConvertUtil.c(rosin.d_maxDiameter));
            // A null sigma leaves the particle's own sigma in place.
            if (rosin.d_sigma != null) { newPart.setSigmaD(rosin.d_sigma); }
            newPart.setDistribution(Particle.Distribution.ROSIN);
            
        } else {
            
            newPart.setDistribution(Particle.Distribution.CONST);
            
        }
        
    }

    /**
     * Sets the particle type from the description class. Tracers become TRACER; fuel, water and
     * generic descriptions become LIQUID and get their size distribution. Fuel and water are
     * tested before generic, which matters if they are generic descriptions too;
     * convertDataFromLegacyPartDesc casts every non-tracer to GenericPartDesc. Unknown classes
     * throw.
     */
    private void setTypeFromLegacyPartDesc(IParticleDesc desc, Particle newPart) {
        
        if (desc instanceof FuelPartDesc) {
            
            newPart.setType(Particle.Type.LIQUID);
            FuelPartDesc fuel = (FuelPartDesc)desc;
            setSizeDistFromLegacyPartSize(fuel.d_sizeDist, newPart);
            
            
        } else if (desc instanceof TracerPartDesc) {
            
            newPart.setType(Particle.Type.TRACER);
            
        } else if (desc instanceof WaterPartDesc) {
            
            newPart.setType(Particle.Type.LIQUID);
            WaterPartDesc water = (WaterPartDesc)desc;
            setSizeDistFromLegacyPartSize(water.d_sizeDist, newPart);
            
        } else if (desc instanceof GenericPartDesc) {
            
            newPart.setType(Particle.Type.LIQUID);
            GenericPartDesc generic = (GenericPartDesc)desc;
            setSizeDistFromLegacyPartSize(generic.d_sizeDist, newPart);
            
        } else {
            throw new RuntimeException("Unknown particle description class: "+desc.getClass().getName());
        }
        
    }

    /**
     * Renders thermal data that has no field of its own as FDS PART parameters for the particle's
     * custom props. That is the initial temperature when set and, for fuel, the heat of
     * combustion. Values equal to the PART record's defaults are left out by addPropIfNotDefault.
     * Tracers return an empty map.
     */
    private Map<String,String> convertDataFromLegacyPartDesc(IParticleDesc desc, Particle newPart) {
        
        Map<String,String> advancedParams = new HashMap<String,String>();
        
        FDSRecordSpec partSpec = (FDSRecordSpec)FDS6Const.getRecordSpecs().get("PART");
        
        FDSRenderProps renderProps = EltaBex.getApp() != null
                ? EltaBex.getApp().getFDSRenderProps() 
                : new FDSRenderProps();
        
        //if tracer, nothing more to do.
        if (desc instanceof TracerPartDesc) return advancedParams;
        
        // Every non-tracer description is cast to GenericPartDesc here, so fuel and water
        // descriptions are expected to be generic ones.
        GenericPartDesc genericDesc = (GenericPartDesc)desc;
        
        if (genericDesc.d_thermalProps.d_initTemp!=null) {
            addPropIfNotDefault(advancedParams,renderProps,partSpec,"INITIAL_TEMPERATURE",
                                ConvertUtil.c(genericDesc.d_thermalProps.d_initTemp));
        }
        
        if (genericDesc instanceof FuelPartDesc) {
            
            FuelPartDesc fuelDesc = (FuelPartDesc)desc;
            UnitDouble hoc = ConvertUtil.c(((FuelPyrolysis)fuelDesc.d_pyrolysis).d_heatOfCombustion);
            addPropIfNotDefault(advancedParams,renderProps,partSpec,"HEAT_OF_COMBUSTION",hoc);
            
        }
        
        return advancedParams;
        
    }

    private void convertDataFromLegacySizeDist(eltabex.legacy_2012_1.domain.particle.Particle legPart,
                                               Particle newPart) {
        
        IParticleDesc desc = legPart.getDescription();
        
        SizeDistribution sizeDistro = null;
        
        if (desc instanceof FuelPartDesc) {
            FuelPartDesc fuelDesc = (FuelPartDesc)desc;
            sizeDistro = fuelDesc.d_sizeDist;
        }
        else if (desc instanceof WaterPartDesc) {
            WaterPartDesc waterDesc = (WaterPartDesc)desc;
            sizeDistro = waterDesc.d_sizeDist;
        }
        else if (desc instanceof GenericPartDesc) {
            GenericPartDesc genericDesc = (GenericPartDesc)desc;
            sizeDistro = genericDesc.d_sizeDist;
        }
        
        if (sizeDistro == null) return;
        
        newPart.setDiameter(ConvertUtil.c(sizeDistro.d_medianDiameter));
        
        if (sizeDistro.d_type instanceof SizeDistribution.Constant) {
            newPart.setDistribution(Particle.Distribution.CONST);
            return;
        }
        
        SizeDistribution.RosinRammler rosRam = (SizeDistribution.RosinRammler)sizeDistro.d_type;
        
        newPart.setMaxDiameter(ConvertUtil.c(rosRam.d_maxDiameter));
        newPart.setMinDiameter(ConvertUtil.c(rosRam.d_minDiameter));
        newPart.setGammaD(rosRam.d_gammaD);
        newPart.setSigmaD(rosRam.d_sigma);
        newPart.setDistribution(Particle.Distribution.ROSIN);
        
    }

    /**
     * Creates the species that carries a non-tracer particle's material data. It is named after
     * the particle plus '_SPEC' (e.g. 'DROP' gives 'DROP_SPEC') and built with 1 as the second
     * constructor argument. Tracers return null; unknown classes throw.
     */
    private eltabex.domain.ExSpec createSpeciesFromLegacyPartDesc(eltabex.legacy_2012_1.domain.particle.Particle legacyPart,
                                                   IParticleDesc desc) {
        
        if (desc instanceof FuelPartDesc) {
            FuelPartDesc fuel = (FuelPartDesc)desc;
            eltabex.domain.ExSpec specData = new eltabex.domain.ExSpec(legacyPart.getName()+"_SPEC",1);
            setSpeciesParamsFromLegacyParticle(legacyPart,specData,fuel.d_thermalProps,
                                                    fuel.d_pyrolysis,fuel.d_sizeDist);
            return specData;
            
        } else if (desc instanceof TracerPartDesc) {
            
            return null; //no species associated.
            
        } else if (desc instanceof WaterPartDesc) {
            
            WaterPartDesc water = (WaterPartDesc)desc;
            eltabex.domain.ExSpec specData = new eltabex.domain.ExSpec(legacyPart.getName()+"_SPEC",1);
            setSpeciesParamsFromLegacyParticle(legacyPart,specData,water.d_thermalProps,
                                                    water.d_pyrolysis,water.d_sizeDist);
            return specData;
            
        } else if (desc instanceof GenericPartDesc) {
            
            GenericPartDesc generic = (GenericPartDesc)desc;
            eltabex.domain.ExSpec specData = new eltabex.domain.ExSpec(legacyPart.getName()+"_SPEC",1);
            setSpeciesParamsFromLegacyParticle(legacyPart,specData,generic.d_thermalProps,
                                                    generic.d_pyrolysis,generic.d_sizeDist);
            return specData;
            
        } else {
            throw new RuntimeException("Unknown particle description class: "+desc.getClass().getName());
        }
        
        
    }

    /**
     * Moves liquid data onto the species. The melting temperature is always set; vaporization
     * temperature and heat are set only when the pyrolysis evaporates. Liquid density, a constant
     * specific heat and the mean diameter follow. A vaporization species has no equivalent and
     * only warns.
     */
    private void setSpeciesParamsFromLegacyParticle(eltabex.legacy_2012_1.domain.particle.Particle parent,
                                                    eltabex.domain.ExSpec destSpecies, ThermalProps thermalProps,
                                                    Pyrolysis pyrolysis, SizeDistribution sizeDist) {
        
        eltabex.domain.ExSpec.PrimitiveParams params = destSpecies.getPrimParams();
        
        params.setMeltingTemp(ConvertUtil.c(pyrolysis.d_meltingTemp));
        
        if (pyrolysis.evaporates()) {
            params.setVapTemp(ConvertUtil.c(pyrolysis.d_vapTemp));
            params.setHoVaporization(ConvertUtil.c(pyrolysis.d_heatOfVap));
            if (pyrolysis.getVaporizationSpecies()!=null) {
                
                d_warnings.addWarning(new Warning(Intl.intl("No FDS6 equivalent exists for Particle Vaporization Species."),
                    String.format(Intl.intl("Vaporization Species dropped from Particle %s."),parent.getName())));
            }
        }
        
        params.setDensityLiquid(ConvertUtil.c(thermalProps.d_density));
        params.setSpecHeatLiquid(Variant.constant(ConvertUtil.c(thermalProps.d_specificHeat)));
        
        //the legacy median diameter becomes the species mean diameter
        params.setMeanDiameter(ConvertUtil.c(sizeDist.d_medianDiameter));
    }

    /**
     * Chooses a particle coloring. When no coloring is set, fuel and generic particles default to
     * yellow and water to blue. Tracers always use their own constant color.
     */
    private IColoring createColoringFromLegacyPartDesc(IParticleDesc desc) {
        if (desc instanceof FuelPartDesc) {
            FuelPartDesc fuel = (FuelPartDesc)desc;
            if (fuel.d_coloring == null) return new ConstColoring(Color.YELLOW);
            else return fromLegacyIColor(fuel.d_coloring);
            
        } else if (desc instanceof TracerPartDesc) {
            
            TracerPartDesc tracer = (TracerPartDesc)desc;
            return new ConstColoring(tracer.d_color);
            
        } else if (desc instanceof WaterPartDesc) {
            
            WaterPartDesc water = (WaterPartDesc)desc;
            if (water.d_coloring == null) return new ConstColoring(Color.BLUE);
            else return fromLegacyIColor(water.d_coloring);
            
        } else if (desc instanceof GenericPartDesc) {
            
            GenericPartDesc generic = (GenericPartDesc)desc;
            if (generic.d_coloring == null) return new ConstColoring(Color.YELLOW);
            else return fromLegacyIColor(generic.d_coloring);
            
        } else {
            throw new RuntimeException("Unknown particle description class: "+desc.getClass().getName());
        }
    }

    /**
     * Adds one FDS parameter to props unless the record spec reports the value as its default.
     * renderField supplies both the key and the value text that are stored.
     */
    private void addPropIfNotDefault(Map<String,String> props, FDSRenderProps renderProps, 
                                     FDSRecordSpec spec, String paramName, Object value) {
        if (spec.isDefault(paramName, value)) return;
        
        Pair<String,String> fdsStrings = spec.renderField(renderProps, paramName, value);
        
        props.put(fdsStrings.v1, fdsStrings.v2);
            
    }

    //
    //---------- Get Current CustomFDSProps from Legacy ---------
    //
    private CustomFDSProps fromLegacyCustomFDS(eltabex.legacy_2012_1.domain.CustomFDSProps legacy) {
        // Wraps the legacy property map in a new CustomFDSProps.
        return CustomFDSProps.get(legacy.getProps());
    }

    //
    //-------- Get Current Colors from Legacy ---------
    //
    private IColoring fromLegacyIColor(eltabex.legacy_2012_1.domain.particle.IColoring legacy) {
        // Any coloring that is not constant is cast to a droplet coloring, so these are expected
        // to be the only two kinds.
        if (legacy == null) return new ConstColoring(Color.YELLOW); //ok to send null into this method.
        
        if (legacy instanceof eltabex.legacy_2012_1.domain.particle.ConstColoring) {
            
            return new ConstColoring(((eltabex.legacy_2012_1.domain.particle.ConstColoring)legacy).d_color);
            
        } else {
            
            return new DropletColoring(((eltabex.legacy_2012_1.domain.particle.DropletColoring)legacy).d_properties);
            
        }
    }

    //
    //---------- Materials --------------
    //
    private MaterialManager fromLegacyMatMgr(eltabex.legacy_2012_1.domain.boundcond.mat.MaterialManager legacy,
                                             MaterialManager newMgr) {
        // Rebuilds material groups recursively and converts each material with fromLegacyMatl.
        // fromLegacyMatl publishes each material, and surface compositions later find materials
        // through the delay-load map.
        for (eltabex.legacy_2012_1.domain.IPyroObject legObj: legacy.getMembers()) {
            if (legObj instanceof Composite) {
                //then we need to recurse
                eltabex.legacy_2012_1.domain.boundcond.mat.MaterialManager oldSubComp =
                    (eltabex.legacy_2012_1.domain.boundcond.mat.MaterialManager)legObj;
                MaterialManager newSubComp = new MaterialManager(oldSubComp.getName());
                newMgr.add(fromLegacyMatMgr(oldSubComp, newSubComp));
            } else {
                Material legMat = (Material)legObj;
                eltabex.domain.boundcond.mat.Material convertedMaterial = fromLegacyMatl(legMat);
                
                assert(convertedMaterial != null);
                
                if (convertedMaterial != null) {
                    newMgr.add(convertedMaterial);
                } else {
                    addUnableToLoadWarn(legMat.getName(),Intl.intl("material"));
                }
            }
        }
        
        return newMgr;
    }

    /**
     * Builds a material from the legacy pyrolysis and thermal data, publishes it, and copies its
     * notes and custom props. A liquid material also gets its initial vapor flux added to the
     * custom props, with a warning, because the field no longer exists.
     */
    private eltabex.domain.boundcond.mat.Material fromLegacyMatl(Material legacy) {
        eltabex.domain.boundcond.mat.Material newMat =
                new eltabex.domain.boundcond.mat.Material(legacy.getName(),
                                                          fromLegacyPyrolysis(legacy.getPyrolysis()),
                                                          fromLegacyMatlThermal(legacy.getThermalProps()));
        
        newMat.setFYI(legacy.getFYI());
        
        makeAvailableForDelayLoad(newMat,legacy);
        
        CustomFDSProps props = fromLegacyCustomFDS(legacy.getCustomFDSProps());
        
        if (legacy.getPyrolysis() instanceof LiquidPyrolysis) {
            UnitDouble vapFlux = ConvertUtil.c(((LiquidPyrolysis)legacy.getPyrolysis()).d_iniVaporFlux);
            Map<String,String> newPropsMap = new HashMap<>();
            // The flux is stored as plain text in the unit SIUS.unit(73) selects, via
            // Double.toString; e.g. a value of 0.1 in that unit becomes '0.1'.
            newPropsMap.put("INITIAL_VAPOR_FLUX",Double.toString(vapFlux.getValue(SIUS.unit(73))));
            props = CustomFDSProps.union(props, CustomFDSProps.get(newPropsMap));
            d_warnings.addWarning(new Warning("The variable Initial Vapor Flux is no longer supported.",
                    String.format(Intl.intl("INITIAL_VAPOR_FLUX for material %s moved to Advanced Parameters."),legacy.getName())));
        }
        
        newMat.setCustomFDSProps(props);
        
        return newMat;
        
    }

    /**
     * Liquid pyrolysis keeps the heat of combustion, boiling temperature and byproducts. Anything
     * else is treated as solid pyrolysis. Each solid reaction keeps its exponents and threshold
     * temperature. Its rate spec is rebuilt as an AE spec (A and E) or otherwise as a reference
     * spec (reference temperature, pyrolysis range, heating rate).
     */
    private IPyrolysis fromLegacyPyrolysis(eltabex.legacy_2012_1.domain.boundcond.mat.IPyrolysis legacy) {
        
        if (legacy instanceof LiquidPyrolysis) {
            
            LiquidPyrolysis pyro = (LiquidPyrolysis)legacy;
            LiquidReaction reac = pyro.d_reaction;
            
            return new eltabex.domain.boundcond.mat.LiquidPyrolysis(ConvertUtil.c(pyro.d_heatOfCombust),
                                                                    new eltabex.domain.boundcond.mat.LiquidReaction(new eltabex.domain.boundcond.mat.LiquidReaction.Rate(ConvertUtil.c(reac.d_rate.d_boilingTemp)),
                                                                                                                fromLegacyMatlReac(reac.d_byproducts)));
            
            
        } else {
            
            // The cast assumes liquid and solid are the only pyrolysis kinds.
            SolidPyrolysis pyro = (SolidPyrolysis)legacy;
            
            List<SolidReaction> newReacs = new ArrayList<>();
            for (Reaction solidReac: pyro.getReactions()) {
                eltabex.legacy_2012_1.domain.boundcond.mat.SolidReaction reac =
                        (eltabex.legacy_2012_1.domain.boundcond.mat.SolidReaction)solidReac;
                
                if (reac.d_rate.d_spec instanceof eltabex.legacy_2012_1.domain.boundcond.mat.SolidReaction.Rate.AESpec) {
                    //AE SPEC
                    eltabex.legacy_2012_1.domain.boundcond.mat.SolidReaction.Rate.AESpec spec =
                            (eltabex.legacy_2012_1.domain.boundcond.mat.SolidReaction.Rate.AESpec)reac.d_rate.d_spec;
                    newReacs.add(new SolidReaction(new SolidReaction.Rate(reac.d_rate.d_massFracExponent,
                                                                              reac.d_rate.d_tempExponent,
                                                                              ConvertUtil.c(reac.d_rate.d_thresholdTemp),
                                                                              new SolidReaction.Rate.AESpec(ConvertUtil.c(spec.d_a),ConvertUtil.c(spec.d_e))),
                                                       fromLegacyMatlReac(reac.d_byproducts)));
                } else {
                    //REF SPEC
                
                    eltabex.legacy_2012_1.domain.boundcond.mat.SolidReaction.Rate.RefSpec spec =
                            (eltabex.legacy_2012_1.domain.boundcond.mat.SolidReaction.Rate.RefSpec)reac.d_rate.d_spec;
                    newReacs.add(new SolidReaction(new SolidReaction.Rate(reac.d_rate.d_massFracExponent,
                                                                              reac.d_rate.d_tempExponent,
                                                                              ConvertUtil.c(reac.d_rate.d_thresholdTemp),
                                                                              new SolidReaction.Rate.RefSpec(ConvertUtil.c(spec.d_refTemp),ConvertUtil.c(spec.d_pyrolysisRange),ConvertUtil.c(spec.d_heatingRate))),
                                                       fromLegacyMatlReac(reac.d_byproducts)));
                
                }
                
            }
            
            return new eltabex.domain.boundcond.mat.SolidPyrolysis(ConvertUtil.c(pyro.d_heatOfCombustion),
                                                                   newReacs);
            
        }
        
        
    }

    /**
     * Creates an empty byproducts object and notes its water and residue yields in d_matResMap.
     * addResidues attaches them once the target materials and species exist. Only positive yields
     * are noted. A fuel yield is dropped with a warning, and the heat is copied directly. null
     * stays null.
     */
    private ReacByproducts fromLegacyMatlReac(eltabex.legacy_2012_1.domain.boundcond.mat.ReacByproducts legacy) {
        if (legacy == null) return null;
        
        ReacByproducts bp = new ReacByproducts();
        
        //setup the mass fractions
        
        //----- Water
        if (legacy.d_nuWater > 0) {
            // Water is keyed with the legacy predefined WATER VAPOR species object, so addResidues
            // takes the species branch for it.
            d_matResMap.put(new Pair<ReacByproducts,NamedPyroObject>(bp,
                                       eltabex.legacy_2012_1.domain.ExSpecList.getPredefinedSpecies("WATER VAPOR")),
                            new Pair<String,Double>("WATER VAPOR",legacy.d_nuWater));
        }
        
        //----- Residue
        if (legacy.d_nuResidue > 0) {
            // The legacy residue object sits in the key so addResidues can tell material residues
            // from species residues by type; only its name is used for the lookup.
            d_matResMap.put(new Pair<ReacByproducts,NamedPyroObject>(bp,legacy.getResidue()),
                            new Pair<String,Double>(legacy.getResidue().getName(),legacy.d_nuResidue));
        }
        
        //----- Fuel
        if (legacy.d_nuFuel > 0) {
            //name based associated with fuel.  Cannot set anything for EltaBex
            d_warnings.addWarning(new Warning(Intl.intl("MATL: NU_FUEL now requires a paired SPEC_ID. "),
                                              Intl.intl("Value removed")));
        }
        
        //----- Heat
        if (legacy.d_heat != null) {
            bp.d_heat = ConvertUtil.c(legacy.d_heat);
        }
        
        return bp;
        
    }

    /**
     * Conductivity and specific heat may be constants or ramps and go through fromLegacyHBV;
     * density, emissivity and absorption coefficient are copied directly.
     */
    private eltabex.domain.boundcond.mat.ThermalProps fromLegacyMatlThermal(eltabex.legacy_2012_1.domain.boundcond.mat.ThermalProps legacy) {
        return new eltabex.domain.boundcond.mat.ThermalProps(fromLegacyHBV(legacy.d_conductivity),
                                                             ConvertUtil.c(legacy.d_density),
                                                             fromLegacyHBV(legacy.d_specificHeat),
                                                             legacy.d_emissivity,
                                                             ConvertUtil.c(legacy.d_absorptionCoeff));
    }

    /**
     * A value that is neither constant nor custom, null included, returns null.
     */
    private IHeatBasedValue fromLegacyHBV(eltabex.legacy_2012_1.domain.IHeatBasedValue legacy) {
        if (legacy instanceof eltabex.legacy_2012_1.domain.IHeatBasedValue.Constant) {
            return new IHeatBasedValue.Constant(ConvertUtil.c(((eltabex.legacy_2012_1.domain.IHeatBasedValue.Constant)legacy).value));
        } else if (legacy instanceof eltabex.legacy_2012_1.domain.IHeatBasedValue.Custom) {
            return new IHeatBasedValue.Custom(fromLegacyRamp(((eltabex.legacy_2012_1.domain.IHeatBasedValue.Custom)legacy).value));
        } else { return null; }
    }

    //
    //---------- Ramps --------------
    //
    private Ramp fromLegacyRamp(eltabex.legacy_2012_1.domain.ramp.Ramp legacy) {
        // Both the default input and the current input are converted; a signal input becomes a
        // pin-less SignalInput queued for connectPins. Each entry keeps its t and f pair, and the
        // legacy F unit type is passed through.
        IRampInput defInput = fromLegacyRampInput(legacy.getDefaultInput());
        IRampInput input = fromLegacyRampInput(legacy.getInput());
        
        List<Ramp.Entry> newEntries = new ArrayList<>();
        for (eltabex.legacy_2012_1.domain.ramp.Ramp.Entry entry: legacy.getRecords()) {
            newEntries.add(new Ramp.Entry(ConvertUtil.c(entry.t), ConvertUtil.c(entry.f)));
        }
        
        return new Ramp(newEntries, defInput, input, legacy.getFUnitType());
    }

    private IRampInput fromLegacyRampInput(eltabex.legacy_2012_1.domain.ramp.IRampInput legacy) {
        // Heat, pressure, time and x-position inputs map to shared constants; signal inputs get a
        // new SignalInput; any other kind, null included, returns null.
        if (legacy instanceof RampInputs.HeatInput) {
            return eltabex.domain.ramp.RampInputs.HEAT;
        } else if (legacy instanceof RampInputs.PressureInput) {
            return eltabex.domain.ramp.RampInputs.PRESSURE;
        } else if (legacy instanceof RampInputs.TimeInput) {
            return eltabex.domain.ramp.RampInputs.TIME;
        } else if (legacy instanceof RampInputs.XPositionInput) {
            return eltabex.domain.ramp.RampInputs.XPOS;
        } else if (legacy instanceof eltabex.legacy_2012_1.domain.ramp.SignalInput) {
            return fromLegacySignalInput((eltabex.legacy_2012_1.domain.ramp.SignalInput)legacy);
        } else { return null; }
    }

	/**
	 * Converts a ramp's signal input. When the legacy source is a clock, the input is bound at
	 * once to the first output pin of the shared Clock instance. Otherwise it starts without a pin
	 * and is queued in d_rampSignalInputs with its legacy source, for connectPins to bind. A clock
	 * with no output pins leaves the input pin-less and unqueued.
	 */
	private SignalInput fromLegacySignalInput(eltabex.legacy_2012_1.domain.ramp.SignalInput legacy) {
		SignalInput newInp = new SignalInput(null);
		ISignalSource src = legacy.input.getAttachedSource();
		if(src instanceof Clock) { // Replace with the built-in Clock.
			for(eltabex.domain.signals.IOutPin pin : eltabex.domain.devices.measurers.Clock.INSTANCE.getOutputPins()) {
				newInp = new SignalInput((IDoubleOutPin)pin);
				break;
			}
		} else {
			d_rampSignalInputs.put(newInp, src);
		}
		return newInp;
	}

	/**
	 * @param legacy	The legacy SurfaceManager to be converted.
	 * @param newMgr	The root object ready to receive the converted SurfaceManager.
	 * 		The root can have some objects pre-loaded into it that we do not
	 * 		want to clobber, such as ADIABATIC.
	 * @param isRoot	Whether the predefined surfaces are made available for delay load.
	 */
	private SurfaceManager fromLegacySurfMgr(eltabex.legacy_2012_1.domain.boundcond.surf.SurfaceManager legacy,
			SurfaceManager newMgr, boolean isRoot, TextureDB legTexDB, MaterialManager matMan, MaterialDB appearanceDB) {
    	// Remove PERIODIC from the set of objects if there is one.
    	eltabex.domain.boundcond.surf.Surface periodicSurf = newMgr.get(PredefSurf.PERIODIC.toString());
    	// PERIODIC is removed from the target group before conversion; fromLegacy calls
    	// addPeriodicSurface on the whole model afterwards.
    	if(periodicSurf != null)
    		newMgr.remove(periodicSurf);
    	// Only at the root are the target's predefined surfaces published as the counterparts of
    	// the same-named legacy ones. Legacy references to INERT, OPEN, MIRROR and HVAC therefore
    	// resolve to the target's existing surfaces.
    	if(isRoot) {
    		makeAvailableForDelayLoad(newMgr.get(PredefSurf.INERT), legacy.get(PredefSurf.INERT.name()));
    		makeAvailableForDelayLoad(newMgr.get(PredefSurf.OPEN), legacy.get(PredefSurf.OPEN.name()));
    		makeAvailableForDelayLoad(newMgr.get(PredefSurf.MIRROR), legacy.get(PredefSurf.MIRROR.name()));
    		makeAvailableForDelayLoad(newMgr.get(PredefSurf.HVAC), legacy.get(PredefSurf.HVAC.name()));
    		if(newMgr.get("ADIABATIC") != null && legacy.get("ADIABATIC") != null) // Some models won't have this.
    			makeAvailableForDelayLoad(newMgr.get("ADIABATIC"), legacy.get("ADIABATIC"));
    	}
		// Add the rest of the Surfaces.
		for(eltabex.legacy_2012_1.domain.IPyroObject legObj : legacy.getMembers()) {
			if(legObj instanceof Composite) {
				// Composite:
				eltabex.legacy_2012_1.domain.boundcond.surf.SurfaceManager oldSubComp =
						(eltabex.legacy_2012_1.domain.boundcond.surf.SurfaceManager)legObj;
				SurfaceManager newSubComp = new SurfaceManager(oldSubComp.getName());
				newMgr.add(fromLegacySurfMgr(oldSubComp, newSubComp, false, legTexDB, matMan, appearanceDB));
			} else {
				// Surface:
				eltabex.legacy_2012_1.domain.boundcond.surf.Surface legSurf =
						(eltabex.legacy_2012_1.domain.boundcond.surf.Surface)legObj;
				// ADIABATIC is not rebuilt as a new surface; its appearance, description and
				// custom props are copied onto the target's existing ADIABATIC. Other predefined
				// legacy surfaces are skipped and rely on the root publications above.
				if(!legSurf.getName().equals("ADIABATIC")) {
					if(!legSurf.isPredefined()) {
						eltabex.domain.boundcond.surf.Surface convertedSurface = fromLegacySurface(appearanceDB, legTexDB, legSurf, matMan);
						assert(convertedSurface != null);
						if(convertedSurface != null)
							newMgr.add(convertedSurface);
						else
							addUnableToLoadWarn(legSurf.getName(), Intl.intl("surface"));
					}
				} else {
					// The target surface is looked up first by its translated name, then by the
					// untranslated one.
					eltabex.domain.boundcond.surf.Surface adiabatic = newMgr.get(Intl.intl("ADIABATIC"));
					if(adiabatic == null) {
						adiabatic = newMgr.get("ADIABATIC"); // English version.
					}
					adiabatic.setAppearance(toMaterial(appearanceDB, legTexDB, legSurf));
					adiabatic.setSurfDesc(fromLegacySurfDesc(legSurf.getSurfDesc(), legSurf, matMan));
					adiabatic.setCustomFDSProps(fromLegacyCustomFDS(legSurf.getCustomFDSProps()));
				}
			}
		}
		return newMgr;
	}

    /**
     * Builds a surface with its name, color, appearance and converted description, copies notes
     * and custom props, and publishes it so obstructions, statistics and deferred surface fields
     * can find it.
     */
    private eltabex.domain.boundcond.surf.Surface fromLegacySurface(MaterialDB appearanceDB, TextureDB legTexDB, Surface legSurf, MaterialManager matMan) {
    	eltabex.domain.boundcond.surf.Surface surf = new eltabex.domain.boundcond.surf.Surface(
    			legSurf.getName(), legSurf.getColor(), toMaterial(appearanceDB, legTexDB, legSurf),
    			fromLegacySurfDesc(legSurf.getSurfDesc(), legSurf, matMan));
    	surf.setFYI(legSurf.getFYI());
    	surf.setCustomFDSProps(fromLegacyCustomFDS(legSurf.getCustomFDSProps()));
    	makeAvailableForDelayLoad(surf, legSurf);
    	return surf;
    }

	/**
	 * Turns a surface's legacy texture into an appearance material. The diffuse color is white
	 * carrying the legacy color's alpha, e.g. alpha 128 gives (255, 255, 255, 128). Without
	 * texture info the result is null. The texture is first looked up by ID in the legacy texture
	 * DB, then by material name in the appearance DB. If neither gives an image, the texture is
	 * dropped with a warning.
	 */
	private eltabex.domain.appearance.Material toMaterial(MaterialDB appearanceDB, TextureDB legTexDB, Surface legSurf) {
		// Convert texture:
		Color diffColor = legSurf.getColor().getAlpha() == 255 ? Color.WHITE
				: new Color(255, 255, 255, legSurf.getColor().getAlpha());
		TextureInfo legTexInfo = legSurf.getTextureInfo();
		if(legTexInfo == null)
			return null;
		
		// First look for a texture ID that matches legacy texture settings:
		Texture legTex = legTexDB.getTexture(legTexInfo.getTexID());
		if(legTex == null) { // a texture with that ID does not exist...
			// ...so maybe the material we need exists already in the appearance DB...
			for(eltabex.domain.appearance.Material mat : appearanceDB.flatten()) {
				// Matches on a material name equal to the texture ID. A match without a diffuse
				// texture is passed over and the search continues.
				if(mat.getName().equals(legTexInfo.getTexID())) {
					melvotra.scene3d.geom.Texture tex =
						mat.getAttributes().getTexture(MatChannel.DIFFUSE);
					if(tex != null) {
						return toMaterial(diffColor, tex.image, legTexInfo);
					}
				}
			}
			// ...if we still didn't find it, just drop the texture:
			String msg = String.format(Intl.intl("Could not find texture for SURF, %1$s: %2$s"), legSurf.getName(), legTexInfo.getTexID());
			String action = Intl.intl("Removed texture from SURF.");
			d_warnings.addWarning(new Warning(msg, action));
			return null;
		} else {
			return toMaterial(diffColor, legTex, legTexInfo);
		}
	}

	/**
	 * Converts a surface description by class. Blower, burner and constant-temperature kinds keep
	 * their settings with default geometry. Fan surfaces become in-flow surfaces with a warning.
	 * Layered surfaces get zero-sized placeholder geometry and a warning. Leak surfaces keep their
	 * zone path, and the static kinds map one to one. Anything else yields null.
	 */
	private ISurfDesc fromLegacySurfDesc(eltabex.legacy_2012_1.domain.boundcond.surf.ISurfDesc legacy,
			Surface owner, MaterialManager matMan) {
		if(legacy instanceof BlowerSurfDesc) {
			BlowerSurfDesc desc = (BlowerSurfDesc)legacy;
			return new eltabex.domain.boundcond.surf.BlowerSurfDesc(fromLegacyTempReg(desc.d_tempReg),
					fromLegacySurfAirflow(desc.d_airFlow, owner), fromLegacySurfPartInj(desc.d_partInj),
					IGeometry.DEFAULT);
		} else if(legacy instanceof BurnerSurfDesc) {
			BurnerSurfDesc desc = (BurnerSurfDesc)legacy;
			eltabex.domain.boundcond.surf.BurnerSurfDesc bsd = new eltabex.domain.boundcond.surf.BurnerSurfDesc(
					fromLegacySurfHeatRelease(desc.d_heatRelease),
					fromLegacySurfPartInj(desc.d_partInj), fromLegacyTempReg(desc.d_temperature),
					IGeometry.DEFAULT);
			return bsd;
		} else if(legacy instanceof ConstantTempSurfDesc) {
			ConstantTempSurfDesc desc = (ConstantTempSurfDesc)legacy;
			return new eltabex.domain.boundcond.surf.ConstantTempSurfDesc(fromLegacyTempReg(desc.d_tempReg),
					fromLegacySurfPartInj(desc.d_partInj), IGeometry.DEFAULT);
		} else if(legacy instanceof FanSurfDesc) { // Turn into equivalent In-Flow (aka Exhaust).
			FanSurfDesc desc = (FanSurfDesc)legacy;
			d_warnings.addWarning(new Warning(Intl.intl("EltaBex no longer supports surfaces of type Fan."),
					String.format(Intl.intl("Surface %s converted to type Exhaust."), owner.getName())));
			return new InFlowSurfDesc(fromLegacySurfAirflow(desc.d_airFlow, owner),
					TempRegulation.newDefault());
		} else if(legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.InFlowSurfDesc) {
			eltabex.legacy_2012_1.domain.boundcond.surf.InFlowSurfDesc desc = (eltabex.legacy_2012_1.domain.boundcond.surf.InFlowSurfDesc)legacy;
			// In-flow and fan surfaces keep only their airflow; the temperature regulation starts
			// from the default.
			return new InFlowSurfDesc(fromLegacySurfAirflow(desc.d_airFlow, owner),
					TempRegulation.newDefault());
		} else if(legacy instanceof LayeredSurfDesc) {
			LayeredSurfDesc desc = (LayeredSurfDesc)legacy;
			if(desc.d_surfDensity != null)
				d_warnings.addWarning(new Warning(Intl.intl("EltaBex no longer supports Surface Density for Layered Surfaces."),
						String.format(Intl.intl("Surface Density dropped from Surface %s."), owner.getName())));
			// geom starts null, so a layered geometry other than flat, spherical or cylindrical
			// reaches the constructor as null.
			IGeometry geom = null;
			if(desc.d_geom.equals(LayeredSurfDesc.Geometry.FLAT)) {
				geom = new IGeometry.Cartesian(new UnitDouble(0, SI.METER), new UnitDouble(0, SI.METER), null);
			} else if(desc.d_geom.equals(LayeredSurfDesc.Geometry.SPHERICAL))  {
				geom = new IGeometry.Spherical(new UnitDouble(0, SI.METER), null);
			} else if(desc.d_geom.equals(LayeredSurfDesc.Geometry.CYLINDRICAL)) {
				geom = new IGeometry.Cylindrical(new UnitDouble(0, SI.METER), null, Variant.constant(new UnitDouble(0, SI.METER)));
			}
			// Added for every layered surface, whatever its geometry, since all of them receive
			// placeholder dimensions.
			d_warnings.addWarning(new Warning(
					String.format(Intl.intl("Unknown geometry data for legacy surface, %s."), owner.getName()),
					String.format(Intl.intl("Generic geometry dimensions added to surface, %s."), owner.getName())));
			return new eltabex.domain.boundcond.surf.LayeredSurfDesc(
					geom, fromLegacySurfSlip(desc.d_slip), fromLegacySurfReac(desc.d_iReac),
					fromLegacySurfComp(desc.d_surfComp, matMan),
					fromLegacySurfSpecInjList(desc.d_specInj), fromLegacySurfPartInj(desc.d_partInj),
					desc.d_burnAway,
					fromLegacySurfZonePath(desc.d_leakPath),
					TempRegulation.newDefault());
		} else if(legacy instanceof LeakSurfDesc) {
			LeakSurfDesc desc = (LeakSurfDesc)legacy;
			if(desc.d_porous)
				d_warnings.addWarning(new Warning(Intl.intl("EltaBex no longer supports the Surface parameter, Porous"),
						String.format(Intl.intl("Porous dropped from Surface %s."), owner.getName())));
			return new eltabex.domain.boundcond.surf.LeakSurfDesc(fromLegacySurfZonePath(desc.d_leak));
		} else if(legacy instanceof SurfDescStatic.Adiabatic) {
			return new eltabex.domain.boundcond.surf.SurfDescStatic.Adiabatic(fromLegacySurfSlip(((SurfDescStatic.Adiabatic)legacy).slip));
		} else if(legacy instanceof SurfDescStatic.Hvac) {
			return new eltabex.domain.boundcond.surf.SurfDescStatic.Hvac();
		} else if(legacy instanceof SurfDescStatic.Inert) {
			return new eltabex.domain.boundcond.surf.SurfDescStatic.Inert();
		} else if(legacy instanceof SurfDescStatic.Mirror) {
			return new eltabex.domain.boundcond.surf.SurfDescStatic.Mirror();
		} else if(legacy instanceof SurfDescStatic.Open) {
			return new eltabex.domain.boundcond.surf.SurfDescStatic.Open();
		}
		
		return null;
	}

	/**
	 * Material-driven reactions carry no data; manual reactions keep heat release, heat of
	 * vaporization and ignition. Other kinds give null.
	 */
	private Fuel.IReaction fromLegacySurfReac(eltabex.legacy_2012_1.domain.boundcond.surf.Fuel.IReaction legacy) {
		if(legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.Fuel.MaterialReac) {
			return new Fuel.MaterialReac();
		} else if(legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.Fuel.ManualReac) {
			eltabex.legacy_2012_1.domain.boundcond.surf.Fuel.ManualReac reac =
					(eltabex.legacy_2012_1.domain.boundcond.surf.Fuel.ManualReac)legacy;
			return new Fuel.ManualReac(fromLegacySurfHeatRelease(reac.d_heatRelease), ConvertUtil.c(reac.d_heatOfVap),
					fromLegacySurfIgnition(reac.d_ignition));
		}
		return null;
	}

	/**
	 * Immediate ignition carries no data; temperature ignition keeps its temperature; other kinds
	 * give null.
	 */
	private Fuel.ManualReac.IIgnition fromLegacySurfIgnition(eltabex.legacy_2012_1.domain.boundcond.surf.Fuel.ManualReac.IIgnition legacy) {
		if(legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.Fuel.ManualReac.ImmediateIgnite)
			return new Fuel.ManualReac.ImmediateIgnite();
		else if(legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.Fuel.ManualReac.TemperatureIgnite) {
			return new Fuel.ManualReac.TemperatureIgnite(ConvertUtil.c(
					((eltabex.legacy_2012_1.domain.boundcond.surf.Fuel.ManualReac.TemperatureIgnite)legacy).d_temperature));
		}
		return null;
	}

	/**
	 * A net-heat-flux regulation keeps only the net flux, with the remaining arguments fixed.
	 * Otherwise the fixed regulation keeps temperature, ramp-up, heat flux and emissivity.
	 */
	private TempRegulation fromLegacyTempReg(eltabex.legacy_2012_1.domain.boundcond.surf.TempRegulation legacy) {
		if(legacy.isNetHeatFluxTR()) {
			return TempRegulation.newNetHeatFluxTR(ConvertUtil.c(legacy.d_netHeatFlux),
					TimeFunction.newDefault(), 0.9, null, false);
		}
		return TempRegulation.newFixedHeatFluxTR(ConvertUtil.c(legacy.d_temperature),
				fromLegacyTimeFunc(legacy.d_rampup), ConvertUtil.c(legacy.d_heatFlux), TimeFunction.newDefault(),
				legacy.d_emissivity, null, false);
	}

	/**
	 * TanH and t-squared keep their time value and custom functions rebuild their ramp; any other
	 * kind, null included, gives null.
	 */
	private TimeFunction fromLegacyTimeFunc(eltabex.legacy_2012_1.domain.TimeFunction legacy) {
		if(legacy instanceof eltabex.legacy_2012_1.domain.TimeFunction.TanH) {
			return new TimeFunction.TanH(
					ConvertUtil.c(((eltabex.legacy_2012_1.domain.TimeFunction.TanH)legacy).val));
		}
		if(legacy instanceof eltabex.legacy_2012_1.domain.TimeFunction.TSquared) {
			return new TimeFunction.TSquared(
					ConvertUtil.c(((eltabex.legacy_2012_1.domain.TimeFunction.TSquared)legacy).val));
		}
		if(legacy instanceof eltabex.legacy_2012_1.domain.TimeFunction.Custom) {
			return new TimeFunction.Custom(
					fromLegacyRamp(((eltabex.legacy_2012_1.domain.TimeFunction.Custom)legacy).val));
		}
		return null;
	}

	/**
	 * Air ducts are dropped with a warning that names the surface; the rate and velocity profile
	 * are converted.
	 */
	private AirFlow fromLegacySurfAirflow(eltabex.legacy_2012_1.domain.boundcond.surf.AirFlow legacy,
			Surface owner) {
		if(legacy.d_duct != null)
			d_warnings.addWarning(new Warning(Intl.intl("EltaBex no longer supports Surface Air Ducts."),
					String.format(Intl.intl("Air Duct dropped from Surface %s."), owner.getName())));
		return new AirFlow(fromLegacySurfAirflowRate(legacy.d_rate), fromLegacySurfAirflowProf(legacy.d_profile));
	}

	/**
	 * Both ends go through fromLegacyZone, which returns the zones already built by the zone pass.
	 */
	private ZonePath fromLegacySurfZonePath(eltabex.legacy_2012_1.domain.boundcond.surf.ZonePath legacy) {
		return legacy == null ? null
				: new ZonePath(fromLegacyZone(legacy.getZones()[0]), fromLegacyZone(legacy.getZones()[1]));
	}

	/**
	 * Each rate kind keeps its value, tangential velocities, time function and species injection
	 * list; the per-species mass flux kind has no value of its own. Each kind is tested on its own
	 * and the last matching test sets the result. A rate of no known kind returns null.
	 */
	private AirFlow.Rate fromLegacySurfAirflowRate(eltabex.legacy_2012_1.domain.boundcond.surf.AirFlow.Rate legacy) {
		AirFlow.Rate newRate = null;
		if(legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.AirFlow.NormalVel) {
			eltabex.legacy_2012_1.domain.boundcond.surf.AirFlow.NormalVel oldRate =
					(eltabex.legacy_2012_1.domain.boundcond.surf.AirFlow.NormalVel)legacy;
			newRate = new AirFlow.NormalVel(ConvertUtil.c(oldRate.val),
					ConvertUtil.c(oldRate.tanVelU), ConvertUtil.c(oldRate.tanVelV),
					fromLegacyTimeFunc(oldRate.func), fromLegacySurfSpecInjList(oldRate.specInj));
		} if(legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.AirFlow.VolumeFlux) {
			eltabex.legacy_2012_1.domain.boundcond.surf.AirFlow.VolumeFlux oldRate =
					(eltabex.legacy_2012_1.domain.boundcond.surf.AirFlow.VolumeFlux)legacy;
			newRate = new AirFlow.VolumeFlux(ConvertUtil.c(oldRate.val),
					ConvertUtil.c(oldRate.tanVelU), ConvertUtil.c(oldRate.tanVelV),
					fromLegacyTimeFunc(oldRate.func), fromLegacySurfSpecInjList(oldRate.specInj));
		} if(legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.AirFlow.TotalMassFlux) {
			eltabex.legacy_2012_1.domain.boundcond.surf.AirFlow.TotalMassFlux oldRate =
					(eltabex.legacy_2012_1.domain.boundcond.surf.AirFlow.TotalMassFlux)legacy;
			newRate = new AirFlow.TotalMassFlux(ConvertUtil.c(oldRate.val),
					ConvertUtil.c(oldRate.tanVelU), ConvertUtil.c(oldRate.tanVelV),
					fromLegacyTimeFunc(oldRate.func), fromLegacySurfSpecInjList(oldRate.specInj));
		} if(legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.AirFlow.ExSpecMassFlux) {
			// tanVelU, tanVelV, func and specInj are read from the base Rate type, so this branch
			// needs no cast.
			newRate = new AirFlow.ExSpecMassFlux(
					ConvertUtil.c(legacy.tanVelU), ConvertUtil.c(legacy.tanVelV),
					fromLegacyTimeFunc(legacy.func), fromLegacySurfSpecInjList(legacy.specInj));
		}
		return newRate;
	}

	/**
	 * Converts each injection in order and keeps the injection type; null stays null.
	 */
	private SpecInjList fromLegacySurfSpecInjList(eltabex.legacy_2012_1.domain.boundcond.surf.SpecInjList legacy) {
		if(legacy == null)
			return null;
		List<SpeciesInjection> newList = new ArrayList<SpeciesInjection>();
		for(eltabex.legacy_2012_1.domain.boundcond.surf.SpeciesInjection spInj : legacy.getInjections()) {
			newList.add(fromLegacySurfSpecInj(spInj));
		}
		return new SpecInjList(legacy.injType, newList);
	}

	/**
	 * A value may be a legacy unit value or a plain Double, and it keeps that form. The species is
	 * deferred because surfaces are converted before species, so species are not yet published at
	 * this point.
	 */
	private SpeciesInjection fromLegacySurfSpecInj(eltabex.legacy_2012_1.domain.boundcond.surf.SpeciesInjection legacy) {
		Object newVal;
		if(legacy.val instanceof eltabex.legacy_2012_1.melvotra.units.UnitDouble)
			newVal = ConvertUtil.c((eltabex.legacy_2012_1.melvotra.units.UnitDouble)legacy.val);
		else {
			assert(legacy.val instanceof Double);
			newVal = (Double)legacy.val;
		}
		SpeciesInjection newInject = new SpeciesInjection(null, newVal, fromLegacyTimeFunc(legacy.func));
		try {
			registerForDelayLoad(newInject, SpeciesInjection.class.getDeclaredField("species"), legacy.species);
		} catch (Throwable t) {
			throw new RuntimeException(t);
		}
		return newInject;
	}

    /**
     * Atmospheric profiles keep their exponent and origin; parabolic and top-hat profiles carry no
     * data; others give null.
     */
    private AirFlow.IProfile fromLegacySurfAirflowProf(
            eltabex.legacy_2012_1.domain.boundcond.surf.AirFlow.IProfile legacy) {
        if (legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.AirFlow.AtmosphericProf) {
            return new AirFlow.AtmosphericProf(
                    ((eltabex.legacy_2012_1.domain.boundcond.surf.AirFlow.AtmosphericProf) legacy).d_exponent,
                    ConvertUtil.c(((eltabex.legacy_2012_1.domain.boundcond.surf.AirFlow.AtmosphericProf) legacy).d_origin));
        } else if (legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.AirFlow.ParabolicProf) {
            return new AirFlow.ParabolicProf();
        } else if (legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.AirFlow.TopHatProf) {
            return new AirFlow.TopHatProf();
        } else {
            return null;
        }
    }

    /**
     * Particles per cell, mass flux and insertion interval are copied. The particle is deferred
     * and filled by the delayed load of d_particle; null stays null.
     */
    private ParticleInjection fromLegacySurfPartInj(
            eltabex.legacy_2012_1.domain.boundcond.surf.ParticleInjection legacy) {
        if (legacy == null) {
            return null;
        }

        ParticleInjection newInject = new ParticleInjection(
                null, legacy.d_numPartsPerCell, 
                fromLegacyTBV(legacy.getMassFlux()), 
                ConvertUtil.c(legacy.d_dtInsert));
        try {
            registerForDelayLoad(newInject, ParticleInjection.class.getDeclaredField("d_particle"), legacy.getParticle());
        } catch(Throwable t) {
            throw new RuntimeException(t);
        }
        return newInject;
    }

    /**
     * Builds the heat release from its HRR or mass-loss-rate type with the type's time function.
     * An extinction coefficient stored in 1/s keeps its number and is relabelled as m²·s/kg, e.g.
     * 2.0 1/s becomes 2.0 m²·s/kg.
     */
    private HeatRelease fromLegacySurfHeatRelease(
            eltabex.legacy_2012_1.domain.boundcond.surf.HeatRelease legacy) {
        eltabex.legacy_2012_1.domain.boundcond.surf.HeatRelease.Type type = legacy.d_type;
        UnitDouble legExtingCoeff = ConvertUtil.c(legacy.d_extingCoeff);
        if(legExtingCoeff.getUnit() == SI.SECOND.pow(-1)) {
            legExtingCoeff = new UnitDouble(
                    legExtingCoeff.getValue(SI.SECOND.pow(-1)),
                    SI.METER.multiply(SI.METER.multiply(SI.SECOND)).divide(SI.KILOGRAM));
        }
        if (type instanceof eltabex.legacy_2012_1.domain.boundcond.surf.HeatRelease.HRRType) {
            return new HeatRelease(new HeatRelease.HRRType(
                    ConvertUtil.c(type.val), fromLegacyTimeFunc(type.func)), legExtingCoeff);
        } else if (type instanceof eltabex.legacy_2012_1.domain.boundcond.surf.HeatRelease.MLRType) {
            return new HeatRelease(new HeatRelease.MLRType(
                    ConvertUtil.c(type.val), fromLegacyTimeFunc(type.func)), legExtingCoeff);
        } else {
            return null;
        }
    }

    /**
     * Free slip and no slip map to shared constants and rough slip keeps its roughness; anything
     * else, null included, becomes rough slip with 0 m roughness.
     */
    private ISlip fromLegacySurfSlip(
            eltabex.legacy_2012_1.domain.boundcond.surf.ISlip legacy) {
        if (legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.ISlip.FreeSlip) {
            return eltabex.domain.boundcond.surf.ISlip.FREE_SLIP;
        } else if (legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.ISlip.NoSlip) {
            return eltabex.domain.boundcond.surf.ISlip.NO_SLIP;
        } else if (legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.ISlip.RoughSlip) {
            return new ISlip.RoughSlip(ConvertUtil.c(
                    ((eltabex.legacy_2012_1.domain.boundcond.surf.ISlip.RoughSlip) legacy).roughness));
        }
        return new ISlip.RoughSlip(new UnitDouble(0.0, SI.METER));
    }

    /**
     * Layers convert in order, the internal temperature ramp takes its default, and the backing
     * and layer division carry over.
     */
    private SurfComposition fromLegacySurfComp(
            eltabex.legacy_2012_1.domain.boundcond.surf.SurfComposition legacy,
            MaterialManager matMan) {
        List<SurfComposition.SurfLayer> newLayers = new ArrayList<SurfComposition.SurfLayer>();
        for (eltabex.legacy_2012_1.domain.boundcond.surf.SurfComposition.SurfLayer layer :
                legacy.d_layers) {
            newLayers.add(fromLegacySurfLayer(layer, matMan));
        }
        return new SurfComposition(SurfComposition.TEMP_RAMP_INTERNAL.getDefault(),
                fromLegacySurfBacking(legacy.d_backing),
                legacy.d_layerDivide,
                newLayers);
    }

    /**
     * Exposed and insulated map to shared constants; an air gap keeps its air temperature with a
     * default time function; others give null.
     */
    private eltabex.domain.boundcond.surf.Backing fromLegacySurfBacking(eltabex.legacy_2012_1.domain.boundcond.surf.Backing legacy) {
        if (legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.Backing.Exposed) {
            return Backing.EXPOSED;
        } else if (legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.Backing.Insulated) {
            return Backing.INSULATED;
        } else if (legacy instanceof eltabex.legacy_2012_1.domain.boundcond.surf.Backing.AirGap) {
            return new Backing.AirGap(ConvertUtil.c(
                    ((eltabex.legacy_2012_1.domain.boundcond.surf.Backing.AirGap) legacy).d_airTemp), TimeFunction.newDefault());
        } else {
            return null;
        }
    }

    /**
     * Converts each component of a layer with its mass fraction. A material already in the
     * delay-load map reuses the published material. An unknown one is converted here, given a name
     * not used among matMan's materials, added to matMan and reported. fromLegacyMatl publishes
     * that copy, so a later layer naming the same legacy material reuses it rather than making
     * another.
     */
    private SurfComposition.SurfLayer fromLegacySurfLayer(
            eltabex.legacy_2012_1.domain.boundcond.surf.SurfComposition.SurfLayer legacy,
            MaterialManager matMan) {
        List<SurfComposition.SurfLayer.SurfComponent> newList = 
            new ArrayList<SurfComposition.SurfLayer.SurfComponent>();
        DelayedRef dref;
        for(eltabex.legacy_2012_1.domain.boundcond.surf.SurfComposition.SurfLayer.SurfComponent comp :
            legacy.getComponents()) {
            if ((dref = d_delayLoadMap.get(comp.d_material)) == null) {
                // material not yet converted: create it under a unique name
                NameGenerator ng = new NameGenerator(Intl.intl("Materials")); //$NON-NLS-1$
                for (eltabex.domain.boundcond.mat.Material m : matMan.flatten()) {
                    ng.registerName(m.getName());
                }
                String newMatName = ng.generateValidName(comp.d_material.getName());
                eltabex.domain.boundcond.mat.Material newMat = fromLegacyMatl(comp.d_material);
                newMat.setName(newMatName);
                matMan.add(newMat);
                newList.add(new SurfComposition.SurfLayer.SurfComponent(comp.d_massFraction, newMat));
                
                d_warnings.addWarning(new Warning(
                        String.format(Intl.intl("The material %s could not be found."), comp.d_material.getName()), 
                        String.format(Intl.intl("Generated a new material called %s."), newMatName)));
            } else {
                newList.add(new SurfComposition.SurfLayer.SurfComponent(comp.d_massFraction, 
                        (eltabex.domain.boundcond.mat.Material) d_delayLoadMap.get(comp.d_material).get()));
            }
        }
        return new SurfComposition.SurfLayer(ConvertUtil.c(legacy.d_thickness), newList);
    }

    /**
     * null stays null; otherwise the value and its time function are converted.
     */
    private TimeBasedValue<UnitDouble> 
    fromLegacyTBV(eltabex.legacy_2012_1.domain.TimeBasedValue<eltabex.legacy_2012_1.melvotra.units.UnitDouble> legacy) {
        return (legacy == null ?
                null :
                new TimeBasedValue<UnitDouble>(ConvertUtil.c(legacy.val),
                        fromLegacyTimeFunc(legacy.func)));
        
    }

    /**
     * Rebuilds reaction groups and converts each reaction. A converted reaction's active flag is
     * read before add and set again afterwards, so the flag after add is the legacy one. If a
     * group ends up empty, a propane reaction is added and made active, reusing a PROPANE species
     * or adding one. Nested groups run the same check, so an empty sub-group also gets one.
     */
    private ReactionList fromLegacyReacList(
            eltabex.legacy_2012_1.domain.reaction.ReactionList legacy,
            ReactionList newList,
            SimParams misc,
            ExSpecList specList) {
        for (eltabex.legacy_2012_1.domain.IPyroObject legObj : legacy.getMembers()) {
            if (legObj instanceof Composite) {
                eltabex.legacy_2012_1.domain.reaction.ReactionList oldSubComp = (eltabex.legacy_2012_1.domain.reaction.ReactionList) legObj;
                eltabex.domain.reaction.ReactionList newSubComp = new eltabex.domain.reaction.ReactionList(oldSubComp.getName());

                newList.add(fromLegacyReacList(oldSubComp, newSubComp, misc, specList));
            } else {
                eltabex.legacy_2012_1.domain.reaction.Reaction legReac = (eltabex.legacy_2012_1.domain.reaction.Reaction) legObj;
                eltabex.domain.reaction.Reaction convertedReac = this.fromLegacyReaction(
                        legReac, misc, specList);
                assert(convertedReac != null);
                if (convertedReac != null) {
                    boolean isActive = convertedReac.isActive();
                    newList.add(convertedReac);
                    convertedReac.setActive(isActive);
                } else {
                    addUnableToLoadWarn(legReac.getName(), 
                            Intl.intl("reaction")); //$NON-NLS-1$
                }
            }
        }
        
        if (newList.isEmpty()) {
            // add SFPE Propane. This will ensure that the reaction list always has at least one member.
            eltabex.domain.reaction.Reaction propane = new eltabex.domain.reaction.Reaction(
                    PredefReac.PROPANE.name() + "_REAC", //$NON-NLS-1$
                    true, eltabex.domain.reaction.Reaction.ReacType.SIMPLE);
            propane.setFYI(Intl.intl("SFPE Handbook")); //$NON-NLS-1$
            eltabex.domain.ExSpec propaneSpec = specList.get("PROPANE"); //$NON-NLS-1$
            if (propaneSpec == null) {
                propaneSpec = new eltabex.domain.ExSpec(
                        eltabex.domain.ExSpecList.getPredefinedSpecies("PROPANE")); //$NON-NLS-1$
                propaneSpec.setType(1);
                specList.add(propaneSpec);
            }
            propane.setFuel(propaneSpec);
            propane.setSootYield(0.024);
            propane.setCOYield(0.005);
            newList.add(propane);
            propane.setActive(true);
        }
        return newList;
    }

    /**
     * Every reaction becomes SIMPLE and takes the fuel returned by ExSpecList.getDefaultFuel, with
     * names registered from the species list. Active reactions also push their ambient O2 fraction
     * and visibility settings into the simulation environment, using 30 m and factor 3.0 when the
     * legacy reaction has no soot data. Fuel composition, energy release, yields and soot hydrogen
     * fraction follow; the hydrogen fraction is 0.10 without soot data.
     */
    private eltabex.domain.reaction.Reaction fromLegacyReaction(eltabex.legacy_2012_1.domain.reaction.Reaction legacy, 
            SimParams misc,
            ExSpecList specList) {
        eltabex.domain.reaction.Reaction newReac = new eltabex.domain.reaction.Reaction(
                legacy.getName(), eltabex.domain.reaction.Reaction.ReacType.SIMPLE);
        newReac.setFYI(legacy.getFYI());
        newReac.setActive(legacy.isActive());
        
        // use the default fuel species, named uniquely within the species list
        NameGenerator ng = new NameGenerator(Intl.intl("Species"));
        for (eltabex.domain.ExSpec spec : specList.flatten()) {
            ng.registerName(spec.getName());
        }
        newReac.setFuel(ExSpecList.getDefaultFuel(specList, ng, true));
        Soot legacySoot = legacy.getByproducts().d_soot;
        
        if (newReac.isActive()) {
            misc.getEnvironment().setAmbMFO2(SIUS.newud(legacy.getFuel().d_ambMassFracO2, 18));
            if (legacySoot == null) {
                misc.getEnvironment().setMaxVisibility(new UnitDouble(30.0, SI.METER));
                misc.getEnvironment().setVisibilityFactor(3.0);
            } else {
                misc.getEnvironment().setMaxVisibility(ConvertUtil.c(legacySoot.d_maxVisibility));
                misc.getEnvironment().setVisibilityFactor(legacySoot.d_visFactor);
            }
        }
        
        newReac.setFuelComp(legacy.getFuel().d_hydrogen, 
                            legacy.getFuel().d_carbon,
                            legacy.getFuel().d_oxygen,
                            legacy.getFuel().d_nitrogen);
        
        // these fields may not be present in an auto-generated propane reaction
        if (legacy.getSuppression() != null) {
            newReac.setCritFlameTemp(ConvertUtil.c(legacy.getSuppression().d_criticalFlameTemp));
            // Suppression is switched on whenever the limiting oxygen index is above zero.
            newReac.setSuppression(legacy.getSuppression().d_limitingOxygenIndex > 0.0);
        }
        newReac.setHrrpuaSheet(ConvertUtil.c(legacy.getHRR().hrrpuaUpperLimit));
        newReac.setHrrpuvAvg(ConvertUtil.c(legacy.getHRR().hrrpuvUpperLimit));
        
        Byproducts.Energy legEnergy = legacy.getByproducts().d_energy;
        newReac.setIdeal(legacy.getByproducts().d_energy.d_ideal);
        // Any energy record that is not fuel-based is cast as oxygen-based, so these are expected
        // to be the only two kinds.
        if (legEnergy instanceof Byproducts.FuelEnergy) {
            newReac.setHeatOfCombustion(ConvertUtil.c(
                    ((Byproducts.FuelEnergy)legEnergy).d_heatOfCombustion));
            newReac.setEnergyType(eltabex.domain.reaction.Reaction.EnergyRelease.HEAT_OF_COMBUSTION);
        } else {
            newReac.setEpumo2(ConvertUtil.c(
                    ((Byproducts.OxygenEnergy)legEnergy).d_epumo2));
            newReac.setEnergyType(eltabex.domain.reaction.Reaction.EnergyRelease.EPUMO2);
        }
        
        newReac.setYields(legacy.getByproducts().d_coYield,
                            legacy.getByproducts().d_sootYield);
        if (legacySoot == null) {
            newReac.setSootHFraction(0.10);
        } else {
            newReac.setSootHFraction(legacySoot.d_hydrogenFrac);
        }
        
        
        newReac.setCustomFDSProps(fromLegacyCustomFDS(legacy.getCustomFDSProps()));
        
        return newReac;

    }

    /**
     * @param mixFracIx index into legacy MixFrac array
     * @param newReference linked species to take place of the species in the legacy species list
     */
    private void addMixFracDelayLoad(int mixFracIx, eltabex.domain.ExSpec newReference) {
        // Publishes newReference as the counterpart of the legacy mixture-fraction species at that
        // index and records the pair in d_mixFracMap. Quantities and residues that name that
        // legacy species then resolve to it.
        ExSpec mixFracSpec = eltabex.legacy_2012_1.domain.ExSpecList.MIXFRAC_EXSPECS[mixFracIx];
        this.d_mixFracMap.put(mixFracSpec, newReference);
        this.makeAvailableForDelayLoad(newReference, mixFracSpec);
    }

    /**
     * Publishes a fresh copy of the named predefined species without adding it to any list.
     * addPredefSpecToDomain adds it later if a quantity refers to it.
     */
    private void addMixFracDelayLoad(int mixFracIx, String predefName) {
        eltabex.domain.ExSpec predefCopy = new eltabex.domain.ExSpec(
                eltabex.domain.ExSpecList.getPredefinedSpecies(predefName)
        );
        addMixFracDelayLoad(mixFracIx, predefCopy);
    }

    /**
     * At the root, first publishes the eight legacy mixture-fraction species: index 0 gets the
     * fuel from getDefaultFuel, and indices 1 to 7 get predefined copies. It also publishes every
     * legacy predefined species as a new predefined copy. Then it rebuilds species groups and
     * converts each legacy species, which publishes it too.
     */
    private ExSpecList fromLegacySpecList(eltabex.legacy_2012_1.domain.ExSpecList legacy,
            ExSpecList newList, Serialized ser, boolean isRoot) {
        if (isRoot) {
            // add all of the built-ins
            PyroMod tempMod = new PyroMod(ser, false, false);
            NameGenerator specNames = tempMod.getNames(eltabex.domain.ExSpec.class);
            // Names come from a temporary PyroMod over ser, so getDefaultFuel sees every species
            // name already in the model.
            addMixFracDelayLoad(0, ExSpecList.getDefaultFuel(newList, specNames, true));
            addMixFracDelayLoad(1, "OXYGEN");
            addMixFracDelayLoad(2, "NITROGEN");
            addMixFracDelayLoad(3, "WATER VAPOR");
            addMixFracDelayLoad(4, "CARBON DIOXIDE");
            addMixFracDelayLoad(5, "CARBON MONOXIDE");
            addMixFracDelayLoad(6, "HYDROGEN");
            addMixFracDelayLoad(7, "SOOT");
            // These copies are published but not listed; fromLegacyIQuant may later find them in
            // d_specList by name or add mixture-fraction ones.
            for (ExSpec oldSpec : eltabex.legacy_2012_1.domain.ExSpecList.PREDEFINED.values()) {
                eltabex.domain.ExSpec newPredefSpec = eltabex.domain.ExSpecList.getPredefinedSpecies(oldSpec.getName());
                newPredefSpec.setType(0);
                this.makeAvailableForDelayLoad(newPredefSpec, oldSpec);
            }
        }
        
        for (eltabex.legacy_2012_1.domain.IPyroObject legObj : legacy.getMembers()) {
            if (legObj instanceof Composite) {
                eltabex.legacy_2012_1.domain.ExSpecList oldSubComp = (eltabex.legacy_2012_1.domain.ExSpecList) legObj;
                eltabex.domain.ExSpecList newSubComp = 
                        new eltabex.domain.ExSpecList(oldSubComp.getName());

                newList.add(fromLegacySpecList(oldSubComp, newSubComp, ser, false));
            } else {
                ExSpec oldSpec = (ExSpec) legObj;
                eltabex.domain.ExSpec convertedReac = this.fromLegacySpecies(oldSpec);
                assert(convertedReac != null);
                if (convertedReac != null) {
                    newList.add(convertedReac);
                } else {
                    addUnableToLoadWarn(oldSpec.getName(), 
                            "species"); //$NON-NLS-1$
                }
            }
        }
        return newList;
    }

    /**
     * A predefined name gives a copy of the new predefined species with type 0. Other names give a
     * new species with type 1 and molecular weight, plus Lennard-Jones parameters or constant
     * diffusivity and viscosity depending on the DNS type. Absorbing custom species get METHANE as
     * radiation surrogate; a non-default mass extinction coefficient moves to custom props. The
     * result is published.
     */
    private eltabex.domain.ExSpec fromLegacySpecies(ExSpec legacy) {
        if (legacy == null) {
            return null;
        }
        eltabex.domain.ExSpec newSpec = null;
        
        Map<String, String> customFDSProps = new HashMap<String, String>();
        
        if (eltabex.legacy_2012_1.domain.ExSpecList.isPredefinedSpecies(legacy.getName())) {
            newSpec = new eltabex.domain.ExSpec(
                            eltabex.domain.ExSpecList.getPredefinedSpecies(legacy.getName()));
            newSpec.setType(0);
        } else {
            newSpec = new eltabex.domain.ExSpec(legacy.getName(), 1);
            newSpec.setMolecularWeight(ConvertUtil.c(legacy.getMolWt()));
            // DNS type 1 copies sigma and epsilon/k; type 2 copies diffusivity and viscosity and
            // drops conductivity; any other type copies neither.
            if (legacy.getDNSType() == 1) {
                newSpec.getPrimParams().setSigmaLJ(legacy.getSigma().getValueNoUnit(), true);
                newSpec.getPrimParams().setEpsilonKLJ(legacy.getEpsilonK().getValueNoUnit(), true);
            } else if (legacy.getDNSType() == 2) {
                newSpec.getPrimParams().setDiffusivity(
                        Variant.constant(ConvertUtil.c(legacy.getDiffusivity())));
                newSpec.getPrimParams().setViscosity(
                        Variant.constant(ConvertUtil.c(legacy.getViscosity())));
                // Conductivity parameter dropped (with warning)
                d_warnings.addWarning(new Warning(
                        Intl.intl("Meaning of FDS5 parameter CONDUCTIVITY has changed."), 
                        String.format(Intl.intl("Conductivity dropped from species %s"), newSpec.getName()) ));
            }
        }
        newSpec.setFYI(legacy.getFYI());
        newSpec.setMassFrac0(legacy.getMassFrac0());
        if (legacy.getAbsorb() && 
                !ExSpecList.isPredefinedSpecies(legacy.getName())) {
            d_warnings.addWarning(new Warning(
                    Intl.intl("FDS5 parameter ABSORBING removed."),
                    String.format(Intl.intl("Default RADCAL_ID, METHANE, added to species %s"), newSpec.getName())));
            newSpec.getPrimParams().setRadCalSurrogate("METHANE"); // this is the default //$NON-NLS-1$
        }
        
        FDSRecordSpec specSpec = (FDSRecordSpec) FDS6Const.getRecordSpecs().get("SPEC"); //$NON-NLS-1$
        if (legacy.getMassExtinctionCoeff() != null && 
                !specSpec.isDefault("MASS_EXTINCTION_COEFFICIENT", legacy.getMassExtinctionCoeff())) {
            // Stored as the bare number via Double.toString, e.g. 8700 becomes '8700.0'.
            customFDSProps.put("MASS_EXTINCTION_COEFFICIENT", 
                    Double.toString(legacy.getMassExtinctionCoeff().getValueNoUnit()));
            d_warnings.addWarning(new Warning(
                    Intl.intl("EltaBex no longer supports Mass Extinction Coefficient."), 
                    String.format(Intl.intl("%s moved to %s Advanced Parameters."), "MASS_EXTINCTION_COEFFICIENT", newSpec.getName())));
        }
        
        newSpec.setCustomFDSProps(CustomFDSProps.get(customFDSProps));
        makeAvailableForDelayLoad(newSpec, legacy);
        return newSpec;
    }

    /**
     * Converts nothing; a non-empty legacy HVAC system only adds one warning, and the target list
     * is returned as it was.
     */
    private HvacList fromLegacyHvacList(eltabex.legacy_2012_1.domain.hvac.HvacList legacy, 
            eltabex.domain.hvac.HvacList newList) {
        if (!legacy.flatten().isEmpty()) {
            String warning = Intl.intl("HVAC objects from EltaBex 2012 are not supported.");
            String action = Intl.intl("Skipping all EltaBex 2012 HVAC objects."); 
            d_warnings.addWarning(new Warning(warning, action));
        }
        return newList;
    }

    /**
     * Creates an empty Pers for each legacy one, keeping only its name, and records the pair in
     * d_evacMap. setEvacProps fills the properties once every evac kind exists. The seven evac
     * overloads below follow the same pattern for their own types.
     */
    private PersList fromLegacy(eltabex.legacy_2012_1.domain.evac.PersList legacy, 
            PersList newList) {
        for (eltabex.legacy_2012_1.domain.IPyroObject legObj : legacy.getMembers()) {
            if (legObj instanceof Composite) {
                eltabex.legacy_2012_1.domain.evac.PersList oldSubComp = 
                        (eltabex.legacy_2012_1.domain.evac.PersList) legObj;
                eltabex.domain.evac.PersList newSubComp =
                        new eltabex.domain.evac.PersList(oldSubComp.getName());

                newList.add(fromLegacy(oldSubComp, newSubComp));
            } else {
                Pers legPers = (Pers) legObj;
                eltabex.domain.evac.Pers newPers = new eltabex.domain.evac.Pers(legPers.getName());
                assert(newPers != null);
                newList.add(newPers);
                d_evacMap.put(legPers, newPers);
            }
        }
        return newList;
    }

    /**
     * Exits keep only their name here; d_evacMap links each one to its legacy exit for
     * setEvacProps.
     */
    private ExitList fromLegacy(eltabex.legacy_2012_1.domain.evac.ExitList legacy, ExitList newList) {
        for (eltabex.legacy_2012_1.domain.IPyroObject legObj : legacy.getMembers()) {
            if (legObj instanceof Composite) {
                eltabex.legacy_2012_1.domain.evac.ExitList oldSubComp = (eltabex.legacy_2012_1.domain.evac.ExitList) legObj;
                ExitList newSubComp = new ExitList(oldSubComp.getName());
                newList.add(fromLegacy(oldSubComp, newSubComp));
                continue;
            }
            Exit legExit = (Exit) legObj;
            eltabex.domain.evac.Exit newExit = new eltabex.domain.evac.Exit(legExit.getName());
            assert newExit != null;
            newList.add(newExit);
            d_evacMap.put(legExit, newExit);
        }
        return newList;
    }

    private EvacList fromLegacy(eltabex.legacy_2012_1.domain.evac.EvacList legacy, EvacList newList) {
        for (eltabex.legacy_2012_1.domain.IPyroObject legObj : legacy.getMembers()) {
            if (legObj instanceof Composite) {
                eltabex.legacy_2012_1.domain.evac.EvacList oldSubComp = (eltabex.legacy_2012_1.domain.evac.EvacList) legObj;
                EvacList newSubComp = new EvacList(oldSubComp.getName());
                newList.add(fromLegacy(oldSubComp, newSubComp));
                continue;
            }
            Evac legEvac = (Evac) legObj;
            // Evac objects are constructed with null as their second argument, and setEvacProps
            // later copies the legacy properties onto them.
            eltabex.domain.evac.Evac newEvac = new eltabex.domain.evac.Evac(legEvac.getName(), null);
            assert newEvac != null;
            newList.add(newEvac);
            d_evacMap.put(legEvac, newEvac);
        }
        return newList;
    }

    private EntrList fromLegacy(eltabex.legacy_2012_1.domain.evac.EntrList legacy, EntrList newList) {
        for (eltabex.legacy_2012_1.domain.IPyroObject legObj : legacy.getMembers()) {
            if (legObj instanceof Composite) {
                eltabex.legacy_2012_1.domain.evac.EntrList oldSubComp = (eltabex.legacy_2012_1.domain.evac.EntrList) legObj;
                EntrList newSubComp = new EntrList(oldSubComp.getName());
                newList.add(fromLegacy(oldSubComp, newSubComp));
                continue;
            }
            Entr legEntr = (Entr) legObj;
            eltabex.domain.evac.Entr newEntr = new eltabex.domain.evac.Entr(legEntr.getName());
            assert newEntr != null;
            newList.add(newEntr);
            d_evacMap.put(legEntr, newEntr);
        }
        return newList;
    }

    private EvhoList fromLegacy(eltabex.legacy_2012_1.domain.evac.EvhoList legacy, EvhoList newList) {
        for (eltabex.legacy_2012_1.domain.IPyroObject legObj : legacy.getMembers()) {
            if (legObj instanceof Composite) {
                eltabex.legacy_2012_1.domain.evac.EvhoList oldSubComp = (eltabex.legacy_2012_1.domain.evac.EvhoList) legObj;
                EvhoList newSubComp = new EvhoList(oldSubComp.getName());
                newList.add(fromLegacy(oldSubComp, newSubComp));
                continue;
            }
            Evho legEvho = (Evho) legObj;
            eltabex.domain.evac.Evho newEvho = new eltabex.domain.evac.Evho(legEvho.getName());
            assert newEvho != null;
            newList.add(newEvho);
            d_evacMap.put(legEvho, newEvho);
        }
        return newList;
    }

    private CorrList fromLegacy(eltabex.legacy_2012_1.domain.evac.CorrList legacy, CorrList newList) {
        for (eltabex.legacy_2012_1.domain.IPyroObject legObj : legacy.getMembers()) {
            if (legObj instanceof Composite) {
                eltabex.legacy_2012_1.domain.evac.CorrList oldSubComp = (eltabex.legacy_2012_1.domain.evac.CorrList) legObj;
                CorrList newSubComp = new CorrList(oldSubComp.getName());
                newList.add(fromLegacy(oldSubComp, newSubComp));
                continue;
            }
            Corr legCorr = (Corr) legObj;
            eltabex.domain.evac.Corr newCorr = new eltabex.domain.evac.Corr(legCorr.getName());
            assert newCorr != null;
            newList.add(newCorr);
            d_evacMap.put(legCorr, newCorr);
        }
        return newList;
    }

    private EvssList fromLegacy(eltabex.legacy_2012_1.domain.evac.EvssList legacy, EvssList newList) {
        for (eltabex.legacy_2012_1.domain.IPyroObject legObj : legacy.getMembers()) {
            if (legObj instanceof Composite) {
                eltabex.legacy_2012_1.domain.evac.EvssList oldSubComp = (eltabex.legacy_2012_1.domain.evac.EvssList) legObj;
                EvssList newSubComp = new EvssList(oldSubComp.getName());
                newList.add(fromLegacy(oldSubComp, newSubComp));
                continue;
            }
            Evss legEvss = (Evss) legObj;
            eltabex.domain.evac.Evss newEvss = new eltabex.domain.evac.Evss(legEvss.getName());
            assert newEvss != null;
            newList.add(newEvss);
            d_evacMap.put(legEvss, newEvss);
        }
        return newList;
    }

    private DoorList fromLegacy(eltabex.legacy_2012_1.domain.evac.DoorList legacy, DoorList newList) {
        for (eltabex.legacy_2012_1.domain.IPyroObject legObj : legacy.getMembers()) {
            if (legObj instanceof Composite) {
                eltabex.legacy_2012_1.domain.evac.DoorList oldSubComp = (eltabex.legacy_2012_1.domain.evac.DoorList) legObj;
                DoorList newSubComp = new DoorList(oldSubComp.getName());
                newList.add(fromLegacy(oldSubComp, newSubComp));
                continue;
            }
            Door legDoor = (Door) legObj;
            eltabex.domain.evac.Door newDoor = new eltabex.domain.evac.Door(legDoor.getName());
            assert newDoor != null;
            newList.add(newDoor);
            d_evacMap.put(legDoor, newDoor);
        }
        return newList;
    }

    /**
     * Legacy control groups hold only ControlBridge leaves, since each leaf is cast to one. Each
     * becomes a new bridge, and the non-bridge controls feeding it are created through
     * addToConnectionsMap.
     */
    private ControlMgr fromLegacy(eltabex.legacy_2012_1.domain.controls.ControlMgr legacy, ControlMgr newMgr) {
        for (eltabex.legacy_2012_1.domain.IPyroObject legObj : legacy.getMembers()) {
            if (legObj instanceof Composite) {
                eltabex.legacy_2012_1.domain.controls.ControlMgr oldSubComp = (eltabex.legacy_2012_1.domain.controls.ControlMgr) legObj;
                ControlMgr newSubComp = new ControlMgr(oldSubComp.getName());
                newMgr.add(fromLegacy(oldSubComp, newSubComp));
                continue;
            }
            ControlBridge legCtrl = (ControlBridge) legObj;
            eltabex.domain.controls.ControlBridge convertedControl = fromLegacyControl(legCtrl);
            assert convertedControl != null;
            if (convertedControl != null) {
                newMgr.add(convertedControl);
            } else {
                addUnableToLoadWarn(legCtrl.getName(), Intl.intl("control"));
            }
        }
        return newMgr;
    }

    /**
     * The bridge keeps only its name and is not published. Its wiring is rebuilt by connectPins
     * from the maps filled here.
     */
    private eltabex.domain.controls.ControlBridge fromLegacyControl(ControlBridge legacy) {
        eltabex.domain.controls.ControlBridge bridge = new eltabex.domain.controls.ControlBridge(
                legacy.getName());
        addToConnectionsMap(bridge, legacy);
        return bridge;
    }

    /**
     * Copies RTI, initial temperature and activation temperature for each heat link model and
     * publishes it, so heat detectors can take it through their deferred d_link field.
     */
    private HeatLinkModelMgr fromLegacyHeatLinkMgr(eltabex.legacy_2012_1.domain.devices.detectors.HeatLinkModelMgr legacy,
            HeatLinkModelMgr newMgr) {
        for (eltabex.legacy_2012_1.domain.IPyroObject legObj : legacy.getMembers()) {
            if (legObj instanceof Composite) {
                eltabex.legacy_2012_1.domain.devices.detectors.HeatLinkModelMgr oldSubComp =
                        (eltabex.legacy_2012_1.domain.devices.detectors.HeatLinkModelMgr) legObj;
                HeatLinkModelMgr newSubComp = new HeatLinkModelMgr(oldSubComp.getName());
                newMgr.add(fromLegacyHeatLinkMgr(oldSubComp, newSubComp));
                continue;
            }
            HeatLinkModel model = (HeatLinkModel) legObj;

            eltabex.domain.devices.detectors.HeatLinkModel newModel = new eltabex.domain.devices.detectors.HeatLinkModel(
                    model.getName(), ConvertUtil.c(model.getRti()), ConvertUtil.c(model.getInitialTemp()),
                    ConvertUtil.c(model.getActivationTemp()));
            assert newModel != null;
            makeAvailableForDelayLoad(newModel, model);
            newMgr.add(newModel);
        }
        return newMgr;
    }

    /**
     * Rebuilds smoke link model groups; models that convert to null are left out with a warning.
     */
    private SmokeLinkModelMgr fromLegacySmokeLinkMgr(
            eltabex.legacy_2012_1.domain.devices.detectors.SmokeLinkModelMgr legacy, SmokeLinkModelMgr newMgr) {
        for (eltabex.legacy_2012_1.domain.IPyroObject legObj : legacy.getMembers()) {
            if (legObj instanceof Composite) {
                eltabex.legacy_2012_1.domain.devices.detectors.SmokeLinkModelMgr oldSubComp =
                        (eltabex.legacy_2012_1.domain.devices.detectors.SmokeLinkModelMgr) legObj;
                SmokeLinkModelMgr newSubComp = new SmokeLinkModelMgr(oldSubComp.getName());
                newMgr.add(fromLegacySmokeLinkMgr(oldSubComp, newSubComp));
                continue;
            }
            SmokeLinkModel legModel = (SmokeLinkModel) legObj;
            eltabex.domain.devices.detectors.SmokeLinkModel convertedModel = fromLegacySmokeLink(legModel);
            assert convertedModel != null;
            if (convertedModel != null) {
                newMgr.add(convertedModel);
            } else {
                addUnableToLoadWarn(legModel.getName(), Intl.intl("smoke link model"));
            }
        }
        return newMgr;
    }

    /**
     * Keeps the activation obscuration and the detection spec. The smoke species is deferred
     * through d_smokeSpecies. The model is published for smoke detectors.
     */
    private eltabex.domain.devices.detectors.SmokeLinkModel fromLegacySmokeLink(SmokeLinkModel legacy) {
        eltabex.domain.devices.detectors.SmokeLinkModel model = new eltabex.domain.devices.detectors.SmokeLinkModel(
                legacy.getName(), ConvertUtil.c(legacy.getActivationObscuration()), null,
                fromLegacySmokeLinkSpec(legacy.getSpec()));
        try {
            registerForDelayLoad(
                    model,
                    eltabex.domain.devices.detectors.SmokeLinkModel.class
                            .getDeclaredField("d_smokeSpecies"),
                    legacy.getSmokeSpecies());
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
        model.setFYI(legacy.getFYI());
        makeAvailableForDelayLoad(model,
                legacy);
        return model;
    }

    /**
     * Cleary models keep their four coefficients and Heskestad models their length; other kinds
     * give null.
     */
    private eltabex.domain.devices.detectors.SmokeLinkModel.ISpec fromLegacySmokeLinkSpec(SmokeLinkModel.ISpec legacy) {
        if (legacy instanceof SmokeLinkModel.Cleary) {
            SmokeLinkModel.Cleary spec = (SmokeLinkModel.Cleary) legacy;
            return new eltabex.domain.devices.detectors.SmokeLinkModel.Cleary(spec.d_cAlpha, spec.d_cBeta, spec.d_eAlpha,
                    spec.d_eBeta);
        } else if (legacy instanceof SmokeLinkModel.Heskestad) {
            return new eltabex.domain.devices.detectors.SmokeLinkModel.Heskestad(
                    ConvertUtil.c(((SmokeLinkModel.Heskestad) legacy).d_length));
        }
        return null;
    }

    /**
     * Converts sprinkler link models. A legacy model named 'Water Spray' first removes the
     * target's own model of that name, so the loaded one takes its place. Each model is published
     * for the sprinklers' deferred links.
     */
    private SprinklerLinkModelMgr fromLegacySprinklerLinkMgr(
            eltabex.legacy_2012_1.domain.devices.detectors.SprinklerLinkModelMgr legacy, SprinklerLinkModelMgr newMgr) {
        for (eltabex.legacy_2012_1.domain.IPyroObject legObj : legacy.getMembers()) {
            if (legObj instanceof Composite) {
                eltabex.legacy_2012_1.domain.devices.detectors.SprinklerLinkModelMgr oldSubComp =
                        (eltabex.legacy_2012_1.domain.devices.detectors.SprinklerLinkModelMgr) legObj;
                SprinklerLinkModelMgr newSubComp = new SprinklerLinkModelMgr(oldSubComp.getName());
                newMgr.add(fromLegacySprinklerLinkMgr(oldSubComp, newSubComp));
                continue;
            }
            SprinklerLinkModel model = (SprinklerLinkModel) legObj;

            // A loaded "Water Spray" model replaces the existing one of that name
            if ("Water Spray".equals(model.getName())) {
                // The break right after remove ends the iteration at once, and only the first
                // match is removed.
                Iterator<?> iterator = newMgr.flatten().iterator();
                while (iterator.hasNext()) {
                    eltabex.domain.devices.detectors.SprinklerLinkModel defModel =
                            (eltabex.domain.devices.detectors.SprinklerLinkModel) iterator.next();
                    if (defModel.getName().equals("Water Spray")) {
                        newMgr.remove(defModel);
                        break;
                    }
                }
            }
            eltabex.domain.devices.detectors.SprinklerLinkModel newModel = new eltabex.domain.devices.detectors.SprinklerLinkModel(
                    model.getName(), ConvertUtil.c(model.getRti()),
                    ConvertUtil.c(model.getInitialTemp()), ConvertUtil.c(model.getActivationTemp()),
                    ConvertUtil.c(model.getCFactor()));
            newModel.setFYI(model.getFYI());
            assert newModel != null;
            makeAvailableForDelayLoad(newModel, model);
            newMgr.add(newModel);
        }
        return newMgr;
    }

    /**
     * Flattens legacy spray models, so groups are not kept. Each is converted with its jets,
     * offset, flow rate and drops per second; the particle is deferred, and the model is published
     * for nozzles and sprinklers.
     */
    private SprayModelMgr fromLegacySprayMgr(eltabex.legacy_2012_1.domain.devices.sprayers.SprayModelMgr legacy, SprayModelMgr newMgr) {
        for (SprayModel model : legacy.flatten()) {
            List<eltabex.domain.devices.sprayers.SprayModel.Jet> newJets = new ArrayList<eltabex.domain.devices.sprayers.SprayModel.Jet>();
            for (SprayModel.Jet jet : model.getJets())
                newJets.add(new eltabex.domain.devices.sprayers.SprayModel.Jet(ConvertUtil.c(jet.d_velocity), ConvertUtil.c(jet.d_orificeDiam),
                        jet.d_flowFrac, ConvertUtil.c(jet.d_long1), ConvertUtil.c(jet.d_long2), ConvertUtil.c(jet.d_lat1),
                        ConvertUtil.c(jet.d_lat2)));

            // A legacy spray model built with null arguments supplies the default insertion
            // interval for the comparison.
            SprayModel defModel = new SprayModel(null, null);
            if (defModel.getDtInsert() == model.getDtInsert())
                d_warnings.addWarning(new Warning(Intl.intl("EltaBex no longer supports Insertion Interval for Spray Models."),
                        String.format(Intl.intl("Insertion Interval removed from Spray Model, %s."), model.getName())));
            eltabex.domain.devices.sprayers.SprayModel newModel = new eltabex.domain.devices.sprayers.SprayModel(model.getName(),
                    null, ConvertUtil.c(model.getSprayOffset()), fromLegacySprayFlow(model, model.getFlowRate()),
                    model.getDropsPerSecond(), newJets);
            try {
                registerForDelayLoad(
                        newModel,
                        eltabex.domain.devices.sprayers.SprayModel.class
                                .getDeclaredField("d_particle"),
                        model.getParticle());
            } catch (Throwable t) {
                throw new RuntimeException(t);
            }
            newModel.setFYI(model.getFYI());
            makeAvailableForDelayLoad(newModel, model);
            newMgr.add(newModel);
        }
        return newMgr;
    }

    /**
     * Explicit and pressurized rates carry over directly. A varying rate rebuilds its
     * pipe-pressure ramp. Inputs equal to the legacy default input map to the new default. Each
     * entry in pascal or bar is rewritten in atmospheres, with a warning. Pascal values keep their
     * number and change only the unit, e.g. 2.0 Pa becomes 2.0 atm. Bar values are converted, e.g.
     * 1.01325 bar gives 1.0 atm.
     */
    private eltabex.domain.devices.sprayers.SprayModel.FlowRate fromLegacySprayFlow(SprayModel legSprayModel, SprayModel.FlowRate legacy) {
        if (legacy instanceof SprayModel.ExplicitFlowRate) {
            SprayModel.ExplicitFlowRate rate = (SprayModel.ExplicitFlowRate) legacy;
            return new eltabex.domain.devices.sprayers.SprayModel.ExplicitFlowRate(ConvertUtil.c(rate.d_rate),
                    fromLegacyTimeFunc(rate.d_ramp));
        } else if (legacy instanceof SprayModel.PressurizedFlowRate) {
            SprayModel.PressurizedFlowRate rate = (SprayModel.PressurizedFlowRate) legacy;
            return new eltabex.domain.devices.sprayers.SprayModel.PressurizedFlowRate(ConvertUtil.c(rate.d_opPressure),
                    ConvertUtil.c(rate.d_kFactor), fromLegacyTimeFunc(rate.d_ramp));
        } else if (legacy instanceof SprayModel.VaryingFlowRate) {
            SprayModel.VaryingFlowRate rate = (SprayModel.VaryingFlowRate) legacy;
            IRampInput defInput;
            // Compared with equals against the legacy default input, so only that exact default is
            // replaced by the new default.
            if (rate.d_pressureRamp.getDefaultInput().equals(SprayModel.VaryingFlowRate.DEF_RAMP_INPUT))
                defInput = eltabex.domain.devices.sprayers.SprayModel.VaryingFlowRate.DEF_RAMP_INPUT;
            else
                defInput = fromLegacyRampInput(rate.d_pressureRamp.getDefaultInput());
            IRampInput input;
            if (rate.d_pressureRamp.getInput().equals(SprayModel.VaryingFlowRate.DEF_RAMP_INPUT))
                input = eltabex.domain.devices.sprayers.SprayModel.VaryingFlowRate.DEF_RAMP_INPUT;
            else
                input = fromLegacyRampInput(rate.d_pressureRamp.getInput());

            boolean convertedUnit = false;
            List<Ramp.Entry> newEntries = new ArrayList<Ramp.Entry>();
            for (eltabex.legacy_2012_1.domain.ramp.Ramp.Entry entry : rate.d_pressureRamp.getRecords()) {
                UnitDouble f;
                if (entry.f.getUnit().equals(SI.PASCAL)) {
                    f = new UnitDouble(entry.f.getValueNoUnit(), NonSI.ATMOSPHERE);
                    convertedUnit = true;
                } else if (entry.f.getUnit().equals(NonSI.BAR)) {
                    double fval = entry.f.getValue(NonSI.ATMOSPHERE);
                    f = new UnitDouble(fval, NonSI.ATMOSPHERE);
                    convertedUnit = true;
                } else {
                    f = ConvertUtil.c(entry.f);
                }
                newEntries.add(new Ramp.Entry(ConvertUtil.c(entry.t), f));
            }
            if (convertedUnit)
                d_warnings.addWarning(new Warning(String.format(Intl.intl("Spray Model, %s, contained incorrectly stored Pipe Pressure Ramp units."),
                        legSprayModel.getName()),
                        String.format(Intl.intl("Attempted to auto-correct. Verify values for %s are correct."), legSprayModel.getName())));
            return new eltabex.domain.devices.sprayers.SprayModel.VaryingFlowRate(new Ramp(newEntries, defInput, input,
                    12), ConvertUtil.c(rate.d_opPressure), ConvertUtil.c(rate.d_kFactor),
                    ConvertUtil.c(rate.d_rate), fromLegacyTimeFunc(rate.d_ramp));
        }
        return null;
    }

    /**
     * Rebuilds device groups, converting each device with fromLegacyDevc. A null result is left
     * out with a generic warning, added after any specific warning fromLegacyDevc has already
     * given.
     */
    private DeviceManager fromLegacyDevcMgr(eltabex.legacy_2012_1.domain.devices.DeviceManager legacy, DeviceManager newMgr, Serialized ser) {
        for (eltabex.legacy_2012_1.domain.IPyroObject legObj : legacy.getMembers()) {
            if (legObj instanceof Composite) {
                eltabex.legacy_2012_1.domain.devices.DeviceManager oldSubComp = (eltabex.legacy_2012_1.domain.devices.DeviceManager) legObj;
                DeviceManager newSubComp = new DeviceManager(oldSubComp.getName());
                newMgr.add(fromLegacyDevcMgr(oldSubComp, newSubComp, ser));
                continue;
            }
            eltabex.legacy_2012_1.domain.devices.IDevice legDevc = (eltabex.legacy_2012_1.domain.devices.IDevice) legObj;
            IDevice newDev = fromLegacyDevc(legDevc, ser);
            if (newDev != null) {
                newMgr.add(newDev);
            } else {
                addUnableToLoadWarn(legDevc.getName(), Intl.intl("device"));
            }
        }
        return newMgr;
    }

  /**
   * Converts one device by class. Detectors, nozzles and sprinklers defer their model references
   * through the delay-load map. Quantity-based devices yield null when the quantity cannot be
   * converted. Clocks map to the shared Clock instance, and cable-failure detectors are dropped
   * with a warning. Alarm info and trip flags are copied afterwards, then the result is recorded
   * for signal wiring and published. documents is read only in the sprinkler fallback.
   */
  private IDevice fromLegacyDevc(
          eltabex.legacy_2012_1.domain.devices.IDevice legacy,
          Serialized documents) {
    IDevice newDevice = null;
    if (legacy instanceof eltabex.legacy_2012_1.domain.devices.aspiration.Aspirator) {
      eltabex.legacy_2012_1.domain.devices.aspiration.Aspirator aspirator = (eltabex.legacy_2012_1.domain.devices.aspiration.Aspirator) legacy;

      newDevice = new eltabex.domain.devices.aspiration.Aspirator(
              aspirator.getName(),
              ConvertUtil.c(aspirator.getBypassFlowrate()),
              fromLegacyFreePoint(aspirator.getLocation()));

      for (eltabex.legacy_2012_1.domain.devices.aspiration.Aspirator.SamplerLine legLine : aspirator.getSamplerLines()) {
        ((eltabex.domain.devices.aspiration.Aspirator) newDevice)
                .setSamplerLine(fromLegacySampler(legLine));
      }

    } else if (legacy instanceof AspiratorSampler) {
      newDevice = new eltabex.domain.devices.aspiration.AspiratorSampler(
              legacy.getName(),
              fromLegacyFreePoint(((AspiratorSampler) legacy).getLocation()));

    } else if (legacy instanceof CableFailDetector) {
      d_warnings.addWarning(new Warning(
              Intl.intl("EltaBex no longer supports Cable Failure Detectors."),
              String.format(Intl.intl("Device %s removed. See FDS6 User's Guide section 15.3.8."),
                      legacy.getName())));
      // Returns before the wiring and publishing steps, so the legacy detector gets no
      // counterpart.
      return null;

    } else if (legacy instanceof HeatDetector) {
      HeatDetector detector = (HeatDetector) legacy;
      newDevice = new eltabex.domain.devices.detectors.HeatDetector(detector.getName(),
              null, //will get loaded later
              fromLegacyFreePoint(detector.getLocation()));
      try {
        // d_link must match the field name in the new HeatDetector. Heat link models are published
        // before devices, and the deferred path resolves them when the loaders run.
        registerForDelayLoad(newDevice,
                eltabex.domain.devices.detectors.HeatDetector.class
                        .getDeclaredField("d_link"),
                detector.getModel());
      } catch (Throwable t) {
        throw new RuntimeException(t);
      }
    } else if (legacy instanceof SmokeDetector) {
      SmokeDetector detector = (SmokeDetector) legacy;
      newDevice =  new eltabex.domain.devices.detectors.SmokeDetector(detector.getName(),
              null, //will get loaded later
              fromLegacyFreePoint(detector.getLocation()));
      try {
        registerForDelayLoad(newDevice,
                eltabex.domain.devices.detectors.SmokeDetector.class
                        .getDeclaredField("d_model"),
                detector.getModel());
      } catch (Throwable t) {
        throw new RuntimeException(t);
      }
    } else if (legacy instanceof SprinklerLink) {
      SprinklerLink detector = (SprinklerLink) legacy;
      newDevice = new eltabex.domain.devices.detectors.SprinklerLink(detector.getName(),
              null, //will get loaded later
              fromLegacyFreePoint(detector.getLocation()));
      try {
        registerForDelayLoad(newDevice,
                eltabex.domain.devices.detectors.SprinklerLink.class
                        .getDeclaredField("d_linkDesc"),
                detector.getModel());
      } catch (Throwable t) {
        throw new RuntimeException(t);
      }
    } else if (legacy instanceof Timer) {
      Timer timer = (Timer) legacy;
      newDevice = new eltabex.domain.devices.detectors.Timer(timer.getName(),
              ConvertUtil.c(timer.getAlarmInfo().setpoint), TripFlags.initiallyOn(timer.getAlarmInfo().tripFlags));
    } else if (legacy instanceof HvacDevice) {
      HvacDevice dev = (HvacDevice) legacy;
      // HVAC devices of any other subclass, or with an unconvertible quantity, leave newDevice
      // null.
      if (legacy instanceof HvacDevice.DuctDevice) {
        IQuantity q = fromLegacyIQuant(dev.getQuantity());
        if (q != null) {
          newDevice = new DuctDevice(dev.getName(), q);
        }
      } else if (legacy instanceof HvacDevice.NodeDevice) {
        IQuantity q = fromLegacyIQuant(dev.getQuantity());
        if (q != null) {
          newDevice = new NodeDevice(dev.getName(), q);
        }
      }
    } else if (legacy instanceof AABoxMeasurer) {
      AABoxMeasurer meas = (AABoxMeasurer) legacy;
      IQuantity q = fromLegacyIQuant(meas.getQuantity());
      if (q != null) {
        newDevice = new eltabex.domain.devices.measurers.AABoxMeasurer(meas.getName(),
                q, ConvertUtil.c(meas.getBox()));
      }
    } else if (legacy instanceof FlowMeasurer) {
      FlowMeasurer meas = (FlowMeasurer) legacy;
      IQuantity q = fromLegacyIQuant(meas.getQuantity());
      if (q != null) {
        newDevice = new eltabex.domain.devices.measurers.FlowMeasurer(meas.getName(),
                q, (AARectangle) fromLegacyNode(meas.getRect()).flatten().getLocalGeom(),
                meas.getFlowDir());
      }
    } else if (legacy instanceof GaugeHeatFluxMeasurer) {
      GaugeHeatFluxMeasurer meas = (GaugeHeatFluxMeasurer) legacy;
      newDevice = new eltabex.domain.devices.measurers.GaugeHeatFluxMeasurer(
              meas.getName(),
              ConvertUtil.c(meas.getGaugeTemperature()),
              fromLegacyAttachPoint(meas.getAttachedLocation()));
    } else if (legacy instanceof InnerTempMeasurer) {
      InnerTempMeasurer meas = (InnerTempMeasurer) legacy;
      newDevice = new eltabex.domain.devices.measurers.InnerTempMeasurer(
              meas.getName(),
              ConvertUtil.c(meas.getDepth()),
              fromLegacyAttachPoint(meas.getAttachedLocation()));
    } else if (legacy instanceof LayerMeasurer) {
      LayerMeasurer measurer = (LayerMeasurer) legacy;
      newDevice = new eltabex.domain.devices.measurers.LayerMeasurer(
              measurer.getName(),
              measurer.getHeightInfo().isEnabled(),
              measurer.getUpperTempInfo().isEnabled(),
              measurer.getLowerTempInfo().isEnabled(),
              ConvertUtil.c(measurer.getBeam()));

      // Per-measurement alarm settings are copied by index, so the new measurer is expected to
      // have at least as many measurements as the legacy one.
      for (int i = 0; i < measurer.getNumMeasurements(); i++) {
        AlarmInfo legInfo
                = ((LayerMeasurer) legacy).getMsrInfo(i).getAlarmInfo();

        if (legInfo != null) {
          ((eltabex.domain.devices.measurers.LayerMeasurer) newDevice)
                  .getMsrInfo(i)
                  .setAlarmInfo(fromLegacyAlarm(legInfo));
        }
      }
    } else if (legacy instanceof PathObscurationMeasurer) {
      PathObscurationMeasurer meas = (PathObscurationMeasurer) legacy;
      newDevice = new eltabex.domain.devices.measurers.PathObscurationMeasurer(
              meas.getName(), ConvertUtil.c(meas.getBeam()));
    } else if (legacy instanceof PressureCoeffMeasurer) {
      PressureCoeffMeasurer meas = (PressureCoeffMeasurer) legacy;
      newDevice = new eltabex.domain.devices.measurers.PressureCoeffMeasurer(
              meas.getName(),
              ConvertUtil.c(meas.getCharacteristicVel()),
              fromLegacyAttachPoint(meas.getAttachedLocation()));
    } else if (legacy instanceof SolidDensityMeasurer) {
      SolidDensityMeasurer meas = (SolidDensityMeasurer) legacy;
      IQuantity q = fromLegacyIQuant(meas.getQuantity());
      if (q != null) {
        newDevice = new eltabex.domain.devices.measurers.SolidDensityMeasurer(
                meas.getName(),
                (ObjectQuantity) q,
                fromLegacyAttachPoint(meas.getAttachedLocation()));
      }
    } else if (legacy instanceof SolidPointMeasurer) {
      SolidPointMeasurer meas = (SolidPointMeasurer) legacy;
      IQuantity q = fromLegacyIQuant(meas.getQuantity());
      if (q != null) {
        newDevice = new eltabex.domain.devices.measurers.SolidPointMeasurer(
                meas.getName(),
                q,
                fromLegacyAttachPoint(meas.getAttachedLocation()));
      }
    } else if (legacy instanceof Thermocouple) {
      Thermocouple meas = (Thermocouple) legacy;
      newDevice = new eltabex.domain.devices.measurers.Thermocouple(
              meas.getName(),
              ConvertUtil.c(meas.getBeadDiameter()),
              meas.getEmissivity(),
              ConvertUtil.c(meas.getBeadDensity()),
              ConvertUtil.c(meas.getBeadSpecHeat()),
              fromLegacyFreePoint(meas.getLocation()));
    } else if (legacy instanceof Clock) {
      newDevice = eltabex.domain.devices.measurers.Clock.INSTANCE;
    } else if (legacy instanceof GasPointMeasurer) {
      GasPointMeasurer meas = (GasPointMeasurer) legacy;
      IQuantity q = fromLegacyIQuant(meas.getQuantity());
      if (q != null) {
        newDevice = new eltabex.domain.devices.measurers.GasPointMeasurer(
                meas.getName(),
                q,
                fromLegacyFreePoint(meas.getLocation()));
      } else {
        // A gas point device whose quantity cannot be converted is reported as referring to the
        // FDS5 'Other' species and is left out.
        d_warnings.addWarning(new Warning(
                Intl.intl("FDS5 Extra Species, Other, cannot be converted."),
                String.format(Intl.intl("Gas-phase Device %s removed from model."),
                        meas.getName())));
      }
    } else if (legacy instanceof KillDevice) {
      newDevice = new eltabex.domain.devices.simctrl.KillDevice(legacy.getName());
    } else if (legacy instanceof RestartFileDevc) {
      newDevice = new eltabex.domain.devices.simctrl.RestartFileDevc(legacy.getName());
    } else if (legacy instanceof DryPipe) {
      DryPipe pipe = (DryPipe) legacy;
      newDevice = new eltabex.domain.devices.sprayers.DryPipe(
              pipe.getName(), ConvertUtil.c(pipe.getDelay()));
    } else if (legacy instanceof Nozzle) {
      Nozzle nozzle = (Nozzle) legacy;
      newDevice = new eltabex.domain.devices.sprayers.Nozzle(
              nozzle.getName(),
              null, //will get loaded later
              fromLegacyFreePoint(nozzle.getLocation()));
      try {
        // d_sprayDescription is declared on Nozzle's superclass, hence getSuperclass(); the same
        // applies to sprinklers below.
        registerForDelayLoad(newDevice,
                eltabex.domain.devices.sprayers.Nozzle.class
                        .getSuperclass()
                        .getDeclaredField("d_sprayDescription"),
                nozzle.getSprayModel());
      } catch (Throwable t) {
        throw new RuntimeException(t);
      }
    } else if (legacy instanceof Sprinkler) {
      Sprinkler legSprinkler = (Sprinkler) legacy;

      // fromLegacySprinklerLink returns null for a quantity model whose quantity cannot be
      // converted, or for an unknown model kind. The sprinkler then falls back to a traditional
      // model on the link model named 'Default'.
      eltabex.domain.devices.sprayers.Sprinkler.LinkModel newLinkModel =
              fromLegacySprinklerLink(legSprinkler.getLinkModel());

      if (newLinkModel == null) {
        d_warnings.addWarning(new Warning(
                Intl.intl("FDS5 Extra Species, Other, cannot be converted."),
                String.format(Intl.intl("Sprinkler %s activation set to the default Sprinkler Link Model."),
                        legSprinkler.getName())));

        // If no 'Default' link model is found, a new one named 'Legacy Default' is created and
        // added to the model.
        eltabex.domain.devices.detectors.SprinklerLinkModel defLink
                = documents.sprkLinkModels.find(
                        "Default",
                        eltabex.domain.devices.detectors.SprinklerLinkModel.class,
                        true);

        //If the model doesn't contain a default link model, create it...
        if (defLink == null) {
          defLink = new eltabex.domain.devices.detectors.SprinklerLinkModel(
                  Intl.intl("Legacy Default"));
          documents.sprkLinkModels.add(defLink);
        }

        newLinkModel = new eltabex.domain.devices.sprayers.Sprinkler.TraditionalModel(
                defLink, false, true);
      }

      newDevice = new eltabex.domain.devices.sprayers.Sprinkler(
              legSprinkler.getName(),
              null, //to be delay loaded
              newLinkModel,
              fromLegacyFreePoint(legSprinkler.getLocation()));

      try {
        // Both the dry pipe and the spray model are deferred. A sprinkler without a dry pipe
        // resolves through the null ref to null.
        registerForDelayLoad(newDevice,
                eltabex.domain.devices.sprayers.Sprinkler.class
                        .getDeclaredField("d_dryPipe"),
                legSprinkler.getDryPipe());
      } catch (Throwable t) {
        throw new RuntimeException(t);
      }

      try {
        registerForDelayLoad(newDevice,
                eltabex.domain.devices.sprayers.Sprinkler.class
                        .getSuperclass()
                        .getDeclaredField("d_sprayDescription"),
                legSprinkler.getSprayModel());
      } catch (Throwable t) {
        throw new RuntimeException(t);
      }
    }

    // The legacy device is cast to the matching legacy type, so measuring and point-detector
    // classes on both sides must line up.
    if (newDevice instanceof AMeasuringDevc) {
      AlarmInfo oldAlarm
              = ((eltabex.legacy_2012_1.domain.devices.measurers.AMeasuringDevc) legacy)
              .getMsrInfo()
              .getAlarmInfo();

      if (oldAlarm != null) {
        ((AMeasuringDevc) newDevice).getMsrInfo().setAlarmInfo(
                fromLegacyAlarm(oldAlarm));
      }
    }

    if (newDevice instanceof APointDetector) {
      ((APointDetector) newDevice).setTripFlags(
              ((eltabex.legacy_2012_1.domain.devices.detectors.APointDetector) legacy)
                      .getTripFlags());
    }
    // Both steps run even when newDevice is null. References to that legacy device then resolve to
    // null.
    addToConnectionsMap(newDevice, legacy);
    makeAvailableForDelayLoad(newDevice, legacy);
    return newDevice;
  }

  /**
   * Builds the line around a placeholder sampler with null name and location, and defers d_sampler
   * so the real sampler device replaces it. The flow rate and delay are converted.
   */
  private eltabex.domain.devices.aspiration.Aspirator.SamplerLine fromLegacySampler(
          eltabex.legacy_2012_1.domain.devices.aspiration.Aspirator.SamplerLine legacy) {
    eltabex.domain.devices.aspiration.Aspirator.SamplerLine newLine
            = new eltabex.domain.devices.aspiration.Aspirator.SamplerLine(
            new eltabex.domain.devices.aspiration.AspiratorSampler(null, null), //delay loaded
            ConvertUtil.c(legacy.d_flowrate),
            ConvertUtil.c(legacy.d_delay));
    try {
      registerForDelayLoad(newLine,
              eltabex.domain.devices.aspiration.Aspirator.SamplerLine.class
                      .getDeclaredField("d_sampler"),
              legacy.d_sampler);
    } catch (Throwable t) {
      throw new RuntimeException(t);
    }
    return newLine;
  }

  /**
   * The setpoint is converted and the trip flags are passed through as they are.
   */
  private eltabex.domain.devices.AlarmInfo fromLegacyAlarm(AlarmInfo legacy) {
    return new eltabex.domain.devices.AlarmInfo(
            ConvertUtil.c(legacy.setpoint), legacy.tripFlags);
  }

  /**
   * Traditional models keep their initial state and latch, with the link deferred. Quantity models
   * need a quantity that converts, or they give null; other kinds give null too.
   */
  private eltabex.domain.devices.sprayers.Sprinkler.LinkModel fromLegacySprinklerLink(
          Sprinkler.LinkModel legacy) {
    if (legacy instanceof Sprinkler.TraditionalModel) {
      Sprinkler.TraditionalModel legacyModel = (Sprinkler.TraditionalModel) legacy;
      eltabex.domain.devices.sprayers.Sprinkler.TraditionalModel newModel =
              new eltabex.domain.devices.sprayers.Sprinkler.TraditionalModel(
                      null, //will get delay loaded
                      legacyModel.d_initState,
                      legacyModel.d_latch);
      try {
        registerForDelayLoad(newModel,
                eltabex.domain.devices.sprayers.Sprinkler.TraditionalModel
                        .class.getDeclaredField("d_link"),
                legacyModel.d_link);
      } catch (Throwable t) {
        throw new RuntimeException(t);
      }
      return newModel;
    } else if (legacy instanceof Sprinkler.QuantityModel) {
      Sprinkler.QuantityModel legacyModel = (Sprinkler.QuantityModel) legacy;
      IQuantity q = fromLegacyIQuant(legacyModel.d_quantity);
      if (q != null) {
        eltabex.domain.devices.sprayers.Sprinkler.QuantityModel newModel
                = new eltabex.domain.devices.sprayers.Sprinkler.QuantityModel(
                fromLegacyIQuant(legacyModel.d_quantity),
                ConvertUtil.c(legacyModel.d_setPoint),
                legacyModel.d_initState,
                legacyModel.d_latch);
        return newModel;
      }
    }
    return null;
  }

  /**
   * The legacy location converts itself using the shared dictionary.
   */
  private AttachedPointLoc fromLegacyAttachPoint(
          eltabex.legacy_2012_1.domain.geom.AttachedPointLoc legacy) {
    return legacy.fromLegacy(d_dictionary);
  }

  /**
   * The legacy location converts itself using the shared dictionary.
   */
  private FreePointLoc fromLegacyFreePoint(
          eltabex.legacy_2012_1.domain.geom.FreePointLoc legacy) {
    return legacy.fromLegacy(d_dictionary);
  }

  /**
   * Builds a new Boundaries from the quantities that convert, silently dropping the rest. Gauge
   * temperature, characteristic velocity and velocity sign are copied. The passed-in object is
   * replaced; the new one is published and returned for fromLegacy to store.
   */
  private Boundaries fromLegacyBound(eltabex.legacy_2012_1.domain.output.Boundaries legacy, Boundaries newBounds) {

    List<IQuantity> newQuantities = new ArrayList<>();
    for (eltabex.legacy_2012_1.domain.quantity.IQuantity oldQuantity
            : legacy.getQuantities()) {
      IQuantity q = fromLegacyIQuant(oldQuantity);
      if (q != null) {
        newQuantities.add(
                fromLegacyIQuant(oldQuantity));
      }
    }
    IQuantity[] newQuantArray = newQuantities.toArray(
            new IQuantity[newQuantities.size()]);
    newBounds = new Boundaries(newQuantArray);

    newBounds.setGaugeTemperature(ConvertUtil.c(
            legacy.getGaugeTemperature()));
    newBounds.setPressCoeffCharVel(ConvertUtil.c(
            legacy.getPressCoeffCharVel()));
    newBounds.setVelocitySign(fromLegacyVeloSign(
            legacy.getVelocitySign()));
    makeAvailableForDelayLoad(newBounds, legacy);
    return newBounds;
  }

  /**
   * Rebuilds isosurface groups; an isosurface whose quantity cannot be converted is left out
   * without a warning.
   */
  private IsosurfaceMgr fromLegacyIsoMgr(
          eltabex.legacy_2012_1.domain.output.IsosurfaceMgr legacy, IsosurfaceMgr newMgr) {
    for (eltabex.legacy_2012_1.domain.IPyroObject legObj : legacy.getMembers()) {
      if (legObj instanceof Composite) {
        eltabex.legacy_2012_1.domain.output.IsosurfaceMgr oldSubComp = (eltabex.legacy_2012_1.domain.output.IsosurfaceMgr) legObj;
        IsosurfaceMgr newSubComp = new IsosurfaceMgr(oldSubComp.getName());
        newMgr.add(fromLegacyIsoMgr(oldSubComp, newSubComp));
      } else {
        Isosurface iso = fromLegacyIsosurf((eltabex.legacy_2012_1.domain.output.Isosurface) legObj);
        assert(iso != null);
        if (iso != null) {
          newMgr.add(fromLegacyIsosurf(
                  (eltabex.legacy_2012_1.domain.output.Isosurface) legObj));
        }
      }
    }
    return newMgr;
  }

  /**
   * Null when the quantity has no equivalent; otherwise contours and velocity sign carry over.
   */
  private eltabex.domain.output.Isosurface fromLegacyIsosurf(
          eltabex.legacy_2012_1.domain.output.Isosurface legacy) {
    IQuantity q = fromLegacyIQuant(legacy.getQuantity());
    if (q == null) {
      return null;
    }
    eltabex.domain.output.Isosurface surf = new eltabex.domain.output.Isosurface(
            fromLegacyIQuant(legacy.getQuantity()),
            ConvertUtil.c(legacy.getContours()));
    surf.setVelocitySign(fromLegacyVeloSign(legacy.getVelocitySign()));
    return surf;
  }

  /**
   * Adds the species to the top-level list unless contains already finds it. This is used for
   * mixture-fraction species that were published but never listed.
   */
  private void addPredefSpecToDomain(eltabex.domain.ExSpec spec) {
    if (!d_specList.contains(spec)) {
      d_specList.add(spec);
    }
  }

	/**
	 * Converts a legacy quantity; only static quantities are handled. The type is mapped with
	 * fromLegacyQuant. For object quantities, each referenced legacy object is replaced by its new
	 * counterpart, skipping the OTHER mixture fraction and listing predefined mixture-fraction
	 * species in the model. If at least one object is found, the quantity is created on those
	 * objects. Otherwise a type with no required types is created bare, and anything else yields
	 * null.
	 */
	private IQuantity fromLegacyIQuant(eltabex.legacy_2012_1.domain.quantity.IQuantity legacy)
	{
		if(legacy instanceof StaticQuantity)
		{
			Quantity type = legacy.get();
			eltabex.domain.quantity.Quantity newType = fromLegacyQuant(type);
			List<IPyroObject> newObjs = new ArrayList<IPyroObject>();

			if(legacy instanceof eltabex.legacy_2012_1.domain.quantity.ObjectQuantity)
			{
				eltabex.legacy_2012_1.domain.quantity.ObjectQuantity legQuant = (eltabex.legacy_2012_1.domain.quantity.ObjectQuantity)legacy;
				for(eltabex.legacy_2012_1.domain.IPyroObject old : legQuant.objects)
				{
					if(old instanceof ExSpec && old.isMixFracOnly())
					{ // Is an exported mixture fraction, so there are some special parameters handling this
						// OTHER has no counterpart and is simply left out of the object list.
						if(old.equals(eltabex.legacy_2012_1.domain.ExSpecList.MixFrac.OTHER.spec)) {
							continue;
						}
						
						// This might be one of the predefined Mix Frac, which we MIGHT not have loaded.
						addPredefSpecToDomain((eltabex.domain.ExSpec)d_delayLoadMap.get(old).get());
					}
					
					// First we check the delay-load map.
					DelayedRef dRef = d_delayLoadMap.get(old);
					// Published objects are used directly. A predefined legacy species with no
					// published copy falls back to the same-named species in d_specList.
					if(dRef != null) {
						newObjs.add((IPyroObject)d_delayLoadMap.get(old).get());
					}
					else if(old instanceof ExSpec) {
						ExSpec legSpec = (ExSpec)old;
						if(legSpec.isPredefined() && d_specList.get(legSpec.getName()) != null) {
							newObjs.add(d_specList.get(legSpec.getName()));
						}
					}
				}
				// Example: a mass-fraction quantity on two species gives a quantity over both new
				// species. If neither resolves, the bare-type branch below is tried, and a type
				// whose requiredTypes is non-empty yields null.
				if(!newObjs.isEmpty()) {
					return newType.create(newObjs);
				}
			}
			// newType is null for unmapped types such as MASS_LOSS, which then return null.
			if(newType != null && newType.requiredTypes.length == 0) {
				return newType.create();
			}
		}
		return null;
	}

	/**
	 * Maps each legacy quantity constant to the new constant of the same name through equality
	 * tests. MASS_LOSS has no counterpart and returns null with a warning. Any constant not listed
	 * returns null without one.
	 */
	private eltabex.domain.quantity.Quantity fromLegacyQuant(Quantity legacy)
	{
		if(legacy.equals(Quantity.ABSORPTION_COEFFICIENT))
			return eltabex.domain.quantity.Quantity.ABSORPTION_COEFFICIENT;
		if(legacy.equals(Quantity.ASPIRATION))
			return eltabex.domain.quantity.Quantity.ASPIRATION;
		if(legacy.equals(Quantity.AVERAGE_SPECIFIC_HEAT))
			return eltabex.domain.quantity.Quantity.AVERAGE_SPECIFIC_HEAT;
		if(legacy.equals(Quantity.CABLE_TEMPERATURE))
			return eltabex.domain.quantity.Quantity.CABLE_TEMPERATURE;
		if(legacy.equals(Quantity.CONDUCTIVITY))
			return eltabex.domain.quantity.Quantity.CONDUCTIVITY;
		if(legacy.equals(Quantity.DENSITY))
			return eltabex.domain.quantity.Quantity.DENSITY;
		if(legacy.equals(Quantity.DIVERGENCE))
			return eltabex.domain.quantity.Quantity.DIVERGENCE;
		if(legacy.equals(Quantity.ENTHALPY))
			return eltabex.domain.quantity.Quantity.ENTHALPY;
		if(legacy.equals(Quantity.EXTINCTION_COEFFICIENT))
			return eltabex.domain.quantity.Quantity.EXTINCTION_COEFFICIENT;
		if(legacy.equals(Quantity.FED))
			return eltabex.domain.quantity.Quantity.FED;
		if(legacy.equals(Quantity.H))
			return eltabex.domain.quantity.Quantity.H;
		if(legacy.equals(Quantity.HRRPUV))
			return eltabex.domain.quantity.Quantity.HRRPUV;
		if(legacy.equals(Quantity.MIXTURE_FRACTION))
			return eltabex.domain.quantity.Quantity.MIXTURE_FRACTION;
		if(legacy.equals(Quantity.OPTICAL_DENSITY))
			return eltabex.domain.quantity.Quantity.OPTICAL_DENSITY;
		if(legacy.equals(Quantity.PRESSURE))
			return eltabex.domain.quantity.Quantity.PRESSURE;
		if(legacy.equals(Quantity.RADIATIVE_HEAT_FLUX_GAS))
			return eltabex.domain.quantity.Quantity.RADIATIVE_HEAT_FLUX_GAS;
		if(legacy.equals(Quantity.RELATIVE_HUMIDITY))
			return eltabex.domain.quantity.Quantity.RELATIVE_HUMIDITY;
		if(legacy.equals(Quantity.SPECIFIC_ENTHALPY))
			return eltabex.domain.quantity.Quantity.SPECIFIC_ENTHALPY;
		if(legacy.equals(Quantity.SPECIFIC_HEAT))
			return eltabex.domain.quantity.Quantity.SPECIFIC_HEAT;
		if(legacy.equals(Quantity.TEMPERATURE))
			return eltabex.domain.quantity.Quantity.TEMPERATURE;
		if(legacy.equals(Quantity.THERMOCOUPLE))
			return eltabex.domain.quantity.Quantity.THERMOCOUPLE;
		if(legacy.equals(Quantity.U_VELOCITY))
			return eltabex.domain.quantity.Quantity.U_VELOCITY;
		if(legacy.equals(Quantity.V_VELOCITY))
			return eltabex.domain.quantity.Quantity.V_VELOCITY;
		if(legacy.equals(Quantity.W_VELOCITY))
			return eltabex.domain.quantity.Quantity.W_VELOCITY;
		if(legacy.equals(Quantity.VELOCITY))
			return eltabex.domain.quantity.Quantity.VELOCITY;
		if(legacy.equals(Quantity.VISCOSITY))
			return eltabex.domain.quantity.Quantity.VISCOSITY;
		if(legacy.equals(Quantity.VISIBILITY))
			return eltabex.domain.quantity.Quantity.VISIBILITY;

	    if(legacy.equals(Quantity.ADIABATIC_SURFACE_TEMPERATURE))
			return eltabex.domain.quantity.Quantity.ADIABATIC_SURFACE_TEMPERATURE;
	    if(legacy.equals(Quantity.BACK_WALL_TEMPERATURE))
			return eltabex.domain.quantity.Quantity.BACK_WALL_TEMPERATURE;
	    if(legacy.equals(Quantity.BURNING_RATE))
			return eltabex.domain.quantity.Quantity.BURNING_RATE;
	    if(legacy.equals(Quantity.CONVECTIVE_FLUX))
			return eltabex.domain.quantity.Quantity.CONVECTIVE_FLUX;
	    if(legacy.equals(Quantity.GAS_TEMPERATURE))
			return eltabex.domain.quantity.Quantity.GAS_TEMPERATURE;
	    if(legacy.equals(Quantity.GAUGE_HEAT_FLUX))
			return eltabex.domain.quantity.Quantity.GAUGE_HEAT_FLUX;
	    if(legacy.equals(Quantity.HEAT_FLUX))
			return eltabex.domain.quantity.Quantity.HEAT_FLUX;
	    if(legacy.equals(Quantity.HEAT_TRANSFER_COEFFICIENT))
			return eltabex.domain.quantity.Quantity.HEAT_TRANSFER_COEFFICIENT;
	    if(legacy.equals(Quantity.INCIDENT_HEAT_FLUX))
			return eltabex.domain.quantity.Quantity.INCIDENT_HEAT_FLUX;
	    if(legacy.equals(Quantity.INSIDE_WALL_TEMPERATURE))
			return eltabex.domain.quantity.Quantity.INSIDE_WALL_TEMPERATURE;
	    // Warns once per occurrence, so several devices or outputs using MASS_LOSS each add a
	    // warning.
	    if(legacy.equals(Quantity.MASS_LOSS))
	    {
			d_warnings.addWarning(new Warning(Intl.intl("The quantity MASS_LOSS no longer exists."), Intl.intl("Quantity removed from record.")));
	    	return null;
	    }
	    if(legacy.equals(Quantity.NORMAL_VELOCITY))
			return eltabex.domain.quantity.Quantity.NORMAL_VELOCITY;
	    if(legacy.equals(Quantity.PRESSURE_COEFFICIENT))
			return eltabex.domain.quantity.Quantity.PRESSURE_COEFFICIENT;
	    if(legacy.equals(Quantity.RADIATIVE_FLUX))
			return eltabex.domain.quantity.Quantity.RADIATIVE_FLUX;
	    if(legacy.equals(Quantity.RADIOMETER))
			return eltabex.domain.quantity.Quantity.RADIOMETER;
	    if(legacy.equals(Quantity.SURFACE_DENSITY))
			return eltabex.domain.quantity.Quantity.SURFACE_DENSITY;
	    if(legacy.equals(Quantity.WALL_TEMPERATURE))
			return eltabex.domain.quantity.Quantity.WALL_TEMPERATURE;
	    if(legacy.equals(Quantity.WALL_THICKNESS))
			return eltabex.domain.quantity.Quantity.WALL_THICKNESS;

	    if(legacy.equals(Quantity.HEAT_FLOW))
			return eltabex.domain.quantity.Quantity.HEAT_FLOW;
	    if(legacy.equals(Quantity.HRR))
			return eltabex.domain.quantity.Quantity.HRR;
	    if(legacy.equals(Quantity.MASS_FLOW))
			return eltabex.domain.quantity.Quantity.MASS_FLOW;
	    if(legacy.equals(Quantity.VOLUME_FLOW))
			return eltabex.domain.quantity.Quantity.VOLUME_FLOW;

	    if(legacy.equals(Quantity.LAYER_HEIGHT))
			return eltabex.domain.quantity.Quantity.LAYER_HEIGHT;
	    if(legacy.equals(Quantity.LOWER_TEMPERATURE))
			return eltabex.domain.quantity.Quantity.LOWER_TEMPERATURE;
	    if(legacy.equals(Quantity.PATH_OBSCURATION))
			return eltabex.domain.quantity.Quantity.PATH_OBSCURATION;
	    if(legacy.equals(Quantity.UPPER_TEMPERATURE))
			return eltabex.domain.quantity.Quantity.UPPER_TEMPERATURE;

	    if(legacy.equals(Quantity.ACTUATED_SPRINKLERS))
			return eltabex.domain.quantity.Quantity.ACTUATED_SPRINKLERS;
	    if(legacy.equals(Quantity.CPU_TIME))
			return eltabex.domain.quantity.Quantity.CPU_TIME;
	    if(legacy.equals(Quantity.ITERATION))
			return eltabex.domain.quantity.Quantity.ITERATION;
	    if(legacy.equals(Quantity.OPEN_NOZZLES))
			return eltabex.domain.quantity.Quantity.OPEN_NOZZLES;
	    if(legacy.equals(Quantity.PRESSURE_ZONE))
			return eltabex.domain.quantity.Quantity.PRESSURE_ZONE;
	    if(legacy.equals(Quantity.TIME))
			return eltabex.domain.quantity.Quantity.TIME;
	    if(legacy.equals(Quantity.TIME_STEP))
			return eltabex.domain.quantity.Quantity.TIME_STEP;
	    if(legacy.equals(Quantity.TURBULENCE_RESOLUTION))
			return eltabex.domain.quantity.Quantity.TURBULENCE_RESOLUTION;
	    if(legacy.equals(Quantity.WALL_CLOCK_TIME))
			return eltabex.domain.quantity.Quantity.WALL_CLOCK_TIME;
	    if(legacy.equals(Quantity.SPEC_MASS_FRACTION))
			return eltabex.domain.quantity.Quantity.SPEC_MASS_FRACTION;
	    if(legacy.equals(Quantity.SPEC_VOLUME_FRACTION))
			return eltabex.domain.quantity.Quantity.SPEC_VOLUME_FRACTION;
	    if(legacy.equals(Quantity.SPEC_MASS_FLUX_X))
			return eltabex.domain.quantity.Quantity.SPEC_MASS_FLUX_X;
	    if(legacy.equals(Quantity.SPEC_MASS_FLUX_Y))
			return eltabex.domain.quantity.Quantity.SPEC_MASS_FLUX_Y;
	    if(legacy.equals(Quantity.SPEC_MASS_FLUX_Z))
			return eltabex.domain.quantity.Quantity.SPEC_MASS_FLUX_Z;
	    if(legacy.equals(Quantity.SPEC_MASS_FLUX))
			return eltabex.domain.quantity.Quantity.SPEC_MASS_FLUX;
	    if(legacy.equals(Quantity.SPEC_DENSITY))
	    	return eltabex.domain.quantity.Quantity.SPEC_DENSITY;
	    if(legacy.equals(Quantity.SPEC_VISIBILITY))
	    	return eltabex.domain.quantity.Quantity.SPEC_VISIBILITY;
	    if(legacy.equals(Quantity.SPEC_OPTICAL_DENSITY))
	    	return eltabex.domain.quantity.Quantity.SPEC_OPTICAL_DENSITY;

	    if(legacy.equals(Quantity.MATL_DENSITY))
			return eltabex.domain.quantity.Quantity.MATL_DENSITY;
	    if(legacy.equals(Quantity.MATL_SOLID_DENSITY))
			return eltabex.domain.quantity.Quantity.MATL_SOLID_DENSITY;

	    if(legacy.equals(Quantity.PART_ACMPUA))
			return eltabex.domain.quantity.Quantity.PART_ACMPUA;
	    if(legacy.equals(Quantity.PART_CPUA))
			return eltabex.domain.quantity.Quantity.PART_CPUA;
	    if(legacy.equals(Quantity.PART_MASS_FLUX_X))
			return eltabex.domain.quantity.Quantity.PART_MASS_FLUX_X;
	    if(legacy.equals(Quantity.PART_MASS_FLUX_Y))
			return eltabex.domain.quantity.Quantity.PART_MASS_FLUX_Y;
	    if(legacy.equals(Quantity.PART_MASS_FLUX_Z))
			return eltabex.domain.quantity.Quantity.PART_MASS_FLUX_Z;
	    if(legacy.equals(Quantity.PART_MPUA))
			return eltabex.domain.quantity.Quantity.PART_MPUA;
	    if(legacy.equals(Quantity.PART_MPUV))
			return eltabex.domain.quantity.Quantity.PART_MPUV;

	    if(legacy.equals(Quantity.HVAC_AIRCOIL_HEAT_EXCHANGE))
			return eltabex.domain.quantity.Quantity.HVAC_AIRCOIL_HEAT_EXCHANGE;
	    if(legacy.equals(Quantity.HVAC_DUCT_DENSITY))
			return eltabex.domain.quantity.Quantity.HVAC_DUCT_DENSITY;
	    if(legacy.equals(Quantity.HVAC_DUCT_MASS_FLOW))
			return eltabex.domain.quantity.Quantity.HVAC_DUCT_MASS_FLOW;
	    if(legacy.equals(Quantity.HVAC_DUCT_MASS_FRACTION))
			return eltabex.domain.quantity.Quantity.HVAC_DUCT_MASS_FRACTION;
	    if(legacy.equals(Quantity.HVAC_DUCT_TEMPERATURE))
			return eltabex.domain.quantity.Quantity.HVAC_DUCT_TEMPERATURE;
	    if(legacy.equals(Quantity.HVAC_DUCT_VELOCITY))
			return eltabex.domain.quantity.Quantity.HVAC_DUCT_VELOCITY;
	    if(legacy.equals(Quantity.HVAC_DUCT_VOLUME_FLOW))
			return eltabex.domain.quantity.Quantity.HVAC_DUCT_VOLUME_FLOW;
	    if(legacy.equals(Quantity.HVAC_DUCT_VOLUME_FRACTION))
			return eltabex.domain.quantity.Quantity.HVAC_DUCT_VOLUME_FRACTION;
	    if(legacy.equals(Quantity.HVAC_FILTER_LOADING))
			return eltabex.domain.quantity.Quantity.HVAC_FILTER_LOADING;
	    if(legacy.equals(Quantity.HVAC_FILTER_LOSS))
			return eltabex.domain.quantity.Quantity.HVAC_FILTER_LOSS;
	    if(legacy.equals(Quantity.HVAC_NODE_DENSITY))
			return eltabex.domain.quantity.Quantity.HVAC_NODE_DENSITY;
	    if(legacy.equals(Quantity.HVAC_NODE_MASS_FRACTION))
			return eltabex.domain.quantity.Quantity.HVAC_NODE_MASS_FRACTION;
	    if(legacy.equals(Quantity.HVAC_NODE_PRESSURE))
			return eltabex.domain.quantity.Quantity.HVAC_NODE_PRESSURE;
	    if(legacy.equals(Quantity.HVAC_NODE_TEMPERATURE))
			return eltabex.domain.quantity.Quantity.HVAC_NODE_TEMPERATURE;
	    if(legacy.equals(Quantity.HVAC_NODE_VOLUME_FRACTION))
			return eltabex.domain.quantity.Quantity.HVAC_NODE_VOLUME_FRACTION;
	    if(legacy.equals(Quantity.HVAC_NODE_PRESSURE_DIFFERENCE))
			return eltabex.domain.quantity.Quantity.HVAC_NODE_PRESSURE_DIFFERENCE;

		return null;
	}

	/**
	 * The four signs map by identity; anything else, null included, gives null.
	 */
	private VelocitySign fromLegacyVeloSign(eltabex.legacy_2012_1.domain.quantity.VelocitySign legacy)
	{
		if(legacy == eltabex.legacy_2012_1.domain.quantity.VelocitySign.ALWAYS_POSITIVE)
			return VelocitySign.ALWAYS_POSITIVE;
		if(legacy == eltabex.legacy_2012_1.domain.quantity.VelocitySign.MATCH_U)
			return VelocitySign.MATCH_U;
		if(legacy == eltabex.legacy_2012_1.domain.quantity.VelocitySign.MATCH_V)
			return VelocitySign.MATCH_V;
		if(legacy == eltabex.legacy_2012_1.domain.quantity.VelocitySign.MATCH_W)
			return VelocitySign.MATCH_W;
		return null;
	}

	/**
	 * Replaces the target's Plot3d quantities with those that convert, dropping the rest silently,
	 * and copies the velocity sign.
	 */
	private Plot3d fromLegacyPl3d(eltabex.legacy_2012_1.domain.output.Plot3d legacy, Plot3d newPlot3d)
	{
		List<IQuantity> newQuantities = new ArrayList<IQuantity>();
		for(eltabex.legacy_2012_1.domain.quantity.IQuantity quant : legacy.getQuantities())
		{
			IQuantity q = fromLegacyIQuant(quant);
			if(q != null)
			{
				newQuantities.add(q);
			}
		}
		newPlot3d.setQuantities(newQuantities);
		newPlot3d.setVelocitySign(fromLegacyVeloSign(legacy.getVelocitySign()));
		return newPlot3d;
	}


	/**
	 * Rebuilds slice groups. Planar, grid-boundary and other slices all need a quantity that
	 * converts. Only a dropped planar slice is reported, with its plane named. New slices are
	 * built with false as their last argument.
	 */
	private eltabex.domain.output.SliceList fromLegacySlcfList(
				eltabex.legacy_2012_1.domain.output.SliceList legacy,
				eltabex.domain.output.SliceList newList) {

		for (eltabex.legacy_2012_1.domain.IPyroObject legObj : legacy.getMembers()) {
			if (legObj instanceof eltabex.legacy_2012_1.domain.Composite) {

				eltabex.legacy_2012_1.domain.output.SliceList oldSubComp =
						(eltabex.legacy_2012_1.domain.output.SliceList) legObj;
				eltabex.domain.output.SliceList newSubComp =
						new eltabex.domain.output.SliceList(oldSubComp.getName());
				newList.add(fromLegacySlcfList(oldSubComp, newSubComp));
			}
			else {
				Slice newSlice = null;
				if (legObj instanceof PlanarSlice) {
					PlanarSlice oldSlice = (PlanarSlice) legObj;
					IQuantity q = fromLegacyIQuant(oldSlice.getQuantity());
					if (q == null) {
						//	warn and continue without adding slice
						int axis = oldSlice.getPlane();
						String planeName = null;
						// Plane index 0, 1 and 2 name X, Y and Z; e.g. plane 1 gives 'Y = '
						// followed by the location text. Any other index leaves planeName null.
						switch (axis) {
						case 0:
							planeName = String.format(Intl.intl("X = %s"), oldSlice.getLocation().toString());
							break;
						case 1:
							planeName = String.format(Intl.intl("Y = %s"), oldSlice.getLocation().toString());
							break;
						case 2:
							planeName = String.format(Intl.intl("Z = %s"), oldSlice.getLocation().toString());
							break;
						}
						d_warnings.addWarning(new Warning(
								String.format(Intl.intl("Unable to convert quantity %s"), oldSlice.getQuantity().getDescription()),
								String.format(Intl.intl("Slice %s at %s dropped."), oldSlice.getQuantity().getDescription(), planeName)));
						continue;
					}
					newSlice = new eltabex.domain.output.PlanarSlice(
								oldSlice.getPlane(), ConvertUtil.c(oldSlice.getLocation()), 
								q, 
								oldSlice.includeFlowVector(), false);
				}
				else if (legObj instanceof GridBoundarySlice) {
					GridBoundarySlice oldSlice = (GridBoundarySlice) legObj;
					IQuantity q = fromLegacyIQuant(oldSlice.getQuantity());
					if (q != null) {
						newSlice = new eltabex.domain.output.GridBoundarySlice(
									fromLegacyGrid(oldSlice.getGrid()), oldSlice.getGridFace(),
									q, 
									oldSlice.includeFlowVector(), false);
					}
				}
				else {
					eltabex.legacy_2012_1.domain.output.Slice oldSlice = (eltabex.legacy_2012_1.domain.output.Slice) legObj;
					IQuantity q = fromLegacyIQuant(oldSlice.getQuantity());
					if (q != null) {
						newSlice = new Slice(
									q, 
									oldSlice.includeFlowVector(), false);
					}
				}
				// Grid-boundary and other slices whose quantity did not convert arrive here as
				// null and are skipped without a warning.
				if (newSlice != null) {
					newList.add(newSlice);
				}
			}
		}
		
		return newList;

	}

	/**
	 * Rebuilds profile groups; a profile whose quantity cannot be converted is left out with a
	 * warning.
	 */
	private eltabex.domain.output.ProfList fromLegacyProfList(
				eltabex.legacy_2012_1.domain.output.ProfList legacy,
				eltabex.domain.output.ProfList newList) {

		for (eltabex.legacy_2012_1.domain.IPyroObject legObj : legacy.getMembers()) {
			if (legObj instanceof eltabex.legacy_2012_1.domain.Composite) {

				eltabex.legacy_2012_1.domain.output.ProfList oldSubComp =
						(eltabex.legacy_2012_1.domain.output.ProfList) legObj;
				eltabex.domain.output.ProfList newSubComp =
						new eltabex.domain.output.ProfList(oldSubComp.getName());
				newList.add(fromLegacyProfList(oldSubComp, newSubComp));
			}
			else {
				eltabex.domain.output.ProfRec convertedprof = 
						fromLegacyProf((eltabex.legacy_2012_1.domain.output.ProfRec) legObj);
				// fromLegacyProf returns null when the quantity cannot be converted. Without
				// assertions enabled, that profile is dropped with a warning.
				assert (convertedprof != null);	// never should be null

				if (convertedprof != null) {
					newList.add(convertedprof);
				} else {
					addUnableToLoadWarn(((eltabex.legacy_2012_1.domain.output.ProfRec) legObj).getName(), Intl.intl("profile"));
				}

			}
		}
		
		return newList;

	}

	/**
	 * Keeps the name, the IOR value and the point; null when the quantity has no equivalent.
	 */
	private eltabex.domain.output.ProfRec fromLegacyProf(eltabex.legacy_2012_1.domain.output.ProfRec legacy) {

		IQuantity q = fromLegacyIQuant(legacy.getQuantity());
		if (q != null) {
			return new eltabex.domain.output.ProfRec(
						legacy.getName(), 
						legacy.getIOR(), 
						fromLegacyIQuant(legacy.getQuantity()),
						ConvertUtil.c(legacy.getPoint()));
		} else {
			return null;
		}

	}

	/**
	 * Rebuilds statistic groups; a statistic that converts to null is left out with a warning.
	 */
	private eltabex.domain.output.StatisticMgr fromLegacyStatMgr(
				eltabex.legacy_2012_1.domain.output.StatisticMgr legacy, 
				eltabex.domain.output.StatisticMgr newMgr) {

		for (eltabex.legacy_2012_1.domain.IPyroObject legObj : legacy.getMembers()) {
			if (legObj instanceof eltabex.legacy_2012_1.domain.Composite) {

				eltabex.legacy_2012_1.domain.output.StatisticMgr oldSubComp = 
						(eltabex.legacy_2012_1.domain.output.StatisticMgr) legObj;
				eltabex.domain.output.StatisticMgr newSubComp = 
						new eltabex.domain.output.StatisticMgr(oldSubComp.getName());
				newMgr.add(fromLegacyStatMgr(oldSubComp, newSubComp));
			} else {
				IMeasurementStat legStat = (IMeasurementStat) legObj;
				eltabex.domain.output.IMeasurementStat convertedStat = 
						fromLegacyStat(legStat);
				assert (convertedStat != null);	// never should be null

				if (convertedStat != null) {
					newMgr.add(convertedStat);
				} else {
					addUnableToLoadWarn(legStat.getName(), Intl.intl("statistic"));
				}
				
			}

		}
		

		return newMgr;
	}

	/**
	 * Gas statistics keep their quantity, region geometry and selected statistics. Solid
	 * statistics also resolve their surfaces from the delay-load map. Each statistic value goes
	 * through Long.valueOf. Other kinds, or a quantity that cannot be converted, give null.
	 */
	private eltabex.domain.output.IMeasurementStat fromLegacyStat(		
				IMeasurementStat legacy) {

		eltabex.domain.output.IMeasurementStat newStat = null; 
		if (legacy instanceof GasMsrStat) {
			GasMsrStat stat = (GasMsrStat) legacy;
			IQuantity q = fromLegacyIQuant(stat.getQuantity());
			List<Long> stats = stat.getStats().stream().map(Long::valueOf).collect(Collectors.toList());
			if (q != null) {
				newStat = new eltabex.domain.output.GasMsrStat(
									stat.getName(), q,
									fromLegacyNode(stat.getGeom()).flatten().getLocalGeom(),
									stats);
			}
		}
		else if (legacy instanceof SolidMsrStat) {		
			SolidMsrStat stat = (SolidMsrStat) legacy;
			List<eltabex.domain.boundcond.surf.Surface> newSurfs =
					new ArrayList<eltabex.domain.boundcond.surf.Surface>();
			for (Surface surf : stat.getSurfaces()) {
				// Surfaces are read now, not deferred; they were published long before outputs are
				// converted.
				newSurfs.add((eltabex.domain.boundcond.surf.Surface) d_delayLoadMap.get(surf).get());
			}
			IQuantity q = fromLegacyIQuant(stat.getQuantity());
			List<Long> stats = stat.getStats().stream().map(Long::valueOf).collect(Collectors.toList());
			if (q != null) {
				newStat = new eltabex.domain.output.SolidMsrStat(
									stat.getName(), q, 
									fromLegacyNode(stat.getGeom()).flatten().getLocalGeom(),
									newSurfs, stats);
			}
		}

		return newStat;
	}

	/**
	 * Converts the geometry, then attaches texture coordinates from the legacy generator as the
	 * 'uvset' element set, taking primitive i's coordinates from the converted source. The result
	 * is then pruned. toMaterial's repeated textures refer to that same 'uvset' name.
	 */
	private IGeomNode fromLegacyNode(
			eltabex.legacy_2012_1.melvotra.geometry.objs.IGeom lgeom, 
			ITexCoordGenerator luv) {
		

		IGeomNode geom = fromLegacyNode(lgeom);
		IElemSource<Point2d> uv = fromLegacyElem(luv);
		return geom.applyUVElements("uvset", (i, oe) -> uv.getPrimSource(i)).prune();

	}

	/**
	 * Grid-based statistic geometry is rebuilt with its grid deferred. Everything else is looked
	 * up in the legacy dictionary, which may give a geometry (wrapped in a new node), a ready
	 * node, or neither (null).
	 */
	private IGeomNode fromLegacyNode(
			eltabex.legacy_2012_1.melvotra.geometry.objs.IGeom legacy) {
		
		//	grid-based statistic geometry gets its grid linked once the grids are loaded
		if (legacy instanceof eltabex.legacy_2012_1.domain.output.StatGeom.GridGeom) {
			eltabex.legacy_2012_1.domain.output.StatGeom.GridGeom 
				legStatGeom = 
					(eltabex.legacy_2012_1.domain.output.StatGeom.GridGeom) legacy;
			eltabex.domain.output.StatGeom.GridGeom newGeom = new eltabex.domain.output.StatGeom.GridGeom(null);
			try {
				registerForDelayLoad(newGeom, 
									eltabex.domain.output.StatGeom.GridGeom.class.getDeclaredField("grid"),
							legStatGeom.grid);
			} catch (Throwable t) {
				throw new RuntimeException(t);
			}
			return GeomNodeUtil.newNode(newGeom);
		}
		Object result = d_dictionary.get(legacy);
		if (result instanceof melvotra.geometry.objs.IGeom) {
			return GeomNodeUtil.newNode((melvotra.geometry.objs.IGeom) result);
		}
		else if (result instanceof IGeomNode) {
			return (IGeomNode) result;
		}
		else return null;

	}

	/**
	 * Display props are looked up in the shared legacy dictionary and cast.
	 */
	private IPropsSrc fromLegacyProp(eltabex.legacy_2012_1.melvotra.scene3d.geom.IPropsSrc leg) {
		
		return (IPropsSrc) d_dictionary.get(leg);
		
	}

	/**
	 * Texture coordinate sources are looked up in the shared legacy dictionary and cast.
	 */
	private IElemSource<Point2d> fromLegacyElem(ITexCoordGenerator leg) {
		
		return (IElemSource<Point2d>) d_dictionary.get(leg);
		
	}

	/**
	 * Images are looked up in the shared legacy dictionary and cast.
	 */
	private Image fromLegacyImage(eltabex.legacy_2012_1.melvotra.image.Image leg) {
		
		return (Image) d_dictionary.get(leg);
		
	}

	/**
	 * Builds new rasterization options from the eight legacy settings; the passed-in object is
	 * replaced by the one returned.
	 */
	private RasterizationOptions fromLegacyRaster(
				eltabex.legacy_2012_1.domain.rasterization.RasterizationOptions legacy,
				RasterizationOptions newOpts) {
		
		newOpts = new RasterizationOptions(legacy.immersedBoundary, legacy.largeBlocks,
				legacy.mergeIdentical, legacy.separateDisconnected, legacy.ignoreMergeNames,
				legacy.forceThicken, legacy.geomGroups, legacy.rasterizeAligned);
		return newOpts;
	}

	//	put all materials added to the appearance cache into the new material db
	private MaterialDB fromLegacyMatlDB(TextureDB legacy, MaterialDB newDB) {
		for (eltabex.domain.appearance.Material mat : d_appearanceCache.getAddedMaterials()) {
			newDB.add(mat);
		}
		return newDB;
	}

	/**
	 * Resolves the legacy texture's image through the dictionary and hands it to the image-based
	 * overload.
	 */
	private eltabex.domain.appearance.Material toMaterial(
			Color diffColor, eltabex.legacy_2012_1.domain.texture.Texture tex, TextureInfo legInfo) {
		Image img = fromLegacyImage(tex.getImage());
		return toMaterial(diffColor, img, legInfo);
	}

	/**
	 * Builds a repeating diffuse texture on the 'uvset' coordinates and tints diffuse and opacity
	 * with diffColor. The material is named after the texture ID and sized by the legacy width and
	 * height. The result is whatever the appearance cache's add returns.
	 */
	private eltabex.domain.appearance.Material toMaterial(
			Color diffColor, IImage img, TextureInfo legInfo) {
		
		eltabex.domain.appearance.Material result;
		
		melvotra.scene3d.geom.Texture diffTex = melvotra.scene3d.geom.Texture.repeated(img, "uvset");
		MatAttrs attrs = new MatAttrs(IMatAttrs.DIFFUSE_TEXTURE, diffTex);
		attrs = attrs.applyColorToDiffuseAndOpacity(diffColor);
		result = new eltabex.domain.appearance.Material(legInfo.getTexID(), attrs, 
				ConvertUtil.c(legInfo.getWidth()), ConvertUtil.c(legInfo.getHeight()));
		return d_appearanceCache.add(result);
	}

	/**
	 * Picks the new run mode matching the legacy one and keeps the FDS file path. An unknown mode
	 * returns the given run unchanged.
	 */
	private eltabex.domain.FDSRun fromLegacyRunConfig(
									eltabex.legacy_2012_1.domain.FDSRun legacy,
									eltabex.domain.FDSRun newRun) {
		
		if (legacy.mode == eltabex.legacy_2012_1.domain.FDSRun.Mode.SINGLE) {
			newRun = new FDSRun(FDSRun.Mode.SINGLE, legacy.fdsFilepath);
		} else if (legacy.mode == eltabex.legacy_2012_1.domain.FDSRun.Mode.PARALLEL) {
			newRun = new FDSRun(FDSRun.Mode.PARALLEL, legacy.fdsFilepath);
		} else if (legacy.mode == eltabex.legacy_2012_1.domain.FDSRun.Mode.CLUSTER) {
			newRun = new FDSRun(FDSRun.Mode.CLUSTER, legacy.fdsFilepath);
		}
		
		return newRun;
	}

	/**
	 * Null legacy options give null; otherwise the last FDS location and the hosts are copied into
	 * new options.
	 */
	private eltabex.domain.FDSClusterOptions fromLegacyClusterConfig(
							eltabex.legacy_2012_1.domain.FDSClusterOptions legacy,
							eltabex.domain.FDSClusterOptions newOptions) {

		if (legacy == null) {
			return null;
		}
		
		newOptions = new FDSClusterOptions(legacy.lastFDSLocation,
									legacy.hosts);
		
		return newOptions;
	}

	/**
	 * Adds one record per legacy archive record, keeping its name, method and creation date. An
	 * unknown method kind leaves the method null.
	 */
	private eltabex.domain.ResultsArchive fromLegacyResultArch(
										eltabex.legacy_2012_1.domain.ResultsArchive legacy,
										eltabex.domain.ResultsArchive newArchive) {
		
		for (eltabex.legacy_2012_1.domain.ResultsArchive.Record rec : legacy.getAllRecords()) {
			ResultsArchive.IMethod method = null;
			if (rec.method instanceof eltabex.legacy_2012_1.domain.ResultsArchive.Directory) {
				method = ResultsArchive.DIRECTORY;
			} else if (rec.method instanceof eltabex.legacy_2012_1.domain.ResultsArchive.Uncompressed) {
				method = ResultsArchive.UNCOMPRESSED;
			} else if (rec.method instanceof eltabex.legacy_2012_1.domain.ResultsArchive.Compressed) {
				method = ResultsArchive.COMPRESSED;
			}
			newArchive.addArchive(new ResultsArchive.Record(rec.name,
										method, rec.dateCreated));
		}
		
		return newArchive;
	}

	/**
	 * Shared warning for a dropped object. Example: type 'mesh' and name 'MESH01' give 'Unable to
	 * load mesh MESH01.' and 'MESH01 removed from the model.' before translation.
	 */
	private void addUnableToLoadWarn(String objName, String objType) {
		d_warnings.addWarning(new Warning(
				String.format(Intl.intl("Unable to load %s %s."), objType, objName),
				String.format(Intl.intl("%s removed from the model."), objName)));
	}

	/**
	 * Runs only when the legacy force-mixture-fraction flag was set. It gathers the objects an
	 * export would involve: sim params, geometry, grids, zones, species, the active reaction,
	 * devices, outputs and HVAC, plus everything they depend on. It warns only if some object
	 * requires mixture fraction while none invokes it. The scan stops as soon as both have been
	 * seen.
	 */
	private void warnOnMixFrac(eltabex.legacy_2012_1.domain.Serialized ser) {
		//	if no burner exists and mix frac had been set, need to warn
		//  iterate through all objects and look for anything that boils down
		//	to mixfrac
		
		//	only warn if the flag had been set. 
		if (!ser.simParams.getMisc().getForceMixFracFlag()) {
			return;
		}
		
		Collection<eltabex.legacy_2012_1.domain.IPyroObject> objs = new ArrayList<>();
		objs.add(ser.simParams);
		objs.addAll(ser.obstructions.flatten());
		objs.addAll(ser.grids.flatten());
		objs.addAll(eltabex.legacy_2012_1.util.Util.sort(ser.zones));
		objs.addAll(eltabex.legacy_2012_1.util.Util.sort(ser.exSpecs));
		eltabex.legacy_2012_1.domain.reaction.Reaction activeReac = ser.reactions.getActiveReaction();
		if (activeReac != null) {
			objs.add(activeReac);
		}
		objs.addAll(ser.devices.flatten());
		objs.add(ser.boundaryOutput);
		objs.add(ser.plot3d);
		objs.addAll(ser.isosurfaces.flatten());
		objs.addAll(ser.profs.flatten());
		objs.addAll(ser.slices.flatten());
		objs.addAll(ser.msrStats.flatten());
		objs.addAll(ser.hvacSystem.flatten());
		eltabex.legacy_2012_1.domain.dependencies.DepSnapshot deps = 
				FDSRenderer.collectDependedOns(objs);
		objs.addAll(deps.getAllDependedOn());
		
		//	iterate through to see if mix frac is needed
		//	and to see if a mixfrac needing obj has been added
		boolean mixFracNeeded = false;
		boolean mixFracInvoked = false;
		
		iter:
		for (eltabex.legacy_2012_1.domain.IPyroObject obj : objs) {
			if (obj.invokesMixFrac()) {
				//	flag that obj did invoke mixfrac
				mixFracInvoked = true;
			}
			if (obj.isMixFracOnly()) {
				//	flag that obj requires mix frac
				mixFracNeeded = true;
			}
			if (mixFracInvoked && mixFracNeeded) {
				//	can stop searching
				break iter;
			}
		}
		
		// Warns only when a mixture-fraction-only object exists and nothing invokes mixture
		// fraction; in every other case the method adds nothing.
		if (mixFracNeeded && !mixFracInvoked) {
			
			//	if mix frac had been set, tell the user
			//	that a burner surface is no longer required.
			d_warnings.addWarning(new Warning(
						Intl.intl("Writing a generic burner surface to force a reaction is no longer required in EltaBex."),
						Intl.intl("The Force Mixture Fraction Model flag has been removed."))); 
			
		}
		
		
	}

	/**
	 * Sorts the members of every group of named objects, other than
	 * geometry and grid groups.
	 */
	private void sortManagers(Serialized ser) {

		List<eltabex.domain.Composite> allGroups = new ArrayList<eltabex.domain.Composite>(eltabex.domain.Hierarchy.flatten(PyroMod.getMembers(ser, true), eltabex.domain.Composite.class));
		for (eltabex.domain.Composite group : allGroups) {
			Class type = group.getType();
			if (!type.isAssignableFrom(FDSObject.class) && !type.isAssignableFrom(eltabex.domain.Grid.class)) {
				if (INamed.class.isAssignableFrom(type)) {
					List<IPyroObject> members = Util.sort(group.getMembers());
					group.reorder(members);
				}
			}
		}

	}

}

/*
 * Holds the whole content of a 2012.1 model file: a manager or list for each kind of object, the
 * simulation parameters, run and cluster settings, the results archive and the protection data. A
 * new instance starts with fresh managers. A deserialized one takes every field from the stream,
 * and neither the constructor nor the field initializers run. PyroMod.getMembers reads the
 * managers and simParams from here, and PyroMod.renameTextures rewrites names in textures and
 * surfmgr after reading.
 */
package eltabex.legacy_2012_1.domain;

import eltabex.legacy_2012_1.domain.boundcond.mat.MaterialManager;
import eltabex.legacy_2012_1.domain.boundcond.surf.SurfaceManager;
import eltabex.legacy_2012_1.domain.controls.ControlMgr;
import eltabex.legacy_2012_1.domain.devices.DeviceManager;
import eltabex.legacy_2012_1.domain.devices.detectors.HeatLinkModelMgr;
import eltabex.legacy_2012_1.domain.devices.detectors.SmokeLinkModelMgr;
import eltabex.legacy_2012_1.domain.devices.detectors.SprinklerLinkModelMgr;
import eltabex.legacy_2012_1.domain.devices.sprayers.SprayModelMgr;
import eltabex.legacy_2012_1.domain.evac.CorrList;
import eltabex.legacy_2012_1.domain.evac.DoorList;
import eltabex.legacy_2012_1.domain.evac.EntrList;
import eltabex.legacy_2012_1.domain.evac.EvacList;
import eltabex.legacy_2012_1.domain.evac.EvhoList;
import eltabex.legacy_2012_1.domain.evac.EvssList;
import eltabex.legacy_2012_1.domain.evac.ExitList;
import eltabex.legacy_2012_1.domain.evac.PersList;
import eltabex.legacy_2012_1.domain.geom.ModelComposite;
import eltabex.legacy_2012_1.domain.hvac.HvacList;
import eltabex.legacy_2012_1.domain.output.Boundaries;
import eltabex.legacy_2012_1.domain.output.IsosurfaceMgr;
import eltabex.legacy_2012_1.domain.output.Plot3d;
import eltabex.legacy_2012_1.domain.output.ProfList;
import eltabex.legacy_2012_1.domain.output.SliceList;
import eltabex.legacy_2012_1.domain.output.StatisticMgr;
import eltabex.legacy_2012_1.domain.particle.ParticleList;
import eltabex.legacy_2012_1.domain.rasterization.RasterizationOptions;
import eltabex.legacy_2012_1.domain.reaction.ReactionList;
import eltabex.legacy_2012_1.domain.texture.TextureDB;
import eltabex.legacy_2012_1.domain.zones.LeakMgr;
import eltabex.legacy_2012_1.domain.zones.ZoneMgr;
import java.io.Serializable;

/** The EltaBex 2012.1 form of {@code eltabex.domain.Serialized}, as read from old model files. */
@Deprecated
public class Serialized implements Serializable
{
   private static final long serialVersionUID = 1L;
   /**
    * The fields from grids to simParams, and from controls to msrStats, are the ones
    * PyroMod.getMembers returns in every case.
    */
   public GridList grids = new GridList();
   public ZoneMgr zones = new ZoneMgr();
   public LeakMgr zoneLeaks = new LeakMgr();
   public FloorManager floors = new FloorManager();
   public ParticleList particles = new ParticleList();
   public MaterialManager matmgr = new MaterialManager();
   public SurfaceManager surfmgr = new SurfaceManager();
   public TextureDB textures = new TextureDB();
   public ExSpecList exSpecs = new ExSpecList();
   public ReactionList reactions = new ReactionList();
   public HvacList hvacSystem = new HvacList();
   public ModelComposite obstructions = new ModelComposite();
   public SimParams simParams;
   public boolean enableFdsEvac;
   /**
    * These eight evacuation lists join the result of getMembers only when its fdsEvac argument is
    * set.
    */
   public PersList perss = new PersList();
   public ExitList exits = new ExitList();
   public EvacList evacs = new EvacList();
   public EntrList entrs = new EntrList();
   public EvhoList evhos = new EvhoList();
   public CorrList corrs = new CorrList();
   public EvssList evsss = new EvssList();
   public DoorList doors = new DoorList();
   public ControlMgr controls = new ControlMgr();
   public HeatLinkModelMgr heatLinkModels = new HeatLinkModelMgr();
   public SmokeLinkModelMgr smokeLinkModels = new SmokeLinkModelMgr();
   public SprinklerLinkModelMgr sprkLinkModels = new SprinklerLinkModelMgr();
   public SprayModelMgr sprayModels = new SprayModelMgr();
   public DeviceManager devices = new DeviceManager();
   public Boundaries boundaryOutput = new Boundaries();
   public IsosurfaceMgr isosurfaces = new IsosurfaceMgr();
   public Plot3d plot3d = new Plot3d();
   public SliceList slices = new SliceList();
   public ProfList profs = new ProfList();
   public StatisticMgr msrStats = new StatisticMgr();
   /**
    * None of the fields from here on is part of the result of getMembers.
    */
   public RasterizationOptions rastProps = new RasterizationOptions();
   /**
    * Starts as an empty string rather than null in a new model.
    */
   public String unprocessedRecords = "";
   /**
    * A new model starts with Mode.SINGLE and no FDS file path.
    */
   public FDSRun lastFDSRun = new FDSRun();
   /**
    * Has no initializer, so it is null in a new model.
    */
   public FDSClusterOptions clusterOptions;
   public ResultsArchive resultsArchive = new ResultsArchive();
   public boolean d_protect;
   /**
    * Has no initializer, so it is null in a new model.
    */
   public byte[] d_protectPassHash;
   /** @param initDefaults whether to add the predefined surfaces */
   public Serialized(boolean initDefaults)
   {
      obstructions.setName("Model");
      // Defaults are added before SimParams is built because SimParams.Misc looks up INERT in
      // surfmgr while it is constructed; the field initializers have already run, so surfmgr
      // exists at this point.
      if (initDefaults)
         surfmgr.addDefaults();
      // With initDefaults false, as in PyroMod's no-argument constructor, the lookup runs against
      // a surface manager with no defaults added.
      simParams = new SimParams(surfmgr);
   }
}

/*
 * Holds every manager and setting that makes up a saved model, each created empty by its field
 * initializer. A caller either builds it with defaults or fills it from a stream, then attaches it
 * to a PyroMod through setDomain, which walks the members that PyroMod.getMembers finds.
 * generateNamesDB gives a fresh set of name generators, one for each registered kind of object.
 */
package eltabex.domain;

import java.io.Serializable;

import eltabex.PyroMod;
import eltabex.PyroNamesDB;
import eltabex.domain.appearance.MaterialDB;
import eltabex.domain.boundcond.mat.MaterialManager;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.domain.bridge.BridgeList;
import eltabex.domain.controls.ControlMgr;
import eltabex.domain.devices.DeviceManager;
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
import eltabex.domain.evac.PersList;
import eltabex.domain.geom.Hole;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.HvacList;
import eltabex.domain.output.Boundaries;
import eltabex.domain.output.IsosurfaceMgr;
import eltabex.domain.output.Plot3d;
import eltabex.domain.output.ProfList;
import eltabex.domain.output.Slice3dList;
import eltabex.domain.output.SliceList;
import eltabex.domain.output.StatisticMgr;
import eltabex.domain.particle.ParticleList;
import eltabex.domain.rasterization.RasterizationOptions;
import eltabex.domain.reaction.ReactionList;
import eltabex.domain.scenario.ScenarioList;
import eltabex.domain.view.ViewMgr;
import eltabex.domain.zones.ZoneMgr;

import melvotra.util.NameGenerator;

/**
 * The saved part of a model (what a .psm file holds): one manager for each kind of model object,
 * and the model's settings.
 */
public class Serialized implements Serializable {
	/**
	 * Kept fixed so that streams written with this class can be read back. On deserialization the
	 * field initializers below do not run, so each field takes its value from the stream.
	 */
	static final long serialVersionUID = 1L;

	public MaterialDB appearances = new MaterialDB();
	public SurfaceManager surfmgr = new SurfaceManager();
	public MaterialManager matmgr = new MaterialManager();
	public ReactionList reactions = new ReactionList();
	public ExSpecList exSpecs = new ExSpecList();
	public ParticleList particles = new ParticleList();
	public GridList grids = new GridList();
	public ZoneMgr zones = new ZoneMgr();
	public BridgeList bridges = new BridgeList();
	public FloorManager floors = new FloorManager();
	/**
	 * The root group of the geometry, named with the localized word for Model.
	 */
	public ModelComposite obstructions = new ModelComposite(eltabex.Intl.intl("Model"));
	public DeviceManager devices = new DeviceManager();
	public ControlMgr controls = new ControlMgr();
	public HvacList hvacSystem = new HvacList();
	public HeatLinkModelMgr heatLinkModels = new HeatLinkModelMgr();
	public SmokeLinkModelMgr smokeLinkModels = new SmokeLinkModelMgr();
	public SprinklerLinkModelMgr sprkLinkModels = new SprinklerLinkModelMgr();
	public SprayModelMgr sprayModels = new SprayModelMgr();
	public Boundaries boundaryOutput = new Boundaries();
	public IsosurfaceMgr isosurfaces = new IsosurfaceMgr();
	public Plot3d plot3d = new Plot3d();
	public ProfList profs = new ProfList();
	public SliceList slices = new SliceList();
	public Slice3dList slices3d = new Slice3dList();
	public StatisticMgr msrStats = new StatisticMgr();
	public ViewMgr views = new ViewMgr();
	public ScenarioList scenarios = new ScenarioList();
	/**
	 * Built after surfmgr because field initializers run in declaration order; moving this line
	 * above surfmgr would pass null to SimParams.
	 */
	public SimParams simParams = new SimParams(surfmgr);

	//// FDS+Evac
	public boolean enableFdsEvac = false;
	/**
	 * The evacuation lists are created whether or not enableFdsEvac is set.
	 */
	public CorrList corrs = new CorrList();
	public DoorList doors = new DoorList();
	public EntrList entrs = new EntrList();
	public EvacList evacs = new EvacList();
	public EvhoList evhos = new EvhoList();
	public EvssList evsss = new EvssList();
	public ExitList exits = new ExitList();
	public PersList perss = new PersList();

	//// settings
	public RasterizationOptions rastProps = new RasterizationOptions();
	/**
	 * Starts as a single-mode run whose second constructor argument is null.
	 */
	public FDSRun lastFDSRun = new FDSRun(FDSRun.Mode.SINGLE, null);
	/**
	 * Null until cluster options are set, so readers must check for null.
	 */
	public FDSClusterOptions clusterOptions = null;
	public ResultsArchive resultsArchive = new ResultsArchive();
	/** The FDS records of an imported file that the model does not take in. */
	public String unprocessedRecords = "";
	/** Write protection, and the hash of its password (or null). */
	public boolean d_protect = false;
	/**
	 * Stays null in a new model, where d_protect is false.
	 */
	public byte[] d_protectPassHash = null;

	/** A model; with initDefaults, with the default content of a new model. */
	public Serialized(boolean initDefaults) {
		// With false, every manager stays as its field initializer left it, for example with no
		// predefined surfaces.
		if (initDefaults)
			initDefaults();
	}

	/** Adds the default content that is missing (predefined surfaces, sprinkler and heat detector links, a scenario). */
	public void initDefaults() {
		surfmgr.addDefaults();
		sprkLinkModels.addDefaults();
		heatLinkModels.addDefaults();
		// A default scenario is added only when none is active, so a model that already has an
		// active scenario keeps its scenarios unchanged.
		if (scenarios.getActive() == null)
			scenarios.addDefaults();
	}

	/** Attaches every manager to the model (null detaches them). */
	public void setDomain(PyroMod domain) {
		// Each member gets the same domain as both arguments; passing null hands null to every
		// member.
		for (IPyroObject member : PyroMod.getMembers(this, true))
			member.setDomain(domain, domain);
	}

	/** The name generators of the kinds of objects whose names are FDS IDs. */
	public PyroNamesDB generateNamesDB() {
		// A new database is built on each call, so no generator is shared between two results.
		PyroNamesDB names = new PyroNamesDB();
		// Each prefix is localized through Intl.intl; seven kinds are registered in all.
		names.register(Surface.class, new NameGenerator(eltabex.Intl.intl("SURFACE")));
		names.register(Grid.class, new NameGenerator(eltabex.Intl.intl("Mesh")));
		names.register(Obstruction.class, new NameGenerator(eltabex.Intl.intl("Obstruction")));
		names.register(Hole.class, new NameGenerator(eltabex.Intl.intl("Hole")));
		names.register(Vent.class, new NameGenerator(eltabex.Intl.intl("Vent")));
		names.register(Floor.class, new NameGenerator(eltabex.Intl.intl("Floor")));
		names.register(ExSpec.class, new NameGenerator(eltabex.Intl.intl("Species")));
		return names;
	}
}

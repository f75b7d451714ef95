/*
 * Exports the loaded model as the text input file the egress simulator reads. The file is split
 * into sections headed by bracketed names such as [param], [nodes], [navmesh], [behaviors] and
 * [occupants]. run checks the model, asks for a save file and builds the simulator parameters and
 * knowledge base. writeInputFile then gathers the shared objects (behaviors, profiles, shapes,
 * functions, distributions, materials, counters, teams, component restrictions) into
 * insertion-ordered maps from object to index. The section writers run in a fixed order and refer
 * to each other's entries only by index: nodes and vertices get their indexes from writeNodes and
 * writeVerts, and everything else from those gathering maps.
 */
package merlin.actions;

import melvotra.util.CancelledException;
import common.geom.Trig;
import common.io.FileUtil;

import inferno.data2.ANode;
import inferno.data2.Blockage;
import inferno.data2.Camera;
import inferno.data2.Counter;
import inferno.data2.CylinderShape;
import inferno.data2.DoorDir;
import inferno.data2.EdgeData;
import inferno.data2.ElevatorLevel;
import inferno.data2.IAgentBodyShape;
import inferno.data2.IElevator;
import inferno.data2.IIdentifiable;
import inferno.data2.Material;
import inferno.data2.Occupant;
import inferno.data2.PolygonShape;
import inferno.data2.StairData;
import inferno.data2.Tag;
import inferno.data2.Tri;
import inferno.data2.Vertex;
import inferno.data2.WingedEdge;
import inferno.data2.ai.AssistOccupantsGoal;
import inferno.data2.ai.AssistedEvacTeam;
import inferno.data2.ai.ChangeBehaviorGoal;
import inferno.data2.ai.ChangeCounterGoal;
import inferno.data2.ai.ChangeProfileGoal;
import inferno.data2.ai.ChangeTagGoal;
import inferno.data2.ai.DetachGoal;
import inferno.data2.ai.ElevatorGoal;
import inferno.data2.ai.ExitGoal;
import inferno.data2.ai.FillRoomGoal;
import inferno.data2.ai.IGoal;
import inferno.data2.ai.IWaitUntilSrc;
import inferno.data2.ai.JoinOccGroupGoal;
import inferno.data2.ai.PointGoal;
import inferno.data2.ai.RoomGoal;
import inferno.data2.ai.SetOccPropGoal;
import inferno.data2.ai.WaitForAssistanceGoal;
import inferno.data2.ai.WaitForCounterGoal;
import inferno.data2.ai.WaitGoal;
import inferno.data2.ai.WaitUntilGoal;
import inferno.data2.ai.WaitUntilInsideGoal;
import inferno.data2.ai.WaitUntilTaggedGoal;
import inferno.data2.value.IFunction1d;
import inferno.sim.BehaviorSim;
import inferno.sim.DoorQueue;
import inferno.sim.ElevatorModel;
import inferno.sim.EngineOp;
import inferno.sim.IDoorFlowrate;
import inferno.sim.IOccGroup;
import inferno.sim.KB;
import inferno.sim.OccGroup;
import inferno.sim.OccGroupType;
import inferno.sim.OccProfileSim;
import inferno.sim.OccSource;
import inferno.sim.Param;
import inferno.sim.VehicleBody;
import inferno.util.BigDecimalOp;
import inferno.util.ComparePredicate;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.SortedMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.vecmath.Color3b;
import javax.vecmath.Color3f;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.IGetJson;
import merlin.data.JsonObj;
import merlin.data.MeasurementRegionObj;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.SimError;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.scripting.ScriptObj;
import merlin.gui.guiUtil;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import melvotra.geometry.AABox;
import melvotra.geometry.GeomConstants;
import melvotra.io.IOUtil;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.units.UnitDouble;
import melvotra.util.IPropertySet;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.Predicates;
import melvotra.util.TriConsumer;
import melvotra.util.stat.ConstantCurve;
import melvotra.util.stat.ICurve;
import melvotra.util.stat.IDistributedVal;
import melvotra.util.stat.IUrn;
import melvotra.util.stat.LogNormCurve;
import melvotra.util.stat.StdNormCurve;
import melvotra.util.stat.UniformCurve;
import melvotra.util.stat.UrnUtil;
import melvotra.util.theUtil;

/**
 * Runs as a Merlin operation through run, but every writer is static and takes its target
 * PrintWriter and lookup maps as arguments, so the file can also be produced without an instance
 * through writeInputFile(MerlinData, File, String, KBInfo, Param).
 */
public class WriteMesh extends AMerlinOp
{
	public static final int VERSION_001 = 1;
	
	public static final int VERSION_002 = 2;
	
	public static final int VERSION_003 = 3;
	
	public static final int VERSION_004 = 4;
	
	public static final int VERSION_005 = 5;
	
	public static final int VERSION_006 = 6;
	
	public static final int VERSION_007 = 7;
	
	public static final int VERSION_008 = 8;
	
	public static final int VERSION_009 = 9;
	
	/** current version to create */
	public static final int CURR_VERSION = VERSION_009;
	
	/**
	 * Pairs a shared instance of this op with its localized label string, looked up once through
	 * Intl when the class loads.
	 */
	public static final UIHook UI_HOOK = new UIHook(new WriteMesh( ), Intl.intl("Save Si&mulator Input...,-,Write simulator input"));
	
	/**
	 * Units used when converting UnitDouble values and curves into plain numbers for the file:
	 * lengths in meters, speeds in meters per second, times in seconds.
	 */
	public static final Unit LENGTH_UNIT = SI.METER;
	public static final Unit VEL_UNIT = SI.METER.divide( SI.SECOND );
	public static final Unit TIME_UNIT = SI.SECOND;

	/**
	 * Checks the model, asks for a target file, builds the parameters and knowledge base for that
	 * file's folder and base name, then writes the input file; it returns early if the check is
	 * cancelled or the save dialog returns null.
	 */
	@Override
	public void run( MerlinApp app, MerlinData md ) {
		// The wait cursor is ended in finally, so it is restored even when quickCheckForErrors
		// throws CancelledException and run returns.
		try {
			app.beginWaitCursor( );
			RunInferno.quickCheckForErrors( app, md );
		}
		catch ( CancelledException e ) {
			return;
		}
		finally {
			app.endWaitCursor( );
		}
		
		File f = guiUtil.getSaveFile( app, md, MerlinPrefs.OPEN_DIR_PREF, md.getNewFilename( ".txt" ), "txt", Intl.intl( "Inferno Mesh Files" ) );
		if ( f == null ) return;

		// The base name of the chosen file, as computed by InfernoUtil.rootFn, names the input
		// file and the related files that mkInfernoParam sets up in the same folder.
		String rootFn = InfernoUtil.rootFn( f.getName( ) );
		File dir = f.getParentFile( );
		Param p = InfernoUtil.mkInfernoParam( app, md, dir, rootFn, false );
		List<SimError> errors = new ArrayList<SimError>( );
		InfernoUtil.KBInfo kb = InfernoUtil.mkInfernoKB( md, p, app.getPrefs( ).getBoolean( MerlinPrefs.KEY_ANNOTATE ), errors );

		writeInputFile( app, md, f, kb, p );
	}

	/** format for double */
	private static String df( double d ) {
		// Uses Double.toString, so the output switches to scientific notation for small or large
		// magnitudes: 0.5 prints as 0.5, 0.0001 as 1.0E-4, and positive infinity as Infinity.
		return Double.toString(d);
	}
	
	/** format for float */
	private static String ff( float f ) {
		// Float counterpart of df; 1.2f prints as 1.2 rather than the longer text a widened double
		// would give.
		return Float.toString(f);
	}

	/** returns true if no error occurred */
	public static boolean writeInputFile( MerlinApp app, MerlinData md, File f, InfernoUtil.KBInfo kb, Param p ) {
		// IOException from the real writer is caught here: the stack trace goes to stderr, an
		// error dialog names the absolute path, and false is returned instead of rethrowing.
		try {
			writeInputFile( md, f.getParentFile( ), InfernoUtil.rootFn( f.getName( ) ), kb, p );
			return true;
		}
		catch ( IOException e ) {
			e.printStackTrace( );
			app.error( Intl.intl("File Error"), String.format( Intl.intl("Could not write file: %s"), f.getAbsolutePath( ) ) );
			return false;
		}
	}
	
	/**
	 * Builds every index map first, then writes the sections in the order the simulator reads
	 * them. Sections near the top, such as [doors], already use distribution indexes that are only
	 * written out in [distributions] near the end.
	 */
	public static void writeInputFile( MerlinData md, File dir, String rootFn, InfernoUtil.KBInfo kb, Param p ) throws IOException {
		// Runs before anything else because writeParam checks whether the geometry and views files
		// exist, and names them in [param] only if they do.
		createMetaFiles( md, p );
		File inputFile = FileUtil.getInputFn( dir, rootFn );
		// try-with-resources closes the UTF-8 writer even if a section writer throws, and
		// md.endRead in the inner finally runs before the close.
		try (PrintWriter fWrite = IOUtil.newPrintWriterUTF8( inputFile.getAbsolutePath( ) )) {
			// All reading of the model data happens between beginRead and endRead, and endRead is
			// placed in finally so it runs even when a writer throws.
			md.beginRead( );
			try {
				// The gathering order matters: profiles and counters are collected from the
				// behavior map, functions from the profile and behavior keys, and distributions
				// from both maps, because urns are rewritten as urns over profile and behavior
				// indexes.
				Map<BehaviorSim, Integer> behaviors = getBehaviors( kb.kb );
				Map<OccProfileSim, Integer> profiles = getProfiles( kb.kb, behaviors );
				Map<OccProfileSim.IShapeGen, Integer> shapes = getShapes( kb.kb );
				Map<IFunction1d, Integer> functions = getFunctions( kb.kb, profiles.keySet( ), behaviors.keySet( ) );
				Map<IDistributedVal<?>, Integer> distributions = getDistributions( kb.kb, profiles, behaviors );
				Map<Material, Integer> mats = getMatMap( kb.kb );
				Map<Counter, Integer> counters = getCounters( kb.kb, behaviors.keySet( ) );
				Map<AssistedEvacTeam, Integer> aeteams = getAETeams( kb.kb );
				Map<OccProfileSim.CompRestrictions, Integer> compRestrictionsMap = getCompRestrictions( kb.kb );
				
				// print in order required for simulator to read properly within simulator
				writeVersion( fWrite );
				writeParam( fWrite, p );
				writeMaterials( fWrite, kb.kb, mats );
				writeFloors( fWrite, md );
				// writeNodes and writeVerts return the identity maps from node and vertex to file
				// index. Stairs, doors, edges, the mesh, elevators, events, component restrictions
				// and occupant sources all look their entries up in these maps.
				Map<ANode, Integer> nodeMap = writeNodes( fWrite, kb );
				Map<Vertex, Integer> vertMap = writeVerts( fWrite, kb.kb );
				writeStairs( fWrite, kb.kb, nodeMap );
				writeDoors( fWrite, kb.kb, nodeMap, distributions );
				writeEdges( fWrite, kb.kb, nodeMap, vertMap );
				writeMesh( fWrite, kb.kb, nodeMap, vertMap );
				writeCameras( fWrite, kb.kb );
				writeBlockages( fWrite, kb.kb, mats );
				writeElevators( fWrite, kb.kb, nodeMap );
				writeEvents( fWrite, kb.kb, nodeMap );
				writeJson( fWrite, md, kb.kb );
				writeShapes( fWrite, kb.kb, shapes, distributions );
				writeAssistedEvacTeams( fWrite, aeteams );
				writeBehaviors( fWrite, kb.kb, behaviors, profiles, nodeMap, distributions, counters, shapes, aeteams, functions, compRestrictionsMap );
				writeTags( fWrite, kb.kb );
				writeProfiles( fWrite, profiles.keySet( ), shapes, functions, distributions, compRestrictionsMap );
				writeFunctions( fWrite, functions.keySet( ) );
				writeDistributions( fWrite, distributions.keySet( ) );
				writeCompRestrictions( fWrite, compRestrictionsMap, nodeMap );
				writeOccs( fWrite, kb.kb, profiles, behaviors, functions, shapes, compRestrictionsMap );
				writeOccSources( fWrite, kb.kb, profiles, behaviors, functions, nodeMap, distributions );
				writeOccGroups( fWrite, kb.kb, profiles, behaviors, distributions );
				writeCounters( fWrite, counters );
			}
			finally {
				md.endRead( );
			}
		}
	}
	
	/** call this before creating any rootFn.input file, to ensure that the views and geom files exist for the simulator */
	public static void createMetaFiles( MerlinData md, Param p ) throws IOException {
		File visFile = new File( p.imported_geom );
		File viewsFile = new File( p.views );
		WriteViews.writeInputFile( md, viewsFile.getAbsolutePath( ) );
		// Views-file errors propagate to the caller, but a failure writing the geometry file is
		// only logged. In that case the file may not exist, and writeParam then leaves
		// imported_geom out of [param].
		try {
			WriteVis.writeVis( md, visFile, false );
		}
		catch ( IOException e) {
			System.err.println( "[WriteMesh] Could not create geom file:" );
			e.printStackTrace( );
		}
	}
	
	/**
	 * Collects the counters used by ChangeCounterGoal and WaitForCounterGoal in the given
	 * behaviors. The map is identity-keyed, so two distinct Counter objects get separate indexes
	 * even if they compare equal.
	 */
	private static Map<Counter, Integer> getCounters( KB kb, Collection<BehaviorSim> behaviors ) {
		Map<Counter, Integer> counters = new LinkedIdentityHashMap<Counter, Integer>( );
		// The value stored is the map size at first insertion, so each counter's index equals its
		// position in iteration order. writeCounters and the change_counter and wait_counter
		// commands depend on this.
		Consumer<Counter> add = c -> counters.putIfAbsent( c, counters.size( ) );
		for ( BehaviorSim behavior : behaviors ) {
			for ( IGoal goal : behavior ) {
				if ( goal instanceof ChangeCounterGoal )
					add.accept( ((ChangeCounterGoal)goal).counter );
				else if ( goal instanceof WaitForCounterGoal )
					add.accept( ((WaitForCounterGoal)goal).counter );
			}
		}
		
		return counters;
	}

	/** includes excluded profiles */
	private static Map<OccProfileSim, Integer> getProfiles( KB kb, Map<BehaviorSim, Integer> behaviors ) {
		// The index order is: profiles of placed occupants first, then profiles offered by
		// occupant sources, then profiles that behaviors refer to. Each one keeps the index of its
		// first appearance.
		final LinkedHashMap<OccProfileSim, Integer> profileIxMap = new LinkedHashMap<OccProfileSim, Integer>( );
		for ( Occupant occ : kb.getOccs( ) ) {
			profileIxMap.putIfAbsent( occ.parentProfile, profileIxMap.size( ) );
		}
		for ( OccSource occSource : kb.getOccSources( ) ) {
			for ( OccProfileSim prof : occSource.getProfiles(false) ) {
				profileIxMap.putIfAbsent( prof, profileIxMap.size( ) );
			}
		}
		
		// add profiles referenced by change profile goals
		Set<BehaviorSim> visitedBehaviors = new IdentityHashSet<BehaviorSim>( );
		// visitedBehaviors is shared across all calls, so a behavior reached from several starting
		// behaviors is only walked once.
		for ( BehaviorSim behavior : behaviors.keySet( ) ) {
			behavior.getReferencedProfiles( visitedBehaviors, profile -> { profileIxMap.putIfAbsent( profile, profileIxMap.size( ) ); } );
		}
		return profileIxMap;
	}
	
	/** includes only reachable behaviors */
	private static Map<BehaviorSim,Integer> getBehaviors( KB kb ) {
		// Directly used behaviors come from occupants and occupant sources. Their indexes come
		// first, followed by the ones added while collecting references.
		Map<BehaviorSim, Integer> result = new LinkedHashMap<BehaviorSim, Integer>( );
		Set<BehaviorSim> usedBehaviors = new LinkedHashSet<>( );
		kb.getOccs( ).forEach( occ -> usedBehaviors.add( occ.behavior ) );
		kb.getOccSources( ).forEach( source -> usedBehaviors.addAll( source.getBehaviors( ) ) );
		
		// add behaviors referenced by change-behavior goals
		Set<BehaviorSim> allUsedBehaviors = new LinkedHashSet<>( usedBehaviors );
		// The seed set is iterated while allUsedBehaviors, a separate copy, is the one that
		// receives referenced behaviors, so the iteration is not disturbed by the additions.
		usedBehaviors.forEach( b -> b.getReferencedBehaviors( allUsedBehaviors ) );

		// result keeps allUsedBehaviors' insertion order, so behavior index equals position.
		// writeBehaviors relies on this when it numbers its lines with a running counter.
		allUsedBehaviors.forEach( b -> result.putIfAbsent( b, result.size( ) ) );
		return result;
	}
	
	/**
	 * Collects the body shape generators the file refers to: polygon bodies of placed occupants,
	 * each occupant's profile shape, shapes its behavior may switch it to later, and shapes
	 * occupant sources may produce later. The map is keyed by equals, so equal generators share
	 * one index.
	 */
	private static Map<OccProfileSim.IShapeGen, Integer> getShapes( KB kb ) {
		LinkedHashMap<OccProfileSim.IShapeGen, Integer> shapeIxMap = new LinkedHashMap<OccProfileSim.IShapeGen, Integer>( );
		Consumer<OccProfileSim.IShapeGen> addShape = shape -> shapeIxMap.putIfAbsent( shape, shapeIxMap.size( ) );
		Set<BehaviorSim> visitedBehaviors = new IdentityHashSet<BehaviorSim>( );
		
		for ( Occupant occ : kb.getOccs( ) ) {
			// Only polygon bodies are added from the occupant itself. A cylinder that differs from
			// its profile is written in writeOccs as inline diameter and height when its generator
			// has no index.
			if ( occ.bodyShape instanceof PolygonShape ) {
				addShape.accept( occ.bodyShape.toShapeGen( ) );
			}
			addShape.accept( occ.parentProfile.getProp( OccProfileSim.PROP_SHAPE ) );
			// The shared visitedBehaviors set means a behavior used by many occupants is scanned
			// for future shape values only once.
			occ.behavior.getFutureProfileValues( visitedBehaviors, OccProfileSim.PROP_SHAPE, addShape );
		}
		
		for ( OccSource occSource : kb.getOccSources( ) ) {
			occSource.getFutureProfileValues( OccProfileSim.PROP_SHAPE, addShape );
		}
		
		return shapeIxMap;
	}
	
	/**
	 * Gathers every speed and fundamental-diagram function the occupant, profile and behavior
	 * entries refer to, in first-seen order, so they can be written once in [functions] and
	 * referred to by index.
	 */
	private static Map<IFunction1d, Integer> getFunctions( KB kb, Collection<OccProfileSim> profiles, Collection<BehaviorSim> behaviors ) {
		Map<IFunction1d, Integer> functions = new LinkedHashMap<IFunction1d, Integer>( );
		Consumer<IFunction1d> add = f -> functions.putIfAbsent( f, functions.size( ) );
		
		// Nine functions per occupant: the level fundamental plus up and down speed and
		// fundamental for stairs and for ramps.
		for ( Occupant o : kb.getOccs( ) ) {
			add.accept( o.fundamental );
			add.accept( o.stairSpeed.upSpeed );
			add.accept( o.stairSpeed.upFundamental );
			add.accept( o.stairSpeed.downSpeed );
			add.accept( o.stairSpeed.downFundamental );
			add.accept( o.rampSpeed.upSpeed );
			add.accept( o.rampSpeed.upFundamental );
			add.accept( o.rampSpeed.downSpeed );
			add.accept( o.rampSpeed.downFundamental );
		}
		
		for ( OccSource occSource : kb.getOccSources( ) ) {
			add.accept( occSource.getFlowrate( ) );
		}
		
		// For profiles, the stair and ramp fundamentals are stored as IProfileFunction and are
		// resolved against the profile with apply. writeOccs compares occupant functions against
		// the same resolved values.
		for ( OccProfileSim prof : profiles ) {
			add.accept( (IFunction1d)prof.getProperty( OccProfileSim.PROP_FUNDAMENTAL ) );
			add.accept( (IFunction1d)prof.getProperty( OccProfileSim.PROP_STAIR_SPEED_UP ) );
			add.accept( ((OccProfileSim.IProfileFunction)prof.getProperty( OccProfileSim.PROP_STAIR_FUNDAMENTAL_UP )).apply( prof ) );
			add.accept( (IFunction1d)prof.getProperty( OccProfileSim.PROP_STAIR_SPEED_DOWN ) );
			add.accept( ((OccProfileSim.IProfileFunction)prof.getProperty( OccProfileSim.PROP_STAIR_FUNDAMENTAL_DOWN )).apply( prof ) );
			add.accept( (IFunction1d)prof.getProperty( OccProfileSim.PROP_RAMP_SPEED_UP ) );
			add.accept( ((OccProfileSim.IProfileFunction)prof.getProperty( OccProfileSim.PROP_RAMP_FUNDAMENTAL_UP )).apply( prof ) );
			add.accept( (IFunction1d)prof.getProperty( OccProfileSim.PROP_RAMP_SPEED_DOWN ) );
			add.accept( ((OccProfileSim.IProfileFunction)prof.getProperty( OccProfileSim.PROP_RAMP_FUNDAMENTAL_DOWN )).apply( prof ) );
		}
		
		// Behaviors can set an occupant property to a function at run time, and the set_prop
		// command writes that function's index, so it must be registered here.
		for ( BehaviorSim behavior : behaviors ) {
			for ( IGoal goal : behavior ) {
				if ( goal instanceof SetOccPropGoal<?> ) {
					SetOccPropGoal<?> sopg = (SetOccPropGoal<?>)goal;
					if ( sopg.value instanceof IFunction1d ) {
						add.accept( (IFunction1d)sopg.value );
					}
				}
			}
		}
		
		return functions;
	}
	
	/**
	 * Gathers every distribution and urn the file refers to by index: distributed profile
	 * properties, non-constant cylinder dimensions, wait times in goals, group sizes, door wait
	 * times, and the urns of occupant sources and change goals. Like the other maps, each value
	 * equals its insertion position.
	 */
	private static Map<IDistributedVal<?>, Integer> getDistributions( KB kb, Map<OccProfileSim, Integer> profiles, Map<BehaviorSim, Integer> behaviors ) {
		Map<IDistributedVal<?>, Integer> distributions = new LinkedHashMap<IDistributedVal<?>, Integer>( );
		Consumer<IDistributedVal<?>> addDist = dist -> distributions.putIfAbsent( dist, distributions.size( ) );
		
		// getProfileProp returns the String sentinel DO_NOT_WRITE for unset or default properties,
		// and that sentinel fails the instanceof checks below, so such properties add nothing.
		Map<Object, IPropertySet.Prop<?>> allProps = OccProfileSim.PROP_TYPES_MAP;
		for ( OccProfileSim prof : profiles.keySet( ) ) {
			for ( IPropertySet.Prop<?> p : allProps.values( ) ) {
				Object prop = getProfileProp( prof, p );
				if ( prop instanceof IDistributedVal ) {
					addDist.accept( (IDistributedVal)prop );
				}
				else if ( prop instanceof OccProfileSim.CylShapeGen ) {
					OccProfileSim.CylShapeGen cyl = (OccProfileSim.CylShapeGen)prop;
					if ( !(cyl.shoulderWidth instanceof ConstantCurve) )
						addDist.accept( cyl.shoulderWidth );
					if ( !(cyl.height instanceof ConstantCurve) )
						addDist.accept( cyl.height );
				}
			}
		}
		
		// Every goal type that writeBehaviors turns into a curve index is registered here; a
		// WaitGoal or WaitUntilGoal curve missing from this map would make the later
		// distributions.get return null.
		for ( BehaviorSim goal : behaviors.keySet( ) ) {
			for ( IGoal g : goal ) {
				if ( g instanceof WaitGoal )
					addDist.accept( ((WaitGoal)g).time );
				else if ( g instanceof WaitUntilGoal ) {
					WaitUntilGoal wg = (WaitUntilGoal)g;
					if ( wg.waitSrc instanceof IWaitUntilSrc.SimpleWaitUntilSrc ) {
						addDist.accept( ((IWaitUntilSrc.SimpleWaitUntilSrc)wg.waitSrc).d_waitTime );
					}
					else if ( wg.waitSrc instanceof IWaitUntilSrc.CycledWaitUntilSrc ) {
						addDist.accept( ((IWaitUntilSrc.CycledWaitUntilSrc)wg.waitSrc).d_initialTime );
						addDist.accept( ((IWaitUntilSrc.CycledWaitUntilSrc)wg.waitSrc).d_intervalTime );
					}
					else if ( wg.waitSrc instanceof IWaitUntilSrc.ListedWaitUntilSrc ) {
						IWaitUntilSrc.ListedWaitUntilSrc listSrc = (IWaitUntilSrc.ListedWaitUntilSrc)wg.waitSrc;
						for ( ICurve curve : listSrc.d_goTimes )
							addDist.accept( curve );
					}
				}
				else if ( g instanceof SetOccPropGoal<?> ) {
					SetOccPropGoal<?> sopg = (SetOccPropGoal<?>)g;
					if ( sopg.value instanceof IDistributedVal ) {
						addDist.accept( (IDistributedVal<?>)sopg.value );
					}
				}
			}
		}
		
		// minNumberOfMembers is registered only when smaller groups are allowed, matching
		// writeOccGroups, which only writes it in that case.
		for ( OccGroupType groupType : kb.getOccupantGroupTypes() ) {
			if( groupType.allowSmallerGroups )
				addDist.accept( groupType.minNumberOfMembers );
			addDist.accept( groupType.prefNumberOfMembers );
			// need to add distributions for each profile map value (if specified)
			if( groupType.profileMap != null )
				for( OccProfileSim prof : groupType.profileMap.keySet( ) ) {
					OccGroupType.GroupCreationData groupCreationData = groupType.profileMap.get( prof );
					addDist.accept( groupCreationData.prefNumberOfMembers );
					if ( groupCreationData.allowSmallerGroups )
						addDist.accept( groupCreationData.minNumberOfMembers );
				}
		}
		
		for ( ANode door : kb.getDoorNodes( ) ) {
			IDistributedVal<?> waitTime = door.doorQueue.getWaitTime( );
			// if either null or (ConstantCurve with val ~=0), then no need to write this one out. otherwise, we should write it.
			if ( waitTime != null && ( !(waitTime instanceof ConstantCurve) || !theUtil.eq0( ((ConstantCurve)waitTime).getValue( ).getValueNoUnit( ), 1E-6 ) ) ) {
				addDist.accept( waitTime );
			}
		}
		
		// Urns over profiles and behaviors are rewritten as urns over their indexes, and those
		// index urns are what get written. Writers later rebuild the same index urn and look it
		// up, so the lookup depends on the rebuilt urn comparing equal to this one.
		for ( OccSource source : kb.getOccSources( ) ) {
			addDist.accept( toIndexUrn( source.getProfileUrn( ), profiles::get ) );
			addDist.accept( toIndexUrn( source.getBehaviorUrn( ), behaviors::get ) );
			if ( source.getGroupUrn( ) != null ) {
				// Group-template urns are indexed by each type's own getID rather than by a map
				// built here.
				addDist.accept( toIndexUrn( source.getGroupUrn( ), type -> type.getID( ) ) );
			}
		}
		
		// Change goals carry urns too, registered in the same rewritten form that writeBehaviors
		// rebuilds for change_behavior and change_profile.
		for ( BehaviorSim behavior : behaviors.keySet( ) ) {
			for ( IGoal goal : behavior.goals ) {
				if ( goal instanceof ChangeBehaviorGoal ) {
					ChangeBehaviorGoal changeBehaviorGoal = (ChangeBehaviorGoal)goal;
					addDist.accept( toIndexUrn( changeBehaviorGoal.getBehaviorUrn( ), behaviors::get ) );
				}
				else if ( goal instanceof ChangeProfileGoal ) {
					ChangeProfileGoal changeProfileGoal = (ChangeProfileGoal)goal;
					addDist.accept( toIndexUrn( changeProfileGoal.getProfileUrn( ), profiles::get ) );
				}
			}
		}
		
		return distributions;
	}
	
	/**
	 * Sentinel returned by getProfileProp; convertOccProfileToJson compares against it by
	 * reference, so a real property value that happened to equal this text would still be written.
	 */
	private static final Object DO_NOT_WRITE = "DO_NOT_WRITE";
	
	/**
	 * Yields DO_NOT_WRITE when the profile does not define the property, or when its value equals
	 * the property's default by Objects.equals. This keeps profile JSON down to the values that
	 * differ from the defaults.
	 */
	private static Object getProfileProp( OccProfileSim prof, IPropertySet.Prop<?> p ) {
		if ( !prof.isDefined( p ) )
			return DO_NOT_WRITE;

		Object prop = prof.getProperty( p );

		// if prop == default value for this property, then it was never set, and no need to output it
		if ( Objects.equals( prop, p.defVal ) ){
			return DO_NOT_WRITE;
		}
		return prop;
	}
	
	/**
	 * Writes the header section: [version], the number 9 from CURR_VERSION, and a blank line.
	 */
	public static void writeVersion( PrintWriter out ) {
		out.println( "[version]" );
		out.println( CURR_VERSION );
	
		out.println( );
	}

	/**
	 * Writes [param] as "name value" lines grouped by blank lines. Each group pads names to its
	 * own width so the values line up within the group.
	 */
	public static void writeParam( PrintWriter out, Param p ) {
		out.println( "[param]" );

		// The width only affects padding; a name longer than its width is still written whole,
		// followed by a single space.
		writeParam( out, p, 8, "show_vis" );
		out.println( );
		writeParam( out, p, 12, "dt_init" );
		writeParam( out, p, 12, "max_time" );
		writeParam( out, p, 12, "dt_csv_data" );
		writeParam( out, p, 12, "dt_vis" );
		writeParam( out, p, 12, "dt_wall_meta" );
		writeParam( out, p, 12, "dt_snapshot" );
		out.println( );
		writeParam( out, p, 17, "reactive_steering" );
		writeParam( out, p, 17, "inertia" );
		writeParam( out, p, 17, "handle_collisions" );
		writeParam( out, p, 17, "vel_from_density" );
		writeParam( out, p, 17, "density_max" );
		out.println( );
		writeParam( out, p, 17, "specific_flowrate_max" );
		writeParam( out, p, 27, "door_flow_from_density" );
		writeParam( out, p, 27, "door_flow_density_min" );
		writeParam( out, p, 27, "door_flow_density_max" );
		writeParam( out, p, 27, "boundary_layer" );
		writeParam( out, p, 27, "low_speed_threshold" );
		writeParam( out, p, 27, "max_trim_error" );
		writeParam( out, p, 27, "min_flowrate_factor" );
		writeParam( out, p, 27, "occ_csv_file_as_one" );
		writeParam( out, p, 27, "write_occ_params_file" );
		writeParam( out, p, 27, "measurement_region_seekspeed" );
		writeParam( out, p, 27, "force_separation" );
		writeParam( out, p, 27, "social_distance_csv_output" );
		writeParam( out, p, 27, "social_distance_value" );
		writeParam( out, p, 27, "out_occ_time_history", true );
		writeParam( out, p, 27, "out_geom_time_history", true );
		writeParam( out, p, 27, "out_room_usage", true );
		writeParam( out, p, 27, "out_door_usage", true );
		writeParam( out, p, 27, "out_summary", true );
		writeParam( out, p, 27, "out_performance", true );
		writeParam( out, p, 27, "out_snapshot_base", true );
		writeParam( out, p, 27, "out_results", true );

		// do these files exist? if so, export their names
		File geomFile = new File(p.imported_geom);
		File viewsFile = new File(p.views);

		// These file names are only written when the file is present on disk at this moment, which
		// is why createMetaFiles must run first.
		if(geomFile.exists()){
			writeParam( out, p, 27, "imported_geom", true );
		}
		if(viewsFile.exists()){
			writeParam( out, p, 27, "views", true );
		}

		// The smoke-data parameters appear only when smvDataEnable is true, and smvSmokeSlowEnable
		// only when it is also true.
		if ( p.smvDataEnable ) {
			out.println( );
			writeParam( out, p, 19, "smvDataEnable" );
			if ( p.smvSmokeSlowEnable )
				writeParam( out, p, 19, "smvSmokeSlowEnable" );
			writeParam( out, p, 19, "smvDataFilePath" );
			writeParam( out, p, 19, "smvDataLastModified" );
			writeParam( out, p, 19, "smvHypoxiaLimit" );
		}

		out.println( );
	}

	/**
	 * Same as the five-argument form with isFileName false, so string values are written in full.
	 */
	private static void writeParam( PrintWriter out, Param p, int w, String name ) {
		writeParam(out, p, w, name, false);
	}

	/**
	 * p.get(name) must return a value for every name used above; booleans become 1 or 0, strings
	 * are quoted by escapeName, and anything else uses toString.
	 */
	private static void writeParam( PrintWriter out, Param p, int w, String name, boolean isFileName ) {
		Object oVal = p.get( name );
		assert oVal != null;
		String sVal;
		if ( oVal instanceof Boolean ) sVal = ((Boolean)oVal).booleanValue( ) ? "1" : "0";
		else if(oVal instanceof String){
			if(isFileName) {
				// For file names only the part after the last backslash is kept: a\b\c.txt becomes
				// c.txt. A value with no backslash is unchanged, because lastIndexOf gives -1 and
				// the substring starts at 0.
				oVal = ((String) oVal).substring(((String) oVal).lastIndexOf("\\") + 1);
			}
			sVal = escapeName( oVal.toString( ) );
		}
		else sVal = oVal.toString( );
		// With width 12, name dt_init and value 0.1 this prints dt_init padded to 12 columns, one
		// space, then 0.1.
		String formatStr = "%-" + w + "s %s%n";	// name, space, value
		out.printf( formatStr, name, sVal );
	}
	
	/**
	 * Writes [materials] only when at least one blockage has a display material; each line is
	 * index, image name, world width and world height.
	 */
	public static void writeMaterials( PrintWriter out, KB kb, Map<Material, Integer> mats ) {
		if ( mats.isEmpty( ) ) return;
		
		out.println( "[materials]" );

		for ( Map.Entry<Material, Integer> entry : mats.entrySet( ) ) {
			Material mat = entry.getKey( );
			// Uses the index already stored in the map rather than a running counter; getMatMap
			// assigns them in iteration order, so the two agree.
			out.printf( "%d: %s %s %s%n", entry.getValue( ),
					mat.imageName, df( mat.worldWidth ), df( mat.worldHeight ) );
		}
		
		out.println( );
	}

	/** returns a map from materials to a ix */
	private static Map<Material, Integer> getMatMap( KB kb ) {
		// Materials are indexed in the order blockages first use them; a null display is skipped,
		// and writeBlockages then writes -1 for that blockage.
		int ix = 0;
		Map<Material, Integer> mats = new LinkedHashMap<Material, Integer>( );
		for ( Blockage blkg : kb.getBlockages( ) ) {
			Material mat = blkg.getDisplay( );
			// containsKey guards the increment so that a material shared by several blockages
			// keeps its first index.
			if ( mat != null && !mats.containsKey( mat ) )
				mats.put( mat, ix++ );
		}
		return mats;
	}

	/**
	 * Floor lines are index, quoted floor name, and working height converted to
	 * InfernoUtil.LENGTH_UNIT; indexes follow the member order of md.floors.
	 */
	public static void writeFloors( PrintWriter out, MerlinData md ) {
		out.println( "[floors]" );

		int ix = 0;
		for ( Floor floor : md.floors.getMembers( Floor.class ) ) {
			out.printf( "%d: %s %s%n", ix, escapeName( floor.getName( ) ), df( floor.getWorkingZ( ).getValue( InfernoUtil.LENGTH_UNIT ) ) );
			ix++;
		}

		out.println( );
	}

	/** returns a map from node to node inputFileIx */
	public static Map<ANode, Integer> writeNodes( PrintWriter out, InfernoUtil.KBInfo kb ) {
		// first, make a map of node -> egress component
		Map<ANode, IEgressComp> nodeMap = new IdentityHashMap<ANode, IEgressComp>( );
		// Inverts the knowledge base's component-to-node map, so each node can find the egress
		// component whose color and opacity describe its display.
		for ( Map.Entry<IEgressComp, ANode> entry : kb.nodeMap.entrySet( ) ) {
			nodeMap.put( entry.getValue( ), entry.getKey( ) );
		}
		
		// Node indexes are identity-keyed because nodes are looked up as objects. Display entries
		// are keyed by the Face built in getNodeDisplay, so nodes with the same color and alpha
		// share one display index.
		final Map<ANode, Integer> nodeIxMap = new IdentityHashMap<ANode, Integer>( );
		final Map<IPrimProps, Integer> nodeDispMap = new HashMap<IPrimProps, Integer>( );
		// Display indexes are kept per node, because all [nodedisp] lines must be printed before
		// the [nodes] header.
		int[] nodeDisps = new int[kb.kb.getNodes( ).size( )];
		
		out.println( "[nodedisp]" );

		final int n = kb.kb.getNodes( ).size( );
		// First pass: assigns each node its position in kb.kb.getNodes() as its file index, and
		// emits a [nodedisp] line the first time each distinct display appears.
		for ( int m = 0; m < n; m++ ) {
			ANode node = (ANode)kb.kb.getNodes( ).get( m );
			nodeIxMap.put( node, m );
			nodeDisps[m] = getNodeDisplay( node, nodeMap, nodeDispMap, out );
		}
		out.println( );

		out.println( "[nodes]" );
		// Second pass: one line per node with index, quoted name, display index (-1 if none),
		// animation id, and an optional capacity suffix.
		for ( int m = 0; m < n; m++ ) {
			ANode n_ = (ANode)kb.kb.getNodes( ).get( m );

			String capacityStr = "";
			// A capacity adds ", count N" for a fixed maximum or ", dens D" for a density; no
			// capacity adds nothing.
			ANode.Capacity c = n_.getCapacity( );
			if ( c != null ) {
				if ( c instanceof ANode.Count ) {
					capacityStr += String.format( ", %s %d", "count", c.getMaxOccCount() );
				}
				else if ( c instanceof ANode.Density ) {
					// %f prints six decimal places, so a density of 2.5 appears as 2.500000.
					capacityStr += String.format( ", %s %f", "dens", ((ANode.Density)c).getDensity( ) );
				}
				else assert false;
			}

			// For example 4: "Lobby" 0, 17, count 50 describes node 4 with display 0 and animation
			// id 17.
			out.printf( "%d: %s %d, %d%s%n", m, escapeName( n_.name ), nodeDisps[m], n_.getAnimationId( ), capacityStr );
		}
		out.println( );

		return nodeIxMap;
	}

	/**
	 * Returns the display index for a node's component color, writing a new [nodedisp] line only
	 * when that color and alpha have not been seen before. It returns -1 when the node has no
	 * component or the component has no color.
	 */
	private static int getNodeDisplay( ANode node, Map<ANode, IEgressComp> nodeMap, Map<IPrimProps, Integer> nodeDispMap, PrintWriter out ) {
		IEgressComp comp = nodeMap.get( node );
		assert comp != null;
		// The null check keeps the -1 result when assertions are disabled and a node has no
		// component.
		if ( comp == null || comp.getColor( ) == null ) return -1;

		Color color = comp.getColor( );
		// Opacity is converted to an alpha byte by truncation, so 0.5 gives 127. The color is
		// rebuilt only when this differs from its own alpha.
		int alpha = (int)( comp.getOpacity( ) * 255 );
		if ( alpha != color.getAlpha( ) ) {
			color = new Color( color.getRed( ), color.getGreen( ), color.getBlue( ), alpha );
		}
		
		// Only color is set in the Face; deduplication depends on Face equality and hashing, since
		// the map is a HashMap.
		IPrimProps props = new IPrimProps.Face( color, null, 0 );
		Integer dix = nodeDispMap.get( props );
		if ( dix == null ) {
			dix = nodeDispMap.size( );
			nodeDispMap.put( props, dix );

			// write out new node display
			out.print( dix );
			out.print( ": " );
			// Writes the four RGBA components as floats, each followed by a space, e.g. 0: 1.0 0.0
			// 0.0 0.49803922 for red at opacity 0.5.
			float[] ccomps = new float[4];
			color.getComponents( ccomps );
			for ( float c : ccomps ) {
				out.print( c );
				out.print( " " );
			}
			out.println( );
		}

		// The new index is taken from the map size before insertion, so display indexes count up
		// from 0 in order of first appearance.
		return dix;
	}

	/** returns a map from vertices to vertex inputFileIx */
	public static Map<Vertex, Integer> writeVerts( PrintWriter out, KB kb ) {
		out.println( "[verts]" );
		
		final Map<Vertex, Integer> vertMap = new IdentityHashMap<Vertex, Integer>( );

		// Vertex index is its position in the mesh's vertex list, and the identity map lets edges
		// and triangles refer to vertices by that index.
		int ix = 0;
		for ( Vertex v : kb.getMesh( ).getVerts( ) ) {
			out.printf( "%d: %s %s %s%n", ix, df( v.p.x ), df( v.p.y ), df( v.p.z ) );
			vertMap.put( v, ix );
			ix++;
		}

		out.println( );

		return vertMap;
	}

	/**
	 * Writes [stairs] as running stair index, node file index, rise and tread; each stair node
	 * must be in nodeMap, since the lookup result is unboxed to int.
	 */
	public static void writeStairs( PrintWriter out, KB kb, Map<ANode, Integer> nodeMap ) {
		out.println( "[stairs]" );

		int ix = 0;
		for ( ANode stair : kb.getStairNodes( ) ) {
			int ixNode = nodeMap.get( stair );
			StairData sd = stair.stairData;
			out.printf( "%d: %d %s %s%n", ix, ixNode, df( sd.rise ), df( sd.tread ) );
			ix++;
		}

		out.println( );
	}

	/** 
	 * writes the door id, node id, effective width, room1, room2, door flowrate, door dir, door wait time
	 * 
	 * door flowrate will be '-' if not a fixed flowrate.
	 * door dir will be '-', 'dir+' or 'dir-'. dir+/dir- indicates positive/negative direction enforcement
	 * door wait time will be '-' if null or ConstantCurve == 0, else valid distribution id
	 */
	public static void writeDoors( PrintWriter out, KB kb, Map<ANode, Integer> nodeMap, Map<IDistributedVal<?>, Integer> distributions ) {
		// Each door line is: door index, node index, effective width, the two room node indexes
		// (or '-'), fixed flowrate, direction, wait-time distribution index.
		out.println( "[doors]" );

		int ix = 0;
		for ( ANode door : kb.getDoorNodes( )) {
			DoorQueue dq = door.doorQueue;
			int ixNode = nodeMap.get( door );
			double effWid = dq.getEffWidth( );
			String r1 = "-", r2 = "-";
			// The rooms are optional, and each one missing is written as '-'; a present room must
			// be in nodeMap or toString fails on null.
			if ( dq.getR1( ) != null ) r1 = nodeMap.get( dq.getR1( ) ).toString( );
			if ( dq.getR2( ) != null ) r2 = nodeMap.get( dq.getR2( ) ).toString( );
			IDoorFlowrate fr = dq.getFlowrate( );
			DoorDir onewayDir = door.getOnewayDir( );
			IDistributedVal<?> waitTime = door.doorQueue.getWaitTime( );
			// if either null or (ConstantCurve with val ~=0), then n/a. otherwise, should not be null
			// note: the 1E-6 below should match the one in getDistributions()
			String wt = ( waitTime != null && ( !(waitTime instanceof ConstantCurve) || !theUtil.eq0( ((ConstantCurve)waitTime).getAvg().getValueNoUnit(), 1E-6 ) ) ) ? ""+distributions.get(waitTime) : "-";
			out.printf( "%d: %d %s %s %s %s %s %s%n", ix, ixNode, df( effWid ), r1, r2, format(fr), format(onewayDir), wt );
			ix++;
		}

		out.println( );
	}
	
	/**
	 * Only a fixed flowrate has a value to write, e.g. 1.3 prints as 1.3; any other flowrate
	 * model, or null, prints '-'.
	 */
	private static String format( IDoorFlowrate fr ) {
		if ( fr instanceof IDoorFlowrate.Fixed ) {
			IDoorFlowrate.Fixed fixed = (IDoorFlowrate.Fixed)fr;
			return df(fixed.flowrate);
		}
		return "-";
	}
	
	/**
	 * A null direction means no one-way rule and prints '-'. POSITIVE prints dir+ and any other
	 * value prints dir-.
	 */
	private static String format( DoorDir dir ) {
		if ( dir == null )
			return "-";
		if ( dir == DoorDir.POSITIVE )
			return "dir+";
		return "dir-";
	}

	/**
	 * Each triangle line is: triangle index, node index, terrain type, and its three vertex
	 * indexes, so writeNodes and writeVerts must have run first.
	 */
	public static void writeMesh( PrintWriter out, KB kb, Map<ANode, Integer> nodeMap, Map<Vertex, Integer> vertMap ) {
		out.println( "[navmesh]" );

		int ix = 0;
		for ( Tri mt : kb.getMesh( ).getTris( ) ) {
			int ixNode = nodeMap.get( mt.node );
			String strType = getTypeStr( mt.terrain );
			// Triangle indexes follow mesh order; blockages and speed-modifier events refer to
			// triangles by id instead, so they depend on tri ids matching this order.
			out.printf( "%d: %d %s %d %d %d%n", ix, ixNode, strType, vertMap.get( mt.v[ 0 ] ), vertMap.get( mt.v[ 1 ] ), vertMap.get( mt.v[ 2 ] ) );
			ix++;
		}
		
		out.println( );
	}
	/**
	 * Prints each index followed by a space, so a list 3, 8 prints "3 8 " with a trailing space
	 * and an empty list prints nothing.
	 */
	private static void writeIndexes( PrintWriter out, int... ixes ) {
		for ( int triid : ixes ) {
			out.print( triid );
			out.print( ' ' );
		}
	}
	/**
	 * Collection form of writeIndexes; unboxing fails on a null element.
	 */
	private static void writeIndexes( PrintWriter out, Collection<Integer> ixes ) {
		for ( int triid : ixes ) {
			out.print( triid );
			out.print( ' ' );
		}
	}
	/**
	 * Writes getId of each object rather than a map lookup, with the same trailing-space layout as
	 * writeIndexes.
	 */
	private static void writeObjIndexes( PrintWriter out, Collection<? extends IIdentifiable> ixes ) {
		for ( IIdentifiable obj : ixes ) {
			out.print( obj.getId( ) );
			out.print( ' ' );
		}
	}
	
	/**
	 * Writes [blockages] only if any exist; each line is index, quoted name, material index,
	 * velocity factor and the covered triangle ids.
	 */
	public static void writeBlockages( PrintWriter out, KB kb, Map<Material, Integer> mats ) {
		if ( kb.getBlockages( ).isEmpty( ) ) return;
		out.println( "[blockages]" );
		
		int ix = 0;
		for ( Blockage blkg : kb.getBlockages( ) ) {
			// The -1 fallback covers blockages whose display material is null, since getMatMap
			// skipped those.
			Integer matix = mats.get( blkg.getDisplay( ) );
			if ( matix == null )
				matix = -1;
			out.printf( "%d: %s %d %s ", ix, escapeName( blkg.getName( ) ), matix, df( blkg.getVelFactor( ) ) );
			// The ids come from the blockage itself, not from a map built here.
			writeIndexes( out, blkg.getTriIds( ) );
			out.println( );
			ix++;
		}
		out.println( );
	}

	/**
	 * Each camera line holds name, 2D for orthographic or 3D otherwise, field of view, location,
	 * reference point, up vector, zoom, zoom location and a security flag.
	 */
	public static void writeCameras( PrintWriter out, KB kb ) {
		if ( kb.getCameras( ).isEmpty( ) ) return;
		out.println( "[cameras]" );

		int ix = 0;
		for ( Camera cam : kb.getCameras( ) ) {
			Point3d loc = cam.get( Camera.PROP_LOC );
			Point3d ref = cam.get( Camera.PROP_REF );
			Vector3d up = cam.get( Camera.PROP_UP );
			Point2d zoomLoc = cam.get( Camera.PROP_ZOOM_LOC );
			// The tuples are parenthesized and space-separated, e.g. (0.0 0.0 10.0) for the
			// location; the security flag is the last field, 1 or 0.
			out.printf( "%d: %s %s %s (%s %s %s) (%s %s %s) (%s %s %s) %s (%s %s) %d",
					ix, escapeName( cam.get( Camera.PROP_NAME ) ), cam.get( Camera.PROP_TYPE )==Camera.Type.ORTHO ? "2D" : "3D",
					df( cam.get( Camera.PROP_FOV ) ),
					df( loc.x ), df( loc.y ), df( loc.z ),
					df( ref.x ), df( ref.y ), df( ref.z ),
					df( up.x ), df( up.y ), df( up.z ),
					df( cam.get( Camera.PROP_ZOOM ) ),
					df( zoomLoc.x ), df( zoomLoc.y ),
					cam.get( Camera.PROP_SECURITY ) ? 1 : 0
				);
			// Security cameras also get a pan axis and min, max and max speed for pan, tilt and
			// zoom, appended on the same line.
			if ( cam.get( Camera.PROP_SECURITY ) ) {
				Vector3d panAxis = cam.get( Camera.PROP_PTZ_ORIENT );
				Camera.PTZSpec pan = cam.get( Camera.PROP_PAN_INFO );
				Camera.PTZSpec tilt = cam.get( Camera.PROP_TILT_INFO );
				Camera.PTZSpec zoom = cam.get( Camera.PROP_ZOOM_INFO );
				out.printf( " (%s %s %s) (%s %s %s) (%s %s %s) (%s %s %s)",
						df( panAxis.x ), df( panAxis.y ), df( panAxis.z ),
						df( pan.rangeMin ), df( pan.rangeMax ), df( pan.maxSpeed ),
						df( tilt.rangeMin ), df( tilt.rangeMax ), df( tilt.maxSpeed ),
						df( zoom.rangeMin ), df( zoom.rangeMax ), df( zoom.maxSpeed )
					);
			}
			out.println( );
			ix++;
		}

		out.println( );
	}

	/**
	 * Writes one line per JSON-producing object: user JSON objects, measurement regions that are
	 * enabled, then custom scripts. The [json] header is written only when there is at least one.
	 */
	public static void writeJson( PrintWriter out, MerlinData md, KB kb ) {
		// note: we're just writing objects, structs, or arrays on a single line per obj. no lists.

		// first, scan data for all json objects
		Collection<IGetJson> stuffToWriteAsJson = new ArrayList<>();
		// flatten is asked for members of the given class, and for regions a filter keeps only
		// enabled ones, so disabled regions never reach the file.
		stuffToWriteAsJson.addAll( md.json.flatten( JsonObj.class ) );
		stuffToWriteAsJson.addAll( md.regions.flatten( MeasurementRegionObj.class, r -> r.isEnabled() ) );
		stuffToWriteAsJson.addAll( md.customScripts.flatten( ScriptObj.class ) );

		if( !stuffToWriteAsJson.isEmpty() ) {
			out.println( "[json]" );

			for( IGetJson obj : stuffToWriteAsJson ) {
				String str = obj.getJson();
				// Line breaks are replaced by spaces so that each object stays on a single line,
				// which is the one-object-per-line layout this section uses.
				str = str.replaceAll( "\n", " " );
				out.println(str);
			}
			out.println();
		}
	}

	/**
	 * Writes timed engine operations as "time command args" lines, in ascending time order because
	 * events is a SortedMap. Multi-operations are expanded so each simple operation gets its own
	 * line with the same time.
	 */
	public static void writeEvents( PrintWriter out, KB kb, Map<ANode, Integer> nodeMap ) {
		SortedMap<Double, EngineOp> events = kb.getEvents();

		if( events.isEmpty() )
			return;
		out.println( "[events]" );
		
		// construct a map from blockages to blockage ID
		Map<Blockage, Integer> blkgIdMap = new IdentityHashMap<Blockage, Integer>( );
		// Blockage ids here are positions in kb.getBlockages(), the same numbering writeBlockages
		// uses for its lines.
		for ( int m = 0; m < kb.getBlockages( ).size( ); m++ ) {
			blkgIdMap.put( kb.getBlockages( ).get( m ), m );
		}
		
		List<EngineOp> tevents = new ArrayList<EngineOp>( );
		// tevents is cleared and refilled for each time key, so ops from earlier times are not
		// repeated.
		for( Map.Entry<Double, EngineOp> entry : events.entrySet() ) {
			tevents.clear( );
			// Operation types not handled below print only the time and a space before the line
			// break.
			flatten( entry.getValue( ), tevents );
			for ( EngineOp op : tevents ) {
				out.print( df(entry.getKey( )) );
				out.print( ' ' );
				if( op instanceof EngineOp.AddBlockage ) {
					EngineOp.AddBlockage ablkg = (EngineOp.AddBlockage)op;
					out.printf( "add_blockage %s", blkgIdMap.get( ablkg.b ) );
				}
				else if( op instanceof EngineOp.RemoveBlockage ) {
					EngineOp.RemoveBlockage rblkg = (EngineOp.RemoveBlockage)op;
					out.printf( "remove_blockage %s", blkgIdMap.get( rblkg.b )  );
				}
				else if ( op instanceof EngineOp.SetDoorState ) {
					EngineOp.SetDoorState sds = (EngineOp.SetDoorState)op;
					int ix = nodeMap.get( sds.door );

					// An estimate with an infinite time, or no estimate, gives -1.0. getTime is
					// called twice with the same arguments, once to test and once to use.
					double openTime = ( sds.est != null && sds.est.getTime( kb, null ) != Double.POSITIVE_INFINITY ) ? sds.est.getTime( kb, null ) : -1.0;
					String cmd = "";
					// With openOrClose set, an op without an estimate writes open_door and one
					// with an estimate writes close_door. A direction change writes the new
					// one-way vector's x and y after the command name.
					if ( sds.openOrClose ) {
						cmd = sds.est == null ? "open_door" : "close_door";
					}
					else if ( sds.setDirection ) {
						cmd = "change_door_dir " + sds.onewayVec.x + " " + sds.onewayVec.y;
					}
					// %.1f keeps one decimal, so an estimated time of 12.34 prints as 12.3.
					out.printf( "%s %d %.1f", cmd, ix, openTime );
				}
				else if ( op instanceof EngineOp.SetSpeedModifier ) {
					EngineOp.SetSpeedModifier sm = (EngineOp.SetSpeedModifier)op;
					String type;
					// Only CONSTANT and FACTOR are mapped; any other type trips the assert, or
					// writes an empty type when assertions are off.
					switch ( sm.modifier.type ) {
						case CONSTANT: type = "CONSTANT"; break;
						case FACTOR: type = "FACTOR"; break;
						default:
							assert false;
							type = "";
					}
					out.printf( "set_speed_mod %s %s ", type, df( sm.modifier.value ) );
					// The affected triangles follow as their ids, with a trailing space.
					writeObjIndexes( out, sm.tris );
				}
				out.println( );
			}
		}
		out.println( );
	}
	
	/** if 'op' is not a MultiOp, then it is simply pushed into 'ops.' Otherwise, if a MultiOp, then flatten it into simple EngineOps.
	 * {@code ops} cannot contain {@code MultiOp} */
	private static void flatten( EngineOp op, List<EngineOp> ops ) {
		// Depth-first expansion with a stack: children are pushed in list order and popped in
		// reverse, so MultiOp[a, b, c] appends c, b, a. A nested MultiOp is expanded in place.
		Deque<EngineOp> open = new ArrayDeque<EngineOp>( );
		open.push( op );
		while ( !open.isEmpty( ) ) {
			op = open.pop( );
			if ( op instanceof EngineOp.MultiOp ) {
				EngineOp.MultiOp mop = (EngineOp.MultiOp)op;
				for ( EngineOp cop : mop.ops ) {
					open.push( cop );
				}
			}
			else {
				ops.add( op );
			}
		}
	}
	
	/**
	 * Writes the elevator sections: one JSON line per elevator, discharge timings, per-level data
	 * sorted by height, linked groups, and floor priorities. Nothing is written when the model has
	 * no elevators. An elevator's id is its position in em.getElevators(), and elevator goals use
	 * the same position.
	 */
	public static void writeElevators( PrintWriter out, KB kb, Map<ANode, Integer> nodeMap ) {
		ElevatorModel em = kb.getElevatorModel( );
		List<IElevator> elevators = em.getElevators( );
		if ( elevators.isEmpty( ) ) {
			return;
		}

		out.println( "[elevators]" );

		for ( int m=0; m < elevators.size( ); m++ ) {
			IElevator elevator = elevators.get( m );
			// Double-deck cars also name the lower and upper discharge node indexes; single-deck
			// ones carry only the initial floor node.
			JSONObject json = new JSONObject( );
			json.put("id", m);
			json.put("name",elevator.getName());
			json.put("call_distance",elevator.getCallDistance());
			json.put("double_deck", elevator.isDoubleDeck());
			json.put("initial_floor", nodeMap.get(elevator.getInitNode()));
			if(elevator.isDoubleDeck()) {
				json.put("lower_deck_discharge", nodeMap.get(elevator.getTargetNode()));
				json.put("upper_deck_discharge", nodeMap.get(elevator.getUpperTargetNode()));
			}
			out.println(json.toString());
		}
		out.println();

		// One line per elevator: id, discharge node index, open time, close delay, size factor and
		// max density.
		out.println( "[elevator-discharge]" );
		for ( int m=0; m < elevators.size( ); m++ ) {
			IElevator elevator = elevators.get( m );

			// The discharge node must be in nodeMap, because the lookup result is unboxed to int.
			int discharge = nodeMap.get(elevator.getTargetNode());
			double openTime = elevator.getOpenTime();
			double closeDelay = elevator.getCloseDelay();
			double sizeFactor = elevator.getSizeFactor();
			double maxDensity = elevator.getMaxDensity();
			out.printf( "%d: %d, %s, %s, %s, %s%n", m, discharge, df(openTime), df(closeDelay), df(sizeFactor), df(maxDensity) );
		}
		out.println();

		// [elevator-level-data]
		//		per level: elevator id, pickup node id, level id, open time, close time, pickup time, discharge time, tFirstAvailable

		// sort the levels of each elevator by z; the first is the base level
		out.println( "[elevator-level-data]" );
		for ( int m=0; m < elevators.size( ); m++ ) {
			IElevator elevator = elevators.get( m );

			List<ElevatorLevel> levels = elevator.getLevels( );

			// Collections.sort reorders the list returned by getLevels in place, by the minimum z
			// of each pickup node's bounds, so the lowest level is written first.
			Collections.sort( levels, new Comparator<ElevatorLevel>() {
				@Override
				public int compare(ElevatorLevel o1, ElevatorLevel o2) {
					AABox bounds1 = o1.pickupNode.getGeometryBounds();
					AABox bounds2 = o2.pickupNode.getGeometryBounds();
					return Double.compare(bounds1.getMinZ(), bounds2.getMinZ());
				}
			});

			// Levels of one elevator are contiguous; a blank line separates groups after the
			// first.
			if( m!=0 ) out.println();	// empty line between levels of separate elevators

			for ( ElevatorLevel level : levels ) {
				// disabled levels are written with an infinite tFirstAvailable
				double firstAvailable = level.isEnabled() ? level.tFirstAvailable : Double.POSITIVE_INFINITY;

				out.printf("%d, %d, %d, %s, %s, %s, %s, %s%n", m, nodeMap.get( level.pickupNode ), level.levelId, df(level.openTime), df(level.closeTime),
								df(level.getPickupTime( )), df(level.getDischargeTime( )), df(firstAvailable));
			}
		}

		out.println( );
		
		// Each linked set becomes one line of comma-separated elevator ids, in the set's iteration
		// order.
		Collection<Set<IElevator>> linkedElevators = em.getLinkedElevators( );
		if ( !linkedElevators.isEmpty( ) ) {
			out.println( "[elevator-links]" );
			for ( Set<IElevator> linkedSet : linkedElevators ) {
				Iterator<IElevator> it = linkedSet.iterator( );
				while ( it.hasNext( ) ) {
					// indexOf uses the elevator list order, so link ids match the ids in
					// [elevators].
					int ix = elevators.indexOf( it.next( ) );
					assert ix >= 0;
					out.print( ix );
					if ( it.hasNext( ) ) {
						out.print( ", " );
					}
				}
				out.println( );
			}
			out.println( );
		}
		
		// The [elevator-priority] header is written lazily, only once the first elevator with
		// priority floors is found.
		boolean priorityHeaderWritten = false;
		for ( int m=0; m < elevators.size( ); m++ ) {
			List<Integer> floorPriority = elevators.get( m ).getTopPriorityFloors( );
			if ( !floorPriority.isEmpty( ) ) {
				if ( !priorityHeaderWritten ) {
					out.println( "[elevator-priority]" );
					priorityHeaderWritten = true;
				}
				
				// The line starts with the elevator id, a comma and two spaces, then the floor
				// numbers as stored, e.g. 2,  5, 7.
				out.printf( "%d,  ", m );
				for ( int n=0; n < floorPriority.size( ); n++ ) {
					if ( n != 0 ) out.print( ", " );
					out.print( floorPriority.get( n ) );
				}
				out.println( );
			}
		}
		if ( priorityHeaderWritten ) {
			out.println( );
		}
	}

	/**
	 * Writes [edges] for boundaries, doors and exit doors, keyed by their two vertex indexes. Mesh
	 * edges are collected into one entry per unordered vertex pair first, and only certain edge
	 * types replace an entry already present.
	 */
	public static void writeEdges( PrintWriter out, KB kb, Map<ANode, Integer> nodeMap, Map<Vertex, Integer> vertMap ) {
		out.println( "[edges]" );

		// first, collect all edges into a map. we will filter out any undesired ones, then write them at the end
		Map<UEdge, EdgeData> edgeMap = new LinkedHashMap<UEdge, EdgeData>( );
		for ( WingedEdge e : kb.getMesh( ).getEdges( ) ) {
			EdgeData ed = e.data;
			int i1 = vertMap.get( e.base.n1 ), i2 = vertMap.get( e.base.n2 );
			// UEdge orders its two indexes, so vertices 5 and 2 map to the same key in either
			// direction.
			UEdge uedge = new UEdge( i1, i2 );
			EdgeData edExisting = edgeMap.get( uedge );
			// overwrite if no edge exists yet, if this edge has flag 1 set, or if this is a boundary (4) replacing an edge of type 0
			boolean overwrite = ( edExisting == null || ( ed.type & 1 ) > 0 || ( ed.type == 4 && edExisting.type == 0 ) );
			// For example a type-0 edge followed by a boundary of type 4 keeps the boundary, but a
			// boundary followed by type 0 keeps the boundary. Any type with bit 1 set, such as
			// door 1 or exit door 3, replaces whatever was there.
			if ( overwrite ) {
				edgeMap.put( uedge, ed );
			}
		}
		
		// ix counts only written edges, so edge indexes stay contiguous even when type-0 and other
		// types are skipped.
		int ix = 0;
		for ( Map.Entry<UEdge, EdgeData> entry : edgeMap.entrySet( ) ) {
			UEdge edge = entry.getKey( );
			EdgeData ed = entry.getValue( );
			// Line format is index, kind, then for doors the node index, then the two vertex
			// indexes, smaller first.
			switch( ed.type ) {
				case 4:
					out.printf( "%d: boundary  %d %d%n", ix, edge.i1, edge.i2 );
					ix++;
					break;

				case 1:
					int ixNode = nodeMap.get( ed.node );
					out.printf( "%d: door      %d %d %d%n", ix, ixNode, edge.i1, edge.i2 );
					ix++;
					break;

				case 3:
					ixNode = nodeMap.get(ed.node);
					out.printf( "%d: exit_door %d %d %d%n", ix, ixNode, edge.i1, edge.i2);
					ix++;
					break;

				// All other types, including 0, are silently not written.
				default:
			} // end switch
		} // end for

		out.println( );
	}

	/**
	 * Joins node indexes with ", "; a null collection means no restriction and gives any. For
	 * example nodes with indexes 3 and 8 give 3, 8.
	 */
	private static String strNodeList( Collection<ANode> nodes, Map<ANode, Integer> nodeMap ) {
		StringBuilder out = new StringBuilder( );

		// The trailing separator is stripped by deleting the last two characters, so the
		// collection is expected to be non-empty when not null.
		if ( nodes != null ) {
			for ( ANode n : nodes ) {
				int ixNode = nodeMap.get( n );
				out.append(String.format("%d, ", ixNode));
			}

			out.replace( out.length( ) - 2, out.length( ), "" ); // remove trailing ", "
		}
		else
			out.append("any");

		return out.toString( );
	}

	/** returns argument string directly if no escape codes found. otherwise, returns a string enclosed in quotes, where
	 * group 1 matches are kept as they are and all other matches get a preceding backslash. */
	public static String escape( Pattern escapePattern, String s ) {
		// An empty string is returned as is, unquoted, while quoteAndEscape would give two quote
		// marks.
		if ( s.isEmpty( ) ) return s;
		Matcher matcher = escapePattern.matcher( s );
		// A string with no match is returned unchanged and without quotes.
		if ( !matcher.find( ) ) return s;
		
		int prevEnd = 0;
		StringBuffer result = new StringBuffer( "\"" );
		do {
			result.append( s, prevEnd, matcher.start( ) );
			// Group 1 is the quoting trigger, which is kept as it is; any other match gets a
			// backslash. Under GOAL_ESCAPE, a b becomes "a b" in quotes, and x;y becomes "x\;y".
			String group1 = matcher.group( 1 );
			if ( group1 != null )
				result.append( group1 );
			else {
				// match[2], append a '\\' before the orig matched item. recall that in java, '\' must be encoded as '\\' :)
				result.append( '\\' );
				result.append( s, matcher.start( ), matcher.end( ) );
			}
			// Text between matches is copied unchanged, and the rest after the last match is
			// appended after the loop.
			prevEnd = matcher.end( );
		} while ( matcher.find( ) );
		result.append( s, prevEnd, s.length( ) );
		result.append( "\"" );
		return result.toString( );
	}
	
	/** as 'escape', except always returns in quoted form, even when no escapes replaced */
	public static String quoteAndEscape( Pattern escapePattern, String s ) {
		// Every match gets a backslash and the whole string is quoted even with no matches. Under
		// NAME_ESCAPE, He said "hi" becomes "He said \"hi\"", and an empty name becomes "".
		Matcher matcher = escapePattern.matcher( s );
		int prevEnd = 0;
		StringBuffer result = new StringBuffer( "\"" );
		while ( matcher.find( ) ) {
			result.append( s, prevEnd, matcher.start( ) );
			// append a '\\' before the orig matched item. recall that in java, '\' must be encoded as '\\' :)
			result.append( '\\' );
			result.append( s, matcher.start( ), matcher.end( ) );
			prevEnd = matcher.end( );
		}
		result.append( s, prevEnd, s.length( ) );
		result.append( "\"" );
		return result.toString( );
	}
	
	/** Goal fields: a space causes quoting, and each ';', '(', ')', quote or slash gets an escape code. */
	public static final Pattern GOAL_ESCAPE = Pattern.compile( "([ ])|([\\;\\(\\)\\\"\\\\])" );
	
	/** Name fields: escape codes will be added before each quote or slash. */
	public static final Pattern NAME_ESCAPE = Pattern.compile( "[\\\"\\\\]" );
	
	/** escapes an arbitrary name string, as whole string enclosed in quotes. */
	public static String escapeName( String name ) {
		// Used for node, floor, blockage, camera, shape and parameter names, so every such name in
		// the file is quoted.
		return quoteAndEscape( NAME_ESCAPE, name );
	}
	
	
	/**
	 * Writes [behaviors], one line per behavior in index order. Each goal becomes a short script
	 * command that refers to nodes, curves, counters, teams, shapes and urns by the indexes
	 * gathered earlier. The commands are joined with "; " and stored in a JSON object with the
	 * behavior's name and color.
	 */
	public static void writeBehaviors( PrintWriter out, KB kb, Map<BehaviorSim, Integer> behaviors, Map<OccProfileSim, Integer> profiles,
																Map<ANode, Integer> nodeMap, Map<IDistributedVal<?>, Integer> distributions,
																Map<Counter,Integer> counters, Map<OccProfileSim.IShapeGen,Integer> shapes,
																Map<AssistedEvacTeam, Integer> aeTeams, Map<IFunction1d, Integer> functions,
																Map<OccProfileSim.CompRestrictions, Integer> compRestrictionsMap ) {
		// Tags are written as a parenthesized, comma-separated list, each escaped with
		// GOAL_ESCAPE. Tags a b and c give ("a b", c).
		BiConsumer<StringBuilder, Collection<Tag>> formatTags = (sb, itags) -> {
			List<String> tags = itags.stream( ).map( tag -> escape( GOAL_ESCAPE, tag.name ) ).collect( Collectors.toList( ) );
			sb.append( '(' );
			sb.append( String.join( ", ", tags ) );
			sb.append( ')' );
		};
		
		// Behavior Scripts:
		out.println( "[behaviors]" );

		int ix = 0;
		// The running ix matches each behavior's map value because getBehaviors assigns values in
		// insertion order.
		for ( BehaviorSim script : behaviors.keySet( ) ) {
			out.printf( "%d: ", ix );

			// format each goal as a script command
			List<String> strVals = new ArrayList<String>( script.size( ) );
			for ( IGoal goal : script ) {
				if ( goal instanceof ExitGoal ) {
					// goto exit lists the allowed exit node indexes, or any when the goal has no
					// node list.
					String action = String.format( "goto exit %s", strNodeList( ( (ExitGoal)goal ).nodes, nodeMap ) );
					strVals.add( action );
				}
				else if ( goal instanceof PointGoal ) {
					Point3d pt = ( (PointGoal)goal ).ptSrc.getTriPoint( ).p;
					// The target point is written as literal coordinates, followed by the
					// acceptance radius.
					String action = String.format( "goto point (%s, %s, %s) %s", df(pt.x), df(pt.y), df(pt.z), df( ( (PointGoal)goal ).radius ) );
					strVals.add( action );
				}
				else if ( goal instanceof WaitGoal ) {
					WaitGoal wg = (WaitGoal)goal;
					// The wait time is referred to by its index in [distributions];
					// getDistributions registered it.
					String action = String.format( "wait curve %d", distributions.get( wg.time ) );
					strVals.add( action );
				}
				else if ( goal instanceof WaitUntilGoal ) {
					WaitUntilGoal wug = (WaitUntilGoal)goal;
					if ( wug.waitSrc instanceof IWaitUntilSrc.SimpleWaitUntilSrc ) {
						IWaitUntilSrc.SimpleWaitUntilSrc simpleSrc = (IWaitUntilSrc.SimpleWaitUntilSrc)wug.waitSrc;
						// The command takes the source's type text and one curve index for a
						// simple source, initial and interval indexes for a cycled source, or a
						// space-separated list of indexes for a listed source.
						String action = String.format( "wait_until %s %d", simpleSrc.getType( ), distributions.get( simpleSrc.d_waitTime ) );
						strVals.add( action );
					}
					else if ( wug.waitSrc instanceof IWaitUntilSrc.CycledWaitUntilSrc ){
						IWaitUntilSrc.CycledWaitUntilSrc cycleSrc = (IWaitUntilSrc.CycledWaitUntilSrc)wug.waitSrc;
						String action = String.format( "wait_until %s %d %d", cycleSrc.getType(), distributions.get( cycleSrc.d_initialTime ), distributions.get( cycleSrc.d_intervalTime ) );
						strVals.add( action );
					}
					else if ( wug.waitSrc instanceof IWaitUntilSrc.ListedWaitUntilSrc ){
						IWaitUntilSrc.ListedWaitUntilSrc listSrc = (IWaitUntilSrc.ListedWaitUntilSrc)wug.waitSrc;
						StringBuilder curveStr = new StringBuilder( );
						for ( ICurve goTime : listSrc.d_goTimes )
							curveStr.append( String.format( "%d ", distributions.get( goTime ) ) );
						// Removing the last character strips the trailing space, so the listed
						// curve set is expected to be non-empty.
						curveStr.replace( curveStr.length( ) - 1, curveStr.length( ), "" ); // remove trailing " "
						String action = String.format( "wait_until %s %s", listSrc.getType( ), curveStr.toString( ) );
						strVals.add( action );
					}
				}
				else if ( goal instanceof RoomGoal ){
					RoomGoal rg = (RoomGoal)goal;
					Collection<ANode> nodeTargets = rg.getRooms();
					String action = String.format( "goto room %s", strNodeList( nodeTargets, nodeMap ) );
					strVals.add( action );
				}
				else if ( goal instanceof WaitUntilInsideGoal ) {
					WaitUntilInsideGoal wg = (WaitUntilInsideGoal)goal;
					Collection<ANode> nodeTargets = wg.getGoals();
					String action = String.format( "wait_until_inside %s", strNodeList( nodeTargets, nodeMap ) );
					strVals.add( action );
				}
				else if ( goal instanceof ElevatorGoal ){
					ElevatorGoal eg = (ElevatorGoal)goal;
					// Elevators are named by their position in the elevator model's list, the same
					// ids used in [elevators].
					String action = writeElevatorGoal(eg, kb.getElevatorModel());
					strVals.add( action );
				}
				else if ( goal instanceof ChangeCounterGoal ) {
					ChangeCounterGoal ccg = (ChangeCounterGoal)goal;
					assert ccg.operator instanceof BigDecimalOp;
					// Only BigDecimalOp operators are written. For example adding 1 to counter 0
					// gives change_counter 0 + 1, and any other operator type adds no command for
					// this goal.
					if ( ccg.operator instanceof BigDecimalOp ) {
						BigDecimalOp bdo = (BigDecimalOp)ccg.operator;
						String opStr;
						switch ( bdo.type ) {
							case ADD: opStr = "+"; break;
							case SUBTRACT: opStr = "-"; break;
							case DIVIDE: opStr = "/"; break;
							case MULTIPLY: opStr = "*"; break;
							default:
								assert false;
								opStr = "+";
						}
						// The right-hand value is written with BigDecimal.toString, which can use
						// exponent notation for some scales.
						String action = String.format( "change_counter %d %s %s", counters.get( ccg.counter ), opStr, bdo.rval.toString( ) );
						strVals.add( action );
					}
				}
				else if ( goal instanceof WaitForCounterGoal ) {
					WaitForCounterGoal wfcg = (WaitForCounterGoal)goal;
					assert wfcg.condition instanceof ComparePredicate;
					if ( wfcg.condition instanceof ComparePredicate ) {
						ComparePredicate<BigDecimal, BigDecimal> cp = (ComparePredicate<BigDecimal, BigDecimal>)wfcg.condition;
						String opStr;
						switch ( cp.type ) {
							case LESS: opStr = "<"; break;
							case LEQUAL: opStr = "<="; break;
							case EQUAL: opStr = "=="; break;
							case GREATER: opStr = ">"; break;
							case GEQUAL: opStr = ">="; break;
							default:
								assert false;
								opStr = "==";
						}
						// For example waiting until counter 2 is at least 5 gives wait_counter 2
						// >= 5. A condition that is not a ComparePredicate adds no command.
						String action = String.format( "wait_counter %d %s %s", counters.get( wfcg.counter ), opStr, cp.rval.toString( ) );
						strVals.add( action );
					}
				}
				else if ( goal instanceof JoinOccGroupGoal ) {
					JoinOccGroupGoal jog = (JoinOccGroupGoal)goal;
					String action = "";
					// A concrete group and a group template share the join_group prefix but differ
					// in command name. Each is written with its own getID, which is also what
					// group-template urns use.
					if ( jog.group instanceof OccGroup ) {
						action = String.format( "join_group %d", jog.group.getID( ) );
					}
					else if ( jog.group instanceof OccGroupType ) {
						action = String.format( "join_group_type %d", jog.group.getID( ) );
					}
					strVals.add( action );
				}
				else if ( goal instanceof SetOccPropGoal ) {
					SetOccPropGoal<?> sopg = (SetOccPropGoal<?>)goal;
					@SuppressWarnings ( "unchecked" ) IPropertySet.Prop<Object> prop = (IPropertySet.Prop<Object>)sopg.prop;
					// The value is converted just as profile properties are, so a function,
					// distribution or shape becomes its index. It is wrapped as {"val": ...} so
					// that any type can follow the property key.
					Object jsonVal = convertProfilePropToJson( prop, sopg.value, shapes, functions, distributions, compRestrictionsMap );
					assert jsonVal != null;
					if ( jsonVal != null ) {
						JSONObject jsonobj = new JSONObject( );
						jsonobj.put( "val", jsonVal );
						String jsonStr = jsonobj.toJSONString( );
						// The key's own toString is used as the property name, for example
						// set_prop KEY, {"val":3}.
						String action = String.format( "set_prop %s, %s", prop.key.toString( ), jsonStr );
						strVals.add( action );
					}
				}
				else if ( goal instanceof WaitForAssistanceGoal ) {
					WaitForAssistanceGoal wfa = (WaitForAssistanceGoal)goal;
					// Team indexes come from getAETeams; with teams 0 and 2 the command is
					// get_assistance 0, 2, and with no teams it is just get_assistance.
					StringBuilder action = new StringBuilder( "get_assistance" );
					Iterator<AssistedEvacTeam> it = wfa.teams.iterator( );
					if ( it.hasNext( ) )
						action.append( ' ' );
					while ( it.hasNext( ) ) {
						AssistedEvacTeam team = it.next( );
						action.append( aeTeams.get( team ).intValue( ) );
						if ( it.hasNext( ) )
							action.append( ", " );
					}
					strVals.add( action.toString( ) );
				}
				else if ( goal instanceof DetachGoal ) {
					String action = "detach_assistants";
					strVals.add( action );
				}
				else if ( goal instanceof AssistOccupantsGoal ) {
					AssistOccupantsGoal aog = (AssistOccupantsGoal)goal;
					StringBuilder action = new StringBuilder( "assist " );
					action.append( aeTeams.get( aog.team ).intValue( ) );
					strVals.add( action.toString( ) );
				}
				else if ( goal instanceof WaitUntilTaggedGoal && Predicates.alwaysTrue( ( (WaitUntilTaggedGoal)goal ).occFilter ) && Predicates.alwaysTrue( ( (WaitUntilTaggedGoal)goal ).occSourceFilter ) ) {
					WaitUntilTaggedGoal wutg = (WaitUntilTaggedGoal)goal;
					StringBuilder action = new StringBuilder( "wait_until_all_tagged " );
					formatTags.accept( action, theUtil.filter( kb.getTags(), wutg.tagFilter ) );
					strVals.add( action.toString( ) );
				}
				else if ( goal instanceof ChangeTagGoal ) {
					ChangeTagGoal ctg = (ChangeTagGoal)goal;
					String opStr;
					// TAG and UNTAG map to tag and untag, followed by the goal's own tags in list
					// form.
					switch ( ctg.operator ) {
						case TAG: opStr = "tag"; break;
						case UNTAG: opStr = "untag"; break;
						default:
							assert false;
							opStr = "";
					}
					StringBuilder action = new StringBuilder( opStr );
					action.append( ' ' );
					formatTags.accept( action, ctg.tags );
					strVals.add( action.toString( ) );
				}
				else if ( goal instanceof FillRoomGoal ){
					// onlyIfNeeded selects between the two fill commands.
					if(((FillRoomGoal)goal).onlyIfNeeded) {
						strVals.add( "fill_room_if_necessary" );
					}
					else{
						strVals.add( "fill_room" );
					}
				}
				else if ( goal instanceof ChangeBehaviorGoal ) {
					ChangeBehaviorGoal changeBehaviorGoal = (ChangeBehaviorGoal)goal;
					StringBuilder action = new StringBuilder( "change_behavior " );
					// The urn is rebuilt from the goal and looked up in distributions. Its index
					// must have been registered by getDistributions, since the lookup result is
					// unboxed to int.
					int urnId = distributions.get( toIndexUrn( changeBehaviorGoal.getBehaviorUrn( ), behaviors::get ) );
					action.append( urnId );
					strVals.add( action.toString( ) );
				}
				else if ( goal instanceof ChangeProfileGoal ) {
					ChangeProfileGoal changeProfileGoal = (ChangeProfileGoal)goal;
					assert changeProfileGoal.getPropFilter( ) == ChangeProfileGoal.UI_PROP_FILTER : "We don't support other property filters yet for ChangeProfileGoal";
					StringBuilder action = new StringBuilder( "change_profile " );
					// As for change_behavior, but over profile indexes.
					int urnId = distributions.get( toIndexUrn( changeProfileGoal.getProfileUrn( ), profiles::get ) );
					action.append( urnId );
					strVals.add( action.toString( ) );
				}
				else {
					// An unrecognised goal is reported on stderr and contributes no command, so
					// the remaining commands of the script are still written.
					System.err.println( "Simulator Input File Invalid, Unknown goal type: " + goal.getClass( ).getName( ) );
				}
			}

			// write name, color, script
			{
				// The script is one string, e.g. goto room 3, 4; wait curve 2; goto exit any, and
				// the JSON writer handles any quotes within it.
				JSONObject json = new JSONObject( );
				json.put( "name", script.name );
				json.put( "color", convertColorToJSON( script.color ) );
				json.put( "script", String.join( "; ", strVals ) );

				out.println( json.toJSONString( ) );
			}

			ix++;
		}
		out.println( );
	}
	
	/**
	 * Writes [tags] as JSON lines for tags that are not predefined. The running index counts
	 * written tags only, so it skips over predefined ones.
	 */
	public static void writeTags( PrintWriter out, KB kb ) {
		out.println( "[tags]" );
		int ix = 0;
		for ( Tag tag : kb.getTags( ) ) {
			// Skipped tags take no index, and the predefined field written below is therefore
			// always false.
			if ( tag.predefined ) continue;
			out.printf( "%d: ", ix++ );
			JSONObject json = new JSONObject( );
			json.put( "name", tag.name );
			json.put( "desc", tag.desc );
			json.put( "predefined", tag.predefined );
			out.println( json.toJSONString( ) );
		}
		out.println( );
	}

	/**
	 * Produces goto elevator any, or the listed elevators as comma-separated ids such as goto
	 * elevator 0, 2.
	 */
	private static String writeElevatorGoal( ElevatorGoal eg, ElevatorModel elevatorModel ) {
		StringBuilder sb = new StringBuilder( );
		sb.append("goto elevator ");

		if( eg.useAnyElevator() ) {
			sb.append("any");
		}
		else{
			for( int m=0; m<eg.getElevators().size(); ++m ){
				IElevator el = (IElevator)eg.getElevators().get(m);

				// indexOf gives -1 for an elevator not in the model's list, and that -1 would be
				// written as is.
				int index = elevatorModel.getElevators().indexOf(el);	// find the ID of this elevator in the elevatorModel's ordered list
				sb.append(index);
				if(m != eg.getElevators().size()-1){
					sb.append(", ");
				}
			}
		}
		return sb.toString();
	}
	
	/**
	 * Writes [profiles] with one JSON line per profile, holding only the properties that differ
	 * from their defaults. The running index matches getProfiles, which assigns values in
	 * insertion order.
	 */
	private static void writeProfiles( PrintWriter out, Collection<OccProfileSim> profiles, Map<OccProfileSim.IShapeGen,Integer> shapes, Map<IFunction1d,Integer> functions, Map<IDistributedVal<?>,Integer> distributions, Map<OccProfileSim.CompRestrictions, Integer> compRestrictionsMap ) {
		if ( profiles.isEmpty( ) ) return;
		out.println( "[profiles]" );
		int ix = 0;
		for( OccProfileSim occProfile : profiles ) {
			// Each line has a trailing space before the line break, from the format string.
			out.printf("%d: %s %n" , ix, convertOccProfileToJson(occProfile, shapes, functions, distributions, compRestrictionsMap).toJSONString());
			++ix;
		}
		out.println( );
	}
	
	/**
	 * Writes [occshapes] using the stored index rather than a counter, each shape formatted by
	 * formatBodyShape.
	 */
	public static void writeShapes( PrintWriter out, KB kb, Map<OccProfileSim.IShapeGen,Integer> shapes, Map<IDistributedVal<?>,Integer> distributions ) {
		if ( shapes.isEmpty( ) ) return;
		out.println( "[occshapes]" );
		for ( Map.Entry<OccProfileSim.IShapeGen, Integer> entry : shapes.entrySet( ) ) {
			OccProfileSim.IShapeGen shape = entry.getKey( );
			out.print( entry.getValue( ) );
			out.print( ": " );
			out.println( formatBodyShape( shape, distributions ) );
		}
		out.println( );
	}
	
	/**
	 * Builds the profile JSON from OccProfileSim.PROP_TYPES_MAP, keyed by each property's map key.
	 * It skips properties that are undefined or still at their default.
	 */
	private static JSONObject convertOccProfileToJson( OccProfileSim prof, Map<OccProfileSim.IShapeGen,Integer> shapes, Map<IFunction1d,Integer> functions, Map<IDistributedVal<?>,Integer> distributions, Map<OccProfileSim.CompRestrictions, Integer> compRestrictionsMap ) {
		JSONObject json = new JSONObject( );
		Map<Object, IPropertySet.Prop<?>> allProps = OccProfileSim.PROP_TYPES_MAP;

		for( Map.Entry<Object,IPropertySet.Prop<?>> entry : allProps.entrySet( ) ) {
			final IPropertySet.Prop<?> p = entry.getValue( );
			final Object prop = getProfileProp( prof, p );
			// Reference comparison with the sentinel string returned by getProfileProp.
			if ( prop == DO_NOT_WRITE )
				continue;

			Object jsonProp = convertProfilePropToJson( (IPropertySet.Prop)p, prop, shapes, functions, distributions, compRestrictionsMap );
			// A property whose value convertProfilePropToJson cannot map returns null and is left
			// out of the JSON.
			if ( jsonProp != null ) {
				json.put( entry.getKey( ), jsonProp );
			}
		}

		return json;
	}
	
	/**
	 * Maps a property value to what the file expects: strings, numbers and booleans as is;
	 * functions, distributions, shapes and restriction sets as their indexes; colors as RGBA
	 * arrays; some specials as fixed text. The checks run in a fixed order, and the first match
	 * wins.
	 */
	private static <T> Object convertProfilePropToJson( IPropertySet.Prop<T> key, T prop, Map<OccProfileSim.IShapeGen,Integer> shapes, Map<IFunction1d,Integer> functions, Map<IDistributedVal<?>,Integer> distributions, Map<OccProfileSim.CompRestrictions, Integer> compRestrictionsMap ) {
		if ( prop instanceof String ) return prop;
		if ( prop instanceof IFunction1d ) {
			return functions.get( (IFunction1d)prop );
		}
		if ( prop instanceof IDistributedVal ) {
			return distributions.get( (IDistributedVal<?>)prop );
		}
		// A UnitDouble property is written as a plain number in the property's default unit; the
		// check comes before the Double test, since it is decided by the key type.
		if ( key instanceof OccProfileSim.UnitDoubleOccProp ) return ( (UnitDouble)prop ).getValue( ( (OccProfileSim.UnitDoubleOccProp)key ).defaultUnit );
		if ( prop instanceof Double ) return prop;
		if ( prop instanceof Boolean ) return prop;
		// This value is written as a fixed string instead of a function index, which leaves the
		// fundamental to be taken from the level fundamental.
		if ( prop instanceof OccProfileSim.FromLevelFundamental ) return "fromlevelfundamental";
		if ( prop instanceof OccProfileSim.ConstProfileFunction ) {
			return functions.get( ( (OccProfileSim.ConstProfileFunction)prop ).function );
		}
		if ( prop instanceof OccProfileSim.Spacing ) {
			OccProfileSim.Spacing sp = (OccProfileSim.Spacing)prop;
			JSONObject jsonProp = new JSONObject( );
			jsonProp.put( "type", sp.type.toString( ) );
			jsonProp.put( "val", curveToJson( sp.val ) );
			return jsonProp;
		}
		if ( prop instanceof OccProfileSim.IShapeGen ) {
			return shapes.get( (OccProfileSim.IShapeGen)prop );
		}
		if ( key == OccProfileSim.PROP_COLOR ){
			return convertColorToJSON( (Point3f)prop );
		}
		// The restricted-components property is matched by key rather than by value type, and its
		// value becomes the restriction's index from getCompRestrictions.
		if ( key.key.equals( OccProfile.PROP_RESTRICTED_COMPONENTS.key ) ) {
			return compRestrictionsMap.get((OccProfileSim.CompRestrictions)prop);
		}
		// A null value is written as the string null only for properties that allow it; other
		// nulls fall through to null and are omitted.
		if ( prop == null && key instanceof OccProfileSim.NullableProp ) {
			return "null";
		}
		return null;
	}

	/** pass in a java/awt color and the array of json-compatible floats (0-1) will be returned. null is permitted, and returns null */
	private static Object convertColorToJSON( Color color ) {
		// Returns RGBA as four doubles, e.g. opaque red gives [1.0, 0.0, 0.0, 1.0].
		if ( color == null ) return null;
		float[] comps = new float[ 4 ];
		color.getComponents( comps );
		JSONArray arr = new JSONArray( );
		for ( float c : comps ) arr.add( (double)c );
		return arr;
	}

	/** pass in a Point3f color and the array of json-compatible floats (0-1) will be returned, with alpha 1. null is permitted, and returns null */
	private static Object convertColorToJSON( Point3f color ) {
		if ( color == null ) return null;
		JSONArray arr = new JSONArray( );
		arr.add( (double)color.x );
		arr.add( (double)color.y );
		arr.add( (double)color.z );
		// Profile colors have no alpha, so alpha is fixed at 1.0.
		arr.add( (double)1.0f );
		return arr;
	}

	/**
	 * Maps the animation type to the lower-case word the shape line uses, e.g. WHEELCHAIR to
	 * wheelchair.
	 */
	private static String format( VehicleBody.AnimType at ) {
		switch ( at ) {
			case BED: return "bed";
			case WHEELCHAIR:
				return "wheelchair";
			case NORMAL: return "normal";
		}
		assert false;
		return "normal";
	}
	
	/** returns the three floats, packed in a single string, separated by spaces */
	private static String format( javax.vecmath.Tuple3d p ) {
		// For example a tuple (1.0, 2.5, 0.0) gives 1.0 2.5 0.0.
		return String.format( "%s %s %s", df( p.x ), df( p.y ), df( p.z ) );
	}
	
	/**
	 * Formats one [occshapes] line as comma-separated key=value pairs. A polygon gives name,
	 * type=poly with its static inner points, height, attached agent positions, animation, lateral
	 * flag and optional model, offset and origin. A cylinder gives diameter and height, either
	 * inline or as distribution indexes.
	 */
	private static String formatBodyShape( OccProfileSim.IShapeGen shapeGen, Map<IDistributedVal<?>,Integer> distributions ) {
		StringBuilder sb = new StringBuilder( );
		if ( shapeGen instanceof OccProfileSim.PolyShapeGen ) {
			sb.append( "name=" );
			sb.append( escapeName( ( (OccProfileSim.PolyShapeGen)shapeGen ).shape.name ) );
			sb.append( ", " );
		}
		sb.append( "type=" );
		if ( shapeGen instanceof OccProfileSim.PolyShapeGen ) {
			VehicleBody shape = ( (OccProfileSim.PolyShapeGen)shapeGen ).shape;
			Point3d[] points = shape.getStaticInnerPoints( );
			// The vertex count comes first, then each point's coordinates, e.g. poly 3 0.0 0.0 0.0
			// 1.0 0.0 0.0 0.0 1.0 0.0.
			sb.append( String.format( "poly %d", points.length ) );
			for ( Point3d p : points ) {
				sb.append( ' ' );
				sb.append( format( p ) );
			}
			sb.append( ", height=" );
			sb.append( df( shape.height ) );
			sb.append( ", attachedAgentsPositions=" );
			sb.append( formatAttachedPositions( shape ) );
			sb.append( ", anim=" );
			sb.append( format( shape.animType ) );
			sb.append( ", lateral=" );
			sb.append( shape.allowLateral );
			if ( shape.avatar != null ) {
				sb.append( ", model=" );
				// A non-null but empty avatar is written as the placeholder <shape> rather than as
				// an empty value.
				if ( !shape.avatar.isEmpty( ) )
					sb.append( shape.avatar );
				else sb.append( "<shape>" );
			}
			// Offset and origin are written only when they differ from the origin point, so most
			// shapes omit them.
			if ( !shape.occAvatarOffset.equals( GeomConstants.PNT3D_ORIGIN ) ) {
				sb.append( ", occavataroffset=" );
				sb.append( format( shape.occAvatarOffset ) );
			}
			if ( !shape.origin.equals( GeomConstants.PNT3D_ORIGIN ) ) {
				sb.append( ", origin=" );
				sb.append( format( shape.origin ) );
			}
		}
		else if ( shapeGen instanceof OccProfileSim.CylShapeGen ) {
			OccProfileSim.CylShapeGen cyl = (OccProfileSim.CylShapeGen)shapeGen;
			sb.append( "cylinder" );
			// A constant curve is written inline in meters using its minimum value, e.g.
			// diameter=0.5. Any other curve is written by distribution index, e.g. diameterdist=3.
			TriConsumer<String, String, ICurve> writeCurve = ( constKey, curveKey, curve ) -> {
				if ( curve instanceof ConstantCurve )
					sb.append( String.format( ", %s=%s", constKey, df( curve.getMin( ).get( LENGTH_UNIT ) ) ) );
				else
					sb.append( String.format( ", %s=%d", curveKey, distributions.get( curve ) ) );
			};
			writeCurve.accept( "diameter", "diameterdist", cyl.shoulderWidth );
			writeCurve.accept( "height", "heightdist", cyl.height );
			// The geometry diameter is optional and only written when set.
			if ( cyl.geomWidth != null ) {
				sb.append( ", geomdiameter=" );
				sb.append( df( cyl.geomWidth.get( LENGTH_UNIT ) ) );
			}
		}
		else {
			assert false;
			sb.append( "unknown" );
		}
		return sb.toString( );
	}
	
	/**
	 * Returns the count followed by each position's coordinates, e.g. 2 0.0 0.5 0.0 0.0 -0.5 0.0.
	 */
	private static String formatAttachedPositions( VehicleBody vehicleShape ) {
		List<Point3d> points;
		points = vehicleShape.getStaticAttachedAgentsPositions( );
		StringBuilder sb = new StringBuilder( );
		sb.append( points.size( ) );
		for ( Point3d p : points ) {
			sb.append( ' ' );
			sb.append( format( p ) );
		}
		return sb.toString( );
	}
	
	/**
	 * Writes each function's own JSON with a running index, which matches getFunctions because
	 * that map assigns values in insertion order.
	 */
	public static void writeFunctions( PrintWriter out, Collection<? extends IFunction1d> functions ) {
		if ( functions.isEmpty( ) ) return;
		out.println( "[functions]" );
		int ix = 0;
		for ( IFunction1d function : functions ) {
			out.println( ix + ": " + function.toJson().toJSONString() );
			ix++;
		}
		out.println( );
	}
	
	/**
	 * Curves and urns are written as JSON with a running index matching their map values. An entry
	 * that is neither a curve nor an urn trips the assert.
	 */
	public static void writeDistributions( PrintWriter out, Collection<? extends IDistributedVal<?>> distributions ) {
		if ( distributions.isEmpty( ) ) return;
		out.println( "[distributions]" );
		int ix = 0;
		for ( IDistributedVal<?> distribution : distributions ) {
			JSONObject obj = null;
			if ( distribution instanceof ICurve ) {
				obj = curveToJson( (ICurve)distribution );
			}
			else if ( distribution instanceof IUrn ) {
				obj = urnToJson( (IUrn<?>)distribution );
			}
			else assert false;
			out.println( ix + ": " + obj.toJSONString( ) );
			ix++;
		}
		out.println( );
	}
	
	/**
	 * Encodes the curve kind as cc, logNorm, stdNorm or unif, with parameters as strings from
	 * toString. A curve of any other kind yields an empty object.
	 */
	private static JSONObject curveToJson( ICurve curve ) {
		JSONObject obj = new JSONObject( );
		if ( curve instanceof ConstantCurve ) {
			obj.put( "type", "cc" );
			// A constant curve stores only its value, taken with getValue(null).
			obj.put( "val", curve.getValue( null ).toString( ));
		}
		else if ( curve instanceof LogNormCurve ) {
			LogNormCurve c = (LogNormCurve)curve;
			obj.put( "type", "logNorm" );
			obj.put( "mean", c.getAvg( ).toString( ) );
			obj.put( "stDev", c.getStdDev( ).toString( ) );
			obj.put( "min", c.getMin( ).toString( ) );
			obj.put( "max", c.getMax( ).toString( ) );
		}
		else if ( curve instanceof StdNormCurve ) {
			StdNormCurve c = (StdNormCurve)curve;
			obj.put( "type", "stdNorm" );
			obj.put( "mean", c.getAvg( ).toString( ) );
			obj.put( "stDev", c.getStdDev( ).toString( ) );
			obj.put( "min", c.getMin( ).toString( ) );
			obj.put( "max", c.getMax( ).toString( ) );
		}
		else if ( curve instanceof UniformCurve ) {
			UniformCurve c = (UniformCurve)curve;
			obj.put( "type", "unif" );
			obj.put( "min", c.getMin( ).toString( ) );
			obj.put( "max", c.getMax( ).toString( ) );
		}
		
		return obj;
	}
	
	/**
	 * Writes [occupants] as one JSON line per placed occupant. Profile, name, id, behavior and
	 * location are always written. Other properties appear only when the occupant's value differs
	 * from what its parent profile gives for that occupant's seed, so a reader should fall back to
	 * the profile for anything absent.
	 */
	public static void writeOccs( PrintWriter out, KB kb, Map<OccProfileSim, Integer> profiles, Map<BehaviorSim, Integer> behaviors, Map<IFunction1d,Integer> curves, Map<OccProfileSim.IShapeGen,Integer> shapes, Map<OccProfileSim.CompRestrictions, Integer> compRestrictionsMap ) {
		out.println( "[occupants]" );
		int ix = 0;
		for (Occupant o : kb.getOccs()) {
			// The behavior lookup is unboxed to int, so every occupant's behavior must be among
			// the behaviors getBehaviors collected, which includes all occupant behaviors.
			int ixGoalProf = behaviors.get( o.behavior );
			Point3d loc = o.loc;
			out.printf( "%d: ", ix );
			ix++;
			JSONObject json = new JSONObject( );
			json.put("profile", profiles.get( o.parentProfile ));
			// A fresh Random per occupant is passed to every profile sampling call below together
			// with the occupant's own seeds.
			Random rnd = new Random( );

			// Passing a null prop makes writeOccProp write the value unconditionally.
			writeOccProp( json, rnd, null, o, "name", o.name, o.name);
			writeOccProp( json, rnd, null, o, "id", o.id, o.id);
			writeOccProp( json, rnd, OccProfileSim.PROP_OCCMODEL, o, (String)OccProfileSim.PROP_OCCMODEL.key, o.avatar==null ? "<null>" : o.avatar, o.avatar );
			writeOccProp( json, rnd, null, o, "behavior", ixGoalProf, ixGoalProf);
			writeOccProp( json, rnd, null, o, "loc", format( loc ), loc );
			// Max speed is compared against the profile in VEL_UNIT, so a profile stored in
			// another unit is converted before comparison.
			writeOccProp( json, rnd, OccProfileSim.PROP_MAXVEL, o, (String)OccProfileSim.PROP_MAXVEL.key, ff( o.maxVel ), o.maxVel, VEL_UNIT );

			// generate the profile's shape with the occ-specific seed, to write out only non-default shapes for this occ
			IAgentBodyShape profileShape = ((OccProfileSim.IShapeGen)o.parentProfile.getProperty( OccProfileSim.PROP_SHAPE )).generateShape( o, rnd, o.getSeed( OccProfileSim.PROP_SHAPE ) , kb );
			// The profile's shape is generated again with this occupant's seed and compared by
			// static hash. If they match, the occupant's shape is left out.
			if ( !profileShape.getStaticHash( ).equals( o.bodyShape.getStaticHash( ) ) ) {
				// not default, so write out diameter
				OccProfileSim.IShapeGen shapeGen = o.bodyShape.toShapeGen( );
				// The occupant's own shape is preferred as a shape index; getShapes only
				// registered polygon bodies and profile or future shapes, so an unregistered
				// cylinder falls through to inline sizes.
				Integer shapeix = shapes.get( shapeGen );
				if ( shapeix != null ) {
					// use existing shape gen
					json.put( OccProfileSim.PROP_SHAPE.key, shapeix );
				}
				else if ( o.bodyShape instanceof CylinderShape ) {
					// if not found, write as w/h cylinder
					CylinderShape cshape = (CylinderShape)o.bodyShape;
					// Radius is doubled for the file, e.g. radius 0.25 gives a diameter of 0.5;
					// the geometry diameter is added only when the geometry radius differs.
					json.put( "OccProfile.DIAMETER", cshape.getOccRadius() * 2.0 );
					json.put( "OccProfile.HEIGHT", cshape.getHeight() );
					if ( cshape.getGeomRadius() != cshape.getOccRadius() )
						json.put( "OccProfile.GEOM_DIAMETER", cshape.getGeomRadius() * 2.0 );
				}
				else assert false;
			}

			// accel_time
			writeOccProp( json, rnd, OccProfileSim.PROP_ACCEL_TIME, o, (String)OccProfileSim.PROP_ACCEL_TIME.key, df( 1.0 / o.accelFactor ), 1.0 / o.accelFactor, TIME_UNIT );

			// color
			if ( !sameColor( o ) ) {
				// Byte color components are converted to floats before writing, so the occupant's
				// color is written as a Color3f.
				Color3f colorf = new Color3f( theUtil.toCCf( o.visColor.x ), theUtil.toCCf( o.visColor.y ), theUtil.toCCf( o.visColor.z ) );
				writeOccProp( json, rnd, OccProfileSim.PROP_COLOR, o, (String)OccProfileSim.PROP_COLOR.key, colorf.toString( ), colorf );
			}

			// reac_time, priority_level
			writeOccProp( json, rnd, null, o, (String)OccProfileSim.PROP_REAC_TIME.key, ff( o.reacTime ), o.reacTime, TIME_UNIT );
			writeOccProp( json, rnd, OccProfileSim.PROP_PRIORITY_LEVEL, o, (String)OccProfileSim.PROP_PRIORITY_LEVEL.key, df( o.priority ), o.priority );// unitless
			
			// seeds
			writeOccProp( json, rnd, null, o, "rseed", o.rseed, o.rseed );
		    writeOccProp( json, rnd, null, o, "orientSeed", o.orientSeed, o.orientSeed );
			
			// other random stuff
			writeOccProp( json, rnd, OccProfileSim.PROP_MIN_SQUEEZE_FACTOR_CONST, o, (String)OccProfileSim.PROP_MIN_SQUEEZE_FACTOR_CONST.key, ff(o.minSqueezeFactor), o.minSqueezeFactor != 1.0 ? o.minSqueezeFactor : null, Unit.ONE );	// only compared when different from 1.0
			writeOccProp( json, rnd, OccProfileSim.PROP_PERSIST_TIME, o, (String)OccProfileSim.PROP_PERSIST_TIME.key, ff( o.persistTime ), o.persistTime, TIME_UNIT );
			writeOccProp( json, rnd, OccProfileSim.PROP_COLLISION_RESPONSE_TIME, o, (String)OccProfileSim.PROP_COLLISION_RESPONSE_TIME.key, ff(o.collisionResponseTime), o.collisionResponseTime, TIME_UNIT );
			// Comfort distance depends on the occupant's radius and seed, so it is handled
			// separately by writeComfortDist.
			writeComfortDist( json, rnd, o );
			writeOccProp( json, rnd, OccProfileSim.PROP_SOCIAL_DIST, o, (String)OccProfileSim.PROP_SOCIAL_DIST.key, ff(o.socialDist), o.socialDist, LENGTH_UNIT );
			writeOccProp( json, rnd, OccProfileSim.PROP_SLOW_FACTOR, o, (String)OccProfileSim.PROP_SLOW_FACTOR.key, ff(o.slowFactor), o.slowFactor, Unit.ONE );// unitless
			writeOccProp( json, rnd, OccProfileSim.PROP_ASSIST, o, (String)OccProfileSim.PROP_ASSIST.key, ""+o.reqAssistedBy, o.reqAssistedBy );
			writeOccProp( json, rnd, OccProfileSim.PROP_REQUIRES_ASSISTANCE, o, (String)OccProfileSim.PROP_REQUIRES_ASSISTANCE.key, ""+o.requiresAssistance, o.requiresAssistance );
			writeOccProp( json, rnd, OccProfileSim.PROP_OBEY_ONEWAY_DOORS, o, (String)OccProfileSim.PROP_OBEY_ONEWAY_DOORS.key, ""+o.obeyOnewayDoors, o.obeyOnewayDoors );		
			writeOccProp( json, rnd, OccProfileSim.PROP_ESCALATOR_PREF, o, (String)OccProfileSim.PROP_ESCALATOR_PREF.key, ""+o.movingTerrainPref, o.movingTerrainPref );

			writeOccProp( json, rnd, OccProfileSim.PROP_LOCAL_QUEUE_TIME_FACTOR, o, (String)OccProfileSim.PROP_LOCAL_QUEUE_TIME_FACTOR.key, df(o.localQueueTimeFactor), o.localQueueTimeFactor, Unit.ONE );// unitless
			writeOccProp( json, rnd, OccProfileSim.PROP_LOCAL_TRAVEL_TIME_FACTOR, o, (String)OccProfileSim.PROP_LOCAL_TRAVEL_TIME_FACTOR.key, df(o.localTravelTimeFactor), o.localTravelTimeFactor, Unit.ONE );// unitless
			writeOccProp( json, rnd, OccProfileSim.PROP_TAIL_TIME_FACTOR, o, (String)OccProfileSim.PROP_TAIL_TIME_FACTOR.key, df(o.tailTimeFactor), o.tailTimeFactor, Unit.ONE );// unitless
			writeOccProp( json, rnd, OccProfileSim.PROP_CURR_DOOR_PREF, o, (String)OccProfileSim.PROP_CURR_DOOR_PREF.key, df(o.currDoorFactor), o.currDoorFactor, Unit.ONE );// unitless
			writeOccProp( json, rnd, null, o, (String)OccProfileSim.PROP_CURRENT_ROOM_DIST_PENALTY.key, df(o.distTravelledFactor), o.distTravelledFactor, LENGTH_UNIT );
			writeOccProp( json, rnd, OccProfileSim.PROP_BOUNDARY_LAYER, o, (String)OccProfileSim.PROP_BOUNDARY_LAYER.key, ff(o.boundaryLayer), o.boundaryLayer, LENGTH_UNIT );
			writeOccProp( json, rnd, OccProfileSim.PROP_PRINT_EXTRA_OUTPUT, o, (String)OccProfileSim.PROP_PRINT_EXTRA_OUTPUT.key, o.outputTimeHistory, o.outputTimeHistory, Unit.ONE );

			// functions
			if ( !((IFunction1d)o.parentProfile.getProperty(OccProfileSim.PROP_FUNDAMENTAL)).equals( o.fundamental ) ) writeOccProp( json, rnd, null, o, (String)OccProfileSim.PROP_FUNDAMENTAL.key, curves.get( o.fundamental ), null );
			if ( !((IFunction1d)o.parentProfile.getProperty(OccProfileSim.PROP_STAIR_SPEED_UP)).equals( o.stairSpeed.upSpeed ) ) writeOccProp( json, rnd, null, o, (String)OccProfileSim.PROP_STAIR_SPEED_UP.key, curves.get( o.stairSpeed.upSpeed ), null );
			if ( !((OccProfileSim.IProfileFunction)o.parentProfile.getProperty(OccProfileSim.PROP_STAIR_FUNDAMENTAL_UP )).apply(o.parentProfile).equals( o.stairSpeed.upFundamental ) ) writeOccProp( json, rnd, null, o, (String)OccProfileSim.PROP_STAIR_FUNDAMENTAL_UP.key, curves.get( o.stairSpeed.upFundamental ), null );
			if ( !((IFunction1d)o.parentProfile.getProperty(OccProfileSim.PROP_STAIR_SPEED_DOWN)).equals( o.stairSpeed.downSpeed ) ) writeOccProp( json, rnd, null, o, (String)OccProfileSim.PROP_STAIR_SPEED_DOWN.key, curves.get( o.stairSpeed.downSpeed ), null );
			if ( !((OccProfileSim.IProfileFunction)o.parentProfile.getProperty( OccProfileSim.PROP_STAIR_FUNDAMENTAL_DOWN )).apply( o.parentProfile).equals( o.stairSpeed.downFundamental ) ) writeOccProp( json, rnd, null, o, (String)OccProfileSim.PROP_STAIR_FUNDAMENTAL_DOWN.key, curves.get( o.stairSpeed.downFundamental ), null );
			if ( !((IFunction1d)o.parentProfile.getProperty(OccProfileSim.PROP_RAMP_SPEED_UP)).equals( o.rampSpeed.upSpeed ) ) writeOccProp( json, rnd, null, o, (String)OccProfileSim.PROP_RAMP_SPEED_UP.key, curves.get( o.rampSpeed.upSpeed ), null );
			if ( !((OccProfileSim.IProfileFunction)o.parentProfile.getProperty( OccProfileSim.PROP_RAMP_FUNDAMENTAL_UP )).apply( o.parentProfile).equals( o.rampSpeed.upFundamental ) ) writeOccProp( json, rnd, null, o, (String)OccProfileSim.PROP_RAMP_FUNDAMENTAL_UP.key, curves.get( o.rampSpeed.upFundamental ), null );
			if ( !((IFunction1d)o.parentProfile.getProperty(OccProfileSim.PROP_RAMP_SPEED_DOWN)).equals( o.rampSpeed.downSpeed ) ) writeOccProp( json, rnd, null, o, (String)OccProfileSim.PROP_RAMP_SPEED_DOWN.key, curves.get( o.rampSpeed.downSpeed ), null );
			if ( !((OccProfileSim.IProfileFunction)o.parentProfile.getProperty( OccProfileSim.PROP_RAMP_FUNDAMENTAL_DOWN )).apply( o.parentProfile).equals( o.rampSpeed.downFundamental ) ) writeOccProp( json, rnd, null, o, (String)OccProfileSim.PROP_RAMP_FUNDAMENTAL_DOWN.key, curves.get( o.rampSpeed.downFundamental ), null );

			// orientation is compared as the angle from the +x axis, in [0, 2pi)
			double angle = Trig.angle( new Vector3d( 1, 0, 0 ), o.orient );
			// For example a raw angle of -π/2 becomes 3π/2, about 4.712 radians, before comparison
			// with the profile value in SI.RADIAN.
			if ( angle < 0 ) angle += 2 * Math.PI;
			writeOccProp( json, rnd, OccProfileSim.PROP_INIT_ORIENT, o, (String)OccProfileSim.PROP_INIT_ORIENT.key, format( o.orient ), angle, SI.RADIAN );

			// Restrictions are written by index from getCompRestrictions, but compared as objects
			// using toString text because no unit is given.
			writeOccProp( json, rnd, OccProfileSim.PROP_RESTRICTED_COMPONENTS, o, (String)OccProfileSim.PROP_RESTRICTED_COMPONENTS.key, compRestrictionsMap.get(o.compRestrictions), o.compRestrictions, null );

			writeOccProp(json, rnd, OccProfileSim.PROP_ELEVATOR_WAIT_TIME, o, (String)OccProfileSim.PROP_ELEVATOR_WAIT_TIME.key,
																	df(o.elevatorWaitTime.maxWaitTime), o.elevatorWaitTime.maxWaitTime, SI.SECOND );

			// Each line is the index, a colon and space, then the JSON object.
			out.println(json.toJSONString());
		}
		out.println( );
	}
	
	// returns true if the occupant has the default color for the occ's parent profile
	private static boolean sameColor( Occupant o ) {
		// Converts the profile's float color to bytes the same way for each channel, then compares
		// it with the occupant's byte color by Color3b equality.
		Point3f c = o.parentProfile.getProperty( OccProfileSim.PROP_COLOR );
		Color3b profCol = new Color3b( theUtil.toCCb( c.x ), theUtil.toCCb( c.y ), theUtil.toCCb( c.z ) );
		Color3b occCol = o.visColor;
		return profCol.equals( occCol );
	}

	/* only values that differ from the parent profile are added to json. if not in json, that prop gets the profile value. */
	private static void writeOccProp( JSONObject json, Random rnd, OccProfileSim.Prop<?> prop, Occupant o, String key, Object formatedValue, Object compareValue ){
		// The unit is null here, so a UnitDouble profile value is compared using getValueNoUnit.
		writeOccProp(json, rnd, prop, o, key, formatedValue, compareValue, null);
	}

	/**
	 * Recomputes the profile's comfort distance in meters from the occupant's rseed and body
	 * radius, then writes comfortDist only if the occupant's float value differs exactly.
	 */
	private static void writeComfortDist(JSONObject json, Random rnd, Occupant o){
		UnitDouble parentComfortDist = o.parentProfile.getComfortDistance(rnd, o.rseed, new UnitDouble(o.bodyShape.getOccRadius(), SI.METER));
		float defaultValue = (float) parentComfortDist.get(SI.METER);
		// Both sides are floats, so a value that only differs beyond float precision counts as
		// equal.
		if( (float)defaultValue == o.comfortDist ){
			return; // don't write
		}
		json.put("comfortDist", ff(o.comfortDist));
	}

	/**
	 * Decides whether to add key with formatedValue to the JSON by comparing compareValue with the
	 * parent profile's value. A null prop always writes. Distributed properties are sampled with
	 * the occupant's seed for that property, spacing uses the occupant's rseed, and UnitDouble
	 * values are converted to unit (or taken without a unit when unit is null).
	 */
	private static void writeOccProp( JSONObject json, Random rnd, OccProfileSim.Prop prop, Occupant o, String key, Object formatedValue, Object compareValue, Unit unit){
		OccProfileSim parentProfile = o.parentProfile;
		boolean write = false;

		// Properties with no profile counterpart are passed with a null prop, and are always
		// written.
		if ( prop == null )
			write = true;
		else {

			Object profileProp;
			// Sampling uses the occupant's per-property seed, so the comparison is against the
			// value the profile yields for this occupant.
			if ( prop.isDistributed( ) ) profileProp = parentProfile.getDistVal( prop, rnd, o.getSeed( prop ) );
			else profileProp = parentProfile.getProperty( prop );

			// A Spacing is replaced by its sampled value, which uses rseed rather than the
			// per-property seed.
			if ( profileProp instanceof OccProfileSim.Spacing ) {
				profileProp = parentProfile.getSpacingVal( rnd, o.rseed );
			}

			// After this step numeric profile values are plain Doubles in the caller's unit, e.g.
			// a speed in VEL_UNIT.
			if(profileProp instanceof UnitDouble) {
				profileProp = unit != null ? ( (UnitDouble)profileProp ).getValue( unit ) : ( (UnitDouble)profileProp ).getValueNoUnit( );
			}

			// Both null means no difference and nothing is written; exactly one null means a
			// difference and the value is written.
			if ( profileProp == null && compareValue == null )
				write = false;
			else if ( profileProp == null && compareValue != null || profileProp != null && compareValue == null )
				write = true;
			else if ( profileProp == null ) write = true;
			else if ( profileProp instanceof Double && compareValue instanceof Double ) {
				// Two Doubles count as equal within 1E-6, so 1.2 and 1.2000004 are not written.
				write = !theUtil.eq( (double)(Double)profileProp, (double)(Double)compareValue, 1E-6 );
			}
			else if ( profileProp instanceof VehicleBody && compareValue instanceof VehicleBody ) {
				write = !( (VehicleBody)profileProp ).equals( (VehicleBody)compareValue );
			}
			else if ( !profileProp.toString().equals( compareValue.toString( ) ) ) {
				write = true;
			}
		}

		if(write){
			json.put(key, formatedValue);
		}
	}

	/**
	 * Team names must not contain spaces in the file, so Team A becomes Team_A; a null name
	 * becomes NA.
	 */
	private static String writeAETeamName( String assistedEvacuationTeamName ){
		if (assistedEvacuationTeamName == null) return "NA";
		else return assistedEvacuationTeamName.replace(" ", "_");
	}

	/** does not include any unreachable behavior occurrences */
	private static Map<AssistedEvacTeam, Integer> getAETeams( KB kb ) {
		// Identity-keyed, so each team object gets its own index in order of first reference. The
		// index written in [assisted-evac-teams] is the one used by get_assistance and assist.
		Map<AssistedEvacTeam, Integer> teams = new LinkedIdentityHashMap<>( );
		Consumer<AssistedEvacTeam> add = team -> teams.putIfAbsent( team, teams.size( ) );
		// Only two goal types refer to teams: teams waited for and the team an assisting occupant
		// belongs to.
		Consumer<Collection<IGoal>> addGoals = goals -> {
			for ( IGoal goal : goals ) {
				if ( goal instanceof WaitForAssistanceGoal )
					for ( AssistedEvacTeam team : ((WaitForAssistanceGoal)goal).teams ) {
						add.accept( team );
					}
				else if ( goal instanceof AssistOccupantsGoal ) {
					add.accept( ( (AssistOccupantsGoal)goal ).team );
				}
			}
		};
		
		// deepFlatten is used instead of iterating the behavior directly, so goals inside nested
		// behaviors are also found.
		for ( OccSource occSource : kb.getOccSources( ) ) {
			for ( BehaviorSim behavior : occSource.getBehaviors( ) ) {
				addGoals.accept( behavior.deepFlatten( ) );
			}
		}
		for ( Occupant occ : kb.getOccs( ) ) {
			addGoals.accept( occ.behavior.deepFlatten( ) );
		}

		return teams;
	}

	/**
	 * One line per team, in index order: e.g. 0: goals=9|5,name=Team_A, with NA for a team with no
	 * clients or no name.
	 */
	public static void writeAssistedEvacTeams( PrintWriter out, Map<AssistedEvacTeam, Integer> validTeams ){
		if ( validTeams.isEmpty( ) )
			return;
		out.println( "[assisted-evac-teams]" );
		for ( Map.Entry<AssistedEvacTeam, Integer> entry : validTeams.entrySet( ) ) {
			AssistedEvacTeam aeData = entry.getKey( );
			// The client ids come from writeAEOccIDs, separated by vertical bars with no spaces.
			out.printf( "%d: goals=%s,name=%s%n", entry.getValue( ), writeAEOccIDs( aeData ), writeAETeamName(aeData.teamName) );
		}
		out.println( );
	}
	
	/**
	 * Writes [occupant-sources] as one JSON line per source. Flowrate is a function index, and
	 * profiles, behaviors and group templates are urn indexes in [distributions], rebuilt here the
	 * same way getDistributions built them.
	 */
	private static void writeOccSources( PrintWriter out, KB kb, Map<OccProfileSim, Integer> profiles, Map<BehaviorSim, Integer> behaviors,
				Map<IFunction1d,Integer> functions, Map<ANode, Integer> nodeMap, Map<IDistributedVal<?>,Integer> distributions ) {
		if ( kb.getOccSources( ).isEmpty( ) ) return;
		
		out.println( "[occupant-sources]" );
		int ix = 0;
		for ( OccSource occSource : kb.getOccSources( ) ) {
			JSONObject json = new JSONObject( );
			json.put( "name", occSource.getName( ) );
			// The flowrate function was registered in getFunctions, so this lookup finds its
			// index.
			json.put( "flowrate", functions.get( occSource.getFlowrate( ) ) );
			json.put( "profiles", distributions.get( toIndexUrn( occSource.getProfileUrn( ), profiles::get ) ) );
			json.put( "behaviors", distributions.get( toIndexUrn( occSource.getBehaviorUrn( ), behaviors::get ) ) );
			
			JSONObject aaboxJson = new JSONObject( );
			// Bounds are written as the min and max points' toString text, not as numbers.
			aaboxJson.put( "min", occSource.getBounds( ).getMin( ).toString( ) );
			aaboxJson.put( "max", occSource.getBounds( ).getMax( ).toString( ) );
			json.put( "bounds", aaboxJson );
			
			json.put( "enforceFlowrate", occSource.isEnforceFlowrate() );
			
			// The component is optional and is written as its node index only when set.
			if( occSource.getComponent() != null ) {
				json.put("component", nodeMap.get(occSource.getComponent()));
			}
			
			json.put( "groupTemplates", distributions.get( toIndexUrn( occSource.getGroupUrn( ), type -> type.getID( ) ) ) );
			
			out.printf( "%d: %s %n",  ix, json.toJSONString( ) );
			ix++;
		}
		
		out.println( );
	}
	
	/**
	 * Writes [groups] for concrete occupant groups and [group-templates] for group types, each
	 * only when non-empty. Both kinds share the common fields set by addCommonGroupData.
	 */
	private static void writeOccGroups( PrintWriter out, KB kb, Map<OccProfileSim,Integer> profiles, Map<BehaviorSim, Integer> behaviors, Map<IDistributedVal<?>,Integer> distributions ) {
		// Shared fields of groups and templates: maximum distance, slowdown time, leader
		// requirement, color and the social-distance flag.
		BiConsumer<JSONObject, IOccGroup> addCommonGroupData = (json, g) -> {
			json.put("maxDistance", g.getMaxDistance( ));
			json.put("slowdownTime", g.getSlowdownTime( ));
			json.put("requiresLeader", g.requiresLeader( ));
			json.put("color", convertColorToJSON(g.getColor()));
			json.put("respectSocialDist", g.respectSocialDist( ));
		};
		
		BiConsumer<JSONObject, OccGroup> addOccGroupData = (json, g) -> {
			json.put("name", g.groupName);

			// templateColor, members, leader
			if ( g.templateColor != null ) {
				json.put( "templateColor", convertColorToJSON(g.templateColor) );
			}
			if ( g.getInitOccs( ) != null ) { // note: this occ group could be generated from a group type
				JSONArray jsonArray = new JSONArray( );
				for ( Occupant occ : g.getInitOccs( ) ) {
					jsonArray.add( occ.id );
				}
				json.put( "members", jsonArray );
			}
			if ( g.getInitLeader( ) != null ) {	// note: this occ group could be generated from a group type
				json.put( "leader", g.getInitLeader( ).id );
			}
		};
		
		BiConsumer<JSONObject,OccGroupType> addGroupTypeData = (json,g) -> {
			json.put("name", g.groupTypeName);
			
			// Member counts are written as distribution indexes registered in getDistributions;
			// the minimum appears only when smaller groups are allowed.
			if ( g.allowSmallerGroups ) json.put( "minNumberOfMembers", distributions.get(g.minNumberOfMembers) );
			json.put( "prefNumberOfMembers", distributions.get(g.prefNumberOfMembers) );
			json.put( "allowSmallerGroups", g.allowSmallerGroups );
			boolean exactDistCalc = g.useExactDistCalc;
			json.put( "exactDistanceCalculation", exactDistCalc );
			// heightMultiplier is only needed, and only written, when exact distance calculation
			// is off.
			if ( !exactDistCalc ) {
				json.put( "heightMultiplier", g.heightMultiplier );
			}
			
			boolean specifyProfiles = g.profileMap != null;
			json.put( "specifyProfiles", specifyProfiles );

			// leaderProfile
			OccProfileSim leaderProfile = g.leaderProfile;
			if ( leaderProfile != null ) {
				assert profiles.containsKey( leaderProfile );
				json.put( "leaderProfile", profiles.get( leaderProfile ) );
			}

			json.put( "restrictRoom", g.restrictRoom );
			json.put( "ungrouped", g.isNoGroupType );
			if ( specifyProfiles ) {// array
				JSONArray jsonArray = new JSONArray( );
				// add in each profile's specifications (if they exist)
				for ( OccProfileSim prof : g.profileMap.keySet( ) ) {
					// Profiles that getProfiles did not collect have no index and are left out of
					// the template's profile list.
					if ( !profiles.containsKey( prof ) ) continue;
					
					int profID = profiles.get( prof );
					
					// if prefNumberOfMembers is constant and 0 --> skip it!
					ICurve prefNumOfMembers = g.profileMap.get( prof ).prefNumberOfMembers;
					// A constant preferred count of zero adds nothing to the group, so that
					// profile entry is skipped.
					if ( prefNumOfMembers instanceof ConstantCurve && prefNumOfMembers.getAvg( ).get( Unit.ONE ) == 0 ) {
						continue;
					}
					
					int prefCurveID = distributions.get( prefNumOfMembers );
					boolean allowSmaller = g.profileMap.get( prof ).allowSmallerGroups;
					Integer minCurveID = allowSmaller ? distributions.get( g.profileMap.get( prof ).minNumberOfMembers ) : null;

					JSONObject obj = new JSONObject();
					obj.put("profile", profID);
					obj.put("prefNumberOfMembers", prefCurveID);
					obj.put("allowSmallerGroups", allowSmaller);
					if( minCurveID != null ) {
						obj.put("minNumberOfMembers", minCurveID);
					}

					jsonArray.add(obj);
				}
				json.put( "profiles", jsonArray );
			}
		};
		
		// Groups and templates each number their lines from 0 on their own.
		if ( !kb.getOccupantGroups( ).isEmpty( ) ) {
			out.println( "[groups]" );
			Integer ix = 0;
			for ( OccGroup occGroup : kb.getOccupantGroups( ) ) {
				JSONObject json = new JSONObject( );
				addCommonGroupData.accept(json, occGroup);
				addOccGroupData.accept( json, occGroup );
				out.printf( "%d: %s %n", ix, json.toJSONString( ) );
				ix++;
			}
			out.println( );
		}

		if ( !kb.getOccupantGroupTypes( ).isEmpty( ) ) {
			out.println( "[group-templates]" );
			Integer ix = 0;
			for ( OccGroupType occGroupType : kb.getOccupantGroupTypes( ) ) {
				JSONObject json = new JSONObject( );
				addCommonGroupData.accept(json, occGroupType);
				addGroupTypeData.accept(json, occGroupType);
				out.printf( "%d: %s %n", ix, json.toJSONString( ) );
				ix++;
			}
			out.println( );
		}
	}
	
	/**
	 * Writes [counters] as index and the counter's initial value as text, using the indexes from
	 * getCounters.
	 */
	private static void writeCounters( PrintWriter out, Map<Counter, Integer> counters ) {
		if ( counters.isEmpty( ) ) return;
		out.println( "[counters]" );
		for ( Map.Entry<Counter, Integer> entry : counters.entrySet( ) ) {
			// The value is written with its own toString, e.g. 0: 3.
			out.printf( "%d: %s%n", entry.getValue( ), entry.getKey( ).value.toString( ) );	// put this pair out to a line in the input file
		}
		out.println( );
	}

	/** Returns the filename-appropriate string that represent the ordered occupant ids the occupant should map to - or 'NA' if no clients */
	private static String writeAEOccIDs( AssistedEvacTeam aeData ){
		// clientOrder maps occupant id to position; the ids are written in position order
		// separated by |. For example {5→1, 9→0} gives 9|5, and an empty map gives NA.
		StringBuilder sb = new StringBuilder( );
		if (aeData.clientOrder.isEmpty()) {
			sb.append("NA");
			return sb.toString();
		}
		int [] ids = new int [aeData.clientOrder.size()];
		// The positions are expected to be exactly 0 to size-1 with no repeats, since each is used
		// directly as an array index.
		for( Map.Entry<Integer,Integer> entry : aeData.clientOrder.entrySet() ){
			ids[entry.getValue()] = entry.getKey();
		}

		for(int i=0; i<ids.length; i++) {
			sb.append(ids[i]);
			if(i!=ids.length-1) {
				sb.append("|");
			}
		}
		return sb.toString();
	}
	
	/**
	 * Collects the component restriction sets in use: each placed occupant's own, those of
	 * profiles that change-profile goals can switch to, and those of occupant-source profiles. The
	 * map is identity-keyed, so two equal-looking sets get separate indexes.
	 */
	private static Map<OccProfileSim.CompRestrictions, Integer> getCompRestrictions( KB kb ) {
		Map<OccProfileSim.CompRestrictions, Integer> map = new LinkedIdentityHashMap<OccProfileSim.CompRestrictions, Integer>( );

		Set<BehaviorSim> processedBehaviors = new IdentityHashSet<BehaviorSim>( );
		Consumer<BehaviorSim> processBehavior = b -> {
			// The add on the identity set returns false for a behavior already seen, so each
			// behavior's goals are scanned once even when shared.
			if ( !processedBehaviors.add( b ) )
				return;	// already processed
			Collection<ChangeProfileGoal> changeProfileGoals = b.deepFlatten( ChangeProfileGoal.class );
			for ( ChangeProfileGoal changeProfileGoal : changeProfileGoals ) {
				changeProfileGoal.getAllTargetProfiles( ).forEach( prof -> map.putIfAbsent( prof.getProperty( OccProfileSim.PROP_RESTRICTED_COMPONENTS ), map.size( ) ) );
			}
		};

		// Occupant restrictions are added before their behaviors are scanned, so they take the
		// lower indexes.
		for ( Occupant occ : kb.getOccs( ) ) {
			map.putIfAbsent( occ.compRestrictions, map.size( ) );
			processBehavior.accept( occ.behavior );
		}
		for ( OccSource source : kb.getOccSources( ) ) {
			source.getProfiles( ).forEach( prof -> map.putIfAbsent( prof.getProperty( OccProfileSim.PROP_RESTRICTED_COMPONENTS ), map.size( ) ) );
			source.getBehaviors( ).forEach( processBehavior );
		}
		return map;
	}
	
	/**
	 * Writes [component-restrictions] as index and a JSON object listing node indexes, the accept
	 * or reject action and the elevators-from-behavior flag, e.g. 0:
	 * {"components":[3,4],"action":"reject",...}.
	 */
	private static void writeCompRestrictions( PrintWriter out, Map<OccProfileSim.CompRestrictions, Integer> map, Map<ANode, Integer> nodeMap ) {
		if ( !map.isEmpty( ) ) {
			out.println( "[component-restrictions]" );
			for ( OccProfileSim.CompRestrictions compRestrictions : map.keySet( ) ) {
				JSONObject json = new JSONObject( );

				JSONArray nodeIDs = new JSONArray( );
				for ( ANode node : compRestrictions.nodes ) {
					nodeIDs.add( nodeMap.get( node ) );
				}
				json.put( "components", nodeIDs );
				json.put( "action", compRestrictions.reject ? "reject" : "accept" );
				json.put( "elevators-from-behavior", compRestrictions.elevatorsFromBehavior );

				// The stored index is written rather than a counter, and the identity map iterates
				// in insertion order, so lines appear in index order.
				out.printf( "%d: %s %n", map.get( compRestrictions ), json.toJSONString( ) );
			}

			out.println( );
		}
	}
	
	/** returns string like: 'open', 'stair', 'ramp'. */
	private static String getTypeStr( Tri.Terrain terrain ) {
		// The checks run in order open, stair, ramp; a terrain that is none of these trips the
		// assert, or yields null when assertions are off.
		if( terrain.isOpen( ) ) return "open";
		if( terrain.isStair( ) ) return "stair";
		if( terrain.isRamp( ) ) return "ramp";
		assert false;
		return null;
	}
	
	/** converts an urn over objects into an urn over their indexes, keeping the weights */
	public static <T> IUrn<Integer> toIndexUrn( IUrn<T> urn, Function<T,Integer> getIndex ) {
		// Maps each weighted object to its file index and keeps its weight. For example profiles A
		// with 0.7 and B with 0.3 at indexes 2 and 5 become {2: 0.7, 5: 0.3}.
		Map<T, Double> weights = urn.getWeights( );
		// The linked map keeps the original key order, so the resulting urn lists indexes in the
		// same order as the source urn.
		Map<Integer, Double> urnMap = new LinkedIdentityHashMap<>( );
		weights.forEach( (k,v) -> {
			urnMap.put( getIndex.apply( k ), v );
		} );
		return UrnUtil.newUrn( urnMap );
	}


	/** Write Obj of urn to JSONObj */
	public static <T> JSONObject urnToJson(IUrn<T> urn){

		// Writes the urn as an array of one-entry objects {key: weight}, plus a type name taken
		// from the first key: int, bool, ud or string. An empty urn gives an empty array and an
		// empty type.
		Map<T, Double> weights = urn.getWeights();
		JSONArray jsonArray = new JSONArray();

		for( Map.Entry<T, Double> entry : weights.entrySet() ){
			T obj = entry.getKey(); // this is just bool, int, ud, or string.
			// Each entry gets its own map so that every weight is a separate object in the array,
			// keeping duplicate-looking keys apart and the urn's order intact.
			HashMap<T, Double> idToWeight = new HashMap<T, Double>();
			idToWeight.put(obj, entry.getValue());

			JSONObject jsonObj = new JSONObject(idToWeight);

			jsonArray.add(jsonObj);
		}
		String type;
		// The type is judged from the first key only, so a urn is assumed to hold keys of one
		// kind.
		if( weights.isEmpty() ) type = "";
		else{
			// the type is taken from the first key
			T key = weights.keySet().iterator().next();

			if ( key instanceof Integer ) {
				type = "int";
			}
			else if ( key instanceof Boolean ) {
				type = "bool";
			}
			else if ( key instanceof UnitDouble ) {
				type = "ud";
			}
			else{
				type = "string";
			}
		}

		JSONObject json = new JSONObject();
		json.put("urn",jsonArray);
		json.put("type",type);

		return json;
	}
	
	/** undirected edge between two vertex indexes */
	private static class UEdge {
		/**
		 * Stored with i1 never greater than i2, so the same pair in either order is one key.
		 */
		public final int i1, i2;
		
		/**
		 * For example new UEdge(5, 2) holds i1 = 2 and i2 = 5.
		 */
		public UEdge( int i1, int i2 ) {
			this.i1 = Math.min( i1, i2 );
			this.i2 = Math.max( i1, i2 );
		}
		
		@Override
		public int hashCode( ) {
			// Consistent with equals because the indexes are ordered first; (2, 5) and (5, 2) both
			// hash to 7, and (3, 4) also hashes to 7 but equals tells it apart.
			return i1 + i2;
		}
		
		@Override
		public boolean equals( Object obj ) {
			if ( obj == this ) return true;
			if ( obj == null ) return false;
			// Requires the exact same class, then compares both ordered indexes.
			if ( obj.getClass( ) != getClass( ) ) return false;
			UEdge uedge = (UEdge)obj;
			return uedge.i1 == i1 && uedge.i2 == i2;
		}
	}
}

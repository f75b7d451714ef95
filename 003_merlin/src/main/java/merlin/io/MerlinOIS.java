/*
 * Deserializes a MerlinData model from a versioned stream and upgrades data written by older file
 * formats to the current in-memory layout. The constructor reads the header: the format version
 * and, from VER_0011 on, a TeciIO version and a revision string. readModel then reads the model
 * object and runs a chain of version-gated conversion steps; each step can set the modified flag
 * or queue a Warning in d_warnings. While readObject runs, resolveClass redirects class names
 * through the LegacyDictionary built by initLegDictionary, then TeciIO, then the default lookup,
 * and resolveObject swaps legacy objects for current ones. The static isPrior/isLater helpers let
 * serialized classes query the version of the stream reading them, and a DecisionMaker answers the
 * questions some upgrades must ask.
 */
package merlin.io;

import inferno.data2.ai.AssistOccupantsOrder;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.SubtractAction;
import merlin.data.AssistedEvacTeam;
import merlin.data.AssistedEvacTeamComp;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.ImportedGeom;
import merlin.data.JsonGroup;
import merlin.data.MeasurementRegions;
import merlin.data.MerlinData;
import merlin.data.MerlinHierarchy;
import merlin.data.OccGroupObj;
import merlin.data.OccGroupTypeObj;
import merlin.data.OccSourceObj;
import merlin.data.RestorableProperties;
import merlin.data.SimParams;
import merlin.data.ViewProps;
import merlin.data.camera.CameraList;
import merlin.data.camera.CameraTour;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorComposite;
import merlin.data.egress.FloorSort;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.OccArea;
import merlin.data.egress.agents.OccAreaMgr;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfileComp;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.agents.VehicleShapeComp;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorDoor;
import merlin.data.egress.elevators.ElevatorRoot;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.EgressStair;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.RoomUtil;
import merlin.data.egress.scripting.AssistOccupants;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.BehaviorRoot;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.Wait;
import merlin.data.egress.scripting.WaitForAssistance;
import merlin.data.image.ImageGroup;
import merlin.data.image.RasterImage;
import merlin.data.material.Material;
import merlin.data.material.MaterialDB;
import merlin.data.scripting.ScriptGroup;
import merlin.data.stat.DisabledCurve;
import merlin.data.value.PiecewiseFunction1d;
import merlin.legacy.v0009.AEgressComp;
import merlin.legacy.v0009.OccLocation;
import merlin.legacy.v0011.melvotra.util.theHashSet;
import merlin.legacy.v0011.melvotra.util.theLinkedHashSet;
import merlin.legacy.v0015.data.BabyNameGen;
import merlin.legacy.v0029.data.egress.geom.EgressBlockage;
import merlin.legacy.v0029.data.egress.geom.EgressScript;
import merlin.legacy.v0029.data.egress.geom.EgressState;
import merlin.legacy.v0029.data.egress.geom.SpeedModifier;
import merlin.legacy.v0030.data.image.Texture;
import merlin.legacy.v0109.data.material.PlanarCoordMapper;
import merlin.legacy.v0117.inferno.data2.ai.AssistedEvacuationData;
import merlin.legacy.v0121.data.egress.geom.EgressCorridor;
import merlin.unitsystem.EnglishUS;
import merlin.unitsystem.SIUS;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.TeciIO;
import melvotra.geometry.AABox;
import melvotra.geometry.Plane3d;
import melvotra.geometry.SerPathIterator;
import melvotra.geometry.SerShape;
import melvotra.geometry.Spline2D;
import melvotra.geometry.Spline3D;
import melvotra.geometry.TrimmedCurve3D;
import melvotra.geometry.nmt.AModelObj;
import melvotra.geometry.nmt.Edge;
import melvotra.geometry.nmt.EdgeUse;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.FaceLoop;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.nmt.Vertex;
import melvotra.geometry.objs.EmptyGeom;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.elem.Elements;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.gui.guiUtil;
import melvotra.io.LegacyDictionary;
import melvotra.legacy.v10.scene3d.geom.DefMaterial;
import melvotra.scene3d.geom.IMatAttrs;
import melvotra.scene3d.geom.IMaterial;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.IPropsSrc;
import melvotra.scene3d.geom.PropsBuilder;
import melvotra.units.UnitDouble;
import melvotra.util.ColorPool;
import melvotra.util.Filters;
import melvotra.util.HashPool;
import melvotra.util.IFilteredCollection;
import melvotra.util.IPropertySet;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.NameGenerator;
import melvotra.util.Pair;
import melvotra.util.TaskProgress;
import melvotra.util.TriConsumer;
import melvotra.util.UnorderedPair;
import melvotra.util.Warning;
import melvotra.util.WarningReport;
import melvotra.util.stat.ConstantCurve;
import melvotra.util.stat.ICurve;
import melvotra.util.stat.IDistributedVal;
import melvotra.util.stat.IUrn;
import melvotra.util.stat.InfiniteUrn;
import melvotra.util.stat.LogNormCurve;
import melvotra.util.stat.StdNormCurve;
import melvotra.util.stat.UniformCurve;
import melvotra.util.stat.Urn;
import melvotra.util.stat.UrnUtil;
import melvotra.util.theTimer;
import melvotra.util.theUtil;

public class MerlinOIS extends ObjectInputStream {
	private static final Logger LOGGER = Logger.getLogger(MerlinOIS.class.getName());

	/**
	 * Format version, read as the first int of the stream. Every version-gated step in readModel
	 * and resolveObject compares against it.
	 */
	private final int d_version;
	/**
	 * Revision string stored in the header from VER_0011 on; older streams get an empty string. It
	 * is only logged and returned by getRevision.
	 */
	private String d_revision;
	/**
	 * Resolver for classes and objects that the legacy dictionary does not handle. It is built
	 * from the header's second int, or from 1 for streams before VER_0011.
	 */
	private final TeciIO d_teciio;
	/**
	 * Maps legacy class names to replacement classes; resolveClass consults it before any other
	 * lookup.
	 */
	private final LegacyDictionary d_classLookup;
	/**
	 * One pool handed to every legacy v0013 geometry converted in resolveObject, so all
	 * conversions within one stream share it.
	 */
	private final HashPool<IPrimProps> d_propsPool;
	/**
	 * Collects messages for the user about data that was changed or needs attention. The upgrade
	 * steps fill it, and callers read it through getWarnings after readModel.
	 */
	private final WarningReport<Warning> d_warnings;

	/**
	 * Receives the TaskProgress of the room overlap check so the caller can display it. The check
	 * stops early once the progress no longer reports running.
	 */
	private final Consumer<TaskProgress> d_showSkippableProgress;

	/**
	 * Exits chosen by each agent. readModel creates it only for streams before VER_0017;
	 * correctPre0009LegacyRefs or createPre17Behaviors fill it and createPre17Behaviors reads it.
	 * For later streams it stays null.
	 */
	private Map<EgressAgent, Set<EgressDoor>> d_pre17AgentExitMap;			// TEMP field
	/**
	 * Pairs each legacy pre-VER_0009 door with the door resolveObject converted it to, so agents
	 * that referenced the legacy object can be pointed at the converted one. Keys are compared by
	 * identity.
	 */
	private Map<merlin.legacy.v0009.EgressDoor, EgressDoor> d_pre0009ConvertedDoors = new IdentityHashMap<>();

	/**
	 * Default answers for upgrade questions: pre-VER_0104 profiles take the new defaults, and the
	 * social distancing conversion is declined.
	 */
	public static final DecisionMaker DM_DEFAULT = new DecisionMaker();

	/**
	 * Create a Merlin-specific object input stream.
	 */
	public MerlinOIS(InputStream in, Consumer<TaskProgress> showSkippableProgress) throws IOException {
		super(in);
		// Header layout: an int format version, then for VER_0011 and later an int TeciIO version
		// followed by a serialized revision String. The version is read first because the rest of
		// the header and every later decision depend on it.
		d_version = readInt();
		d_propsPool = new HashPool<>();
		d_warnings = new WarningReport<>(Warning.class, Warning.getWarningInfoTypes(), Warning.getWarningInfoDescriptions(), 0);
		if (d_version < MerlinIO.Version.VER_0011.num) {
			d_teciio = new TeciIO(1);
			d_revision = "";
		} else {
			int teciver = readInt();
			d_teciio = new TeciIO(teciver);
			// If the revision's class cannot be found, the assertion fails when assertions are
			// enabled; otherwise the stream continues with an empty revision.
			try {
				d_revision = (String)readObject();
			} catch (ClassNotFoundException e) {
				assert false;
				d_revision = "";
			}
		}
		//--- These methods will enable object substitution
		enableResolveObject(true);
		// The dictionary is built from the file version just read, so the class mapping can differ
		// from one file to another.
		d_classLookup = initLegDictionary(d_version);
		d_showSkippableProgress = showSkippableProgress;
	}

	/**
	 * A stream that is not a MerlinOIS reports Integer.MAX_VALUE, so the helpers below treat it as
	 * newer than any version: isPrior returns false, while isLater and isSameOrLater return true.
	 */
	public static int getVersion(ObjectInputStream is) {
		return (is instanceof MerlinOIS) ? ((MerlinOIS)is).getVersion() : Integer.MAX_VALUE;
	}
	/** Returns whether the stream's version is prior to the given one. */
	public static boolean isPrior(ObjectInputStream is, MerlinIO.Version version) {
	    return getVersion(is) < version.num;
	}
    /** Returns whether the stream's version is equal to the given one. */
    public static boolean isVersion(ObjectInputStream is, MerlinIO.Version version) {
        return getVersion(is) == version.num;
    }	
    /** Returns whether the stream's version is later than the given one. */
    public static boolean isLater(ObjectInputStream is, MerlinIO.Version version) {
        return getVersion(is) > version.num;
    }
    /** Returns whether the stream's version is the same or later than the given one. */
    public static boolean isSameOrLater(ObjectInputStream is, MerlinIO.Version version) {
        return getVersion(is) >= version.num;
    }
    /** Returns whether the stream's version is between (inclusive, exclusive) the given versions. */
    public static boolean isBetween(ObjectInputStream is, MerlinIO.Version version1Inc, MerlinIO.Version version2NInc) {
        // The range is half-open. With version1Inc = VER_0027 and version2NInc = VER_0101, a
        // stream at VER_0027 is inside and a stream at VER_0101 is not.
        int version = getVersion(is);
        return version1Inc.num <= version && version < version2NInc.num;
    }
	
	public WarningReport<Warning> getWarnings() { return d_warnings; }
	
	/**
	 * Returns true if this stream can open the version of material within.
	 */
	public boolean canOpenVersion() {
		return true;
	}
	
	/**
	 * Returns true if this file contains newer data than this version can explicitly handle.
	 */
	public boolean isNewer() {
	    // True for files whose version number is above MerlinIO.Version.curr().
	    return d_version > MerlinIO.Version.curr().num;
	}
	
	/** Returns the version of file. */
	public int getVersion() { return d_version; 
	}
	public String getRevision() { return d_revision; }
	
	public boolean isTopologyResetNeeded() {
	    // True only for streams older than VER_0009.
	    return d_version < MerlinIO.Version.VER_0009.num;
	}
	
	/**
	 * Reads the single MerlinData object, then applies each upgrade whose version gate the file
	 * falls under, in ascending version order, so each step sees the output of the earlier ones.
	 * Most steps return whether they changed anything, and those results are ORed into modified.
	 * The flag is stored on the model so callers can tell that the loaded data differs from the
	 * file.
	 */
	public MerlinData readModel(DecisionMaker decisionMaker) throws IOException, ClassNotFoundException {
		LOGGER.log(Level.FINE, "Loading model (v "+d_version+") "+d_revision+"...");
		if (!canOpenVersion()) {
			String msg = String.format(Intl.intl("[%s] Unsupported model version."), getClass().getName());
			throw new IOException(msg);
		}
		// The exit map has to exist before correctPre0009LegacyRefs and createPre17Behaviors run
		// below, because they fill and read it.
		if (d_version < MerlinIO.Version.VER_0017.num) {
		    d_pre17AgentExitMap = new IdentityHashMap<>();
		}
		// Deserialization passes through resolveClass and resolveObject, which translate legacy
		// classes and objects and record converted pre-VER_0009 doors as they are met.
		MerlinData md = (MerlinData)readObject();
		boolean modified = false;
		
		md.initNameGenerators();	// needed even if below isn't executed
		
		// Files before VER_0027 have no materials and get an empty database. Files from VER_0027
		// up to VER_0101 store the database as a separate object right after the model, so it is
		// read from the stream here, before any other read.
		if (d_version < MerlinIO.Version.VER_0027.num) {
		    md.materials = new MaterialDB(null);
		} else if (d_version < MerlinIO.Version.VER_0101.num) {
		    md.materials = merlin.legacy.v0100.data.material.MaterialDB.readObject(this);
		    modified = true;
		}
	    if (d_version < MerlinIO.Version.VER_0106.num) {
            md.json = new JsonGroup("");
        }
		if (d_version < MerlinIO.Version.VER_0113.num) {
		    md.regions = new MeasurementRegions(Intl.intl("Measurement Regions"));
		}
		// viewProps and actionProps are final fields. When an older stream left them null they are
		// set by reflection, and a reflection failure becomes an IOException so the load fails
		// instead of going on with a null.
		if (md.viewProps == null) {
			try {
				theUtil.assignFinalField(md, MerlinData.class, "viewProps", new ViewProps());
			} catch (Exception e) {
				throw new IOException(e.getLocalizedMessage());
			}
		}
		if (md.actionProps == null) {
		    try {
	            theUtil.assignFinalField(md, MerlinData.class, "actionProps", new RestorableProperties());
	        } catch (Exception e) {
	            throw new IOException(e.getLocalizedMessage());
	        }
		}
        if (d_version < MerlinIO.Version.VER_0132.num) {
            md.customScripts = new ScriptGroup("");
        }
		if (d_version < MerlinIO.Version.VER_0007.num) {
			modified |= checkPre7DoorsAndStairs(md);
		}
		
		// Relies on d_pre0009ConvertedDoors, which resolveObject filled during readObject above,
		// and on the exit map created at the top of this method.
		if (d_version < MerlinIO.Version.VER_0009.num) {
			correctPre0009LegacyRefs(md);
		}

		if (d_version < MerlinIO.Version.VER_0014.num) {
		    try {
		        theUtil.assignFinalField(md, MerlinData.class, "floorSortOptions", new FloorSort());
		    } catch (Exception e) {
                throw new IOException(e.getLocalizedMessage());
            }
		}
		
		if (d_version < MerlinIO.Version.VER_0016.num) {
		    modified |= reorganizePre16Data(md);
		}
		
        // Behaviors are built from the per-agent exits gathered so far, so this step has to follow
        // correctPre0009LegacyRefs.
        if (d_version < MerlinIO.Version.VER_0017.num) {
            md.behaviors = new BehaviorRoot();
            
            createPre17Behaviors(md);
        }
        if (d_version < MerlinIO.Version.VER_0020.num) {
            md.elevators = new ElevatorRoot();
        }
        // Each elevator's nominal load is derived from the area of its discharge room and the
        // global elevator size factor, both taken from the already-upgraded model.
        if (d_version < MerlinIO.Version.VER_0023.num) {
            double globalSizeFactor = md.simParams.elevatorSizeFactor;
            for (Elevator elev : md.elevators.getDeepMembers(Elevator.class)) {
                UnitDouble area = elev.getDischargeRoom().getArea();
                double nomLoad = Elevator.getNominalLoad(area, globalSizeFactor);
                elev.setNominalLoad(new UnitDouble(nomLoad, SIUS.unit(9)));
            }
        }
        
		if (d_version < MerlinIO.Version.VER_0025.num) {
		    convertPre25Transparency(md);
		}
        if (d_version < MerlinIO.Version.VER_0026.num) {
            convertPre26Profiles(md);
        }
        if (d_version < MerlinIO.Version.VER_0029.num) {
            modified |= convertPre29SimParams(md);
        }
		if (d_version < MerlinIO.Version.VER_0032.num) {
		    correctPre32Materials(md);
		}
		// Each room's model is replaced by the result of calling cleanup on it.
		if (d_version < MerlinIO.Version.VER_0033.num) {
			for (EgressRoom room : md.floors.getDeepMembers(EgressRoom.class)) {
				Model m = room.cleanup(room.getModel());
				room.setModel(m);
			}
		}
        if (d_version < MerlinIO.Version.VER_0100.num) {
            md.cameras = new CameraList(Intl.intl("Views"));
        }
		if (d_version < MerlinIO.Version.VER_0102.num) {
			modified |= fixPre102FacePlanes(md);
		}
		if (d_version < MerlinIO.Version.VER_0103.num) {
	        modified |= fixPre103FaceOrients(md);
		}
        if (d_version < MerlinIO.Version.VER_0104.num) {
            modified |= decidePre104Defaults(md, decisionMaker);
        }
		if (d_version < MerlinIO.Version.VER_0110.num) {
			modified |= generatePre110Elements(md);
		}
        if (d_version < MerlinIO.Version.VER_0111.num) {
            modified |= reorganizePre111UV(md);
        }
		if (d_version < MerlinIO.Version.VER_0114.num) {
			modified |= generatePre114Elements(md);
		}
        if (d_version < MerlinIO.Version.VER_0116.num) {
            modified |= generatePre116Elements(md);
            modified |= fixOccProfileRefs(md);
        }
        if (d_version < MerlinIO.Version.VER_0123.num) {
            modified |= generatePre123Elements(md);
        }
		// This check only adds warnings and returns false, so it never marks the model modified.
		modified |= warnPre112OverlappingRooms(md);	// run regardless of version
		if (d_version < MerlinIO.Version.VER_0119.num) {
			modified |= convertPre119AssistedEvac(md);
		}
        if (d_version < MerlinIO.Version.VER_0126.num) {
            modified |= fixPre126SelectionModel(md);
        }
        if (d_version < MerlinIO.Version.VER_0127.num) {
            modified |= fixPre127ElevatorDoors(md);
        }
        if (d_version < MerlinIO.Version.VER_0128.num) {
            modified |= fixPre128OccSources(md);
        }
        if (d_version < MerlinIO.Version.VER_0129.num) {
        	modified |= fixPre129Selection(md);
        }
        if (d_version < MerlinIO.Version.VER_0130.num) {
            modified |= fixDoorsNullBoundary(md);
        }
        if (d_version < MerlinIO.Version.VER_0131.num) {
            modified |= fixOccProfileMinSqueezeFactor(md);
            
            fixOccProfileReduceGeomDiam(md);
        }
        if (d_version < MerlinIO.Version.VER_0134.num) {
            modified |= generateBehaviorColors(md);
        }
        if (d_version < MerlinIO.Version.VER_0139.num) {
            modified |= promptPre39SocialDistancing(md, decisionMaker);
        }
        
		// Both checks run on every load and only add warnings.
		checkForCustomScripts(md);
		checkForTours(md);
		
		// Unless MerlinApp.isDev() reports true, the visualization flag is turned off whatever the
		// file stored.
		if (!MerlinApp.isDev()) md.simParams.showVis = false;
		// Runs after all upgrades, so it also covers the values convertPre29SimParams sets. A
		// value stored in neither unit system aborts the load.
		localizePersUnits(md);
		
		md.modified = modified;
		return md;
	}
	
	private void addWarning(String warning, String actionTaken) {
		d_warnings.addWarning(new Warning(warning, actionTaken));
	}
	
	/**
	 * Repairs doors with invalid geometry in place, but removes invalid stairs from their parent
	 * group. Every affected name is then reported in one warning. Returns true only when something
	 * invalid was found.
	 */
	@SuppressWarnings("rawtypes")
    private boolean checkPre7DoorsAndStairs(MerlinData md) {
		// before file version 7, some older doors and stairs may have had invalid geometry,
		// detect this and make valid
		List<String> invalidObjs = new ArrayList<>();
		for (EgressDoor door : md.floors.getDeepMembers(EgressDoor.class)) {
			if (!door.getDoorGeom().isValid()) {
				door.makeGeomValid();
				invalidObjs.add(door.getName());
			}
		}
		// Stairs are collected first and removed afterwards, so the collection being iterated is
		// not changed during the loop.
		List<EgressStair> stairsToDel = new ArrayList<>();
		for (EgressStair stair : md.floors.getDeepMembers(EgressStair.class)) {
			if (!stair.getStairGeom().isValid()) {
				stairsToDel.add(stair);
				invalidObjs.add(stair.getName());
			}
		}
		for (EgressStair stair : stairsToDel) {
		    Composite<?> parent = findParent(md.floors, stair);
		    if (parent != null) {
		        parent.remove(stair);
		    }
		}
		// Door names come first, then stair names, joined with commas: door D1 and stair S2 give
		// "D1, S2".
		if (!invalidObjs.isEmpty()) {
			// give user warning
			String invalidObjsStr = "";
			for (int m = 0; m < invalidObjs.size(); m++) {
				if (m > 0) invalidObjsStr += ", ";
				invalidObjsStr += invalidObjs.get(m);
			}
			String message = String.format(Intl.intl("Some objects had invalid geometry: %s"), invalidObjsStr);
			String action = Intl.intl("These objects may have been deleted.  Please check.");
			d_warnings.addWarning(new Warning(message, action));
			return true;
		}
		return false;
	}
	
    /**
     * Depth-first search for the composite that directly contains the stair. The group itself is
     * checked before its child composites; returns null if no group holds the stair.
     */
    private Composite<?> findParent(Composite<?> group, EgressStair stair) {
        if (group.contains(stair)) return group;
        Collection<Composite> childGroups = group.getMembers(Composite.class);
        for (Composite<?> childGroup : childGroups) {
            Composite<?> parent = findParent(childGroup, stair);
            if (parent != null) return parent;
        }
        return null;
    }
	
	/**
	 * Only agents whose stored pre-VER_0009 exit is a legacy door get an entry: a one-element set
	 * holding the door resolveObject produced for that legacy door.
	 */
	private void correctPre0009LegacyRefs(MerlinData md) {
		for (EgressAgent agent : md.agents.getDeepMembers(EgressAgent.class)) {
			Object exit = agent.getAndClearPre9ExitObj();
			if (exit instanceof merlin.legacy.v0009.EgressDoor) {
				EgressDoor cdoor = d_pre0009ConvertedDoors.get(exit);
				assert cdoor != null;
				d_pre17AgentExitMap.put(agent, Collections.singleton(cdoor));
			}
		}
	}

	/**
	 * Moves raster images and imported geometry out of the floor tree into the scene geometry,
	 * recreating the groups that held the geometry, and then deletes the groups the moves left
	 * empty. Returns false when nothing was moved; otherwise adds one warning and returns true.
	 */
	private boolean reorganizePre16Data(MerlinData md) {
	    // Groups that were already empty, and the top-level floors, are recorded before anything
	    // moves. delEmptyGroups at the end therefore removes only groups that this method emptied.
	    Set<Composite<? extends ICompElement>> nonDelGroups = findEmptyGroups(md.floors);
	    nonDelGroups.addAll(md.floors.getMembers(Floor.class));
	    // The parent map is built once, before any move, and is not updated afterwards; each
	    // object is looked up once, before it moves.
	    MerlinHierarchy hierarchy = constructHierarchy(md.floors);
	    
        // All images go into one new ImageGroup inserted at the front of the scene geometry.
        List<RasterImage> moveImages = new ArrayList<>(md.floors.getDeepMembers(RasterImage.class));
        if (!moveImages.isEmpty()) {
            ImageGroup ig = new ImageGroup();
            md.sceneGeom.insert(Arrays.asList(ig), 0);
            for (RasterImage image : moveImages) {
                Composite<?> parent = (Composite<?>)hierarchy.getParent(image);
                parent.remove(image);
                ig.add(image);
            }
        }
        
	    // Maps an original floor-tree group to its copy in the scene tree, so several geometries
	    // from one group end up in a single copy.
	    Map<Composite<?>, Composite<?>> groupMap = new IdentityHashMap<>();
	    List<ImportedGeom> moveGeom = new ArrayList<>(md.floors.getDeepMembers(ImportedGeom.class));
	    for (ImportedGeom geom : moveGeom) {
	        Object[] path = hierarchy.getPath(geom);
	        // The path runs from md.floors down to the geometry. A length of 2 means the geometry
	        // sits directly under md.floors, and it stays there.
	        if (path.length <= 2) continue;

	        assert (path[0] == md.floors && (path[1] instanceof Floor));
	        // Drops the root, the floor and the geometry itself. For the path [floors, Floor, G1,
	        // G2, geom] the chain copied under sceneGeom is G1 then G2; for [floors, Floor, geom]
	        // the chain is empty and the geometry goes straight into sceneGeom.
	        Object[] relpath = Arrays.copyOfRange(path, 2, path.length-1);
	        Composite<?> moveGroup = copyGroups(relpath, md.sceneGeom, groupMap);
	        ((Composite<?>)path[path.length-2]).remove(geom);
	        moveGroup.add(geom);
	    }
	    
	    delEmptyGroups(md.floors, nonDelGroups);
	    if (moveImages.isEmpty() && moveGeom.isEmpty()) return false;
        d_warnings.addWarning(new Warning(
            Intl.intl("All imported data is now stored in the \"Imported Geometry\" group."),
            Intl.intl("Imported data and background images have been moved.")));
        return true;
	}
    /**
     * Walks the group chain from the top. At each level it reuses a copy already in groupMap, or
     * creates a GeomComposite with the same name under the current target, and it returns the
     * deepest copy. An empty chain returns target unchanged.
     */
    @SuppressWarnings("unchecked")
    private static Composite<?> copyGroups(Object[] groups, Composite<?> target, Map<Composite<?>, Composite<?>> groupMap) {
        for (Object group : groups) {
            Composite<?> comp = (Composite<?>)group;
            Composite<?> newGroup = groupMap.get(comp);
            if (newGroup == null) {
                newGroup = new GeomComposite<>(comp.getName());
                groupMap.put(comp, newGroup);
                target.add(newGroup);
            }
            target = newGroup;
        }
        return target;
    }
    /**
     * Builds a parent map for everything under root by registering each composite's members and
     * recursing into its child composites.
     */
    private static MerlinHierarchy constructHierarchy(Composite<?> root) {
        MerlinHierarchy hierarchy = new MerlinHierarchy();
        constructHierarchy(root, hierarchy);
        return hierarchy;
    }
    @SuppressWarnings("unchecked")
    private static void constructHierarchy(Composite<? extends ICompElement> root, MerlinHierarchy hierarchy) {
        hierarchy.addAllToHierarchy(root, root.getMembers());
        for (Composite<? extends ICompElement> obj : root.getMembers(Composite.class)) {
            constructHierarchy(obj, hierarchy);
        }
    }
    /**
     * Children are cleaned before their parent is checked, so a group whose only contents were
     * empty groups is itself empty by the time its parent looks at it. Removals wait until the
     * loop over members is done.
     */
    private static void delEmptyGroups(Composite<? extends ICompElement> group, Set<Composite<? extends ICompElement>> nonDelGroups) {
        List<Composite<?>> delGroups = new ArrayList<>();
        for (Composite<?> childGroup : group.getMembers(Composite.class)) {
            delEmptyGroups(childGroup, nonDelGroups);
            if (childGroup.isEmpty() && !nonDelGroups.contains(childGroup)) {
                delGroups.add(childGroup);
            }
        }
        for (Composite<?> delGroup : delGroups) {
            group.remove(delGroup);
        }
    }
    /**
     * Collects each composite below root that is empty at the time of the call.
     */
    private static Set<Composite<? extends ICompElement>> findEmptyGroups(Composite<? extends ICompElement> root) {
        Set<Composite<? extends ICompElement>> empty = new LinkedIdentityHashSet<>();
        for (Composite<? extends ICompElement> group : root.getDeepMembers(Composite.class)) {
            if (group.isEmpty()) {
                empty.add(group);
            }
        }
        return empty;
    }
    
	/**
	 * Gives each agent a behavior carrying its old exit list and initial delay. An existing
	 * behavior with the same exits and delay is reused where possible, and one is created
	 * otherwise, so agents with equal keys end up sharing one behavior.
	 */
	@SuppressWarnings("unchecked")
	private void createPre17Behaviors(MerlinData md) {
		// first, associate agents with the exits
	    if (d_version >= MerlinIO.Version.VER_0009.num) {
    		// From VER_0009 on, the exits are stored on the agent itself; for older files
    		// correctPre0009LegacyRefs already put them in the map.
    		for (EgressAgent agent : md.agents.getDeepMembers(EgressAgent.class)) {
    			Set<EgressDoor> exits = agent.getAndClearPre17Exits();
    			d_pre17AgentExitMap.put(agent, exits);
    		}
	    }
		
		// go through and find first behavior for each key
		Map<BehaviorKey, Behavior> map = new HashMap<>();
		for (Behavior behavior : md.behaviors.getDeepMembers(Behavior.class)) {
		    Set<EgressDoor> exits = Collections.emptySet();
		    // If a behavior has several GotoExits actions, the exits of the last one form its key;
		    // with none, the key uses an empty set.
		    for (GotoExits ge : behavior.flatten(GotoExits.class)) {
		        exits = ge.get(GotoExits.PROP_EXITS);
		    }
			BehaviorKey bk = new BehaviorKey(exits, behavior.getInitialDelay());
			// putIfAbsent keeps the first behavior found for each key; later behaviors with the
			// same key are not used for assignment.
			map.putIfAbsent(bk, behavior);
		}
		// The fixed seed makes the colors of created behaviors the same on every load of the same
		// file.
		Random crand = new Random(2851616818L);
		// loop through all the agents and set their behavior
		for (EgressAgent agent : md.agents.getDeepMembers(EgressAgent.class)) {
		    Set<EgressDoor> exits = d_pre17AgentExitMap.get(agent);
		    if (exits == null) {
		        exits = Collections.emptySet();
		    }
		    // The delay comes from the legacy profile property; convertPre26Profiles later removes
		    // that property from the profiles.
		    ICurve iniDelay = agent.getProfile().getProperty(merlin.legacy.v0025.data.egress.agents.OccProfile.PROP_INI_DELAY);
		    BehaviorKey bk = new BehaviorKey(exits, (IDistributedVal<UnitDouble>)iniDelay);
			// see if a behavior exists
			Behavior behavior = map.get(bk);
			if (behavior == null) {
				// need to create behavior
				String name;
				// The name depends on the exit count: no exits gives "Goto Any Exit", a single
				// exit named Lobby gives "Goto Lobby", and more than one gives "Goto Exits".
				if (exits.isEmpty()) {
					name = Intl.intl("Goto Any Exit");
				} else if (exits.size() == 1) {
					name = String.format(Intl.intl("Goto %s"), exits.iterator().next().getName());
				} else {
					name = Intl.intl("Goto Exits");
				}
				behavior = new Behavior(name, (IDistributedVal<UnitDouble>)iniDelay, new GotoExits(exits));
				behavior.setColor(MerlinUtil.newRandomOccColor(crand));
				// Registered under its key, so later agents with the same exits and delay reuse
				// this behavior.
				map.put(bk, behavior);
				md.behaviors.add(behavior);
			}
			agent.setBehavior(behavior);
		}
	}
    
    /**
     * Older colors carried transparency in their alpha channel. The RGB part becomes the color,
     * pooled through ColorPool, and the alpha becomes the opacity: RGBA (1, 0, 0, 0.4) gives red
     * with opacity 0.4, and a null color gives opacity 1.
     */
    private void convertPre25Transparency(MerlinData md) {
        Composite<?>[] groups = { md.floors, md.elevators };
        @SuppressWarnings("unchecked")
        float[] comps = new float[4];
        for (Composite<? extends IMerlinObj> group : groups) {
            for (IEgressComp comp : group.getDeepMembers(IEgressComp.class)) {
                Color c = comp.getColor();
                float alpha = 1f;
                if (c != null) {
                    c.getComponents(comps);
                    alpha = comps[3];
                    comp.setColor(ColorPool.get(new Color(comps[0], comps[1], comps[2])));
                }
                comp.setOpacity(alpha);
            }
        }
    }
    
    /**
     * Removes the legacy initial delay from all profiles. Each agent's stand-alone profile then
     * becomes a child of the closest model profile; it keeps only the four custom properties, and
     * any distributed value among them is fixed to one sample.
     */
    private void convertPre26Profiles(MerlinData md) {
        // first, remove initial delay from all old profiles, since we can't check later
        for (OccProfile prof : md.profiles.getDeepMembers(OccProfile.class)) {
            prof.remove(merlin.legacy.v0025.data.egress.agents.OccProfile.PROP_INI_DELAY);
        }
        for (EgressAgent agent : md.agents.getDeepMembers(EgressAgent.class)) {
            OccProfile profile = agent.getProfile();
            profile.remove(merlin.legacy.v0025.data.egress.agents.OccProfile.PROP_INI_DELAY);
        }
        
        // only copy properties the profile overrides
        // if the model has only one profile, make it the parent of all profiles
        // otherwise try to find the profile that matches most of the properties

        Random rnd = new Random();
        for (EgressAgent agent : md.agents.getDeepMembers(EgressAgent.class)) {
            OccProfile profile = agent.getProfile();
            assert profile.getProfParent() == null;
            
            if (md.profiles.containsDeep(profile)) {
                // if the agent uses a model profile, derive from it instead
                agent.setProfile(new OccProfile(profile));
                continue;
            }
            // The agent's profile is cloned before it is changed.
            profile = profile.clone();
            OccProfile bestMatch = getBestPre26ProfileMatch(md, agent, profile);
            profile.setProfParent(bestMatch);
            
            // remove noncustom properties
            for (IPropertySet.Prop<?> prop : PRE26_NONCUSTOM_PROFILE_PROPS) {
                // Name and description are removed so that they come from the parent.
                profile.remove(prop);
            }
            // A distributed value is replaced by one draw that uses the agent's profile seed, so
            // each agent keeps a single constant instead of a distribution.
            for (OccProfile.Prop prop : PRE26_CUSTOM_PROFILE_PROPS) {
                Object val = profile.getProperty(prop);
                if (val instanceof IDistributedVal) {
                    val = profile.getDistVal(prop, rnd, agent.getProfileSeed());
                    profile.setProperty(prop, prop.newDistConstant(val));
                }
            }
            
            agent.setProfile(profile);
        }
    }
    /**
     * The properties an agent profile may still override after conversion; they are also the
     * properties counted when choosing a parent.
     */
    private static final OccProfile.Prop<?>[] PRE26_CUSTOM_PROFILE_PROPS = {
        OccProfile.PROP_COLOR,
        OccProfile.PROP_DIAMETER,
        OccProfile.PROP_MAXVEL,
        OccProfile.PROP_OCCMODEL };
    private static final IPropertySet.Prop<?>[] PRE26_NONCUSTOM_PROFILE_PROPS = {
        OccProfile.PROP_NAME,
        OccProfile.PROP_DESC
    };
    
    /** Returns the profile that best matches the given ad-hoc profile. */
    private static OccProfile getBestPre26ProfileMatch(MerlinData md, EgressAgent agent, OccProfile agentProf) {
        // With exactly one model profile, that profile is returned directly. Otherwise each
        // profile scores one point per matching custom property and the highest score wins. Ties
        // go to the earlier profile because the comparison is strict, and starting from -1 lets a
        // profile with zero matches still be chosen. With no profiles the result is null.
        Collection<OccProfile> available = md.profiles.getDeepMembers(OccProfile.class);
        if (available.size() == 1) return available.iterator().next();
        int mostMatches = -1;
        OccProfile bestMatch = null;
        for (OccProfile base : md.profiles.getDeepMembers(OccProfile.class)) {
            int numMatches = 0;
            for (OccProfile.Prop<?> prop : PRE26_CUSTOM_PROFILE_PROPS) {
                if (isMatch(agent, agentProf, base, prop)) {
                    numMatches++;
                }
            }
            if (numMatches > mostMatches) {
                mostMatches = numMatches;
                bestMatch = base;
            }
        }
        return bestMatch;
    }
    /**
     * Values that are equal match. If the base value is a distribution, both profiles are sampled
     * with the agent's profile seed and the two draws are compared.
     */
    private static boolean isMatch(EgressAgent agent, OccProfile agentProf, OccProfile baseProf, OccProfile.Prop prop) {
        Object agentVal = agentProf.getProperty(prop);
        Object baseVal = baseProf.getProperty(prop);
        if (agentVal.equals(baseVal)) return true;
        if (baseVal instanceof IDistributedVal) {
            assert (baseVal instanceof IDistributedVal);
            Object v1 = agentProf.getDistVal(prop, new Random(), agent.getProfileSeed());
            Object v2 = baseProf.getDistVal(prop, new Random(), agent.getProfileSeed());
            if (v1.equals(v2)) return true;
        }
        return false;
    }
    
    /**
     * Sets both specific-flow values, then reconciles the behavior mode. Steering mode turns door
     * queues off and forces inertia on; non-steering mode with collisions switches to steering
     * with inertia on. Returns true only when one of the two warnings is issued.
     */
    private boolean convertPre29SimParams(MerlinData md) {
        SimParams sp = md.simParams;
        sp.specificFlowrateMax = SIUS.newud(1.32, 12);
        sp.specificFlowSteering = SIUS.newud(1.32, 12);
        if (sp.reactiveSteering) {
            sp.useDoorQueues = false;
            if (!sp.inertia) {
                sp.inertia = true;
                addWarning(Intl.intl("[Sim Params->Behavior] Steering mode no longer allows inertia to be turned off."),
                    Intl.intl("Inertia is turned on."));
                return true;
            }
        } else {
            if (sp.handleCollisions) {
                addWarning(Intl.intl("[Sim Params->Behavior] Collisions are no longer supported in SFPE mode."),
                    Intl.intl("Switched to Steering mode with imposed SFPE maximum door flowrates."));
                sp.reactiveSteering = true;
                sp.inertia = true;
                return true;
            }
        }
        return false;
    }
    
    /**
     * Replaces the old DefMaterial references in imported geometry with the Material objects that
     * own them, then converts each owning Material's DefMaterial attributes. The order matters:
     * the map is keyed by the DefMaterial objects, which are still attached while the geometry is
     * rewritten.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void correctPre32Materials(MerlinData md) {
        // stale IMaterial replacement
        Map<IMaterial, Material> matMap = new LinkedIdentityHashMap<>();
        for (Material mat : md.materials.flatten(Material.class)) {
            if (mat.getAttributes() instanceof DefMaterial) {
                ((Map)matMap).put((DefMaterial)mat.getAttributes(), mat);
            }
        }
        for (ImportedGeom ig : md.sceneGeom.getDeepMembers(ImportedGeom.class)) {
            int numPrims = ig.getGeom().getNumPrims(7);
            PropsBuilder pbuilder = new PropsBuilder();
            IPropsSrc props = ig.getDisplayProps();
            int ucount;
            // Primitives are walked in runs of identical properties, with offset jumping by each
            // run's length. With 10 primitives in runs of 4 and 6, the loop visits offsets 0 and 4
            // and adds two builder entries.
            for (int offset = 0; offset < numPrims; offset += ucount) {
                IPrimProps pprops = props.get(offset);
                if (pprops.getMaterial() != null) {
                    IMaterial mat = pprops.getMaterial();
                    assert (mat instanceof DefMaterial);
                    mat = matMap.get(mat);
                    assert mat != null;
                    pprops = pprops.setMaterial(mat);
                }
                ucount = props.getUniformCount(offset, numPrims - offset);
                pbuilder.add(pprops, ucount);
            }
            ig.setDisplayProps(pbuilder.finalizeProps());
        }
        // stale DefMaterial replacement
        for (Material mat : matMap.values()) {
            // Runs after the geometry loop, so the lookups above still found the DefMaterial keys
            // in place.
            IMatAttrs attrs = mat.getAttributes();
            attrs = ((DefMaterial)attrs).toMatAttrs();
            mat.setAttributes(attrs);
        }
    }
	
    /**
     * True when this node's UV element map holds any entry other than Elements.NO_UV, or any
     * descendant's does. The search stops at the first hit.
     */
    private static boolean hasUV(IGeomNode node) {
        if (((Map<?, ?>)node.getLocalElements().get(Elements.UV)).values().stream().anyMatch(uv -> uv != Elements.NO_UV)) return true;
        for (IGeomNode child : node.getChildren()) {
            if (hasUV(child)) return true;
        }
        return false;
    }
    
	/**
	 * Recomputes each room face plane and compares it with the stored plane within 1e-9. Rooms
	 * with a changed plane get their face orientation rechecked; a warning is added and true
	 * returned only when ensureProperFaceOrient reports a change.
	 */
	private boolean fixPre102FacePlanes(MerlinData md) {
		boolean anyModified = false;
		for (EgressRoom room : md.floors.flatten(EgressRoom.class)) {
			Model model = room.getModel();
			boolean modified = false;
			for (Face face : model.getFaces()) {
				Plane3d oldPlane = face.plane;
				face.calcPlane();
				if (!oldPlane.epsilonEquals(face.plane, 1.0e-9)) {
					modified = true;
					LOGGER.log(Level.WARNING, String.format("Corrected face: room=%s, oldPlane=%s, newPlane=%s%n", room.getName(), oldPlane, face.plane));
				} else {
					// Faces within the tolerance get their original plane object back.
					face.plane = oldPlane;
				}
			}
			if (modified) {
				if (RoomUtil.ensureProperFaceOrient(model)) {
					room.setModel(model);
					String msg = String.format(Intl.intl("Room \"%s\" contained inconsistent geometry that may have caused occupants to be omitted from the simulation."), room.getName());
					String fix = Intl.intl("Fixed the room's geometry.");
					d_warnings.addWarning(new Warning(msg, fix));
					anyModified = true;
				}
			}
		}
		return anyModified;
	}
	
	/**
	 * Runs the orientation check on every room. The model is stored back and a warning added for
	 * each room where ensureProperFaceOrient reports a change.
	 */
	private boolean fixPre103FaceOrients(MerlinData md) {
        boolean modified = false;
        for (EgressRoom room : md.floors.flatten(EgressRoom.class)) {
            Model model = room.getModel();
            if (RoomUtil.ensureProperFaceOrient(model)) {
                room.setModel(model);
                String msg = String.format(Intl.intl("Room \"%s\" contained inconsistent geometry that may have prevented occupants from moving through one-way doors properly."), room.getName());
                String fix = Intl.intl("Fixed the room's geometry.");
                d_warnings.addWarning(new Warning(msg, fix));
                modified = true;
            }
        }
        return modified;
    }
	
	/**
	 * Re-expresses stored quantities in either the English or the SI unit of the same kind,
	 * whichever gives the same number as the stored value. English is tried first. If neither
	 * matches, loading fails with a RuntimeException naming the field and its unit.
	 */
	private void localizePersUnits(MerlinData md) {
	    QuadConsumer<String, Integer, Supplier<UnitDouble>, Consumer<UnitDouble>> fix = (name, unit, getter, setter) -> {
            UnitDouble old = getter.get();
            UnitDouble si = old.convert(SIUS.unit(unit));
            UnitDouble en = old.convert(EnglishUS.unit(unit));
            // A value of 1.32 already held in the SI unit converts to 1.32 in SI but to a
            // different number in English, so the SI form is kept.
            if (old.getValueNoUnit() == en.getValueNoUnit()) {
                setter.accept(en);
            } else if (old.getValueNoUnit() == si.getValueNoUnit()) {
                setter.accept(si);
            } else {
                throw new RuntimeException(String.format("Unable to localize %s: %s", name, old.getUnit().toString()));
            }
	    };
	    // The integer selects the unit passed to both SIUS.unit and EnglishUS.unit.
	    fix.accept("simParams.specificFlowSteering",
	        12,
	        () -> md.simParams.specificFlowSteering,
	        (UnitDouble v) -> md.simParams.specificFlowSteering = v);
        fix.accept("simParams.densityMax",
            3,
            () -> md.simParams.densityMax,
            (UnitDouble v) -> md.simParams.densityMax = v);
	}
	
	/**
	 * For each model profile and each of three properties, finds values that are inherited or
	 * equal to the pre-VER_0104 default. The first such value triggers one question to the
	 * decision maker, and that answer applies to all. Yes removes the local value so the current
	 * default is inherited; no writes the old default locally. Returns true only if values were
	 * removed.
	 */
	private boolean decidePre104Defaults(MerlinData md, DecisionMaker decisions) {
	    Map<IPropertySet.Prop<?>, Object> oldDefaults = new LinkedIdentityHashMap<>();
	    oldDefaults.put(OccProfile.PROP_SPACING, new OccProfile.Spacing(
	        OccProfile.SpacingType.COMFORT_DIST,
	        new ConstantCurve(new UnitDouble(1.0, NonSI.FOOT))
	        ));
	    oldDefaults.put(OccProfile.PROP_BOUNDARY_LAYER, new ConstantCurve(new UnitDouble(0.0, SI.METER)));
	    oldDefaults.put(OccProfile.PROP_FUNDAMENTAL, new PiecewiseFunction1d(
	        new PiecewiseFunction1d.Entry(SIUS.newud(0.0, 3), new UnitDouble(1.0, Unit.ONE)),
	        new PiecewiseFunction1d.Entry(SIUS.newud(1.0, 3), new UnitDouble(1.0, Unit.ONE))
	        ));
	    // null means the question has not been asked yet; if no profile qualifies, it is never
	    // asked.
	    Boolean useNewDefault = null;
	    boolean modified = false;
	    for (OccProfile profile : md.profiles.flatten(OccProfile.class)) {
	        for (Map.Entry<IPropertySet.Prop<?>, Object> entry : oldDefaults.entrySet()) {
	            IPropertySet.Prop<?> key = entry.getKey();
	            Object oldDefault = entry.getValue();
	            // Values set locally to something other than the old default are left alone.
	            if (!profile.isDefinedLocally(key) || Objects.equals(profile.getProperty(key), oldDefault)) {
    	            if (useNewDefault == null) {
    	                useNewDefault = decisions.pre104UseNewDefaults.getAsBoolean();
    	            }
    	            if (useNewDefault) {
    	                profile.remove(key);
    	                modified = true;
    	            } else {
    	                @SuppressWarnings("unchecked")
                        IPropertySet.Prop<Object> okey = (IPropertySet.Prop<Object>)key;
                        profile.setProperty(okey, oldDefault);
    	            }
	            }
	        }
	    }
	    return modified;
	}
	
	/**
	 * Generate crease elements for older versions that didn't have them.
	 * Use facets for imported geometry.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	private boolean generatePre110Elements(MerlinData md) {
		// Only imported geometry is processed; with none, the method returns false before logging.
		Collection<ImportedGeom> importedGeom = md.sceneGeom.flatten(ImportedGeom.class);
	    if (importedGeom.isEmpty()) {
	        return false;
	    }
	    LOGGER.log(Level.FINE, "Generating creases for imported geometry...");
	    theTimer timer = new theTimer();
	    boolean modified = false;
	    Map<IGeom, IElemSource<Boolean>> creases = new LinkedHashMap<>();
	    for (ImportedGeom ig : importedGeom) {
	        IGeomNode node = ig.getGeom();
	        IElemSource<Boolean> creaseSrc;
	        // Leaf nodes with their own geometry share one crease result per geometry through the
	        // map, so repeated geometry is processed once. Other nodes are flattened first and
	        // computed separately.
	        if (node.getLocalGeom() != EmptyGeom.INSTANCE && node.isLeaf()) {
	            creaseSrc = creases.computeIfAbsent(node.getLocalGeom(), g ->
                    Elements.generateCreasesFromFacets(g, ig.getDisplayProps(), (IElemSource)node.getLocalElements().get(Elements.ORIENT)));
	        } else {
	            IGeomNode fnode = node.flatten(2);
	            creaseSrc = Elements.generateCreasesFromFacets(fnode.getLocalGeom(), ig.getDisplayProps(), (IElemSource)fnode.getLocalElements().get(Elements.ORIENT));
	        }
	        // When the result is Elements.ALL_CREASE the node is left as it is. Otherwise the
	        // crease element is applied, and modified is set if a new node came back.
	        if (creaseSrc != Elements.ALL_CREASE) {
	            IGeomNode newNode = node.applyElements(Elements.CREASE, (pix, oldCrease) -> creaseSrc.getPrimSource(pix));
	            modified |= (newNode != node);
	            ig.setGeom(newNode);
	        }
	    }
	    LOGGER.log(Level.FINE, String.format("Creases complete (%g s)%n", timer.curr()));
	    return modified;
	}
	
	/** Populates the new elements lists, but with no elements. */
	private boolean generatePre114Elements(MerlinData md) {
		// Sets empty containers for kinds of data the older file did not store, and returns true
		// so the model is marked modified.
		md.vehicleShapes = new VehicleShapeComp();
		md.assistedEvacTeams = new AssistedEvacTeamComp();
		return true;
	}
	
	private boolean generatePre116Elements(MerlinData md) {
		md.occSources = new OccSourceObj.OccSourceComp();
		return true;
	}
	
    private boolean generatePre123Elements(MerlinData md) {
        md.occGroups = new OccGroupObj.OccGroupComp();
        md.occGroupTypes = new OccGroupTypeObj.OccGroupTypeComp();
        return true;
    }
	
	/**
	 * Enables all disabled elevator doors temporarily on a copy of the model, updates the
	 * simulation topology, and then disables those doors again.
	 */
	private boolean fixPre127ElevatorDoors(MerlinData md) {
	    // A temporary MerlinData is loaded from md. Its disabled elevator doors are enabled while
	    // updateTopology runs and then disabled again. Returns true when there were disabled
	    // doors.
	    MerlinData tempmd = new MerlinData(false);
	    tempmd.loadFrom(md);
	    List<ElevatorDoor> disabledDoors = new ArrayList<>(tempmd.elevators.flatten(ElevatorDoor.class, d -> !d.isEnabled()));
	    if (!disabledDoors.isEmpty()) {
    	    for (ElevatorDoor elevatorDoor : disabledDoors) {
                elevatorDoor.setEnabled(true);
            }
            tempmd.updateTopology();
    	    for (ElevatorDoor elevatorDoor : disabledDoors) {
                elevatorDoor.setEnabled(false);
            }
	    }
        // Loading an empty model into the temporary one drops what it took from md.
        tempmd.loadFrom(new MerlinData(false));
	    return !disabledDoors.isEmpty();
	}
	
	/**
	 * Creates the no-group type and modifies group templates (in occ sources)
	 * to include it.
	 */
	private boolean fixPre128OccSources(MerlinData md) {
	    // Folds the separate group proportion into the template distribution: each template weight
	    // is scaled by the proportion, and the no-group type gets the remainder. For 30% with
	    // templates A and B at 0.5 each, the weights become A 0.15, B 0.15 and no-group 0.7, and
	    // the proportion is reset to 0%.
	    md.occGroupTypes.initNoGroupType();
	    for (OccSourceObj source : md.occSources.flatten(OccSourceObj.class)) {
	        // The percentage is turned into a fraction: 30% becomes 0.3.
	        double groupProportion = 0.01*source.get(OccSourceObj.PROP_GROUP_PROPORTION).get(NonSI.PERCENT);
	        if (theUtil.gt0(groupProportion, 1.0e-6)) {
        	    Map<OccGroupTypeObj, Double> groupTemplates = source.get(OccSourceObj.PROP_GROUP_TEMPLATE_DIST).getWeights();
        	    Map<OccGroupTypeObj, Double> newGroupTemplates = new IdentityHashMap<>(groupTemplates.size());
        	    groupTemplates.forEach((k,v) -> {
        	        Double d = newGroupTemplates.put(k, v * groupProportion);
        	    });
        	    newGroupTemplates.put(md.occGroupTypes.NO_GROUP_TYPE, 1.0 - groupProportion);
        	    source.set(OccSourceObj.PROP_GROUP_PROPORTION, new UnitDouble(0.0, NonSI.PERCENT));
        	    source.set(OccSourceObj.PROP_GROUP_TEMPLATE_DIST, UrnUtil.newUrn(newGroupTemplates));
	        } else {
	            // With no grouped occupants, the distribution holds only the no-group type.
	            source.set(OccSourceObj.PROP_GROUP_TEMPLATE_DIST, UrnUtil.newUrn(Collections.singletonMap(
	                md.occGroupTypes.NO_GROUP_TYPE, 1.0)));
	        }
	    }
	    return true;
	}
	
	/**
	 * Deselects selected objects that no longer exist in the model.
	 */
	private boolean fixPre129Selection(MerlinData md) {
		// An object stays selected only if one of the model's composite children contains it at
		// some depth; all others are deselected in one call. Returns true if any were deselected.
		IFilteredCollection<ICompElement> selectedObjs = md.selection.flatten(ICompElement.class);
		Collection<? extends IMerlinObj> composites = md.getChildren();
		Set<ICompElement> toDeselect = new HashSet<>();
		for (ICompElement obj : selectedObjs) {
		    boolean exists = false;
		    for (IMerlinObj composite : composites) {
		        if (composite instanceof Composite<?> && ((Composite<?>)composite).containsDeep(obj)) {
		            exists = true;
		            break;
		        }
		    }
		    if (!exists) {
		        toDeselect.add(obj);
		    }
		}
		md.selection.deselectAll(toDeselect);
		return !toDeselect.isEmpty();
	}
	
	/**
	 * Replaces a {@code null} door boundary with two points at the middle of the door.
	 */
	private boolean fixDoorsNullBoundary(MerlinData md) {
	    boolean modified = false;
	    for (EgressDoor door : md.floors.flatten(EgressDoor.class)) {
            // A null boundary is replaced by a zero-length boundary at the midpoint of the door's
            // first edge. The door geometry is rebuilt with all other fields unchanged.
            Point3d[] bounds = door.getBoundary();
            if (bounds == null) {
                final Point3d p = door.getEdge1().getMidpoint();
                // Two separate Point3d copies keep the boundary ends from sharing one object with
                // each other or with the computed midpoint.
                bounds = new Point3d[]{new Point3d(p), new Point3d(p)};
                EgressDoor.DoorGeom geom = door.getDoorGeom();
                door.setGeom(new EgressDoor.DoorGeom(
                    geom.d_room1,
                    geom.d_room2,
                    geom.d_attachedEdge1,
                    geom.d_attachedEdge2,
                    bounds,
                    geom.d_dirVec,
                    geom.d_allowManip), true);
                addWarning(String.format(Intl.intl("Door \"%s\" has invalid boundary."), door.getName()),
                    Intl.intl("Boundary was collapsed to the middle of the door."));
                modified = true;
            }
        }
        return modified;
	}
	
	/** Converts distributed reduction factors into a constant value. */
	private boolean fixOccProfileMinSqueezeFactor(MerlinData md) {
	    // Copies the average of a locally defined curve into the constant property. Model profiles
	    // with a non-constant curve also add a warning and set modified; agent profiles are
	    // converted without warnings and never set modified.
	    boolean modified = false;
	    for (OccProfile prof : md.profiles.flatten(OccProfile.class)) {
	        if (!prof.isDefinedLocally(OccProfile.PROP_MIN_SQUEEZE_FACTOR)) continue;
            ICurve redFactor = prof.getProperty(OccProfile.PROP_MIN_SQUEEZE_FACTOR);
	        prof.setProperty(OccProfile.PROP_MIN_SQUEEZE_FACTOR_CONST, redFactor.getAvg().get(Unit.ONE));
	        if (!(redFactor instanceof ConstantCurve)) {
	            addWarning(String.format(Intl.intl("Profile \"%s\" has distributed reduction factor, which is no longer supported."),
	                prof.getName()), Intl.intl("Reduction factor was set to the average of the distribution."));
	            modified = true;
	        }
	    }
	    for (EgressAgent agent : md.agents.flatten(EgressAgent.class)) {
	        OccProfile prof = agent.getProfile();
	        if (!prof.isDefinedLocally(OccProfile.PROP_MIN_SQUEEZE_FACTOR)) continue;
	        final ICurve redFactor = prof.getProperty(OccProfile.PROP_MIN_SQUEEZE_FACTOR);
	        prof.setProperty(OccProfile.PROP_MIN_SQUEEZE_FACTOR_CONST, redFactor.getAvg().get(Unit.ONE));
	    }
	    return modified;
	}
	
	private boolean generateBehaviorColors(MerlinData md) {
	    // The fixed seed gives a file the same colors on every load; every behavior is recolored.
	    Random crand = new Random(10492479479715L);
        for (Behavior behavior : md.behaviors.flatten(Behavior.class)) {
            behavior.setColor(MerlinUtil.newRandomOccColor(crand));
        }
	    return true;
	}
	
	private void fixOccProfileReduceGeomDiam(MerlinData md) {
        for (OccProfile prof : md.profiles.flatten(OccProfile.class)) {
            // Only profiles whose shape is not a polygon have their geometry diameter cleared.
            if (((OccProfile.OccShape)prof.getProperty(OccProfile.PROP_SHAPE)).type.equals(VehicleShape.ShapeType.POLYGON)) continue;
            prof.setProperty(OccProfile.PROP_GEOM_DIAMETER, null);
        }
	}
	
    /**
     * Rewrites the element sets of each imported geometry tree through Elements.fixLegacy. With no
     * imported geometry it returns false.
     */
    private boolean reorganizePre111UV(MerlinData md) {
        boolean modified = true;
        Collection<ImportedGeom> importedGeom = md.sceneGeom.flatten(ImportedGeom.class);
        if (importedGeom.isEmpty()) {
            return false;
        }
        // Caches converted element sets by identity, so a set shared by several nodes is converted
        // once and stays shared.
        Map<IPropertySet, IPropertySet> elMap = new IdentityHashMap<>();
        for (ImportedGeom ig : importedGeom) {
            IGeomNode node = ig.getGeom();
            IGeomNode newNode = fixPre111NodeUV(node, elMap);
            modified |= newNode != node;
            ig.setGeom(newNode);
        }
        return modified;
    }
    /**
     * Returns the same node when its elements are unchanged and it has no children. Otherwise it
     * builds a new node with the same transform and geometry, the converted elements and the
     * converted children, so a node with children is rebuilt even if nothing below it changed.
     */
    private static IGeomNode fixPre111NodeUV(IGeomNode node, Map<IPropertySet, IPropertySet> elMap) {
        IPropertySet elements = node.getLocalElements();
        IPropertySet newElements = elMap.computeIfAbsent(elements, e -> Elements.fixLegacy(e));
        if (elements != newElements || !node.getChildren().isEmpty()) {
            elements = newElements;
            Collection<? extends IGeomNode> children = node.getChildren();
            List<IGeomNode> newChildren = null;
            int ix = 0;
            for (IGeomNode child : children) {
                IGeomNode newChild = fixPre111NodeUV(child, elMap);
                if (newChild != child) {
                    // The child list is copied only at the first changed child; ix tracks the
                    // position to replace.
                    if (newChildren == null) {
                        newChildren = new ArrayList<>(node.getChildren());
                    }
                    newChildren.set(ix, newChild);
                }
                ix++;
            }
            if (newChildren != null) {
                children = newChildren;
            }
            return GeomNodeUtil.newNode(node.getLocalTransform(), node.getLocalGeom(), elements, children);
        } else {
            return node;
        }
    }
	
	/**
	 * Works on a temporary model loaded from md and finds pairs of modifiable rooms that share
	 * faces. It adds one warning per pair, with the bounding box of the shared faces, and returns
	 * false, so the model is not marked modified.
	 */
	private boolean warnPre112OverlappingRooms(MerlinData md) {
		// work on a copy of the data
		MerlinData tempmd = new MerlinData(false);
		tempmd.loadFrom(md);
		
		// The progress object is handed to the caller's callback before the work starts, so it can
		// be shown and cancelled.
		TaskProgress progress = new TaskProgress();
		progress.setMessage(Intl.intl("Checking for errors..."));
		d_showSkippableProgress.accept(progress);
		
		// pairs of rooms with common faces, with the bounds of those faces
		Map<UnorderedPair<EgressRoom, EgressRoom>, AABox> conflicts = new LinkedHashMap<>();
		
		final Runnable task = new Runnable() {
			@Override
			public void run()
			{
				int progressCounter = 0;
				progress.setProgress(progressCounter);
				final Collection<EgressRoom> rooms = tempmd.floors.getDeepMembers(EgressRoom.class);
				for (EgressRoom room : rooms) {
					Map<EgressRoom, List<EgressRoom>> subMap = SubtractAction.getReplaceMap(MerlinApp.getApp(), tempmd,
							4, Arrays.asList(room));
					for (Map.Entry<EgressRoom, List<EgressRoom>> entry : subMap.entrySet()) {
						EgressRoom potSubtractor = entry.getKey();
						// Rooms that do not allow modifications are skipped as the first room of a
						// pair.
						if (!potSubtractor.getModificationsAllowed()) continue;
						// Cancellation is checked before each pair. Returning early keeps the
						// conflicts found so far, and they are still reported.
						for (EgressRoom subtract : entry.getValue()) {
							// test for common face
							if (!progress.isRunning())
								return; // exit if canceled
							// The pair is unordered, so rooms A and B are tested once, whichever
							// comes first.
							UnorderedPair<EgressRoom, EgressRoom> up = new UnorderedPair<>(potSubtractor, subtract);
							if (conflicts.containsKey(up)) continue;
							List<Face> commonFaces = potSubtractor.haveCommonFaces(subtract.getModel(), false);
							if (!commonFaces.isEmpty()) {
								// The box grows to cover every shared face.
								AABox bounds = new AABox();
								for (Face f : commonFaces) {
									bounds.add(f.getBounds());
								}
								conflicts.put(up, bounds);
							}
						}
					}
					++progressCounter;
					// Percentage of rooms done, rounded: after 3 of 8 rooms, 37.5 rounds to 38.
					progress.setProgress((int)Math.round(100.0 * progressCounter / rooms.size()));
				}
			}
		};
		// The task runs on the calling thread; this method returns only after it finishes or is
		// cancelled.
		task.run();

		// Ends the progress display whether or not the task ran to completion.
		progress.cancel();
		for (Map.Entry<UnorderedPair<EgressRoom, EgressRoom>, AABox> entry : conflicts.entrySet()) {
			d_warnings.addWarning(new Warning(guiUtil.escapeHTML(String.format(Intl.intl("Overlap detected between rooms %s and %s {%s -> %s}"),
					entry.getKey().v1.getName(), entry.getKey().v2.getName(), entry.getValue().getMin().toString(), entry.getValue().getMax().toString())),
					Intl.intl("Manual fix recommended.")));
		}

		// release the copied data
		tempmd.loadFrom(new MerlinData(false));
		return false;
	}
	
	/**
	 * Converts the older assisted evacuation roles and team settings into behaviors
	 * that wait for or provide assistance.
	 */
	@SuppressWarnings("deprecation")
    private static boolean convertPre119AssistedEvac(MerlinData md) {
	    // Converts assisted-evacuation roles into behaviors in four phases. It splits agents into
	    // those needing help and those assisting, works out which teams serve which clients, gives
	    // those agents behaviors starting with WaitForAssistance or AssistOccupants, and rewrites
	    // occupant-source behavior weights the same way. Old behaviors left unreferenced are then
	    // removed, and the new ones are added with unique names.
	    boolean modified = false;
	    
	    Set<EgressAgent> agentsNeedingAssistance = new LinkedIdentityHashSet<>();
	    Map<EgressAgent, AssistedEvacTeam> assistantTeams = new LinkedIdentityHashMap<>();
	    
	    // phase 1: separate into two distinct lists
	    for (EgressAgent agent : md.agents.flatten(EgressAgent.class)) {
	        // Checked before the role property is removed from the profile two lines below.
	        boolean definedLocally = agent.getProfile().isDefinedLocally(OccProfile.PROP_ASSISTED_EVAC_ROLE);
	        final merlin.legacy.v0118.data.egress.agents.OccProfile.AssistedEvacRole role = agent.getProfile().getProperty(OccProfile.PROP_ASSISTED_EVAC_ROLE);
	        agent.getProfile().remove(OccProfile.PROP_ASSISTED_EVAC_ROLE);
	        // NONE skips the write-back below, so those agents get no requires-assistance value.
	        switch (role.type) {
	        case NONE:
	            continue;
	        case ASSISTING:
	            assistantTeams.put(agent, role.d_assistWithTeam);
	            break;
	        case NEEDS_ASSISTANCE:
	            assert role.d_requiresAssistance;
	            agentsNeedingAssistance.add(agent);
	            break;
	        default:
	            break;
	        }
	        // Only an agent that set the role itself gets the requires-assistance value written
	        // back; roles on model profiles are handled near the end.
	        if (definedLocally) {
	            // write this change back to the agent
	            agent.getProfile().setProperty(OccProfile.PROP_REQUIRES_ASSISTANCE, new Urn<>(role.d_requiresAssistance));
	        }
	    }
	    
	    // phase 2: determine which teams assist which clients
	    Map<EgressAgent, Set<AssistedEvacTeam>> clientTeams = new LinkedIdentityHashMap<>();
	    final Function<EgressAgent, Set<AssistedEvacTeam>> newClientTeamSet = a -> new LinkedIdentityHashSet<>();
	    Set<AssistedEvacTeam> assistAllTeams = new IdentityHashSet<>();
	    Collection<AssistedEvacTeam> allTeams = md.assistedEvacTeams.flatten(AssistedEvacTeam.class);
	    // Each team's legacy properties are removed as they are read. Assist-all teams serve every
	    // agent found needing assistance in phase 1; other teams serve their listed agents.
	    for (AssistedEvacTeam team : allTeams) {
	        boolean assistAll = team.removeProperty(AssistedEvacTeam.PROP_ASSIST_ALL);
	        AssistOccupantsOrder order = team.removeProperty(AssistedEvacTeam.PROP_ASSIST_ORDER);
	        List<EgressAgent> toAssist = team.removeProperty(AssistedEvacTeam.PROP_OCCS_TO_ASSIST);
	        Collection<EgressAgent> assist = assistAll ? agentsNeedingAssistance : toAssist;
	        for (EgressAgent agent : assist) {
	            clientTeams.computeIfAbsent(agent, newClientTeamSet).add(team);
	        }
	        // Only the input-preference order keeps the explicit list, now as the team's assist
	        // order.
	        if (order == AssistOccupantsOrder.INPUT_PREFERENCE) {
	            team.setProperty(AssistedEvacTeam.PROP_OCC_ASSIST_ORDER, toAssist);
	        }
	        if (assistAll) {
	            assistAllTeams.add(team);
	        }
	        modified = true;
	    }
        // A client served by every team gets an empty team set. The assist-all set is emptied the
        // same way when every team is assist-all.
        for (Set<AssistedEvacTeam> clientTeam : clientTeams.values()) {
            if (clientTeam.size() == allTeams.size()) {
                clientTeam.clear();
            }
        }
        if (assistAllTeams.size() == allTeams.size()) {
            assistAllTeams.clear();
        }
	    
	    // phase 3: convert behaviors for clients and assistants
	    Set<Behavior> oldBehaviors = new IdentityHashSet<>();
	    List<Behavior> newBehaviors = new ArrayList<>();
	    Random crand = new Random(8688608595224859195L);
	    // Builds a replacement behavior: the given assist action first, then a Wait for the old
	    // initial delay unless that delay is a constant zero, then the old behavior's actions.
	    // Each one gets a color from a fixed-seed generator and is kept for adding to the model
	    // later.
	    BiFunction<Behavior, IBehaviorAction, Behavior> convertBehavior = (oldBehavior, assistAction) -> {
            IDistributedVal<UnitDouble> initDelay = oldBehavior.getInitialDelay();
            Behavior newBehavior = new Behavior(oldBehavior.getName());
            newBehavior.setColor(MerlinUtil.newRandomOccColor(crand));
            newBehavior.add(assistAction);
            if (!(initDelay instanceof ConstantCurve) || ((ConstantCurve)initDelay).getValue().getRawValue() != 0.0) {
                newBehavior.add(new Wait(initDelay));
            }
            newBehavior.addAll(oldBehavior.getMembers());
            newBehaviors.add(newBehavior);
            return newBehavior;
	    };
	    // Keyed by team set and old behavior, so agents with the same pair share one new behavior.
	    Map<Pair<Set<AssistedEvacTeam>, Behavior>, Behavior> newClientBehaviors = new HashMap<>();
	    Function<Pair<Set<AssistedEvacTeam>, Behavior>, Behavior> convertClientBehavior = pair -> {
	        final Set<AssistedEvacTeam> teams = pair.v1;
	        final Behavior oldBehavior = pair.v2;
	        return convertBehavior.apply(oldBehavior, new WaitForAssistance(teams));
	    };
	    for (Map.Entry<EgressAgent, Set<AssistedEvacTeam>> entry : clientTeams.entrySet()) {
	        EgressAgent agent = entry.getKey();
	        final Behavior oldBehavior = agent.getBehavior();
	        final Behavior newBehavior = newClientBehaviors.computeIfAbsent(
	            new Pair<>(entry.getValue(), oldBehavior), convertClientBehavior);
	        // Old behaviors are remembered so that those left unreferenced can be removed at the
	        // end.
	        oldBehaviors.add(oldBehavior);
	        agent.setBehavior(newBehavior);
	        modified = true;
	    }
	    Map<Pair<AssistedEvacTeam, Behavior>, Behavior> newAssistantBehaviors = new HashMap<>();
	    Function<Pair<AssistedEvacTeam, Behavior>, Behavior> convertAssistantBehavior = pair -> {
	        final AssistedEvacTeam team = pair.v1;
	        final Behavior oldBehavior = pair.v2;
	        return convertBehavior.apply(oldBehavior, new AssistOccupants(team));
	    };
	    for (Map.Entry<EgressAgent, AssistedEvacTeam> entry : assistantTeams.entrySet()) {
	        EgressAgent agent = entry.getKey();
	        final Behavior oldBehavior = agent.getBehavior();
	        final Behavior newBehavior = newAssistantBehaviors.computeIfAbsent(
	            new Pair<>(entry.getValue(), oldBehavior), convertAssistantBehavior);
	        oldBehaviors.add(oldBehavior);
	        agent.setBehavior(newBehavior);
	        modified = true;
	    }
	    
	    // phase 4: convert occupant behavior distributions
	    BiFunction<Double, Double, Double> addDbls = (v1,v2) -> v1+v2;
	    // Each source's behavior weights become profile weight times behavior weight, assigned to
	    // the behavior that fits the profile's role. With profiles P (no role) 0.6 and Q (needs
	    // assistance) 0.4, and behaviors B1 and B2 at 0.5 each, the result is B1 0.3, B2 0.3, and
	    // the waiting versions of B1 and B2 at 0.2 each.
	    for (OccSourceObj os : md.occSources.flatten(OccSourceObj.class)) {
	        Map<Behavior, Double> behaviors = os.get(OccSourceObj.PROP_BEHAVIOR_DIST).getWeights();
	        Map<OccProfile, Double> profiles = os.get(OccSourceObj.PROP_PROFILE_DIST).getWeights();
	        Map<Behavior, Double> newBehaviorWeights = new IdentityHashMap<>();
	        boolean modified2 = false;
	        for (Map.Entry<OccProfile, Double> pentry : profiles.entrySet()) {
	            OccProfile profile = pentry.getKey();
	            merlin.legacy.v0118.data.egress.agents.OccProfile.AssistedEvacRole role = profile.getProperty(OccProfile.PROP_ASSISTED_EVAC_ROLE);
	            double pfactor = pentry.getValue();
	            switch (role.type) {
	            case NONE:
                    for (Map.Entry<Behavior, Double> bentry : behaviors.entrySet()) {
                        double bfactor = bentry.getValue();
                        final double newFactor = pfactor * bfactor;
                        newBehaviorWeights.merge(bentry.getKey(), newFactor, addDbls);
                    }
	                break;
	            case ASSISTING:
	                for (Map.Entry<Behavior, Double> bentry : behaviors.entrySet()) {
                        double bfactor = bentry.getValue();
                        final double newFactor = pfactor * bfactor;
                        Behavior newBehavior = newAssistantBehaviors.computeIfAbsent(
                            new Pair<>(role.d_assistWithTeam, bentry.getKey()), convertAssistantBehavior);
                        newBehaviorWeights.merge(newBehavior, newFactor, addDbls);
                    }
	                modified2 = true;
	                break;
	            case NEEDS_ASSISTANCE:
	                for (Map.Entry<Behavior, Double> bentry : behaviors.entrySet()) {
                        double bfactor = bentry.getValue();
                        final double newFactor = pfactor * bfactor;
                        // Clients that come from profiles use the assist-all team set.
                        Behavior newBehavior = newClientBehaviors.computeIfAbsent(
                            new Pair<>(assistAllTeams, bentry.getKey()), convertClientBehavior);
                        newBehaviorWeights.merge(newBehavior, newFactor, addDbls);
                    }
                    modified2 = true;
	                break;
	            default:
	                break;
	            }
	        }
	        // A source whose profiles all have role NONE keeps its original distribution.
	        if (!modified2) continue;
	        IUrn<Behavior> newBehaviorDist;
	        newBehaviorDist = UrnUtil.newUrn(newBehaviorWeights);
	        os.set(OccSourceObj.PROP_BEHAVIOR_DIST, newBehaviorDist);
	        modified = true;
	    }
	    
	    // any remaining profile values can be deleted
	    for (OccProfile profile : md.profiles.flatten(OccProfile.class)) {
	        // The role is removed from every model profile. A profile whose role required
	        // assistance keeps that fact as a requires-assistance value.
	        merlin.legacy.v0118.data.egress.agents.OccProfile.AssistedEvacRole role = profile.remove(OccProfile.PROP_ASSISTED_EVAC_ROLE);
	        if (role != null && role.d_requiresAssistance) {
	            profile.setProperty(OccProfile.PROP_REQUIRES_ASSISTANCE, new Urn<>(true));
	        }
	        modified |= role != null;
	    }
	    
        // delete orphaned old behaviors
        Set<Behavior> usedBehaviors = Dependencies.getObjReferences(md, Behavior.class, Filters.accept(oldBehaviors, IMerlinObj.class));
        // Old behaviors still referenced anywhere in the model are kept; the rest are removed from
        // their parent group.
        oldBehaviors.removeAll(usedBehaviors);
        for (Behavior behavior : oldBehaviors) {
            Composite<Behavior> parent = Composite.findParent(md.behaviors, behavior);
            assert parent != null;
            if (parent != null) {
                parent.remove(behavior);
                modified = true;
            }
        }
        
        // and add new ones to the model
        NameGenerator behaviorNames = new NameGenerator(Intl.intl("Behavior"), 2, false);
        // Existing names are registered first, and each new name is registered as it is assigned,
        // so new behaviors that copied an old name receive distinct names from generateValidName.
        behaviorNames.registerNames(theUtil.map(md.behaviors.flatten(Behavior.class), b -> b.getName()));
        for (Behavior behavior : newBehaviors) {
            String newName = behaviorNames.generateValidName(behavior.getName());
            behavior.setName(newName);
            behaviorNames.registerName(newName);
            md.behaviors.add(behavior);
        }
	    return modified;
	}
	
	/**
	 * Clears the selection and returns true if anything had been selected.
	 */
	private static boolean fixPre126SelectionModel(MerlinData md) {
	    int numPrevSelected = md.selection.getSelectionCount();
	    md.selection.clear();
	    return numPrevSelected > 0;
	}
	
	/**
	 * Check to see if spacing is non-default.
	 */
	private static boolean checkProfileForDeprecatedSeparation(OccProfile occProfile) {
	    // True when the profile sets its own spacing and that spacing differs from the property's
	    // default value.
	    return occProfile.isDefinedLocally(OccProfile.PROP_SPACING) &&
	        !occProfile.getProperty(OccProfile.PROP_SPACING).equals(OccProfile.PROP_SPACING.defVal);
	}

	/**
	 * Converts force separation parameters into the social distance property.
	 * @param md the model to convert
	 * @param dm the decision maker
	 * @return if the model was modified
	 * @throws CancellationException if the user cancels any manual operation
	 */
	private static boolean promptPre39SocialDistancing(MerlinData md, DecisionMaker dm) throws CancellationException {
		// The decision maker is asked only when forced separation is on and some model or agent
		// profile has non-default local spacing. With DM_DEFAULT the answer is no and nothing
		// changes. Returns true only after converting.
		boolean distancingParamsConflict = false;
		//If simparam says to force separation; following checks are necessary
		if(md.simParams.forceSeparation) {
			//check occprofiles for deprecated separation
			distancingParamsConflict =
					//check occ profiles in group for deprecated separation
					md.profiles.flatten(OccProfile.class).stream()
							.anyMatch(MerlinOIS::checkProfileForDeprecatedSeparation)
					// check the occ profiles of individuals for deprecated separation
					|| md.agents.flatten(EgressAgent.class).stream()
							.map(EgressAgent::getProfile)
							.anyMatch(MerlinOIS::checkProfileForDeprecatedSeparation);
		}

		if(distancingParamsConflict && dm.pre139ConvertToSocialDistance.getAsBoolean()) {
			int[] nconverted = convertPost139SocialDistancing(md);
			LOGGER.info(String.format("Converted %d profiles, %d agents", nconverted[0], nconverted[1]));
			return true;
		}

		return false;
	}

	/**
	 * Turns off forced separation and moves each non-default spacing into the social distance
	 * property, keeping the same kind of curve where it can. Model profiles are converted first,
	 * then agent profiles with local spacing. Returns {profiles converted, agents converted}.
	 */
	private static int[] convertPost139SocialDistancing(MerlinData md) {
		// first: disable forced separation
		md.simParams.forceSeparation = false;
		// run following funcs on everything...

		@SuppressWarnings("Convert2Lambda")
		Function<OccProfile, Boolean> convertProfile = new Function<OccProfile, Boolean>() {
			@Override
			public Boolean apply(OccProfile occProfile) {
				// Only non-default local spacing is converted; any other profile is reported as
				// unchanged.
				if(!checkProfileForDeprecatedSeparation(occProfile)) {
					return false;
				}

				OccProfile.Spacing spacing = occProfile.getProperty(OccProfile.PROP_SPACING);
				// use the average diameter
				UnitDouble diameter = occProfile.getProperty(OccProfile.PROP_DIAMETER).getAvg();
				// Uniform, normal and log-normal curves keep their kind; any other curve becomes a
				// constant built from its average.
				if(spacing.val instanceof UniformCurve) {
					switch (spacing.type) {
						case AREA:
							occProfile.setProperty(OccProfile.PROP_SOCIAL_DIST, getUniformSocialDistanceArea(spacing, diameter));
							break;
						case DENSITY:
							occProfile.setProperty(OccProfile.PROP_SOCIAL_DIST, getUniformSocialDistanceDensity(spacing, diameter));
							break;
						default:
							occProfile.setProperty(OccProfile.PROP_SOCIAL_DIST, getUniformSocialDistance(spacing, diameter));
							break;
					}
				} else if(spacing.val instanceof StdNormCurve) {
					switch (spacing.type) {
						case AREA:
							occProfile.setProperty(OccProfile.PROP_SOCIAL_DIST, getStdNormSocialDistanceArea(spacing, diameter));
							break;
						case DENSITY:
							occProfile.setProperty(OccProfile.PROP_SOCIAL_DIST, getStdNormSocialDistanceDensity(spacing, diameter));
							break;
						default:
							occProfile.setProperty(OccProfile.PROP_SOCIAL_DIST, getStdNormSocialDistance(spacing, diameter));
							break;
					}
				} else if(spacing.val instanceof LogNormCurve) {
					switch (spacing.type) {
						case AREA:
							occProfile.setProperty(OccProfile.PROP_SOCIAL_DIST, getLogNormSocialDistanceArea(spacing, diameter));
							break;
						case DENSITY:
							occProfile.setProperty(OccProfile.PROP_SOCIAL_DIST, getLogNormSocialDistanceDensity(spacing, diameter));
							break;
						default:
							occProfile.setProperty(OccProfile.PROP_SOCIAL_DIST, getLogNormSocialDistance(spacing, diameter));
							break;
					}
				} else {
					//if not the same type (e.g. constant curve) then use the average value.
					switch (spacing.type) {
						case AREA:
							occProfile.setProperty(OccProfile.PROP_SOCIAL_DIST, getConstantSocialDistanceArea(spacing, diameter));
							break;
						case DENSITY:
							occProfile.setProperty(OccProfile.PROP_SOCIAL_DIST, getConstantSocialDistanceDensity(spacing, diameter));
							break;
						default:
							occProfile.setProperty(OccProfile.PROP_SOCIAL_DIST, getConstantSocialDistance(spacing, diameter));
							break;
					}
				}

				// remove old separation property
				occProfile.remove(OccProfile.PROP_SPACING);
				return true;
			}
		};

		// Counts model profiles actually converted, for the first entry of the result.
		int nProfiles = 0;
		// go through all profiles, and fix
		for(OccProfile profile : md.profiles.flatten(OccProfile.class)) {
			if(convertProfile.apply(profile)) {
				nProfiles++;
			}
		}

		int nOccs = 0;
		// go through all occs, and fix those
		for(EgressAgent agent : md.agents.flatten(EgressAgent.class)) {
			// Only agents whose profile defines spacing locally are considered; the rest inherit
			// whatever their parent now holds.
			OccProfile occProfile = agent.getProfile();
			boolean isLocal = occProfile.isDefinedLocally(OccProfile.PROP_SPACING);
			//If there is nothing to convert locally, skip
			if(!isLocal) {
				continue;
			}
			//If the profile was converted, then we're good
			if(convertProfile.apply(occProfile)) {
				nOccs++;
				continue;
			}

			//If the parent has social distance, but the child doesn't, then set to disabled curve
			if(occProfile.getProfParent().isDefinedLocally(OccProfile.PROP_SOCIAL_DIST)) {
				// An agent whose local spacing equals the default, under a parent that defines
				// social distance, gets DisabledCurve set locally instead of inheriting the
				// parent's value.
				occProfile.setProperty(OccProfile.PROP_SOCIAL_DIST, new DisabledCurve(SI.METER));
				nOccs++;
			}
		}

		//return number of converted profiles and occupants
		return new int[] {nProfiles, nOccs};
	}

	/**
	 * Unit the spacing value is read in: 1/m² for DENSITY, m² for AREA, metres otherwise.
	 */
	private static Unit getSocialDistanceUnit(OccProfile.Spacing spacing) {
		//default to meter
		Unit unit = SI.METER;

		//set unit to meters squared and invert if converting to pp/m2
		if(spacing.type.equals(OccProfile.SpacingType.DENSITY)) {
			unit = Unit.ONE.divide(SI.METER.pow(2));
		} else if(spacing.type.equals(OccProfile.SpacingType.AREA)) {
			unit = SI.METER.pow(2);
		}

		return unit;
	}

	/**
	 * Plain distance: the average spacing in metres plus the average diameter. A spacing of 0.5 m
	 * and a diameter of 0.45 m give a constant 0.95 m.
	 */
	private static ConstantCurve getConstantSocialDistance(OccProfile.Spacing spacing, UnitDouble diameter) {
		return new ConstantCurve(new UnitDouble(spacing.val.getAvg().getValue(getSocialDistanceUnit(spacing)), SI.METER).add(diameter));
	}

	/**
	 * Density spacing: the average density in 1/m² is passed to
	 * OccProfile.getComfortDistanceFromDensity, and the result is taken as metres.
	 */
	private static ConstantCurve getConstantSocialDistanceDensity(OccProfile.Spacing spacing, UnitDouble diameter) {
		return new ConstantCurve(new UnitDouble(OccProfile.getComfortDistanceFromDensity(spacing.val.getAvg().getValue(getSocialDistanceUnit(spacing)), 0), SI.METER));
	}

	/**
	 * Area spacing: the average area per person is first inverted into a density, so 4 m² becomes
	 * 0.25 per m².
	 */
	private static ConstantCurve getConstantSocialDistanceArea(OccProfile.Spacing spacing, UnitDouble diameter) {
		return new ConstantCurve(new UnitDouble(OccProfile.getComfortDistanceFromDensity(1/spacing.val.getAvg().getValue(getSocialDistanceUnit(spacing)), 0), SI.METER));
	}

	/**
	 * Both bounds are shifted by the diameter: spacing of 0.3–0.6 m with a 0.45 m diameter gives
	 * 0.75–1.05 m.
	 */
	private static UniformCurve getUniformSocialDistance(OccProfile.Spacing spacing, UnitDouble diameter) {
		return new UniformCurve(new UnitDouble(spacing.val.getMin().getValue(getSocialDistanceUnit(spacing)), SI.METER).add(diameter),
				new UnitDouble(spacing.val.getMax().getValue(getSocialDistanceUnit(spacing)), SI.METER).add(diameter));
	}

	/**
	 * Each area bound is inverted into a density before conversion. The minimum area feeds the
	 * lower bound and the maximum area the upper bound.
	 */
	private static UniformCurve getUniformSocialDistanceArea(OccProfile.Spacing spacing, UnitDouble diameter) {
		return new UniformCurve(new UnitDouble(OccProfile.getComfortDistanceFromDensity(1/spacing.val.getMin().getValue(getSocialDistanceUnit(spacing)), 0), SI.METER),
				new UnitDouble(OccProfile.getComfortDistanceFromDensity(1/spacing.val.getMax().getValue(getSocialDistanceUnit(spacing)), 0), SI.METER));
	}

	/**
	 * The maximum density feeds the lower bound and the minimum density the upper bound.
	 */
	private static UniformCurve getUniformSocialDistanceDensity(OccProfile.Spacing spacing, UnitDouble diameter) {
		return new UniformCurve(new UnitDouble(OccProfile.getComfortDistanceFromDensity(spacing.val.getMax().getValue(getSocialDistanceUnit(spacing)), 0), SI.METER),
				new UnitDouble(OccProfile.getComfortDistanceFromDensity(spacing.val.getMin().getValue(getSocialDistanceUnit(spacing)), 0), SI.METER));
	}

	/**
	 * All four parameters, the standard deviation included, are shifted by the diameter.
	 */
	private static StdNormCurve getStdNormSocialDistance(OccProfile.Spacing spacing, UnitDouble diameter) {
		return new StdNormCurve(new UnitDouble(spacing.val.getMin().getValue(getSocialDistanceUnit(spacing)), SI.METER).add(diameter),
				new UnitDouble(spacing.val.getMax().getValue(getSocialDistanceUnit(spacing)), SI.METER).add(diameter),
				new UnitDouble(spacing.val.getAvg().getValue(getSocialDistanceUnit(spacing)), SI.METER).add(diameter),
				new UnitDouble(((StdNormCurve) spacing.val).getStdDev().getValue(getSocialDistanceUnit(spacing)), SI.METER).add(diameter));
	}

	/**
	 * Each parameter, the standard deviation included, is inverted and converted in the same way
	 * as a bound.
	 */
	private static StdNormCurve getStdNormSocialDistanceArea(OccProfile.Spacing spacing, UnitDouble diameter) {
		return new StdNormCurve(new UnitDouble(OccProfile.getComfortDistanceFromDensity(1/spacing.val.getMin().getValue(getSocialDistanceUnit(spacing)), 0), SI.METER),
				new UnitDouble(OccProfile.getComfortDistanceFromDensity(1/spacing.val.getMax().getValue(getSocialDistanceUnit(spacing)), 0), SI.METER),
				new UnitDouble(OccProfile.getComfortDistanceFromDensity(1/spacing.val.getAvg().getValue(getSocialDistanceUnit(spacing)), 0), SI.METER),
				new UnitDouble(OccProfile.getComfortDistanceFromDensity(1/((StdNormCurve) spacing.val).getStdDev().getValue(getSocialDistanceUnit(spacing)), 0), SI.METER));
	}

	/**
	 * As in the uniform case, maximum and minimum density feed the first and second parameters;
	 * mean and standard deviation are converted directly.
	 */
	private static StdNormCurve getStdNormSocialDistanceDensity(OccProfile.Spacing spacing, UnitDouble diameter) {
		return new StdNormCurve(new UnitDouble(OccProfile.getComfortDistanceFromDensity(spacing.val.getMax().getValue(getSocialDistanceUnit(spacing)), 0), SI.METER),
				new UnitDouble(OccProfile.getComfortDistanceFromDensity(spacing.val.getMin().getValue(getSocialDistanceUnit(spacing)), 0), SI.METER),
				new UnitDouble(OccProfile.getComfortDistanceFromDensity(spacing.val.getAvg().getValue(getSocialDistanceUnit(spacing)), 0), SI.METER),
				new UnitDouble(OccProfile.getComfortDistanceFromDensity(((StdNormCurve) spacing.val).getStdDev().getValue(getSocialDistanceUnit(spacing)), 0), SI.METER));
	}

	/**
	 * Same parameter handling as getStdNormSocialDistance, producing a LogNormCurve.
	 */
	private static LogNormCurve getLogNormSocialDistance(OccProfile.Spacing spacing, UnitDouble diameter) {
		return new LogNormCurve(new UnitDouble(spacing.val.getMin().getValue(getSocialDistanceUnit(spacing)), SI.METER).add(diameter),
				new UnitDouble(spacing.val.getMax().getValue(getSocialDistanceUnit(spacing)), SI.METER).add(diameter),
				new UnitDouble(spacing.val.getAvg().getValue(getSocialDistanceUnit(spacing)), SI.METER).add(diameter),
				new UnitDouble(((LogNormCurve) spacing.val).getStdDev().getValue(getSocialDistanceUnit(spacing)), SI.METER).add(diameter));
	}

	/**
	 * Same inversion as getStdNormSocialDistanceArea, producing a LogNormCurve.
	 */
	private static LogNormCurve getLogNormSocialDistanceArea(OccProfile.Spacing spacing, UnitDouble diameter) {
		return new LogNormCurve(new UnitDouble(OccProfile.getComfortDistanceFromDensity(1/spacing.val.getMin().getValue(getSocialDistanceUnit(spacing)), 0), SI.METER),
				new UnitDouble(OccProfile.getComfortDistanceFromDensity(1/spacing.val.getMax().getValue(getSocialDistanceUnit(spacing)), 0), SI.METER),
				new UnitDouble(OccProfile.getComfortDistanceFromDensity(1/spacing.val.getAvg().getValue(getSocialDistanceUnit(spacing)), 0), SI.METER),
				new UnitDouble(OccProfile.getComfortDistanceFromDensity(1/((LogNormCurve) spacing.val).getStdDev().getValue(getSocialDistanceUnit(spacing)), 0), SI.METER));
	}

	/**
	 * Same ordering as getStdNormSocialDistanceDensity, producing a LogNormCurve.
	 */
	private static LogNormCurve getLogNormSocialDistanceDensity(OccProfile.Spacing spacing, UnitDouble diameter) {
		return new LogNormCurve(new UnitDouble(OccProfile.getComfortDistanceFromDensity(spacing.val.getMax().getValue(getSocialDistanceUnit(spacing)), 0), SI.METER),
				new UnitDouble(OccProfile.getComfortDistanceFromDensity(spacing.val.getMin().getValue(getSocialDistanceUnit(spacing)), 0), SI.METER),
				new UnitDouble(OccProfile.getComfortDistanceFromDensity(spacing.val.getAvg().getValue(getSocialDistanceUnit(spacing)), 0), SI.METER),
				new UnitDouble(OccProfile.getComfortDistanceFromDensity(((LogNormCurve) spacing.val).getStdDev().getValue(getSocialDistanceUnit(spacing)), 0), SI.METER));
	}
	
	/**
	 * Agents whose profile parent is not in the model's profile tree are re-parented to a model
	 * profile with equal properties, found through PropHasher. A parent with no equal model
	 * profile is instead added to the model under a unique name. Returns true if any agent was
	 * re-parented or any profile added.
	 */
	private static boolean fixOccProfileRefs(MerlinData md) {
	    Map<OccProfile.PropHasher, OccProfile> profileHash = null;
	    Map<OccProfile, OccProfile> replacementProfs = new IdentityHashMap<>();
	    Set<OccProfile> newProfiles = new LinkedIdentityHashSet<>();
	    boolean modified = false;
	    
	    for (EgressAgent agent : md.agents.flatten(EgressAgent.class)) {
	        OccProfile parent = agent.getProfile().getProfParent();
	        // Agents whose parent is already in the model are left untouched, and the hash is
	        // built only once the first orphaned parent turns up.
	        if (!md.profiles.containsDeep(parent)) {
	            if (profileHash == null) {
	                // put off building profile hash until search is performed
	                profileHash = new HashMap<>();
	                for (OccProfile profile : md.profiles.flatten(OccProfile.class)) {
	                    profileHash.put(profile.getHasher(), profile);
	                }
	            }
	            OccProfile profile = replacementProfs.get(parent);
	            // A null stored in the map records a failed lookup, so each orphaned parent is
	            // searched at most once and added at most once.
	            if (profile == null && !replacementProfs.containsKey(parent)) {
	                profile = profileHash.get(parent.getHasher());
	                // only attempt this once
	                replacementProfs.put(parent, profile);
	                if (profile == null) {
	                    newProfiles.add(parent);
	                }
	            }
	            if (profile != null) {
    	            agent.getProfile().setProfParent(profile);
    	            modified = true;
	            }
	        }
	    }
	    modified |= !newProfiles.isEmpty();
	    if (!newProfiles.isEmpty()) {
    	    // Uses the model's profile base name and number width. Existing names are registered
    	    // first so that added profiles get distinct names.
    	    NameGenerator names = new NameGenerator(md.profNameGen.getBaseName(), md.profNameGen.getMinNumWidth(), false);
    	    for (OccProfile existing : md.profiles.flatten(OccProfile.class)) {
    	        names.registerName(existing.getName());
    	    }
    	    for (OccProfile newProf : newProfiles) {
                String newName = names.generateValidName(newProf.getName());
                newProf.setName(newName);
                names.registerName(newName);
            }
    	    md.profiles.addAll(newProfiles);
	    }
	    return modified;
	}
	
	/**
	 * Only warns; the tours stay in the model.
	 */
	private void checkForTours(MerlinData md) {
	    Collection<CameraTour> tours = md.cameras.flatten(CameraTour.class);
	    if (!tours.isEmpty()) {
	        addWarning(String.format(Intl.intl("Model contains %d tour(s) created in a previous version."), tours.size()),
	            Intl.intl("Tours will still be accessible in the Results, but are not editable in Pathfinder."));
	    }
	}
	
	private void checkForCustomScripts(MerlinData md) {
	    // Warns when the model has custom scripts and the ex_enable_scripting system property is
	    // unset.
	    if (!md.customScripts.isEmpty() && System.getProperty("ex_enable_scripting") == null) {
	        addWarning("Model contains custom scripts but ex_enable_scripting is not enabled.",
	            "Scripts will be run by the simulator and cannot be edited.");
	    }
	}
	
	////////
	
	private static LegacyDictionary initLegDictionary(int version) {
		// Builds the table of legacy class names and their replacement classes. Each entry is
		// tagged with the version it belongs to; how that tag is matched against the file version
		// given to the constructor is up to LegacyDictionary.
		LegacyDictionary ld = new LegacyDictionary(version);
		
		final TriConsumer<MerlinIO.Version, String, Class<?>> addc = (v,legName,newClazz) -> {
			ld.addLegClass(v.num, legName, newClazz);
		};
		// Resolves the replacement class by name. A missing class fails the assertion when
		// assertions are enabled, and otherwise throws a RuntimeException, so the dictionary is
		// never built with an entry that points nowhere.
		final TriConsumer<MerlinIO.Version, String, String> addn = (v,legName,newClazzName) -> {
			try {
				Class<?> clazz = Class.forName(newClazzName);
				ld.addLegClass(v.num, legName, clazz);
			} catch (ClassNotFoundException e) {
				assert false;
				throw new RuntimeException(e);
			}
		};

		// class association conversions (map legacy classes to their new equiv)
		ld.addLegClass(MerlinIO.Version.VER_0001.num, "merlin.data.MerlinData", merlin.legacy.valpha.MerlinData.class);	
		//--- Version 9 ---
		ld.addLegClass(MerlinIO.Version.VER_0009.num, "merlin.data.OccLocation", OccLocation.class);
		ld.addLegClass(MerlinIO.Version.VER_0009.num, "merlin.data.AEgressComp", AEgressComp.class);
		ld.addLegClass(MerlinIO.Version.VER_0009.num, "merlin.data.EgressDoor", merlin.legacy.v0009.EgressDoor.class);
		ld.addLegClass(MerlinIO.Version.VER_0009.num, "merlin.data.EgressRoom", merlin.legacy.v0009.EgressRoom.class);
		ld.addLegClass(MerlinIO.Version.VER_0009.num, "merlin.data.EgressStair", merlin.legacy.v0009.EgressStair.class);
		//--- Version 10 ---
		ld.addLegClass(MerlinIO.Version.VER_0010.num, "merlin.geom.AParametric2D", melvotra.geometry.AParametric2D.class);
		ld.addLegClass(MerlinIO.Version.VER_0010.num, "merlin.geom.IParametric2D", melvotra.geometry.IParametric2D.class);
		ld.addLegClass(MerlinIO.Version.VER_0010.num, "merlin.geom.IParametric3D", melvotra.geometry.IParametric3D.class);
		ld.addLegClass(MerlinIO.Version.VER_0010.num, "merlin.geom.LineSeg2D", melvotra.geometry.LineSeg2D.class);
		ld.addLegClass(MerlinIO.Version.VER_0010.num, "merlin.geom.LineSeg3D", melvotra.geometry.LineSeg3D.class);
		ld.addLegClass(MerlinIO.Version.VER_0010.num, "merlin.data.geom.SerPathIterator", SerPathIterator.class);
		ld.addLegClass(MerlinIO.Version.VER_0010.num, "merlin.data.geom.SerPathIterator$PathSegment", SerPathIterator.PathSegment.class);
		ld.addLegClass(MerlinIO.Version.VER_0010.num, "merlin.data.geom.SerShape", SerShape.class);
		ld.addLegClass(MerlinIO.Version.VER_0010.num, "merlin.geom.Spline2D", Spline2D.class);
		ld.addLegClass(MerlinIO.Version.VER_0010.num, "merlin.geom.Spline2D$Cubic", Spline2D.Cubic.class);
		ld.addLegClass(MerlinIO.Version.VER_0010.num, "merlin.geom.Spline2D$Quadratic", Spline2D.Quadratic.class);
		
		ld.addLegClass(MerlinIO.Version.VER_0010.num, "merlin.geom.Spline3D", Spline3D.class);
		ld.addLegClass(MerlinIO.Version.VER_0010.num, "merlin.geom.Spline3D$Cubic", Spline3D.Cubic.class);
		ld.addLegClass(MerlinIO.Version.VER_0010.num, "merlin.geom.Spline3D$Quadratic", Spline3D.Quadratic.class);
		ld.addLegClass(MerlinIO.Version.VER_0010.num, "merlin.geom.TrimmedCurve3D", TrimmedCurve3D.class);
		ld.addLegClass(MerlinIO.Version.VER_0010.num, "merlin.geom.nmt.AModelObj", AModelObj.class);
		ld.addLegClass(MerlinIO.Version.VER_0010.num, "merlin.geom.nmt.Edge", Edge.class);
		ld.addLegClass(MerlinIO.Version.VER_0010.num, "merlin.geom.nmt.EdgeUse", EdgeUse.class);
		ld.addLegClass(MerlinIO.Version.VER_0010.num, "merlin.geom.nmt.Face", Face.class);
		ld.addLegClass(MerlinIO.Version.VER_0010.num, "merlin.geom.nmt.FaceLoop", FaceLoop.class);
		ld.addLegClass(MerlinIO.Version.VER_0010.num, "merlin.geom.nmt.Model", Model.class);
		ld.addLegClass(MerlinIO.Version.VER_0010.num, "merlin.geom.nmt.Model$Group", Model.Group.class);
		ld.addLegClass(MerlinIO.Version.VER_0010.num, "merlin.geom.nmt.Vertex", Vertex.class);
		//--- Version 11 ---
		ld.addLegClass(MerlinIO.Version.VER_0011.num, "melvotra.util.theHashSet", theHashSet.class);
		ld.addLegClass(MerlinIO.Version.VER_0011.num, "melvotra.util.theLinkedHashSet", theLinkedHashSet.class);
		ld.addLegClass(MerlinIO.Version.VER_0011.num, "melvotra.util.LinkedIdentityHashSet", merlin.legacy.v0011.melvotra.util.LinkedIdentityHashSet.class);
		//--- Version 13 ---
		ld.addLegClass(MerlinIO.Version.VER_0013.num, "merlin.data.geom.AABox", merlin.legacy.v0013.data.geom.AABox.class);
		ld.addLegClass(MerlinIO.Version.VER_0013.num, "merlin.data.geom.AGeom", merlin.legacy.v0013.data.geom.AGeom.class);
		ld.addLegClass(MerlinIO.Version.VER_0013.num, "merlin.data.geom.AOutlinedShape", merlin.legacy.v0013.data.geom.AOutlinedShape.class);
		ld.addLegClass(MerlinIO.Version.VER_0013.num, "merlin.data.geom.Circle", merlin.legacy.v0013.data.geom.Circle.class);
		ld.addLegClass(MerlinIO.Version.VER_0013.num, "merlin.data.geom.CircularArc", merlin.legacy.v0013.data.geom.CircularArc.class);
		ld.addLegClass(MerlinIO.Version.VER_0013.num, "merlin.data.geom.ConvexPoly", merlin.legacy.v0013.data.geom.ConvexPoly.class);
		ld.addLegClass(MerlinIO.Version.VER_0013.num, "merlin.data.geom.Ellipse", merlin.legacy.v0013.data.geom.Ellipse.class);
		ld.addLegClass(MerlinIO.Version.VER_0013.num, "merlin.data.geom.EllipticalArc", merlin.legacy.v0013.data.geom.EllipticalArc.class);
		ld.addLegClass(MerlinIO.Version.VER_0013.num, "merlin.data.geom.FaceProp", merlin.legacy.v0013.data.geom.FaceProp.class);
		ld.addLegClass(MerlinIO.Version.VER_0013.num, "merlin.data.geom.FilledShape", merlin.legacy.v0013.data.geom.FilledShape.class);
		ld.addLegClass(MerlinIO.Version.VER_0013.num, "merlin.data.geom.GeneralShape", merlin.legacy.v0013.data.geom.GeneralShape.class);
		ld.addLegClass(MerlinIO.Version.VER_0013.num, "merlin.data.geom.Geom3D", merlin.legacy.v0013.data.geom.Geom3D.class);
		ld.addLegClass(MerlinIO.Version.VER_0013.num, "merlin.data.geom.GeomMeta", merlin.legacy.v0013.data.geom.GeomMeta.class);
		ld.addLegClass(MerlinIO.Version.VER_0013.num, "merlin.data.geom.LineSeg2d", merlin.legacy.v0013.data.geom.LineSeg2d.class);
		ld.addLegClass(MerlinIO.Version.VER_0013.num, "merlin.data.geom.Mesh", merlin.legacy.v0013.data.geom.Mesh.class);
		ld.addLegClass(MerlinIO.Version.VER_0013.num, "merlin.data.geom.Mesh$FaceSet", merlin.legacy.v0013.data.geom.Mesh.FaceSet.class);
		ld.addLegClass(MerlinIO.Version.VER_0013.num, "merlin.data.geom.PlanarGeom", merlin.legacy.v0013.data.geom.PlanarGeom.class);
		ld.addLegClass(MerlinIO.Version.VER_0013.num, "merlin.data.geom.Point", merlin.legacy.v0013.data.geom.Point.class);
		ld.addLegClass(MerlinIO.Version.VER_0013.num, "merlin.data.geom.PolyLine2d", merlin.legacy.v0013.data.geom.PolyLine2d.class);
		ld.addLegClass(MerlinIO.Version.VER_0013.num, "merlin.data.geom.PolyLine3d", merlin.legacy.v0013.data.geom.PolyLine3d.class);
		ld.addLegClass(MerlinIO.Version.VER_0013.num, "merlin.data.image.BGImage", merlin.legacy.v0013.data.image.BGImage.class);
		ld.addLegClass(MerlinIO.Version.VER_0013.num, "merlin.data.image.RasterImage", merlin.legacy.v0013.data.image.RasterImage.class);
		//--- Version 15 ---
		ld.addLegClass(MerlinIO.Version.VER_0015.num, "merlin.data.Floor", Floor.class);
		ld.addLegClass(MerlinIO.Version.VER_0015.num, "merlin.data.FloorComposite", FloorComposite.class);
		ld.addLegClass(MerlinIO.Version.VER_0015.num, "merlin.data.FloorSort", FloorSort.class);
		ld.addLegClass(MerlinIO.Version.VER_0015.num, "merlin.data.ConstOccCount", ConstOccCount.class);
		ld.addLegClass(MerlinIO.Version.VER_0015.num, "merlin.data.EgressAgent", EgressAgent.class);
		ld.addLegClass(MerlinIO.Version.VER_0015.num, "merlin.data.EgressAgentComp", EgressAgentComp.class);
		ld.addLegClass(MerlinIO.Version.VER_0015.num, "merlin.data.OccArea", OccArea.class);
		ld.addLegClass(MerlinIO.Version.VER_0015.num, "merlin.data.OccAreaMgr", OccAreaMgr.class);
		ld.addLegClass(MerlinIO.Version.VER_0015.num, "merlin.data.OccLocation", merlin.data.egress.agents.OccLocation.class);
		ld.addLegClass(MerlinIO.Version.VER_0015.num, "merlin.data.OccProfile", merlin.legacy.v0025.data.egress.agents.OccProfile.class);
		ld.addLegClass(MerlinIO.Version.VER_0015.num, "merlin.data.OccProfile$Custom", merlin.legacy.v0025.data.egress.agents.OccProfile.Custom.class);
		ld.addLegClass(MerlinIO.Version.VER_0015.num, "merlin.data.OccProfileComp", OccProfileComp.class);
		ld.addLegClass(MerlinIO.Version.VER_0015.num, "merlin.data.AEgressComp", merlin.data.egress.geom.AEgressComp.class);
		ld.addLegClass(MerlinIO.Version.VER_0015.num, "merlin.data.EgressDoor", EgressDoor.class);
		ld.addLegClass(MerlinIO.Version.VER_0015.num, "merlin.data.EgressRoom", EgressRoom.class);
		ld.addLegClass(MerlinIO.Version.VER_0015.num, "merlin.data.EgressStair", merlin.legacy.v0015.data.EgressStair.class);
		ld.addLegClass(MerlinIO.Version.VER_0015.num, "merlin.data.BabyNameGen", BabyNameGen.class);
		//--- Version 24 ---
		ld.addLegClass(MerlinIO.Version.VER_0024.num, "merlin.geom.IPropsSrc$Flattened", merlin.legacy.v0023.geom.IPropsSrc.Flattened.class);
		ld.addLegClass(MerlinIO.Version.VER_0024.num, "merlin.geom.IPropsSrc$Uniform", merlin.legacy.v0023.geom.IPropsSrc.Uniform.class);
		ld.addLegClass(MerlinIO.Version.VER_0024.num, "merlin.geom.IPropsSrc$Builder", merlin.legacy.v0023.geom.IPropsSrc.Builder.class);
		ld.addLegClass(MerlinIO.Version.VER_0024.num, "merlin.geom.IPropsSrc$Builder$RangeEntry", merlin.legacy.v0023.geom.IPropsSrc.Builder.RangeEntry.class);
		ld.addLegClass(MerlinIO.Version.VER_0024.num, "merlin.geom.IPrimProps", IPrimProps.class);
		ld.addLegClass(MerlinIO.Version.VER_0024.num, "merlin.geom.IPrimProps$AProps", IPrimProps.AProps.class);
		ld.addLegClass(MerlinIO.Version.VER_0024.num, "merlin.geom.IPrimProps$GenericProps", IPrimProps.GenericProps.class);
		ld.addLegClass(MerlinIO.Version.VER_0024.num, "merlin.geom.IPrimProps$Face", IPrimProps.Face.class);
		ld.addLegClass(MerlinIO.Version.VER_0024.num, "merlin.geom.IPrimProps$Edge", IPrimProps.Edge.class);
		ld.addLegClass(MerlinIO.Version.VER_0024.num, "merlin.geom.IPrimProps$Vertex", IPrimProps.Vertex.class);
		//--- Version 26 ---
		ld.addLegClass(MerlinIO.Version.VER_0026.num, "merlin.data.egress.agents.OccProfile", merlin.legacy.v0025.data.egress.agents.OccProfile.class);
		ld.addLegClass(MerlinIO.Version.VER_0026.num, "merlin.data.egress.agents.OccProfile$Custom", merlin.legacy.v0025.data.egress.agents.OccProfile.Custom.class);
		//--- Version 30 ---
		ld.addLegClass(MerlinIO.Version.VER_0030.num, "merlin.data.egress.geom.EgressScript$EventType", EgressScript.EventType.class);
		ld.addLegClass(MerlinIO.Version.VER_0030.num, "merlin.data.egress.geom.EgressScript$TimeBasedEvent", EgressScript.TimeBasedEvent.class);
		ld.addLegClass(MerlinIO.Version.VER_0030.num, "merlin.data.egress.geom.EgressState", EgressState.class);
		ld.addLegClass(MerlinIO.Version.VER_0030.num, "merlin.data.egress.geom.EgressBlockage", EgressBlockage.class);
		ld.addLegClass(MerlinIO.Version.VER_0030.num, "merlin.data.egress.geom.SpeedModifier", SpeedModifier.class);
		//--- Version 31 ---
		ld.addLegClass(MerlinIO.Version.VER_0031.num, "merlin.data.image.Texture", Texture.class);
		//--- Version 110 ---
		ld.addLegClass(MerlinIO.Version.VER_0110.num, "merlin.data.material.PlanarCoordMapper", PlanarCoordMapper.class);		// correct old name
		
		//--- Version 115 ---
		addc.accept(MerlinIO.Version.VER_0115, "merlin.data.stat.ConstantCurve", ConstantCurve.class);
		addc.accept(MerlinIO.Version.VER_0115, "merlin.data.stat.InfiniteUrn", InfiniteUrn.class);
		addn.accept(MerlinIO.Version.VER_0115, "merlin.data.stat.InfiniteUrn$Entry", "melvotra.util.stat.InfiniteUrn$Entry");
		addc.accept(MerlinIO.Version.VER_0115, "merlin.data.stat.LogNormCurve", LogNormCurve.class);
		addc.accept(MerlinIO.Version.VER_0115, "merlin.data.stat.StdNormCurve", StdNormCurve.class);
		addc.accept(MerlinIO.Version.VER_0115, "merlin.data.stat.UniformCurve", UniformCurve.class);
		addc.accept(MerlinIO.Version.VER_0115, "merlin.data.stat.Urn", Urn.class);
		
        //--- Version 117 ---
		addc.accept(MerlinIO.Version.VER_0117, "merlin.data.egress.scripting.Behavior",
		    merlin.legacy.v0116.data.egress.scripting.Behavior.class);
		
		//--- Version 118 ---
		addc.accept(MerlinIO.Version.VER_0118, "inferno.data2.ai.AssistedEvacuationData$AssistedEvacuationRoleType",
		    AssistedEvacuationData.AssistedEvacuationRoleType.class);
		
		//--- Version 119 ---
		addc.accept(MerlinIO.Version.VER_0119, "merlin.data.egress.agents.OccProfile$AssistedEvacRole",
		    merlin.legacy.v0118.data.egress.agents.OccProfile.AssistedEvacRole.class);
		
		//--- Version 122 ---
		addc.accept(MerlinIO.Version.VER_0122, "merlin.data.egress.geom.EgressCorridor", EgressCorridor.class);
		addc.accept(MerlinIO.Version.VER_0122, "merlin.data.egress.geom.EgressCorridor$DoorInfo", EgressCorridor.DoorInfo.class);
		addc.accept(MerlinIO.Version.VER_0122, "merlin.data.egress.geom.EgressStair", merlin.legacy.v0121.data.egress.geom.EgressStair.class);
		addc.accept(MerlinIO.Version.VER_0122, "merlin.data.egress.geom.EgressDoor", merlin.legacy.v0121.data.egress.geom.EgressDoor.class);
		addc.accept(MerlinIO.Version.VER_0122, "merlin.data.egress.elevators.ElevatorDoor", merlin.legacy.v0121.data.egress.elevators.ElevatorDoor.class);
		
		return ld;
	}
	
	/**
	 * Serialization calls this for each class descriptor. Listed stale serialVersionUIDs are first
	 * rewritten to the current values. The name is then looked up in the legacy dictionary, then
	 * in TeciIO, then through the default mechanism.
	 */
	@Override
	protected Class<?> resolveClass(ObjectStreamClass osc) throws IOException, ClassNotFoundException {
		String name = osc.getName();

		// Replaces the stream's serialVersionUID for classes whose stored UID no longer matches
		TriConsumer<String, Long, Long> fixSUID = (cname, oldId, newId) -> {
			// Only the named class with exactly the old UID is changed. The descriptor's suid
			// field is written by reflection, and a failure is logged so resolution goes on with
			// the stored UID.
			if (name.equals(cname) && osc.getSerialVersionUID() == oldId) {
				// change the serial UID
				try {
					theUtil.assignFinalField(osc, ObjectStreamClass.class, "suid", newId);
				} catch (Throwable t) {
					LOGGER.log(Level.SEVERE, t.toString(), t);
				}
			}
		};

		fixSUID.accept("merlin.data.image.ImageGroup", -4652532199843815353L, 9212342643049677319L);
		fixSUID.accept("merlin.data.egress.agents.OccProfile$AssistedEvacRole", 1541259293717479369L, -2393726934323289716L);
		
		// first, look up legacy classes
		Class<?> clazz = d_classLookup.resolveClass(name);
		// A dictionary hit takes precedence over the later lookups.
		if (clazz != null) return clazz;
		
		//------------------------------

		// then try these resolution methods
		clazz = d_teciio.resolveClass(osc);	// used to support older Teci files
		if (clazz != null) return clazz;
		return super.resolveClass(osc);
	}
	
	/**
	 * Called for each deserialized object because the constructor enabled object replacement.
	 * Legacy egress components and v0013 geometry become current objects, older meshes are
	 * repaired, legacy role types are converted, and everything else passes through TeciIO.
	 */
	@Override
	protected Object resolveObject(Object obj) throws IOException {
		if (obj instanceof AEgressComp) {
			IEgressComp comp = ((AEgressComp)obj).fromLegacy();
            // Converted legacy doors are recorded so that correctPre0009LegacyRefs can point agent
            // exits at them after the read.
            if (obj instanceof merlin.legacy.v0009.EgressDoor) {
                d_pre0009ConvertedDoors.put((merlin.legacy.v0009.EgressDoor)obj, (EgressDoor)comp);
            }
            return comp;
		}
		if (obj instanceof merlin.legacy.v0013.data.geom.IGeom) {
			return ((merlin.legacy.v0013.data.geom.IGeom)obj).fromLegacy(d_propsPool);
		}
		// For streams before VER_0019, the repaired mesh is used only if getNumPrims(7) gives the
		// same count for it as for the original; otherwise the original is kept and a warning
		// logged.
		if (d_version < MerlinIO.Version.VER_0019.num) {
		    if (obj instanceof melvotra.geometry.objs.Mesh) {
    			melvotra.geometry.objs.Mesh old = (melvotra.geometry.objs.Mesh)obj;
    			melvotra.geometry.objs.Mesh fixed = old.fix();
    			if (old.getNumPrims(7) == fixed.getNumPrims(7)) {
    				return fixed;
    			}
    			LOGGER.log(Level.WARNING, "Could not apply Mesh fix.");
		    }
		}
		if (obj instanceof AssistedEvacuationData.AssistedEvacuationRoleType) {
		    return ((AssistedEvacuationData.AssistedEvacuationRoleType)obj).convert();
		}
		obj = d_teciio.resolveObject(obj);
		return obj;
	}
	
	////////
	
	private static class BehaviorKey {
		/**
		 * Value key pairing an exit set with an initial delay. Equal exit sets with equal delays
		 * give equal keys, so agents and behaviors with the same pair land in one map slot.
		 */
		public final Set<EgressDoor> exits;
		public final IDistributedVal<UnitDouble> delay;
		public BehaviorKey(Set<EgressDoor> exits, IDistributedVal<UnitDouble> delay) {
			this.exits = exits;
			this.delay = delay;
		}
		@Override
		public int hashCode() {
		    // Combines both field hashes, so objects that are equal under equals get the same
		    // hash.
		    return 2244410 + exits.hashCode() + delay.hashCode();
		}
		@Override
		public boolean equals(Object obj) {
			if (obj == this) return true;
			if (!(obj instanceof BehaviorKey)) return false;
			BehaviorKey bk = (BehaviorKey)obj;
			return exits.equals(bk.exits) &&
			       delay.equals(bk.delay);
		}
	}
	
	/**
	 * Four-argument consumer, used by localizePersUnits to pass a name, a unit selector, a getter
	 * and a setter.
	 */
	private interface QuadConsumer<T1, T2, T3, T4> {
		public void accept(T1 v1, T2 v2, T3 v3, T4 v4);
	}
	
	/**
	 * Answers to the questions upgrades ask during readModel; callers may replace either supplier.
	 */
	public static class DecisionMaker {
        /**
         * Asked at most once per decidePre104Defaults call, and only when some profile holds an
         * inherited or old-default value.
         */
        public BooleanSupplier pre104UseNewDefaults = () -> true;
        /**
         * Asked by promptPre39SocialDistancing only when forced separation conflicts with
         * non-default spacing.
         */
        public BooleanSupplier pre139ConvertToSocialDistance = () -> false;
	}
}

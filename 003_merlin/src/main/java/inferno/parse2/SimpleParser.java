/*
 * Reads a line-oriented scenario text file and builds a KB simulator state from it: nodes, mesh,
 * doors, elevators, profiles, behaviors, groups, occupants and events. run() scans the lines and
 * switches section state on each bracketed header. It parses a few sections at once (version,
 * params, materials, distributions, functions, nodes, vertices, mesh triangles, stairs, cameras,
 * JSON, meta, counters) and stores the raw lines of every other section in a ParseData.
 * finishParsing then replays the stored lines in dependency order, because most lines point at
 * earlier objects by their integer position in a list kept in file order. Parser-wide state
 * includes the current file version, a map from file-order triangle numbers to mesh-builder
 * triangles used to remap blockages, and pools that make equal colors and slope speeds share one
 * instance.
 */
package inferno.parse2;

import common.data.EscalatorPreference;

import inferno.data2.ANode;
import inferno.data2.Blockage;
import inferno.data2.Camera;
import inferno.data2.Counter;
import inferno.data2.CylinderShape;
import inferno.data2.DoorDir;
import inferno.data2.ElevatorLevel;
import inferno.data2.EvacElevator;
import inferno.data2.IElevator;
import inferno.data2.ITimeEstimate;
import inferno.data2.Material;
import inferno.data2.Mesh;
import inferno.data2.MeshBuilder;
import inferno.data2.OccPriority;
import inferno.data2.Occupant;
import inferno.data2.PredefTag;
import inferno.data2.QOccLineQueue;
import inferno.data2.QServicePoint;
import inferno.data2.QSubUnit;
import inferno.data2.QSuperUnit;
import inferno.data2.Region;
import inferno.data2.SlopeSpeed;
import inferno.data2.SpeedModifier;
import inferno.data2.Tag;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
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
import inferno.data2.ai.SubUnitGoal;
import inferno.data2.ai.WaitForAssistanceGoal;
import inferno.data2.ai.WaitForCounterGoal;
import inferno.data2.ai.WaitGoal;
import inferno.data2.ai.WaitIntervalGoal;
import inferno.data2.ai.WaitTime;
import inferno.data2.ai.WaitUntilGoal;
import inferno.data2.ai.WaitUntilInsideGoal;
import inferno.data2.ai.WaitUntilTaggedGoal;
import inferno.data2.value.ConstFunction1d;
import inferno.data2.value.IFunction1d;
import inferno.data2.value.PiecewiseFunction1d;
import inferno.geom.Inter;
import inferno.io.fdsout.DataFinder;
import inferno.io.fdsout.DataFinderSmvPlot3d;
import inferno.io.fdsout.DataInquisitor;
import inferno.io.fdsout.KbLink;
import inferno.sim.BehaviorSim;
import inferno.sim.ElevatorModel;
import inferno.sim.EngineOp;
import inferno.sim.IDoorFlowrate;
import inferno.sim.IOccGroup;
import inferno.sim.KB;
import inferno.sim.KnownFuncs;
import inferno.sim.OccAdder;
import inferno.sim.OccGroup;
import inferno.sim.OccGroupType;
import inferno.sim.OccProfileSim;
import inferno.sim.OccSource;
import inferno.sim.Param;
import inferno.sim.VehicleBody;
import inferno.sim.steering.ITpSource;
import inferno.util.BigDecimalOp;
import inferno.util.ComparePredicate;
import inferno.util.Util;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.vecmath.Color3b;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import merlin.Intl;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import melvotra.geometry.AABox;
import melvotra.geometry.GeomConstants;
import melvotra.units.ConstantUnitSrc;
import melvotra.units.IUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.util.CSVLineParser;
import melvotra.util.Filters;
import melvotra.util.Global;
import melvotra.util.IPropertySet;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.Predicates;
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
 * In this system, the state of the agents, nodes, materials, etc are all define
 * in a text file. We read and parse the text file.
 */
public class SimpleParser {
	/**
	 * File format versions; d_version holds the value read from the [version] section, and
	 * parseBlockage compares it with VERSION_004 to decide whether a blockage line carries a
	 * material index.
	 */
	private static final int VERSION_001		=  1;
	private static final int VERSION_002		=  2;
	private static final int VERSION_003		=  3;
	private static final int VERSION_004		=  4;
	public  static final int VERSION_005		=  5;
	public  static final int VERSION_006		=  6;
	public  static final int VERSION_007		=  7;
	public  static final int VERSION_008		=  8;
	
	
	// ADD_BLOCKAGE <blockage-id>|<blockage-id index>
	private static final String CMD_ADD_BLOCKAGE		= "add_blockage";
	
	// REMOVE_BLOCKAGE <blockage-id>|<blockage-id index>
	private static final String CMD_REMOVE_BLOCKAGE		= "remove_blockage";
	
	// OPEN_DOOR <node-index>
	private static final String CMD_OPEN_DOOR			= "open_door";
	
	// CLOSE_DOOR <node-index> <duration>
	private static final String CMD_CLOSE_DOOR			= "close_door";
	
	// CHANGE_DOOR_DIR <vx> <vy> <node-index>
	private static final String CMD_CHANGE_DOOR_DIR		= "change_door_dir";
	
	// SET_SPEED_MOD <type> <value> <tix0>...<tixN>
	private static final String CMD_SET_SPEED_MOD		= "set_speed_mod";
	
	
	/** Unit of meters. */
	public static final Unit LENGTH_UNIT = SI.METER;
	
	/** Unit of meters / second. */
	public static final Unit VEL_UNIT = SI.METER.divide(SI.SECOND);
	
	/** Unit of seconds. */
	public static final Unit TIME_UNIT = SI.SECOND;
	
	/**
	 * Optional keys on an occupant's JSON line; when the diameter key is present, parseOccFromJson
	 * builds a plain cylinder body from these three values instead of using the profile's shape.
	 */
	public static final String INLINE_PROP_DIAMETER = "OccProfile.DIAMETER";
	public static final String INLINE_PROP_GEOM_DIAMETER = "OccProfile.GEOM_DIAMETER";
	public static final String INLINE_PROP_HEIGHT = "OccProfile.HEIGHT";
	
	/**
	 * Source stream, read once by run() through a UTF-8 Scanner.
	 */
	private final InputStream d_is;
	/**
	 * Absolute path of the scenario directory, passed to Param.set so parameter values can be
	 * resolved relative to it.
	 */
	private final String d_absolutePath;
	private final KB d_kb;
	private final Param d_param;
	/**
	 * Counts every physical line read, including blank and comment lines, so after a failure it
	 * gives the 1-based number of the line being handled.
	 */
	private long d_lastLineN;
	private String d_lastLine;
	/**
	 * Starts at VERSION_001 so a file without a [version] section is read with the oldest layout
	 * rules.
	 */
	private int d_version = VERSION_001;
	
	/**
	 * Maps the sequence number of each navmesh triangle that the builder accepted to its MTri; the
	 * key is the map size at insertion, so keys run 0, 1, 2... in the order the triangles were
	 * added.
	 */
	private final Map<Integer, MeshBuilder.MTri> d_triFileOrder;
	/**
	 * Interning pool: occupants whose colors are equal share the first Color3b instance stored
	 * here.
	 */
	private final Map<Color3b,Color3b> d_colorPool;
	/**
	 * Interning pool for per-occupant stair and ramp speed records, keyed by SlopeSpeed equality.
	 */
	private final Map<SlopeSpeed, SlopeSpeed> d_slopeSpeedPool;

	/**
	 * The Param is created from the file name and directory, and the KB is built on that Param, so
	 * both exist before any line is read.
	 */
	public SimpleParser(InputStream is, File dir, String fileName) {

		d_is = is;
		d_absolutePath = dir.getAbsolutePath();
		d_lastLineN = 0;
		d_lastLine = null;
		d_param = new Param(fileName, dir.getAbsolutePath());
		d_kb = new KB(d_param);
		d_triFileOrder = new HashMap<>();
		
		d_colorPool = new HashMap<>();
		
		d_slopeSpeedPool = new HashMap<>();
		
		// Pre-seeding the pool with the two known SFPE speeds means an occupant whose stair or
		// ramp SlopeSpeed equals one of them gets the shared known instance back from
		// finalizeSlopeSpeed.
		d_slopeSpeedPool.put(KnownFuncs.SFPE_STAIR_SPEED, KnownFuncs.SFPE_STAIR_SPEED);
		d_slopeSpeedPool.put(KnownFuncs.SFPE_RAMP_SPEED, KnownFuncs.SFPE_RAMP_SPEED);
	}

    //***************************************************************************************
    //        Accessors
    //***************************************************************************************

	/** Returns the simulator state data. */
	public KB getKB() {
		
		// The KB is filled in place during run(), so its contents are only complete after run()
		// returns.
		return d_kb;
	}
	
	public Param getParam() {
		
	    // Holds the values set by [param] lines and is handed to door queue creation.
	    return d_param;
	}
    
    /** Returns the 1-based index of the current line being processed. */
    public long getLastLineN() {
        return d_lastLineN;
    }

    /** Returns the trimmed text of the last line that was read. */
    public String getLastLine() {
        return d_lastLine;
    }

    //***************************************************************************************
    //        Parsing
    //***************************************************************************************

    private enum State {
    
	    UNKNOWN(""),
	    VERSION("version"),
	    PARAM("param"),
	    MATERIALS("materials"),
	    NODEDISP("nodedisp"),
	    NODES("nodes"),
	    DOORS("doors"),
	    STAIRS("stairs"),
	    OCCS("occupants"),
	    VERTS("verts"),
	    NAVMESH("navmesh"),
	    GEOMMESH("geommesh"),
	    PROFILES("profiles"),
	    BEHAVIORS("behaviors"),
	    TAGS("tags"),
	    EDGES("edges"),
	    FLOORS("floors"),
	    ELEVATORS("elevators"),
	    ELEVATOR_DISCHARGE("elevator-discharge"),
	    ELEVATOR_LEVEL_DATA("elevator-level-data"),
	    ELEVATOR_LINKS("elevator-links"),
	    ELEVATOR_PRIORITY("elevator-priority"),
	    SUBUNITS("subunits"),
	    BLOCKAGES("blockages"),
	    CAMERAS("cameras"),
	    EVENTS("events"),
	    JSON("json"),
	    META("meta"),
	    DISTRIBUTIONS("distributions"), 
	    FUNCTIONS("functions"),
	    ASSISTED_EVAC_TEAMS("assisted-evac-teams"),
	    OCCSHAPES("occshapes"),
	    OCC_SOURCES("occupant-sources"), 
	    COUNTERS("counters"),
	    GROUPS("groups"),
	    GROUP_TEMPLATES("group-templates"), 
	    COMPONENT_RESTRICTIONS("component-restrictions");
	    
	    
	    /**
	     * Section name as written in the header, without brackets.
	     */
	    public final String token;
	    
	    State(String token) {
	        this.token = token;
	    }
	}
    
	/**
	 * Carries everything gathered in run() into finishParsing: lists of objects parsed at once and
	 * lists of raw lines stored for later. Each list is in file order, so an object's position in
	 * its list is the index that other lines use to refer to it.
	 */
	protected static class ParseData {
    
	    /**
	     * Vertices from the [verts] section; both mesh builders are given this same list.
	     */
	    final ArrayList<Point3d> pList;
        /**
         * Created lazily on the first navmesh line, so it stays null when the file has no
         * [navmesh] section.
         */
        MeshBuilder navmb;
        MeshBuilder geommb;

        final List<BehaviorSim> behaviors;
        final List<OccProfileSim> profiles;
        final List<Material> mats;
        final List<IDistributedVal<?>> distributions;
        final List<IFunction1d> functions;
        final List<Counter> counters;
        /**
         * Tag registry shared by node parsing, tag lines and goal parsing, so a tag name resolves
         * to one Tag object.
         */
        final TagGenerator tags;
        
        /**
         * Stored section lines start here; they are replayed in finishParsing once everything they
         * refer to exists.
         */
        final List<String> edgeLines;
        final List<String> doorLines;
        final List<String> occLines;
        final List<String> behaviorLines; 
        final List<String> profLines;
        final List<String> evtLines;
        final List<String> aeGoalsLines;
        final List<String> occShapeLines;
        final List<String> occSourcesLines; 
        final List<String> tagLines;
        final List<String> blockagesLines;
        final List<String> occGroupLines;
        final List<String> occGroupTypeLines; 
        final List<String> elevatorLines;
        final List<String> elevatorDischargeLines;
        final List<String> elevatorLevelDataLines;
        final List<String> elevatorLinkLines;
        final List<String> elevatorPriorityLines;
        final List<String> subunitLines;
        final List<String> compRestrictionsLines;
        
        public ParseData(KB kb) {
            
	        this.pList = new ArrayList<>();
            this.navmb = null;
            this.geommb = null;
            this.behaviors = new ArrayList<>();
            this.profiles = new ArrayList<>();
            this.mats = new ArrayList<>();
            this.distributions = new ArrayList<>();
            this.functions = new ArrayList<>();
            this.counters = new ArrayList<>();
            this.tags = new TagGenerator(kb);
            this.edgeLines = new ArrayList<>();
            this.doorLines = new ArrayList<>();
            this.occLines = new ArrayList<>();
            this.behaviorLines = new ArrayList<>();
            this.profLines = new ArrayList<>();
            this.evtLines = new ArrayList<>();
            this.aeGoalsLines = new ArrayList<>();
            this.occShapeLines = new ArrayList<>();
            this.occSourcesLines = new ArrayList<>();
            this.tagLines = new ArrayList<>();
            this.blockagesLines = new ArrayList<>();
            this.occGroupLines = new ArrayList<>();
            this.occGroupTypeLines = new ArrayList<>();
            this.elevatorLines = new ArrayList<>();
            this.elevatorDischargeLines = new ArrayList<>();
            this.elevatorLevelDataLines = new ArrayList<>();
            this.elevatorLinkLines = new ArrayList<>();
            this.elevatorPriorityLines = new ArrayList<>();
            this.subunitLines = new ArrayList<>();
            this.compRestrictionsLines = new ArrayList<>();
        }
	}
    
    /** Reads the state of the KB from the specified source. */
    public void run() throws Exception {
    
        // Starts as UNKNOWN, so any line before the first header is printed as ignored.
        State state = State.UNKNOWN;
        Scanner scan = new Scanner(d_is, "UTF-8");
        ParseData pdata = new ParseData(d_kb);

        // Scanner.hasNext looks for a further token, so trailing lines that hold only whitespace
        // end the loop without being counted.
        while (scan.hasNext()) {

            // Trimming lets headers, comments and data be indented.
            final String line = scan.nextLine().trim();
            d_lastLineN++;
            d_lastLine = line;

            // Blank lines and lines starting with '#' are skipped but still counted in
            // d_lastLineN.
            if ((line.length() == 0) || line.startsWith("#")) {
                continue;
            }
            else if (line.startsWith("[")) {

                // Resetting first means an unrecognized header makes its following lines be
                // ignored instead of being added to the previous section.
                state = State.UNKNOWN;
                // Drops the first and last characters, so "[nodes]" gives "nodes"; the check on
                // the last character is not made, so a header must end with its bracket.
                final String sectTitle = line.substring(1, line.length() - 1);

                for (State s : State.values()) {
                    if (s.token.equalsIgnoreCase(sectTitle)) {
                        state = s;
                        break;
                    }
                }

                final String stateChange = (state != State.UNKNOWN)
                        ? "reading " + state.token
                        : "Unrecognized section: " + line;

                System.out.println(stateChange);
            }
            else {
	            // Delay creating mesh builder until after points and triangles
	            // are initialized.
	            if (state == State.NAVMESH && pdata.navmb == null) {
		            pdata.navmb = new MeshBuilder(pdata.pList);
	            }
	            else if (state == State.GEOMMESH && pdata.geommb == null) {
		            pdata.geommb = new MeshBuilder(pdata.pList);
	            }

                // Sections whose lines need nothing parsed later are handled at once; the rest are
                // stored in pdata and handled in finishParsing.
                switch (state) {

                    case VERSION: {
                        d_version = parseVersion(line);
                        break;
                    }
                    case MATERIALS: {
                        pdata.mats.add(parseMat(line));
                        break;
                    }
                    case DISTRIBUTIONS: {
                        pdata.distributions.add(SimpleParser.parseDistribution(line, true));
                        break;
                    }
                    case FUNCTIONS: {
                        pdata.functions.add(parseFunction(line));
                        break;
                    }
                    // Nodes are created at once because doors, stairs, mesh triangles, edges and
                    // many later lines look them up by their position in d_kb.getNodes().
                    case NODES: {
                        parseNode(line, pdata.tags);
                        break;
                    }
                    case DOORS: {
                        pdata.doorLines.add(line);
                        break;
                    }
                    case OCCS: {
                        pdata.occLines.add(line);
                        break;
                    }
                    case VERTS: {
                        // A vertex's position in pList is the index that mesh triangle and edge
                        // lines use.
                        final Point3d vert = parseVert(line);
                        pdata.pList.add(vert);
                        break;
                    }
                    case NAVMESH: {
                        parseMeshTri(pdata.navmb, line);
                        break;
                    }
		            case GEOMMESH: {
			            parseMeshTri(pdata.geommb, line);
			            break;
		            }
                    case PARAM: {
                        parseParam(line);
                        break;
                    }
		            case PROFILES:
	                    pdata.profLines.add(line);
	                    break;
		            case BEHAVIORS:
		                pdata.behaviorLines.add(line);
		                break;
		            case TAGS:
		                pdata.tagLines.add(line);
		                break;
                    case EDGES: {
                        pdata.edgeLines.add(line);
                        break;
                    }
                    case STAIRS: {
                        // Stairs are parsed at once and only need the node they refer to, so the
                        // [nodes] section must come first.
                        parseStair(line);
                        break;
                    }
            		case ELEVATORS: {
            			pdata.elevatorLines.add(line);
            			break;
            		}
            		case ELEVATOR_DISCHARGE: {
            			pdata.elevatorDischargeLines.add(line);
            			break;
            		}
            		case ELEVATOR_LEVEL_DATA: {
            			pdata.elevatorLevelDataLines.add(line);
            			break;
            		}
            		case ELEVATOR_LINKS: {
            			pdata.elevatorLinkLines.add(line);
            			break;
            		}
            		case ELEVATOR_PRIORITY: {
            			pdata.elevatorPriorityLines.add(line);
            			break;
            		}
            		case SUBUNITS: {
            			pdata.subunitLines.add(line);
            			break;
            		}
            		case BLOCKAGES: {
            		    pdata.blockagesLines.add(line);
            		    break;
            		}
            		case CAMERAS:
            		    parseCamera(line);
            		    break;
            		case EVENTS:
                        pdata.evtLines.add(line);
                        break;
            		case JSON:
            		    parseJSON(line);
            		    break;
            		case META:
            			parseMeta(line);
            			break;
            		case ASSISTED_EVAC_TEAMS:
            			pdata.aeGoalsLines.add(line);
            			break;
            		case OCCSHAPES: 
            		    pdata.occShapeLines.add(line); 
                        break; 
            		case OCC_SOURCES: 
            		    pdata.occSourcesLines.add(line); 
                        break;
            		case COUNTERS:
            		    // Counters are created at once; goal lines refer to them by position in
            		    // this list.
            		    pdata.counters.add(parseCounter(line));
            		    break;
            	    case GROUPS:
            	        pdata.occGroupLines.add(line);
            	        break;
            	    case GROUP_TEMPLATES:
            	        pdata.occGroupTypeLines.add(line);
            	        break;
            	    case COMPONENT_RESTRICTIONS:
            	    	pdata.compRestrictionsLines.add(line);
            	    	break;
            		// Room display colors are only read by the results viewer, so their lines are
            		// consumed and dropped here.
            		case NODEDISP:
            		    // the rooms' display colours are for the results viewer
            		    break;
            		case UNKNOWN:
            		    System.out.println("Ignoring Line: " + line);
            		    break;

                }
            }
        }

		// Fix-up data as required.
	    if (pdata.geommb != null) {
	        System.err.println("WARNING: Section geommesh is deprecated and will be ignored.");
	    }

	    // All stored lines are handled after the whole file is read, so sections may appear in any
	    // order as long as the immediately parsed ones keep theirs.
	    finishParsing(pdata);
    }
    
    /**
     * Replays the stored lines in the order their references need: mesh parts, blockages,
     * elevators, occupant shapes, teams, restrictions, profiles, groups, tags, behaviors, sources,
     * occupants, group members, and finally events after KB.init(). Moving a loop earlier than
     * what it looks up by index would make that lookup fail or return the wrong object.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void finishParsing(ParseData pdata) throws IOException {
        
        // The navigation builder must exist, so the file needs a [navmesh] section for mb.finish
        // to run.
        final MeshBuilder mb = pdata.navmb;
        final TagGenerator tags = pdata.tags;
        
        // Doors are parsed here rather than in run() because a door's wait time is an index into
        // the distributions list, which may be declared later in the file.
        for (String doorLine : pdata.doorLines) {
            parseDoor(doorLine, pdata.distributions);
        }

        // Door, exit-door and boundary edges must be added to the builder before finish() turns it
        // into a Mesh.
        for (String edgeLine : pdata.edgeLines) {
            parseEdge(mb, edgeLine);
        }

	    // finish() is given an error list to fill and meters as the length unit of the vertex
	    // coordinates.
	    final List<MeshBuilder.Error> errors = new ArrayList<>();
	    final IUnitSrc lenUnit = new ConstantUnitSrc(SI.METER);
        final Mesh mesh = mb.finish(errors, lenUnit);
        d_param.out.println("mesh has " + mesh.getTris().length + " triangles");

        // The mesh must be in the KB before subunits, blockages and elevator search connections,
        // which all read d_kb.getMesh().
        d_kb.setMesh(mesh);

        for (String line : pdata.subunitLines) {
        	parseSubUnits(line);
        }
	        
        // parseBlockage checks each stored triangle number against the finished mesh's triangle
        // count, so this loop runs after setMesh.
        for (String blockageLine : pdata.blockagesLines) {
            parseBlockage(blockageLine, pdata.mats);
        }

        // Blockage triangle ids are stored as file order in parseBlockage and remapped here to
        // mesh order; the mesh builder keeps its MTri order after finish, so it still resolves
        // their positions.
        for (Blockage blkg : d_kb.getBlockages()) {
            // Example: if the fifth accepted triangle in the file (number 5) is an MTri that the
            // finished builder reports at index 12, entry 5 here is overwritten with 12, changing
            // the array that the Blockage returned.
            final int[] indices = blkg.getTriIds();
            for (int i = 0; i < indices.length; i++) {
                // Map index in file to index in final data structure.
                final int indexInFile = indices[i];
                final MeshBuilder.MTri mtri = d_triFileOrder.get(indexInFile);
                final int indexInMemory = mb.indexOf(mtri);
                indices[i] = indexInMemory;
            }
        }
        
        // Discharge lines and [elevators] JSON lines are paired by position: the i-th discharge
        // line uses the i-th elevator line, or null when no elevator lines exist, in which case
        // parseElevatorDischarge uses its defaults.
        for(int i = 0; i < pdata.elevatorDischargeLines.size(); i++) {
        	String elevatorLine = !pdata.elevatorLines.isEmpty() ? pdata.elevatorLines.get(i) : null; 
        	parseElevatorDischarge(pdata.elevatorDischargeLines.get(i), elevatorLine);
        }
        
        // Level data, priorities and links look elevators up by index in the elevator model, which
        // is filled by the discharge loop above, so these loops must follow it.
        for (String line : pdata.elevatorLevelDataLines) {
        	parseElevatorLevelData(line);
        }
        
        for (String line : pdata.elevatorPriorityLines) {
        	parseElevatorPriority(line);
        }
        
        for (String line : pdata.elevatorLinkLines) {
        	parseElevatorLink(line);
        }
        
        // endInit runs only after every level, priority floor and link has been added to the
        // elevators.
        for (IElevator elevator : d_kb.getElevatorModel().getElevators()) {
        	elevator.endInit();
        }
       // Elevator connections are built against the finished mesh's triangle array.
       d_kb.getElevatorModel().initTriSearchConnections(mesh.getTris());

        // A shape's position in this list is the index used by profile "shape" values and by
        // occupant JSON lines.
        final List<OccProfileSim.IShapeGen> occShapes = new ArrayList<>(pdata.occShapeLines.size());

		// Parse occupant shapes.
		for (String occShapeLine : pdata.occShapeLines) {
			occShapes.add(parseOccShape(occShapeLine, pdata.distributions));
		}
        
		// Read all teams' name and which goals they do.
		final HashMap<Integer, String> aeTeamNameMap = new HashMap<>();
		final ArrayList<AssistedEvacTeam> assistedEvacuationData = new ArrayList<>();
		for (String line : pdata.aeGoalsLines) {
			final AssistedEvacTeam data = parseAssistedEvacData(line);
			assistedEvacuationData.add(data);
			aeTeamNameMap.put(data.teamId, data.teamName);
		}
		// Teams are given to the KB before behaviors, whose ASSIST and GET_ASSISTANCE goals index
		// into the same list.
		d_kb.setAssistedEvacTeams(assistedEvacuationData);

        // Insertion order is kept and keys are the id written before the colon of each restriction
        // line.
        final Map<Integer, OccProfileSim.CompRestrictions> compRestrictionsMap = new LinkedHashMap<>();
		for (String line : pdata.compRestrictionsLines) {
			parseCompRestrictions(line, compRestrictionsMap, d_kb.getNodes());
		}
		// Bundles the lookup lists that profile values can point into by index.
		final ParseProfileInfo ppi = new ParseProfileInfo(pdata.functions, pdata.distributions, occShapes, aeTeamNameMap, compRestrictionsMap);

		// Profiles come after shapes, functions, distributions and restrictions because their
		// integer values are indexes into those lists.
		for (String line : pdata.profLines) {
			pdata.profiles.add(parseProfile(line, ppi));
		}

		// groups after profiles, because they might use the reference to the leader profile
		final List<OccGroup> groups = new ArrayList<>();
		for (String line : pdata.occGroupLines) {
		    // false selects the plain OccGroup branch of parseOccGroup.
		    groups.add((OccGroup) parseOccGroup(line, pdata.distributions, pdata.profiles, false));
		}
		d_kb.addOccupantGroups(groups);


        final List<OccGroupType> groupTypes = new ArrayList<>();
	    for (String line : pdata.occGroupTypeLines) {
	        // true selects the group-template branch; templates are also stored in the KB so
	        // parseOccSource can resolve its template urn.
	        groupTypes.add((OccGroupType) parseOccGroup(line, pdata.distributions, pdata.profiles, true));
	    }
		d_kb.setOccupantGroupTypes(groupTypes);
		
		//Add tags to tag generator
		for (String line : pdata.tagLines) {
		    // TagGenerator.add keys by name, so a tag line replaces any entry already stored under
		    // that name, including one created by getTag while nodes were parsed.
		    pdata.tags.add(parseTag(line));
		}
		
        // Goal parsing needs profiles plus teams, counters, tags, groups and templates; it also
        // records CHANGE_BEHAVIOR urn ids in pgi for the next loop.
        final ParseGoalInfo pgi = new ParseGoalInfo(ppi, assistedEvacuationData, pdata.counters, tags, groups, groupTypes);

		// Parse occupant behaviors.
		for (String line : pdata.behaviorLines) {
			pdata.behaviors.add(parseBehavior(line, pgi, pdata.profiles, pdata.distributions));
        }
		
        //Finalize behaviors to specify possible (distinct) behaviors for agents who reassign themselves to a new 
        // behavior.
		for (BehaviorSim behavior : pdata.behaviors) {
		    finalizeBehavior(behavior, pgi.changeBehaviorIdMap, pdata.behaviors, pdata.distributions);
		}
		
		//Parse occupant creation sources 
		for (String occSourceLine : pdata.occSourcesLines) {
		    final OccSource occSource = parseOccSource(occSourceLine, pdata.functions, pdata.profiles, pdata.behaviors, 
		    	pdata.distributions);
		    if (occSource != null) {
		        d_kb.addOccSource(occSource);
		    }
		}

        // Both generators use seed 0, so occupants without an explicit priority get the same
        // random tie-break values on every run of the same file.
        final Random seedGen = new Random(0);
        final Random aggrGen = new Random(0);

        final OccAdder occAdder = new OccAdder(d_kb.getMesh());
        
        // Parse occupants.
        for (String line : pdata.occLines) {
            final Occupant o = parseOccFromJson(line, occAdder, seedGen, aggrGen, pdata.profiles, pdata.behaviors, 
            		pdata.functions, occShapes, aeTeamNameMap, compRestrictionsMap);
            // Parse errors throw an IOException; a null result means the adder did not place the
            // occupant, and the line is reported and skipped.
            if (o == null) {
                System.err.println("Invalid occupant specified: " + line);
            }
        }
        
        // Occupants gathered by the adder enter the KB here, which finishParsingOccGroup relies on
        // when it looks members up in d_kb.getOccs().
        occAdder.finish(d_kb);
        
        //requires that occupant groups are added beforehand, because the occupant itself must know about opened group
        // therefore, adding of occupants to group must be separate from parsing because there might be circular references.
        for (int i = 0; i < pdata.occGroupLines.size(); i++) {
            // groups was filled from occGroupLines in the same order, so entry i of each belongs
            // to the same group.
            finishParsingOccGroup(pdata.occGroupLines.get(i), groups.get(i));
        }
        
        // Runs after nodes, tag lines and all goals have had a chance to create tags, and
        // registers only the non-predefined ones with the KB.
        tags.finish(d_kb);
        
        // Events are read after init so that the blockages, nodes and triangles they name are
        // final.
        d_kb.init();

        for (String evtLine : pdata.evtLines) {
            parseEvent(evtLine);
        }
    }

    /**
     * For each CHANGE_BEHAVIOR goal in the behavior, takes the distribution id recorded while
     * parsing, reads it as an urn of behavior indexes and converts it to an urn of BehaviorSim
     * objects, which the goal is then initialized with.
     */
    private void finalizeBehavior(BehaviorSim behavior, Map<ChangeBehaviorGoal, Integer> changeBehaviorIdMap, 
    	List<BehaviorSim> behaviors, List<IDistributedVal<?>> distributions) {
        
        for (IGoal goal : behavior.goals) {
            if (goal instanceof ChangeBehaviorGoal) {
                final ChangeBehaviorGoal changeBehavior = (ChangeBehaviorGoal) goal;
                @SuppressWarnings("unchecked")
                IUrn<Integer> behaviorIndexUrn = (IUrn<Integer>) distributions.get(changeBehaviorIdMap.get(changeBehavior));
                IUrn<BehaviorSim> behaviorUrn = toObjectUrn(behaviorIndexUrn, behaviors);
                changeBehavior.init(behaviorUrn);
            }
        }

    }

	/**
	 * Reads "<id>:<json>" into compRestrictionsMap under that id. Example:
	 * 3:{"components":[1,4],"action":"reject","elevators-from-behavior":false} stores, under 3,
	 * nodes 1 and 4 with reject true; any action other than "reject" gives false. A JSON syntax
	 * error is printed and the line adds nothing.
	 */
	private void parseCompRestrictions(String line, Map<Integer, OccProfileSim.CompRestrictions> compRestrictionsMap,
	                                   List<ANode> nodeList) {

		final int colix = line.indexOf(':');

		final JSONParser parser = new JSONParser();
		final int ix = Integer.parseInt(line.substring(0, colix));
        try {
            final Object obj = parser.parse(line.substring(colix + 1));
            final JSONObject json = (JSONObject) obj;
	        final JSONArray array = (JSONArray) json.get("components");
	        final Set<ANode> comps = parseRestrictedComponents(array);
			final boolean reject = "reject".equals(json.get("action"));
			// The key is required and must be a JSON boolean; unboxing a missing value throws.
			final boolean elevatorsFromBehavior = (boolean) json.get("elevators-from-behavior");
			compRestrictionsMap.put(ix, new OccProfileSim.CompRestrictions(comps, reject, elevatorsFromBehavior));
        }
        catch (ParseException e) {
	        e.printStackTrace();
        }
	}

	/**
	 * Builds an occupant source from the JSON after the colon: a box, a flow-rate function, urns
	 * of profiles, behaviors and group templates, an optional component node and a flag for
	 * enforcing the flow rate. A JSON syntax error is printed and the method returns null, which
	 * finishParsing skips.
	 */
	private OccSource parseOccSource(String line, List<IFunction1d> functions, List<OccProfileSim> profiles, 
			List<BehaviorSim> behaviors, List<IDistributedVal<?>> distributions) {

		final int colix = line.indexOf(':');

		final JSONParser parser = new JSONParser();
        try {
            final Object obj = parser.parse(line.substring(colix + 1));
            final JSONObject json = (JSONObject) obj;
            String name = (String) json.get("name");
            if(name == null) name = "";
	        final JSONObject boundsJson = (JSONObject) json.get("bounds");
	        
	        // Bounds corners are strings split on parentheses, commas and spaces, so "(1, 2, 0)"
	        // gives three numbers.
	        final Point3d min = parsePoint3d(new TokenIterator(getTokens((String) boundsJson.get("min"), "(), ", false)));
	        final Point3d max = parsePoint3d(new TokenIterator(getTokens((String) boundsJson.get("max"), "(), ", false)));
	        final AABox bounds = new AABox(min, max);

	        // json-simple returns whole numbers as Long, so the value is unboxed as long before
	        // narrowing to an int index into functions.
	        final long flowRateIxL = (long) json.get("flowrate");
	        int flowRateIx = (int) flowRateIxL;
            final IFunction1d flowRate = functions.get(flowRateIx);
            final int profileUrnId = (int) (long) json.get("profiles");

                @SuppressWarnings("unchecked")
            final IUrn<Integer> profileIndexUrn = (IUrn<Integer>) distributions.get(profileUrnId);
            final IUrn<OccProfileSim> profUrn = toObjectUrn(profileIndexUrn, profiles);
            
            final int behaviorUrnId = (int) (long) json.get("behaviors");
                @SuppressWarnings("unchecked")
            final IUrn<Integer> behaviorIndexUrn = (IUrn<Integer>) distributions.get(behaviorUrnId);
            final IUrn<BehaviorSim> behaviorUrn = toObjectUrn(behaviorIndexUrn, behaviors);
            final boolean enforceFlowrate = (boolean) json.get("enforceFlowrate");
           
            Object compIx = json.get("component");
            ANode component = null;
            // The component is optional; when absent the source is created with a null component.
            if(compIx != null)   
                component = d_kb.getNodes().get((int)(long)compIx);    

            IUrn<OccGroupType> groupTemplateUrn = null;
            // Unlike the component, the template urn id is required; a missing key fails when
            // unboxed.
            final int groupTemplateUrnId = (int)(long) json.get("groupTemplates");
            @SuppressWarnings("unchecked")
            final IUrn<Integer> groupTemplateIndexUrn = (IUrn<Integer>) distributions.get(groupTemplateUrnId);
            groupTemplateUrn = toObjectUrn(groupTemplateIndexUrn, d_kb.getOccupantGroupTypes());

	        return new OccSource(name, bounds, flowRate, profUrn, behaviorUrn, enforceFlowrate, component, groupTemplateUrn, d_kb);
        }
        catch (ParseException e) {
	        e.printStackTrace();
        } 
        catch (IOException e) {
	        e.printStackTrace();
        }
        
        return null;

	}

    /**
     * Builds an urn over objects from an urn over list positions, keeping each weight. Example:
     * weights {0: 0.3, 2: 0.7} over [A, B, C] give {A: 0.3, C: 0.7}. The identity map keeps
     * distinct but equal objects apart; two indexes that point at the same object leave only the
     * later weight.
     */
    public static <T> IUrn<T> toObjectUrn(IUrn<Integer> urn, List<T> indexList) {
        Map<Integer, Double> weights = urn.getWeights();
	    Map<T, Double> urnMap = new LinkedIdentityHashMap<>();
	    weights.forEach((k,v) -> {
		    Double d = urnMap.put(indexList.get(k), v);
	    });
	    return UrnUtil.newUrn(urnMap);
    }

    /**
     * The line is "<id>: <value>"; only the first token after the colon is read, e.g. "0: 5" gives
     * a counter starting at 5.0.
     */
    public Counter parseCounter(String line) {
        final TokenIterator toks = new TokenIterator(getTokens(line, " ,=", true));
        final double initValue = toks.nextDouble();
        return new Counter(initValue);
    }
    
    /**
     * Reads "<id>:<json>" into either an OccGroupType template or a concrete OccGroup, sharing
     * maxDistance, slowdownTime, requiresLeader, the social-distance flag, name and color. Decimal
     * keys are unboxed from Double, so they must be written with a decimal point; a whole number
     * comes back as Long and the cast fails. On a JSON syntax error the trace is printed and null
     * is returned.
     */
    private IOccGroup parseOccGroup(String line, List<IDistributedVal<?>> distributions, List<OccProfileSim> profiles, boolean isGroupType) {
        
        final int colix = line.indexOf(':');
        final int groupID = Integer.parseInt(line.substring(0, colix));
        final JSONParser parser = new JSONParser();
        
        try {
            final Object obj = parser.parse(line.substring(colix + 1));
            final JSONObject json = (JSONObject) obj;
	        final double maxDistance = (double) json.get("maxDistance");
	        final double slowdownTime = (double) json.get("slowdownTime");
	        final boolean requiresLeader = (boolean) json.get("requiresLeader");
	        // Files without this key get false.
	        final boolean respectSocialDist = (boolean) json.getOrDefault("respectSocialDist", false);
	        String name = "";
	        if (json.containsKey("name")) {
                name = (String) json.get("name");
            }
	        final Color color = parseJSONColor(json.get("color"));
	        
	        final IOccGroup group;
	        
	        if(isGroupType) {
	            final boolean allowSmallerGroups = (boolean) json.get("allowSmallerGroups");
	            ICurve minNumberOfMembers = null;
	            // The minimum-size distribution is only read when smaller groups are allowed, and
	            // stays null otherwise.
	            if(allowSmallerGroups) 
	                minNumberOfMembers = (ICurve) distributions.get((int)(long) json.get("minNumberOfMembers"));
            
                final ICurve prefNumberOfMembers = (ICurve) distributions.get((int)(long) json.get("prefNumberOfMembers"));
    	        final boolean useExactCalc = (boolean) json.get("exactDistanceCalculation");
    	        // The height multiplier is only read when the approximate distance calculation is
    	        // used; with exact calculation it is fixed at 0.0.
    	        final double heightMultiplier = !useExactCalc ? (double) json.get("heightMultiplier") : 0.0;
    	        final Object leaderProfID = json.get("leaderProfile");
    	        OccProfileSim leaderProf = null;
    	        // The leader profile is optional and is an index into the already parsed profiles
    	        // list.
    	        if(leaderProfID != null) {
    	            leaderProf = profiles.get(((Long)leaderProfID).intValue());
    	        }
    	        final boolean restrictRoom = (boolean) json.get("restrictRoom");
    	        final boolean specifyProfiles = (boolean) json.get("specifyProfiles");
    	        Map<OccProfileSim, OccGroupType.GroupCreationData> profMap = null;
    	        
    	        // With per-profile sizes, each array entry maps one profile to its own preferred
    	        // size, optional minimum size and smaller-group flag.
    	        if(specifyProfiles) {
    	            profMap = new LinkedIdentityHashMap<>();
    	            final JSONArray profArray = (JSONArray) json.get("profiles");
    	            for (Object o : profArray) {
    	                final JSONObject profJson = (JSONObject) o;
    	                final boolean allowSmallerGroupsProf = (boolean) profJson.get("allowSmallerGroups");
    	                
    	                final ICurve minNumberOfMembersProf = allowSmallerGroupsProf ? (ICurve) distributions.get(
    	                        (int)(long)profJson.get("minNumberOfMembers")) : null;
    	                final ICurve prefNumberOfMembersProf = (ICurve) distributions.get(
    	                        (int)(long)profJson.get("prefNumberOfMembers"));
    	                final OccProfileSim prof = profiles.get((int)(long)profJson.get("profile"));
    	                final OccGroupType.GroupCreationData data = 
    	                        new OccGroupType.GroupCreationData(prefNumberOfMembersProf, allowSmallerGroupsProf, 
    	                        		minNumberOfMembersProf);
    	                profMap.put(prof, data);
    	            }
    	        }
    	        
    	        final boolean isNoGroupType = (boolean) json.get("ungrouped");
    	        
    	        group = new OccGroupType(groupID, name, maxDistance, slowdownTime, requiresLeader, minNumberOfMembers, 
			    prefNumberOfMembers, allowSmallerGroups, useExactCalc, heightMultiplier, specifyProfiles, profMap, 
			    leaderProf, restrictRoom, color, isNoGroupType, respectSocialDist);
	        }
	        else {
	            // Only concrete groups carry a second template color.
	            final Color templateColor = parseJSONColor(json.get("templateColor"));
	            group = new OccGroup(groupID, name, maxDistance, slowdownTime, requiresLeader, respectSocialDist, color, templateColor);
	        }
	        
	        return group;
        } 
        catch (ParseException e) {
	        e.printStackTrace();
	        return null;
        }
    }

    // initialize leader and members of a previously created OccGroup
    private void finishParsingOccGroup(String line, OccGroup occGroup) {
        
        // Second pass over a group line, run after occupants are in the KB: "members" ids and the
        // optional "leader" id are indexes into d_kb.getOccs(), and non-integer member entries are
        // skipped. A JSON syntax error is printed and leaves the group without members.
        final int colix = line.indexOf(':');
        final JSONParser parser = new JSONParser();

        try {
            final Object obj = parser.parse(line.substring(colix + 1));
            final JSONObject json = (JSONObject) obj;
            final JSONArray initMembersAr = (JSONArray) json.get("members");
            if (initMembersAr != null) {
				for (Object idObj : initMembersAr) {
					if (!(idObj instanceof Long)) {
						continue;
					}
					final int id = (int) (long) (Long) idObj;
					Occupant occ = d_kb.getOccs().get(id);
					occGroup.addOccOnInit(occ);
				}
            }
            
            Object leader = json.get("leader");
            if(leader != null) {
            	int leaderId = (int) (long) (Long) leader;
                occGroup.addLeaderOnInit(d_kb.getOccs().get(leaderId));
            }
        } 
        catch (ParseException e) {
            e.printStackTrace();
        }
    }

	/**
	 * Reads "<id>: key=value ..." for a team; tokens after the colon split on spaces, commas and
	 * '='. Example: "2: name=TeamA goals=0|3" gives team 2 named TeamA with goals [0, 3], and
	 * "goals=NA" leaves the list empty. Unknown keys are reported and skipped, but their value
	 * token is then read as the next key.
	 */
	public AssistedEvacTeam parseAssistedEvacData(String line) {
		final String[] tokens = getTokens(line, " ,=", true);

		final int colix = line.indexOf(':');
        final int id = Integer.parseInt(line.substring(0, colix));

		ArrayList<Integer> teamGoals = new ArrayList<Integer>();
		String teamName = null;
		for (int index = 0; index < tokens.length; index++) {
			switch (tokens[index]) {
				case "goals":
					index++;
					String[] goalsTokens = getTokens(tokens[index], "|", false);
					if (goalsTokens[0].equals("NA")) {
						continue;
					}
					for (int i = 0; i < goalsTokens.length; i++) {
						teamGoals.add(Integer.parseInt(goalsTokens[i]));
					}
					break;

				case "name":
					teamName = tokens[++index];
					break;

				default:
					System.err.printf("warning: %s \"%s\" (ignored)\n", "unknown assisted evacuation parameter", tokens[index]);
					break;
			}
		}
		return new AssistedEvacTeam(teamName, teamGoals, id);
	}

	/**
	 * The section holds a bare integer; the result is stored in d_version by run().
	 */
	public int parseVersion(String line) {

        return Integer.parseInt(line);
    }

    /**
     * Reads "<id>: image width height"; the material's position in pdata.mats is the index used by
     * blockage lines.
     */
    public Material parseMat(String line) {

        final String[] tokens = getTokens(line, true);

		String imgName = tokens[0];
		double width = Double.parseDouble(tokens[1]);
		double height = Double.parseDouble(tokens[2]);
		return new Material(imgName, width, height);
	}


	/**
	 * Reads "<id>:<json>" as a constant ("const", key "val") or piecewise ("pw", arrays "x" and
	 * "y" plus "extrapolate") function. Example:
	 * {"type":"pw","x":[0.0,1.0],"y":[0.0,2.0],"extrapolate":false}. Array entries are unboxed
	 * from Double, so each must be written with a decimal point; any other type or a JSON syntax
	 * error yields null.
	 */
	public IFunction1d parseFunction(String line) throws IOException {
		final int colix = line.indexOf(':');

		final JSONParser parser = new JSONParser();
        try {
            final Object obj = parser.parse(line.substring(colix + 1));
            final JSONObject json = (JSONObject) obj;
            final String type = (String) json.get("type");

            if(type.equalsIgnoreCase("const")) {
                final double val = (double) json.get("val");
                return new ConstFunction1d(val);
            }
            else if(type.equalsIgnoreCase("pw")) {
                final JSONArray xj = (JSONArray) json.get("x");
                final JSONArray yj = (JSONArray) json.get("y");
                final boolean extrapolate = (boolean) json.get("extrapolate");
                final double[] x = new double[xj.size()];
                for(int i = 0; i < x.length; i++) {
                    x[i] = (double) xj.get(i);
                }
                final double[] y = new double[yj.size()];
                for(int i = 0; i < y.length; i++) {
                    y[i] = (double) yj.get(i);
                }
                return new PiecewiseFunction1d(x, y, extrapolate);
            }
            else {
                assert(false);
            }
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
        
        return null;
    }
	
    /**
     * Returns an urn when the JSON has a "urn" key and a curve otherwise. The text is parsed here
     * only to test for that key and is parsed again by the chosen method. With hasHeader false,
     * colix is -1 and substring(0) keeps the whole text, which is how bare JSON such as a spacing
     * curve is read.
     */
    public static IDistributedVal<?> parseDistribution(String line, boolean hasHeader) throws IOException {

		final int colix = hasHeader ? line.indexOf(':') : -1;

		final JSONParser parser = new JSONParser();
		try {
			final Object obj = parser.parse(line.substring(colix + 1));
			final JSONObject json = (JSONObject) obj;

			Object urn = json.get("urn");
			return (urn != null) ? (IDistributedVal<?>) parseOrderedUrn(line, hasHeader) :
				(IDistributedVal<?>) parseCurve(line, hasHeader);
		}
		catch (ParseException e) {
			e.printStackTrace();
		}

		return null;
	}

    /**
     * Builds a constant, log-normal, standard-normal or uniform curve from unit-bearing strings
     * parsed with the US locale, so decimals use a period. Note that both normal curves take their
     * arguments as min, max, mean, stDev. An unknown type, a JSON error or a number format error
     * yields null.
     */
    public static ICurve parseCurve(String line, boolean hasHeader) throws IOException {
		
        final int colix = hasHeader ? line.indexOf(':') : -1;
		final JSONParser parser = new JSONParser();
		
        try {
            final Object obj = parser.parse(line.substring(colix + 1));
            final JSONObject json = (JSONObject) obj;
            final String type = (String) json.get("type");

			if (type.equalsIgnoreCase("cc")) {

				UnitDouble val = Global.parseUnitDouble((CharSequence) json.get("val"), null, Locale.US);
				return new ConstantCurve(val);
			}
			else if (type.equalsIgnoreCase("logNorm")) {
				UnitDouble mean = Global.parseUnitDouble((CharSequence) json.get("mean"), null, Locale.US);
				UnitDouble stDev = Global.parseUnitDouble((CharSequence) json.get("stDev"), null, Locale.US);
				UnitDouble min = Global.parseUnitDouble((CharSequence) json.get("min"), null, Locale.US);
				UnitDouble max = Global.parseUnitDouble((CharSequence) json.get("max"), null, Locale.US);
				return new LogNormCurve(min, max, mean, stDev);
			}
			else if (type.equalsIgnoreCase("stdNorm")) {

				UnitDouble mean = Global.parseUnitDouble((CharSequence) json.get("mean"), null, Locale.US);
				UnitDouble stDev = Global.parseUnitDouble((CharSequence) json.get("stDev"), null, Locale.US);
				UnitDouble min = Global.parseUnitDouble((CharSequence) json.get("min"), null, Locale.US);
				UnitDouble max = Global.parseUnitDouble((CharSequence) json.get("max"), null, Locale.US);
				return new StdNormCurve(min, max, mean, stDev);
			}
			else if (type.equalsIgnoreCase("unif")) {

				UnitDouble min = Global.parseUnitDouble((CharSequence) json.get("min"), null, Locale.US);
				UnitDouble max = Global.parseUnitDouble((CharSequence) json.get("max"), null, Locale.US);
				return new UniformCurve(min, max);
			}
			else {
				assert(false);
				return null;
			}
		}
		catch (ParseException e) {
			e.printStackTrace();
		}
		catch (java.text.ParseException e) {
			e.printStackTrace();
		}
		
		return null;
	}

    /**
     * Removes one pair of surrounding double quotes, then passes the rest through the tokenizer
     * with no delimiters and the backslash escape enabled, expecting exactly one token back; an
     * empty name is returned as is.
     */
    private String unescapeName(String name) {

    	// Strip starting and ending quotes first.
	    if (name.startsWith("\"") && name.endsWith("\"")) {
		    name = name.substring(1, name.length() - 1);
	    }
	
	    if(name.isEmpty()) {
            return name;        
        }

        final String[] toks = getTokens(name, "", false, true, false);
        assert(toks.length == 1);
        return toks[0];
    }

    /**
     * Reads "<id>: name, <ignored>, animationId, key value ...", adding the node to the KB so its
     * position there is its index. The grouping option keeps a parenthesized tag list as one
     * token. "tags" may not name predefined tags; "count" and "dens" both set capacity, so the
     * later one wins.
     */
    public void parseNode(final String line, final TagGenerator tags) throws IOException {

		final TokenIterator toks = new TokenIterator(getTokens(line, " ,=", true, true, true, true));

		final String name = unescapeName(toks.next());
		final ANode n = new ANode(name);
		d_kb.addNode(n);
        
        // The second token is skipped without being read.
        toks.next();
        n.setAnimationId(Integer.parseInt(toks.next()));
        
		while (toks.hasMore()) {

			final String param = toks.next();

			switch (param.toLowerCase()) {

				case "tags": {
					final String tagStr = toks.next();

					final Set<Tag> ntags = getTags(tagStr, tags, false);
					if (!ntags.isEmpty()) {
						n.setTags(new ArrayList<>(ntags));
					}
					break;
				}

				case "count": {
					int count = toks.nextInt();
					n.setCapacity(new ANode.Count(count));
					break;
				}

				case "dens": {
					double density = toks.nextDouble();
					n.setCapacity(new ANode.Density(density, n));
					break;
				}
				
			}
		}
	}

	/**
	 * Cursor over a token list shared by the helper parsers; each next* call consumes one token,
	 * curr() looks without consuming, and reading past the end throws from List.get.
	 */
	private static class TokenIterator {

		public final List<String> tokens;
		public int tix;

		public TokenIterator(String[] tokens) { this(Arrays.asList(tokens), 0); }
		public TokenIterator(String[] tokens, int tix) { this(Arrays.asList(tokens), tix); }
		public TokenIterator(List<String> tokens) { this(tokens, 0); }
		public TokenIterator(List<String> tokens, int tix) { this.tokens = tokens; this.tix = tix; }

		public String curr() { return tokens.get(tix); }
		public String next() { return tokens.get(tix++); }
		public int nextInt() { return Integer.parseInt(next()); }
		public double nextDouble() { return Double.parseDouble(next()); }
		public float nextFloat() { return Float.parseFloat(next()); }
		public long nextLong() { return Long.parseLong(next()); }
		public boolean nextBoolean() { return Boolean.parseBoolean(next()); }
		public boolean hasMore() { return tix < tokens.size(); }
		public int getRemaining() { return tokens.size() - tix; }

		public void rewind(int count) { tix -= count; }
	}

	/**
	 * Reads "<id>: node effWidth room1 room2 flowrate [dir] waitTime", where "-" means none for
	 * each room, the flow rate, the direction and the wait-time distribution. Example: "0: 5 0.9 2
	 * - 1.3 dir+ -" creates queue data for node 5 between room 2 and nothing, at a fixed 1.3 flow
	 * rate, with a positive one-way direction and no wait time.
	 */
	public void parseDoor(String line, List<IDistributedVal<?>> distributions) throws IOException {

		final TokenIterator tokens = new TokenIterator(getTokens(line, true));
		final int ixNode = tokens.nextInt();
		final ANode n = d_kb.getNodes().get(ixNode);
		
		final double effWid = tokens.nextDouble();
		String strR1 = tokens.next();
		ANode r1 = null;
		if(!strR1.equals("-")) {
		    final int ixR1 = Integer.parseInt(strR1);
		    r1 = d_kb.getNodes().get(ixR1);
		}

		String strR2 = tokens.next();
		ANode r2 = null;
		if(!strR2.equals("-")) {
		    final int ixR2 = Integer.parseInt(strR2);
		    r2 = d_kb.getNodes().get(ixR2);
		}

		final IDoorFlowrate flowrate = parseFlowrate(tokens);
		final DoorDir onewayDir = parseDoorDir(tokens);
		
		String wt = tokens.next();
		IDistributedVal<UnitDouble> waitTime = 
		    wt.equals("-") ? null : (IDistributedVal<UnitDouble>)distributions.get(Integer.parseInt(wt));
		
		n.createDoorQueueData(d_kb, getParam(), r1, r2, flowrate, effWid, waitTime);
		n.setDoorDir(onewayDir);
	}

	/**
	 * "-" means no flow rate is set; Double.parseDouble accepts "Infinity", which maps to
	 * UNLIMITED, and any finite value such as "1.3" becomes Fixed(1.3).
	 */
	private IDoorFlowrate parseFlowrate(final TokenIterator tokens) throws IOException {

		final String frStr = tokens.next();

		if (frStr.equals("-")) {
			return null;
		}

		final Double val = Double.parseDouble(frStr);
		return Double.isInfinite(val) ? IDoorFlowrate.UNLIMITED : new IDoorFlowrate.Fixed(val);
	}
	
	/**
	 * A missing token or "-" gives no direction, "dir+" and "dir-" give the two directions, and
	 * anything else throws an IOException naming the text.
	 */
	private DoorDir parseDoorDir(final TokenIterator tokens) throws IOException {

		if (!tokens.hasMore()) {
			return null;
		}

		final String dirStr = tokens.next();

		if(dirStr.equals("-")) {
		    return null;
		}
		if(dirStr.equals("dir+")) {
		    return DoorDir.POSITIVE;
		}
		else if(dirStr.equals("dir-")) {
		    return DoorDir.NEGATIVE;
		}
		else {
		    throw new IOException(String.format("Unknown door direction: %s", dirStr));
		}
	}
	
	/**
	 * Reads "<id>: node rise tread" and attaches stair data to that node.
	 */
	public void parseStair(String line) {

		String[] tokens = getTokens(line, true);

		int ixNode = Integer.parseInt(tokens[0]);
		ANode n = d_kb.getNodes().get(ixNode);

		final double rise = Double.parseDouble(tokens[1]);
        final double tread = Double.parseDouble(tokens[2]);
		n.createStairData(d_kb, rise, tread);
	}
	
	/**
	 * Wraps a fixed number in a constant curve with the given unit, so fixed values and
	 * distributions can be handled alike.
	 */
	private static ICurve cc(double val, Unit u){
		return new ConstantCurve(new UnitDouble(val, u));
	}

	/**
	 * Reads key/value tokens into a shape generator. When a diameter (fixed or distribution index)
	 * is given, a cylinder generator is returned and any polygon points are ignored; otherwise a
	 * polygon VehicleBody is built using the average height. Example: "type=poly 3 0 0 0 1 0 0 0 1
	 * 0" reads a count of 3 and then three x y z points.
	 */
	public OccProfileSim.IShapeGen parseOccShape(String line, List<IDistributedVal<?>> distributions) {

		TokenIterator tokens = new TokenIterator(getTokens(line, " ,=", true));

		String type = "";
		String name = "";

		// For poly shape.
		ICurve shoulderWidth = null; // Used to determine the shape generator class to use.
		Double geomWidth = null;
		ICurve height = null;
		Point3d[] points = new Point3d[0];
		List<Point3d> attachments = Collections.emptyList();
		VehicleBody.AnimType atype = VehicleBody.AnimType.NORMAL;
		String model = null;
		boolean lateral = false;

		// Both lambdas read from the shared iterator, so each call consumes its tokens in place.
		Supplier<Point3d> parsePoint = () -> {
			final double x = tokens.nextDouble();
			final double y = tokens.nextDouble();
			final double z = tokens.nextDouble();
			return new Point3d(x, y, z);
		};

		Supplier<Point3d[]> parsePointList = () -> {
			final int pcount = tokens.nextInt();
			final Point3d[] p = new Point3d[pcount];
			for (int m = 0; m < pcount; m++) {
				p[m] = parsePoint.get();
			}
			return p;
		};

		Point3d occAvatarOffset = GeomConstants.PNT3D_ORIGIN;
		Point3d origin = GeomConstants.PNT3D_ORIGIN;

		while (tokens.hasMore()) {

			String tstr = tokens.next();

			switch (tstr.toLowerCase()) {
				case "name":
					name = tokens.next();
					break;
				case "type":
					type = tokens.next().toLowerCase();
					switch (type) {
						// case "poly" = polygon shape
						case "poly":
							points = parsePointList.get();
							break;
					}
					break;
				case "diameter":
					shoulderWidth = cc(tokens.nextDouble(), LENGTH_UNIT);
					break;
				case "diameterdist":
					shoulderWidth = (ICurve) distributions.get(tokens.nextInt());
					break;
				case "height":
					height = cc(tokens.nextDouble(), LENGTH_UNIT);
					break;
				case "heightdist":
					height = (ICurve) distributions.get(tokens.nextInt());
					break;
				case "geomdiameter":
					geomWidth = tokens.nextDouble();
					break;
				case "attachedagentspositions":
					attachments = Arrays.asList(parsePointList.get());
					break;
				case "anim":
					String animtype = tokens.next();
					switch (animtype.toLowerCase()) {
						case "wheelchair":
							atype = VehicleBody.AnimType.WHEELCHAIR;
							break;
						case "bed":
							atype = VehicleBody.AnimType.BED;
							break;
					}
					break;
				case "model":
					model = tokens.next();
					// The "<shape>" model name is stored as an empty string.
					if (model.equals("<shape>")) {
						model = "";
					}
					break;
				case "occavataroffset":
					occAvatarOffset = parsePoint.get();
					break;
				case "origin":
					origin = parsePoint.get();
					break;
				case "lateral":
					lateral = tokens.nextBoolean();
					break;
			}
		}

		if (shoulderWidth != null) {
			return new OccProfileSim.CylShapeGen(shoulderWidth,
				geomWidth != null ? new UnitDouble(geomWidth, LENGTH_UNIT) : null, height);
		}

		// A distributed height is allowed but only its average is used for the polygon body.
		if (!(height instanceof ConstantCurve)) {
			System.err.println("WARNING: Polygon height not specified as a constant - using average instead.");
		}

		final double polyHeight = height.getAvg().get(LENGTH_UNIT);
		if (name.isEmpty()) {
			name = "Polygon";  // Default name
		}

		final VehicleBody vbody = new VehicleBody(name, origin, points, polyHeight, lateral, attachments, atype, occAvatarOffset, model);
		return new OccProfileSim.PolyShapeGen(vbody);
	}
	
	
	/**
	 * Occupant value lookup chain: the value stored under name on the occupant's JSON line wins;
	 * when it is absent the profile property is used, and the result is converted to targetClass.
	 */
	private Object getOccProp(JSONObject json, Random rnd, long seed, String name, OccProfileSim parentProfile,
							  OccProfileSim.Prop<?> prop, Class<?> targetClass) {
		return  getOccProp(json, rnd, seed, name, parentProfile, prop, targetClass, null);
	}

    /**
     * Same lookup, using the property's own key as the JSON name.
     */
    private Object getOccProp(JSONObject json, Random rnd, long seed, OccProfileSim parentProfile, OccProfileSim.Prop<?> prop, Class<?> targetClass) {
		 return getOccProp(json, rnd, seed, prop.key.toString(), parentProfile, prop, targetClass);
    }

    /**
     * A JSON number or numeric string is used directly; otherwise the profile derives a comfort
     * distance from the seed and the occupant's radius in meters.
     */
    private float getComfortDist(JSONObject json, Random rnd, long seed, OccProfileSim parentProfile, double occRadius) {
        final Object ret = json.get("comfortDist");

        if (ret instanceof Number) {
            return ((Number) ret).floatValue();
        }
        else if (ret instanceof String) {
            return Float.parseFloat((String) ret);
        }
        else {
            return (float) (double) parentProfile.getComfortDistance(rnd, seed,
                new UnitDouble(occRadius, LENGTH_UNIT)).get(LENGTH_UNIT);
        }
    }

	private Object getOccProp(JSONObject json, Random rnd, long seed, String name, OccProfileSim parentProfile,
							  OccProfileSim.Prop<?> prop, Class<?> targetClass, Unit unit) {
		
		final Object ret = json.get(name);

		return getOccProp(ret, rnd, seed, parentProfile, prop, targetClass, unit);
	}

	/**
	 * When the JSON value is missing and a property is given, the profile supplies it: distributed
	 * properties are sampled with the generator and the occupant's seed, and fixed ones are read
	 * directly. Passing a null prop means only the JSON value can be used. A UnitDouble is reduced
	 * to a number in the requested unit, or its raw value without one. Example: a profile speed of
	 * 1.2 m/s with VEL_UNIT becomes 1.2 and then Float 1.2f.
	 */
	private Object getOccProp(Object ret, Random rnd, long seed, OccProfileSim parentProfile, OccProfileSim.Prop prop,
							  Class<?> targetClass, Unit unit) {
		if (ret == null && prop != null) {
			Object profileProp;
			if(prop.isDistributed()) {
				profileProp = parentProfile.getDistVal(prop, rnd, seed);
			}
			else {
				profileProp = parentProfile.getProperty(prop);
			}
			
			// The profile stores this as a boolean while the occupant uses an integer, so true
			// maps to 1 and false to 0.
			if(prop == OccProfileSim.PROP_PRINT_EXTRA_OUTPUT) {
			    // outputTimeHistory uses same field in OccProfile and Occupant to store an Interger. However,
			    // in OccProfile this field is boolean. Therefore we need to translate it to one or zero.
			    profileProp = ((boolean) profileProp) ? 1 : 0;
			}
			else if(profileProp instanceof OccProfileSim.Spacing) {
				// A spacing definition is replaced by a value sampled from it for this occupant.
				profileProp = parentProfile.getSpacingVal(rnd, seed);
			}
			
			// If the profile property was a UD, convert to a double value
			if(profileProp instanceof UnitDouble) {
				profileProp = (unit != null) ? ((UnitDouble)profileProp).getValue(unit) : ((UnitDouble)profileProp).getValueNoUnit();
			}
			
			ret = profileProp;
		}

		if(targetClass != null) {
			Object v = parseValue(ret, targetClass);
			// If conversion returns null, the unconverted value is returned instead.
			if (v != null) {
				return v;
			}
		}
		
		return ret;
	}

	//Todo: What happens when we give a wrong target class? e.g.: parseValue("Trololololo", Point3f.class). Does it fail?
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static <T> T parseValue(Object ret, Class<T> targetClass) {

	    // Converts a JSON or profile value to targetClass. Strings are parsed, numbers are widened
	    // or narrowed, a non-string Boolean is returned as is, Point3f is read from a string such
	    // as "(0.2, 0.4, 1)", and enums are matched by exact constant name. Example: Long 3 with a
	    // Double target gives 3.0. A value already of the target class is returned unchanged, and
	    // null stays null.
	    if (ret == null || targetClass.equals(ret.getClass())) {
    		return (T) ret;
    	}

	    final boolean retString = ret.getClass().equals(String.class);
		if(targetClass.equals(Double.class)) {
			return (T) (retString ? Double.valueOf(Double.parseDouble((String)ret)) : Double.valueOf(((Number)ret).doubleValue()));
		}
		else if(targetClass.equals(Float.class)) {
			return (T) (retString ? Float.valueOf(Float.parseFloat((String)ret)) : Float.valueOf(((Number)ret).floatValue()));
		}
		else if(targetClass.equals(Integer.class)) {
			return (T) (retString ? Integer.valueOf(Integer.parseInt((String)ret)) : Integer.valueOf(((Number)ret).intValue()));
		}
		else if(targetClass.equals(Long.class)) {
			return (T) (retString ? Long.valueOf(Long.parseLong((String)ret)) : Long.valueOf(((Number)ret).longValue()));
		}
		else if(targetClass.equals(Boolean.class)) {
			return (T) (retString ? Boolean.valueOf(Boolean.parseBoolean((String)ret)) : ret);
		}
	    else if (targetClass.equals(Point3f.class)) {
    		final StringTokenizer st = new StringTokenizer((String) ret, "(), ");
    		return (T) new Point3f(Float.parseFloat(st.nextToken()), Float.parseFloat(st.nextToken()),
			    Float.parseFloat(st.nextToken()));
	    }
	    else if(Enum.class.isAssignableFrom(targetClass) && ret instanceof String) {
			return (T) Enum.valueOf((Class) targetClass, (String)ret);
		}
		else {
	    	assert(false);
	    	return null;
		}
	}

    /**
     * Each entry must be a whole number indexing d_kb.getNodes(); the set removes repeated
     * indexes.
     */
    private Set<ANode> parseRestrictedComponents(JSONArray array) {

	    final Set<ANode> restrictedComps = new HashSet<>();
    	for(int i = 0; i < array.size(); i++) {
    		restrictedComps.add(d_kb.getNodes().get((int) (long) (Long) array.get(i)));
    	}
    	
    	return restrictedComps;
    }
	
	/**
	 * Returns the JSON property of occupant with key 'key', or the default value if that
	 * key does not exist, casted to the class specified by 'targetClass'.
	 */
	private static <T> T getCustomOccProp(JSONObject json, String key, Class<T> targetClass, T defVal) {
		final Object jsonVal = json.get(key);
		if(jsonVal == null) {
			return defVal;
		}
		return parseValue(jsonVal, targetClass);
	}
	
	/**
	 * Builds one occupant from "<id>:<json>". It resolves the profile, seeds, behavior and "x y z"
	 * location, asks the adder to place the occupant, then fills each per-occupant field from the
	 * JSON line or the profile through getOccProp. Then come the speed functions, the orientation
	 * and the priority. Returns null when the adder gives no occupant, and wraps JSON syntax
	 * errors in an IOException.
	 */
	public Occupant parseOccFromJson(String line, OccAdder adder, Random seedGen, Random priorityGen, 
			List<OccProfileSim> profiles, List<BehaviorSim> behaviors, List<IFunction1d> functions,
			List<OccProfileSim.IShapeGen> occShapes, HashMap<Integer, String> aeTeamNameMap, 
			Map<Integer, OccProfileSim.CompRestrictions> compRestrictionsMap) throws IOException {

		final int colix = line.indexOf(':');

		final JSONParser parser = new JSONParser();
        
        Occupant occ = null;
        try {
            final Object obj = parser.parse(line.substring(colix + 1));
            final JSONObject json = (JSONObject) obj;
            
            // This unseeded generator only draws a seed when "rseed" is missing; profile sampling
            // calls receive both it and the occupant's seed.
            final Random rnd = new Random();
            
            final OccProfileSim parentProfile = profiles.get((int)(long) json.get("profile"));
            
            Long rseed = (Long) json.get("rseed");
            if(rseed == null) {
                rseed = theUtil.randomSeed(rnd);
            }
            
            // Without its own seed, orientation is drawn from the occupant seed.
            Long orientSeed = (Long) json.get("orientSeed");
            if(orientSeed == null) {
                orientSeed = rseed;
            }
            
            final String name = (String) json.get("name");
            
            final int ixOccProf = (int)(long) json.get("behavior");
            final BehaviorSim behavior = behaviors.get(ixOccProf);
            
            // The location is three space-separated numbers, e.g. "1.5 2 0".
            final String ptString = (String) json.get("loc");
            StringTokenizer st = new StringTokenizer(ptString, " ");
            final Point3d pt = new Point3d(Double.parseDouble(st.nextToken()), Double.parseDouble(st.nextToken()), 
                    Double.parseDouble(st.nextToken()));
            
            // 
            // Speed parameters.
            //
            
            // Default Speeds.
            IFunction1d fundamental = KnownFuncs.SFPE_FUNDAMENTAL_DIAGRAM;
            
            // Up and down stair and ramp speeds start from the SFPE defaults; the fundamental
            // slots start as null, and null is later read as "use the general fundamental".
            IFunction1d stairFracUp = KnownFuncs.SFPE_STAIR_FUNCTION;
            IFunction1d stairFundUp = null;
            IFunction1d stairFracDown = KnownFuncs.SFPE_STAIR_FUNCTION;
            IFunction1d stairFundDown = null;
            
            IFunction1d rampFracUp = KnownFuncs.SFPE_RAMP_FUNCTION;
            IFunction1d rampFundUp = null;
            IFunction1d rampFracDown = KnownFuncs.SFPE_RAMP_FUNCTION;
            IFunction1d rampFundDown = null;
            
            occ = adder.add(name, rseed, orientSeed, parentProfile, behavior, pt, d_kb);

            if(occ == null) {
                return null;
            }
            
            //
            // Set per-occupant speed parameters.
            //
            String modelid = (String)getOccProp(json, rnd, rseed, (String) OccProfileSim.PROP_OCCMODEL.key, parentProfile, OccProfileSim.PROP_OCCMODEL, String.class);
            // The literal "<null>" selects no avatar model.
            occ.avatar = modelid.equals("<null>") ? null : modelid;
            occ.maxVel = (Float)getOccProp(json, rnd, rseed, (String) OccProfileSim.PROP_MAXVEL.key, parentProfile, OccProfileSim.PROP_MAXVEL, Float.class, VEL_UNIT);
            // The profile gives an acceleration time, stored as its inverse: a time of 0.5 s gives
            // an accel factor of 2.
            occ.accelFactor = 1.0f / (Float)getOccProp(json, rnd, rseed, (String) OccProfileSim.PROP_ACCEL_TIME.key, parentProfile, OccProfileSim.PROP_ACCEL_TIME, Float.class, TIME_UNIT);
            
            // check here for INLINE_PROP_DIAMETER, and if it exists, then create a simple cylinder
        	// shape, ignoring what the profile says.
        	Double occDiameter = getCustomOccProp(json, INLINE_PROP_DIAMETER, Double.class, null);
        	
        	// Example: a diameter of 0.6 with no geometric diameter gives two radii of 0.3; the
        	// height falls back to the fixed default passed above.
        	if (occDiameter != null) {
        		Double geomDiam = getCustomOccProp(json, INLINE_PROP_GEOM_DIAMETER, Double.class, occDiameter);
        		Double height = getCustomOccProp(json, INLINE_PROP_HEIGHT, Double.class, 1.8288);
        		
        		occ.bodyShape = new CylinderShape(pt, occDiameter * 0.5, geomDiam * 0.5, height, occ.orient, occ.id);
        	}
        	else {
                Object bodyShapeProp = getOccProp(json, rnd, rseed, parentProfile, OccProfileSim.PROP_SHAPE, null);
                OccProfileSim.IShapeGen bodyShape;

                // The profile value is either a shape generator set on the profile or a JSON index
                // into occShapes.
                if(bodyShapeProp instanceof OccProfileSim.IShapeGen) {
                    bodyShape = (OccProfileSim.IShapeGen)bodyShapeProp;
                }
                else {
                    bodyShape = occShapes.get(((Number)bodyShapeProp).intValue());
                }

                occ.bodyShape = bodyShape.generateShape(occ, rnd, rseed, d_kb);
            }
            
            // Set the color
            final Point3f c = (Point3f)getOccProp(json, rnd, rseed, (String) OccProfileSim.PROP_COLOR.key, parentProfile, OccProfileSim.PROP_COLOR, Point3f.class);
            // Color components are converted to bytes with theUtil.toCCb and the result is
            // interned, so occupants with equal colors share one Color3b.
            occ.visColor = finalizeColor(new Color3b(theUtil.toCCb(c.x), theUtil.toCCb(c.y), theUtil.toCCb(c.z)));
            
			occ.reacTime = (Float) getOccProp(json, rnd, rseed, (String) OccProfileSim.PROP_REAC_TIME.key, parentProfile, null, Float.class, TIME_UNIT);
			final double priority = (double) getOccProp(json, rnd, rseed, (String) OccProfileSim.PROP_PRIORITY_LEVEL.key, parentProfile,
				OccProfileSim.PROP_PRIORITY_LEVEL, Double.class);
			occ.minSqueezeFactor = (float) getOccProp(json, rnd, rseed, (String) OccProfileSim.PROP_MIN_SQUEEZE_FACTOR_CONST.key, parentProfile, 
			    OccProfileSim.PROP_MIN_SQUEEZE_FACTOR_CONST, Float.class, Unit.ONE);
			occ.persistTime = (Float) getOccProp(json, rnd, rseed, (String) OccProfileSim.PROP_PERSIST_TIME.key, parentProfile, OccProfileSim.PROP_PERSIST_TIME, Float.class, TIME_UNIT);
			occ.collisionResponseTime = (Float) getOccProp(json, rnd, rseed, (String) OccProfileSim.PROP_COLLISION_RESPONSE_TIME.key, parentProfile, 
			    OccProfileSim.PROP_COLLISION_RESPONSE_TIME, Float.class, TIME_UNIT);
			// The comfort distance depends on the body radius, so it is read after bodyShape is
			// set.
			occ.comfortDist = getComfortDist(json, rnd, rseed, parentProfile, occ.bodyShape.getOccRadius());
			occ.socialDist = (Float) getOccProp(json, rnd, rseed, (String) OccProfileSim.PROP_SOCIAL_DIST.key, parentProfile, OccProfileSim.PROP_SOCIAL_DIST, Float.class, LENGTH_UNIT);
			occ.slowFactor = (Float) getOccProp(json, rnd, rseed, (String) OccProfileSim.PROP_SLOW_FACTOR.key, parentProfile, OccProfileSim.PROP_SLOW_FACTOR, Float.class, Unit.ONE);
			occ.reqAssistedBy = (boolean) getOccProp(json, rnd, rseed, (String) OccProfileSim.PROP_ASSIST.key, parentProfile, OccProfileSim.PROP_ASSIST, Boolean.class);
			occ.requiresAssistance = (boolean) getOccProp(json, rnd, rseed, (String) OccProfileSim.PROP_REQUIRES_ASSISTANCE.key, parentProfile, 
			    OccProfileSim.PROP_REQUIRES_ASSISTANCE, Boolean.class);
			occ.obeyOnewayDoors = (boolean) getOccProp(json, rnd, rseed, (String) OccProfileSim.PROP_OBEY_ONEWAY_DOORS.key, parentProfile, 
			    OccProfileSim.PROP_OBEY_ONEWAY_DOORS, Boolean.class);
			occ.movingTerrainPref = (EscalatorPreference)getOccProp(json, rnd, rseed, (String) OccProfileSim.PROP_ESCALATOR_PREF.key, parentProfile, OccProfileSim.PROP_ESCALATOR_PREF, EscalatorPreference.class);
			occ.localQueueTimeFactor = (double) getOccProp(json, rnd, rseed, 
					(String) OccProfileSim.PROP_LOCAL_QUEUE_TIME_FACTOR.key, parentProfile, OccProfileSim.PROP_LOCAL_QUEUE_TIME_FACTOR, Double.class, Unit.ONE);
            occ.localTravelTimeFactor = (double) getOccProp(json, rnd, rseed, 
            			(String) OccProfileSim.PROP_LOCAL_TRAVEL_TIME_FACTOR.key, parentProfile, OccProfileSim.PROP_LOCAL_TRAVEL_TIME_FACTOR, Double.class, Unit.ONE);
            occ.tailTimeFactor = (double) getOccProp(json, rnd, rseed, 
            			(String) OccProfileSim.PROP_TAIL_TIME_FACTOR.key, parentProfile, OccProfileSim.PROP_TAIL_TIME_FACTOR, Double.class, Unit.ONE);
            occ.currDoorFactor = (double) getOccProp(json, rnd, rseed, 
					(String) OccProfileSim.PROP_CURR_DOOR_PREF.key, parentProfile, OccProfileSim.PROP_CURR_DOOR_PREF, Double.class, Unit.ONE);
            occ.distTravelledFactor = (double) getOccProp(json, rnd, rseed, 
            		(String) OccProfileSim.PROP_CURRENT_ROOM_DIST_PENALTY.key, parentProfile, null, Double.class, LENGTH_UNIT);
            occ.boundaryLayer = (float) getOccProp(json, rnd, rseed, 
            		(String) OccProfileSim.PROP_BOUNDARY_LAYER.key, parentProfile, OccProfileSim.PROP_BOUNDARY_LAYER, Float.class, LENGTH_UNIT);
            occ.outputTimeHistory = (int) getOccProp(json, rnd, rseed, (String) OccProfileSim.PROP_PRINT_EXTRA_OUTPUT.key, parentProfile, OccProfileSim.PROP_PRINT_EXTRA_OUTPUT, Integer.class, Unit.ONE);

			final Object compRest = getOccProp(json, rnd, rseed,
				(String) OccProfileSim.PROP_RESTRICTED_COMPONENTS.key, parentProfile, OccProfileSim.PROP_RESTRICTED_COMPONENTS, null);

			// An occupant line gives a restriction id into compRestrictionsMap, while a value
			// inherited from the profile is already a CompRestrictions object.
			if (compRest instanceof Number) {
				occ.compRestrictions = compRestrictionsMap.get(((Number)compRest).intValue());
			}
			else if (compRest instanceof OccProfileSim.CompRestrictions) {
				occ.compRestrictions = (OccProfileSim.CompRestrictions)compRest;
			}

			double elevatorWaitTime = (double) getOccProp(json, rnd, rseed, (String) OccProfileSim.PROP_ELEVATOR_WAIT_TIME.key, parentProfile, OccProfileSim.PROP_ELEVATOR_WAIT_TIME, Double.class);
			occ.elevatorWaitTime = new OccProfileSim.ElevatorWaitTime(elevatorWaitTime);
			
			// Each speed function is taken from a function index on the JSON line when present,
			// otherwise from the profile.
			fundamental = safeGetFunc(functions, json.get(OccProfileSim.PROP_FUNDAMENTAL.key));
			if(fundamental == null) {
				fundamental = (IFunction1d)parentProfile.getProperty(OccProfileSim.PROP_FUNDAMENTAL);
			}
			
			stairFracUp = safeGetFunc(functions, json.get(OccProfileSim.PROP_STAIR_SPEED_UP.key));
			if(stairFracUp == null) {
				stairFracUp = (IFunction1d)parentProfile.getProperty(OccProfileSim.PROP_STAIR_SPEED_UP);
			}

			stairFundUp = safeGetFunc(functions, json.get(OccProfileSim.PROP_STAIR_FUNDAMENTAL_UP.key));
			if(stairFundUp == null) {
				// Profile fundamentals for stairs and ramps are functions of the profile; applying
				// one may give null, which is replaced by the general fundamental below.
				stairFundUp = ((OccProfileSim.IProfileFunction)(parentProfile.getProperty(OccProfileSim.PROP_STAIR_FUNDAMENTAL_UP))).apply(parentProfile);
			}
			
			stairFracDown = safeGetFunc(functions, json.get(OccProfileSim.PROP_STAIR_SPEED_DOWN.key));
			if(stairFracDown == null) {
				stairFracDown = (IFunction1d)parentProfile.getProperty(OccProfileSim.PROP_STAIR_SPEED_DOWN);
			}
			
			stairFundDown = safeGetFunc(functions, json.get(OccProfileSim.PROP_STAIR_FUNDAMENTAL_DOWN.key));
			if(stairFundDown == null) {
				stairFundDown = ((OccProfileSim.IProfileFunction)(parentProfile.getProperty(OccProfileSim.PROP_STAIR_FUNDAMENTAL_DOWN))).apply(parentProfile);
			}
			
			rampFracUp = safeGetFunc(functions, json.get(OccProfileSim.PROP_RAMP_SPEED_UP.key));
			if(rampFracUp == null) {
				rampFracUp = (IFunction1d)parentProfile.getProperty(OccProfileSim.PROP_RAMP_SPEED_UP);
			}

			rampFundUp = safeGetFunc(functions, json.get(OccProfileSim.PROP_RAMP_FUNDAMENTAL_UP.key));
			if(rampFundUp == null) {
				rampFundUp = ((OccProfileSim.IProfileFunction)(parentProfile.getProperty(OccProfileSim.PROP_RAMP_FUNDAMENTAL_UP))).apply(parentProfile);
			}
			
			rampFracDown = safeGetFunc(functions, json.get(OccProfileSim.PROP_RAMP_SPEED_DOWN.key));
			if(rampFracDown == null) {
				rampFracDown = (IFunction1d)parentProfile.getProperty(OccProfileSim.PROP_RAMP_SPEED_DOWN);
			}
			
			rampFundDown = safeGetFunc(functions, json.get(OccProfileSim.PROP_RAMP_FUNDAMENTAL_DOWN.key));
			if(rampFundDown == null) {
				rampFundDown = ((OccProfileSim.IProfileFunction)(parentProfile.getProperty(OccProfileSim.PROP_RAMP_FUNDAMENTAL_DOWN))).apply(parentProfile);
			}
			
			// An explicit orientation is three space-separated components; otherwise a
			// profile-sampled angle in radians rotates the unit x axis in the plane, drawn with
			// orientSeed.
			final String orientString = (String) json.get(OccProfileSim.PROP_INIT_ORIENT.key);
			if(orientString != null) {
				st = new StringTokenizer(orientString, " ");
				occ.orient = new Vector3d(Double.parseDouble(st.nextToken()), Double.parseDouble(st.nextToken()),
					Double.parseDouble(st.nextToken()));
			}
			else {
				final double angleRad = ((UnitDouble) parentProfile.getDistVal(OccProfileSim.PROP_INIT_ORIENT, rnd, orientSeed)).getValue(SI.RADIAN);

				Vector3d orient = new Vector3d(1, 0, 0);
				Inter.rotateTuple2D(orient, (float)angleRad, new Point3d(0,0,0)); // For random initial orientation only.

				occ.orient = orient;
			}
			
			//if no fundamental is specified for the vertical (stair) speed, then use the
			// same fundamental as all other movement.
			if(stairFundUp == null) {
				stairFundUp = fundamental;
			}
			if(stairFundDown == null) {
				stairFundDown = fundamental;
			}
			
			//if no fundamental is specified for the ramp speed, then use the
			// same fundamental as all other movement.
			if(rampFundUp == null) {
				rampFundUp = fundamental;
			}
			if(rampFundDown == null) {
				rampFundDown = fundamental;
			}
			occ.fundamental = fundamental;
			// Each SlopeSpeed is interned, so occupants with equal stair or ramp functions share
			// one instance, including the pre-seeded SFPE ones.
			occ.stairSpeed = finalizeSlopeSpeed(new SlopeSpeed(stairFracUp, stairFundUp, stairFracDown, stairFundDown));
			occ.rampSpeed = finalizeSlopeSpeed(new SlopeSpeed(rampFracUp, rampFundUp, rampFracDown, rampFundDown));
			
			// A NaN priority from the profile is replaced by an initial priority of level 0 with a
			// random tie-break drawn from priorityGen.
			if(Double.isNaN(priority)) {
                occ.priority = OccPriority.init(0, priorityGen.nextDouble());
            }
			else {
                occ.priority = priority;
            }
			
        }
        catch (ParseException e) {
        	throw new IOException(e);
        }

        return occ;
    }
    
    /**
     * A missing JSON index gives null so the caller falls back to the profile; a present one must
     * be a JSON whole number.
     */
    private IFunction1d safeGetFunc(List<IFunction1d> functions, Object index) { 
    	return index == null ? null : functions.get((int)(long)(Long)index);
    }
    
    private SlopeSpeed finalizeSlopeSpeed(SlopeSpeed speed) {
    	return finalizePoolItem(d_slopeSpeedPool, speed);
    }
    
    private Color3b finalizeColor(Color3b color) {
    	return finalizePoolItem(d_colorPool, color);
    }
    
    /**
     * putIfAbsent returns the stored instance when an equal one exists, so the first item of each
     * value is kept and returned to every later caller.
     */
    private <T> T finalizePoolItem(Map<T,T> pool, T item) {
    	
    	final T eitem = pool.putIfAbsent(item, item);
    	return eitem != null ? eitem : item;
    }

    /**
     * Scales a 0..1 component to a byte by truncation: "0.5" gives 127, and "1.0" gives 255, which
     * as a signed byte is -1.
     */
    private static byte parseColorComp(String val) {
    	
        float fval = Float.parseFloat(val);
        return (byte)(fval*255.0f);
    }

    /**
     * Reads "<id>: x y z"; the vertex's index is its position in pList.
     */
    public Point3d parseVert(String line) {

        String[] tokens = getTokens(line, true);
        return new Point3d(Double.parseDouble(tokens[0]), Double.parseDouble(tokens[1]), Double.parseDouble(tokens[2]));
    }

	/**
	 * Reads "<id>: node terrain v1 v2 v3", with vertex indexes into pList and terrain "open",
	 * "stair" or "ramp" in any case; any other word leaves the terrain null. A triangle the
	 * builder rejects is reported, gets no file-order number and makes the method return false.
	 */
	public boolean parseMeshTri(MeshBuilder mb, String line) {

		final String[] tokens = getTokens(line, true);
        
        final String strNode = tokens[0];
        final String type = tokens[1];

		Tri.Terrain terrain = null;

		if (type.equalsIgnoreCase("open")) {
			terrain = Tri.Terrain.OPEN;
		}
		else if (type.equalsIgnoreCase("stair")) {
			terrain = Tri.Terrain.STAIR;
		}
		else if (type.equalsIgnoreCase("ramp")) {
			terrain = Tri.Terrain.RAMP;
		}
            
        final int iv1 = Integer.parseInt(tokens[2]);
        final int iv2 = Integer.parseInt(tokens[3]);
        final int iv3 = Integer.parseInt(tokens[4]);

        int nodeIx = Integer.parseInt(strNode);
	    ANode node = d_kb.getNodes().get(nodeIx);

        MeshBuilder.MTri mtri = mb.addTri(node, terrain, iv1, iv2, iv3);
        if (mtri == null) {
        	System.err.printf("[SimpleParser.parseMeshTri()] unable to add triangle %s%n", d_triFileOrder.size());
        	return false;
        }

		// Numbering by map size means only accepted triangles are counted, so blockage triangle
		// numbers refer to this count.
		d_triFileOrder.put(d_triFileOrder.size(), mtri);
		return true;
    }

	/**
	 * Consumes exactly three tokens as x, y, z; camera parsing relies on this fixed width.
	 */
	private Point3d parsePoint3d(TokenIterator tokens) throws IOException {
		return new Point3d(tokens.nextDouble(), tokens.nextDouble(), tokens.nextDouble());
	}

	private Vector3d parseVector3d(TokenIterator tokens) throws IOException {
		return new Vector3d(tokens.nextDouble(), tokens.nextDouble(), tokens.nextDouble());
	}

	private Point2d parsePoint2d(TokenIterator tokens) throws IOException {
		return new Point2d(tokens.nextDouble(), tokens.nextDouble());
	}

	private Vector2d parseVector2d(TokenIterator tokens) throws IOException {
		return new Vector2d(tokens.nextDouble(), tokens.nextDouble());
	}

	private double[] parseDoubles(TokenIterator tokens, int count) throws IOException {

		double[] result = new double[count];
		for (int m = 0; m < count; m++) {
			result[m] = tokens.nextDouble();
		}

		return result;
	}
	
	/**
	 * Splits on parentheses, spaces and commas, so "(1, 2, 3)" gives the point (1, 2, 3).
	 */
	private static Point3d parsePoint3d(String str) {
		return parsePoint3d(str, "() ,");
	}

	private static Point3d parsePoint3d(String str, String delimiters) {
		List<String> tokens = CSVLineParser.parse(str, delimiters, "");
		return new Point3d(Double.parseDouble(tokens.get(0)), Double.parseDouble(tokens.get(1)),
			Double.parseDouble(tokens.get(2)));
	}
	
	private static Vector3d parseVector3d(String str, String delimiters) {
		List<String> tokens = CSVLineParser.parse(str, delimiters, "");
		return new Vector3d(Double.parseDouble(tokens.get(0)), Double.parseDouble(tokens.get(1)),
			Double.parseDouble(tokens.get(2)));
	}
	
	/**
	 * Always throws; it is declared void so callers can use it as a statement.
	 */
	private static void throwexc(String format, Object...args) throws IOException {
		
		throw new IOException(String.format(format, args));
	} 
	
	/**
	 * "nearest" or "any" (any case) give null; otherwise a list such as "(3, 5)" gives nodes 3 and
	 * 5 in an unmodifiable collection.
	 */
	private Collection<ANode> parseNodeList(String str) {
		
		if (str.equalsIgnoreCase("nearest") || str.equalsIgnoreCase("any")) {
			return null;
		}
		
		List<String> tokens = CSVLineParser.parse(str, "() ,", "");
		Collection<ANode> allowedExits = new ArrayDeque<>();
		
		for(String node : tokens) {
			
			final int ixGoal = Integer.parseInt(node);
			ANode exit = d_kb.getNodes().get(ixGoal);
			allowedExits.add(exit);
		}
		
		return Collections.unmodifiableCollection(allowedExits);
		
	}
	
	/**
	 * Two decimals per coordinate, used in error messages such as the off-mesh GOTO POINT one.
	 */
	private static String format(Point3d p) {

		return String.format("(%.2f, %.2f, %.2f)", p.x, p.y, p.z);
	}

	/**
	 * Goal parsing context: the profile lookup lists plus teams, counters, tags, groups and
	 * templates. changeBehaviorIdMap starts empty, gains one entry per CHANGE_BEHAVIOR goal and is
	 * read by finalizeBehavior.
	 */
	private static class ParseGoalInfo extends ParseProfileInfo {

		public final List<AssistedEvacTeam> teams;
		public final List<Counter> counters;
		public final TagGenerator tags;
		public final List<OccGroup> groups;
		public final List<OccGroupType> groupTypes;
		public final Map<ChangeBehaviorGoal, Integer> changeBehaviorIdMap;

		public ParseGoalInfo(ParseProfileInfo ppi, List<AssistedEvacTeam> teams, List<Counter> counters, 
				             TagGenerator tags, List<OccGroup> groups, List<OccGroupType> groupTypes) {
			
		    super(ppi.functions, ppi.distributions, ppi.occShapes, ppi.aeTeamNameMap, ppi.compRestrictionsMap);
			this.counters = counters;
			this.teams = teams;
			this.tags = tags;
			this.groups = groups;
			this.groupTypes = groupTypes;
			changeBehaviorIdMap = new HashMap<>();
		}
	}

    /**
     * Name-to-tag registry in insertion order, seeded with the KB's predefined tags; getTag
     * creates an unknown name on first use as a non-predefined tag whose description is its name.
     */
    private static class TagGenerator {

	    public final Map<String, Tag> tags;
	
	    public TagGenerator(KB kb) {
		    this.tags = new LinkedHashMap<>();
		
		    // Add pre-defined tags.
		    for (PredefTag ptag : PredefTag.values()) {
		    	Tag tag = kb.getPredefTag(ptag);
		    	add(tag);
		    }
	    }

	    public void add(Tag tag) { tags.put(tag.name, tag); }

	    private static final Function<String, Tag> s_newTag = name -> new Tag(name, name, false);
	
	    public Tag getTag(String name) {
		    return tags.computeIfAbsent(name, s_newTag);
	    }
	
	    /**
	     * Only tags that are not predefined are handed to the KB, since the predefined ones came
	     * from it.
	     */
	    public void finish(KB kb) {
		    kb.addTags(theUtil.filter(tags.values(), t -> !t.predefined));
	    }
    }

	/**
	 * Turns a tag list such as "(exitA, lobby)" into its Tag objects, creating unknown names
	 * through the generator. Parentheses are removed first and repeated names collapse in the
	 * ordered set. When predefAllowed is false, naming a predefined tag throws an IOException.
	 */
	private static Set<Tag> getTags(String tagStr, TagGenerator tagGen, boolean predefAllowed) throws IOException {

		// Remove surrounding parenthesis if present.
		if (tagStr.startsWith("(") && tagStr.endsWith(")")) {
			tagStr = tagStr.substring(1, tagStr.length() - 1);
		}

		TokenIterator tagToks = new TokenIterator(CSVLineParser.parse(new ArrayList<>(), tagStr, " ,", "\"\"()", null, '\\', 0));
		Set<Tag> tags = new LinkedHashSet<>();

		while (tagToks.hasMore()) {

			final String stag = tagToks.next();
			final Tag tag = tagGen.getTag(stag);
			if (tag.predefined && !predefAllowed) {
				throwexc("May not used pre-defined tag: %s", tag.name);
			}
			tags.add(tag);
		}

		return tags;
	}

	/**
	 * Turns one script step into a goal object. The first token picks the goal kind
	 * case-insensitively, and the rest are read by position. currGoals holds the goals already
	 * parsed for the same behavior, which DETACH_ASSISTANTS searches. An unknown kind throws an
	 * IOException.
	 */
	private IGoal parseGoal(String goalStr, ParseGoalInfo pgi, List<IGoal> currGoals, List<OccProfileSim> profiles, List<IDistributedVal<?>> distributions) throws IOException {
		
		final TokenIterator toks = new TokenIterator(
				 CSVLineParser.parse(new ArrayList<>(), goalStr, " ,", "()\"\"", null, '\\', 3));
		final JSONParser jsonParser = new JSONParser();

		String tok = toks.next();
		switch (tok.toUpperCase()) {

			case "GOTO": {

				tok = toks.next();
				
				switch (tok.toUpperCase()) {
				
					case "POINT": {
						// The point is one token split by parsePoint3d, followed by an arrival
						// radius; a point not on any mesh triangle is rejected.
						final Point3d pt = parsePoint3d(toks.next());
						final double r = toks.nextDouble();
						final Tri tri = d_kb.getMesh().getTri(pt);
						
						if(tri == null) {
							throwexc(Intl.intl("GOTO POINT, %s, is not located on navigation mesh."), format(pt));
						}
						
						return new PointGoal(new ITpSource.ConstTpSource(new TriPoint(tri, pt)), r);
					}
 
					case "OCCUPANT": {
						final int occId = toks.nextInt();
						final double r = toks.nextDouble();
						// The target follows the occupant with that id as it moves.
						return new PointGoal(new ITpSource.AgentTpSource(d_kb, occId), r);
					}
					
					case "EXIT": {
						final Collection<ANode> nodes = parseNodeList(toks);
						return new ExitGoal(nodes);
					}
					case "ROOM": {
						final Collection<ANode> rooms = parseNodeList(toks);
						return new RoomGoal(rooms);
					}
					case "ELEVATOR": {
						// curr() looks without consuming, so when "ANY" is not given the loop
						// below reads every remaining token as an elevator index.
						final boolean anyElev = toks.curr().equalsIgnoreCase("ANY");
						List<IElevator> elevs;

						if (anyElev) {
							elevs = d_kb.getElevatorModel().getElevators();
						}
						else {
							elevs = new ArrayList<>();

							while (toks.hasMore()) {
								int index = toks.nextInt();
								IElevator elevator = d_kb.getElevatorModel().getElevator(index);
								elevs.add(elevator);
							}

							elevs = Collections.unmodifiableList(elevs);
						}

						ElevatorGoal eg = new ElevatorGoal(d_kb, anyElev, elevs);
						return eg;
					}
					case "SUBUNIT": {
						final int suIndex = Integer.parseInt(toks.next());
						final QSubUnit su = d_kb.getSubUnits().get(suIndex);
						final SubUnitGoal sg = new SubUnitGoal(su);
						return sg;
					}
					default:
						// A GOTO followed directly by a node list, such as "GOTO (3, 5)", is
						// treated as an exit goal over those nodes.
						final Collection<ANode> nodes = parseNodeList(tok);
						return new ExitGoal(nodes);
                }
			}
			
			case "WAIT": {
				
			    // Example: "WAIT 10" and "WAIT X 10" both wait 10 seconds, because one leading
			    // token is skipped whenever two or more remain; "WAIT CURVE 4" uses distribution
			    // 4; after "POINT" two tokens are skipped first.
			    tok = toks.curr();
			    if(tok.equalsIgnoreCase("POINT")) {
			        toks.next();
			        toks.next();
			    }
			    
			    if(tok.equalsIgnoreCase("CURVE")) {
			        toks.next();
			        return new WaitGoal((IDistributedVal<UnitDouble>)pgi.distributions.get(toks.nextInt()));
			    }
			    else {
			        
			        if(toks.getRemaining() >= 2) {
		                toks.next();
		            }
		            
		            final double t = toks.nextDouble();
		            return new WaitGoal(t);
			    }
			}
			
			case "WAIT_UNTIL": {
			    
			    tok = toks.curr();
			    
			    // SIMPLE takes one curve index, CYCLE a first-wait and an interval index, and LIST
			    // any number of indexes.
			    if(tok.equalsIgnoreCase("IWaitUntilSrc.SIMPLE")) {
			        toks.next();
			        ICurve waitCurve = (ICurve)pgi.distributions.get(toks.nextInt());
			        return new WaitUntilGoal(new IWaitUntilSrc.SimpleWaitUntilSrc(waitCurve));
			    }
			    else if(tok.equalsIgnoreCase("IWaitUntilSrc.CYCLE")) {
			        toks.next();
			        ICurve firstWait = (ICurve)pgi.distributions.get(toks.nextInt());
			        ICurve interval = (ICurve)pgi.distributions.get(toks.nextInt());
			        
			        return new WaitUntilGoal(new IWaitUntilSrc.CycledWaitUntilSrc(firstWait, interval));
			    }
			    else if(tok.equalsIgnoreCase("IWaitUntilSrc.LIST")) {
			        
			        List<ICurve> curves = new ArrayList<>();
			        
			        //TODO: figure out if the extra "next" is necessary for other wait_until cases as well 
			        // (there isn't one there currently).
                    String next = toks.next();
                    // The first call consumed the LIST keyword, so this reads the first curve
                    // index; e.g. "WAIT_UNTIL IWaitUntilSrc.LIST 2 5" gives curves 2 and 5.
                    next = toks.next();
                    Integer nextInt = Integer.parseInt(next);
			        while(nextInt != null || toks.hasMore()) {
			        	int ixCurve = nextInt != null ? nextInt : toks.nextInt();
				        nextInt = null;
			            ICurve curve = (ICurve)pgi.distributions.get(ixCurve);
			            curves.add(curve);
			        }
			        
			        return new WaitUntilGoal(new IWaitUntilSrc.ListedWaitUntilSrc(curves));
			    }
			    // Unrecognized source: fall through and treat as a wait interval.
			}
			case "WAIT_INTERVAL": {
			    
				final double t = toks.nextDouble();
				return new WaitIntervalGoal(t);
			}
			
			case "WAIT_TIME": {
				final double t = toks.nextDouble();
				return new WaitTime(t);
			}

			case "WAIT_UNTIL_INSIDE": {
				final Collection<ANode> rooms = new ArrayList<>();
				while(toks.hasMore()) {
					final int ixNode = toks.nextInt();
					final ANode room = d_kb.getNodes().get(ixNode);
					rooms.add(room);
				}
				return new WaitUntilInsideGoal(rooms);
			}
			
			case "TAG": {
				final String tagStr = toks.next();
				final Set<Tag> tags = getTags(tagStr, pgi.tags, true);
				return new ChangeTagGoal(ChangeTagGoal.Op.TAG, tags);
			}
			
			case "UNTAG": {
				final String tagStr = toks.next();
				final Set<Tag> tags = getTags(tagStr, pgi.tags, true);
				return new ChangeTagGoal(ChangeTagGoal.Op.UNTAG, tags);
			}
			
			case "WAIT_UNTIL_ALL_TAGGED": {
				final String tagStr = toks.next();
				final Set<Tag> tags = getTags(tagStr, pgi.tags, true);
				// An empty tag list would have nothing to wait for, so it is rejected.
				if (tags.isEmpty()) {
					throw new IOException("No tags specified");
				}
				Predicate<Tag> tagFilter = Filters.accept(tags);
				return new WaitUntilTaggedGoal(Predicates.alwaysTrue(), Predicates.alwaysTrue(), tagFilter);
			}
			
			case "WAIT_COUNTER": {
				final Counter counter = pgi.counters.get(toks.nextInt());
				final String op = toks.next();
				final double rval = toks.nextDouble();
				
				final ComparePredicate.Type type;
				
				// Example: "WAIT_COUNTER 0 >= 3" waits until counter 0 is at least 3.
				switch(op) {
				
					case "<":  type = ComparePredicate.Type.LESS;     break;
					case "<=": type = ComparePredicate.Type.LEQUAL;   break;
				    case ">":  type = ComparePredicate.Type.GREATER;  break;
				    case ">=": type = ComparePredicate.Type.GEQUAL;   break;
				    case "==": type = ComparePredicate.Type.EQUAL;    break;
				    default:
				    	throw new IOException(String.format("Unknown counter condition: %s", op));
				}
				
				// BigDecimal.valueOf uses the double's shortest decimal text, so 0.1 becomes
				// exactly 0.1 rather than its binary expansion.
				final ComparePredicate<BigDecimal, BigDecimal> condition = new ComparePredicate<>(type, BigDecimal.valueOf(rval));
				return new WaitForCounterGoal(counter, condition);
			}
			
			case "CHANGE_COUNTER": {
				final Counter counter = pgi.counters.get(toks.nextInt());
				final String op = toks.next();
				final double rval = toks.nextDouble();
				final BigDecimalOp.Type type;
				
				// Each operation has a symbol and word forms, matched case-insensitively; e.g.
				// "CHANGE_COUNTER 1 add 2" adds 2 to counter 1.
				switch(op.toLowerCase()) {
				
					case "+": case "add":      type = BigDecimalOp.Type.ADD;       break;
					case "-": case "sub": case "subtract":
						                       type = BigDecimalOp.Type.SUBTRACT;  break;
				    case "*": case "mul": case "multiply": 
				    	                       type = BigDecimalOp.Type.MULTIPLY;  break;
				    case "/": case "div": case "divide": 
				    	                       type = BigDecimalOp.Type.DIVIDE;    break;
				    default:
						throw new IOException(String.format("Unknown counter op: %s", op));
				}
				
				return new ChangeCounterGoal(counter, new BigDecimalOp(type, BigDecimal.valueOf(rval)));
			}
			
			case "SET_PROP": {
			    
			    final String name = toks.next();
			    final String sval = toks.next();
			    // The property name must be a key of the profile property map, and only properties
			    // of the occupant-property kind may be changed by a goal.
			    final IPropertySet.Prop<?> prop = OccProfileSim.PROP_TYPES_MAP.get(name);
			    
			    if(prop == null) {
			        throw new IOException(String.format("Unknown profile property: %s", name));
			    }
			    
			    if(!(prop instanceof OccProfileSim.IOccProp)) {
			        throwexc("Profile property cannot be changed: %s", name);
			    }
			    
                try {
                    // The value token is a JSON object whose "val" member is converted the same
                    // way as a profile value, e.g. {"val": 1.5}.
                    final JSONObject jobj = (JSONObject)jsonParser.parse(sval);
                    final Object jsonVal = jobj.get("val");
                    final Object val = parseProfileProp(prop, jsonVal, pgi);
                    return new SetOccPropGoal<>((OccProfileSim.IOccProp)prop, val);
                }
                catch (ParseException e) {
                    throw new IOException(e);
                }
			}
			
			case "DETACH_ASSISTANTS": {
			    // Searches the goals parsed so far from the last backwards for the most recent
			    // GET_ASSISTANCE and detaches only its teams; when there is none, every assistant
			    // is detached.
			    final Collection<AssistedEvacTeam> prevTeams = 
			    		(Collection<AssistedEvacTeam>)Util.reverseStream(currGoals)
			    		.filter(g -> g instanceof WaitForAssistanceGoal)
			    		.map(g -> ((WaitForAssistanceGoal)g).teams)
			    		.findFirst().orElse(Collections.emptySet());
			    if(prevTeams.isEmpty()) {
			        return DetachGoal.DETACH_ALL;
			    }
			    return new DetachGoal(prevTeams);
			}
			
			case "ASSIST": {
			    final int teamId = toks.nextInt();
			    final AssistedEvacTeam team = pgi.teams.get(teamId);
			    return new AssistOccupantsGoal(team);
			}
			
			case "GET_ASSISTANCE": {
			    final List<AssistedEvacTeam> teams = new ArrayList<>();
			    while(toks.hasMore()) {
			        // Each remaining token is a team index into the list parsed from
			        // [assisted-evac-teams].
			        teams.add(pgi.teams.get(toks.nextInt()));
			    }
			    return new WaitForAssistanceGoal(theUtil.toArray(teams, AssistedEvacTeam.class));
			}
			
			case "FILL_ROOM": {
			    return FillRoomGoal.ALWAYS;
			}

			case "FILL_ROOM_IF_NECESSARY": {
			    return FillRoomGoal.ONLY_IF_NECESSARY;
			}

			case "JOIN_GROUP": {
			    final int groupId = toks.nextInt();
			    final OccGroup group = pgi.groups.get(groupId);
			    return new JoinOccGroupGoal(group);
			}

			case "JOIN_GROUP_TYPE": {
			    final int groupTypeId = toks.nextInt();
			    OccGroupType groupType = pgi.groupTypes.get(groupTypeId);
			    return new JoinOccGroupGoal(groupType);
			}

            case "CHANGE_BEHAVIOR": {

				final int urnId = toks.nextInt();
				ChangeBehaviorGoal changeBehaviorGoal = new ChangeBehaviorGoal();
				// The urn is resolved later in finalizeBehavior, because it may name behaviors not
				// yet parsed.
				pgi.changeBehaviorIdMap.put(changeBehaviorGoal, urnId);
				return changeBehaviorGoal;
			}

			case "CHANGE_PROFILE": {
				final int urnId = toks.nextInt();
				ChangeProfileGoal changeProfileGoal = new ChangeProfileGoal(ChangeProfileGoal.UI_PROP_FILTER);
				// Profiles are all parsed before behaviors, so the profile urn can be resolved at
				// once.
				changeProfileGoal.init(toObjectUrn((IUrn<Integer>)distributions.get(urnId), profiles));
				return changeProfileGoal;
			}
			default: 
			    throw new IOException(String.format("Unknown goal: %s", tok));
		}
	}
	    
	/**
	 * Reads node indexes from the rest of the tokens, e.g. "EXIT 2 7" gives nodes 2 and 7;
	 * "nearest" or "any" as the first token gives null.
	 */
	private Collection<ANode> parseNodeList(TokenIterator toks) {
		String next = toks.next();
		if (next.equalsIgnoreCase("nearest") || next.equalsIgnoreCase("any")) return null;

		// The first token has already been read to test for the keywords, so it is parsed here and
		// used as the first index before the loop reads the rest.
		Integer nextInt = Integer.parseInt(next);
		Collection<ANode> nodes = new ArrayList<>();

		while(nextInt != null || toks.hasMore()) {
			final int ixNode = nextInt != null ? nextInt : toks.nextInt();
			nextInt = null;
			final ANode node = d_kb.getNodes().get(ixNode);
			nodes.add(node);
		}

		return nodes;
	}

	/**
	 * Reads a behavior JSON with "name", "script" and "color", splits the script on ';' and parses
	 * each step in order, so a goal can see the steps before it. The first token is expected to
	 * hold the whole JSON text. Any failure, including an unknown goal, is wrapped in an
	 * IOException.
	 */
	public BehaviorSim parseBehavior(String line, ParseGoalInfo pgi, List<OccProfileSim> profiles, List<IDistributedVal<?>> distributions) throws IOException {
		try {
		    final String[] tokens = getTokens(line, "", true, true, true);
		    
		    JSONParser jsonp = new JSONParser();
		    JSONObject json = (JSONObject) jsonp.parse(tokens[0]);
		    String name = (String)json.get("name");
		    String script = (String)json.get("script");
		    final Color color = parseJSONColor(json.get("color"));
		    
			final String[] scriptTokens = getTokens(script, ";", false, true, true);
			ArrayList<IGoal> goals = new ArrayList<>();

			for(String strGoal : scriptTokens) {
				goals.add(parseGoal(strGoal, pgi, goals, profiles, distributions));
			}
			
			goals.trimToSize();

			return new BehaviorSim(name, color, Collections.unmodifiableList(goals));
		}
		catch (Exception e) {
			throw new IOException(e);
		}
	}

	/**
	 * Reads "<id>:<json>" with "name", "desc" and "predefined"; JSON syntax errors become
	 * IOExceptions.
	 */
	public Tag parseTag(String line) throws IOException {

		int colix = line.indexOf(':');
		line = line.substring(colix + 1);

		JSONParser parser = new JSONParser();

		try {
			JSONObject json = (JSONObject) parser.parse(line);
			Tag tag = new Tag(
					(String) json.get("name"),
					(String) json.get("desc"),
					(Boolean) json.get("predefined"));
			
			return tag;

		}
		catch (ParseException e) {
			throw new IOException(e);
		}
	}
	
	/**
	 * Lookup lists that profile and occupant values point into by integer index.
	 */
	private static class ParseProfileInfo {

		public final List<IFunction1d> functions;
		public final List<IDistributedVal<?>> distributions;
		public final List<OccProfileSim.IShapeGen> occShapes;
		public final HashMap<Integer, String> aeTeamNameMap;
		public final Map<Integer, OccProfileSim.CompRestrictions> compRestrictionsMap;

		public ParseProfileInfo(List<IFunction1d> functions, List<IDistributedVal<?>> distributions,
		                        List<OccProfileSim.IShapeGen> occShapes, HashMap<Integer, String> aeTeamNameMap,
								Map<Integer, OccProfileSim.CompRestrictions> compRestrictionsMap
		) {

			this.functions = functions;
			this.distributions = distributions;
			this.occShapes = occShapes;
			this.aeTeamNameMap = aeTeamNameMap;
			this.compRestrictionsMap = compRestrictionsMap;
		}
	}
   
    /**
     * Goes through every known profile property, reads its key from the JSON and converts the
     * value with parseProfileProp; keys the JSON lacks leave the new profile's own values, and
     * keys that match no property are ignored.
     */
    public OccProfileSim parseProfile(String line, ParseProfileInfo ppi) throws IOException {
        
        final int colix = line.indexOf(':');

        final JSONParser parser = new JSONParser();
        
        try {
            final Object obj = parser.parse(line.substring(colix + 1));
            final JSONObject json = (JSONObject) obj;
            final OccProfileSim occProfile = new OccProfileSim();
            
            final Map<Object, IPropertySet.Prop<?>> allProps = OccProfileSim.PROP_TYPES_MAP;
            for(Map.Entry<Object, IPropertySet.Prop<?>> e : allProps.entrySet()) {
                final Object prop = json.get(e.getKey());
                if(prop == null) {
                    continue;
                }
                
	            final Object val = parseProfileProp(e.getValue(), prop, ppi);
                
                occProfile.setProperty((Object) e.getValue(), val);
            }
            
            return occProfile;
        } 
        catch (ParseException e) {
            throw new IOException(e);
        }
    }

	/**
	 * Accepts "(r, g, b)" text or a three-entry array of decimals; a missing value gives null.
	 */
	private static Point3f parseJSONColorP3f(Object jsonVal) {

		if(jsonVal instanceof String) {
			final StringTokenizer st = new StringTokenizer((String) jsonVal, "(), ");
			return new Point3f(Float.parseFloat(st.nextToken()), Float.parseFloat(st.nextToken()),
			                   Float.parseFloat(st.nextToken()));
		}
		else if(jsonVal instanceof JSONArray) {
			final JSONArray color = (JSONArray)jsonVal;
			final Double r = (Double)color.get(0);
			final Double g = (Double)color.get(1);
			final Double b = (Double)color.get(2);
			return new Point3f(r.floatValue(), g.floatValue(), b.floatValue());
		}
		else {
			assert(jsonVal == null);
			return null;
		}
	}

	/**
	 * Accepts four space-separated numbers or a four-entry array of decimals as red, green, blue
	 * and alpha. java.awt.Color's float constructor requires each in 0..1 and throws otherwise. A
	 * missing value gives null.
	 */
	private Color parseJSONColor(Object jsonVal) {
		if(jsonVal == null) {
			return null;
		}
		else if(jsonVal instanceof String) {
			final StringTokenizer st = new StringTokenizer((String) jsonVal, " ");
			return new Color(Float.parseFloat(st.nextToken()), Float.parseFloat(st.nextToken()),
			                 Float.parseFloat(st.nextToken()), Float.parseFloat(st.nextToken()));
		}
		else if(jsonVal instanceof JSONArray) {
            final JSONArray color = (JSONArray)jsonVal;
			final Double r = (Double)color.get(0);
			final Double g = (Double)color.get(1);
			final Double b = (Double)color.get(2);
			final Double a = (Double)color.get(3);
			return new Color(r.floatValue(), g.floatValue(), b.floatValue(), a.floatValue());
		}
		else {
			assert(false);
			return null;
		}
	}

	/**
	 * Converts one profile JSON value by checking cases in order. Color comes first. Then the
	 * literal "null" for nullable properties. Strings, decimals and booleans pass through
	 * unchanged. Whole numbers are then read as indexes into functions, distributions, shapes or
	 * restrictions, depending on the property kind. Example: "shape": 2 gives the third occupant
	 * shape. Anything unmatched returns the property's default.
	 */
	private Object parseProfileProp(IPropertySet.Prop<?> prop, Object jsonVal, ParseProfileInfo ppi) {
		if (prop == OccProfileSim.PROP_COLOR) {
			return parseJSONColorP3f(jsonVal);
		}
		else if (jsonVal instanceof String && prop instanceof OccProfileSim.NullableProp && "null".equals(jsonVal)) {
			return ((OccProfileSim.NullableProp)prop).nullValue;
		}
		else if(jsonVal instanceof String) {
			return jsonVal;
		}
		else if(jsonVal instanceof Double) {
			return jsonVal;
		}
		else if(jsonVal instanceof Boolean) {
			return jsonVal;
		}
		else if(prop instanceof IFunction1d || prop instanceof OccProfileSim.Function1dProp) {
			final Long propL = (Long) jsonVal;
			return ppi.functions.get((int) (long) propL);
		}
		else if(prop instanceof OccProfileSim.ProfileFunctionProp) {
			final Long propL = (Long) jsonVal;
			return new OccProfileSim.ConstProfileFunction(ppi.functions.get((int) (long) propL));
		}
		else if((prop instanceof OccProfileSim.Prop) && (
				((OccProfileSim.Prop<?>)prop).isAssignableFrom(ICurve.class) ||
				((OccProfileSim.Prop<?>)prop).isAssignableFrom(IUrn.class))) {
			final Long propL = (Long) jsonVal;
			return ppi.distributions.get((int) (long) propL);
		}
		else if(prop instanceof OccProfileSim.UnitDoubleOccProp) {
			final Double propD = (Double)jsonVal;
			return new UnitDouble(propD, ((OccProfileSim.UnitDoubleOccProp)prop).defaultUnit);
		}
		else if((prop instanceof OccProfileSim.Prop) && 
				((OccProfileSim.Prop<?>)prop).isAssignableFrom(OccProfileSim.IShapeGen.class)) {

			if (jsonVal != null) {
				final Long propL = (Long) jsonVal;
				return ppi.occShapes.get((int) (long) propL);
			}
		}
		
		else if (((Object) prop).equals(OccProfileSim.PROP_SPACING)) {
			try {
				// The spacing JSON object is turned back into text and parsed by
				// parseSpacingCurve; a failure is printed and falls through to the default.
				OccProfileSim.Spacing spacing = SimpleParser.parseSpacingCurve(jsonVal.toString());
				return spacing;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		else if (((Object) prop).equals(OccProfileSim.PROP_RESTRICTED_COMPONENTS)) {
			return ppi.compRestrictionsMap.get((int) (long) (Long) jsonVal);
		}

		return prop.defVal;
	}

	/**
	 * Expects {"type": <SpacingType constant name>, "val": <curve JSON>} and builds the curve with
	 * parseCurve without a header; a JSON syntax error gives null.
	 */
	private static OccProfileSim.Spacing parseSpacingCurve(String line) throws IOException {
		final JSONParser parser = new JSONParser();

		try {
			final Object obj = parser.parse(line);
			final JSONObject json = (JSONObject) obj;

			final OccProfileSim.SpacingType spacingType = OccProfileSim.SpacingType.valueOf((String)json.get("type"));
			final String curveString = json.get("val").toString();
			final ICurve curve = parseCurve(curveString, false);

			return new OccProfileSim.Spacing(spacingType, curve);
		}
		catch (ParseException e) {
			e.printStackTrace();
		}

		return null;
	}
	    
    /**
     * Extracts the "urn" array and its "type" from the JSON after the optional header and hands
     * them on; a JSON syntax error gives null.
     */
    private static IUrn<?> parseOrderedUrn(String line, boolean hasHeader) throws IOException {

	    final int colix = hasHeader ? line.indexOf(':') : -1;
    
        final JSONParser parser = new JSONParser();
        try {

            final Object obj = parser.parse(line.substring(colix + 1));
            final JSONObject json = (JSONObject) obj; 
            final JSONArray array = (JSONArray) json.get("urn");
	        final String type = (String) json.get("type");

	        return parseOrderedUrn(array, type);
        } 
        catch (ParseException e) {
	        e.printStackTrace();
        }
    
        return null;
    }

	/**
	 * Each array entry is a one-key object mapping a value to its weight, and "type" picks how
	 * keys are read: int, bool, ud or string. Example: type "int" with [{"0":0.25},{"3":0.75}]
	 * gives weights {0: 0.25, 3: 0.75}. Insertion order is kept, a repeated key keeps the last
	 * weight, and an empty array gives null.
	 */
	private static IUrn<?> parseOrderedUrn(JSONArray jsonArray, String type) {
        
        if(jsonArray.size() == 0) {
            return null;
        }

        BiConsumer<JSONArray, Map<String, Double>> fillMap = (array, map) -> {
        	for(int i = 0; i < array.size(); i++) {
        		JSONObject obj = (JSONObject)array.get(i);
        		assert(obj.keySet().size() == 1);
        		String key = (String)obj.keySet().iterator().next();
        		Double val = (Double)obj.get(key);
        		map.put(key, val);
        	}
        };
	    
	    BiConsumer<JSONArray, Map<Integer, Double>> fillIntMap = (array, map) -> {
		    for(int i = 0; i < array.size(); i++) {
			    JSONObject obj = (JSONObject) array.get(i);
			    assert(obj.keySet().size() == 1);
			    String key = (String) obj.keySet().iterator().next();
			    Integer ikey = Integer.parseInt(key);
			    Double val = (Double) obj.get(key);
			    map.put(ikey, val);
		    }
        };

	    BiConsumer<JSONArray, Map<Boolean, Double>> fillBoolMap = (array, map) -> {
		    for(int i = 0; i < array.size(); i++) {
			    JSONObject obj = (JSONObject) array.get(i);
			    assert(obj.keySet().size() == 1);
			    String key = (String) obj.keySet().iterator().next();
			    Boolean bkey = Boolean.parseBoolean(key);
			    Double val = (Double) obj.get(key);
			    map.put(bkey, val);
		    }
	    };

	    BiConsumer<JSONArray, Map<UnitDouble, Double>> fillUdMap = (array, map) -> {
		    for(int i = 0; i < array.size(); i++) {
			    JSONObject obj = (JSONObject) array.get(i);
			    assert(obj.keySet().size() == 1);
			    String key = (String) obj.keySet().iterator().next();
			    try {
				    // A key that is not a valid unit value is printed and its entry skipped.
				    UnitDouble udkey = Global.parseUnitDouble(key);
				    Double val = (Double) obj.get(key);
				    map.put(udkey, val);
			    } catch (java.text.ParseException e) {
				    e.printStackTrace();
			    }
		    }
	    };
	 
	    Map<?, Double> map = null;
	
	    if (type.equals("int")) {
		    Map<Integer, Double> intMap = new LinkedHashMap<>();
		    fillIntMap.accept(jsonArray, intMap);
		    map = intMap;
	    }
	    else if (type.equals("bool")) {
		    Map<Boolean, Double> boolMap = new LinkedHashMap<>();
		    fillBoolMap.accept(jsonArray, boolMap);
		    map = boolMap;
	    }
	    else if (type.equals("ud")) {
		    Map<UnitDouble, Double> udMap = new LinkedHashMap<>();
		    fillUdMap.accept(jsonArray, udMap);
		    map = udMap;
	    }
	    else if (type.equals("string")) {
		    Map<String, Double> strMap = new LinkedHashMap<>();
		    fillMap.accept(jsonArray, strMap);
		    map = strMap;
	    }
	    else {
	    	assert(false);
	    }

		return UrnUtil.newUrn(map);
	}
    
    /**
     * "0" gives true, while "-1" and non-numeric text give false.
     */
    private static boolean isNonNegativeInteger(String str) {
        try {
            int i = Integer.parseInt(str);
            return 0 <= i;
        }
        catch(NumberFormatException e) {
            return false;
        }
    }
        
	/**
	 * Reads "<id>: node openTime closeDelay sizeFactor maxDensity" and adds an elevator whose
	 * index is the number of elevators already added. Without a paired JSON line the name is
	 * empty, the deck is single, the call distance comes from the KB parameters and the elevator
	 * starts at its discharge node. With one, all four JSON keys are required.
	 */
	public void parseElevatorDischarge(String line, String elevatorLine) throws IOException {
		String[] tokens = getTokens(line, true);

		int dischargeNodeId = Integer.parseInt(tokens[0]);
		ANode dischargeNode = d_kb.getNodes().get(dischargeNodeId);
		double openTime = Double.parseDouble(tokens[1]);
		double closeDelay = Double.parseDouble(tokens[2]);
		double szFactor = Double.parseDouble(tokens[3]);
		double maxDensity = Double.parseDouble(tokens[4]);

		String name = "";
		boolean isDoubleDeck = false;
		double callDistance = d_kb.getParams().elevator_call_distance;
		ANode initNode = dischargeNode;

		if(elevatorLine != null) {
			try {
				final JSONParser parser = new JSONParser();
				final Object obj = parser.parse(elevatorLine);
				final JSONObject json = (JSONObject) obj;

				name = (String)json.get("name");
				isDoubleDeck = (boolean)json.get("double_deck");
				callDistance = (double)json.get("call_distance");
				int initNodeId = (int) (long) (Long) json.get("initial_floor");
				initNode = d_kb.getNodes().get(initNodeId);
            }
            catch (ParseException e) {
	            e.printStackTrace();
            }
		}

		EvacElevator elev = new EvacElevator(name, dischargeNode, openTime, closeDelay, szFactor, maxDensity, initNode, callDistance, isDoubleDeck);

		d_kb.getElevatorModel().addElevator(elev);
	}
	
	/**
	 * Reads a level line with no id prefix. Seven or more tokens carry open and close times after
	 * the level id; fewer set both to 0. Example: "0 5 1 2 3 4 5 0" gives elevator 0, pickup node
	 * 5, level 1, open 2, close 3, pickup 4, discharge 5, first available 0. An infinite
	 * first-available time disables the level.
	 */
	public void parseElevatorLevelData(String line) throws IOException {
		String[] tokens = getTokens(line, false);

		int elevatorId = Integer.parseInt(tokens[0]);
		int pickupNodeId = Integer.parseInt(tokens[1]);
		ANode pickupNode = d_kb.getNodes().get(pickupNodeId);
		int levelId = Integer.parseInt(tokens[2]);
		double openTime, closeTime;
		int tokix = 3;
		
		if(tokens.length >= 7) {
		    openTime = Double.parseDouble(tokens[tokix++]);
		    closeTime = Double.parseDouble(tokens[tokix++]);
		}
		else {
		    openTime = 0.0;
		    closeTime = 0.0;
		}
		
		double pickupTime = Double.parseDouble(tokens[tokix++]);
        double dischargeTime = Double.parseDouble(tokens[tokix++]);
        double tFirstAvailable = Double.parseDouble(tokens[tokix++]);
        boolean isEnabled = tFirstAvailable != Double.POSITIVE_INFINITY;

		IElevator elev = d_kb.getElevatorModel().getElevator(elevatorId);
		ElevatorLevel elevLvl = new ElevatorLevel(levelId, pickupNode, openTime, closeTime, pickupTime, dischargeTime, 
		    tFirstAvailable, isEnabled);

		elev.addLevel(elevLvl);
	}

	/**
	 * Every elevator index on the line goes into one group and is linked together in the order
	 * given.
	 */
	public void parseElevatorLink(String line) throws IOException {
		String[] tokens = getTokens(line, false);

		ElevatorModel elevModel = d_kb.getElevatorModel();
		final Deque<IElevator> linkedElevs = new ArrayDeque<>();

		for (String elevIdStr : tokens) {
			int elevId = Integer.parseInt(elevIdStr);
			IElevator elev = elevModel.getElevator(elevId);

			linkedElevs.add(elev);
		}
		
		d_kb.getElevatorModel().linkElevators(linkedElevs);
	}
	
	/**
	 * The first token is the elevator index and each further token a floor id, kept in order.
	 */
	public void parseElevatorPriority(String line) {
		String[] tokens = getTokens(line, false);

		int elevId = Integer.parseInt(tokens[0]);
		List<Integer> priorityFloorIds = new ArrayList<>();

		for (int i = 1; i < tokens.length; i++) {
			final String tok = tokens[i];
			priorityFloorIds.add(Integer.parseInt(tok));
		}

		IElevator elev = d_kb.getElevatorModel().getElevator(elevId);
		elev.setTopPriorityFloors(priorityFloorIds);
	}
	
	/**
	 * Builds a subunit from "services" point strings, each placed on the mesh triangle under it,
	 * and "queues" of point lists with a follow-path flag. Every subunit created here is
	 * self-balancing with no parent. A JSON syntax error is printed and no subunit is added.
	 */
	public void parseSubUnits(String line) {
		final int colix = line.indexOf(':');

		final JSONParser parser = new JSONParser();
        try {
        	final Object obj = parser.parse(line.substring(colix + 1));
        	
        	final JSONObject json = (JSONObject) obj;
			final ArrayList<QServicePoint> services = new ArrayList<>();
			final JSONArray serviceObjects = (JSONArray) json.get("services");

			for (Object servicePoint : serviceObjects) {
				final Point3d serviceP3d = parsePoint3d(servicePoint.toString());
				final TriPoint serviceTP = new TriPoint(d_kb.getMesh().getTri(serviceP3d), serviceP3d);
				services.add(new QServicePoint(serviceTP));
			}
			
			final ArrayList<QOccLineQueue> queues = new ArrayList<>();
			final JSONArray queueObjects = (JSONArray) json.get("queues");

			for(Object queueObj : queueObjects) {
				JSONObject asdf = (JSONObject) queueObj;

				final boolean followPath = (boolean)asdf.get("followpath");

				final ArrayList<Point3d> qPoints = new ArrayList<>();
				for(Object point : (JSONArray)asdf.get("points")) {
					qPoints.add(parsePoint3d(point.toString()));
				}

				final QOccLineQueue occQ = new QOccLineQueue(d_kb, qPoints);
				occQ.SetFollowPath(followPath);
				queues.add(occQ);
			}

			final QSubUnit newUnit = new QSubUnit(d_kb, services, queues, null, QSuperUnit.QBalancingType.SELF_BALANCING);
			d_kb.addSubUnit(newUnit);
		}
		catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The count is capped at the tokens left, so Integer.MAX_VALUE reads the rest of the line;
	 * e.g. with three tokens left it returns three indexes.
	 */
	private static int[] parseIndexes(TokenIterator tokens, int count) {

		count = Math.min(tokens.getRemaining(), count);

		int[] ixes = new int[count];
		for (int m = 0; m < count; m++) {
			ixes[m] = tokens.nextInt();
		}

		return ixes;
	}

	/**
	 * Reads "<id>: name [material] velFactor tri...", where the material index is present only
	 * from version 4 on. The blockage id is the count of blockages so far. The triangle numbers
	 * are stored in file order and remapped to mesh order in finishParsing.
	 */
	public void parseBlockage(String line, List<Material> mats) throws IOException {
		final TokenIterator tokens = new TokenIterator(getTokens(line, true));

		final String blkgName = tokens.next();

		int matIx = -1;
		if (d_version >= VERSION_004) {
			matIx = tokens.nextInt();
		}

		final double velFactor = tokens.nextDouble();
		int[] triIds = parseIndexes(tokens, Integer.MAX_VALUE);

		// The returned list is not kept; the call rejects a number outside the mesh's triangle
		// count with an IOException.
		getTris(triIds);

		final Material mat = matIx == -1 ? null : mats.get(matIx);
		final int blkgId = getKB().getBlockages().size();
		final Blockage blkg = new Blockage(blkgId, blkgName, mat, velFactor, triIds);

		getKB().addBlockage(blkg);
	}
	
	/**
	 * Reads, split on spaces, commas and parentheses: name, "2D" for orthographic or anything else
	 * for perspective, field of view, location, look-at point, up vector, zoom, zoom location, and
	 * a 0/non-zero flag. A non-zero flag is followed by the PTZ orientation and pan, tilt and zoom
	 * specs. The camera id is the number of cameras already added.
	 */
	public void parseCamera(String line) throws IOException {
	    final TokenIterator tokens = new TokenIterator(getTokens(line, " ,()", true));
		final Camera camera = new Camera(getKB().getCameras().size());

		camera.set(Camera.PROP_NAME, tokens.next());

		final Camera.Type type = tokens.next().equals("2D")
			? Camera.Type.ORTHO : Camera.Type.PERSPECTIVE;

		camera.set(Camera.PROP_TYPE, type);
		camera.set(Camera.PROP_FOV, tokens.nextDouble());

		camera.set(Camera.PROP_LOC, parsePoint3d(tokens));
		camera.set(Camera.PROP_REF, parsePoint3d(tokens));
		camera.set(Camera.PROP_UP, parseVector3d(tokens));
		camera.set(Camera.PROP_ZOOM, tokens.nextDouble());
		camera.set(Camera.PROP_ZOOM_LOC, parsePoint2d(tokens));

		boolean controllable = tokens.nextInt() != 0;
		camera.set(Camera.PROP_SECURITY, controllable);

		if (controllable) {
			camera.set(Camera.PROP_PTZ_ORIENT, parseVector3d(tokens));
			camera.set(Camera.PROP_PAN_INFO, parsePTZSpec(tokens));
			camera.set(Camera.PROP_TILT_INFO, parsePTZSpec(tokens));
			camera.set(Camera.PROP_ZOOM_INFO, parsePTZSpec(tokens));
		}

		getKB().addCamera(camera);
	}

	/**
	 * Three numbers per axis; their order here matches the PTZSpec constructor.
	 */
	private static Camera.PTZSpec parsePTZSpec(TokenIterator tokens) {
		return new Camera.PTZSpec(
			tokens.nextDouble(),
			tokens.nextDouble(),
			tokens.nextDouble());
	}
	
	/**
	 * The whole line is stored as metadata with no parsing.
	 */
	public void parseMeta(String line) {
		getKB().addMetaData(line);
	}

    /**
     * Reads "<time> <command> args" and schedules engine operations at that time. Blockage
     * commands give all blockages found for their id. close_door takes a reopen time where -1
     * means never. change_door_dir takes vx vy node and opens the door. set_speed_mod takes
     * CONSTANT or FACTOR, a value and triangle indexes. Any other command throws
     * IllegalArgumentException.
     */
    public void parseEvent(String line) throws IOException {
        
        final BitSet quotedVals = new BitSet();
        final List<String> tokList = CSVLineParser.parse(line, " ,", "\"", quotedVals);
        final TokenIterator tokens = new TokenIterator(tokList);

        final double t = tokens.nextDouble();
        final String cmd = tokens.next();

        if (cmd.equalsIgnoreCase(CMD_ADD_BLOCKAGE)) {

            final String blkgId = tokens.next();
            // Bit 2 records whether the id token (after time and command) was quoted: "4" quoted
            // is looked up as a name, while 4 unquoted is tried as an index first.
            final List<Blockage> blockages = findBlockages(blkgId, quotedVals.get(2));

            for (Blockage blockage : blockages) {
                d_kb.addEvent(t, new EngineOp.AddBlockage(blockage));
            }
        }
        else if (cmd.equalsIgnoreCase(CMD_REMOVE_BLOCKAGE)) {
            
            final String blkgId = tokens.next();
            final List<Blockage> blockages = findBlockages(blkgId, quotedVals.get(2));

            for (Blockage blockage : blockages) {
                d_kb.addEvent(t, new EngineOp.RemoveBlockage(blockage));
            }
		}
		else if (cmd.equalsIgnoreCase(CMD_OPEN_DOOR)) {

			final int doorNodeIx = tokens.nextInt();
			ANode node = d_kb.getNodes().get(doorNodeIx);
			d_kb.addEvent(t, EngineOp.SetDoorState.openDoor(node));
		}
		else if (cmd.equalsIgnoreCase(CMD_CLOSE_DOOR)) {

			final int doorNodeIx = tokens.nextInt();
			final double reopenTime = tokens.nextDouble(); // -1 == forever
			ANode node = d_kb.getNodes().get(doorNodeIx);
			ITimeEstimate tEst = reopenTime != -1 ? new ITimeEstimate.Specific(reopenTime) : ITimeEstimate.FOREVER;
			d_kb.addEvent(t, EngineOp.SetDoorState.closeDoor(node, tEst));
		}
        else if (cmd.equalsIgnoreCase(CMD_CHANGE_DOOR_DIR)) {

			final Vector2d dir = parseVector2d(tokens);
			final int doorNodeIx = tokens.nextInt();
			ANode node = d_kb.getNodes().get(doorNodeIx);
			d_kb.addEvent(t, EngineOp.SetDoorState.openAndSetDirection(node, dir));
		}
        else if (cmd.equalsIgnoreCase(CMD_SET_SPEED_MOD)) {

	        final String typeName = tokens.next();
	        final double value = tokens.nextDouble();

	        final SpeedModifier.Type type;
	        if (typeName.equalsIgnoreCase("CONSTANT")) {
		        type = SpeedModifier.Type.CONSTANT;
	        }
	        else if (typeName.equalsIgnoreCase("FACTOR")) {
		        type = SpeedModifier.Type.FACTOR;
	        }
	        else {
		        throw new IOException(String.format(Intl.intl("Invalid speed modifier type: %s"), typeName));
	        }
	
	        final SpeedModifier mod = new SpeedModifier(type, value);

			// Triangle indexes here are used directly against the finished mesh, without the
			// file-order remapping applied to blockages.
			int[] tixes = parseIndexes(tokens, Integer.MAX_VALUE);
			final List<Tri> tris = getTris(tixes);
	        d_kb.addEvent(t, new EngineOp.SetSpeedModifier(tris, mod));
		}
        else {
            throw new IllegalArgumentException("Unknown Command: " + cmd);
        }
      
    }
    

    public void parseJSON(String line) throws IOException {

    	parseJSON(d_kb, line);
    }
    
    /**
     * Handles a JSON line with optional "density-regions" (named boxes from "min"/"max" point
     * strings), "custom-scripts" (Base64 sources decoded to text with the platform default
     * charset) and "smv_pl3d" (a plot file path plus a required "sensors" array). Each sensor's
     * "pl3d_quantity" must match a known quantity's FDS or friendly name, or an
     * IllegalArgumentException is thrown.
     */
    @SuppressWarnings("unused")
    public static void parseJSON(KB kb, String line) throws IOException {
        
        final JSONObject lineData = (JSONObject) JSONValue.parse(line);
        final Object densRegions = lineData.get("density-regions");
        
        if(densRegions != null) {
            final JSONArray regions = (JSONArray)densRegions;
            for(Object regionObj : regions) {
                final JSONObject region = (JSONObject)regionObj;
                final String name = (String)region.get("name");
                final String minStr = (String)region.get("min");
                final String maxStr = (String)region.get("max");
                
                Point3d min = parsePoint3d(minStr);
                Point3d max = parsePoint3d(maxStr);
                kb.addDensityRegion(new Region(name, new AABox(min, max)));
            }
        }

        final Object customScripts = lineData.get("custom-scripts");
        if(customScripts != null) {
            final JSONArray scripts = (JSONArray)customScripts; 
            for(Object scriptObj : scripts) {
                final JSONObject scriptJson = (JSONObject)scriptObj;
                final String srcEncoded = (String)scriptJson.get("src_base64");
	            byte[] decodedString = Base64.getDecoder().decode(srcEncoded);
                kb.addScript(new String(decodedString));
            }
        }
        
        final Object smvLinkObj = lineData.get("smv_pl3d");
        if (smvLinkObj != null) {

	        String smvFn = (String) smvLinkObj;
	        File smvFile = new File(smvFn);
	        DataFinder smvDataFinder = new DataFinderSmvPlot3d(smvFile);
	        DataInquisitor inquisitor = new DataInquisitor(smvDataFinder);
	        KbLink smvLink = new KbLink(inquisitor);

	        final DataFinder.Quantity[] knownQuantities = inquisitor.getQuantities();
	
	        // Add sensors from JSON.
	        final JSONArray sensors = (JSONArray) lineData.get("sensors");
	        for (Object sensorObj : sensors) {

		        final JSONObject sensor = (JSONObject)sensorObj;
		        final String pl3dQuantity = (String) sensor.get("pl3d_quantity");
		        final String label = (String) sensor.get("label");

		        DataFinder.Quantity q = null;

		        for (DataFinder.Quantity knownQuantity : knownQuantities) {
			        if (knownQuantity.fdsName.equals(pl3dQuantity) || knownQuantity.friendlyName.equals(pl3dQuantity)) {
				        q = knownQuantity;
				        break;
			        }
		        }

		        if (q == null) {
			        throw new IllegalArgumentException("Unknown Quantity: " + pl3dQuantity);
		        }
		
		        smvLink.addSensor(new KbLink.SensorInfo(q, label));
	        }

	        kb.setFdsOutputData(smvLink);
        }
    }
     
     /**
      * Quoted ids are looked up as names. Unquoted ones are tried as an index below the blockage
      * count and otherwise as a name; e.g. "7" with five blockages is looked up as the name "7".
      */
     private List<Blockage> findBlockages(String blkgId, boolean quoted) {
         
     	if(quoted) {
     		return d_kb.getBlockages(blkgId);
     	}
     	
         try {
             final int id = Integer.parseInt(blkgId);
             if(id >= d_kb.getBlockages().size()) {
                 throw new NumberFormatException();
             }
             return Arrays.asList(d_kb.getBlockages().get(id));
         }
         catch(NumberFormatException e) {
             return d_kb.getBlockages(blkgId);
         }

     }

	 /**
	  * Maps mesh indexes to Tri objects; any index below 0 or at or beyond the triangle count
	  * throws an IOException naming it.
	  */
	 private List<Tri> getTris(int[] triids) throws IOException {
		Tri[] mtris = d_kb.getMesh().getTris();
		List<Tri> tris = new ArrayList<>(triids.length);

		for (int triid : triids) {
			if (triid >= mtris.length || triid < 0) {
				String msg = String.format(Intl.intl("Invalid tri index: %d"), triid);
				throw new IOException(msg);
			}
			tris.add(mtris[triid]);
		}

		return tris;
	}

	/**
	 * "door" and "exit_door" lines give a node and two vertex indexes; "boundary" gives only the
	 * two vertex indexes; any other kind throws a RuntimeException.
	 */
	public void parseEdge(MeshBuilder mb, String line) {

		String[] tokens = getTokens(line, true);
        
        if(tokens[0].equalsIgnoreCase("door")) {
            final ANode node = d_kb.getNodes().get(Integer.parseInt(tokens[1]));
            final int ixVert1 = Integer.parseInt(tokens[2]);
            final int ixVert2 = Integer.parseInt(tokens[3]);
            mb.addDoorEdge(node, ixVert1, ixVert2);
        }
        else if(tokens[0].equalsIgnoreCase("exit_door")) {
            final ANode node = d_kb.getNodes().get(Integer.parseInt(tokens[1]));
            final int ixVert1 = Integer.parseInt(tokens[2]);
            final int ixVert2 = Integer.parseInt(tokens[3]);
            mb.addExitDoorEdge(node, ixVert1, ixVert2);
        }
        else if(tokens[0].equalsIgnoreCase("boundary")) {
            final int ixVert1 = Integer.parseInt(tokens[1]);
            final int ixVert2 = Integer.parseInt(tokens[2]);
            mb.addBoundaryEdge(ixVert1, ixVert2);
        }
        else {
            throw new RuntimeException("unknown edge type: " + tokens[0]);
        }
    }

	/**
	 * The line has no id prefix: the first token is the key and the second its value.
	 */
	public void parseParam(String line) {

		String[] tokens = getTokens(line, false);
		d_param.set(tokens[0], tokens[1], d_absolutePath);
	}
	
	/**
	 * Tokenizing entry points. With hasIndex, everything up to and including the first ':' is
	 * dropped; a line without a colon keeps all its text because indexOf returns -1.
	 */
	private String[] getTokens(String str, final String delims, boolean hasIndex) {
		
        return getTokens(str, delims, hasIndex, true, false);
	}

	private String[] getTokens(String str, final String delims, boolean hasIndex, boolean allowEscapeChar, boolean keepAll) {

       return getTokens(str, delims, hasIndex, allowEscapeChar, keepAll, false);
	}

	private String[] getTokens(String str, String delims, boolean hasIndex, boolean allowEscapeChar, boolean keepAll, boolean grouping) {

		if (hasIndex) {
			int colix = str.indexOf(':');
			str = str.substring(colix + 1);
		}

		Character escapeChar = allowEscapeChar ? '\\' : null;
		int options = 0;

		if (keepAll) {
			options |= 3;
		}

		// With grouping, parentheses join the quote character as grouping pairs, so a
		// parenthesized list stays one token.
		String quote = grouping ? "\"\"()" : "\"";
		List<String> tokList = CSVLineParser.parse(new ArrayList<String>(), str, delims, quote, null, escapeChar, options);
		String[] toks = new String[tokList.size()];
		toks = tokList.toArray(toks);

		return toks;
	}

	/**
	 * Default split is on spaces and commas.
	 */
	private String[] getTokens(String str, boolean hasIndex) {
		
        return getTokens(str, " ,", hasIndex);
	}
	
	/**
	 * Returns the non-empty strings in their original order.
	 */
	private String[] removeEmpty(String[] strArr) {
		
		List<String> nonEmpty = new ArrayList<>();
		
		for(String s : strArr) {
			
			if(s.length() > 0) {
				nonEmpty.add(s);
			}
		}
		
		return nonEmpty.toArray(new String[nonEmpty.size()]);
	}

}

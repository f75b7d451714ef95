/*
 * Builds plain-text status reports about a running simulation Engine: its overall state, plus
 * agents, doors, stairs, rooms, elevators, obscurations and blockages. Each report writes a
 * comma-separated header line, then rows read from the engine's KB, into a StringWriter through a
 * PrintWriter, and returns the text. procArgs turns a list of command-line-style tokens into a map
 * keyed by StatusArg. Its values (a String name, an Integer id, a String room, or a SphereData)
 * match the filter parameters of the report methods. A row appears only if it passes every filter
 * that is not null. Sphere filters pick entities through geometric searches on the KB's occupants
 * or mesh.
 */
package prilenor;

import inferno.data2.ANode;
import inferno.data2.Blockage;
import inferno.data2.EvacElevator;
import inferno.data2.IElevator;
import inferno.data2.Mesh;
import inferno.data2.Obscuration;
import inferno.data2.Occupant;
import inferno.data2.SpeedModifier;
import inferno.data2.Tri;
import inferno.data2.WingedEdge;
import inferno.data2.ai.IGoal;
import inferno.sim.ElevatorModel;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.BoundingSphere;
import melvotra.geometry.Inter3D;
import melvotra.geometry.search.ITest;
import melvotra.util.Filters;

public class Status {


    /**
     * Each constant pairs the switch token that procArgs matches, case-insensitively, with a
     * default value; every constant here has a null default.
     */
    public static enum StatusArg {
        NAME ("-name", null),
        ID ("-id", null),
        ROOM ("-room", null),
        SPHERE ("-sphere", null),
        ;


        public final String argSwitch;
        public final Object defVal;


        private StatusArg( String argSwitch, Object defVal ) {
            this.argSwitch = argSwitch;
            this.defVal = defVal;
        } // end of constructor


    } // End of nested enum StatusArg class



    // Sets up a map holding the arguments that have a non-null default value, used as a template
    private static Map<StatusArg, Object> getDefaultArgs() {
        // With every default null, this map starts empty, so in procArgs the map's size counts
        // only the switches actually parsed.
        Map<StatusArg, Object> props = new HashMap<>();

        for ( StatusArg prop : StatusArg.values() ) {
            if ( prop.defVal != null ) {
                props.put( prop, prop.defVal );
            }
        } // end of loop over prop

        return props;
    } // end of getDefaultArgs() method




    public static Map<StatusArg, Object> procArgs( List<String> args ) throws Api.ApiException {
        return procArgs( args, Integer.MAX_VALUE );
    } // end of procArgs() method


    /**
     * maxCount caps the number of distinct keys, and the loop stops as soon as the map reaches it.
     * For example, with maxCount 1, "-name bob -id 4" yields only NAME. A repeated switch
     * overwrites its key, so it does not count twice. A maxCount of zero or less returns
     * Collections.EMPTY_MAP, which is immutable. Unknown tokens are skipped one at a time. A bad
     * number makes parseInt or parseDouble throw NumberFormatException, which this method does not
     * catch.
     */
    public static Map<StatusArg, Object> procArgs( List<String> args, final int maxCount ) throws Api.ApiException {
        if ( maxCount <= 0 ) return Collections.EMPTY_MAP;

        Map<StatusArg, Object> argMap = getDefaultArgs();

        // Declared outside the try so the catch block can use it to name the last token read.
        int m = 0;

        try {

        // Loop over args. Arguments not defined in StatusArg are ignored
        for ( ; m < args.size() && argMap.size() < maxCount; m++ ) {
            String arg  = args.get( m );
            // The inner m++ consumes the value token, and the for loop's m++ then steps past it.
            // For ["-name","bob","-id","4"], m goes 0, 1 (reads "bob"), then 2.
            if ( arg.equalsIgnoreCase( StatusArg.NAME.argSwitch ) ) { m++; argMap.put( StatusArg.NAME, args.get( m ) ); }
            else
            if ( arg.equalsIgnoreCase( StatusArg.ROOM.argSwitch ) ) { m++; argMap.put( StatusArg.ROOM, args.get( m ) ); }
            else
            if ( arg.equalsIgnoreCase( StatusArg.ID.argSwitch ) ) {
                m++;
                int id = Integer.parseInt( args.get( m ) );
                argMap.put( StatusArg.ID, id );
            } else if ( arg.equalsIgnoreCase( StatusArg.SPHERE.argSwitch ) ) {
                // A sphere needs four values in the order x, y, z, radius; each m++ consumes one
                // more token.
                m++; double x = Double.parseDouble( args.get( m ) );
                m++; double y = Double.parseDouble( args.get( m ) );
                m++; double z = Double.parseDouble( args.get( m ) );
                m++; double r = Double.parseDouble( args.get( m ) );
                SphereData sphere = new SphereData( x, y, z, r );
                argMap.put( StatusArg.SPHERE, sphere );
            }
        } // end of loop over args

        } catch ( IndexOutOfBoundsException e ) {
            // m has run past the end, so m - 1 is the last token present, which need not be the
            // switch. For ["-sphere","1","2"], reading z at index 3 fails, and the message names
            // "2".
            throw new Api.ApiException( String.format( "Missing argument after %s%n", args.get( m - 1 ) ) );
        } // end of try/catch

        return argMap;
    } // end of procArgs() method






    /**
     * Immutable center and radius of a query sphere, built by procArgs and read by the
     * sphere-filtered reports.
     */
    public static final class SphereData {
        public final double x, y, z, r;

        public SphereData( double x, double y, double z, double r ) {

            this.x = x;
            this.y = y;
            this.z = z;
            this.r = r;
        } // end of constructor
    } // end of nested SphereData class






    /**
     * Produces exactly one header line and one data line. "finished" takes precedence over
     * "paused", and anything else reports "running".
     */
    public static String getNoArg( Engine e ) {
        double t = e.getKB().getCurrentSimTime();
        long step = e.getCurrentTimeStep();
        double dt = e.getCurrentDt();
        // Counts only agents the KB currently reports as active, not every agent ever created.
        int persRem = e.getKB().getActiveAgents().size();

        String state;
        if ( e.isFinished() ) state = "finished"; else
        if ( e.isPaused() ) state = "paused"; else
        state = "running";


        StringWriter strw = new StringWriter();
        PrintWriter response = new PrintWriter( strw );

        response.printf( "STATE, T, STEP, DT, PERS_REMAINING%n" );
        response.printf( "%s, %.2f, %s, %.3f, %s%n", state, t, step, dt, persRem );


        // Closing flushes the PrintWriter into the StringWriter before its text is taken.
        response.close();

        return strw.toString();
    } // end of getNoArg() method





    public static String getAgents( Engine e, String nameFilter, Integer idFilter, String roomFilter, SphereData sphereFilter ) {
        StringWriter strw = new StringWriter();
        PrintWriter response = new PrintWriter( strw );
        response.printf( "ID, NAME, STATUS, GOAL, X, Y, Z%n" );

        List<OccAgent> allAgents;
        // With a sphere filter, the KB's occupant search selects the agents. Otherwise every agent
        // ever created is listed, including finished ones, copied into a new list so the sort
        // below does not reorder the KB's collection.
        if ( sphereFilter != null ) {
            KB kb = e.getKB();
            javax.vecmath.Point3d pt = new javax.vecmath.Point3d( sphereFilter.x, sphereFilter.y, sphereFilter.z );
            allAgents = kb.findOccs( ( ITest ) new BoundingSphere( pt, sphereFilter.r ), Filters.acceptAll(), true );
        } else {
            allAgents = new ArrayList<>( e.getKB().getAllAgentsEver() );
        } // end of if/else
        // Sorting by occupant id ascending gives a stable row order whichever source list was
        // used.
        Collections.sort( allAgents,
            new Comparator<OccAgent>() {
                @Override
                public int compare( OccAgent o1, OccAgent o2 ) {
                    return Integer.compare( o1.getOcc().id, o2.getOcc().id );
                } // end of compare() method
            } // end of anonymous inner class
        );

        for ( OccAgent agent : allAgents ) {
            Occupant occ = agent.getOcc();
            if ( idFilter   != null && !idFilter.equals( occ.id ) ) continue;
            if ( nameFilter != null && !nameFilter.equals( occ.name ) ) continue;
            // The room filter compares against the name of the node that owns the triangle the
            // agent is on.
            if ( roomFilter != null && !roomFilter.equals( agent.getLoc().tri.node.name ) ) continue;
            String status = "active";
            // The first matching test wins, so a forced-idle KB reports every agent as "idle"
            // whatever its own condition. An agent matching none of the tests stays "active".
            if (       e.getKB().getForceIdle() ) status = "idle"; else
            if (       agent.isAwaitingAssistance() ) status = "needs help"; else
            if (       agent.isSeverelyInjured() ) status = "severe injury"; else
            if (       agent.isDone() ) status = "finished"; else
            if ( agent.isWaiting( e.getKB() ) ) status = "lost";


            // Name of the class of the agent's current goal
            String goal = "unknown";
            try {
                // The goal index selects an entry in the occupant's behavior list. Any Throwable,
                // such as an index outside the list, leaves the goal as "unknown" after printing
                // the stack trace.
                IGoal goalObj = occ.behavior.get( agent.getGoalIx() );
                goal = goalObj.getClass().getSimpleName();
            } catch ( Throwable t ) {
                // Do this just to show the error, we don't do anything with it
                t.printStackTrace();
            }
            // Name and status are quoted so embedded commas do not split fields. The position
            // comes from the occupant's loc, not from agent.getLoc().
            response.printf( "%s, \"%s\", \"%s\", %s, %.2f, %.2f, %.2f%n", occ.id, occ.name, status, goal, occ.loc.x, occ.loc.y, occ.loc.z );
        } // end of for loop over each occupant

        response.close();

        return strw.toString();
    } // end of getAgents() method







    /**
     * A door's ID is its position in the KB's full node list, not a field of the node.
     */
    public static String getDoors( Engine e, String nameFilter, Integer idFilter ) {
        StringWriter strw = new StringWriter();
        PrintWriter response = new PrintWriter( strw );
        response.printf( "ID, NAME, TYPE, STATUS, EXITED, X, Y, Z%n" );

        List<ANode> allNodes = new ArrayList<>( e.getKB().getNodes() );
        for ( int i = 0; i < allNodes.size(); i++ ) {
            ANode door = allNodes.get( i );

            if ( !door.isDoor() ) continue; // Skip rooms, only process doors
            // Because i counts every node, rooms included, door IDs are not consecutive. For nodes
            // [room, door, room, door], the doors get IDs 1 and 3.
            if ( idFilter    != null && !idFilter.equals( i ) ) continue;
            if ( nameFilter  != null && !nameFilter.equals( door.name ) ) continue;

            String type = door.isExitDoor() ? "exit" : "internal";
            String status = door.isPhysicallyClosed() ? "closed" : "open";


            // Extract the door's geometry to find its center point
            Point3d pt;
            // The reported position is the midpoint of the base of the first door edge. An empty
            // edge list would make get(0) throw IndexOutOfBoundsException.
            pt = ( (WingedEdge ) door.getDoorEdges().get( 0 ) ).base.midpoint();



            response.printf( "%s, \"%s\", %s, %s, %s, %.2f, %.2f, %.2f%n",
                i, door.name, type, status, door.getExitedVia(),
                pt.x, pt.y, pt.z
            );
        } // end of for loop over each node

        response.close();

        return strw.toString();
    } // end of getDoors() method







    /**
     * A node counts as a stair only when its stairData is non-null. As with doors, its ID is its
     * index in the full node list.
     */
    public static String getStairs( Engine e, String nameFilter, Integer idFilter ) {
        StringWriter strw = new StringWriter();
        PrintWriter response = new PrintWriter( strw );
        response.printf( "ID, NAME, TYPE, X, Y, Z%n" );

        List<ANode> allNodes = new ArrayList<>( e.getKB().getNodes() );
        for ( int i = 0; i < allNodes.size(); i++ ) {
            ANode stair = allNodes.get( i );

            if ( stair.stairData == null ) continue; // Skip non-stair nodes
            if ( idFilter    != null && !idFilter.equals( i ) ) continue;
            if ( nameFilter  != null && !nameFilter.equals( stair.name ) ) continue;
            // The stair type is decided from the first mesh triangle alone: a null or IDENTITY
            // speed modifier means "stairway", and any other modifier means "escalator".
            SpeedModifier speedMod = ( ( Tri ) stair.getMesh().get(0) ).getSpeedModifier();

            String type;
            if ( speedMod == null || speedMod == SpeedModifier.IDENTITY ) type = "stairway"; else
            type = "escalator";



            // Extract the node's geometry to find its center point
            Point3d pt;
            pt = stair.getGeometryBounds().getCenter();


            response.printf( "%s, \"%s\", %s, %.2f, %.2f, %.2f%n",
                i, stair.name, type,
                pt.x, pt.y, pt.z
            );
        } // end of for loop over each node

        response.close();

        return strw.toString();
    } // end of getStairs() method






    public static String getRooms( Engine e, String nameFilter, Integer idFilter, SphereData sphereFilter ) {
        StringWriter strw = new StringWriter();
        PrintWriter response = new PrintWriter( strw );
        response.printf( "ID, NAME, AREA, OCCUPANTS, X, Y, Z%n" );

        List<ANode> allNodes;
        // Candidate triangles from the mesh search are checked with an exact triangle–sphere
        // intersection. The owning node of each hit is collected, and the LinkedHashSet removes
        // duplicates while keeping first-hit order.
        if ( sphereFilter != null ) {
            javax.vecmath.Point3d pt = new javax.vecmath.Point3d( sphereFilter.x, sphereFilter.y, sphereFilter.z );
            BoundingSphere sphere = new BoundingSphere( pt, sphereFilter.r );

            KB kb = e.getKB();
            Mesh m = kb.getMesh();
            List<Tri> tris = m.findTris( ( ITest ) sphere );
            Set<ANode> nodes = new LinkedHashSet<>();
            for ( Tri t : tris ) {
                if ( Inter3D.testTriSphere( t.v[ 0 ].p, t.v[ 1 ].p, t.v[ 2 ].p, sphere.center, sphere.radius ) ) {
                    nodes.add( t.node );
                } // end of if
            } // end of loop over tris

            allNodes = new ArrayList<>( nodes );
        } else {
            allNodes = new ArrayList<>( e.getKB().getNodes() );
        } // end of if/else

        // IDs are indexes into allNodes, which under a sphere filter is the filtered list. So the
        // same room can get different IDs with and without a sphere: if the sphere hits only nodes
        // X and Y, they are 0 and 1 wherever they sit in the KB.
        for ( int i = 0; i < allNodes.size(); i++ ) {
            ANode room = allNodes.get( i );

            // Door nodes may still be in the list, including from the sphere search, so they are
            // dropped here and keep their index positions.
            if ( room.isDoor() ) continue; // Skip doors, only process rooms
            if ( idFilter    != null && !idFilter.equals( i ) ) continue;
            if ( nameFilter  != null && !nameFilter.equals( room.name ) ) continue;

            // Extract the room's geometry to find its center point
            Point3d pt;
            pt = room.getGeometryBounds().getCenter();

            response.printf( "%s, \"%s\", %.2f, %s, %.2f, %.2f, %.2f%n",
                i, room.name, room.getArea(), room.getNumOccupants(),
                pt.x, pt.y, pt.z
            );
        } // end of for loop over each node

        response.close();

        return strw.toString();
    } // end of getRooms() method






    /**
     * An elevator's ID is its index in the elevator model's list, and only idFilter applies.
     */
    public static String getElevators( Engine e, Integer idFilter ) {
        StringWriter strw = new StringWriter();
        PrintWriter response = new PrintWriter( strw );
        response.printf( "ID, STATE, SERVING, PASSENGERS, X, Y, Z%n" );

        ElevatorModel elevModel = e.getKB().getElevatorModel();
        List<IElevator> elevators = elevModel.getElevators();
        for ( int i = 0; i < elevators.size(); i++ ) {
            IElevator elev = elevators.get( i );

            if ( idFilter != null && !idFilter.equals( i ) ) continue;

            String state = "unknown";
            int passengers = 0;
            String pickupNode = "none";

            // Any state without a case leaves the defaults "unknown", 0 passengers and "none".
            switch ( elev.getState() ) {
                case MOVING_TO_FLOOR:
                    // The discharge flag is tested before the pickup flag, so an EvacElevator with
                    // both set reports discharge. A plain IElevator always falls through to the
                    // generic branch.
                    if ( elev instanceof EvacElevator && ( ( EvacElevator ) elev ).getDischargeActive() ) {
                        state = "moving to discharge";
                        // While moving to discharge, the passenger count is the occupancy of the
                        // active level's pickup node.
                        passengers = ( ( EvacElevator ) elev ).getActiveLevel().pickupNode.getNumOccupants();
                        pickupNode = ( ( EvacElevator ) elev ).getActiveLevel().pickupNode.name;
                    } else
                    if ( elev instanceof EvacElevator && ( ( EvacElevator ) elev ).getPickupActive() ) {
                        state = "moving to pickup";
                        passengers = 0;
                        pickupNode = ( ( EvacElevator ) elev ).getActiveLevel().pickupNode.name;
                    } else {
                        state = "moving to floor";
                        passengers = elev.getCurrentLevel().pickupNode.getNumOccupants();
                        pickupNode = elev.getTargetLevel().pickupNode.name;
                    } // end of if/else
                    break;

                case AT_FLOOR:
                    if ( elev instanceof EvacElevator && ( ( EvacElevator ) elev ).getDischargeActive() ) {
                        state = "discharging";
                        // While discharging, the passenger count is taken from the target node's
                        // occupants rather than from a level's pickup node.
                        passengers = ( ( EvacElevator ) elev ).getTargetNode().getNumOccupants();
                        pickupNode = ( ( EvacElevator ) elev ).getActiveLevel().pickupNode.name;
                    } else
                    if ( elev instanceof EvacElevator && ( ( EvacElevator ) elev ).getPickupActive() ) {
                        state = "pickup";
                        passengers = ( ( EvacElevator ) elev ).getActiveLevel().pickupNode.getNumOccupants();
                        pickupNode = ( ( EvacElevator ) elev ).getActiveLevel().pickupNode.name;
                    } else {
                        state = "at floor";
                        passengers = elev.getCurrentLevel().pickupNode.getNumOccupants();
                        pickupNode = elev.getCurrentLevel().pickupNode.name;
                    } // end of if/else
                    break;

                case READY:
                    state = "ready";
                    passengers = 0;
                    pickupNode = "none";
                    break;
            } // end of switch

            // Elevator car position: center of its node's geometry plus the animation offset
            Point3d pt = new Point3d( elev.getTargetNode().getGeometryBounds().getCenter() );
            Vector3d offset = elev.getTargetNode().getAnimOffset();
            pt.add( offset );


            // Passengers is an int, hence %d; the state and pickup node name are quoted.
            response.printf( "%s, \"%s\", \"%s\", %d, %.2f, %.2f, %.2f%n",
                i, state, pickupNode, passengers,
                pt.x, pt.y, pt.z
            );
        } // end of for loop over each elevator

        response.close();

        return strw.toString();
    } // end of getElevators() method







    /**
     * The name filter matches the floor name, and the ID is the obscuration's own id, not a list
     * index.
     */
    public static String getObscuration( Engine e, String nameFilter, Integer idFilter ) {
        StringWriter strw = new StringWriter();
        PrintWriter response = new PrintWriter( strw );
        response.printf( "ID, NAME, ACTIVE, DENSITY, R, G, B%n" );

        for ( Obscuration ob : e.getKB().getObscurations() ) {
            if ( idFilter   != null && !idFilter.equals( ob.id ) ) continue;
            if ( nameFilter != null && !nameFilter.equals( ob.floorName ) ) continue;
            // Color components are printed with %s, so they appear exactly as the color object
            // returns them.
            response.printf( "%s, \"%s\", %s, %.2f, %s, %s, %s%n",
                ob.id, ob.floorName, ob.active, ob.density,
                ob.color.getRed(), ob.color.getGreen(), ob.color.getBlue()
            );
        } // end of loop over ob

        response.close();

        return strw.toString();
    } // end of getObscuration() method







    public static String getBlockages( Engine e, String nameFilter, Integer idFilter, SphereData sphereFilter ) {
        Set<Integer> triIdFilter = null;
        // The sphere filter is turned into a set of ids of triangles that truly intersect the
        // sphere, using the same exact test as getRooms.
        if ( sphereFilter != null ) {
            javax.vecmath.Point3d pt = new javax.vecmath.Point3d( sphereFilter.x, sphereFilter.y, sphereFilter.z );
            BoundingSphere sphere = new BoundingSphere( pt, sphereFilter.r );

            KB kb = e.getKB();
            Mesh m = kb.getMesh();
            List<Tri> tris = m.findTris( ( ITest ) sphere );
            triIdFilter = new HashSet<>();
            for ( Tri t : tris ) {
                if ( Inter3D.testTriSphere( t.v[ 0 ].p, t.v[ 1 ].p, t.v[ 2 ].p, sphere.center, sphere.radius ) ) {
                    triIdFilter.add( t.id );
                } // end of if
            } // end of loop over tris
        } // end of if

        StringWriter strw = new StringWriter();
        PrintWriter response = new PrintWriter( strw );
        response.printf( "ID, NAME, ACTIVE, VELFACTOR%n" );


        // The blockages are copied into a new list before iterating.
        List<Blockage> blockages = new ArrayList<>( e.getKB().getBlockages() );
        for ( Blockage obj : blockages ) {
            if ( idFilter   != null && !idFilter.equals( obj.getId() ) ) continue;
            if ( nameFilter != null && !nameFilter.equals( obj.getName() ) ) continue;
            // A blockage is kept if any one of its triangle ids is in the sphere's set; a single
            // shared triangle is enough.
            if ( triIdFilter != null ) {
                boolean blockageInSphere = false;
                for ( Integer id : obj.getTriIds() ) {
                    if ( triIdFilter.contains( id ) ) blockageInSphere = true;
                } // end of loop over tri ids
                if ( !blockageInSphere ) continue;
            } // end of if


            response.printf( "%s, \"%s\", %s, %.2f%n",
                obj.getId(), obj.getName(), obj.isActive(), obj.getVelFactor()
            );
        } // end of for loop over each blockage

        response.close();

        return strw.toString();
    } // end of getBlockages() method

}

package inferno.sim.steering.inverse;

import inferno.data2.ANode;
import inferno.data2.WingedEdge;
import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.KB;
import inferno.sim.KnownFuncs;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;
import java.util.function.Predicate;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import melvotra.geometry.IParametric3D;
import melvotra.geometry.Inter2D;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.Util2D;
import melvotra.geometry.Util3D;
import melvotra.util.theUtil;

/**
 * A seek that wanders within the specified collection of rooms.
 * <p>
 * Around each door of the current room that leads to another room there is a
 * circular door area. While the agent is inside such areas it is steered away
 * from them; directions heading into the other door areas are penalized.
 * <p>
 * When the agent is in no door area and has no current direction, it uses the
 * nearest door area(s) (all of them if they are equidistant) to pick one.
 */
public class WanderRoom extends ASeek {

    static final long serialVersionUID = 1L;

    /**
     * A set of rooms that the agent will tend to stay in.
     */
    private final Collection<ANode> d_rooms;

    /**
     * The door areas that contained the agent at the last init.
     */
    private final List<DoorArea> d_inAreas;

    /**
     * The remaining door areas; directions heading into them are penalized.
     */
    private final List<DoorArea> d_outAreas;

    /**
     * The current desired preferred direction.
     */
    private Vector3d           d_seekDir;

    /**
     * If <code>true</code> then the agent prefers to stand still.
     */
    private final boolean      d_prefersToStandStill;

    /**
     * Creates a new {@link WanderRoom}.
     *
     * @param kb
     * @param agent
     * @param rooms
     *            A collection of room ANodes that the agent should wander
     *            between.
     * @param prefersToStandStill
     *            If <code>true</code> then the agent prefers to stand still.
     */
    public WanderRoom(KB kb,OccAgent agent, Collection<ANode> rooms, boolean prefersToStandStill) {
        // Passing 0 as the base speed parameter makes the base seek favour standing still; NaN
        // leaves it to the base seek's own choice.
        super(kb,agent,prefersToStandStill ? 0 : Double.NaN);

        d_rooms = rooms;
        d_inAreas = new ArrayList<>();
        d_outAreas = new ArrayList<>();
        d_prefersToStandStill = prefersToStandStill;
    }

    @Override
    public double getTimeLimit(KB kb,OccAgent agent) {
        return Double.POSITIVE_INFINITY;
    }

    @Override
    public PathFollow getPathFollow(OccAgent agent) {
        return null;
    }

    @Override
    public SeekCurve generateSeekCurve(KB kb,OccAgent agent) throws LostException {
        // see where we are...
        final ANode currRoom = agent.getOcc().curNode;
        final boolean inTargetRoom = d_rooms.contains(currRoom);
        // Leaving the wander rooms drops the remembered direction so a fresh one is chosen on
        // re-entry instead of reusing one set elsewhere.
        if(!inTargetRoom){
            d_seekDir = null;
        }

        final List<DoorArea> daLst = getDoorAreas(currRoom,agent);
        final List<DoorArea> inAreas = new ArrayList<>();
        for(DoorArea da : daLst){
            if(da.contains(agent)){
                inAreas.add(da);
            }
        }
        // See if we'd rather stand still...
        if(d_prefersToStandStill){
            // With standing still preferred the direction is a zero vector, never null, so the
            // nearest-door fallback below never runs and, outside door areas, the seek curve is
            // degenerate.
            d_seekDir = new Vector3d(0,0,0);
        }

        // if in no area and no current seek dir, take the nearest door area(s)
        if(inAreas.isEmpty() && d_seekDir == null){
            double nearDistSq = Double.MAX_VALUE;
            for(DoorArea door : getDoorAreas(currRoom,agent)){
                final Point3d p1 = door.door.v1().p;
                final Point3d p2 = door.door.v2().p;
                final double distsq = Inter2D.distSqToNearestPtOnLineSeg(p1.x,p1.y,p2.x,p2.y,agent.getPos().x,agent.getPos().y);
                // The first door always wins because nearDistSq starts at Double.MAX_VALUE; a room
                // with no avoidable doors leaves inAreas empty and falls through to a random
                // direction.
                if(theUtil.lt(distsq,nearDistSq,1e-06)){
                    inAreas.clear();
                    inAreas.add(door);
                    nearDistSq = distsq;
                }else if(theUtil.eq(distsq,nearDistSq,1e-06)){
                    inAreas.add(door);
                }
            }
        }

        if(inAreas.isEmpty()){
            if(d_seekDir == null){
                // no door areas to go by; pick a random direction
                final Random r = new Random(agent.getOcc().rseed ^ Double.doubleToLongBits(kb.getCurrentSimTime()));
                d_seekDir = Util3D.newRandomVector(r);
            }
        }else{

            // Get average dir away from the door areas
            Vector2d dir = new Vector2d(0,0);
            for(DoorArea area : inAreas){
                final Point3d p1 = area.door.v1().p;
                final Point3d p2 = area.door.v2().p;
                final double nearDistSq = Inter2D.distSqToNearestPtOnLineSeg(p1.x,p1.y,p2.x,p2.y,agent.getPos().x,agent.getPos().y);
                // Inside the agent's own radius of the door segment the radial direction from the
                // midpoint is unreliable, so the door's inward normal is used instead.
                if(nearDistSq < agent.getGeometryRadius() * agent.getGeometryRadius()){
                    // within our radius of the door: use the door's inward dir
                    dir.add(area.inDir);
                    continue;
                }
                final Vector2d radialDir = new Vector2d(agent.getPos().x - area.center.x,agent.getPos().y - area.center.y);
                radialDir.normalize();

                // vehicles use the inward dir instead of the radial dir
                if(agent.hasVehicle()){
                    dir.add(area.inDir);
                }else{
                    dir.add(radialDir);
                }
            }
            // Opposing contributions, e.g. two doors facing each other, can cancel; safeNormalize
            // then returns length 0 and the inward-average fallback below takes over.
            double len = Util2D.safeNormalize(dir,1e-06);

            if(len == 0){
                // nothing to see here!
            }else{
                // If the dir points against the inward dir of an area we are in,
                // fall back to the average inward dir below
                NO_OPPOSED:
                {
                    // Only areas still containing the agent are checked; nearest-door areas added
                    // by the fallback may not contain it and cannot veto the direction.
                    for(DoorArea area : inAreas){
                        if(area.contains(agent)){
                            if(area.inDir.dot(dir) < 0){
                                len = 0;
                                break NO_OPPOSED;
                            }
                        }
                    }
                }
            }

            if(len == 0){
                // get average in vector
                dir = new Vector2d(0,0);
                for(DoorArea area : inAreas){
                    dir.add(area.inDir);
                }
                len = Util2D.safeNormalize(dir,1e-06);
                // Inward normals can also cancel, e.g. doors on opposite walls, leaving only a
                // random 2D direction.
                if(len == 0){
                    final Random r = new Random(agent.getOcc().rseed ^ Double.doubleToLongBits(kb.getCurrentSimTime()));
                    dir = Util2D.newRandomVec2D(r);
                }
            }
            d_seekDir = new Vector3d(dir.x,dir.y,0);
        }

        // Make crappy seek curve to tell path planner the current ideal dir
        final LineSeg3D curve = new LineSeg3D(agent.getPos(),Util3D.add(agent.getPos(),d_seekDir));
        final Predicate<WingedEdge> edgeFilter = EdgeFilters.rejectAllDangerous(agent.getOcc().obeyOnewayDoors);
        return Util.generateSeekCurve(kb,agent,curve,curve.lengthSq() > 0,edgeFilter);
    }

    @Override
    public void init(KB kb,OccInfo oi,IParametric3D seekCurve) {
        // Areas are split once per init from the agent's room at that moment; getCost and
        // getWeights use this snapshot until the next init.
        final ANode wanderRoom = oi.oa.getOcc().curNode;

        d_inAreas.clear();
        d_outAreas.clear();
        for(DoorArea da : getDoorAreas(wanderRoom,oi.oa)){
            if(da.contains(oi.oa)){
                d_inAreas.add(da);
            }else{
                d_outAreas.add(da);
            }
        }

        super.init(kb,oi,seekCurve);
    }

    @Override
    public BehaviorWeights getWeights(KB kb, OccInfo oi, boolean isSocialDistancing) {
        BehaviorWeights weights = super.getWeights(kb,oi,isSocialDistancing);

        // While in a door area in a squeezed node, avoidance and separation are switched off so
        // other occupants do not hold the agent in the doorway.
        if(!d_inAreas.isEmpty() && oi.oa.getOcc().nodeSqueezeFactor != 1){
            weights.avoidOccs = 0;
            weights.seekSep = 0;
        }

        return weights;
    }

    @Override
    public IdleSeparation getSeparation(KB kb, OccInfo oi) {
        // Idle separation is disabled inside door areas so the agent moves out rather than spacing
        // itself from others there.
        if(!d_inAreas.isEmpty()){
            return new IdleSeparation(false,0);
        }
        return new IdleSeparation(kb,oi,true);
    }

    private double getDirCost(KB kb,OccInfo oi,List<DoorArea> outAreas,Vector3d dir){
        final OccAgent agent = oi.oa;

        final Point2d loc = to2d(agent.getPos());
        double minStopDist = 0;
        double maxStopDist = 0;
        // Stop distances are needed only when there are out areas to test, which skips the
        // acceleration lookup otherwise.
        if(!outAreas.isEmpty()){
            final double stopAccel = agent.getMaxStopAccel(kb);
            minStopDist = OccAgent.calcStopDist(oi.cache.currVel,stopAccel);
            maxStopDist = OccAgent.calcStopDist(oi.cache.maxVel,stopAccel);
        }

        return getDirCost(kb,oi,outAreas,dir,loc,minStopDist,maxStopDist);
    }

    private double getDirCost(KB kb,OccInfo oi,List<DoorArea> outAreas,Vector3d dir,Point2d loc,double minStopDist,double maxStopDist){
        // A null direction gets a fixed middling cost of 0.5.
        if(dir == null){
            return 0.5;
        }

        final Vector2d testDir = new Vector2d(dir.x,dir.y);
        testDir.normalize();

        double maxCost = 0;

        for(DoorArea area : outAreas){
            final double[] isect = Inter2D.lineCircleIsect(loc.x,loc.y,testDir.x,testDir.y,area.center.x,area.center.y,area.radius,1e-06);
            // Only rays whose far intersection lies ahead of the agent count. The cost runs
            // linearly from 0 when the entry is at maxStopDist to 1 at minStopDist. With stop
            // distances 1 and 4 and entry at 2.5, the cost is 0.5 before clamping.
            if(isect != null && !(isect[1] <= 0)){
                // Take the highest cost over all out areas
                assert isect[0] >= 0;
                // Entry closer than the current stopping distance cannot be avoided, so it rates
                // at or above 1 before clamping.
                double cost = InvSteerUtil.clampCost(KnownFuncs.linInterp(maxStopDist,0,minStopDist,1,isect[0]));
                if(cost > maxCost)
                    maxCost = cost;
            }
        }
        return maxCost;
    }

    @Override
    public double[] getCost(KB kb,OccInfo oi,Senses sense,SeekInfo seekInfo,Vector3d preferredDir,Vector3d dir) {
        // first just get the normal one
        final double[] baseCost = super.getCost(kb,oi,sense,seekInfo,preferredDir,dir);

        // Next, the cost of heading into the out areas
        final double dirCost = getDirCost(kb,oi,d_outAreas,dir);

        // compare, take whatever is worst cost
        return new double[]{Math.max(baseCost[0],dirCost),baseCost[1]};
    }

    public static class DoorArea implements Serializable {
        static final long serialVersionUID = 1L;

        public final WingedEdge door;
        public final Point2d  center;
        public final double   radius;

        /**
         * Unit perpendicular of the door, oriented according to whether the
         * room is the door's node1 (see inDirPos).
         */
        public final Vector2d inDir;
        public final boolean  inDirPos;

        public DoorArea(WingedEdge door,Point2d center,double radius,Vector2d inDir,boolean inDirPos) {
            this.door = door;
            this.center = center;
            this.radius = radius;
            this.inDir = inDir;
            this.inDirPos = inDirPos;
        }

        public boolean contains(OccAgent oa) {
            final double dx = center.x - oa.getPos().x;
            final double dy = center.y - oa.getPos().y;
            final double distsq = dx * dx + dy * dy;
            // The boundary counts as inside.
            return (distsq <= radius * radius);
        }

    }

    /**
     * Gets the door areas of the room's open, non-exit doors that lead to
     * another room.
     *
     * @param room
     * @param agent
     *            agent whose comfort distance and enclosing radius enlarge
     *            each area
     * @return
     */
    public static List<DoorArea> getDoorAreas(ANode room,OccAgent agent) {
        final List<DoorArea> areas = new ArrayList<>(room.getDoorEdges().size());
        for(WingedEdge we : room.getDoorEdges()){
            if(isAvoidDoor(we,room)){
                areas.add(getDoorArea(room,we,agent));
            }
        }
        return areas;
    }

    private static boolean isAvoidDoor(WingedEdge we,ANode room) {
        if(we.isExit() || we.data.node.isPhysicallyClosed()){
            return false;
        }
        final ANode n1 = we.getNode1();
        final ANode n2 = we.getNode2();
        // Doors with the room on both sides are skipped because they lead to no other room.
        return (n1 == room || n2 == room) && n1 != n2;
    }

    private static DoorArea getDoorArea(ANode room,WingedEdge door,OccAgent agent) {
        // The edge direction is flipped when the room is node2 so the rotated normal faces the
        // same side of the door relative to the room either way.
        final boolean doorDirPos = (door.getNode1() == room);

        final Vector3d doorDir = (doorDirPos) ? Util3D.vector(door.base.n1.p,door.base.n2.p) : Util3D.vector(door.base.n2.p,door.base.n1.p);
        // A 90 degree counter-clockwise rotation of the door vector. A zero-length door gives a
        // zero vector that normalize cannot make unit length.
        final Vector2d inDir = new Vector2d(-doorDir.y,doorDir.x);
        inDir.normalize();

        // Half the door's length reaches its ends from the midpoint; comfort distance and body
        // radius are added. A 2 m door with 0.3 and 0.25 gives radius 1.55.
        double radius = 0.5 * Math.sqrt(lengthSq2d(door));
        radius += agent.getOcc().comfortDist + agent.getOcc().bodyShape.getEnclosingRadius();

        return new DoorArea(door,getMidPoint2d(door),radius,inDir,doorDirPos);
    }

    private static double lengthSq2d(WingedEdge door) {
        final double dx = door.base.n1.p.x - door.base.n2.p.x;
        final double dy = door.base.n1.p.y - door.base.n2.p.y;
        return dx * dx + dy * dy;
    }

    private static Point2d getMidPoint2d(WingedEdge door) {
        return new Point2d((door.base.n1.p.x + door.base.n2.p.x) * 0.5,(door.base.n1.p.y + door.base.n2.p.y) * 0.5);
    }

    private static Point2d to2d(Point3d p){
        return new Point2d(p.x,p.y);
    }

    /**
     * @return the rooms
     */
    public Collection<ANode> getRooms() {
        return d_rooms;
    }

}

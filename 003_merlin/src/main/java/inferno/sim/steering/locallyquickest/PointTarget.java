/*
 * Wraps one movable point as a steering goal that acts both as a global target and as its own
 * local target. It counts as local only while the point lies in the agent's current room. update
 * reports as bit flags whether the point changed room or moved beyond a distance tolerance, and it
 * checks movement at most once per time interval. Paths come from mesh searches starting at the
 * occupant's triangle and location, sized by its body radius, and door-to-point distances come
 * from the KB's path estimates restricted to the target's room. Time estimates add no queue time
 * and delegate travel time to the given LocalTimeEstimate.
 */
package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.data2.Mesh;
import inferno.data2.Occupant;
import inferno.data2.Tri;
import inferno.data2.TriEdge;
import inferno.data2.TriPoint;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.Estimate;
import inferno.sim.path.IPathSeek;
import inferno.sim.path.Path;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathGen;
import inferno.sim.path.TriFilters;
import inferno.sim.path.WaypointSeek;
import inferno.sim.steering.ITpSource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Util3D;
import melvotra.util.Filters;
import melvotra.util.Pair;
import melvotra.util.theUtil;

public class PointTarget implements ILocalTarget, IGlobalTarget, Serializable, Cloneable
{
    private static final long serialVersionUID = 1;

    /**
     * Interval and distance used by the one-argument constructor: movement is checked at most this
     * often and must exceed this distance to count.
     */
    public static final double DEFAULT_MOVED_INTERVAL =
        theUtil.getSystemDouble(
            "PointGoal.DEFAULT_MOVED_INTERVAL", 5);
    public static final double DEFAULT_MOVED_TOL =
        theUtil.getSystemDouble(
            "PointGoal.DEFAULT_MOVED_TOL", 1);
    public final ITpSource targetPoint;
    /**
     * Kept squared so pointsEqual can compare with distanceSquared, for example a tolerance of 1.5
     * is stored as 2.25.
     */
    public final double distTolSq;
    public final double timeTol;

    /**
     * Room the point was in at the previous update, or null when the source had no point.
     */
    private ANode d_prevNode;
    // the previously used point/time combo for invalidating local targets
    private Point3d d_prevPt;
    /**
     * Starting at -Double.MAX_VALUE makes the first update pass the interval check and sample the
     * point.
     */
    private double d_prevUpdateTime = -Double.MAX_VALUE;

    public PointTarget(ITpSource target)
    {
        this(target, DEFAULT_MOVED_TOL, DEFAULT_MOVED_INTERVAL);
    }

    public PointTarget(ITpSource target, double distTol, double timeTol)
    {
        this.targetPoint = target;
        this.distTolSq = distTol * distTol;
        this.timeTol = timeTol;
    }

    @Override
    public PointTarget clone()
    {
        try
        {
            // Object.clone copies fields shallowly, so the clone shares targetPoint and starts
            // with the same tracking state.
            PointTarget target = ((PointTarget) super.clone());

            return target;
        }
        catch (CloneNotSupportedException e)
        {
            // The class implements Cloneable, so this branch is not reached.
            assert false;
            return null;
        }
    }

    @Override
    public int hashCode()
    {
        // The hash depends only on targetPoint, which keeps it consistent with equals.
        return (0x3ff33efe ^ this.targetPoint.hashCode());
    }

    @Override
    public boolean equals(Object obj)
    {
        // Tolerances and tracking state are ignored, so two targets on the same source are equal.
        return (   obj == this
                || (   obj instanceof PointTarget
                    && ((PointTarget) obj).targetPoint.equals(this.targetPoint)));
    }

    @Override
    public boolean isStatic(KB kb)
    {
        return this.targetPoint.isStatic();
    }

    private static boolean pointsEqual(Point3d p1, Point3d p2, double distTolSq)
    {
        // Two nulls match; a null and a point never match.
        if (p1 == null)
            return p2 == null;
        else if (p2 == null)
            return false;
        else
            return p1.distanceSquared(p2) <= distTolSq;
    }

    // bit 0: target changed room, bit 1: target point moved
    @Override
    public int update(KB kb, OccAgent agent)
    {
        // Example: with timeTol 5 and the last check at 10, a call at 13 skips the movement test
        // but still checks the room.
        TriPoint currLoc = targetPoint.getTriPoint();
        int changes = 0;
        if (kb.getCurrentSimTime() - d_prevUpdateTime >= timeTol)
        {
            Point3d currPt = (currLoc != null ? currLoc.p : null);
            // The comparison is against the last recorded point, which changes only when a move is
            // detected, so slow drift is reported once it adds up past the tolerance.
            if (!pointsEqual(d_prevPt, currPt, distTolSq))
            {
                changes |= (1 << 1);
                d_prevPt = currPt;
            }
            d_prevUpdateTime = kb.getCurrentSimTime();
        }
        ANode currNode = (currLoc != null ? currLoc.tri.node : null);
        // The room is checked on every call without throttling, and a source with no point counts
        // as a null room.
        if (d_prevNode != currNode)
            changes |= 1;
        d_prevNode = currNode;
        
        return changes;
    }

    @Override
    public void invalidate()
    {
    }

    @Override
    public Collection<? extends ILocalTarget> getLocalTargets(
        KB kb, OccAgent agent, ANode currentRoom)
    {
        TriPoint loc = this.targetPoint.getTriPoint();
        assert loc.tri != null : "Agent " + agent.getOcc().name + ": null tri";
        // The target is offered locally only while its triangle belongs to the agent's current
        // room, otherwise an empty list is returned.
        return 
            (loc.tri.node == currentRoom)
            ? Collections.singleton(this)
            : Collections.EMPTY_LIST;
    }

    @Override
    public boolean isLocalTarget(ILocalTarget target)
    {
        return this.equals(target);
    }

    @Override
    public Vector3d getNaiveDistanceVec(KB kb, OccAgent agent, ANode room)
    {
        TriPoint tpGoal = this.targetPoint.getTriPoint();
        // A straight-line vector from the agent to the point, which takes no account of walls.
        return Util3D.vector(agent.getPos(), tpGoal.p);
    }

    @Override
    public boolean isReachable(
        KB kb, 
        OccAgent agent, 
        Predicate<PathChange> pathPlanningFilter)
    {
        Mesh mesh = kb.getMesh();
        Occupant occ = agent.getOcc();

        TriPoint tpGoal = this.targetPoint.getTriPoint();
        PathGen.IPathGoal pathGoal = new PathGen.PointGoal(tpGoal);

        double r = occ.bodyShape.getGeomRadius();
        PathGen.MTSearchNode node =
            PathGen.getPathAStar(
                mesh,
                occ.tri,
                null,
                null,
                occ.loc,
                pathGoal,
                r,
                Double.MAX_VALUE,
                pathPlanningFilter);

        // A non-null search node means the A* search reached the point under the given filter.
        return node != null;
    }

    @Override
    public LocallyQuickest.LQuickPath getLocalPath(
        KB kb, 
        OccAgent agent, 
        Predicate<PathChange> pathPlanningFilter,
        IGlobalTarget gTarget,
        Estimate.DoorToGoalValue tailInfo)
    {
        Mesh mesh = kb.getMesh();
        Occupant occ = agent.getOcc();

        TriPoint tpGoal = this.targetPoint.getTriPoint();

        PathGen.IPathGoal pathGoal = new PathGen.PointGoal(tpGoal);

        double r = occ.bodyShape.getGeomRadius();
        Pair<List<TriPoint>, List<TriEdge>> pathData =
            PathGen.getPath(
                mesh,
                occ.tri,
                null,
                null,
                occ.loc,
                pathGoal,
                r,
                Double.MAX_VALUE,
                pathPlanningFilter);

        // There is no local path when the mesh search finds none.
        if (pathData == null)
            return null;

        List<TriPoint> pts = pathData.v1;
        // Capacity leaves room for the goal waypoint appended after the loop.
        ArrayList<IPathSeek> seekPts = new ArrayList<>(pts.size() + 1);
        for (int m = 0; m < pts.size(); m++)
        {
            seekPts.add(new WaypointSeek(pts.get(m), EdgeFilters.acceptAll()));
        }
        // The target point is appended as the final seek so the path ends on it.
        seekPts.add(new WaypointSeek(tpGoal, EdgeFilters.acceptAll()));
        List<TriEdge> edges = pathData.v2;
        return new LocallyQuickest.LQuickPath(new Path(seekPts), edges, null);
    }

    @Override
    public Future<Estimate.DoorToGoalValue> getDistFromLocalTarget(
        KB kb,
        OccAgent agent,
        LocalDoorTarget localDoor,
        ANode currentRoom)
    {
        // Triangles are limited to the target's room, with dangerous ones filtered.
        Predicate<Tri> triFilter = 
            TriFilters.filterDangerous(Filters.accept(targetPoint.getTriPoint().tri.node), false);
            
        return kb.getPathEstimates()
            .doorToPointDistance(
                kb.getMesh(), 
                localDoor.door, 
                targetPoint, 
                currentRoom,
                agent.generatePathFilter(kb, triFilter, EdgeFilters.acceptAll(), OccAgent.PathFilterType.DOOR_TO_GOAL));
    }

    @Override
    public double getLocalQueueTimeEstimate(KB kb, 
        OccAgent agent, 
        LocalTimeEstimate estimator, 
        double tTargetChosen, 
        double localDist, 
        Estimate.DoorToGoalValue globalDist)
    {
        // Reaching a point adds no queue time.
        return 0;
    }

    @Override
    public double getLocalTravelTimeEstimate(
        KB kb, 
        OccAgent agent, 
        LocalTimeEstimate estimator,
        double localDist)
    {
        // Travel time comes entirely from the estimator for the given local distance.
        double travelTime = estimator.getTravelTime(kb, agent, localDist);
        return travelTime;
    }

    @Override
    public String toString()
    {
        return targetPoint.toString();
    }
}

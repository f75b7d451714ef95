/*
 * Picks the shortest route among a fixed set of path goals and then lets the agent through only
 * the doors on that route. getPath sorts the goals by an estimated distance from the agent and
 * runs createPath for each one. The best length so far is passed to each search as its abort
 * distance. The winning route's edges go to createEdgeFilter, and getTransientEdgeFilter returns
 * that filter. update asks for a path until getPath has run once, and after that only when forced.
 */
package inferno.sim.steering;

import inferno.data2.ANode;
import inferno.data2.Mesh;
import inferno.data2.Occupant;
import inferno.data2.Tri;
import inferno.data2.TriEdge;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.ai.ExitGoal;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.ExitSeek;
import inferno.sim.path.IPath;
import inferno.sim.path.IPathSeek;
import inferno.sim.path.Path;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathGen;
import inferno.sim.path.WaypointSeek;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import melvotra.util.Filters;
import melvotra.util.IdentityHashSet;
import melvotra.util.Pair;

public class Shortest implements java.io.Serializable, IPathPlanner {
    static long serialVersionUID = 1L;
    /**
     * The goal list is kept as given by the constructor, and getPath sorts a copy of it.
     */
    private final java.util.List<? extends PathGen.IPathGoal> d_goals;
    /**
     * Set by the first getPath call even when no path is found, so update then stops asking for
     * paths unless forced.
     */
    private boolean d_firstGen = false;
    /**
     * Accept-all until a getPath call succeeds, then replaced by the door filter of the chosen
     * route.
     */
    private Predicate<WingedEdge> d_edgeFilter;
    
    public Shortest(java.util.List<? extends PathGen.IPathGoal> goals) {
        d_goals = goals;
        d_edgeFilter = Filters.acceptAll();
    }
    
    public Shortest(PathGen.IPathGoal goal) {
        // Arrays.asList wraps the single goal in a fixed-size one-element list.
        this(java.util.Arrays.asList(goal));
    }

    @Override
    public IStatus getStatus(KB kb, OccAgent agent) {
        return null;
    }
        
    @Override public void doorCrossed(double t, OccAgent agent, DoorQueue dq) {
    }
    
    /**
     * Exit nodes that are present each add their mesh goal edges, and the edges are appended
     * without removing duplicates. For example, two nodes with three goal edges each give six
     * EdgeGoals. A null node list asks the mesh for getGoalEdges(null) instead.
     */
    public static java.util.List<PathGen.EdgeGoal> getExitGoals(KB kb, ExitGoal exit) {
        Mesh navMesh = kb.getMesh();
        List<WingedEdge> exitEdges = new ArrayList<>();
        if (exit.nodes != null) {
            for (ANode n : exit.nodes) {
                exitEdges.addAll(navMesh.getGoalEdges(n));
            }
        } else {
            exitEdges.addAll(navMesh.getGoalEdges(null));
        }
        List<PathGen.EdgeGoal> goals = new ArrayList<>(exitEdges.size());
        for (WingedEdge goalEdge : exitEdges) {
            goals.add(new PathGen.EdgeGoal(goalEdge));
        }
        return goals;
    }
    
    @Override 
    public boolean update(KB kb, OccAgent oa, boolean forceNewPath) {
        // True on the first call and whenever forceNewPath is set.
        return forceNewPath || !d_firstGen;
    }    
    
    @Override
    public IPath  getPath(KB kb, OccAgent oa, boolean forceNewPath) {        
        TriPoint loc = oa.getLoc();
        double   minDistToWall = oa.getGeometryRadius();
        // Starting at MAX_VALUE means the first goal's search is never cut short by an abort
        // distance.
        double minD = java.lang.Double.MAX_VALUE;
        IPath   minPath = null;
        List<TriEdge> minEdgePath = null;
        
        //Goals are tried nearest first so the running minimum can abort longer searches early
        List<PathGen.IPathGoal> sorted = new ArrayList<>(d_goals);
        // The shortened mesh edges are computed once for the agent's radius when the comparator is
        // built, and reused for every comparison during the sort.
        Collections.sort(sorted, new IncreasingDist(kb.getMesh(), oa.getGeometryRadius(), loc.p));
        Predicate<PathChange> pathFilter = oa.generatePathFilter(kb, Filters.acceptAll(Tri.class), EdgeFilters.acceptAll(), OccAgent.PathFilterType.LOCAL);
        for (PathGen.IPathGoal goal : sorted) {
            // minD is the abort distance, so each search can stop once it exceeds the best route
            // found so far.
            Pair<IPath,List<TriEdge>> rawPath = createPath(kb, oa, goal, minDistToWall, minD, pathFilter);
            if (rawPath == null) {
                continue;
            }
            double len = rawPath.v1.length(true);
            // Strict comparison, so on a tie the earlier goal in sorted order is kept.
            if (len < minD) {
                minD = len;
                minPath = rawPath.v1;
                minEdgePath = rawPath.v2;
            }
        }                    
        d_firstGen = true;
        // A route with fewer than two points is treated as no route, and the previous edge filter
        // stays in place.
        if (minPath == null || minPath.getNumPoints(false) < 2) {            
            return null;
        }
        assert(minEdgePath != null);
        d_edgeFilter = createEdgeFilter(kb, oa, minEdgePath);
        return minPath;
    }
    
    @Override
    public Predicate<WingedEdge> getTransientEdgeFilter(KB kb, OccAgent agent) {
        return d_edgeFilter;
    }
    
    public static Predicate<PathChange> getPathFilter(KB kb, OccAgent oa) {        
        return oa.generatePathFilter(kb, Filters.acceptAll(Tri.class), EdgeFilters.acceptAll(), OccAgent.PathFilterType.LOCAL);
    }
    
    /**
     * Searches from the occupant's triangle and location. Returns null when the search gives
     * nothing. Otherwise returns the seek path paired with the list of crossed edges that PathGen
     * returned.
     */
    public static Pair<IPath,List<TriEdge>> createPath(KB kb, OccAgent agent, PathGen.IPathGoal goal, double minDistToWall, double abortDist, Predicate<PathChange> pathFilter) {
        Occupant occ = agent.getOcc();
        Pair<List<TriPoint>,List<TriEdge>> pathGenRes = 
            PathGen.getPath(kb.getMesh(), occ.tri, null, null, occ.loc, goal, minDistToWall, abortDist, pathFilter);
        
        if (pathGenRes == null || pathGenRes.v1 == null) {
            return null;
        }
        List<TriPoint> pathPoints = pathGenRes.v1;
        assert(!pathPoints.isEmpty());
        if (goal instanceof PathGen.PointGoal) {
            // One extra slot for the goal's own point, which is appended after the search points.
            ArrayList<IPathSeek> seekPts = new ArrayList<>(pathPoints.size()+1);
            for (int m = 0; m < pathPoints.size(); m++) {
                seekPts.add(new WaypointSeek(pathPoints.get(m), EdgeFilters.acceptAll()));
            }
            seekPts.add(new WaypointSeek(((PathGen.PointGoal)goal).getTriPoint(), EdgeFilters.acceptAll()));
            return new Pair<IPath,List<TriEdge>>(new Path(seekPts), pathGenRes.v2);                             
        } else if (goal instanceof PathGen.EdgeGoal) {
            //The exit is next to the last point in the path
            PathGen.EdgeGoal eg = (PathGen.EdgeGoal)goal;
            ArrayList<IPathSeek> path = new ArrayList<>(pathPoints.size());
            // Stops one short of the end: the last search point becomes an ExitSeek instead of a
            // waypoint. For example, four points give three WaypointSeeks and one ExitSeek on the
            // goal edge.
            for (int m = 0; m < pathPoints.size()-1; m++) {
                path.add(new WaypointSeek(pathPoints.get(m), EdgeFilters.acceptAll()));
            }
            path.add(new ExitSeek(kb.getMesh(), eg.edge, pathPoints.get(pathPoints.size()-1), agent.getGeometryRadius(), EdgeFilters.acceptAll()));
            return new Pair<IPath,List<TriEdge>>(new Path(path), pathGenRes.v2);                    
        }
        // Reached only for a goal type that is neither PointGoal nor EdgeGoal.
        assert(false);
        return null;        
    }
    
    /**
     * Create an edge filter that will allow the agent to pass through the doors of the specified path
     */
    public static Predicate<WingedEdge> createEdgeFilter(KB kb, OccAgent oa, List<TriEdge> edgePath) {
        // Identity set, so edges are matched by reference and not by equals.
        Set<WingedEdge> allowedDoors = new IdentityHashSet<>(edgePath.size());
        for (TriEdge tedge : edgePath) {
            if (tedge.edge.isDoor()) {
                allowedDoors.add(tedge.edge);
            }
        }
        // The door set becomes an accept filter, which is then passed through filterDangerous
        // along with the occupant's one-way-door setting.
        return EdgeFilters.filterDangerous(Filters.accept(allowedDoors), oa.getOcc().obeyOnewayDoors);
    }
    
    /**
     * Orders goals by getMinDistance from a point over the mesh edges shortened by the agent's
     * radius, so the nearest goal comes first.
     */
    private static class IncreasingDist implements Comparator<PathGen.IPathGoal> {
        private final Mesh.SplitEdge[] d_sedges;
        private Point3d d_pt;

        public IncreasingDist(Mesh mesh, double radius, Point3d pt) {
            d_pt = pt;
            d_sedges = mesh.getShortenedEdges(radius);
        }
        
        @Override public int compare(PathGen.IPathGoal g1, PathGen.IPathGoal g2) {
            double d1 = g1.getMinDistance(d_sedges, d_pt);
            double d2 = g2.getMinDistance(d_sedges, d_pt);
            return Double.compare(d1, d2);
        }
    }
}

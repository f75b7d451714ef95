/*
 * Plans routes over a triangulated navigation mesh. getPathAStarDetailed runs A* over mesh edges
 * and builds a chain of MTSearchNode, each holding the edge it crossed, a provisional point on
 * that edge and a CornerNode that roughly tracks the string-pulled route so far. getPath then
 * turns the goal node's crossed edges into points with a funnel-style string pull. Goals are
 * IPathGoal objects for a point, one edge or several edges; each supplies the heuristic, the
 * reached test and the projection of an end point onto the walkable part of an edge. Walkability
 * for an agent radius comes from the shortened-edge array that the mesh returns for that radius
 * and that is indexed by edge id. prunePoints and getPrunedPath separately drop collinear points
 * from an existing path.
 */
package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.Mesh;
import inferno.data2.SpeedModifier;
import inferno.data2.Tri;
import inferno.data2.TriEdge;
import inferno.data2.TriPoint;
import inferno.data2.Vertex;
import inferno.data2.WingedEdge;
import inferno.data2.WingedEdgeUse;
import inferno.geom.Inter;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ITpSource;
import inferno.util.IdSet;
import inferno.util.Util;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;

import melvotra.geometry.GeomConstants;
import melvotra.geometry.Inter2D;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Util2D;
import melvotra.geometry.Util3D;
import melvotra.util.APredicate;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Pair;
import melvotra.util.Predicates;
import melvotra.util.theUtil;

public class PathGen implements Serializable {
	static final long serialVersionUID = 1L;

	/**
	 * Every member is static, so the constructor is private and never called here.
	 */
	private PathGen() {

	}

	/**
	 * Keeps only x and y of the seek point; height plays no part in pruning.
	 */
	private static Point2d p2d(IPathSeek seek) {
		TriPoint tp = seek.getSeekPt();
		return new Point2d(tp.p.x, tp.p.y);
	}

	/**
	 * Returns the farthest index after fromIx that can be reached in a straight line through
	 * collinear points in forward order. Example: points (0,0),(1,0),(2,0),(2,1) from index 0 give
	 * dir=(1,0); t is 1 at index 1 and 2 at index 2, and (2,1) lies 1 off the line, so the method
	 * returns 2. Returns -1 for an empty path and the last index when fewer than two points follow
	 * fromIx.
	 */
	public static int prunePoints(KB kb, IPath path, int fromIx, boolean pruneDoors) {
		int ptCount = path.getNumPoints(false);
		if(ptCount == 0)
			return -1;
		if(fromIx >= ptCount-2)
			return ptCount-1;
		IPathSeek seek = path.pointAt(fromIx);
		Point2d from = p2d(seek);
		WingedEdge e = Inter.getEdgeForTriPoint(seek.getSeekPt());
		boolean fromTransportDoor = (e != null && e.isTransportDoor());
		int nextIx;
		// Skips points that coincide with from, because they give no direction. When from lies on
		// a transport door, a coincident point that is also on a transport door ends the prune
		// there, so the door-to-door step is kept.
		for(nextIx = fromIx+1;nextIx<ptCount;nextIx++) {
			IPathSeek currSeek = path.pointAt(nextIx);
			Point2d curr = p2d(currSeek);
			if(!from.epsilonEquals(curr, 1e-12))
				break;
			if(fromTransportDoor) {
				WingedEdge edge = Inter.getEdgeForTriPoint(currSeek.getSeekPt());
				if(edge != null && edge.isTransportDoor())
					return nextIx;
			}
		}
		if(nextIx == ptCount-1)
			return nextIx;
		// Every remaining point coincides with from.
		if(nextIx >= ptCount)
			return ptCount-1;
		Point2d next = p2d(path.pointAt(nextIx));
		Vector2d dir = Util2D.vector(from, next);
		// next lies at t=1 on the line from + t*dir, so prevt starts at 1 and each later point
		// must not move back along the line by more than 1e-9.
		double prevt = 1;
		// With pruneDoors set, next itself is not tested again. Without it, the scan starts at
		// next so that a door at next is kept.
		int startIx = pruneDoors ? nextIx+1 : nextIx;
		for(int m=startIx;m<ptCount;m++) {
			IPathSeek currSeek = path.pointAt(m);
			Point2d curr = p2d(currSeek);
			double t = Inter2D.nearestTOnLine(from, dir, curr);
			// A point that moves backwards or lies more than 1e-6 off the line (squared 1e-12)
			// ends the straight run at the point before it.
			if(theUtil.lt(t, prevt, 1e-9) ||
					curr.distanceSquared(Util2D.linePoint(from, dir, t)) > 1e-12)
				return m-1;
			prevt = t;
			// Without pruneDoors, any door point stops the run and is kept as a path point.
			if(!pruneDoors) {
				WingedEdge edge = Inter.getEdgeForTriPoint(currSeek.getSeekPt());
				if(edge != null && edge.isDoor())
					return m;
			}
		}
		return ptCount-1;
	}

	/**
	 * Builds a new path from the points that prunePoints keeps: it starts at index 0 and each step
	 * continues from the index just kept. Returns null for an empty path and when fewer than two
	 * points remain, for example a path of one point.
	 */
	public static IPath getPrunedPath(KB kb, IPath path, boolean pruneDoors) {
		int ptCount = path.getNumPoints(false);
		if(ptCount == 0)
			return null;
		ArrayList<IPathSeek> newPath = new ArrayList<>();
		newPath.add(path.pointAt(0));
		for(int fromix=0;fromix<ptCount-1;) {
			int nextix = prunePoints(kb, path, fromix, pruneDoors);
			// Guards against adding the same index twice if prunePoints returns fromix.
			if(nextix != fromix)
				newPath.add(path.pointAt(nextix));
			fromix=nextix;
		}
		if(newPath.size() < 2)
			return null;
		return new Path(newPath);
	}
	
	// A*

	public static class GoalDest {
		/**
		 * Exactly one of point and edge is set, depending on the constructor used.
		 */
		public final TriPoint point;
		public final WingedEdge edge;

		public GoalDest(TriPoint point) {
			this.point = point;
			this.edge = null;
		}
		
		public GoalDest(WingedEdge edge) {
			this.edge = edge;
			this.point = null;
		}
		
	}

	/**
	 * Implementations in this file override equals and hashCode so that goals compare by their
	 * target and not by identity.
	 */
	public static interface IPathGoal {

		/**
		 * @return true if the result of getMinDistance and getDistance always remains the same.
		 * @param kb
		 */
		public boolean isStatic(KB kb);

		/**
		 * Test whether this goal seems valid. If false, a path won't be generated TO this goal.
		 * @param shortenedEdges
		 * @param radius
		 */
		public boolean isValid(Mesh.SplitEdge[] shortenedEdges, double radius);

		/**
		 * How near is the given point to the goal?
		 * Used by A*.
		 * The returned value must NOT exceed the actual distance (size of the path).
		 * @param shortenedEdges
		 * @param p		a point from which to get the closest distance
		 */
		public double getMinDistance(Mesh.SplitEdge[] shortenedEdges, Point3d p);

		/**
		 * How near does the given point seem to be to the given reached goal destination?
		 * Used by A*.
		 * @param shortenedEdges
		 * @param goalReached
		 * @param p
		 */
		public double getDistance(Mesh.SplitEdge[] shortenedEdges, GoalDest goalReached, Point3d p);

		/**
		 * Test whether the given arrival point is reached
		 * @param pc
		 * @return the reached destination, or null if not reached
		 */
		public GoalDest testReached(PathChange pc);

		/**
		 * Get the destination TriPoint of this problem. Depending on the goal, the resulting point
		 * may have been adjusted (for example, an edge goal is projected onto the walkable part
		 * of the edge).
		 * @param goalReached
		 * @param shortenedEdges
		 * @param p
		 */
		public TriPoint project(GoalDest goalReached, Mesh.SplitEdge[] shortenedEdges, Point3d p);

		/**
		 * @return a pair of the GoalDest and TriPoint, or null if the goal can't be reached.
		 */
		public Pair<GoalDest, TriPoint> project(Mesh.SplitEdge[] shortenedEdges, Point3d srcPt);

		public int hashCode();
		
		public boolean equals (Object obj);

	}

	/**
	 * The target point is read from an ITpSource on every call. isStatic, equals, hashCode and
	 * every distance therefore use the source's current point.
	 */
	public static class PointGoal implements IPathGoal, Serializable {
		static final long serialVersionUID = 1L;
		private ITpSource d_ptSrc;

		public PointGoal(TriPoint pt) {
			this(new ITpSource.ConstTpSource(pt));
		}

		public PointGoal(OccAgent agent) {
			this(new ITpSource.AgentTpSource(agent));
		}

		public PointGoal(ITpSource ptSrc) {
			d_ptSrc = ptSrc;
		}

		@Override
		public boolean isValid(Mesh.SplitEdge[] sedges, double radius) {
			return true;
		}

		@Override
		public boolean equals(Object obj) {
			return obj == this ||
					obj instanceof PointGoal &&
					((PointGoal)obj).d_ptSrc.getTriPoint().equals(d_ptSrc.getTriPoint());
		}

		@Override
		public int hashCode() {
			return 0x23fa3be ^ d_ptSrc.getTriPoint().hashCode();
		}

		@Override
		public boolean isStatic(KB kb) {
			return d_ptSrc.isStatic();
		}

		@Override
		public double getMinDistance(Mesh.SplitEdge[] sedges, Point3d p) {
			// Straight 3D distance to the current point; a walked path to the point cannot be
			// shorter.
			return p.distance(d_ptSrc.getTriPoint().p);
		}

		@Override
		public double getDistance(Mesh.SplitEdge[] sedges, GoalDest goalReached, Point3d p) {
			return getMinDistance(sedges, p);
		}

		/**
		 * Distance from the target point to the nearest walkable point of edge. The nearest
		 * parameter on the full segment is moved by the split edge when the edge is shortened,
		 * then measured.
		 */
		public double getMinDistance(WingedEdge edge, Mesh.SplitEdge[] sedges) {
			Point3d p = d_ptSrc.getTriPoint().p;
			double neart = Inter3D.nearestTOnLineSeg(edge.base.n1.p, edge.base.n2.p, p);
			Mesh.SplitEdge sedge = sedges[edge.id];
			if(sedge != null)
				neart = sedge.findClosest(neart);
			Point3d edgep = Util3D.linesegPoint(edge.base.n1.p, edge.base.n2.p, neart);
			return p.distance(edgep);
		}

		public boolean test(PathChange pc) {
			// Compares triangles by identity, so arriving in the target's triangle counts.
			return pc.tri == d_ptSrc.getTriPoint().tri;
		}

		@Override
		public GoalDest testReached(PathChange pc) {
			// Reaching the target triangle is enough. The string pull later runs on to the exact
			// point through project.
			if(pc.tri == d_ptSrc.getTriPoint().tri)
				return new GoalDest(d_ptSrc.getTriPoint());
			return null;
		}

		@Override
		public TriPoint project(GoalDest goalReached, Mesh.SplitEdge[] shortenedEdges, Point3d p) {
			return getTriPoint();
		}

		@Override
		public Pair<GoalDest, TriPoint> project(Mesh.SplitEdge[] shortenedEdges, Point3d p) {
			TriPoint result = getTriPoint();
			return new Pair(new GoalDest(result), result);
		}

		public TriPoint getTriPoint() {
			return d_ptSrc.getTriPoint();
		}
	}

	/**
	 * One neighbour link of a triangle: the edge use crossed and the triangle beyond it. A* allows
	 * tri to be null and checks for that case.
	 */
	public static class SearchConnection implements Serializable {
		static final long serialVersionUID = 1L;

		public final WingedEdgeUse eu;
		
		public final Tri tri;
		
		public final boolean isVirtual;

		public SearchConnection(WingedEdgeUse eu, Tri tri, boolean isVirtual) {
			this.eu = eu;
			this.tri = tri;
			this.isVirtual = isVirtual;
		}
		
	}
	
	/**
	 * One edge gives an EdgeGoal; any other count gives a MultiEdgeGoal. With zero edges, isValid
	 * returns false and getMinDistance returns infinity.
	 */
	public static IPathGoal newEdgeGoal(WingedEdge ...edges) {
		return (edges.length == 1 ? new EdgeGoal(edges[0]) : new MultiEdgeGoal(edges));
	}

	/**
	 * Make a goal that would stop at the first reached of several edges.
	 *
	 * @param edges
	 */
	public static IPathGoal newEdgeGoal(Collection<WingedEdge> edges) {
		return (edges.size() == 1 ? new EdgeGoal(edges.iterator().next()) : new MultiEdgeGoal(edges));
	}

	/**
	 * Equality and hashCode use only the edge id, so two WingedEdge objects with the same id give
	 * equal goals.
	 */
	public static class EdgeGoal implements IPathGoal, Serializable {
		static final long serialVersionUID = 1L;
		public final WingedEdge edge;
		
		public EdgeGoal(WingedEdge edge) {
			this.edge = edge;
		}
		
		@Override
		public boolean equals(Object obj) {
			return obj == this ||
					obj instanceof EdgeGoal &&
					((EdgeGoal)obj).edge.id == edge.id;
		}
		
		@Override
		public int hashCode() {
			return 0x1982f32b ^ edge.id;
		}
		
		@Override
		public boolean isStatic(KB kb) {
			return true;
		}
		
		@Override
		public boolean isValid(Mesh.SplitEdge[] sedges, double radius) {
			// radius is not read, because sedges is already built for it. The goal is valid when
			// its edge keeps some walkable span.
			return isTravellable(sedges, edge);
		}
		
		@Override
		public double getMinDistance(Mesh.SplitEdge[] sedges, Point3d p) {
			// An infinite value makes getPathAStarDetailed fail with PATH_TOO_NARROW before it
			// searches.
			if(!isTravellable(sedges, edge))
				return Double.POSITIVE_INFINITY;
			// Measures to the full segment, not only its walkable span, so the value never exceeds
			// the distance to any walkable point on it.
			double distsq = Inter3D.distSqToNearestPtOnLineSeg(edge.base.n1.p, edge.base.n2.p, p);
			return Math.sqrt(distsq);
		}
	
		@Override
		public double getDistance(Mesh.SplitEdge[] sedges, GoalDest goalReached, Point3d p) {
			return getMinDistance(sedges, p);
		}

		@Override
		public GoalDest testReached(PathChange pc) {
			// Reached only when a crossing is this edge, compared by id.
			if(pc.edge != null && pc.edge.id == edge.id)
				return new GoalDest(edge);
			return null;
		}
	
		@Override
		public Pair<GoalDest, TriPoint> project(Mesh.SplitEdge[] shortenedEdges, Point3d p) {
			TriPoint tp = project(edge, shortenedEdges, p);
			if(tp == null)
				return null;
			return new Pair(new GoalDest(edge), tp);
		}
		
		@Override
		public TriPoint project(GoalDest goalReached, Mesh.SplitEdge[] shortenedEdges, Point3d p) {
			return project(goalReached != null ? goalReached.edge : null, shortenedEdges, p);
		}

		/**
		 * goalReached is ignored and this.edge is always used. p is moved onto the segment and
		 * then onto its walkable span; null means the edge has no walkable point. The result lies
		 * in t1, or in t2 when t1 is null.
		 */
		public TriPoint project(WingedEdge goalReached, Mesh.SplitEdge[] shortenedEdges, Point3d p) {
			p = Inter3D.nearestPointOnLineSeg(edge.base.n1.p, edge.base.n2.p, p);
			p = getWalkablePointOnEdge(shortenedEdges, edge, p);
			if(p == null)
				return null;
			Tri tri = edge.t1 != null ? edge.t1 : edge.t2;
			return new TriPoint(tri, p);
		}
	}

	/**
	 * Edges are stored as a set. A Set argument is kept as given, and any other collection is
	 * copied into a LinkedIdentityHashSet.
	 */
	public static class MultiEdgeGoal implements IPathGoal, Serializable {
		static final long serialVersionUID = 1L;
		public final Set<WingedEdge> edges;
		/**
		 * Both caches are transient and built on first use, including after deserialization. The
		 * set must not change after they are filled, or they no longer match it.
		 */
		private transient WingedEdge[] d_edgeList;
		private transient Integer d_hashCode;
		
		public MultiEdgeGoal(WingedEdge ...edges) {
			this(Arrays.asList(edges));
		}

		public MultiEdgeGoal(Collection<? extends WingedEdge> edges) {
			assert Util.isOrdered(edges);
			this.edges = edges instanceof Set ? (Set)edges : new LinkedIdentityHashSet(edges);
		}
		
		@Override
		public boolean equals(Object obj) {
			return obj == this ||
					obj instanceof MultiEdgeGoal &&
					((MultiEdgeGoal)obj).edges.equals(edges);
		}

		@Override
		public int hashCode() {
			if(d_hashCode == null)
				d_hashCode = 0x6238fee ^ edges.hashCode();
			return d_hashCode;
		}

		@Override
		public boolean isStatic(KB kb) {
			return true;
		}

		private WingedEdge[] getEdgeList() {
			if(d_edgeList == null)
				d_edgeList = theUtil.toArray(edges, WingedEdge.class);
			return d_edgeList;
		}
		
		@Override
		public boolean isValid(Mesh.SplitEdge[] sedges, double radius) {
			// Valid when at least one edge has a walkable span.
			for(WingedEdge edge : getEdgeList()) {
				if(isTravellable(sedges, edge))
					return true;
			}
			return false;
		}

		@Override
		public double getMinDistance(Mesh.SplitEdge[] sedges, Point3d p) {
			double minDistSq = Double.POSITIVE_INFINITY;
			for(WingedEdge edge : getEdgeList()) {
				if(isTravellable(sedges, edge)) {
					double distSq = Inter3D.distSqToNearestPtOnLineSeg(edge.base.n1.p, edge.base.n2.p, p);
					if(distSq < minDistSq)
						minDistSq = distSq;
				}
			}
			return minDistSq == Double.POSITIVE_INFINITY ? minDistSq : Math.sqrt(minDistSq);
		}
	
		@Override
		public double getDistance(Mesh.SplitEdge[] sedges, GoalDest goalReached, Point3d p) {
			// just like getMinDistance but only for the found edge
			assert goalReached.edge != null;
			// Uses only the edge recorded when the goal was reached. A goalReached with a null
			// edge would fail here.
			WingedEdge edge = goalReached.edge;
			assert isTravellable(sedges, edge);
			double distsq = Inter3D.distSqToNearestPtOnLineSeg(edge.base.n1.p, edge.base.n2.p, p);
			return Math.sqrt(distsq);
		}

		/**
		 * Returns null when no edge is travellable. The strict < keeps the earlier edge in set
		 * order when two distances tie.
		 */
		public WingedEdge getClosest(Mesh.SplitEdge[] sedges, Point3d p) {
			double minDistSq = Double.MAX_VALUE;
			WingedEdge closestEdge = null;
			for(WingedEdge edge : getEdgeList()) {
				if(isTravellable(sedges, edge)) {
					double distSq = Inter3D.distSqToNearestPtOnLineSeg(edge.base.n1.p, edge.base.n2.p, p);
					if(distSq < minDistSq) {
						minDistSq = distSq;
						closestEdge = edge;
					}
				}
			}
			return closestEdge;
		}

		@Override
		public GoalDest testReached(PathChange pc) {
			// Uses the set's own contains, which compares by identity for a LinkedIdentityHashSet.
			if(pc.edge != null && edges.contains(pc.edge))
				return new GoalDest(pc.edge);
			return null;
		}
		
		@Override
		public Pair<GoalDest, TriPoint> project(Mesh.SplitEdge[] shortenedEdges, Point3d p) {
			// Projects from p onto the travellable edge nearest to p.
			WingedEdge closestEdge = getClosest(shortenedEdges, p);
			if(closestEdge == null)
				return null;
			return new Pair(new GoalDest(closestEdge), project(closestEdge, shortenedEdges, p));
		}
		
		@Override
		public TriPoint project(GoalDest reachResult, Mesh.SplitEdge[] shortenedEdges, Point3d p) {
			return project(reachResult != null ? reachResult.edge : null, shortenedEdges, p);
		}
		
		public TriPoint project(WingedEdge edge, Mesh.SplitEdge[] shortenedEdges, Point3d p) {
			// without a given edge, use the closest travellable one
			if(edge == null) {
				edge = getClosest(shortenedEdges, p);
				if(edge == null)
					return null;
			}
			p = Inter3D.nearestPointOnLineSeg(edge.base.n1.p, edge.base.n2.p, p);
			p = getWalkablePointOnEdge(shortenedEdges, edge, p);
			if(p == null)
				return null;
			Tri tri = edge.t1 != null ? edge.t1 : edge.t2;
			return new TriPoint(tri, p);
		}
	}

	/**
	 * A null entry means the edge was not shortened for this radius and can be crossed anywhere.
	 */
	private static boolean isTravellable(Mesh.SplitEdge[] sedges, WingedEdge edge) {
		Mesh.SplitEdge sedge = sedges[edge.id];
		return sedge == null || sedge.isTravellable();
	}

	/**
	 * Finds a path with A* and string-pulls it.
	 * @param navMesh
	 * @param startTri must overlap the position startingPt
	 * @param startingPt
	 * @param goal
	 * @param radius
	 * @param abortDist
	 * @param triFilter accepted path changes.
	 * @return the path points and the crossed edges, or null if no path was found
	 */
	public static Pair<List<TriPoint>, List<TriEdge>>
			getPath(Mesh navMesh, Tri startTri, WingedEdge startEdge, Vertex startVertex, Point3d startingPt, IPathGoal goal, double radius, double abortDist,
			Predicate<PathChange> triFilter) {
		// Any failure, whether from the search or from the string pull, gives null and loses the
		// reason. Callers that need the reason use getPathAStarDetailed.
		IAStarResult result = getPathAStarDetailed(navMesh, startTri, startEdge, startVertex, startingPt, goal, radius,
				abortDist, triFilter);
		if(result instanceof AStarSuccess)
			return getPath(navMesh, startTri, startingPt, goal, radius, (AStarSuccess)result);
		return null;
	}

	public static Pair<List<TriPoint>, List<TriEdge>>
			getPath(Mesh navMesh, Tri startTri, Point3d startingPt, IPathGoal goal, double radius, AStarSuccess astar) {
		if(astar == null)
			return null;
		// Crossed edges in start-to-goal order; the start point stays fixed during the pull.
		List<TriEdge> pathEdges = getPathEdgePoints(astar.node);
		TriPoint startPoint = new TriPoint(startTri, startingPt);
		List<TriPoint> pathPoints = PathGen.stringPullFixedEndPoints(navMesh, pathEdges, astar.goalReached, startPoint, goal, radius);
		if(pathPoints == null)
			return null;
		return new Pair<List<TriPoint>, List<TriEdge>>(pathPoints, pathEdges);
	}

	/**
	 * g includes the division by speed factors, so it is a cost and equals the geometric length
	 * only where no factor applies.
	 */
	public static double getPathLength(MTSearchNode pathEnd) {
		return pathEnd.g;
	}
	
	/**
	 * Sum of straight segment lengths; 0 for zero or one point.
	 */
	public static double getPathLength(List<TriPoint> pts) {
		double dist = 0;
		TriPoint ptLast = null;
		for(TriPoint pt:pts) {
			if(ptLast != null)
				dist += ptLast.p.distance(pt.p);
			ptLast = pt;
		}
		return dist;
	}
	
	public static ArrayList<TriEdge> getPathEdgePoints(MTSearchNode goalNode) {
		ArrayList<TriEdge> path = new ArrayList<>();
		getPathEdgePoints(goalNode, path);
		return path;
	}

	/**
	 * Walks from the goal node to the root and prepends each node's edge, so the list ends in
	 * start-to-goal order.
	 */
	private static void getPathEdgePoints(MTSearchNode goalNode, List<TriEdge> path) {
		for(;goalNode != null;goalNode = goalNode.parent) {
			goalNode.prependCrossedEdges(path);
		}
	}

	/**
	 * The last bend of the rough string-pulled route kept during A*. It stores the edge where the
	 * bend lies, its location, the cost g to reach it and the goal destination projected from that
	 * location.
	 */
	public static class CornerNode implements Serializable {
		static final long serialVersionUID = 1L;
		public final WingedEdge edge;
		
		public final Point3d loc;

		// Total distance to this CornerNode.
		public final double g;

		// computed by goal.project
		public final GoalDest nearestGoal;
		public final TriPoint nearestGoalPt;
		
		public CornerNode(WingedEdge edge, Point3d loc, double g, GoalDest nearestGoal, TriPoint nearestGoalPt) {
			this.edge = edge;
			this.loc = loc;
			this.g = g;
			this.nearestGoal = nearestGoal;
			this.nearestGoalPt = nearestGoalPt;
		}
		
		@Override
		public boolean equals(Object obj) {
			return obj == this || obj instanceof CornerNode && ((CornerNode)obj).edge == edge &&
					((CornerNode)obj).g == g && ((CornerNode)obj).loc.equals(loc);
		}
		
	}
	
	/**
	 * A search state created when an edge is crossed. The parent chain back to the start node
	 * forms the route, and the chain's edges are read back by getPathEdgePoints.
	 */
	public static class MTSearchNode implements Comparable<MTSearchNode>, Serializable {
		static final long serialVersionUID = 1L;
		public final int id;
		public final MTSearchNode parent;

		// g: distance travelled so far (i.e. distance to this point in the path).
		// h: estimated distance to the goal, from here.
		// f = g+h = estimated path cost.
		public final double g, f;

		/**
		 * The edge *crossed* to get to this node.
		 * Use PathGen.getPathEdgePoints() to request the route's crossed edges as a List.
		 */
		public final WingedEdge edge;

		// may be filled in when the goal is reached
		public Tri dstTri;
		
		 // destpt: just the string-pulled destination point
		public final Point3d destpt;

		public final CornerNode corner;

		/**
		 * Mutable. It is inherited from the parent in the constructor and may then be replaced by
		 * applyEdgeFilter, so any restriction also applies to descendants.
		 */
		public Predicate<SearchConnection> edgeFilter;
		
		public MTSearchNode(int id, MTSearchNode parent, Tri dstTri, WingedEdge edge,
				Point3d dstPt, CornerNode corner, double g, double h) {
			this.id = id;
			this.parent = parent;
			this.edge = edge;
			this.dstTri = dstTri;
			this.destpt = dstPt;
			this.corner = corner;
			this.g = g;
			this.f = g+h;

			// inherit the parent's edge filter
			edgeFilter = parent != null ? parent.edgeFilter : Predicates.alwaysTrue();
		}

		/**
		 * Skips an edge equal to the current head, so the same edge crossed by consecutive nodes
		 * appears once.
		 */
		public void prependCrossedEdges(List<TriEdge> edges) {
			// skip an edge that is already at the front of the list
			if(edge != null && (edges.size() <= 0 || !edge.equals(edges.get(0).edge)))
				edges.add(0, new TriEdge(dstTri, edge));
		}
		
		public Tri destTri() {
			return dstTri;
		}

		public WingedEdge destEdge() {
			return edge;
		}

		public Point3d destPt() {
			return destpt;
		}

		/**
		 * Straight distance from the parent's point; 0 at the root.
		 */
		public double distToDest() {
			return parent != null ? parent.destpt.distance(destpt) : 0;
		}

		/**
		 * Counts this node and all ancestors. This costs time in proportion to depth on every
		 * tie-break.
		 */
		public int getPathCount() {
			int count = 1;
			for(MTSearchNode node = parent;node != null;node = node.parent)
				count++;
			return count;
		}

		@Override
		public int compareTo(MTSearchNode o) {
			// Order by f; ties are broken by path length, then by id.
			int result = Double.compare(f, o.f);
			if(result == 0) {
				if(equals(o))
					return 0;
				// TreeSet ordering needs distinct nodes never to compare as 0. Example: at equal
				// f, a chain of 2 comes before a chain of 3, and at equal length id 4 comes before
				// id 7. Ids of nodes in the open set differ because A* increments nodeid only when
				// it adds a node.
				int count1 = getPathCount();
				int count2 = o.getPathCount();
				assert id != o.id;
				return count1 == count2 ? Integer.signum(id - o.id) : Integer.signum(count1 - count2);
			}
			return result;
		}
		
		@Override
		public boolean equals(Object obj) {
			if(obj == this)
				return true;
			if(!(obj instanceof MTSearchNode))
				return false;
			MTSearchNode node = (MTSearchNode)obj;
			boolean result = g == node.g && f == node.f &&
					theUtil.equal(dstTri, node.dstTri) && theUtil.equal(edge,node.edge) && 
					destpt.equals(node.destpt);
			// result unused
			theUtil.equal(parent,node.parent);
			return result;
		}

		@Override
		public String toString() {
			if(parent == null) {
				return "Node[f=" + s(f) + " pt=" + destPt().toString() + "]";
			} else {
				return "...Node[f=" + s(f) + " pt=" + destPt().toString() + "]";
			}
		}

		/**
		 * Truncates toward zero to two decimals for display: 3.14159 gives 3.14 and -1.239 gives
		 * -1.23.
		 */
		private double s(double d) {
			int i = ((int)(d*100));
			return (i/100.0);
		}
	}

	/**
	 * Return the pair of points on the two given line segments that are closest to each other,
	 * the first on segment a and the second on segment b.
	 */
	private static Point3d[] getClosestPointsLineSegLineSeg(Point3d p1a, Point3d p2a, Point3d p1b, Point3d p2b) {
		// Tests each end point against the other segment.
		double smallestDistSq = Double.POSITIVE_INFINITY;
		Point3d pa = null, pb = null;
		// Only endpoint-to-segment pairs are tried. Example: (0,0,0)-(2,0,0) against
		// (1,1,0)-(1,3,0) is won by case 2 with distance 1, giving pa=(1,0,0) and pb=(1,1,0). On
		// ties the strict < keeps the earlier case.
		for(int m=0;m<4;m++) {
			Point3d tp, l1, l2;
			switch(m) {
			case 0: tp=p1a; l1=p1b; l2=p2b; break;
			case 1: tp=p2a; l1=p1b; l2=p2b; break;
			case 2: tp=p1b; l1=p1a; l2=p2a; break;
			default: tp=p2b; l1=p1a; l2=p2a; break;
			}
			Point3d nearp = Inter3D.nearestPointOnLineSeg(l1, l2, tp);
			double distsq = tp.distanceSquared(nearp);
			if(distsq < smallestDistSq) {
				smallestDistSq = distsq;
				switch(m) {
				case 0:
				case 1: pa=tp; pb=nearp; break;
				default: pa=nearp; pb=tp; break;
				}
			}
		}
		// pa stays null only if no distance compares below infinity, for example when every
		// distance is NaN.
		return pa==null?null:new Point3d[] { pa, pb };
	}

	// FUNNEL ALGORITHM etc.
	
	private static class ReverseList<T> extends AbstractList<T> {
		/**
		 * A read-only reversed view; index 0 maps to the base list's last element, and changes to
		 * the base list show through. subList comes from AbstractList.
		 */
		private final List<T> d_baseList;
		
		public ReverseList(List<T> baseList) {
			this.d_baseList = baseList;
		}
		
		@Override
		public T get(int index) {
			return d_baseList.get(d_baseList.size() - index - 1);
		}

		@Override
		public int size() {
			return d_baseList.size();
		}
	}

	/**
	 * Like stringPullFixedEndPoints, but the start point is slid along the start edge
	 * instead of remaining fixed.
	 */
	public static List<TriPoint> stringPullSlidingEndPoints(Mesh mesh, List<TriEdge> edges, IPathGoal goal, GoalDest goalReached, double radius, double abortDist) {
		assert edges.size() >= 1;
		// Repeats the assertion as a runtime check, because assertions may be disabled.
		if(edges.isEmpty())
			return null;
		assert goalReached != null;
		Mesh.SplitEdge[] shortenedEdges = mesh.getShortenedEdges(radius);
		TriEdge startEdge = edges.get(0);
		TriEdge endEdge = edges.get(edges.size()-1);
		
		// The first pull goes from the end back to the start edge.
		List<TriEdge> pullEdges = new ReverseList(edges);

		Tri endTri = endEdge.getValidTri();
		TriPoint endPoint;
		
		// A point goal ends at that point, moved into endTri if it was registered in another
		// triangle.
		if(goalReached.point != null) {
			endPoint = goalReached.point;
			assert endPoint != null;
			if(endPoint.tri != endTri)
				endPoint = new TriPoint(endTri, endPoint.p);
		} else {
			// An edge goal ends at the point of the end edge closest to the start edge, then moved
			// onto its walkable span.
			assert goalReached.edge == endEdge.edge;
			Point3d[] initEndPoints = getClosestPointsLineSegLineSeg(startEdge.edge.base.n1.p, startEdge.edge.base.n2.p,
					endEdge.edge.base.n1.p, endEdge.edge.base.n2.p);
			endPoint = getWalkablePointOnEdge(
					shortenedEdges, endEdge.edge, new TriPoint(endTri, initEndPoints[1]));
			if(endPoint == null) {
				System.err.println("endPoint is null");
				return null;
			}
			if(edges.size() < 2)
				return Arrays.asList(endPoint);
			// The end point already lies on the goal edge, so that edge is dropped from the
			// reversed list. The dropped edge is the reversed list's first element.
			if(goalReached.edge == endEdge.edge)
				pullEdges = pullEdges.subList(1, edges.size());
		}
		// First pull runs backwards from the end with the start edge as goal. The last pulled
		// point is therefore the start point, chosen on the start edge.
		List<TriPoint> points = stringPullImpl(shortenedEdges, pullEdges, goalReached, endPoint, new EdgeGoal(startEdge.edge));
		if(points == null || points.isEmpty())
			return null;

		// The last pulled point lies on the start edge
		TriPoint startPoint = points.get(points.size()-1);
		// Second pull runs forward from that start point over the edges after the start edge,
		// towards the real goal.
		pullEdges = edges.subList(1, edges.size());
		points = stringPullImpl(shortenedEdges, pullEdges, goalReached, startPoint, goal);
		if(points == null || points.isEmpty())
			return null;
		return points;
	}

	public static List<TriPoint> stringPullFixedEndPoints(Mesh mesh, List<TriEdge> edges, GoalDest goalReached, TriPoint startPoint, IPathGoal goal, double radius) {
		// Fetched again on every call for the given radius.
		Mesh.SplitEdge[] shortenedEdges = mesh.getShortenedEdges(radius);
		// With no crossed edges, start and goal share a region: the route is a straight step to
		// the projected goal, or only the start when the two agree within 1e-6 on each axis.
		if(edges.isEmpty()) {
			TriPoint endPoint = goal.project(goalReached, shortenedEdges, startPoint.p);
			if(endPoint == null)
				return null;
			if(!startPoint.p.epsilonEquals(endPoint.p, 1e-6))
				return Arrays.asList(startPoint, endPoint);
			else
				return Arrays.asList(startPoint);
		} else {
			return stringPullImpl(shortenedEdges, edges, goalReached, startPoint, goal);
		}
	}
	
	/**
	 * Pulls from startPoint across edges towards the goal, adding bend and crossing points in
	 * forward order. Returns null when the goal cannot be projected or an edge has no walkable
	 * point.
	 */
	private static ArrayList<TriPoint> stringPullImpl(Mesh.SplitEdge[] shortenedEdges,
			List<TriEdge> edges, GoalDest goalReached, TriPoint startPoint, IPathGoal goal) {
		int endIx = edges.size()-1;
		// An EdgeGoal whose edge is the last crossed edge leaves that edge out, because the goal
		// projection already places the end point on it.
		if(!edges.isEmpty() &&
				goal instanceof EdgeGoal &&
					((EdgeGoal)goal).edge == edges.get(edges.size()-1).edge)
			endIx--;
		ArrayList<TriPoint> points = new ArrayList<>();
		points.add(startPoint);
		List<TriPoint> revPoints = new ArrayList<>();
		TriPoint previous = startPoint;
		// Each round re-projects the goal from the latest point, runs the funnel, then resumes
		// after the returned bend index; the loop's m++ gives bend+1. Example: with edges 0..4 and
		// a bend at 2, the next round covers edges 3..4. When no bend remains the result is
		// endIx+1, so m becomes endIx+2 and the loop ends.
		for(int m=0;m<=endIx+1;m++) {
			TriPoint endPoint = goal.project(goalReached, shortenedEdges, previous.p);
			if(endPoint == null)
				return null;
			m = stringPullNext(edges, m, endIx, previous, endPoint, shortenedEdges, revPoints);
			// -1 marks an edge with no walkable point on the line.
			if(m == -1)
				return null;
			// revPoints holds the points from the bend back towards the start, so it is read from
			// its end to restore forward order.
			for(int n=revPoints.size()-1;n>=0;n--) {
				TriPoint nextPoint = revPoints.get(n);
				// skip points that coincide with the previous one
				if(!nextPoint.p.epsilonEquals(previous.p, 1e-6)) {
					points.add(nextPoint);
					previous = nextPoint;
				}
			}
		}
		return points;
	}

	/**
	 * Equal when x and y each differ by at most tol; z is ignored.
	 */
	private static boolean eq2d(Point3d p1, Point3d p2, double tol) {
		return Math.max(Math.abs(p1.x - p2.x),Math.abs(p1.y - p2.y)) <= tol;
	}

	/**
	 * The funnel algorithm. Fills revPoints with the points up to the next bend, in reverse order.
	 * 
	 * Returns the index of the first bend, or -1 on failure.
	 */
	private static int stringPullNext(List<TriEdge> edges, int edgesBeginIx, int edgesEndIx,
			TriPoint startPoint, TriPoint endPoint, Mesh.SplitEdge[] shortenedEdges, List<TriPoint> revPoints) {
		// When a split edge has two candidate ends, the resolver chooses between them. revPoints
		// is read at call time; it is never empty, because endPoint is added before any edge is
		// classified.
		Mesh.SplitEdge.ILocResolver resolver = new Mesh.SplitEdge.ILocResolver() {
			@Override
			public double resolve(Mesh.SplitEdge sedge, double t1, double t2, double t) {
				assert !revPoints.isEmpty();
				// pick the end nearest to the most recently added point
				Point3d pathEnd = revPoints.get(revPoints.size()-1).p;
				Point3d p1 = sedge.get(t1), p2 = sedge.get(t2);
				double distsq1 = p1.distanceSquared(pathEnd);
				double distsq2 = p2.distanceSquared(pathEnd);
				return distsq1 <= distsq2 ? t1 : t2;
			}
		};
		double[] st = new double[2]; // used to store the results from getNearestT...
		TriPoint pnext = endPoint;
		revPoints.clear();
		revPoints.add(pnext);
		// endIx+1 means that no edge bends the line.
		int nextBendIx = edgesEndIx+1;
		// Walks edges from the end towards the start and tests the straight line startPoint to
		// pnext against each edge. A bend makes that edge point the new target, clears revPoints
		// and records the index, so the returned index is the bend nearest the start. Non-bend
		// crossings are kept as points too.
		for(int m=edgesEndIx;m>=edgesBeginIx;m--) {
			TriEdge triEdge = edges.get(m);
			WingedEdge edge = triEdge.edge;
			Pair<Boolean,Point3d> cresult = classifySPEdge(
					startPoint.p, pnext.p, edge, shortenedEdges, resolver, st);
			if(cresult == null)
				return -1;
			TriPoint epoint = new TriPoint(triEdge.getValidTri(), cresult.v2);
			if(cresult.v1) {
				nextBendIx = m;
				revPoints.clear();
				pnext = epoint;
			}
			revPoints.add(epoint);
			// The crossing coincides with the start, so earlier edges need not be tested.
			if(startPoint.p.equals(epoint.p))
				break;
		}
		return nextBendIx;
	}

	private static Inter3D.LinesegClassify getNearestT(Point3d l1, Point3d l2, WingedEdge edge, double[] st) {
		final double tol = 1e-9;
		// Work in 2D unless either segment is degenerate in 2D.
		Point3d e1=edge.base.n1.p, e2=edge.base.n2.p;
		// When both segments have extent in xy, the test uses z=0 so that heights do not affect
		// crossings. Otherwise the full 3D segments are used.
		if(!eq2d(l1, l2, tol) && !eq2d(e1,e2,tol)) {
			return Inter3D.getNearestTLinesegLineSeg(l1.x, l1.y, 0, l2.x, l2.y, 0,
					e1.x, e1.y, 0, e2.x, e2.y, 0, tol, st);
		} else {
			return Inter3D.getNearestTLinesegLineSeg(l1, l2, e1, e2, tol, st);
		}
	}

	private static Pair<Boolean,Point3d> classifySPEdge(Point3d startPoint, Point3d endPoint, WingedEdge edge, Mesh.SplitEdge[] sedges, double[] st) {
		return classifySPEdge(startPoint, endPoint, edge, sedges, Mesh.SplitEdge.DEF_RESOLVER, st);
	}

	// Classifies the relationship between the line startPoint->endPoint and the edge.
	// Returns whether the line bends at the edge, and the nearest walkable point on the edge,
	// or null if the edge has no walkable point.
	//
	// st is a double[2] output param: the second index is set to the nearest T on edge.
	private static Pair<Boolean,Point3d> classifySPEdge(Point3d startPoint, Point3d endPoint, WingedEdge edge,
			Mesh.SplitEdge[] sedges, Mesh.SplitEdge.ILocResolver resolver, double[] st) {
		Inter3D.LinesegClassify lsc = getNearestT(startPoint, endPoint, edge, st);
		Mesh.SplitEdge sedge = sedges[edge.id];
		// The crossing parameter st[1] is moved onto the walkable span when the edge is shortened.
		// NaN means no walkable point, which gives null.
		double t = sedge!=null ? sedge.findClosest(st[1],resolver) : st[1];
		if(Double.isNaN(t))
			return null;
		Point3d p = edge.get(t);
		// A bend occurs when the line misses the edge, or when the walkable span moves t by more
		// than 1e-9. Example: a crossing at t=0.5 that comes back as 0.6 turns the route at
		// edge.get(0.6).
		boolean corner = lsc == Inter3D.LinesegClassify.NO_INTERSECT || !theUtil.eq(t, st[1], 1e-9);
		Boolean bcorner = corner?Boolean.TRUE:Boolean.FALSE;
		return new Pair<Boolean, Point3d>(bcorner, p);
	}

	private static Point2d p2d(Point3d p) {
		return new Point2d(p.x, p.y);
	}

	/**
	 * Compares only x and y, each with tolerance 1e-9.
	 */
	private static boolean eq2d(Point3d p1, Point3d p2) {
		return theUtil.eq(p1.x, p2.x, 1e-9) && theUtil.eq(p1.y, p2.y, 1e-9);
	}

	private static TriPoint getWalkablePointOnEdge(Mesh.SplitEdge[] shortenedEdges, WingedEdge edge, TriPoint tp) {
		Mesh.SplitEdge sedge = shortenedEdges[edge.id];
		// An unshortened edge returns tp unchanged.
		return sedge == null ? tp : sedge.findClosest(tp);
	}

	private static Point3d getWalkablePointOnEdge(Mesh.SplitEdge[] shortenedEdges, WingedEdge edge, Point3d p) {
		Mesh.SplitEdge sedge = shortenedEdges[edge.id];
		return sedge == null ? p : sedge.findClosest(p);
	}

	private static TriPoint getWalkablePointOnEdge(Mesh.SplitEdge[] shortenedEdges, WingedEdge edge, Tri tri, double t) {
		// A NaN from the split edge means no walkable point, which gives null.
		t = getWalkableTOnEdge(shortenedEdges, edge, t, Mesh.SplitEdge.DEF_RESOLVER);
		if(Double.isNaN(t))
			return null;
		return new TriPoint(tri, Util3D.linesegPoint(edge.base.n1.p, edge.base.n2.p, t));
	}

	private static double getWalkableTOnEdge(Mesh.SplitEdge[] shortenedEdges, WingedEdge edge, double t, Mesh.SplitEdge.ILocResolver resolver) {
		Mesh.SplitEdge sedge = shortenedEdges[edge.id];
		if(sedge != null) {
			t = sedge.findClosest(t, resolver);
		}
		return t;
	}

	/**
	 * Seeds the open set from the edges touching the start point, or from the start triangle alone
	 * when none touch. Each touching edge enters with the tri beyond it, or tri-less when the
	 * filter accepts only the edge. Filtered and untravellable edges are skipped. Seeded edges go
	 * into closed so the search never re-enters through them. Returns the next unused node id.
	 */
	public static int getStartNodes(Mesh.SplitEdge[] sedges, int startid, Point3d startPt, Tri startTri, WingedEdge startEdge, Vertex startVertex, IPathGoal goal,
			Predicate<PathChange> pathFilter, Collection<MTSearchNode> open, Set<WingedEdge> closed) {
		TriEdge[] edges = Mesh.getTouchingEdges(startTri, startEdge, startVertex, startPt);
		if(edges.length == 0) {
			if(pathFilter.test(new PathChange(startTri, null)))
				open.add(getStartNode(sedges, startid++, goal, startTri, null, startPt));
		} else {
			PathChange pc = new PathChange();
			for(TriEdge edge : edges) {
				Tri dstTri = edge.tri;
				if(!pathFilter.test(pc.set(dstTri, edge.edge))) {
					if(pathFilter.test(pc.set(null, edge.edge)))
						dstTri = null;
					else
						continue;
				}
				if(sedges[edge.edge.id] != null && !sedges[edge.edge.id].isTravellable())
					continue;
				closed.add(edge.edge);
				open.add(getStartNode(sedges, startid++, goal, dstTri, edge.edge, startPt));
			}
		}
		return startid;
	}

	/**
	 * @return the goal node of the found path, or null if no path was found
	 */
	public static MTSearchNode getPathAStar(Mesh navMesh, Tri startTri, WingedEdge startEdge, Vertex startVertex,
			Point3d startPt, IPathGoal goal, double radius, double abortDist,
			Predicate<PathChange> pathFilter) {
		// Drops goalReached. getPath with an AStarSuccess needs it, so callers of that method use
		// getPathAStarDetailed.
		IAStarResult result = PathGen.getPathAStarDetailed(navMesh, startTri, startEdge, startVertex, startPt, goal, radius, abortDist, pathFilter);
		if(result instanceof AStarSuccess) {
			AStarSuccess success = (AStarSuccess)result;
			return success.node;
		} else {
			return null;
		}
	}

	/**
	 * Marker for the two outcomes, AStarSuccess and AStarFailure.
	 */
	public static interface IAStarResult {
		
	}

	public static class AStarSuccess implements IAStarResult {
		public final MTSearchNode node;
		public final GoalDest goalReached;
		
		public AStarSuccess(MTSearchNode node, GoalDest goalReached) {
			this.node = node;
			this.goalReached = goalReached;
		}
	}
	
	public static class AStarFailure implements IAStarResult {
		/**
		 * A bitmask of the flags below, ORed while searching.
		 */
		public final int types;
		public static final int BOUNDARY = 0x1;
		public static final int PATH_TOO_NARROW = 0x2;
		public static final int EDGE_FILTERED = 0x4;
		public static final int TOO_FAR = 0x8;

		public AStarFailure(int types) {
			this.types = types;
		}

		/**
		 * True only when every bit of type is set. Example: types=0x5 passes testBoundary and
		 * testEdgeFiltered but not testPathTooNarrow.
		 */
		public boolean test(int type) {
			return (types & type) == type;
		}

		// It can also have a combination of these.

		public boolean testBoundary() {
			return test(BOUNDARY);
		}

		public boolean testPathTooNarrow() {
			return test(PATH_TOO_NARROW);
		}

		public boolean testEdgeFiltered() {
			return test(EDGE_FILTERED);
		}

		public boolean testTooFar() {
			return test(TOO_FAR);
		}

	}
	
	/**
	 * Prints one mapped value per node from the given node back to the root.
	 */
	private static <T> void printNodeData(MTSearchNode node, Function<MTSearchNode, T> mapper) {
		for(;node != null;node = node.parent)
			System.out.println(mapper.apply(node));
	}

	private static void printPoints(MTSearchNode node) {
		printNodeData(node, (n)->n.destpt);
	}

	private static void printEdges(MTSearchNode node) {
		printNodeData(node, (n)->n.edge);
	}

	private static void printGs(MTSearchNode node) {
		printNodeData(node, (n)->n.g);
	}

	private static void printFs(MTSearchNode node) {
		printNodeData(node, (n)->n.f);
	}

	public static IAStarResult getPathAStarDetailed(Mesh navMesh, Tri startTri, WingedEdge startEdge, Vertex startVertex,
			Point3d startPt, IPathGoal goal, double radius, double abortDist, Predicate<PathChange> pathFilter) {
		// A missing start triangle is reported as TOO_FAR.
		if(startTri == null)
			return new AStarFailure(AStarFailure.TOO_FAR);
		Mesh.SplitEdge[] sedges = navMesh.getShortenedEdges(radius);
		// getMinDistance is a lower bound. Infinity means the goal has no walkable part, and a
		// bound above abortDist cannot lead to a path within it.
		double minStartDist = goal.getMinDistance(sedges, startPt);
		if(Double.isInfinite(minStartDist))
			return new AStarFailure(AStarFailure.PATH_TOO_NARROW);
		else if(minStartDist > abortDist)
			return new AStarFailure(AStarFailure.TOO_FAR);
		// open is ordered by MTSearchNode.compareTo. edgeNodes holds the pending node per edge, so
		// a cheaper route to the same edge can replace it by removal and re-insertion.
		TreeSet<MTSearchNode> open = new TreeSet<>();
		Set<WingedEdge> closed = new IdSet<>();
		Map<WingedEdge,MTSearchNode> edgeNodes = new LinkedIdentityHashMap();
		int failures = 0;
		MTSearchNode goalNode = null;
		GoalDest reachResult = null;
		int nodeid = 0;
		nodeid = getStartNodes(sedges, nodeid, startPt, startTri, startEdge, startVertex, goal, pathFilter, open, closed);
		
		PathChange pc = new PathChange();
		while(!open.isEmpty()) {
			MTSearchNode node = open.pollFirst();

			Tri destTri = node.destTri();
			WingedEdge crossedEdge = node.destEdge();
			// The goal is tested when a node is polled, not when it is created, so the node that
			// reaches it has the lowest f still open.
			GoalDest result = goal.testReached(pc.set(destTri, crossedEdge, node));
			if(result != null) {
				// A tri-less node that reaches the goal through a non-exit edge gets the tri
				// beyond that edge. prependCrossedEdges stores dstTri in each TriEdge for the
				// string pull.
				if(destTri == null && !crossedEdge.isExit()) {
					Tri triBefore = node.parent != null ? node.parent.dstTri : startTri;
					node.dstTri = crossedEdge.getAdjTri(triBefore);
				}
				goalNode = node;
				reachResult = result;
				break;
			} else if(destTri != null) {
				if(crossedEdge != null) {
					closed.add(crossedEdge);
					// the edge is closed now, so its pending node is no longer tracked
					edgeNodes.remove(crossedEdge);
				}

				for(SearchConnection connection : node.dstTri.searchConnections) {
					if(node.edgeFilter.test(connection)) {
						WingedEdge edge = connection.eu.wedge;
						if(edge == crossedEdge || closed.contains(edge))
							continue;
						// Each skipped connection records its reason. When the open set empties,
						// those reasons become the failure types.
						if(edge.isBoundary()) {
							failures |= AStarFailure.BOUNDARY;
							continue;
						}
						Mesh.SplitEdge sedge = sedges[edge.id];
						// A shortened edge with no splits has no span wide enough for the radius.
						if(sedge != null && sedge.splits.length == 0) {
							failures |= AStarFailure.PATH_TOO_NARROW;
							continue;
						}
						Tri adjTri = connection.tri;

						// Same fallback as at the start: the tri beyond is dropped when only the
						// edge passes the filter.
						if(!pathFilter.test(pc.set(adjTri, edge, node))) {
							if(adjTri == null || !pathFilter.test(pc.set(null, edge, node))) {
								failures |= AStarFailure.EDGE_FILTERED;
								continue;
							}
							adjTri = null;
						}
						{
							MTSearchNode tentativeNode = getNextNode(navMesh, sedges, new TriPoint(startTri, startPt),
									goal, radius, nodeid, node, adjTri, edge);
							// Drops the node without setting a flag, so a search cut off only by
							// abortDist can fail with types 0.
							if(tentativeNode.f > abortDist)
								continue;
							MTSearchNode existingNode = edgeNodes.get(edge);

							// Replaces the pending node only when the new g is strictly lower; at
							// equal g the older node stays. nodeid advances only for added nodes,
							// so a discarded tentative node's id is reused.
							if(existingNode == null || tentativeNode.g < existingNode.g) {
								if(existingNode != null)
									open.remove(existingNode);
								open.add(tentativeNode);
								edgeNodes.put(edge,tentativeNode);
								nodeid++;
							}
						}
					}
				}
			}
		}
		if(goalNode != null)
			return new AStarSuccess(goalNode, reachResult);
		else
			return new AStarFailure(failures);
	}

	private static double getModifiedDistToDest(Tri crossedTri, double distToDest) {
		// Divides by a FACTOR speed modifier. Example: 10 units at factor 2 cost 5; any other type
		// leaves the distance as it is.
		if(crossedTri != null && crossedTri.terrain != null &&
				crossedTri.getSpeedModifier().type == SpeedModifier.Type.FACTOR)
			return distToDest / crossedTri.getSpeedModifier().value;
		else
			return distToDest;
	}

	private static MTSearchNode getNextNode(Mesh mesh, Mesh.SplitEdge[] sedges, TriPoint startPt, IPathGoal goal,
			double radius, int id, MTSearchNode parent, Tri dstTri, WingedEdge edge) {
		// g runs through the corner that the rough pull found. h is the distance to the goal
		// destination projected from that corner; for a MultiEdgeGoal this is the edge chosen
		// there.
		Pair<CornerNode, Point3d> spresult = stringPullQuickAndDirty(mesh, sedges, goal, parent, edge);
		CornerNode corner = spresult.v1;
		Point3d dstPt = spresult.v2;
		double g = calcG(sedges, parent, dstPt, corner);
		double h = goal.getDistance(sedges, corner.nearestGoal, dstPt);
		MTSearchNode node = new MTSearchNode(id, parent, dstTri, edge, dstPt, corner, g, h);
		applyEdgeFilter(node, dstTri, edge);
		return node;
	}

	// Advances the corner from the parent's corner until the new edge is visible from it.
	// Returns the resulting corner and the destination point on the edge.
	private static Pair<CornerNode, Point3d> stringPullQuickAndDirty(Mesh mesh, Mesh.SplitEdge[] sedges, IPathGoal goal,
			MTSearchNode parent, WingedEdge edge) {
		// temporary node for the edge being tested
		MTSearchNode testNode = new MTSearchNode(-1, parent, null, edge, GeomConstants.PNT3D_ORIGIN, parent.corner, 0, 0);
		CornerNode corner = testNode.parent.corner;
		// Each round either returns a point on the new edge or moves the corner to a later edge of
		// the chain.
		while(corner.edge != testNode.edge) {
			NextCorner nextCorner = findNextCorner(mesh, sedges, corner, goal, testNode);
			// No bend lies between the corner and the new edge. The point is the walkable point of
			// the edge nearest the goal projection from the corner.
			if(nextCorner == null) {
				Point3d dstPt = getClosestPointOnEdge(testNode.edge, sedges[testNode.edge.id], corner.nearestGoalPt.p);
				return new Pair<CornerNode, Point3d>(corner, dstPt);
			}
			WingedEdge nextCornerEdge = nextCorner.edge;
			Point3d nextCornerPt = nextCorner.edgePt;
			if(nextCornerEdge == testNode.edge)
				return new Pair<CornerNode, Point3d>(corner, nextCornerPt);
			// Re-projects the goal from the new corner so that later distances aim from it.
			Pair<GoalDest, TriPoint> projected = goal.project(sedges, nextCornerPt);
			assert projected != null;
			// Finds the ancestor that crossed the new corner's edge, so that calcG can weight the
			// distance to the corner by the speed factors along the chain. Without one, the
			// straight distance is used.
			MTSearchNode cornerNode = parent;
			while(cornerNode != null && cornerNode.edge != nextCornerEdge)
				cornerNode = cornerNode.parent;
			assert cornerNode != null;
			double cornerG = cornerNode != null ? calcG(sedges, cornerNode, nextCornerPt, corner)
					: corner.g + corner.loc.distance(nextCornerPt);
			corner = new CornerNode(nextCornerEdge, nextCornerPt, cornerG, projected.v1, projected.v2);
		}
		assert false;
		return new Pair<CornerNode, Point3d>(corner, corner.loc);
	}

	private static class NextCorner {
		public final WingedEdge edge;
		public final Point3d edgePt;
		public final boolean isCorner;

		public NextCorner(WingedEdge edge, Point3d edgePt, boolean isCorner) {
			this.edge = edge;
			this.edgePt = edgePt;
			this.isCorner = isCorner;
		}
	}

	/**
	 * Walks from nextNode back towards prevCorner's edge, testing the line from prevCorner.loc to
	 * endPt against each crossed edge; endPt starts as the goal projection. Each bend moves endPt
	 * to that edge's point and continues with the parent. The first straight edge ends the walk.
	 * If no bend was found, nextNode's edge is returned as reachable, not as a corner. If the walk
	 * stops before any bend, the result is null.
	 */
	private static NextCorner findNextCorner(Mesh mesh, Mesh.SplitEdge[] sedges, CornerNode prevCorner, IPathGoal goal, MTSearchNode nextNode) {
		Point3d endPt = prevCorner.nearestGoalPt.p;
		WingedEdge cornerEdge = prevCorner.edge;
		MTSearchNode node = nextNode;
		double[] st = new double[2]; // used to store the results from getNearestT...
		// walk back from nextNode towards the previous corner
		while(node != null && node.edge != null && node.edge != prevCorner.edge) {
			Pair<Boolean,Point3d> cresult = classifySPEdge(prevCorner.loc, endPt, node.edge, sedges, st);
			assert cresult != null;
			if(cresult.v1) {
				endPt = cresult.v2;
				cornerEdge = node.edge;
				node = node.parent;
			} else {
				if(cornerEdge == prevCorner.edge) {
					// The point is the crossing itself when nextNode was the edge tested, or else
					// the walkable point on nextNode's edge nearest endPt.
					Point3d testEdgePt = nextNode == node ?
							cresult.v2 :
							getClosestPointOnEdge(nextNode.edge, sedges[nextNode.edge.id], endPt);
					return new NextCorner(nextNode.edge, testEdgePt, false);
				}
				break;
			}
		}
		if(cornerEdge != prevCorner.edge)
			return new NextCorner(cornerEdge, endPt, true);
		return null;
	}

	// Distance from startCorner to endPt along the node chain, weighted by the speed modifiers
	// of the crossed tris, plus the corner's own distance.
	private static double calcG(Mesh.SplitEdge[] sedges, MTSearchNode node, Point3d endPt, CornerNode startCorner) {
		double[] st = new double[2];
		SpeedModifier speedModifier = getModifier(node.dstTri);
		double totDist = 0;
		// Walks back to the corner's edge and splits the line wherever the speed modifier changes.
		// Example: endPt lies in a tri with factor 2, the line crosses the boundary 4 units before
		// endPt, and 2 plain units remain to the corner. The cost is 4/2 + 2/1 = 4, plus corner.g.
		for(;node.edge != null && node.edge != startCorner.edge && node.parent != null;node = node.parent) {
			Tri crossedTri = node.parent.dstTri;
			SpeedModifier triMod = getModifier(crossedTri);
			if(!theUtil.equal(triMod, speedModifier)) {
				Pair<Boolean,Point3d> cresult = classifySPEdge(startCorner.loc, endPt, node.edge, sedges, st);
				Point3d isectPt = cresult.v2;
				double segmentDist = isectPt.distance(endPt);
				totDist += segmentDist / getModFactor(speedModifier);
				speedModifier = triMod;
				endPt = isectPt;
			}
		}
		double finalDist = startCorner.loc.distance(endPt);
		totDist += finalDist / getModFactor(speedModifier);
		return startCorner.g + totDist;
	}

	private static SpeedModifier getModifier(Tri tri) {
		// Only FACTOR modifiers count. Null stands for factor 1 and matches other null modifiers
		// in the change test.
		if(tri != null && tri.terrain != null && tri.getSpeedModifier().type == SpeedModifier.Type.FACTOR)
			return tri.getSpeedModifier();
		return null;
	}

	private static double getModFactor(SpeedModifier modifier) {
		return modifier != null ? modifier.value : 1;
	}

	/**
	 * Nearest parameter on the full segment, moved onto the walkable span when a split edge is
	 * given.
	 */
	private static Point3d getClosestPointOnEdge(WingedEdge edge, Mesh.SplitEdge sedge, Point3d p) {
		double neart = Inter3D.nearestTOnLineSeg(edge.base.n1.p, edge.base.n2.p, p);
		if(sedge == null)
			return Util3D.linesegPoint(edge.base.n1.p, edge.base.n2.p, neart);
		double sedget = sedge.findClosest(neart);
		assert !Double.isNaN(sedget);
		return sedge.get(sedget);
	}

	private static MTSearchNode getStartNode(Mesh.SplitEdge[] sedges, int id, IPathGoal goal, Tri startTri,
			WingedEdge startEdge, Point3d startPt) {
		// Requires the goal to project from the start point. The start corner costs 0, and h is
		// measured to that projection.
		Pair<GoalDest, TriPoint> projected = goal.project(sedges, startPt);
		assert projected != null;
		MTSearchNode node = new MTSearchNode(id, null, startTri, startEdge, startPt,
				new CornerNode(startEdge, startPt, 0, projected.v1, projected.v2), 0,
				goal.getDistance(sedges, projected.v1, startPt));
		applyEdgeFilter(node, startTri, startEdge);
		return node;
	}

	// After entering a transport node through a transport door, don't leave through its doors.
	private static void applyEdgeFilter(MTSearchNode node, Tri tri, WingedEdge edge) {
		// The restriction is set only on entry into a transport node through a transport door.
		// Descendants inherit it until another such entry replaces it.
		if(tri != null && tri.node != null && tri.node.isTransportNode() && edge != null && edge.isTransportDoor())
			node.edgeFilter = rejectAllConnectedDoors(tri.node);
	}

	public static Predicate<SearchConnection> rejectAllConnectedDoors(ANode node) {
		return new APredicate<SearchConnection>() {
			@Override
			public boolean test(SearchConnection t) {
				// Queries the node's door edges on every test, so changes to that set apply at
				// once.
				return !node.getDoorEdges().contains(t.eu.wedge);
			}
		};
	}
}

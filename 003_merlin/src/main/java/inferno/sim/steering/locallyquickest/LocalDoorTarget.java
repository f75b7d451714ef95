package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.IElevator;
import inferno.data2.Mesh;
import inferno.data2.Occupant;
import inferno.data2.Tri;
import inferno.data2.TriEdge;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.WingedEdgeUse;
import inferno.sim.ElevatorModel;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.DoorSeek;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.Estimate;
import inferno.sim.path.ExitSeek;
import inferno.sim.path.IPath;
import inferno.sim.path.IPathSeek;
import inferno.sim.path.PartialPath;
import inferno.sim.path.Path;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathGen;
import inferno.sim.path.WaypointSeek;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Inter3D;
import melvotra.util.Filters;
import melvotra.util.Pair;

/**
 * A local door target corresponds to a door that is locally reachable, according to the
 * {@link ILocalTarget} definition.
 * 
 */
public class LocalDoorTarget implements ILocalTarget, Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * The door to try and optimize against.
	 */
	public final WingedEdge door;

	/**
	 * If it's a virtualDoor we want to mark it when we create a path to here by giving
	 * something to the {@link WaypointSeek} or {@link DoorSeek}.
	 */
	public final boolean isVirtual;

	public LocalDoorTarget(WingedEdge door)
	{
		this(door, false);
	}

	public LocalDoorTarget(WingedEdge door, boolean isVirtual)
	{
		this.door = door;
		this.isVirtual = isVirtual;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Identity of the door alone decides equality; isVirtual is ignored, so virtual and plain
		// targets for one door compare equal.
		return obj == this
				|| obj instanceof LocalDoorTarget && ((LocalDoorTarget) obj).door == door;
	}

	@Override
	public int hashCode()
	{
		return 0x9243a834 ^ door.hashCode();
	}

	/**
	 * The distance vector from the agent's location to this door, taken from the room's distance
	 * field.
	 */
	@Override
	public Vector3d getNaiveDistanceVec(KB kb, OccAgent agent, ANode room)
	{
		return (Vector3d) kb.getPathEstimates().getDistanceField(kb, room, door)
				.getValue(agent.getLoc());
	}

	/**
	 * Check if the target is reachable.
	 */
	@Override
	public boolean isReachable(KB kb, OccAgent agent, Predicate<PathChange> pathPlanningFilter)
	{
		final PathGen.IPathGoal pathGoal = new PathGen.EdgeGoal(door);
		final PathGen.IAStarResult searchResult = getPathAStar(kb, agent, pathPlanningFilter,
				pathGoal);
		// A null result, meaning the door is blocked for good, counts as unreachable.
		return searchResult instanceof PathGen.AStarSuccess;
	}

	/**
	 * Gets a path from the agent to this door, continuing toward the global target.
	 */
	@Override
	public LocallyQuickest.LQuickPath getLocalPath(KB kb, OccAgent agent,
			Predicate<PathChange> pathPlanningFilter, IGlobalTarget gTarget,
			Estimate.DoorToGoalValue tailInfo)
	{
		// Set the path p to be to the door.
		final PathGen.IPathGoal pathGoal = new PathGen.EdgeGoal(door);

		final Mesh m = kb.getMesh();
		final Occupant occ = agent.getOcc();

		final PathGen.IAStarResult searchResult = getPathAStar(kb, agent, pathPlanningFilter,
				pathGoal);
		// Null means the door is filtered out, closed and never reopens.
		if( searchResult == null || searchResult instanceof PathGen.AStarFailure )
		{
			// Evidently, there's something in the way of the target (very awkward).
			return null;
		}

		final Pair<List<TriPoint>, List<TriEdge>> pathResult = PathGen.getPath(m, occ.tri, occ.loc,
				pathGoal, occ.bodyShape.getGeomRadius(), (PathGen.AStarSuccess) searchResult);
		if( pathResult == null )
		{
			// Evidently, there's something in the way of the target.
			return null;
		}

		final ArrayList<TriEdge> pathEdges = new ArrayList<>(pathResult.v2);
		final List<TriPoint> pts = pathResult.v1;

		// Get the path and cost estimate info
		Pair<IPath, Estimate.PointToGoalDist> p;

		// A door that belongs to the global target is an exit, and the path ends at it; any other
		// door needs the tail toward the goal.
		final boolean isGTarget = gTarget.isLocalTarget(this);

		if( isGTarget )
		{
			final Predicate<WingedEdge> edgeFilter = getEdgeFilter(pathEdges);
			p = createPathToExit(m, pts, door, occ.bodyShape.getGeomRadius(), edgeFilter);
		}
		else
		// an internal door on the way to the global target
		{
			// The tail estimate must know every door on the way, or this direction is null.
			final DoorDir dir = tailInfo.getDir(door);
			assert dir != null;

			// One edge past the door is added so the edge filter lets the agent cross the door,
			// not just reach it.
			final TriEdge addEdge = getFirstEdgeInRoom(door, dir);
			pathEdges.add(addEdge);

			// The midpoint of that edge gives a point beyond the door for aiming at the usable
			// part of the door.
			final Point3d ptBeyond = addEdge.edge.base.midpoint();
			final DoorDir doorDir = dir;

			final Predicate<WingedEdge> edgeFilter = getEdgeFilter(pathEdges);

			p = createPathToInternalDoor(agent, m, pts, door, doorDir, ptBeyond, edgeFilter,
					tailInfo);
		}
		// The edge list is kept with the path, so spare capacity is dropped.
		pathEdges.trimToSize();

		return new LocallyQuickest.LQuickPath(p.v1, pathEdges, p.v2);
	}

	private static Predicate<WingedEdge> getEdgeFilter(List<TriEdge> pathEdges)
	{
		// Only door nodes crossed by the path are allowed, so the path seeks cannot stray through
		// other doors.
		final ArrayList<ANode> allowedDoorNodes = new ArrayList<>(2);
		for( TriEdge edge : pathEdges )
		{
			if( edge.edge.isDoor() )
				allowedDoorNodes.add(edge.edge.data.node);
		}
		allowedDoorNodes.trimToSize();

		final Predicate<WingedEdge> edgeFilter = EdgeFilters.filterDoors(Filters
				.accept(allowedDoorNodes));
		return edgeFilter;
	}

	/**
	 * Finds the first triangle past the door in the given direction (or before it, if there is
	 * none past it) and an edge of that triangle other than the door, preferring non-boundary
	 * edges.
	 */
	public static TriEdge getFirstEdgeInRoom(final WingedEdge edge, final DoorDir dir)
	{
		// When no triangle lies past the door in this direction, the triangle on the near side is
		// used.
		Tri firstTri = edge.getDestTri(dir);
		if( firstTri == null )
			firstTri = edge.getSrcTri(dir);

		WingedEdge firstEdge = null;
		for( WingedEdgeUse eu : firstTri.eu )
		{
			// Any other edge is taken at first, then replaced by a later non-boundary edge, so a
			// non-boundary edge wins when there is one.
			if( eu.wedge != edge && (firstEdge == null || !eu.wedge.isBoundary()) )
				firstEdge = eu.wedge;
		}
		assert firstEdge != null;

		return new TriEdge(firstTri, firstEdge);
	}

	private PathGen.IAStarResult getPathAStar(KB kb, OccAgent agent,
			Predicate<PathChange> pathPlanningFilter, final PathGen.IPathGoal pathGoal)
	{
		final Occupant occ = agent.getOcc();
		final Mesh m = kb.getMesh();

		// Just return null if you really can't go here.
		if( !pathPlanningFilter.test(new PathChange(occ.tri, door))
				&& door.data.node.isClosed(kb, agent)
				&& Double.isInfinite(door.data.node.getNextOpenTime(kb, agent)) )
		{
			// Evidently, there's something in the way of the target (very awkward).
			return null;
		}

		// Run the detailed A* search to the goal.
		return PathGen.getPathAStarDetailed(m, occ.tri, null, null, occ.loc, pathGoal,
				occ.bodyShape.getGeomRadius(), Double.MAX_VALUE, pathPlanningFilter);
	}

	private static Pair<IPath, Estimate.PointToGoalDist> createPathToExit(Mesh navMesh,
			List<TriPoint> pts, WingedEdge exitDoor, double occRadius,
			Predicate<WingedEdge> edgeFilter)
	{
		assert exitDoor.isExit();
		// A one-point path is doubled so there is still a last point for the exit seek to start
		// from.
		if( pts.size() == 1 )
			pts.add(pts.get(0));

		final ArrayList<IPathSeek> path = new ArrayList<>(pts.size());
		// Every point but the last becomes a waypoint; the last one drives the exit seek.
		for( int m = 0; m < pts.size() - 1; m++ )
			path.add(new WaypointSeek(pts.get(m), edgeFilter));
		final TriPoint lastPt = pts.get(pts.size() - 1);
		path.add(new ExitSeek(navMesh, exitDoor, lastPt, occRadius, edgeFilter));

		// The last point's parameter along the door fixes where the zero-length remaining path
		// starts.
		final double lastt = exitDoor.base.get(lastPt.p);
		return new Pair<>(new Path(path), Estimate.PointToGoalDist.zeroPath(exitDoor, lastt,
				exitDoor.getExitDir()));
	}

	/**
	 * Create a path through the given internal door, followed by the tail estimate from the last
	 * point toward the global target.
	 *
	 * @param ptBeyond
	 *            A point past the door, used to pick the point on the door to head for.
	 */
	private Pair<IPath, Estimate.PointToGoalDist> createPathToInternalDoor(OccAgent agent,
			Mesh navMesh, List<TriPoint> pts, WingedEdge door, DoorDir dir, Point3d ptBeyond,
			Predicate<WingedEdge> edgeFilter, Estimate.DoorToGoalValue tailInfo)
	{
		// Copied so that doubling a single point does not change the caller's list.
		pts = new ArrayList<>(pts);
		if( pts.size() == 1 )
			pts.add(pts.get(0));

		// Waypoint seeks for all but the last point
		final ArrayList<IPathSeek> path = new ArrayList<>(pts.size());
		for( int m = 0; m < pts.size() - 1; m++ )
			path.add(new WaypointSeek(pts.get(m), edgeFilter, isVirtual ? door
					: null));
		final TriPoint lastPt = pts.get(pts.size() - 1);

		// Find the usable segment of the door for the agent's radius
		final double occRadius = agent.getGeometryRadius();
		// The door point nearest to ptBeyond gives the place for picking a segment wide enough for
		// the agent.
		final Point3d segmentPt = Inter3D.nearestPointOnLineSeg(door.base.n1.p, door.base.n2.p,
				ptBeyond);
		final Point3d[] lastSegment = navMesh.getEdgeSegment(door, segmentPt, occRadius);
		// No segment is returned when the door cannot fit the agent's radius at that place.
		if( lastSegment != null )
		{
			Tri destTri = door.getDestTri(dir);
			if( destTri == null )
				destTri = door.getAdjTri(destTri);

			assert destTri != null;
			final DoorSeek lastSeek = new DoorSeek(door, lastSegment, new TriPoint(destTri,
					lastPt.p), edgeFilter, isVirtual);
			path.add(lastSeek);
		}
		else
		{
			// No usable door segment, so just seek the last point.
			path.add(new WaypointSeek(lastPt, edgeFilter));
		}

		// The tail estimate runs from the last point toward the goal and is added to the local
		// path.
		final Estimate.PointToGoalDist dist = tailInfo.getDistFrom(lastPt.p);
		return new Pair<>(new PartialPath(new Path(path), dist.path, dist.dist), dist);
	}

	@Override
	public double getLocalQueueTimeEstimate(KB kb, OccAgent agent, LocalTimeEstimate estimator,
			double tTargetChosen, double localDist, Estimate.DoorToGoalValue globalDist)
	{
		// Get the door entry estimate from estimator (an estimate of how long it'll take the queue
		// to get here).
		final DoorDir dir = getLocalDoorDirection(globalDist);

		// No upper limit is placed on the queue time.
		final double queueTime = estimator.getQueueTime(kb, agent, door, dir, localDist,
				Double.POSITIVE_INFINITY, tTargetChosen, kb.getCurrentSimTime());

		return queueTime;
	}

	/**
	 * Travel time to the door plus the time until the door can be passed.
	 */
	@Override
	public double getLocalTravelTimeEstimate(KB kb, OccAgent agent, LocalTimeEstimate estimator,
			double localDist)
	{
		double travelTime = estimator.getTravelTime(kb, agent, localDist);

		// The closed-door wait is added on top of the walking time.
		travelTime += getClosedTime(kb, door, agent, localDist);

		return travelTime;
	}

	/**
	 * Get the time from now until this door (which is a local one) is going to next be open. If the
	 * door leads to an elevator the agent won't fit into, a penalty is added.
	 */
	private static double getClosedTime(KB kb, WingedEdge localDoor, OccAgent agent,
			double localDist)
	{
		if( localDoor != null )
		{
			final ANode adjNode = localDoor.getAdjNode(agent.getOcc().curNode);
			if( adjNode != null && adjNode.getElevatorLevel() != null )
			{
				final boolean willFitInElevator = willFitInElevator(kb, localDoor, agent, localDist);

				// Time until the door next opens.
				final double ret = Math.max(0,
						localDoor.data.node.getNextOpenTime(kb, agent) - kb.getCurrentSimTime());

				// Agents that won't fit pay one elevator unload and pickup cycle on top of the
				// wait.
				return willFitInElevator ? ret
						: getWontFitInElevatorPenalty(kb.getElevatorModel(), agent, localDoor) + ret;
			}
		}

		// Other doors add wait time only while they are closed.
		if( localDoor != null && localDoor.data.node.isClosed(kb, agent) )
		{
			return Math.max(0, localDoor.data.node.getNextOpenTime(kb, agent)
					- kb.getCurrentSimTime());
		}
		else
			return 0;
	}

	/**
	 * Estimate whether or not this position on the queue will be able to fit into the elevator
	 * behind this door.
	 * 
	 * @param localDoor
	 *            The elevator door.
	 * @param agent
	 *            This agent needs to be in the door's queue.
	 */
	private static boolean willFitInElevator(KB kb, final WingedEdge localDoor, OccAgent agent,
			double localDist)
	{
		if( localDoor.isElevatorDoor()
				&& localDoor.getAdjNode(agent.getOcc().curNode).getElevatorLevel() != null
				)
		{
			// Check whether we fit under the 'nominal' elevator capacity.
			final ElevatorModel elevatorModel = kb.getElevatorModel();

			final DoorDir dir = localDoor.getDir(localDoor.getAdjNode(agent.getOcc().curNode));
			final ANode elevatorNode = localDoor.getDestNode(dir);

			// Get the L that tells us how many people before we overload the elevator.
			final int nominalLoad = elevatorModel.findElevator(elevatorNode.getElevatorLevel())
					.getNominalLoad();

			// Get Cend (to help us figure 'L + Cend').
			final int occsAlreadyIn = localDoor.data.node.isPhysicallyClosed() ? 0
					: elevatorNode.getCorrespondingNumOccupants();

			// Get the 'X' from "L + Cend - X"
			int waitFor = kb.getPathEstimates().getQueue(localDoor).getQueue(dir)
					.getQueuePosition(agent, localDist);
			// A negative position encodes an insertion point as -(index + 1); e.g. -3 becomes
			// place 2.
			if( waitFor < 0 )
				waitFor = -waitFor - 1;

			// If X is large then we'll fall off the edge of the elevator and have to wait for
			// another one.
			return waitFor < nominalLoad - occsAlreadyIn;
		}
		return true;
	}

	/**
	 * Penalty for not fitting into the elevator behind this door: the total discharge and pickup
	 * time of the elevator level for the elevator's target level.
	 * 
	 * @return 0 if the door doesn't lead to an elevator level.
	 */
	private static double getWontFitInElevatorPenalty(ElevatorModel elevatorModel, OccAgent agent,
			WingedEdge localDoor)
	{
		final DoorDir dir = localDoor.getDir(localDoor.getAdjNode(agent.getOcc().curNode));
		final ANode elevatorNode = localDoor.getDestNode(dir);

		// Returns 0 when the door leads to no elevator level.
		if( elevatorNode.getElevatorLevel() == null )
			return 0;

		// Get the elevator so we can ask for its target level.
		final IElevator elevator = elevatorModel.findElevator(elevatorNode.getElevatorLevel());

		// The agent has to wait for the elevator to unload and pick up again.
		return elevatorNode.getElevatorLevel().getDischargeTimeTot(elevator.getTargetLevel())
				+ elevatorNode.getElevatorLevel().getPickupTimeTot(elevator.getTargetLevel());
	}

	/**
	 * The direction the agent passes through this door, taken from the
	 * {@link Estimate.DoorToGoalValue} of the global target.
	 */
	public DoorDir getLocalDoorDirection(Estimate.DoorToGoalValue globalTargetDist)
	{
		DoorDir dir = globalTargetDist.getDir(door);
		// The global estimate must cover this door, or no direction is known.
		assert dir != null;
		return dir;
	}

	@Override
	public String toString()
	{
		return door.data.node.name;
	}
}

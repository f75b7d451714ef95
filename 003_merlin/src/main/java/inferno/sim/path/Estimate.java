/*
 * Estimates path distances from points on doors to path goals, and keeps per-door queues of agents
 * heading to each door. init builds one DoorQueueEstimate per door node and a naive distance field
 * per (room, door edge) pair, adding transport edges for transport rooms. updateDoorQueues empties
 * every queue, re-adds each active agent that has a target door at its remaining known distance,
 * then finishes the queues in parallel. doorToGoalDistance samples points along a door, runs an A*
 * search, string pulling and pruning for each on a worker pool, and merges the samples into a
 * DoorToGoalValue. Results for static goals are memoized per key until resetDoors clears them and
 * bumps the change id.
 */
package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.Mesh;
import inferno.data2.Occupant;
import inferno.data2.Tri;
import inferno.data2.TriEdge;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.geom.IValueField;
import inferno.geom.NaiveDistanceField;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccSource;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.PathFollow;
import inferno.util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.util.Filters;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.Pair;
import melvotra.util.mtproc.MTListProcessor;
import melvotra.util.mtproc.MTProcessor;
import melvotra.util.theUtil;

public class Estimate implements java.io.Serializable
{
private static final long serialVersionUID = 1L;
/**
 * Spacing between sample points along a door, read from a system property with a default of 1.0.
 * With the default, a door of length 3.4 gets round(3.4) = 3 samples.
 */
public static final double DOOR_SEG_TOL = theUtil.getSystemDouble("Estimate.DOOR_SEG_TOL", 1.0);

/**
 * Increased by resetDoors, so holders of earlier door distances can compare ids to tell that the
 * memo was dropped.
 */
protected int d_changeId;

private final KB d_kb;

/**
 * Smallest geometric radius over all occupants and occupant sources, set by init. It is the
 * clearance used by A*, string pulling and the edge travelability test. It stays Double.MAX_VALUE
 * when there are no occupants or sources.
 */
private double d_radiusMin;

/**
 * One queue estimate per door node, filled by init; getQueue reaches it through the door edge's
 * data.node.
 */
private final Map<ANode, DoorQueueEstimate> d_doorQueues;

/**
 * List of Door Queue Estimates for multi-threaded updating.<br>
 * See {@link #updateDoorQueues()}
 */
private transient List<DoorQueueEstimate> d_doorQueueList;

/**
 * MTProcessor for door queues for multi-threaded updating.<br>
 * See {@link #updateDoorQueues()}
 */
private transient MTListProcessor<DoorQueueEstimate> d_doorQueueProcessor;

/**
 * Memo for static goals, guarded by synchronizing on the map itself. Each pair holds a future that
 * is later replaced by a completed one, and resetDoors clears the map.
 */
protected Map<DoorToGoalKey, DoorToGoalPair> memo_doorToDoorDistance;
/**
 * Both rooms beside a door edge map to the same field instance, so a field is never duplicated per
 * side.
 */
private Map<Pair<ANode,WingedEdge>, IValueField<Vector3d>> d_distanceFieldMap;

/**
 * Transient, so readObject rebuilds the pool after deserialization instead of reading it from the
 * stream.
 */
private transient ExecutorService d_workerExecutor = null;

public Estimate(KB kb)
{
	d_kb=kb;
	d_doorQueues=new LinkedIdentityHashMap<>();
	memo_doorToDoorDistance = new HashMap<>();
	d_distanceFieldMap = new HashMap<>();

	d_changeId=0;

	// init must still run before any distance query, because d_radiusMin and the distance fields
	// are only set there.
	d_workerExecutor = createWorkerExecutor();
}

@Override
protected void finalize() throws Throwable {
	// shutdown stops new submissions but lets already queued sample and collector tasks finish.
	d_workerExecutor.shutdown();

	super.finalize();
}

private static ExecutorService createWorkerExecutor() {
	// Always at least two threads, e.g. a reported count of 1 still yields a pool of 2.
	final int minThreads = 2;
	int numThreads = Math.max(minThreads, Engine.getNumProcThreads());
	return Executors.newFixedThreadPool(numThreads);
}

private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
	 in.defaultReadObject();
	 // The queue list and processor are also transient; updateDoorQueues recreates them lazily on
	 // its first call.
	 d_workerExecutor = createWorkerExecutor();
}

public KB getKB() {
	return d_kb;
}

public void resetDoors()
{
	// Clearing the memo forces every later static-goal query to recompute. Distance fields and
	// door queues are left as they are.
	memo_doorToDoorDistance.clear();
	d_changeId++;

}

public int getChangeId() { return d_changeId; }

public void init()
{
	//find the radius minimum
	d_radiusMin=Double.MAX_VALUE;
	for (Occupant occ : d_kb.getOccs())
		d_radiusMin=Math.min(d_radiusMin,occ.bodyShape.getGeomRadius());
	for (OccSource occSource : d_kb.getOccSources())
		d_radiusMin=Math.min(d_radiusMin,occSource.getMinGeomRadius());

	// For a transport room, each transport edge on its elevator level gets its own distance field
	// keyed with that room.
	Consumer<ANode> addTransportDistField = room -> {
		if (room != null && room.isTransportNode())
			for (WingedEdge door : d_kb.getElevatorModel().getTransportEdges(room.getElevatorLevel()))
				d_distanceFieldMap.put(new Pair<>(room, door), new NaiveDistanceField(door));
	};

	for (ANode door : d_kb.getDoorNodes())
	{
		d_doorQueues.put(door,new DoorQueueEstimate(d_kb, door));

		// Either side of a door may be null, as at the edge of the mesh, and no field is keyed
		// with a null room.
		ANode room1 = door.doorQueue.getR1();
		ANode room2 = door.doorQueue.getR2();

		for (WingedEdge edge : door.getDoorEdges()) {
			NaiveDistanceField distField = new NaiveDistanceField(edge);
			if (room1 != null)
				d_distanceFieldMap.put(new Pair<>(room1, edge), distField);
			if (room2 != null)
				d_distanceFieldMap.put(new Pair<>(room2, edge), distField);
		}

		addTransportDistField.accept(room1);
		addTransportDistField.accept(room2);
	}
}

public void pauseWorkers() {

}
public void resumeWorkers() {
}

public void updateDoorQueues() throws ExecutionException
{
	// Each rebuild starts from empty queues so agents from the previous update are not counted
	// twice.
	for (DoorQueueEstimate dq : d_doorQueues.values())
		dq.reset(d_kb);

	for (OccAgent oa : d_kb.getActiveAgents())
	{
		PathFollow pf=oa.getPathFollow();
		// Agents are skipped when they have no follower, no path, no target door, or a non-finite
		// remaining distance, so queues only ever hold finite distances.
		if (pf==null || pf.getPath()==null)
			continue;

		Pair<WingedEdge,DoorDir> door=pf.getPath().getTargetDoor();
		if (door==null)	// no target door on the current path
			continue;
		// door.v1 is the door edge that selects the queue estimate, and door.v2 the crossing
		// direction that selects the sub-queue inside it.
		DoorQueueEstimate dq=getQueue(door.v1);
		DoorQueueEstimate.OccQueue queue=dq.getQueue(door.v2);

		double dist = pf.getRemainingKnownDistance(oa);
		if (!Double.isFinite(dist))
			continue;

		queue.add(oa,dist);
	}

	// The list is a snapshot of the queue values taken on the first call, so it relies on init
	// having already added every door.
	if (d_doorQueueList == null)
		d_doorQueueList = new ArrayList<>(d_doorQueues.values());

	if (d_doorQueueProcessor == null) {
		d_doorQueueProcessor = new MTListProcessor<>(Engine.getNumProcThreads(), MTProcessor.Schedule.DYNAMIC, d_kb.getThreadPool());
		d_doorQueueProcessor.setList(d_doorQueueList);
	}

	// Finishing runs only after every agent has been added. Each queue is handed to one worker
	// under dynamic scheduling.
	d_doorQueueProcessor.process(new MTProcessor.IProc<DoorQueueEstimate>() {
		@Override
		public void process(DoorQueueEstimate val, int threadNum, int ix) {
			val.finish(d_kb);
		}
	});
}

/**
 *
 * @param queueDoor the door of the queue
 * @return the DoorQueueEstimate
 */
public DoorQueueEstimate getQueue(WingedEdge queueDoor)
{
	// Returns null when the edge's node has no queue, which happens when init did not see that
	// door.
	assert queueDoor != null && queueDoor.isDoor();
	return d_doorQueues.get(queueDoor.data.node);
}

/***
 * Gets the precomputed distance field of the given local door as seen from room n.
 */
public IValueField<Vector3d> getDistanceField(KB kb, ANode n, WingedEdge localDoor) {
	// Only pairs created by init exist. With assertions off, any other pair yields null.
	Pair<ANode, WingedEdge> key = new Pair<>(n, localDoor);
	IValueField<Vector3d> fld = d_distanceFieldMap.get(key);
	assert fld!=null;

	return fld;
}

/**
 * Returns true if the path is allowed to cross over the given door from
 * the provided room.
 */
private static boolean canCrossDoor(ANode roomOrigin, WingedEdge roomDoor, Predicate<PathChange> pathFilter) {
	// The entered triangle is the one on the far side of the door. If node1 is the origin room it
	// is t2, otherwise t1. The filter sees the crossing as entering that triangle.
	Tri enterTri=roomDoor.getNode1() == roomOrigin ? roomDoor.t2 : roomDoor.t1;
	return pathFilter.test( new PathChange(enterTri, roomDoor) );
}

/**
 * Returns a Result from doorStart to the given target
 */
public Future<DoorToGoalValue> doorToPointDistance(Mesh m, WingedEdge doorStart, ITpSource target, ANode roomOrigin, Predicate<PathChange> pathFilter)
{
	PathGen.IPathGoal goal=new PathGen.PointGoal(target);
	// A forbidden crossing returns an already completed no-path future, so no search is queued.
	if (canCrossDoor(roomOrigin, doorStart, pathFilter))
		return doorToGoalDistance(doorStart, goal, roomOrigin, pathFilter);
	else
		return new CompletedFuture<>(DoorToGoalValue.noPath(doorStart, goal));
}

/**
 * Computes the distance from the point at t0 on door0 to the goal,
 * or null if no path was found.
 */
private PointToGoalDist pointToGoalDistanceImpl(WingedEdge door0, double t0, PathGen.IPathGoal goal, Predicate<PathChange> pathFilter) {
	// pt0 is the point at parameter t0 along the door. The search starts from t1, or from t2 when
	// t1 is null, and has no distance limit.
	Point3d pt0=door0.base.get(t0);
	Tri startTri=door0.t1!=null ? door0.t1 : door0.t2;

	PathGen.IAStarResult result = PathGen.getPathAStarDetailed(d_kb.getMesh(), startTri, door0, null, pt0, goal, d_radiusMin, Double.MAX_VALUE, pathFilter);
	if (result instanceof PathGen.AStarFailure)
		return null;
	PathGen.AStarSuccess astarSuccess = (PathGen.AStarSuccess) result;

	PathGen.MTSearchNode node = astarSuccess.node;
	// The first edge is door0 itself. It is dropped before string pulling, which receives the
	// start point separately, unless it is the only edge.
	List<TriEdge> forwardEdges=PathGen.getPathEdgePoints(node);
	List<TriEdge> spEdges = forwardEdges.size() >= 2 ? forwardEdges.subList(1, forwardEdges.size()) : forwardEdges;

	//tag the startpoint with the triangle of the first path edge
	Tri firstTriCorrection = forwardEdges.get(0).tri;
	// Tagging the start point with the first edge's triangle places it on the side the path
	// actually leaves from.
	TriPoint startPt=new TriPoint(firstTriCorrection, pt0);

	List<TriPoint> pts = PathGen.stringPullFixedEndPoints(d_kb.getMesh(), spEdges, astarSuccess.goalReached, startPt, goal, d_radiusMin);

	//make sure the first point uses the same tri as the first path edge
	if (pts != null && pts.get(0).tri != firstTriCorrection)
	{
		pts=new ArrayList<>(pts);
		pts.set(0, new TriPoint(firstTriCorrection, pts.get(0).p));
	}

	if (pts==null) return null;

	//the path must start by crossing door0
	assert forwardEdges.get(0).edge==door0;

	// The pulled points are wrapped in a minimal IPath only so that getPrunedPath can shorten
	// them. The pruned path's seek points become the stored path.
	IPath tempPath = new FakePath(pts);
	// prune the path
	tempPath = PathGen.getPrunedPath(d_kb, tempPath, false);

	// convert to point array
	TriPoint[] ptsArr;
	// When pruning returns null the stored path is empty, and the length is taken from that empty
	// list.
	if (tempPath!=null)
	{
		ptsArr = new TriPoint[tempPath.getNumPoints(false)];
		for (int m = 0; m < ptsArr.length; ++m) {
			ptsArr[m] = tempPath.pointAt(m).getSeekPt();
		}
	}
	else
		ptsArr = new TriPoint[0];
	double pathLen=PathGen.getPathLength(Arrays.asList(ptsArr));

	// Doors are gathered from the unpruned edge list in crossing order, each with the direction
	// given by the triangle it was crossed from.
	Set<Pair<WingedEdge,DoorDir>> usedDoors=new LinkedHashSet<>();
	for (TriEdge te : forwardEdges)
		if (te.edge.isDoor())
		{
			DoorDir dir = te.edge.getDir(te.tri);
			usedDoors.add(new Pair<>( te.edge, dir));
		}

	// forward direction through the first edge, reverse direction through the last edge
	TriEdge firstEdge=forwardEdges.get(0);
	DoorDir fwdDir=firstEdge.edge.getDir(firstEdge.tri);
	DoorDir revDir;
	if (forwardEdges.size()==1)
		revDir=fwdDir;
	else
	{
		TriEdge lastEdge = forwardEdges.get(forwardEdges.size()-1);
		revDir=lastEdge.edge.getDir(lastEdge.tri).opposite();
	}

	// The distance and the natural distance start equal. Only the re-search in the overload below
	// can make them differ.
	PointToGoalDist forVal=new PointToGoalDist(door0, t0, pathLen, pathLen, fwdDir, revDir, ptsArr, usedDoors);
	return forVal;
}

/**
 * Minimal IPath over a fixed point list, used only to feed getPrunedPath. Each point becomes a
 * WaypointSeek whose filter accepts every edge, and it reports no target door.
 */
private static class FakePath implements IPath {

	private final List<TriPoint> points;

	public FakePath(List<TriPoint> points) {
		this.points = points;
	}

	@Override
	public int getNumPoints(boolean fuzzy) {
		return points.size();
	}

	@Override
	public Pair<WingedEdge, DoorDir> getTargetDoor() {
		return null;
	}

	@Override
	public double length(boolean fuzzy) {
		return 0;
	}

	@Override
	public IPathSeek pointAt(int ix) {
		return new WaypointSeek(points.get(ix), Filters.acceptAll(WingedEdge.class));
	}
}

/**
 * Find-or-create under the map lock, so concurrent callers with equal keys share a single pair.
 */
protected DoorToGoalPair getDoorToGoalPair(WingedEdge doorStart, PathGen.IPathGoal goal, ANode roomOrigin, Predicate<PathChange> pathFilter) {
	//check to see if pair exists in map
	//either return the Result, or create & fill it first
	DoorToGoalKey key = new DoorToGoalKey(doorStart, goal, roomOrigin, pathFilter);
	DoorToGoalPair pair;
	synchronized (memo_doorToDoorDistance) {
		DoorToGoalPair result = memo_doorToDoorDistance.get(key);
		if (result == null) {
			result = new DoorToGoalPair(doorStart, goal);
			memo_doorToDoorDistance.put(key, result);
		}
		pair = result;
	}
	return pair;
}

/**
 * Returns a Result with the distances from sample points along doorStart to goal.
 * Results for static goals are cached.
 */
public Future<DoorToGoalValue> doorToGoalDistance(WingedEdge doorStart, PathGen.IPathGoal goal, ANode roomOrigin, Predicate<PathChange> pathFilter)
{
	// calc starts the computation and returns its future. The consumer it receives is called once
	// with the final value so a caller can store it.
	Function<Consumer<DoorToGoalValue>,Future<DoorToGoalValue>> calc = cacheResult -> {

		// Returns a result only when no search is needed. A reachable goal right at a usable door
		// gives a zero path, with an exit goal turned into an edge goal for that door. A door that
		// cannot be crossed, or is too narrow for the smallest radius, gives no path. Null means
		// the door has to be sampled.
		Supplier<DoorToGoalValue> getEarlyResult = () -> {
			// First see whether we can use this door
			if (canCrossDoor(roomOrigin, doorStart, pathFilter) && d_kb.getMesh().isEdgeTravellable(doorStart, d_radiusMin)) {
				// Also check if the given door directly has a reachable goal
				if (goal.testReached(new PathChange(null, doorStart))!=null) {
					// redirect an exit goal to the edge
					PathGen.IPathGoal vgoal= doorStart.isExit() ? new PathGen.EdgeGoal(doorStart) : goal;
					return DoorToGoalValue.zeroPath(doorStart, vgoal, roomOrigin);
				}
			}
			else
				return DoorToGoalValue.noPath(doorStart, goal);
			return null;
		};

		DoorToGoalValue earlyResult = getEarlyResult.get();
		if (earlyResult != null) {
			cacheResult.accept(earlyResult);
			return new CompletedFuture<>(earlyResult);
		}

		final List<Future<PointToGoalDist>> pointFutures = new ArrayList<>();
		// Example: a door of length 2.6 gives round(2.6) = 3 points, so nSegs = 4 and samples fall
		// at t = 0.25, 0.5 and 0.75. A door of length 0.3 rounds to 0, is raised to 1, and is
		// sampled only at t = 0.5. The endpoints t = 0 and t = 1 are never sampled.
		final int nPoints = (int)Math.max(1, Math.round(doorStart.base.length() / DOOR_SEG_TOL));
		final int nSegs = nPoints+1;
		final double iNSegs = 1.0 / nSegs;
		for (int m = 1; m < nSegs; ++m) {
			final double t = m * iNSegs;
			Callable<PointToGoalDist> ptask = () -> {
				Engine.TIME_ACCUM.begin("DTD");
				PointToGoalDist value = pointToGoalDistanceImpl(doorStart, t, goal, roomOrigin, pathFilter);
				Engine.TIME_ACCUM.end("DTD");
				return value;
			};

			pointFutures.add(d_workerExecutor.submit(ptask));
		}

		// collect all up once we want to get the real result

		Callable<DoorToGoalValue> task = () -> {
			List<PointToGoalDist> dists = new ArrayList<>(pointFutures.size());
			for (Future<PointToGoalDist> fdist : pointFutures) {
				PointToGoalDist pdist = fdist.get();
				if (pdist!=null && pdist.areDoorsConnected()) {
					dists.add(pdist);
				}
			}

			DoorToGoalValue result = dists.isEmpty() ?
					DoorToGoalValue.noPath(doorStart, goal) :
					new DoorToGoalValue(doorStart, goal, true, dists);

			cacheResult.accept(result);

			return result;
		};

		// The collector goes to the same pool, after all of its sample tasks in the queue.
		return d_workerExecutor.submit(task);
	};

	// check for non-static goal
	if (!goal.isStatic(d_kb)) {
		return calc.apply(r -> {});
	}

	DoorToGoalPair pair = getDoorToGoalPair(doorStart, goal, roomOrigin, pathFilter);

	// Holding the pair's lock means only the first caller starts a computation, and later callers
	// get the same future. On an early result the callback runs on this thread inside the same
	// lock, and the pending value is then set to that same completed future.
	synchronized (pair) {

		Future<DoorToGoalValue> value = pair.getValue(doorStart);
		if (value == null) {
			value = calc.apply(r -> {
				synchronized (pair) {
					// Swaps the pending future for a completed one, so later lookups do not hold
					// on to the worker future.
					pair.setValue(doorStart, new CompletedFuture<>(r));
				}
			});
			pair.setValue(doorStart, value);
		}

		return value;
	}
}

/**
 * Computes the distance from the point at t0 on doorStart to the goal.
 * If the natural path leads back into roomOrigin, the path is searched again
 * without revisiting any room, keeping the natural distance of the first search.
 */
protected PointToGoalDist pointToGoalDistanceImpl(WingedEdge doorStart, double t0, PathGen.IPathGoal goal, ANode roomOrigin, Predicate<PathChange> pathFilter) {
	final Predicate<PathChange> baseFilter = pathFilter;

	final PathChange tempPathChange = new PathChange();

	// Presents the first search step to the caller's filter as crossing doorStart, so the filter
	// sees the door that is entered. The reused PathChange is local to this call.
	Predicate<PathChange> searchFilter = o -> {
		// treat the beginning of the path as crossing doorStart
		if (o.getType() == PathChange.Type.PATH_BEGIN) {
			assert o.tri == doorStart.t1 || o.tri == doorStart.t2;

			tempPathChange.set(o.tri, doorStart, o.node);
			o = tempPathChange;
		}
		return baseFilter.test(o);
	};

	PointToGoalDist result = pointToGoalDistanceImpl(doorStart, t0, goal, searchFilter);
	if (result == null)
		return null;

	assert result.isValid();

	// The room entered through doorStart at the start of the natural path, taken through dir1.
	ANode destNode = result.getDestNode(doorStart);
	//no door path exists
	if (destNode == null)
		return result;
	//our natural path does not lead back into the origin room
	if (destNode != roomOrigin) {
        final boolean tryDirectEdgeTraversal = getAStarFailed(doorStart, goal, roomOrigin, pathFilter, result);
		if (!tryDirectEdgeTraversal)
			return result;
	}

	//search again, never revisiting a room
	PointToGoalDist resultForced = pointToDoorDistanceNeverRevistAnyRoom(doorStart, t0, goal, roomOrigin, pathFilter);
	if (resultForced == null)
		return null;

	// keep the natural distance of the first search
	resultForced = resultForced.setNaturalDist(result.naturalDist);

	assert resultForced.isValid();
	result = resultForced;

	return result;
}

/**
 * Currently always returns false.
 */
private boolean getAStarFailed(WingedEdge doorStart, PathGen.IPathGoal goal, ANode roomOrigin, Predicate<PathChange> pathFilter, PointToGoalDist naturalResult) {

	return false;
}

/**
 * Flips each direction while keeping the order. A null direction stays null.
 */
private static Set<Pair<WingedEdge, DoorDir>> reverseDirs(Collection<Pair<WingedEdge, DoorDir>> doorDirs) {
	Set<Pair<WingedEdge, DoorDir>> revDoorDirs = new LinkedHashSet<>(doorDirs.size());
	for (Pair<WingedEdge, DoorDir> usedDoor : doorDirs) {
		DoorDir opp = usedDoor.v2!=null ? usedDoor.v2.opposite() : null;
		revDoorDirs.add(new Pair<>(usedDoor.v1, opp));
	}
	return revDoorDirs;
}

private PointToGoalDist pointToDoorDistanceNeverRevistAnyRoom(WingedEdge doorStart, double t0, PathGen.IPathGoal goal, ANode roomOrigin, Predicate<PathChange> pathFilter)
{
	final Predicate<PathChange> baseFilter = pathFilter;

	final PathChange tempPathChange = new PathChange();

	// Rejects starting inside roomOrigin and entering it again through any non-internal door. It
	// also rejects entering a room that is the destination triangle's room of any ancestor search
	// node, starting from the parent of the current node.
	Predicate<PathChange> searchFilter = new Predicate<PathChange>() {

		@Override
		public boolean test(PathChange o) {
			// treat the beginning of the path as crossing doorStart
			PathChange.Type type = o.getType();
			if (type == PathChange.Type.PATH_BEGIN) {
				if (o.tri.node == roomOrigin) {
					return false;
				}
				assert o.tri == doorStart.t1 || o.tri == doorStart.t2;

				tempPathChange.set(o.tri, doorStart, o.node);
				o = tempPathChange;
			}
			else if (type == PathChange.Type.TRI_ENTER && o.edge.isDoor() && !o.edge.isInternal()) {

				ANode newNode = o.tri.node;
				if (newNode == roomOrigin) {
					return false;
				}

				//forbid entering a room that was already visited on this path
				PathGen.MTSearchNode mtnode = o.node;
				if (mtnode != null)
					mtnode = mtnode.parent;
				for (; mtnode != null; mtnode = mtnode.parent) {
					if (mtnode != null) {
						Tri destTri = mtnode.destTri();
						if (destTri != null && destTri.node == newNode)
							return false;
					}
				}
			}

			return baseFilter.test(o);
		}
	};

	return pointToGoalDistanceImpl(doorStart, t0, goal, searchFilter);
}

public static class DoorToGoalPair implements Serializable
{
	private static final long serialVersionUID = 1L;

	public final WingedEdge door1;
	public final PathGen.IPathGoal goal;

	/**
	 * Holds the pending or completed result for this goal; the start door argument does not select
	 * among values.
	 */
	public Future<DoorToGoalValue> val12 = null;

	public DoorToGoalPair(WingedEdge door1, PathGen.IPathGoal goal)
	{
		this.door1 = door1;
		this.goal = goal;
		val12 = null;
	}

	public Future<DoorToGoalValue> getValue(WingedEdge startDoor) {
		// startDoor is currently ignored
		return val12;
	}

	public void setValue(WingedEdge startDoor, Future<DoorToGoalValue> val) {
		// startDoor is currently ignored
		val12 = val;
	}

}

/**
 * compareTo compares the sample's t with a Double, so Collections.binarySearch(dists, t) can find
 * samples by position along the door.
 */
public static class PointToGoalDist implements Serializable, Comparable<Double>
{
	private static final long serialVersionUID = 1L;

	public final WingedEdge edge;
	public final double t;
	public final double dist; // distance to the goal
	public final double naturalDist; // distance of the natural path
	public final DoorDir dir1;	// Direction for the first door
	public final DoorDir dir2;	// Direction for the last door
	public final TriPoint[] path; //from the point to the destination
	public final Set<Pair<WingedEdge, DoorDir>> usedDoors; //the doors used by the path

	public PointToGoalDist(WingedEdge edge, double t, double dist, double naturalDist, DoorDir dir1, DoorDir dir2, TriPoint[] path, Collection<Pair<WingedEdge, DoorDir>> usedDoors) {
		assert(usedDoors != null && Util.isOrdered(usedDoors));

		this.edge = edge;
		this.t = t;
		this.dist = dist;
		this.naturalDist = naturalDist;
		this.dir1 = dir1;
		this.dir2 = dir2;
		this.path = path != null ? path : new TriPoint[0];
		// Sets are stored as given. Any other collection is copied into a LinkedHashSet that keeps
		// its order.
		this.usedDoors = usedDoors!=null && !(usedDoors instanceof Set) ? new LinkedHashSet<>(usedDoors) : (Set)usedDoors;
	}

	public static PointToGoalDist invalidPath(WingedEdge edge, double t) {
		// NaN marks an uninitialized value, for which isValid is false.
		return new PointToGoalDist(edge, t, Double.NaN, Double.NaN, null, null, new TriPoint[0], Collections.emptyList());
	}

	public static PointToGoalDist noPath(WingedEdge edge, double t) {
		// Infinity marks an unconnected value. Its direction is the exit direction for exit doors,
		// otherwise POSITIVE.
		DoorDir dir = edge.isExit() ? edge.getExitDir() : DoorDir.POSITIVE;
		return new PointToGoalDist(edge, t, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, dir, dir, new TriPoint[0], Collections.emptyList());
	}

	public static PointToGoalDist zeroPath(WingedEdge edge, double t, DoorDir exitDir) {
		return new PointToGoalDist(edge, t, 0, 0, exitDir, exitDir, new TriPoint[0], Collections.singleton(new Pair<>(edge, exitDir)));
	}

	public PointToGoalDist setNaturalDist(double ndist)
	{
		return new PointToGoalDist(edge, t, dist, ndist, dir1, dir2, path, usedDoors);
	}

	@Override
	public int compareTo(Double o) {
		return Double.compare(t, o);
	}

	public ANode getDestNode(WingedEdge door) {
		// Uses dir1 when asked about the value's own edge and dir2 for any other door.
		DoorDir dir = door == edge ? dir1 : dir2;
		assert dir != null;
		return door.getDestNode(dir);
	}

	/**
	 * Returns true when the dists value is well-defined.
	 * @return
	 */
	public boolean isValid() {
		// Example: a no-path value has infinite dist, so it is valid even without directions. A
		// connected non-zero value needs dir1.
		return isInitialized() && (!areDoorsConnected() || dist == 0 || dir1 != null);
	}

	private boolean isInitialized() {
		return !Double.isNaN(dist);
	}

	public boolean areDoorsConnected() {
		return !Double.isInfinite(dist);
	}
}

public static class DoorToGoalValue implements Serializable
{
	private static final long serialVersionUID = 1L;

	public final WingedEdge door1;
	public final PathGen.IPathGoal goal;

	public final boolean initialized;
	public final List<PointToGoalDist> dists; //sorted by position t along the door
	public final PointToGoalDist minDist; //a no-path value if no path exists
	public final PointToGoalDist maxDist; //a no-path value if no path exists

	public final DoorDir dir1; //for the agent traveling through door1
	public final DoorDir dir2; //for an agent traveling through door2

	public DoorToGoalValue(WingedEdge door1, PathGen.IPathGoal goal, boolean initialized, List<PointToGoalDist> dists)
	{
		this.door1 = door1;
		this.goal = goal;

		this.initialized = initialized;
		this.dists = dists;

		// Ordered by dist only, so ties are settled by the stream's own min and max.
		Comparator<PointToGoalDist> distCompare = (d1,d2) -> Double.compare(d1.dist, d2.dist);

		// Placeholder extremes sit at the door midpoint, t = 0.5.
		if (!initialized)
			this.minDist = this.maxDist = PointToGoalDist.invalidPath(door1, 0.5);
		else {
			if (dists.isEmpty())
				this.minDist = this.maxDist = PointToGoalDist.noPath(door1, 0.5);
			else {
				this.minDist = dists.stream().min(distCompare).get();
				this.maxDist = dists.stream().max(distCompare).get();
			}
		}

		// Exit doors always use their exit direction, whatever the samples say.
		if (door1!=null && door1.isExit()) {
			this.dir1 = this.dir2 = door1.getExitDir();
		} else {
			if (dists.isEmpty()) {
				this.dir1 = this.dir2 = door1!=null ? DoorDir.POSITIVE : null;
			} else {
				PointToGoalDist dist0 = dists.get(0);
				// Every sample must leave through the door in the same direction, so the first
				// sample's directions stand for the whole door.
				assert dists.stream().allMatch(d -> d.dir1 == dist0.dir1) :
					String.format("All tail paths from %s should be going in the same direction.", door1.getDoorQueue().getNode().name);
				this.dir1 = dist0.dir1;
				this.dir2 = dist0.dir2;
			}
		}
	}

	public static DoorToGoalValue noPath(WingedEdge doorStart, PathGen.IPathGoal goal) {
		return new DoorToGoalValue(doorStart, goal, true, Collections.emptyList());
	}

	public static DoorToGoalValue zeroPath(WingedEdge door, PathGen.IPathGoal goal, ANode srcNode) {
		// The direction of the door as seen from srcNode, reversed so that it points away from the
		// source room.
		DoorDir dir = door.getDir(srcNode).opposite();	//direction away from source
		List<PointToGoalDist> points = Collections.singletonList(
				PointToGoalDist.zeroPath(door, 0.5, dir));
		return new DoorToGoalValue(door, goal, true, points);
	}

	public PointToGoalDist getDistFrom(Point3d p) {
		double t = door1.base.get(p);
		return getDistFrom(t);
	}

	public PointToGoalDist getDistFrom(double t) {
		if (!initialized)
			return PointToGoalDist.invalidPath(door1, t);
		if (dists.isEmpty())
			return PointToGoalDist.noPath(door1, t);
		// Example: for samples at 0.25, 0.5 and 0.75 and a query of 0.6, binarySearch returns -3,
		// so ix becomes 2. That compares 0.5 (gap 0.1) with 0.75 (gap 0.15) and returns the 0.5
		// sample. Queries beyond either end return the end sample, and equal gaps favour the lower
		// t.
		int ix = Collections.binarySearch(dists, t);
		if (ix < 0) { // no sample at exactly t, use the nearest one
			ix = -ix-1;
			if (ix == 0) {
				return dists.get(0);
			}
			if (ix == dists.size()) {
				return dists.get(dists.size()-1);
			}
			PointToGoalDist dist1 = dists.get(ix-1);
			PointToGoalDist dist2 = dists.get(ix);
			return (t-dist1.t <= dist2.t-t) ? dist1 : dist2;
		} else {
			return dists.get(ix);
		}
	}

	public DoorDir getDir(WingedEdge door) {
		return door == door1 ? dir1 : dir2;
	}

	public DoorDir getNaturalDir(PointToGoalDist pgdist) {
		DoorDir outDir = this.dir1;
		// A forced path whose length differs from its natural length is reported in the direction
		// opposite to dir1.
		return (pgdist.naturalDist == pgdist.dist) ? outDir : outDir.opposite();
	}

	public ANode getDestNode(WingedEdge door) {
		DoorDir dir = getDir(door);
		assert dir != null;
		return door.getDestNode(dir);
	}
}

	/**
	 * Memo key for door-to-goal results. The door and room match by identity, while the goal and
	 * filter match through equals, so a filter that does not override equals matches only itself.
	 */
	public static class DoorToGoalKey implements Serializable
	{
		private static final long serialVersionUID = 1L;

		public final WingedEdge doorStart;
		public final PathGen.IPathGoal goal;
		public final ANode roomOrigin;
		public final Predicate<PathChange> pathFilter;
		private final int d_hashCode;

		public DoorToGoalKey(WingedEdge doorStart, PathGen.IPathGoal doorGoal, ANode roomOrigin, Predicate<PathChange> pathFilter) {
			this.doorStart = doorStart;
			this.goal = doorGoal;
			this.roomOrigin = roomOrigin;
			this.pathFilter = pathFilter;

			// The hash is fixed at construction, so the goal's and filter's hash codes must not
			// change while the key is in the memo.
			d_hashCode = calcHashCode();
		}

		private int calcHashCode() {
			return 1118783
					+ System.identityHashCode(doorStart)
					+ goal.hashCode()
					+ System.identityHashCode(roomOrigin)
					+ pathFilter.hashCode();
		}

		@Override
		public int hashCode() {
			return d_hashCode;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this)
				return true;
			if (!(obj instanceof DoorToGoalKey))
				return false;

			DoorToGoalKey dtd = (DoorToGoalKey)obj;
			return doorStart == dtd.doorStart &&
					goal.equals(dtd.goal) &&
					roomOrigin == dtd.roomOrigin &&
					pathFilter.equals(dtd.pathFilter);
		}
	}

	//remembers how a door was reached
	private static class CameFrom
	{
		public final WingedEdge door;
		public final DoorDir dir;	//the direction we took to reach it
		public final TriEdge firstEdge;
		public final TriEdge lastEdge;

		public CameFrom(WingedEdge door, DoorDir dir, TriEdge firstEdge, TriEdge lastEdge)
		{
			this.door=door;
			this.dir=dir;
			this.firstEdge = firstEdge;
			this.lastEdge = lastEdge;
		}
	}
}

/*
 * Chooses the next exit from the agent's current room and returns the local path to it, trading
 * distance and estimated queue and travel time inside the room against each exit's remaining tail
 * distance to the global target. Candidates and their tail estimates are cached in
 * d_localTargetInfo and d_validLocalTargets until the KB estimates, the global target or the room
 * change. update tells the caller when getPath must run. getPath rebuilds the caches, filters
 * tails through Backtrack and ranks candidates via getBestTarget, getLowestCostTarget and
 * TargetCostComparer. d_prevBestLocalTarget keeps the current choice, which is favoured on ties,
 * and doorCrossed and setRoom reset state for a new room.
 */
package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.Occupant;
import inferno.data2.SpeedModifier;
import inferno.data2.Tri;
import inferno.data2.TriEdge;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.ai.AssistOccupantsGoal;
import inferno.geom.Util;
import inferno.sim.DoorQueue;
import inferno.sim.ElevatorModel;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.ai.AiUtil;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.Estimate;
import inferno.sim.path.IPath;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathGen;
import inferno.sim.path.TriFilters;
import inferno.sim.steering.IPathPlanner;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.util.Filters;
import melvotra.util.IdentityHashSet;
import melvotra.util.Pair;
import melvotra.util.Predicates;
import melvotra.util.theUtil;

/**
 * Holds planning state for one room at a time, d_room. A room change through doorCrossed, through
 * setRoom or through a mismatch found in getPath resets the chosen target and the cached
 * candidates.
 */
public class LocallyQuickest implements IPathPlanner, Serializable {

	static final long serialVersionUID = 1L;

	/**
	 * Supplies candidate targets and tail estimates; the bit set returned by its update is folded
	 * into d_globalTargetChanges.
	 */
	private final IGlobalTarget d_globalTarget;
	/**
	 * Change bits are ORed in by update and consumed, then zeroed, by getPath. Bit 1 makes update
	 * invalidate everything at once, and bit 2 makes getPath drop the cached targets and the
	 * stored path. Example: update calls returning 2 and then 0 leave 2 pending until the next
	 * getPath.
	 */
	private int d_globalTargetChanges = 0;
	/**
	 * Per-candidate tail estimate and last evaluation; null means getPath must rebuild it. After
	 * validation its keys are cut down to the valid targets.
	 */
	private Map<ILocalTarget, TargetInfo> d_localTargetInfo;
	/**
	 * Candidates that passed the backtrack filter and have a local path; null forces revalidation
	 * in getPath, which also resets their evals from fresh paths.
	 */
	private List<ILocalTarget> d_validLocalTargets;
	/**
	 * Change id of the KB path estimates the caches were built from; checkCache compares against
	 * it.
	 */
	private int d_estimateId;
	private LocalTimeEstimate d_estimator;
	/**
	 * Target chosen by the last successful getPath, or null when there is no plan. It gets tie
	 * priority and its stop time subtracted, and its queue is re-estimated on every pass.
	 */
	private ILocalTarget d_prevBestLocalTarget;
	/**
	 * Path to the current target, reused by evalLocalPath when no recomputation is requested.
	 */
	private LQuickPath d_prevBestLocalTargetPath;
	/**
	 * Sim time the current target was first chosen; infinite when there is none, and handed only
	 * to the current target's queue estimate.
	 */
	private double d_tBestLocalTargetFirstChosen;
	/**
	 * Sim time of the latest getPath; update schedules the next evaluation from it.
	 */
	private double d_tBestLocalTargetEvaluated;
	/**
	 * Number of getPath calls since the last invalidate; update stretches only the first repath
	 * interval by the agent's real-time modifier.
	 */
	private int d_numEvals;
	/**
	 * Odometer reading at the last invalidate, giving the distance walked in the room for
	 * getLowestCostTarget.
	 */
	private double d_distTravelledLastReset;
	/**
	 * Odometer reading at the last getPath or cache rebuild. getBestTarget uses the difference to
	 * shorten path estimates and to force a fresh path for the current target once the agent has
	 * moved more than 1 mm.
	 */
	private double d_prevDistTravelled;

	/**
	 * Edge filter handed out by getTransientEdgeFilter and rebuilt at the end of each getPath from
	 * the doors on the chosen path.
	 */
	private Predicate<WingedEdge> d_transientEdgeFilter;

	/**
	 * Room being planned in; null until getPath or setRoom sets it, and while null doorCrossed
	 * ignores crossings.
	 */
	protected ANode d_room;
	/**
	 * Memory of visited rooms and planned doors, used to reject tails that lead back.
	 */
	private Backtrack d_backtrack;

	/**
	 * d_estimator is assigned before invalidate, which clears its memory and reads the agent's
	 * odometer. d_estimateId is then set to -1, so the first checkCache sees a change unless the
	 * estimate id is itself -1.
	 */
	public LocallyQuickest(OccAgent agent, LocalTimeEstimate estimator,
	  IGlobalTarget target) {
		d_estimator = estimator;
		d_globalTarget = target;
		d_room = null;
		invalidate(agent, true);
		d_estimateId = -1;
		// Until the first getPath there is no room and no path door to accept, and one-way doors
		// are filtered.
		d_transientEdgeFilter = getTransientEdgeFilter(null, Collections.EMPTY_SET,
		  true);
		d_backtrack = new Backtrack();
	}

	/**
	 * The inner predicate accepts an edge that is in acceptEdges or is not an edge of currRoom, so
	 * among the room's own edges only the accepted ones pass it. The result comes from
	 * EdgeFilters.filterDangerous over that predicate and the one-way flag; getPath passes the
	 * doors on the chosen path as acceptEdges.
	 */
	private static Predicate<WingedEdge> getTransientEdgeFilter(
	  ANode currRoom, Set<WingedEdge> acceptEdges, boolean filterOnewayDoors) {

		Predicate<WingedEdge> potDangerousEdgeFilter =
		  Predicates.or(Filters.accept(acceptEdges),
		    EdgeFilters.acceptRoomEdges(currRoom).negate());

		return EdgeFilters.filterDangerous(potDangerousEdgeFilter, filterOnewayDoors);
	}

	/**
	 * Clear the cache if estimates have changed.
	 *
	 * @param kb
	 * @param agent
	 */
	public void checkCache(KB kb, OccAgent agent) {

		// Detects new KB path estimates by change id. On a change, both target caches and the
		// global target's cached state are dropped and the odometer baseline is reset, while the
		// current target choice is kept.
		Estimate est = kb.getPathEstimates();
		if (est.getChangeId() != d_estimateId) {

			d_localTargetInfo = null;
			d_validLocalTargets = null;
			d_prevDistTravelled = agent.getOcc().totalDistanceMeters;
			d_globalTarget.invalidate();
			d_estimateId = est.getChangeId();
		}
	}

	/**
	 * Moves planning to the room on the far side of the crossed door, updating backtrack memory
	 * first. Crossings are ignored while no room is known.
	 */
	@Override
	public void doorCrossed(double t, OccAgent agent, DoorQueue queue) {

		if (d_room == null) {
			return;
		}

		assert queue.getR1() == d_room || queue.getR2() == d_room;

		// If the door joins d_room to itself, destNode equals d_room and nothing changes.
		ANode destNode = queue.getR1() == d_room ? queue.getR2() : queue.getR1();
		if (d_room != destNode) {
			// The crossing point is the spot on the door nearest the agent, falling back to the
			// agent's position; Backtrack uses it to pick the tail whose direction is compared
			// with the crossing direction.
			Point3d crossLoc = queue.getNode().getNearestLocOnDoor(agent.getPos());
			assert crossLoc != null;
			if (crossLoc == null) {
				crossLoc = agent.getPos();
			}

			// Must run before d_room changes and before invalidate, because Backtrack.update reads
			// d_room, d_prevBestLocalTarget and d_localTargetInfo, which invalidate clears.
			d_backtrack.update(this, queue, crossLoc, destNode);
			d_room = destNode;
			invalidate(agent, true);
		}
	}

	/**
	 * Returns node2 when currRoom is node1, and node1 otherwise, including when currRoom is on
	 * neither side.
	 */
	private ANode getDestNode(ANode currRoom, WingedEdge door) {
		ANode node1 = door.getNode1();
		return currRoom == node1 ? door.getNode2() : node1;
	}

	/**
	 * Resets the current choice, its timing, the evaluation count and the estimator memory, and
	 * rebases the in-room odometer. With recalcTargets it also drops both caches and any pending
	 * global target changes; d_prevBestLocalTargetPath is left as is.
	 */
	public void invalidate(OccAgent agent, boolean recalcTargets) {

		d_prevBestLocalTarget = null;
		d_tBestLocalTargetFirstChosen = Double.POSITIVE_INFINITY;
		d_tBestLocalTargetEvaluated = Double.NEGATIVE_INFINITY;
		d_distTravelledLastReset = agent.getOcc().totalDistanceMeters;
		d_numEvals = 0;
		d_estimator.clearAllMemory();

		if (recalcTargets) {
			d_localTargetInfo = null;
			d_validLocalTargets = null;
			d_globalTargetChanges = 0;
		}
	}

	/**
	 * Returns the filter built by the last getPath, or the constructor's initial one.
	 */
	@Override
	public Predicate<WingedEdge> getTransientEdgeFilter(KB kb, OccAgent agent) {
		return d_transientEdgeFilter;
	}

	/**
	 * Limits local planning to non-dangerous triangles of d_room (any node while no room is
	 * known), combined by the agent into its LOCAL path filter.
	 */
	private Predicate<PathChange> getPathPlanningFilter(KB kb, OccAgent agent) {
		Predicate<ANode> nodeFilter = d_room != null
		  ? Filters.accept(d_room)
		  : Filters.acceptAll(ANode.class);
		Predicate<Tri> triFilter = TriFilters.filterDangerous(nodeFilter, true);
		return agent.generatePathFilter(kb, triFilter, EdgeFilters.acceptAll(),
		  OccAgent.PathFilterType.LOCAL);
	}

	private boolean isCurrTarget(ILocalTarget target) {
		return target.equals(d_prevBestLocalTarget);
	}

	/**
	 * Fills paths once per target per round, and a stored null also counts as done. The current
	 * target reuses its stored path unless a new one is requested. An unreachable target gets an
	 * infinite length, so hasPath on its eval turns false.
	 */
	private void evalLocalPath(KB kb, OccAgent agent, ILocalTarget localTarget,
	  TargetEval eval, boolean updateCurrTargetPath,
	  Map<ILocalTarget, LQuickPath> paths) {

		if (paths.containsKey(localTarget)) {
			return;
		}

		boolean isCurrTarget = isCurrTarget(localTarget);

		LQuickPath path;
		if (isCurrTarget && !updateCurrTargetPath && d_prevBestLocalTargetPath != null) {
			path = d_prevBestLocalTargetPath;
		}
		else {
			path = getLocalPath(kb, agent, localTarget);
		}

		paths.put(localTarget, path);
		if (path == null) {
			eval.setPathLength(Double.POSITIVE_INFINITY, Estimate.PointToGoalDist
			  .noPath(null, 0.5));
		}
		else {
			// A path without a tail gets the zero-distance placeholder from irrelevantTailDist.
			eval.setPathLength(path.getLocalLength(), path.tailDist != null
			  ? path.tailDist
			  : TargetEval.irrelevantTailDist());
		}
	}

	/**
	 * Requires an entry for the target in d_localTargetInfo. The target plans its own path with
	 * the room-limited filter, its global target and its tail estimate.
	 */
	private LQuickPath getLocalPath(KB kb, OccAgent agent,
	  ILocalTarget localTarget) {
		TargetInfo ti = d_localTargetInfo.get(localTarget);
		LQuickPath path = localTarget.getLocalPath(kb, agent,
		  getPathPlanningFilter(kb, agent), ti.target, ti.tailInfo);
		return path;
	}

	/**
	 * Keeps targets whose best tail is shorter than tailLengthFilter, that have at least one tail
	 * accepted by targetFilter, and that have a local path. Example: getPath passes positive
	 * infinity, so this step drops a target only when its best tail distance is itself infinite.
	 */
	private List<ILocalTarget> getValidLocalTargets(Collection<ILocalTarget>
	  potentialTargets, double tailLengthFilter, Predicate<Pair<TargetInfo,
	  Estimate.PointToGoalDist>> targetFilter, KB kb, OccAgent agent,
	  Map<ILocalTarget, LQuickPath> reachableTargets) {

		List<ILocalTarget> validTargets = new ArrayList<>();

		for (ILocalTarget target : potentialTargets) {

			TargetInfo ti = d_localTargetInfo.get(target);
			double bestExitDist = ti.tailInfo.minDist.dist;
			if (tailLengthFilter <= bestExitDist) {
				continue; // Did not pass tail distance filter.
			}

			Estimate.DoorToGoalValue tailInfo = ti.tailInfo;
			List<Estimate.PointToGoalDist> allowedDists = new ArrayList<>(
			  tailInfo.dists.size());

			for (Estimate.PointToGoalDist tdist : tailInfo.dists) {

				if (targetFilter.test(new Pair<>(ti, tdist))) {
					allowedDists.add(tdist);
				}
			}

			if (allowedDists.isEmpty()) {
				continue;
			}

			// When only some tails are rejected, the cached TargetInfo is replaced by one holding
			// just the accepted tails, so later calls in the same backtrack loop see the narrowed
			// set. A target with no accepted tail keeps its full info.
			if (allowedDists.size() != tailInfo.dists.size()) {
				tailInfo = new Estimate.DoorToGoalValue(tailInfo.door1, tailInfo.goal, true,
				  allowedDists);
				ti = new TargetInfo(ti.ltarget, ti.target, tailInfo);
				d_localTargetInfo.put(target, ti);
			}

			// reachableTargets memoizes paths across calls, including null for unreachable
			// targets.
			if (!reachableTargets.containsKey(target)) {
				LQuickPath path = getLocalPath(kb, agent, target);
				reachableTargets.put(target, path);
			}

			// No local path to this target; ignore it
			if (reachableTargets.get(target) == null) {
				continue;
			}

			validTargets.add(target);
		}

		return validTargets;
	}

	/**
	 * Tells the caller whether getPath should run. Without a current target, or when forced, the
	 * answer is true. Otherwise it is true once the sim time reaches the last evaluation plus the
	 * repath interval, within 1e-6. Example: min_repath_dt 0.5 with real-time modifier 2 on the
	 * first evaluation at t=10 gives the next one at t=11; later ones come every 0.5.
	 */
	@Override
	public boolean update(KB kb, OccAgent agent, boolean forceNewPath) {

		// A static global target reports no changes and is not updated.
		int globalTargetChanges = d_globalTarget.isStatic(kb)
		  ? 0
		  : d_globalTarget.update(kb, agent);

		d_globalTargetChanges |= globalTargetChanges;
		if (theUtil.testAny(globalTargetChanges, 1)) {
			invalidate(agent, true);
		}

		if ((d_prevBestLocalTarget != null) && !forceNewPath) {
			double minRepathDT = kb.getParams().min_repath_dt;
			// Allow variable min repath dt.
			double evalDT;
			if (d_numEvals == 1) {
				evalDT = agent.d_realTimeModifier * minRepathDT;
			}
			else {
				evalDT = minRepathDT;
			}

			double tNextEval = d_tBestLocalTargetEvaluated + evalDT;
			return theUtil.ge(kb.getCurrentSimTime(), tNextEval, 1e-6); // need to eval?
		}

		return true;
	}

	/**
	 * Gathers candidates into a set, so targets that are equal are added once; getPath passes a
	 * LinkedHashSet, which keeps insertion order.
	 */
	private void getTargetsInRoom(KB kb, OccAgent agent, ANode room,
	  Set<ILocalTarget> targets) {

		// Add all doors in the room.
		for (WingedEdge door : room.getDoorEdges()) {
			if (door.isInternal()) {
				continue;
			}

			targets.add(new LocalDoorTarget(door));
		}

		// Add targets supplied by the global target for this room
		Collection<? extends ILocalTarget> ltargets = d_globalTarget
		  .getLocalTargets(kb, agent, room);
		targets.addAll(ltargets);

		// Add transport edges for the room's elevator level
		for (WingedEdge e : kb.getElevatorModel().getTransportEdges(room.getElevatorLevel())) {
			// Transport edges are built with the extra constructor flag set, unlike room doors.
			targets.add(new LocalDoorTarget(e, true));
		}
	}

	/**
	 * Runs one planning round: records the evaluation time, syncs the caches with the estimates
	 * and the room, rebuilds candidate data if needed, then picks the best target and returns its
	 * local path, which may be null. The transient edge filter and distance baseline are refreshed
	 * even when no path is found.
	 */
	@Override
	public IPath getPath(KB kb, OccAgent agent, boolean forceNewPath) {

		Occupant occ = agent.getOcc();
		// Change bits are taken and cleared first, so bits from later update calls start fresh.
		int globalTargetChanges = d_globalTargetChanges;
		d_globalTargetChanges = 0;
		double t = kb.getCurrentSimTime();
		// Counted and timestamped before any early return, so update schedules from this call.
		d_numEvals++;
		d_tBestLocalTargetEvaluated = t;
		checkCache(kb, agent);

		if (d_room == null) { // docrossed not set
			d_room = occ.curNode;
		}
		else if (occ.curNode != d_room) {
			System.err.printf("[0x9823ba] Occupant, %s, trying to get locally quickest path " +
			    "in wrong room.  Expected room %s, got room %s%nClearing backtrack prevention.%n",
			    agent.getOcc().name, d_room, occ.curNode);
			d_room = occ.curNode;
			invalidate(agent, true);
		}

		assert d_room != null; // occ is at a valid node
		if (d_room == null) {
			System.err.printf("[0x8b0xfe] Occupant %s has null room%n", occ.name);
			return null;
		}

		// Bit 2 means the global target moved, so the tails and the stored path are stale.
		boolean gtargetMoved = theUtil.testAny(globalTargetChanges, 2);
		if (gtargetMoved) {
			d_localTargetInfo = null;
			d_prevBestLocalTargetPath = null;
			d_validLocalTargets = null;
		}

		// Get distances from potential exit points to the global target as well
		// direction to the target and estimated time
		// to travel from current location to each door.

		Set<ILocalTarget> targets = Collections.EMPTY_SET;
		if (d_localTargetInfo == null || d_validLocalTargets == null) {

			targets = new LinkedHashSet<>();

			getTargetsInRoom(kb, agent, d_room, targets);
		}

		if (d_localTargetInfo == null) {
			assert d_globalTarget != null;
			// Output is printed only for the selected agent, and only when it is not assisting
			// occupants.
			d_localTargetInfo = getLocalTargetEstimates(kb, agent, targets, d_globalTarget, occ.curNode, agent.isSelected() &&
			  !(AiUtil.getCurrentSeek(agent) instanceof AssistOccupantsGoal));
		}

		if (d_validLocalTargets == null) {

			Map<ILocalTarget, LQuickPath> validLocalTargetPaths = new HashMap<>();
			List<ILocalTarget> validLocalTargets = Collections.EMPTY_LIST;

			// If nothing passes, clearBacktrack(false) relaxes one step, clearing visited rooms
			// first and then planned doors. After at most two relaxations getFilter returns
			// Filters.acceptAll, and the loop ends once Predicates.alwaysTrue recognises it.
			while (true) {
				// Reject tails that lead back through previously visited rooms or doors
				Predicate<Pair<TargetInfo, Estimate.PointToGoalDist>>
				  backtrackFilter = d_backtrack.getFilter(d_room);
				validLocalTargets = getValidLocalTargets(targets, Double.POSITIVE_INFINITY, backtrackFilter,
				  kb, agent, validLocalTargetPaths);
				if (!validLocalTargets.isEmpty() || Predicates.alwaysTrue(backtrackFilter)) {
					break; // Found valid local targets, or there is no backtrack filtering left to relax
				}
				clearBacktrack(false);
			}

			d_validLocalTargets = validLocalTargets;
			// Info for targets that failed validation is discarded, leaving only valid targets as
			// keys.
			d_localTargetInfo.keySet().retainAll(validLocalTargets);
			// The current choice is no longer a candidate, so its timing is reset but the new
			// caches are kept.
			if ((d_prevBestLocalTarget != null) && !d_validLocalTargets.contains(d_prevBestLocalTarget)) {
				invalidate(agent, false);
			}

			// Tail targets are computed only after the valid list is final, since only valid door
			// targets can appear on a tail.
			for (Map.Entry<ILocalTarget, TargetInfo> entry : d_localTargetInfo.entrySet()) {
				entry.getValue().pLocalTailTargets =
				  getLocalTargetsOnTails(d_validLocalTargets, entry.getKey());
			}

			// Evals now hold exact local lengths from the paths found during validation.
			initEvals(d_validLocalTargets, validLocalTargetPaths, d_localTargetInfo);
			d_prevDistTravelled = agent.getOcc().totalDistanceMeters;
		}

		LQuickPath result = null;

		if (!d_validLocalTargets.isEmpty()) {

			// Found valid doors, determine best one
			BestTarget bestDoorAndPath = getBestTarget(kb, agent, forceNewPath);

			if (bestDoorAndPath != null) {
				// Keeping the same target keeps its original first-chosen time, which feeds the
				// queue estimate.
				if (!isCurrTarget(bestDoorAndPath.target)) {
					d_prevBestLocalTarget = bestDoorAndPath.target; // did not keep current path
					d_tBestLocalTargetFirstChosen = kb.getCurrentSimTime();
				}

				// getBestTarget worked on clones, so the evaluations are written back here to
				// carry into the next round.
				for (Map.Entry<ILocalTarget, TargetInfo> entry : d_localTargetInfo.entrySet()) {
					TargetEval eval = bestDoorAndPath.targetEvals.get(entry.getKey());
					if (eval != null) { // can be null when alternate targets chosen on the fly
						entry.getValue().eval = eval;
					}
				}

				result = bestDoorAndPath.path;
				d_prevBestLocalTargetPath = result;
			}
			else if (d_prevBestLocalTarget != null) {
				invalidate(agent, true);
			}
		}

		IPath resultPath = null; // might return null
		Set<WingedEdge> pathDoors;
		if (result == null) {
			pathDoors = Collections.EMPTY_SET;
		}
		else {
			resultPath = result.path;
			// Doors on the chosen path are passed as acceptEdges when the transient filter is
			// rebuilt.
			pathDoors = new IdentityHashSet<>();
			for (TriEdge te : result.edges) {
				if (te.edge.isDoor()) {
					pathDoors.add(te.edge);
				}
			}
		}

		d_transientEdgeFilter = getTransientEdgeFilter(d_room, pathDoors,
		  agent.getOcc().obeyOnewayDoors);

		d_prevDistTravelled = agent.getOcc().totalDistanceMeters;

		if (agent.isSelected()) {
			kb.getProps().setDbg(agent.getOcc(), "LOCQUICKEST_TARGETINFO",
			  (Serializable) d_localTargetInfo);
		}

		return resultPath;
	}

	@Override
	public IStatus getStatus(KB kb, OccAgent agent) {
		return null;
	}

	/**
	 * Only the current target passes the time it was first chosen; any other target passes
	 * positive infinity.
	 */
	private double getLocalQueueTimeEstimate(KB kb, OccAgent agent,
	  ILocalTarget target, double localDist) {

		double tTargetChosen = isCurrTarget(target)
		  ? d_tBestLocalTargetFirstChosen
		  : Double.POSITIVE_INFINITY;

		return target.getLocalQueueTimeEstimate(kb, agent, d_estimator,
		  tTargetChosen, localDist, d_localTargetInfo.get(target).tailInfo);
	}

	private double getLocalTravelTimeEstimate(KB kb, OccAgent agent,
	  ILocalTarget target, double localDist) {
		return target.getLocalTravelTimeEstimate(kb, agent, d_estimator, localDist);
	}

	/**
	 * Direction in which the target's own door is crossed on its tail estimate; matched against
	 * the used doors of other targets' tails.
	 */
	private DoorDir getLocalDoorDirection(LocalDoorTarget target) {
		WingedEdge localDoor = target.door;
		Estimate.DoorToGoalValue val = d_localTargetInfo.get(target).tailInfo;
		DoorDir dir = val.getDir(localDoor);
		assert dir != null; // door must always be on this tail
		return dir;
	}

	/**
	 * Memoized per round in the map. An infinite path length gives infinite queue and travel
	 * times. The queue time is re-estimated and stamped only when queueEvalFilter accepts the
	 * target, and otherwise the last known value is reused. Travel time is recomputed each time
	 * from the current length estimate.
	 */
	private LocalTimeEstimateVal getLocalTimeEstimate(KB kb, OccAgent agent,
	  ILocalTarget localTarget, TargetEval eval, Predicate<ILocalTarget> queueEvalFilter,
	  Map<ILocalTarget, LocalTimeEstimateVal> localTimeEstKnownDistMap) {

		LocalTimeEstimateVal timeEst = localTimeEstKnownDistMap.get(localTarget);
		if (timeEst != null) {
			return timeEst;
		}

		double localDist = eval.pathLenEst;
		if (Double.isInfinite(localDist)) {
			timeEst = new LocalTimeEstimateVal(Double.POSITIVE_INFINITY,
			  Double.POSITIVE_INFINITY);
			localTimeEstKnownDistMap.put(localTarget, timeEst);
			return timeEst;
		}

		double queueTime;
		if (queueEvalFilter.test(localTarget)) { // must update
			queueTime = getLocalQueueTimeEstimate(kb, agent, localTarget, localDist);
			eval.tLastEvaluated = kb.getCurrentSimTime();
			eval.queueTimeLastKnown = queueTime;
		}
		else {
			queueTime = eval.queueTimeLastKnown;
		}

		double travelTime = getLocalTravelTimeEstimate(kb, agent, localTarget,
		  localDist);
		LocalTimeEstimateVal localTimeEst = new LocalTimeEstimateVal(queueTime,
		  travelTime);
		localTimeEstKnownDistMap.put(localTarget, localTimeEst);
		return localTimeEst;
	}

	/**
	 * Returns the lowest cost target.
	 *
	 * @param kb
	 * @param agent
	 * @param targets
	 * @param targetEvals
	 * @param localTimeEstKnownDistMap
	 * @param betterThanPrev if non-null, receives the targets which beat the current
	 * target when the current target is not the best.
	 * @return
	 */
	private ILocalTarget getLowestCostTarget(KB kb, OccAgent agent,
	  Collection<? extends ILocalTarget> targets, Map<ILocalTarget, TargetEval> targetEvals,
	  Map<ILocalTarget, LocalTimeEstimateVal> localTimeEstKnownDistMap,
	  List<ILocalTarget> betterThanPrev) {

		// Builds one comparer per target and keeps the lowest. Targets must be non-empty, and each
		// must already have a time estimate in localTimeEstKnownDistMap.
		TargetCostComparer prevDoorCost = null;
		List<TargetCostComparer> targetCosts = new ArrayList<>();
		// Distance walked since the last invalidate.
		double distTravelledInRoom = agent.getOcc().totalDistanceMeters -
		  d_distTravelledLastReset;

		for (ILocalTarget localTarget : targets) {

			TargetEval teval = targetEvals.get(localTarget);
			double localDist = teval.pathLenEst;

			// A target closer than the agent's radius is treated as reached, with zero local
			// distance.
			if (localDist < agent.getGeometryRadius()) {
				localDist = 0;
			}

			LocalTimeEstimateVal localTimeEst = localTimeEstKnownDistMap.get(localTarget);

			// Subtract stopping time for current target.
			if (isCurrTarget(localTarget)) {
				double stopTime = OccAgent.calcStopTime(agent.getVel().length(),
				  agent.getMaxStopAccel(kb));
				localTimeEst = new LocalTimeEstimateVal(localTimeEst.getLocalTimeEstimate().v1,
				  Math.max(0, localTimeEst.getLocalTimeEstimate().v2 - stopTime));
			}

			// Adjust wait time for transportation doors - we wait beside the
			// transportation door instead of at the actual door;
			if (localTarget instanceof LocalDoorTarget &&
			  ((LocalDoorTarget)localTarget).door.isElevatorDoor()) {
				ANode adjNode = ((LocalDoorTarget)localTarget).door.getAdjNode(
				  agent.getOcc().curNode);
				if (adjNode != null && adjNode.getElevatorLevel() != null &&
				  agent.getOcc().elevatorWaitTime.canWait()) {
					double travelToElevatorTime = d_estimator.getTravelTime(kb,
					  agent, localDist);
					localTimeEst = new LocalTimeEstimateVal(0,
					  Math.max(0, travelToElevatorTime), Collections.singletonMap(
					  AdditionalTimeEstType.TRANSPORT_DOOR, new Pair<>(
					  localTimeEst.getLocalTimeEstimate().v1,
					  localTimeEst.getLocalTimeEstimate().v2)));
				}
			}

			// Priority bits only break cost ties, and the higher value wins. Example: a direct
			// target that is the global target scores 6 and beats the current target, scoring 1,
			// at equal cost.
			int priority = 0;

			final int IS_PREV_BEST = 1 << 0; // "cur" target...want to stick with best choice
			final int IS_DIRECT = 1 << 1; // no local targets on the tail
			final int IS_TARGET = 1 << 2; // the target is the global target itself

			if (isCurrTarget(localTarget)) {
				priority |= IS_PREV_BEST;
			}

			// Direct means the chosen tail passes no other valid local target.
			if (d_localTargetInfo.get(localTarget).getLocalTailTargets(teval.tailDist).isEmpty()) {
				priority |= IS_DIRECT;
			}

			if (isGlobalTarget(localTarget)) {
				priority |= IS_TARGET;
			}

			TargetCostComparer dc = new TargetCostComparer(kb, agent, localTarget,
			  priority, distTravelledInRoom, localDist, localTimeEst, teval);
			targetCosts.add(dc);

			if (prevDoorCost == null && localTarget.equals(d_prevBestLocalTarget)) {
				prevDoorCost = dc;
			}

			if (KB.DEBUG_PATHS && agent.isSelected()) {
				System.out.printf("%s's location through %s:%n", agent.getOcc().name,
				  localTarget != null ? localTarget.toString() : null);
			}
		}

		// Ascending tail distance, so the scan below starts from the longest tail.
		Collections.sort(targetCosts, new Comparator<TargetCostComparer>() {
			@Override
			public int compare(TargetCostComparer o1, TargetCostComparer o2) {
				return Double.compare(o1.targetEval.getTailDist(), o2.targetEval.getTailDist());
			}
		});

		if (agent.isSelected()) {
			kb.getProps().setDbg(agent.getOcc(), "LOCQUICKEST_TARGETCOSTS", (Serializable)targetCosts);
		}

		// A candidate replaces the best only when compareTo ranks it lower. Example: two targets
		// with equal cost and priority and local distance 5 m, tails 30 m and 40 m: the 40 m one
		// starts as best, and the 30 m one, scanned next, replaces it.
		TargetCostComparer bestTarget = targetCosts.get(targetCosts.size() - 1);
		for (int m = targetCosts.size() - 2; m >= 0; m--) {
			TargetCostComparer dc = targetCosts.get(m);
			if (dc.compareTo(kb, agent, d_prevBestLocalTarget, bestTarget) < 0) {
				bestTarget = dc;
			}
		}

		// Runs only when the current target lost. Every other target that beats the current target
		// head to head is recorded for the exact second pass in getBestTarget.
		if (betterThanPrev != null && d_prevBestLocalTarget != null
		  && !bestTarget.target.equals(d_prevBestLocalTarget)) {
			assert prevDoorCost != null;
			for (TargetCostComparer dc : targetCosts) {
				if (dc == prevDoorCost) {
					continue;
				}

				if (dc.compareTo(kb, agent, d_prevBestLocalTarget, prevDoorCost) < 0) {
					betterThanPrev.add(dc.target);
				}
			}

			assert !betterThanPrev.isEmpty();
		}

		return bestTarget.target;
	}

	/**
	 * Holds one target's inputs to LocalDoorCosts.getCost. compareTo returns a negative value when
	 * this target should be preferred and never returns zero.
	 */
	public static class TargetCostComparer {

		public final ILocalTarget target;
		public final double distTravelled;
		public final LocalTimeEstimateVal localTimeEst;
		public final double localDist;
		public final int priority;
		public final TargetEval targetEval;

		public TargetCostComparer(KB kb, OccAgent agent, ILocalTarget target,
		  int priority, double distTravelled, double localDist,
		  LocalTimeEstimateVal localTimeEst, TargetEval targetEval) {
			this.target = target;
			this.distTravelled = distTravelled;
			this.priority = priority;
			this.localTimeEst = localTimeEst;
			this.localDist = localDist;
			this.targetEval = targetEval;
		}

		/**
		 * The tolerance is the larger of minTol and tolFrac times the larger value.
		 */
		private static boolean equal(double v1, double v2, double minTol, double tolFrac) {
			double tol = Math.max(minTol, Math.max(v1, v2) * tolFrac);
			return theUtil.eq(v1, v2, tol);
		}

		public int compareTo(KB kb, OccAgent agent, ILocalTarget currTarget, TargetCostComparer o) {
			// minTailTol is twice the agent radius. Example: radius 0.25 and local_tail_tol_frac
			// 0.1 with tails 20 and 21 give a tolerance of 2.1, so both tails count as 20.
			double minTailTol = agent.getGeometryRadius() * 2;
			double tailTolFrac = kb.getParams().local_tail_tol_frac;

			// Small tail dist deltas do not cause target changes.
			double tailDist1 = targetEval.getTailDist();
			double tailDist2 = o.targetEval.getTailDist();
			if (equal(tailDist1, tailDist2, minTailTol, tailTolFrac)) {
				tailDist1 = tailDist2 = Math.min(tailDist1, tailDist2);
			}

			// Each side's time pair is chosen through getTimeEstTypeFor, falling back to the main
			// pair when no extra entry exists for that type.
			AdditionalTimeEstType type1 = LocalTimeEstimateVal.getTimeEstTypeFor(
			  agent, o.target);
			AdditionalTimeEstType type2 = LocalTimeEstimateVal.getTimeEstTypeFor(
			  agent, target);
			double queueTime1 = localTimeEst.getLocalTimeEstimate(type1).v1;
			double queueTime2 = o.localTimeEst.getLocalTimeEstimate(type2).v1;
			// Each cost also depends on whether its target is the current one and on the distance
			// walked in the room.
			double cost1 = LocalDoorCosts.getCost(kb, agent,
			  target.equals(currTarget), distTravelled, localDist,
			  tailDist1, queueTime1, localTimeEst.getLocalTimeEstimate(type1).v2,
			  targetEval);
			double cost2 = LocalDoorCosts.getCost(kb, agent,
			  o.target.equals(currTarget), o.distTravelled, o.localDist,
			  tailDist2, queueTime2, o.localTimeEst.getLocalTimeEstimate(type2).v2,
			  o.targetEval);

			// Ties, within 1e-6 or with both costs infinite, go to the higher priority, then to
			// the shorter or equal local distance.
			if (theUtil.eq(cost1, cost2, 1e-6) || Double.isInfinite(cost1) && Double.isInfinite(cost2)) { // costs equal
				return priority >= o.priority && (priority != o.priority || !(o.localDist < localDist)) // distance secondary
				  ? -1
				  : 1;
			}
			else {
				return cost2 < cost1 ? 1 : -1; // Lowest cost first.
			}
		}

		@Override
		public String toString() {
			return target.toString();
		}
	}

	/**
	 * Adds the door edges crossed by p to coll and returns it; a null path leaves coll unchanged.
	 */
	protected static <CollT extends Collection<WingedEdge>> CollT getDoorsOnPath(LQuickPath p,
	  CollT coll) {

		if (p == null) {
			return coll;
		}

		for (TriEdge te : p.edges) {
			if (te.edge.isDoor()) {
				coll.add(te.edge);
			}
		}
		return coll;
	}

	/**
	 * Returns when the queue of localDoor should next be re-estimated. The current target, or any
	 * target when there is no current one, is due now, as is a target whose straight-line
	 * direction lies within 90 degrees of the current target's. A target behind waits longer the
	 * faster the agent moves. Example: min_repath_dt 0.5, max_repath_dt 2 and an average speed at
	 * 60% of maxVel give 0.5 + 0.6 × 1.5 = 1.4 s after its last evaluation.
	 */
	private double getNextQueueEvalTime(KB kb, OccAgent agent,
	  ILocalTarget localDoor, Vector3d prevBestDoorDir, double tLastEvaluated) {

		double tNextEval;

		if (prevBestDoorDir != null && !localDoor.equals(d_prevBestLocalTarget)) {

			Vector3d naiveTargetVec = localDoor.getNaiveDistanceVec(kb, agent,
			  d_room);
			Util.safeNormalize(naiveTargetVec, 1e-9);

			if (prevBestDoorDir.dot(naiveTargetVec) >= 0) {
				// Target lies in the direction of the current target: must evaluate.
				tNextEval = kb.getCurrentSimTime();
			}
			else {

				// Behind agent.  Repath delay depends on avg speed relative to max speed.
				double minRepathDT = kb.getParams().min_repath_dt;
				double maxRepathDT = kb.getParams().max_repath_dt;
				double avgTime = kb.getParams().local_speed_avg_time;
				double speed = agent.getAverageSpeedAlongPath(kb, avgTime);
				double speedFrac = speed / agent.getOcc().maxVel;
				double evalDT = theUtil.lerp(minRepathDT, maxRepathDT, speedFrac);
				tNextEval = tLastEvaluated + evalDT;
			}
		}
		else {
			tNextEval = kb.getCurrentSimTime();
		}

		return tNextEval;
	}

	/**
	 * Direction from the agent toward the target as seen from d_room, normalized with a 1e-9
	 * tolerance.
	 */
	private Vector3d getNaiveDir(KB kb, OccAgent agent, ILocalTarget target) {
		Vector3d vec = target.getNaiveDistanceVec(kb, agent, d_room);
		Util.safeNormalize(vec, 1e-9);
		return vec;
	}

	/**
	 * Works on clones of each valid target's stored eval, so nothing persists unless getPath
	 * writes it back. Lengths are only estimated here; exact paths come later in getTestTargets.
	 */
	private List<ILocalTarget> getInitialTestTargets(KB kb, OccAgent agent, boolean updateCurrDoorPath,
	  double distTravelled, Map<ILocalTarget, TargetEval> targetEvals,
	  Map<ILocalTarget, LQuickPath> paths) {

		// Estimate the local path length of each target from the straight-line
		// distance and the distance travelled since the last evaluation.
		for (ILocalTarget target : d_validLocalTargets) {
			TargetInfo ti = d_localTargetInfo.get(target);
			TargetEval eval = ti.eval.clone();
			targetEvals.put(target, eval);

			Vector3d naiveTargetVec = target.getNaiveDistanceVec(kb, agent, d_room);
			// The value returned by safeNormalize is the lower bound for the length estimate.
			double naiveTargetDist = Util.safeNormalize(naiveTargetVec, 1e-9);

			eval.updatePathLenEst(naiveTargetDist, distTravelled);
		}

		return getTestTargets(kb, agent, d_validLocalTargets, updateCurrDoorPath,
		  false, targetEvals, paths);
	}

	/**
	 * Breadth-first walk from the given targets that also visits valid targets lying on their
	 * chosen tails, each target once. A target is returned if it has any path length, estimated or
	 * exact. The current target always gets its path evaluated, and with precisePathLens so does
	 * any target whose estimate is not exact.
	 */
	private List<ILocalTarget> getTestTargets(KB kb, OccAgent agent,
	  Collection<? extends ILocalTarget> targets, boolean updateCurrDoorPath,
	  boolean precisePathLens, Map<ILocalTarget, TargetEval> targetEvals, Map<ILocalTarget,
	  LQuickPath> paths) {

		// Breadth first search of targets, adding local targets found on the tails
		Deque<ILocalTarget> targetStack = new ArrayDeque<>(targets);
		Set<ILocalTarget> closedTargets = new HashSet<>(targetStack);
		List<ILocalTarget> testTargets = new ArrayList<>();

		while (!targetStack.isEmpty()) {
			ILocalTarget target = targetStack.removeFirst();
			TargetEval eval = targetEvals.get(target);

			if (target.equals(d_prevBestLocalTarget) ||
			  (precisePathLens && !eval.isLenEstExact())) {
				evalLocalPath(kb, agent, target, eval, updateCurrDoorPath, paths);
			}

			if (eval.hasPath()) {
				testTargets.add(target);

				TargetInfo ti = d_localTargetInfo.get(target);
				// Tail targets come from the valid list, so each already has an eval in
				// targetEvals.
				for (ILocalTarget tailTarget : ti.getLocalTailTargets(eval.tailDist)) {
					if (closedTargets.add(tailTarget)) {
						targetStack.addLast(tailTarget);
					}
				}
			}
		}
		return testTargets;
	}

	/**
	 * Works in two passes. The first ranks all reachable targets on estimated lengths, refreshing
	 * queues only where getNextQueueEvalTime says so. If the current target loses, the targets
	 * that beat it plus the current one are re-ranked with exact paths and every queue refreshed.
	 * Returns null when nothing is reachable or the winner has no path.
	 */
	private BestTarget getBestTarget(KB kb, OccAgent agent, boolean updateCurrTargetPath) {

		// Get door path estimates and use door cost to determine which door
		// will have the lowest cost; return that door with its path and evaluations.
		double distTravelled = agent.getOcc().totalDistanceMeters - d_prevDistTravelled;
		// Movement of more than 1 mm forces the current target's path to be recomputed.
		boolean newLoc = (distTravelled > 0.001);
		updateCurrTargetPath |= newLoc;

		Map<ILocalTarget, LQuickPath> paths = new HashMap<>();
		Map<ILocalTarget, TargetEval> targetEvals = new HashMap<>();

		List<ILocalTarget> testTargets = getInitialTestTargets(kb, agent,
		  updateCurrTargetPath, distTravelled, targetEvals, paths);

		// A current target whose path is now null makes the round fail, and getPath then resets
		// the plan.
		if (testTargets.isEmpty() || d_prevBestLocalTarget != null && paths.get(
		  d_prevBestLocalTarget) == null) {
			return null; // No reachable targets
		}

		Vector3d prevBestDoorDir = d_prevBestLocalTarget != null
		  ? getNaiveDir(kb, agent, d_prevBestLocalTarget)
		  : null;

		Set<ILocalTarget> queueUpdateTargets = new IdentityHashSet<>();
		// See if we need to reevaluate any queues
		for (ILocalTarget localTarget : testTargets) {
			double tNextEval = getNextQueueEvalTime(kb, agent, localTarget,
			  prevBestDoorDir, targetEvals.get(localTarget).tLastEvaluated);

			if (theUtil.ge(kb.getCurrentSimTime(), tNextEval, 1e-6)) {
				queueUpdateTargets.add(localTarget);
			}
		}
		Predicate<ILocalTarget> queueUpdateFilter = Filters.accept(queueUpdateTargets);
		// See if current door lowest cost

		List<ILocalTarget> betterThanPrev = new ArrayList<>();
		// isAllTargets is true, so the estimator is updated with the full candidate set.
		ILocalTarget best = getBestTarget(kb, agent, testTargets, true,
		  targetEvals, queueUpdateFilter, betterThanPrev);

		// See if we need to consider more paths; consider prev door
		// and all doors that beat current
		if (d_prevBestLocalTarget != null && (best == null ||
		  !isCurrTarget(best))) {
			assert !betterThanPrev.isEmpty();
			betterThanPrev.add(d_prevBestLocalTarget);

			testTargets = getTestTargets(kb, agent, betterThanPrev,
			  updateCurrTargetPath, true, targetEvals, paths);
			assert !testTargets.isEmpty();
			// Every queue is re-estimated in the exact pass, and isAllTargets false keeps the
			// estimator from being updated with this subset.
			queueUpdateFilter = Predicates.alwaysTrue();
			best = getBestTarget(kb, agent, testTargets, false,
			  targetEvals, queueUpdateFilter, null);
		}

		if (best == null) {
			return null;
		}

		// Make sure the chosen target's path has been evaluated
		evalLocalPath(kb, agent, best, targetEvals.get(best), updateCurrTargetPath, paths);

		assert paths.containsKey(best);
		LQuickPath path = paths.get(best);
		if (path == null) {
			return null;
		}

		if (agent.isSelected()) {
			kb.getProps().setDbg(agent.getOcc(), "LOCQUICKEST_BEST", (Serializable) best);
			kb.getProps().setDbg(agent.getOcc(), "LOCQUICKEST_TARGETEVALS", (Serializable) targetEvals);
		}

		return new BestTarget(best, path, targetEvals);
	}

	/**
	 *
	 * @param kb
	 * @param agent
	 * @param targets
	 * @param isAllTargets True if targets contains all local targets
	 * @param targetEvals
	 * @param queueEvalFilter
	 * @param betterThanPrev If non-null, return list of doors which beat current door.
	 * @return
	 */
	private ILocalTarget getBestTarget(KB kb, OccAgent agent, Collection<? extends ILocalTarget> targets,
	  boolean isAllTargets, Map<ILocalTarget, TargetEval> targetEvals,
	  Predicate<ILocalTarget> queueEvalFilter, List<ILocalTarget> betterThanPrev) {

		// A lone target is returned at once without estimates, leaving betterThanPrev empty and
		// the estimator untouched.
		assert !targets.isEmpty();
		if (targets.size() == 1) {
			ILocalTarget onlyTarget = targets.iterator().next();
			return onlyTarget;
		}

		// Counts targets with infinite queue time; when all targets are included and every one is
		// infinite, the estimator memory is cleared before it is updated.
		int noFlowCount = 0;
		// Calculate lowest door time estimate
		Map<ILocalTarget, LocalTimeEstimateVal> localTimeEstMap = new HashMap<>();
		for (ILocalTarget target : targets) {
			LocalTimeEstimateVal est = getLocalTimeEstimate(kb, agent, target,
			  targetEvals.get(target), queueEvalFilter, localTimeEstMap);
			if (Double.isInfinite(est.getLocalTimeEstimate().v1)) {
				++noFlowCount;
			}
		}

		if (isAllTargets) {
			if (noFlowCount == targets.size()) {
				d_estimator.clearAllMemory();
			}
			d_estimator.updateEstimates(kb, targets);
		}

		// Add the queue times of the local targets on each target's tail
		for (ILocalTarget target : targets) {
			TargetInfo ti = d_localTargetInfo.get(target);
			TargetEval eval = targetEvals.get(target);

			Collection<ILocalTarget> tailTargets = ti.getLocalTailTargets(eval.tailDist);
			if (tailTargets.isEmpty()) {
				continue;
			}

			LocalTimeEstimateVal tLocal = localTimeEstMap.get(target);

			for (ILocalTarget tailTarget : tailTargets) {
				LocalTimeEstimateVal tTailTarget = getLocalTimeEstimate(kb, agent, tailTarget,
				  targetEvals.get(tailTarget), queueEvalFilter, localTimeEstMap);
				tLocal.setQueueTime(tLocal.getLocalTimeEstimate().v1 + tTailTarget.getLocalTimeEstimate().v1);
			}
		}

		// Return target with lowest cost (from getLowestCostTarget())
		ILocalTarget bestTarget = getLowestCostTarget(kb, agent, targets, targetEvals,
		  localTimeEstMap, betterThanPrev);

		if (KB.DEBUG_PATHS && agent.isSelected()) {
			System.out.printf("**** Selected Door: %s ****%n",
			  bestTarget.toString());
		}

		return bestTarget;
	}

	/**
	 * Internal class for prefetching local targets
	 */
	private static class LTargetFuture {
		/**
		 * Pairs a door target with its pending tail estimate, so that every request is issued
		 * before any result is awaited.
		 */
		public final LocalDoorTarget ltarget;
		public final Future<Estimate.DoorToGoalValue> future;

		public LTargetFuture(LocalDoorTarget ltarget, Future<Estimate.DoorToGoalValue> future) {
			this.ltarget = ltarget;
			this.future = future;
		}
	}

	/**
	 * Get distance from every local target in the room to the
	 * global target.
	 *
	 * @param kb
	 * @param agent
	 * @param localTargets
	 * @param globalTarget
	 * @param currentNode
	 * @param printOutput
	 * @return
	 */
	private Map<ILocalTarget, TargetInfo> getLocalTargetEstimates(KB kb, OccAgent agent,
	  Collection<ILocalTarget> localTargets, IGlobalTarget globalTarget, ANode currentNode,
	  boolean printOutput) {
		// Issues every estimate request before waiting on any result. Targets that stand for the
		// global target get a zero-length tail directly, and every other target must be a
		// LocalDoorTarget. Map order is global-target entries as met, then door targets in request
		// order. A failing or interrupted wait is rethrown as a RuntimeException.
		Map<ILocalTarget, TargetInfo> doorToGoalDist = new LinkedHashMap<>();

		// Request all estimates first, then collect them
		List<LTargetFuture> dtdBatches = new ArrayList<>(localTargets.size());

		for (ILocalTarget localTarget : localTargets) {
			if (d_globalTarget.isLocalTarget(localTarget)) {	// Global target represented as local target.

				Estimate.DoorToGoalValue bestVal;
				if (localTarget instanceof LocalDoorTarget) {
					LocalDoorTarget ldt = (LocalDoorTarget) localTarget;
					bestVal = Estimate.DoorToGoalValue.zeroPath(ldt.door,
					  new PathGen.EdgeGoal(ldt.door), currentNode);
				}
				else {
					bestVal = new Estimate.DoorToGoalValue(null, null, true,
					  Collections.singletonList(new Estimate.PointToGoalDist(null, 0.5,
					  0, 0, null, null, new TriPoint[0], Collections.emptyList())));
					// set up as a dummy node so that it has a zero distance tail
				}

				TargetInfo dm = new TargetInfo(localTarget, d_globalTarget, bestVal);
				doorToGoalDist.put(localTarget, dm);
			}
			else {
				assert localTarget instanceof LocalDoorTarget;
				LocalDoorTarget doorTarget = (LocalDoorTarget) localTarget;

				Future<Estimate.DoorToGoalValue> future = d_globalTarget.getDistFromLocalTarget(kb, agent,
				  doorTarget, currentNode);
				dtdBatches.add(new LTargetFuture(doorTarget, future));
			}
		}

		// Retrieve the values
		for (LTargetFuture ltfuture : dtdBatches) {
			LocalDoorTarget localTarget = ltfuture.ltarget;
			Estimate.DoorToGoalValue exitVal;
			try {
				exitVal = ltfuture.future.get();
			}
			catch (Throwable t) {
				throw new RuntimeException(t);
			}

			TargetInfo dm = new TargetInfo(localTarget, d_globalTarget, exitVal);
			doorToGoalDist.put(localTarget, dm);
		}

		if (printOutput) {
			PrintStream out = kb.getParams().out;
			out.println("Door to Goal Distance Map for Selected Agent:");
			printDoorToGoalDist(doorToGoalDist, kb.getParams().out);
		}
		return doorToGoalDist;
	}

	/**
	 * Prints the map to a PrintStream.
	 * @param doorToGoalDist
	 * @param out Output destination.
	 */
	private void printDoorToGoalDist(Map<ILocalTarget, TargetInfo> doorToGoalDist, PrintStream out) {
		// Prints each target, its global target and its shortest tail distance to two decimals,
		// then a blank line.
		for (ILocalTarget e : doorToGoalDist.keySet()) {
			TargetInfo val = doorToGoalDist.get(e);

			String v1Name = e.toString();
			String v2Name = val.target.toString();
			out.printf("localTarget=%s; globalTarget=%s; min_tail_dist=%.2f%n", v1Name,
			  v2Name, val.tailInfo.minDist.dist);
		}
		out.printf("%n"); // blank line after the list
	}

	/**
	 * For each tail of localDoor, lists the other valid door targets whose door that tail uses in
	 * the same direction the door takes on its own tail estimate. Tails with none are left out,
	 * and an empty result is a shared empty map. The map is keyed by identity, so lookups must use
	 * the same PointToGoalDist instances.
	 */
	private Map<Estimate.PointToGoalDist, Collection<ILocalTarget>> getLocalTargetsOnTails(
	  Collection<ILocalTarget> validLocalTargets, ILocalTarget localDoor) {

		Map<Estimate.PointToGoalDist, Collection<ILocalTarget>> result = new IdentityHashMap<>();

		for (Estimate.PointToGoalDist tdist : d_localTargetInfo.get(localDoor).tailInfo.dists) {

			ArrayList<ILocalTarget> additionalTargets = new ArrayList<>();
			Set<Pair<WingedEdge, DoorDir>> usedDoors = tdist.usedDoors;

			for (ILocalTarget target : validLocalTargets) {

				if (!(target instanceof LocalDoorTarget) || target.equals(localDoor)) {
					continue; // ignore ourselves.
				}

				// Only include door targets whose door is used by this tail
				// in the door's own tail direction
				LocalDoorTarget doorTarget = (LocalDoorTarget)target;
				DoorDir dir = getLocalDoorDirection(doorTarget);

				if (!usedDoors.contains(new Pair<>(doorTarget.door, dir))) {
					continue;
				}

				additionalTargets.add(target);
			}

			if (additionalTargets.isEmpty()) {
				continue;
			}

			additionalTargets.trimToSize();
			result.put(tdist, additionalTargets);
		}

		if (result.isEmpty()) {
			return Collections.emptyMap();
		}

		return result;
	}

	/**
	 * Sets each valid target's eval to its exact local length and tail from the validation paths;
	 * validation admits only targets with a non-null path.
	 */
	private void initEvals(Collection<ILocalTarget> validLocalTargets,
	  Map<ILocalTarget, LQuickPath> paths, Map<ILocalTarget, TargetInfo> infos) {
		for (ILocalTarget target : validLocalTargets) {

			TargetInfo ti = infos.get(target);
			LQuickPath path = paths.get(target);
			assert path != null; // valid target implies reachable path
			ti.eval.setPathLength(path.getLocalLength(), path.tailDist != null
			  ? path.tailDist
			  : TargetEval.irrelevantTailDist());
		}
	}

	private boolean isGlobalTarget(ILocalTarget ltarget) {
		return d_globalTarget.isLocalTarget(ltarget);
	}

	/**
	 * Relaxes backtrack prevention by one step, or entirely when clearAll is true.
	 */
	public void clearBacktrack(boolean clearAll) {
		if (d_backtrack != null) {
			d_backtrack.clearNextBacktrack(clearAll);
		}
	}

	/**
	 * A local path together with the triangle edges it crosses and the tail it continues onto.
	 */
	protected static class LQuickPath implements Serializable {

		private static final long serialVersionUID = 1;
		public final IPath path;
		public final List<TriEdge> edges;
		public final Estimate.PointToGoalDist tailDist;
		// null if no tail

		public LQuickPath(IPath path, List<TriEdge> edges, Estimate.PointToGoalDist tailDist) {
			this.path = path;
			this.edges = edges;
			this.tailDist = tailDist;
		}

		public double getLocalLength() {
			return path.length(false); // exclude tail.
		}
	}

	/**
	 * Result of getBestTarget: the winner, its path and this round's evals, which getPath writes
	 * back.
	 */
	private static class BestTarget {

		public final ILocalTarget target;
		public final LQuickPath path;
		public final Map<ILocalTarget, TargetEval> targetEvals;

		public BestTarget(ILocalTarget target, LQuickPath path,
		  Map<ILocalTarget, TargetEval> targetEvals) {
			this.target = target;
			this.path = path;
			this.targetEvals = targetEvals;
		}
	}

	/**
	 * Cached data for one candidate: its tail estimates, fixed per instance, the latest persisted
	 * eval, and the valid local targets on each tail.
	 */
	public static class TargetInfo implements Serializable {

		private static final long serialVersionUID = 1;
		public final ILocalTarget ltarget;
		public final IGlobalTarget target;
		public final Estimate.DoorToGoalValue tailInfo;
		public TargetEval eval;
		public Map<Estimate.PointToGoalDist, Collection<ILocalTarget>>
		  pLocalTailTargets;

		public TargetInfo(ILocalTarget ltarget, IGlobalTarget target, Estimate.DoorToGoalValue targetDist) {
			this.ltarget = ltarget;
			this.target = target;
			this.tailInfo = targetDist;
			// A new info starts with an uninitialized eval (NaN lengths) and no tail targets.
			this.eval = new TargetEval(0);
			this.pLocalTailTargets = Collections.emptyMap();
		}

		public DoorDir getNaturalDir(Estimate.PointToGoalDist tailDist) {
			return tailInfo.getNaturalDir(tailDist);
		}

		public Collection<ILocalTarget> getLocalTailTargets(Estimate.PointToGoalDist tdist) {
			return pLocalTailTargets.getOrDefault(tdist, Collections.emptyList());
		}
	}

	/**
	 * Evaluation state of one target. A NaN pathLenEst means it was never set and infinity means
	 * no path; pathLenLastKnown is the last exact length.
	 */
	public static class TargetEval implements Cloneable, Serializable {

		private static final long serialVersionUID = 1;
		public double tFlowrateReset; // mark as last reset of flowrate
		/**
		 * Sim time the queue was last re-estimated; negative infinity before the first estimate.
		 */
		public double tLastEvaluated;
		public double queueTimeLastKnown;
		public double pathLenLastKnown;
		public double pathLenEst;
		public Estimate.PointToGoalDist tailDist;

		/**
		 * Cached result of getTailTime, cleared when a different tail object is set.
		 */
		private Double tailTime = null;

		public TargetEval(double tFlowrateReset) {
			this(tFlowrateReset, Double.NEGATIVE_INFINITY, 0, Double.NaN, Double.NaN,
			  irrelevantTailDist());
		}

		public TargetEval(double tFlowrateReset, double tLastEvaluated,
		  double queueTimeLastKnown, double pathLenLastKnown, double pathLenEst,
		  Estimate.PointToGoalDist tailDist) {
			this.tFlowrateReset = tFlowrateReset;
			this.tLastEvaluated = tLastEvaluated;
			this.queueTimeLastKnown = queueTimeLastKnown;
			this.pathLenLastKnown = pathLenLastKnown;
			this.pathLenEst = pathLenEst;
			this.tailDist = tailDist;
		}

		/**
		 * A fresh zero-distance tail with no points or doors, used where a path has no tail.
		 */
		public static Estimate.PointToGoalDist irrelevantTailDist() {
			return new Estimate.PointToGoalDist(null, 0.5, 0, 0, null, null, new TriPoint[0],
			  Collections.emptyList());
		}

		/**
		 * Shallow copy: the tail object is shared and the cached tail time copied.
		 */
		@Override
		protected TargetEval clone() {
			try {
				return (TargetEval) super.clone();
			}
			catch (CloneNotSupportedException e) {
				assert false;
				return null;
			}
		}

		/**
		 * Returns true if pathLen has been evaluated at least once.
		 *
		 * @return
		 */
		public boolean isInitialized() {
			return !Double.isNaN(pathLenEst);
		}

		/**
		 * Sets the path length and tail distance.
		 *
		 * @param len
		 * @param tailDist
		 */
		public void setPathLength(double len, Estimate.PointToGoalDist tailDist) {
			// Makes the estimate exact; the cached tail time is cleared only when a different tail
			// object is passed.
			pathLenLastKnown = len;
			pathLenEst = len;
			if (this.tailDist != tailDist) {
				this.tailDist = tailDist;
				tailTime = null;
			}
		}

		/**
		 * Returns true if there is some path to this target
		 * (could be a long one!).
		 *
		 * @return
		 */
		public boolean hasPath() {
			return !Double.isInfinite(pathLenEst);
		}

		/**
		 * Returns true if pathLenEst is equal to pathLenLastKnown
		 * adjusting for floating point error.
		 *
		 * @return
		 */
		public boolean isLenEstExact() {
			// Within 1e-3 of the last exact length.
			return isInitialized() && theUtil.eq(pathLenEst, pathLenLastKnown, 1e-3);
		}

		/**
		 * Example: an estimate of 12 m with 3 m walked and an 8 m straight line gives 9 m, and
		 * with a 10 m straight line it becomes 10 m. An uninitialized estimate takes the
		 * straight-line value, and an infinite one stays infinite.
		 */
		public void updatePathLenEst(double minDist, double distTravelled) {
			// Reduce the estimate by the distance travelled, but never below
			// the straight-line distance

			if (!isInitialized()) {
				pathLenEst = minDist;
			}
			else if (hasPath()) {
				pathLenEst = Math.max(minDist, pathLenEst - distTravelled);
			}
		}

		public double getTailDist() {
			return tailDist.dist;
		}

		/**
		 * Unobstructed time along the tail, computed once and cached until the tail changes, so
		 * later calls ignore their arguments. Distance is summed over runs of points in one speed
		 * region and divided by that region's speed, or by maxVel where there is no modifier. A
		 * segment starting in a transport node adds the elevator transport time instead. Example:
		 * three plain points 3 m and 4 m apart with maxVel 1.4 give 7 / 1.4 = 5 s.
		 */
		public double getTailTime(ElevatorModel elevatorModel, Occupant occ) {
			if (tailTime == null) {
				// Calculate estimated time along the tail if traversed without blocking from others
				if (tailDist.path == null || tailDist.path.length == 0) {
					tailTime = 0.0;
					return tailTime;
				}

				double curDist = 0;
				double totalTime = 0;
				SpeedModifier curSpeedModifier = tailDist.path[0].tri.getSpeedModifier();
				for (int i = 0; i < tailDist.path.length - 1; i++) {
					TriPoint tp1 = tailDist.path[i];
					TriPoint tp2 = tailDist.path[i + 1];
					if (tp1.tri.node.isTransportNode()) {
						totalTime += elevatorModel.getTransportTime(tp1.tri.node.getElevatorLevel());
						continue;
					}

					// A run ends when the next point changes speed region, enters a transport
					// node, or ends the last segment.
					if (theUtil.equal(tp2.tri.getSpeedModifier(), curSpeedModifier) && !tp2.tri.node.isTransportNode()
					  && i != tailDist.path.length - 2) {
						curDist += tp1.p.distance(tp2.p);
						continue;
					}
					else {
						curDist += tp1.p.distance(tp2.p);
					}
					// reached different speed modifier region
					double speed = curSpeedModifier != null
					  ? curSpeedModifier.getAbsoluteSpeed(occ.maxVel,
					  !occ.movingTerrainPref.standing)
					  : occ.maxVel;
					totalTime += curDist / speed;
					curSpeedModifier = tp2.tri.getSpeedModifier();
					curDist = 0;
				}
				tailTime = totalTime;
			}
			return tailTime;
		}
	}

	/**
	 * Used to prevent doorcrossing which doesn't make the agent really get
	 * closer to his target.
	 */
	private static class Backtrack implements Serializable {

		static final long serialVersionUID = 1;

		/**
		 * How the agent entered the current room relative to its planned tail: NATURAL when the
		 * crossing direction matched the tail's natural direction, UNKNOWN when it could not be
		 * determined.
		 */
		private enum EnterDir {

			UNKNOWN,
			NATURAL,
			UNNATURAL
		}

		/**
		 * Used to detect backtracking.
		 */
		private final Set<ANode> d_previousVisitedRooms = new IdentityHashSet<>();

		/**
		 * Used to prevent doorcrossing issues.
		 */
		private final Set<WingedEdge> d_previousDoors = new IdentityHashSet<>();
		/**
		 * Reset to UNKNOWN at the start of each update.
		 */
		private EnterDir d_enterDir = EnterDir.UNKNOWN;

		public Backtrack() {
		}

		/**
		 * Records a crossing before the planner switches rooms. Without a plan, the room being
		 * left is recorded. When the planned door led into destNode, that room is recorded and the
		 * entry direction set. Crossing the planned door remembers it, and crossing any other door
		 * forgets that door. destNode is removed from the visited set on every exit path.
		 */
		public void update(LocallyQuickest lq, DoorQueue crossedQueue,
		  Point3d crossLoc, ANode destNode) {
			d_enterDir = EnterDir.UNKNOWN;

			try {
				if (lq.d_room == null) {
					return;
				}

				if (lq.d_prevBestLocalTarget == null || lq.d_localTargetInfo == null) {
					// occ has no plan: just add current room to the backtrack list
					// and return.
					d_previousVisitedRooms.add(lq.d_room);
					return;
				}

				if (!lq.d_localTargetInfo.containsKey(lq.d_prevBestLocalTarget)) {
					return; // haven't evaluated target yet; don't mess with backtrack prevention.
				}

				boolean enteredPlannedRoom
				  = lq.d_prevBestLocalTarget instanceof LocalDoorTarget && // was a door
				  ((LocalDoorTarget) lq.d_prevBestLocalTarget).door.getAdjNode(lq.d_room) == destNode; // went through that door

				if (enteredPlannedRoom) {
					d_previousVisitedRooms.add(lq.d_room);

					if (!crossedQueue.getNode().getDoorEdges().isEmpty()) {
						// Uses the first door edge of the crossed queue's node.
						WingedEdge doorEdge = crossedQueue.getNode().getDoorEdges().get(0);
						LocalDoorTarget dt = new LocalDoorTarget(doorEdge);
						TargetInfo ti = lq.d_localTargetInfo.get(dt);
						if (ti != null) {
							DoorDir crossDir = doorEdge.getDir(destNode);
							// The tail compared is the one estimated from the crossing point.
							Estimate.PointToGoalDist tailDist = ti.tailInfo.getDistFrom(crossLoc);
							DoorDir naturalDir = ti.getNaturalDir(tailDist);
							if (crossDir == naturalDir) {
								d_enterDir = EnterDir.NATURAL;
							}
							else {
								d_enterDir = EnterDir.UNNATURAL;
							}
						}
					}
				}

				boolean passedThroughPlannedDoor = lq.d_prevBestLocalTarget instanceof LocalDoorTarget &&
				  ((LocalDoorTarget) lq.d_prevBestLocalTarget).door.data.node == crossedQueue.getNode();

				if (passedThroughPlannedDoor) {
					if (!crossedQueue.getNode().getDoorEdges().isEmpty()) {
						WingedEdge doorEdge = crossedQueue.getNode().getDoorEdges().get(0);
						d_previousDoors.add(doorEdge);
					}
				}
				else {
					// Occupant walked through a door other than the planned one;
					// take that door off the list
					if (!crossedQueue.getNode().getDoorEdges().isEmpty()) {
						WingedEdge doorEdge = crossedQueue.getNode().getDoorEdges().get(0);
						d_previousDoors.remove(doorEdge);
					}

					if (KB.DEBUG_PATHS || KB.DEBUG_STEERING) {
						System.err.printf("Occupant accidently enters %s, not updating backtrack prevent.%n",
						  destNode);
					}
				}
			}
			finally {
				d_previousVisitedRooms.remove(destNode);
			}
		}

		/**
		 * Clears visited rooms first; doors are cleared only if there were no rooms or clearAll is
		 * true. Example: with both sets non-empty and clearAll false, just the rooms are cleared.
		 */
		public void clearNextBacktrack(boolean clearAll) {
			if (!d_previousVisitedRooms.isEmpty()) {
				d_previousVisitedRooms.clear();
				if (!clearAll) {
					return;
				}
			}

			if (!d_previousDoors.isEmpty()) {
				d_previousDoors.clear();
				return;
			}
		}

		/**
		 * Accepts everything when no memory is held. The returned predicate reads the live sets
		 * and entry direction, so later updates change its behaviour.
		 */
		public Predicate<Pair<TargetInfo, Estimate.PointToGoalDist>> getFilter(ANode currNode) {
			if (d_previousVisitedRooms.isEmpty() && d_previousDoors.isEmpty()) {
				return Filters.acceptAll();
			}

			// Rules in order: a door target's tail using a remembered door is rejected; after a
			// natural entry, a door target's tail leaving through its door in its natural
			// direction is accepted outright; a tail through any door touching a visited room is
			// rejected; anything else is accepted.
			return p -> {
				TargetInfo o = p.v1;
				Estimate.PointToGoalDist td = p.v2;

				// Reject tails through doors already passed through as planned
				if (!d_previousDoors.isEmpty() && o.ltarget instanceof LocalDoorTarget) {

					for (Pair<WingedEdge, DoorDir> usedDoor : td.usedDoors) {
						if (d_previousDoors.contains(usedDoor.v1)) {
							return false;
						}
					}
				}

				if (d_enterDir == EnterDir.NATURAL && o.ltarget instanceof LocalDoorTarget) {
					LocalDoorTarget doorTarget = (LocalDoorTarget)o.ltarget;
					// The opposite of the door's direction toward currNode, matching how update
					// takes getDir of the room being entered as the crossing direction.
					DoorDir outDir = doorTarget.door.getDir(currNode).opposite();

					if (o.getNaturalDir(td) == outDir) {
						return true;
					}
				}

				if (!d_previousVisitedRooms.isEmpty()) {
					for (Pair<WingedEdge, DoorDir> usedDoor : td.usedDoors) {
						// If tail leads back into a previous visited room,
						// we reject that tail. Otherwise accept it for now.
						ANode n1 = usedDoor.v1.getNode1();
						ANode n2 = usedDoor.v1.getNode2();
						if (d_previousVisitedRooms.contains(n1) || d_previousVisitedRooms.contains(n2)) {
							return false;
						}
					}
				}
				return true;
			};
		}
	}

	/**
	 * Switching to another room resets all planning state, while setting the same room keeps it;
	 * backtrack memory is not touched.
	 */
	@Override
	public void setRoom(ANode room, OccAgent agent) {
		if (room != d_room) {
			d_room = room;
			invalidate(agent, true);
		}
	}

	/**
	 * A (queue, travel) time pair, whose queue part getBestTarget may raise with tail queue times,
	 * plus optional alternative pairs per AdditionalTimeEstType.
	 */
	public static class LocalTimeEstimateVal {

		private Pair<Double, Double> timeEstimate; // queuing, travel
		// Can be overridden by the next value
		private final Map<AdditionalTimeEstType, Pair<Double, Double>> additionalTimeEst;

		public LocalTimeEstimateVal(double queueTime, double travelTime) {
			this(queueTime, travelTime, null);
		}

		public void setTravelTime(double travelTime) {
			this.timeEstimate = new Pair<>(this.timeEstimate.v1, travelTime);
		}

		public void setQueueTime(double queueTime) {
			this.timeEstimate = new Pair<>(queueTime, this.timeEstimate.v2);
		}

		public LocalTimeEstimateVal(double queueTime, double travelTime,
		  Map<AdditionalTimeEstType, Pair<Double, Double>> additionalTimeEst) {
			this.timeEstimate = new Pair<>(queueTime, travelTime);
			this.additionalTimeEst = additionalTimeEst;
		}

		public Pair<Double, Double> getLocalTimeEstimate() {
			return getLocalTimeEstimate(AdditionalTimeEstType.NONE);
		}

		/**
		 * NONE, a missing map or a missing entry all yield the main pair.
		 */
		public Pair<Double, Double> getLocalTimeEstimate(AdditionalTimeEstType type) {
			if (type == AdditionalTimeEstType.NONE || this.additionalTimeEst == null ||
			  !additionalTimeEst.containsKey(type)) {
				return timeEstimate;
			}

			return additionalTimeEst.get(type);
		}

		/**
		 * Example: queue 4 and travel 6 give 10.
		 */
		public double getTotalTimeEst(AdditionalTimeEstType type) {
			Pair<Double, Double> p = getLocalTimeEstimate(type);
			return p.v1 + p.v2;
		}

		/**
		 * The TRANSPORT_DOOR pair applies to a transport door only while the occupant is not
		 * already in a transport node.
		 */
		private static AdditionalTimeEstType getTimeEstTypeFor(OccAgent agent, ILocalTarget target) {
			if (target instanceof LocalDoorTarget && ((LocalDoorTarget)target).door.isTransportDoor() &&
			  !agent.getOcc().curNode.isTransportNode()) {
				return AdditionalTimeEstType.TRANSPORT_DOOR;
			}
			return AdditionalTimeEstType.NONE;
		}
	}

	public enum AdditionalTimeEstType {
		NONE,
		TRANSPORT_DOOR
	}
}

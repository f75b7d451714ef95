package inferno.data2.ai;

import inferno.data2.WingedEdge;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.function.Function;

import melvotra.geometry.Inter3D;
import melvotra.util.Pair;

/**
 * An IProgressNote implementation for when agents are seeking a room.
 * <p>
 * If the agent is not getting closer to the goal, it may still count as making
 * progress while waiting near the next door in its path.
 *
 */
public class SeekProgressNote implements IProgressNote {

	private final WingedEdge d_nextDoorInPath;
	private final boolean d_makingProgress;
	private final double d_minDistToGoal;

	/**
	 * @param nextDoorInPath
	 *            The next door that the agent plans to go through.
	 */
	public SeekProgressNote(KB kb, OccAgent src, WingedEdge nextDoorInPath, double distToGoal,
			IProgressNote prevProgress) {
		this.d_nextDoorInPath = nextDoorInPath;
		var progress = isMakingProgress(kb, src, prevProgress, nextDoorInPath, distToGoal);
		d_makingProgress = progress.v1;
		d_minDistToGoal = progress.v2;
	}

	private static Pair<Boolean, Double> isMakingProgress(KB kb, OccAgent agent, IProgressNote prevProgress,
			WingedEdge currDoor, double currGoalDist) {

		// The first note, or one following a non-seek note, always counts as progress.
		if (!(prevProgress instanceof SeekProgressNote)) {
			// No previous seek note. Will assume progress.
			return new Pair<>(true, currGoalDist);
		}

		SeekProgressNote prevSeek = (SeekProgressNote) prevProgress;

		// A changed next door means a door was passed, which counts as progress and resets the
		// minimum distance.
		if (currDoor != prevSeek.d_nextDoorInPath) {
			// Expect that the door has been passed through.
			return new Pair<>(true, currGoalDist);
		}

		// Making progress if closer to the goal than before.
		if (currGoalDist < prevSeek.d_minDistToGoal) {
			return new Pair<>(true, currGoalDist);
		}
		// The minimum distance seen so far is carried forward so small back-and-forth moves do not
		// count as progress.
		currGoalDist = prevSeek.d_minDistToGoal;

		Function<Double, Pair<Boolean, Double>> getProgressCloseToDoor = goalDist -> {
			double distToDoor = Math.sqrt(Inter3D.distSqToNearestPtOnLineSeg(currDoor.base.n1.p, currDoor.base.n2.p, agent.getPos()));
			// Near means within two agent radii of the door segment. Example: radius 0.25 gives a
			// 0.5 threshold.
			return distToDoor < agent.getGeometryRadius() * 2
					? new Pair<>(true, goalDist)
					: new Pair<>(false, goalDist);
		};

		if (currDoor != null && currDoor.data.node.isClosed(kb, agent)) {

			double openTime = currDoor.data.node.getNextOpenTime(kb, agent);
			// A door that never opens falls through to the queue check and then to no progress.
			if (Double.isInfinite(openTime)) {
				// The door does not open ever. Not progress
			} else if (currDoor.isTransportDoor() && agent.getOcc().curNode.isTransportNode()) {
				// Going into an elevator on an elevator door.
				return new Pair<>(true, currGoalDist);
			} else {
				// The door will open; progress depends on being close to it.
				return getProgressCloseToDoor.apply(currGoalDist);
			}
		}

		// Waiting in a door's queue counts only when also close to that door.
		if (currDoor != null && currDoor.getDoorQueue().isQueueable(kb, null) && currDoor.getDoorQueue().contains(agent)) {
			return getProgressCloseToDoor.apply(currGoalDist);
		}

		return new Pair<>(false, currGoalDist);
	}

	@Override
	public boolean isMakingProgress(KB kb, Object src, IProgressNote prevProgress) {
		return d_makingProgress;
	}
}

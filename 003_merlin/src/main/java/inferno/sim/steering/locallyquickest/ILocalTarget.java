/*
 * Contract for an intermediate target the agent steers toward: it builds a local path that
 * continues toward a global target, tests reachability, and supplies distance, queue and travel
 * time estimates for costing.
 */
package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.Estimate;
import inferno.sim.path.PathChange;

import java.util.function.Predicate;

import javax.vecmath.Vector3d;

public interface ILocalTarget
{
	/**
	 * tailInfo is the global target's door-to-goal estimate; LocalDoorTarget returns null when no
	 * path to its door is found.
	 */
	LocallyQuickest.LQuickPath getLocalPath(KB kb, OccAgent agent,
			Predicate<PathChange> pathPlanningFilter, IGlobalTarget gTarget,
			Estimate.DoorToGoalValue tailInfo);

	boolean isReachable(KB kb, OccAgent agent, Predicate<PathChange> pathPlanningFilter);

	Vector3d getNaiveDistanceVec(KB kb, OccAgent agent, ANode room);

	double getLocalQueueTimeEstimate(KB kb, OccAgent agent, LocalTimeEstimate estimator,
			double tTargetChosen, double localDist, Estimate.DoorToGoalValue globalDist);

	double getLocalTravelTimeEstimate(KB kb, OccAgent agent, LocalTimeEstimate estimator,
			double localDist);
}

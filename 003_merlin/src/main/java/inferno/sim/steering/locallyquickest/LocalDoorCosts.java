package inferno.sim.steering.locallyquickest;

import inferno.data2.Occupant;
import inferno.sim.KB;
import inferno.sim.OccAgent;

public class LocalDoorCosts
{
	/**
	 * Cost of picking a local door: the larger of the weighted queue and travel times, plus the
	 * tail time, all scaled by occupant factors.
	 */
	public static double getCost(KB kb, OccAgent agent, boolean isCurrDoor, double distTravelled,
			double localDist, double tailDist, double localQueueTime, double localTravelTime,
			LocallyQuickest.TargetEval targetEval)
	{
		// With a distTravelledFactor of 0 the penalty is exp(0) = 1, so distance travelled has no
		// effect.
		final Occupant occ = agent.getOcc();

		// Penalty that grows exponentially with the distance already travelled.
		final double distPenalty = Math.exp(occ.distTravelledFactor * distTravelled);

		// The queue time of the current door is scaled by currDoorFactor.
		final double queueHelper = isCurrDoor ? occ.currDoorFactor : 1.0;

		// Set the local component of the cost function.
		final double localCost = Math.max(
		// Queue time, scaled by currDoorFactor for the current door
				queueHelper * occ.localQueueTimeFactor * localQueueTime,

				// Local travel time before getting through the door, adjusted by the 'distPenalty'
				// above.
				distPenalty * occ.localTravelTimeFactor * localTravelTime);

		// A zero tail factor skips the tail-time lookup entirely, and the tail adds 0 to the cost.
		final double tailFactor = distPenalty * occ.tailTimeFactor;
		final double tailCost = tailFactor != 0 ? tailFactor
				* targetEval.getTailTime(kb.getElevatorModel(), agent.getOcc()) : 0f;

		final double cost = localCost + tailCost;
		return cost;
	}
}

package inferno.sim.steering.inverse;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.vecmath.Vector3d;

import melvotra.util.Pair;

/**
 * Simple cost function that penalizes directions blocked by slower occupants.
 *
 */
public class PassBehavior implements Serializable {
	static final long serialVersionUID = 1L;

	public static boolean isNeeded(KB kb, OccInfo oi, SeekInfo seek, Senses senses,
			boolean inCounterflow, boolean isSocialDistancing) {
		if (inCounterflow || !seek.seeking || oi.oa.hasVehicle() || isSocialDistancing) {
			return false;
		}
		double desiredSpeed = OccAgent.getMaxVel(kb, oi.oa.getOcc(), seek.seekDir);
		// A 5 percent margin keeps agents moving at nearly their desired speed from triggering
		// passing.
		final double speedTol = 0.95*desiredSpeed;
		if (oi.oa.getOcc().vel.length() >= speedTol) {
			// we currently match or exceed the desired speed
			return false;					
		}
		return true;
	}

	/**
	 * Speed must be placed at the end of the array for EnvBehaviorSelector.
	 * @param world
	 * @param oi
	 * @param senses
	 * @param seekInfo
	 * @param dir the direction to be evaluated, will NOT be modified
	 * @param highCostHits receives the blocking occupants with high cost, may be null
	 * @return array of (cost, speed)
	 */
	public double[] getCost(KB world, OccInfo oi, Senses senses, SeekInfo seekInfo, Vector3d dir,
			Consumer<OccAgent> highCostHits) {
		if (dir == null) {
			// A missing direction gets the maximum cost and zero speed.
			return new double[] { 1, 0.0 };
		}
		List<Pair<OccAgent,Double>> occHits = new ArrayList<>(2);
		senses.senseNearestOccHits(world, LaneBehavior.FILTERID_SHORTRANGE, oi, dir, 
				null, occHits);
		if (occHits.isEmpty()) {
			// unblocked direction
			return new double[] { 0.0, oi.cache.maxVel };
		}
		double maxVel = OccAgent.getMaxVel(world, oi.oa.getOcc(), dir);
		Pair<OccAgent, Double> firstHit = occHits.get(0);
		double[] firstCost = getCost(world, oi, seekInfo, firstHit.v1, maxVel);
		// Directions pointing backwards relative to the seek direction always cost 1 but keep the
		// speed of the first blocker's cost.
		if (seekInfo.seekDir.dot(dir) < 0.0) {
			return new double[] { 1.0, firstCost[1] };
		}
		// A blocker at least as fast as us costs nothing, so no hits are reported.
		if (firstCost[0] == 0.0) {
			return firstCost;
		}
		if (highCostHits != null) {
			highCostHits.accept(firstHit.v1);
			// report further hits as long as they are also high cost
			if (firstCost[0] >= 1.0) {
				// Reporting stops at the first later hit whose cost drops below 1; hits with
				// separation disabled are skipped and do not stop it.
				for (int i = 1; i < occHits.size(); ++i) {
					Pair<OccAgent, Double> occHit = occHits.get(i);
					if (!AvoidOccs.getSeparateEnabled(world, oi, occHit.v1)) {
						continue;
					}
					double[] costHit = getCost(world, oi, seekInfo, occHit.v1, maxVel);
					if (costHit[0] >= 1.0) {
						highCostHits.accept(occHit.v1);
					} else {
						return firstCost;
					}
				}
			}
		}
		return firstCost;
	}
	
	/**
	 * Cost of passing a single blocking occupant.
	 */
	private static double[] getCost(KB world, OccInfo oi, SeekInfo seekInfo, OccAgent blocker, double maxVel) {
		// For example, a blocker at 0.6 m/s against our maxVel of 1.2 m/s gives 1 - 0.5 = 0.5; a
		// stationary blocker gives 1, and clampCost keeps a faster blocker from going negative.
		double cost = InvSteerUtil.clampCost(1.0 - (blocker.getOcc().vel.length() / maxVel));
		return new double[] { cost, oi.cache.maxVel };
	}
}

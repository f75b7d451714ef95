package inferno.sim.steering.inverse;

import inferno.geom.Util;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Util3D;
import melvotra.util.theUtil;

/**
 * Simple cost function to avoid lane violations by preferring to move across rather than against the stream.
 * 
 */
public class LaneBehavior implements Serializable {
	/**
	 * Filter ids tag the short-range and long-range neighbour queries made through Senses; the
	 * same id is used when building the filter and when reading its results back.
	 */
	public static final int FILTERID_SHORTRANGE = -1348979970;
	public static final int FILTERID_LONGRANGE = 306155503;
	private Collection<OccAgent> laneOccupants;
	private Vector3d center;
	private boolean isInCounterFlow;

	/** Agents must be within this angle to be considered in front. */
	private static final double EPS_INFRONT = toDotTol(60);
	/** Define the near visible zone to search for nearby agents. */
	private static final double EPS_SEARCH = toDotTol(90);
	/** Define range of vision to detect counterflow. */
	private static final double EPS_COUNTERFLOW = toDotTol(36);
	/** Lane leader gets this multiple of our max speed. */
	private static final double AVGSPEED_MULT = 1;
	private static final double SPLIT_ANGLE = Math.PI / 3;
	private boolean isLeader = false;
	private double desiredSpeed;
	private ArrayList<OccAgent> counterFlowAgents = new ArrayList<>();
	private boolean reportCost;

	/**
	 * Counterflow is always determined, even when no cost is reported, so isInCounterFlow is valid
	 * for every instance; lane occupants and center are only filled when reportCost is true and
	 * counterflow exists.
	 */
	public LaneBehavior(KB world, OccInfo oi, Senses senses, SeekInfo seekInfo, boolean reportCost) {
		this.reportCost = reportCost;
		determineCounterFlow(world, oi, senses, seekInfo);
		if (reportCost) {
			findOccupantsInFront(oi, senses, seekInfo.seekDir);
			// center stays null outside counterflow, which is safe because getCost only reads it
			// on the counterflow path.
			if (isInCounterFlow) {
				calculateCenter(oi);
			}
		}
	}

	/**
	 * Speed must be placed at the end of the array for EnvBehaviorSelector.
	 * @param kb
	 * @param oi
	 * @param senses
	 * @param seekInfo
	 * @param dir
	 * @return array of (cost, speed), or null if no cost is reported
	 */
	public double[] getCost(KB kb, OccInfo oi, Senses senses, SeekInfo seekInfo, Vector3d dir) {
		// Callers must treat null as "no opinion" rather than a zero cost.
		if (!reportCost) {
			return null;
		}
		// track lane leader speed
		desiredSpeed = isLeader ? oi.cache.maxVel * AVGSPEED_MULT
				: oi.cache.maxVel;
		if (isInCounterFlow) {
			if ( dir == null ) {
				return new double[] { 0, desiredSpeed };
			}
			// already in lane leader or no lane occupants so apply no counterflow
			// penalty
			if (isLeader || laneOccupants.isEmpty()) {
				return	new double[] { 0, desiredSpeed };
			}
			if (leadsTowardsCounterFlow(oi, dir)) {
				// cost of leading inward is the angle towards the lane center
				double cost = dir.angle(center);
				return new double[] { cost, desiredSpeed };
			}
		}
		return	new double[] { 0, desiredSpeed };
	}
	
	private boolean leadsTowardsCounterFlow(OccInfo oi, Vector3d dir) {
		// Check to see if there are any counterflow agents in the direction.
		Point3d pos = oi.oa.getPos();
		for (OccAgent other : counterFlowAgents) {
			if (!isInFront(pos, dir, other.getPos(), EPS_COUNTERFLOW)) {
				// not in counter flow sector;
				continue;
			}
			// Any single counterflow agent inside the 36 degree cone is enough; order of the list
			// does not matter.
			return true; // first occupant of interest leads to counterflow
		}
		return false;
	}

	/**
	 * If there are no lane occupants the center is the zero vector; getCost returns before using
	 * it in that case.
	 */
	private void calculateCenter(OccInfo oi) {
		Vector3d center;
		center = new Vector3d(0, 0, 0);
		if (!laneOccupants.isEmpty()) {
			for (OccAgent oa : laneOccupants) {
				center.add(oa.getPos());
			}
			// scale to average
			center.scale(1d / laneOccupants.size());
			// make relative to oi.oa
			center.sub(oi.oa.getPos());
		}
		this.center = center;
	}
	
	private void findOccupantsInFront(OccInfo oi, Senses senses, Vector3d dir) {
		isLeader = false;
		if (isInCounterFlow) {
			Collection<OccAgent> nearOccs = senses.getNearOccs(FILTERID_SHORTRANGE, oi);
			Point3d pos = oi.oa.getPos();
			// is slowing down if speed is less than slowFactor x max
			final double slowSpeed = oi.cache.maxVel * oi.oa.getOcc().slowFactor;
			final double slowSpeedSq = slowSpeed * slowSpeed;
			boolean hasOccsInFront = false;
			laneOccupants = new ArrayList<>();
			for (OccAgent other : nearOccs) {
				// Counterflow agents are excluded so they cannot count as members of our own lane.
				if (counterFlowAgents.contains(other)) {
					continue;
				}
				// We consider an agent to be in our lane if they are within the
				// EPS_INFRONT viewing cone.
				boolean inFrontOfDir = isInFront(pos, dir, other.getPos(), EPS_INFRONT);
				hasOccsInFront |= inFrontOfDir;
				// We consider an agent to be one of our lane's occupants if they are in
				// front of us and moving faster than the slow speed.
				if (inFrontOfDir && other.getVel().lengthSquared() > slowSpeedSq) {
					laneOccupants.add(other);
				}
			}
			// Leader means nobody at all is in the 60 degree cone, regardless of their speed.
			isLeader = !hasOccsInFront;
		}
	}

	/**
	 * Converts a half-angle to a dot-product threshold: 60 degrees gives 0.5, 90 gives 0, 36 gives
	 * about 0.81.
	 */
	private static double toDotTol(double degrees) {
		return Math.cos(Math.toRadians(degrees));
	}

	private static class InFrontOfAgentFilter implements Predicate<OccAgent> {
		private final Point3d position;
		private final Vector3d direction;
		private final double dotTol;

		public InFrontOfAgentFilter(Point3d pos, Vector3d dir, double dotTolerance) {
			this.position = pos;
			this.direction = dir;
			this.dotTol = dotTolerance;
		}

		@Override
		public boolean test(OccAgent t) {
			return isInFront(position, direction, t.getPos(), dotTol);
		}
	}

	private static boolean isInFront(Point3d pos1, Vector3d dir1, Point3d pos2, double dotTol) {
		Vector3d adir = Util3D.vector(pos1, pos2);
		// The direction is normalized in place; zero length means the two agents share a position
		// and neither is in front.
		if (Util3D.safeNormalize(adir, 1.0e-6) == 0.0) {
			// coincident positions
			return false;
		}
		// Only the horizontal components are compared, so height differences do not affect the
		// cone test; dir1 is expected to be unit length for the threshold to mean an angle.
		return (Util.dot2d(dir1, adir) >= dotTol);
	}

	/** Returns true if there are no occupants in front of this agent. */
	public boolean isLaneLeader() {
		return isLeader;
	}
	
	public boolean isInCounterFlow() {
		return isInCounterFlow;
	}
	
	public boolean isReportCost() {
		return reportCost;
	}

	public static Senses.AgentFilter getAgentFilter(OccInfo oi, SeekInfo seekInfo) {
		if (seekInfo.seekDir == null) {
			return null;
		}
		// EPS_SEARCH of 90 degrees keeps the whole forward half-plane for the long-range query.
		return new Senses.AgentFilter(FILTERID_LONGRANGE, new InFrontOfAgentFilter(oi.oa.getPos(), seekInfo.seekDir, EPS_SEARCH),
				Math.sqrt(5), Math.PI);
	}
	
	private void determineCounterFlow(KB world, OccInfo oi, Senses senses, SeekInfo seek) {
		Collection<OccAgent> nearOccs = senses.getNearOccs(FILTERID_LONGRANGE, oi);
		counterFlowAgents.clear();
		for (OccAgent oa : nearOccs) {
			if (isInCounterflow(world, oi.oa, senses, seek, oa)) {
				counterFlowAgents.add(oa);
			}
		}
		isInCounterFlow = !counterFlowAgents.isEmpty();
	}

	/**
	 * Returns true if agent moving against our flow. Waiting agents that we
	 * should yield to are not considered counterflow.
	 * @param kb
	 * @param agent
	 * @param senses
	 * @param seek
	 * @param oa
	 * @return true if oa is in counterflow to agent
	 */
	private static boolean isInCounterflow(KB kb, OccAgent agent, Senses senses, SeekInfo seek, OccAgent oa) {
		// Waiting agents we yield to are merged with instead of opposed; waiting agents we do not
		// yield to still go through the flow test.
		if (oa.isWaiting(kb)) {
			if (InvSteerUtil.getYieldToIdler(kb, agent, oa)) {
				// we should yield, thus we can merge
				return false;
			}
		}
		Vector3d oaDir = Senses.getSeekDir(oa);
		Senses.Flow flow = senses.getFlow(kb, agent, seek, oa, oaDir);
		// anything but merging is counterflow
		return (flow != Senses.Flow.MERGE);
	}

	private static boolean isSameDir(Vector3d dir1, Vector3d dir2) {
		return theUtil.ge0(Util.dot2d(dir1,dir2), 1e-6);
	}
	
}

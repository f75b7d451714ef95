/*
 * Scores candidate movement directions for one agent against nearby occupants and returns {cost,
 * max speed} pairs. The constructor decides once whether seeking holds top priority. getCost then
 * senses the hits along dir, turns the first hit into a cost with one of three cost models chosen
 * by system properties, and reports high-cost occupants to an optional consumer. getFreePass and
 * its compare helpers rank two occupants by priority, waiting state, goal-space exit, flow and
 * where their seek lines meet, to decide which one must avoid the other. Vehicles also check for
 * collisions while turning toward dir.
 */
package inferno.sim.steering.inverse;

import common.geom.Trig;

import inferno.data2.OccPriority;
import inferno.data2.PolygonShape;
import inferno.geom.Inter;
import inferno.sim.KB;
import inferno.sim.KnownFuncs;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Inter3D;
import melvotra.geometry.Util3D;
import melvotra.util.Pair;
import melvotra.util.Predicates;
import melvotra.util.theUtil;

public class AvoidOccs implements Serializable {
	static final long serialVersionUID = 1L;

	/**
	 * Only whether this is NaN matters; the default NaN turns off the crossing-occupant filter in
	 * getTransientCost.
	 */
	public static final double IGNORE_IF_DOMINANT = theUtil.getSystemDouble(
			"AvoidOccs.IGNORE_IF_DOMINANT", Double.NaN);

	public static final boolean POWER_LAW;

	public static final double POWER_LAW_T_H;

	static {
		// Setting the property at all enables the power-law cost, and its numeric value, 4.0 by
		// default, is the factor applied to maxVel to get the distance where that cost falls to
		// zero.
		POWER_LAW = (System.getProperty("AvoidOccs.POWER_LAW") != null);
		POWER_LAW_T_H = theUtil.getSystemDouble("AvoidOccs.POWER_LAW", 4.0);
	}

	/**
	 * When set, lane leaders get no automatic pass, and compare ranks occupants by lane-leader
	 * status instead.
	 */
	public static final boolean DISABLE_AUTO_FREEPASS =
			theUtil.testSystemProp("AvoidOccs.DISABLE_AUTO_FREEPASS");

	public static final int FILTERID = -1348979970;

	/**
	 * Because this is true, getCost uses getCostInaccurate whenever POWER_LAW is off.
	 */
	private static final boolean USE_INACCURATE_COST = true;


	private final boolean d_highestPriorityForSeek;
	/**
	 * When false, getTransientCost still reports high-cost hits but then returns null, and getCost
	 * passes that null on.
	 */
	private boolean d_reportCost;
	private boolean isVehicle;

	public AvoidOccs(KB kb, OccInfo oi, Senses senses, SeekInfo seekInfo, double sepDist,
			boolean reportCost, boolean isSocialDistancing)
	{
		d_reportCost = reportCost;

		boolean highestPriorityForSeek = false;
		this.isVehicle = oi.oa.hasVehicle();

		// Seek priority is only considered when there is a seek direction and not social
		// distancing; any occupant ahead that InvSteerUtil.compare ranks at zero or above and that
		// sits inside its comfort gap cancels it.
		if (seekInfo.seekDir != null && !isSocialDistancing) {
			Vector3d preferredDir = seekInfo.seekDir;
			highestPriorityForSeek = true;
			Vector3d occDir = new Vector3d();
			for (OccAgent nearOcc : senses.getNearOccs(FILTERID, oi)) {
				occDir.sub(nearOcc.getPos(), oi.oa.getPos());
				if (occDir.dot(preferredDir) > 0.0) {
					if (InvSteerUtil.compare(kb, oi, nearOcc) >= 0) {
						// occ ahead in the seek direction that is closer than the comfort distance
						double gap = Inter.getOccGap(oi.shapeAgents, nearOcc.getCollisionShape());
						double comfortDist = IdleSeparation.getSepDist(kb, oi, seekInfo, nearOcc, sepDist);
						if (gap < comfortDist) {
							highestPriorityForSeek = false;
							break;
						}
					}
				}
			}
		}
		d_highestPriorityForSeek = highestPriorityForSeek;
	}

	/**
	 * Radius = enclosing radius + sepDist + stop distance at current speed + the larger of stop
	 * distance at max speed and current speed times collisionResponseTime. With 0.3, 0.5, 0.2 and
	 * max(0.6, 1.2 × 0.5) = 0.6, this gives 1.6.
	 */
	public static double getSensingRadius(KB kb, OccInfo oi, double sepDist) {
		double vel = oi.cache.currVel;

		// base needed distance to avoid locally close obstacles
		double minHitDist = oi.shapeAgents.getEnclosingRadius() + getMinHitDist(kb, oi.oa, vel, true, sepDist);

		// account for future-range obstacles approaching
		double maxVel = OccAgent.getTotalMaxVel(kb, oi.oa.getOcc());
		double maxHitDist = minHitDist + getMaxHitDist(kb, oi.oa, vel, maxVel);

		return maxHitDist;
	}

	private static double getMinHitDist(KB kb, OccAgent oa, double vel, boolean separate, double sepDist) {
		double minHitDist = separate ? sepDist : 0.0;
		minHitDist += OccAgent.calcStopDist(vel, oa.getMaxStopAccel(kb));
		return minHitDist;
	}

	private static double getMaxHitDist(KB kb, OccAgent oa, double vel, double maxVel) {
		return Math.max(
				OccAgent.calcStopDist(maxVel, oa.getMaxStopAccel(kb)),
				vel * oa.getOcc().collisionResponseTime);
	}

	public double[] getCost(KB kb, OccInfo oi, Senses senses, SeekInfo seekInfo, Vector3d dir,
			Predicate<OccAgent> enableSeparation, double sepDist, Consumer<OccAgent> highCostHits)
	{
		// With seek priority, standing still (null dir) costs 1, or 0.75 for vehicles, and allows
		// no speed.
		if (dir == null && d_highestPriorityForSeek) {
			return isVehicle ? new double[] { 0.75, 0.0 } : new double[] { 1.0, 0.0 };
		}

		// vehicles that would have to turn toward dir check for collisions while rotating
		if (isVehicle && !d_highestPriorityForSeek && (dir == null || Inter.angleAbs(oi.oa.getDirFacing(), dir) != Math.PI)) {
			if (findRotationCollision(kb, oi, dir, /*speed*/0.0, /*maxT*/5.0)) {
				return new double[] { 1.0, 0.0 };
			}
		}

		List<Pair<OccAgent,Double>> occHits = new ArrayList<Pair<OccAgent,Double>>(2);
		List<Pair<OccAgent,Double>> stationaryHits = null;
		senses.senseNearestOccHits(kb, FILTERID, oi, dir, occHits, stationaryHits);

		double[] tcost = getTransientCost(kb, oi, seekInfo, senses, dir, occHits, enableSeparation, sepDist, highCostHits);
		if (tcost == null) {
			return null;
		}
		// This static part is neutral: it adds 0 to the cost and only caps the speed at maxVel.
		double[] scost = {0.0, oi.cache.maxVel};

		return new double[] { tcost[0] + scost[0], Math.min(tcost[1], scost[1]) };
	}

	/**
	 * The cost drops as the other occupant moves faster relative to maxVel; another speed of 0.5
	 * with maxVel 2 gives 1 − 0.25 = 0.75.
	 */
	private static double[] getCost(KB kb, OccInfo oi, SeekInfo seekInfo, OccAgent otherOcc, double maxVel) {
		double cost = InvSteerUtil.clampCost(1.0 - otherOcc.getOcc().vel.length() / maxVel);
		return new double[] { cost, oi.cache.maxVel };
	}

	private double[] getTransientCost(KB kb, OccInfo oi, SeekInfo seekInfo, Senses senses, Vector3d dir,
			List<Pair<OccAgent,Double>> occHits, Predicate<OccAgent> enableSeparation, double sepDist,
			Consumer<OccAgent> highCostHits)
	{
		if (!Double.isNaN(IGNORE_IF_DOMINANT) && seekInfo.seekDir != null) {
			// Keeps every hit except crossing occupants that this agent has a free pass over,
			// copying the result into a new list.
			occHits = new ArrayList<Pair<OccAgent,Double>>(theUtil.filter(occHits, hit1 -> {
				// drop crossing occs that we have a free pass over
				// Note the priority check uses seek direction, not candidate movement direction

				Senses.Flow flow = senses.getFlow(kb, oi.oa, seekInfo, hit1.v1, Senses.getSeekDir(hit1.v1));
				return (flow != Senses.Flow.CROSS) ||
						!getFreePass(kb, oi.oa, senses, new OccAgent[] { hit1.v1 }, seekInfo, false).freePass;
			}));
		}
		if (occHits.isEmpty()) { return new double[] { 0.0, oi.cache.maxVel }; }

		Pair<OccAgent,Double> firstHit = occHits.get(0);
		// getHitDist turns the hit time into a distance.
		double firstHitDist = getHitDist(kb, oi, dir, firstHit.v1, firstHit.v2);

		Vector3d preferredDir = seekInfo.seekCurve.getTangent(0.0);
		double maxVel = OccAgent.getMaxVel(kb, oi.oa.getOcc(), dir);

		double[] firstCost = getCost(kb, oi, seekInfo, firstHit.v1, firstHitDist, enableSeparation.test(firstHit.v1), sepDist, maxVel);

		// With seek priority, moving against the seek curve's starting tangent costs 1, but the
		// first hit's speed cap is kept.
		if (d_highestPriorityForSeek && preferredDir.dot(dir) < 0.0) {
			// cost is always 1.0 if having high priority and moving the wrong direction
			return new double[] { 1.0, firstCost[1] };
		}

		// A near-zero first cost returns at once, without reporting any high-cost hits.
		if (theUtil.eq0(firstCost[0], /*eps*/ 1e-6)) {
			return firstCost;
		}
		// Else even the closest hit has a non-zero impact on the cost

		boolean uniformSep = Predicates.alwaysTrue(enableSeparation) || Predicates.alwaysFalse(enableSeparation);

		if (highCostHits != null) {
			highCostHits.accept(firstHit.v1);
			// Later hits are only examined when the first hit is at full cost or separation
			// differs between occupants.
			if (firstCost[0] >= 1.0 || !uniformSep) {
				// Now do other hits lower down, either because the first is 1.0
				// or because separation is not uniform across occs
				for (int m = 1; m < occHits.size(); ++m) {
					Pair<OccAgent,Double> hit = occHits.get(m);
					double hitDist = getHitDist(kb, oi, dir, hit.v1, hit.v2);
					double[] cost = getCost(kb, oi, seekInfo, hit.v1, hitDist, enableSeparation.test(hit.v1), sepDist, maxVel);
					if (cost[0] >= 1.0) {
						highCostHits.accept(hit.v1);
					} else if (uniformSep) {
						// with uniform separation, stop at the first hit that isn't high cost
						break;
					}
				}
			}
		}

		// High-cost hits have already been reported by the time a null is returned here.
		if (!d_reportCost) {
			return null;
		}
		return firstCost;
	}

	public static double[] getCost(KB kb, OccInfo oi, SeekInfo seekInfo, OccAgent occ2, double hitDist,
			boolean enableSeparation, double sepDist, double maxVel)
	{
		if (POWER_LAW) {
			return getCostPowerLaw(kb, oi, seekInfo, occ2, hitDist, enableSeparation, sepDist, maxVel);

		} else {
			if (USE_INACCURATE_COST) {
				return getCostInaccurate(kb, oi, seekInfo, occ2, hitDist, enableSeparation, sepDist, maxVel);
			} else {
				return getCostAccurate(kb, oi, seekInfo, occ2, hitDist, enableSeparation, sepDist, maxVel);
			}
		}
	}

	/**
	 * A positive comparison enables separation and a negative one disables it; the tie rule below
	 * decides the rest.
	 */
	public static boolean getSeparateEnabled(KB kb, OccInfo oi, OccAgent occ2) {
		int comp = InvSteerUtil.compare(kb, oi, occ2);
		if (comp > 0) {
			return true;

		} else if (comp < 0) {
			return false;

		} else {
			// On a tie, don't separate when we are moving and the other occ is waiting in its goal space

			return oi.oa.isWaiting(kb) ||
					!occ2.isWaiting(kb) || !InvSteerUtil.isInGoalSpace(kb, oi.oa, occ2);
		}
	}

	/**
	 * Cost is 1 at dcut and 0 at dcr = POWER_LAW_T_H × maxVel, falling as dcut/hitDist in between.
	 * With dcut 1, dcr 4 and hitDist 2, cost = (2 × 1) / (2 × 3) ≈ 0.33.
	 */
	public static double[] getCostPowerLaw(KB kb, OccInfo oi, SeekInfo seekInfo, OccAgent occ2, double hitDist,
			boolean enableSeparation, double sepDist, double maxVel)
	{
		if (theUtil.eq0(hitDist, /*eps*/ 1e-6)) {
			return new double[] { 1.0, 0.0 };
		}

		boolean separate = enableSeparation && getSeparateEnabled(kb, oi, occ2);

		if (separate) {
			sepDist = IdleSeparation.getSepDist(kb, oi, seekInfo, occ2, sepDist);
		}

		// see getCostInaccurate()
		double dcut = getMinHitDist(kb, oi.oa, maxVel, separate, sepDist);
		double travelDist = Math.max(0.0, hitDist - sepDist);
		// The speed cap comes from the distance left after keeping sepDist clear.
		double speed = InvSteerUtil.getMaxVelToStop(kb, oi, travelDist);

		if (hitDist <= dcut) {
			return new double[] { 1.0, 0.0 };
		}

		double dcr = POWER_LAW_T_H * maxVel;
		double denom = hitDist * (dcr - dcut);
		// If dcr equals dcut the denominator is zero, and the cost is set to 1.
		if (theUtil.eq0(denom, 1e-9)) {
			return new double[] { 1.0, 0.0 };
		}
		double cost = ((dcr - hitDist) * dcut) / denom;
		cost = InvSteerUtil.clampCost(cost);
		return new double[] { cost, speed };
	}

	/**
	 * A hit distance near zero means contact, so the cost is 1 and the speed cap is 0.
	 */
	private static double[] getCostInaccurate(KB kb, OccInfo oi, SeekInfo seekInfo, OccAgent occ2, double hitDist,
			boolean enableSeparation, double sepDist, double maxVel)
	{
		if (theUtil.eq0(hitDist, /*eps*/ 1e-6)) {
			return new double[] { 1.0, 0.0 };
		}

		double vel;
		boolean separate = enableSeparation && getSeparateEnabled(kb, oi, occ2);

		if (separate) {
			vel = oi.cache.currVel;
			sepDist = IdleSeparation.getSepDist(kb, oi, seekInfo, occ2, sepDist);
			double minHitDist = getMinHitDist(kb, oi.oa, vel, separate, sepDist);
			double maxHitDist = minHitDist + getMaxHitDist(kb, oi.oa, vel, maxVel);

			// The cost goes linearly from 1 at minHitDist to 0 at maxHitDist; minHitDist 1,
			// maxHitDist 3 and hitDist 2 give 0.5.
			double cost = KnownFuncs.linInterp(minHitDist, 1.0, maxHitDist, 0.0, hitDist);
			cost = InvSteerUtil.clampCost(cost);

			// Speed is limited so the agent can stop before reaching minHitDist.
			double travelDist = Math.max(0.0, hitDist - minHitDist);
			double speed = InvSteerUtil.getMaxVelToStop(kb, oi, travelDist);

			return new double[] { cost, speed };
		} else {
			// The speed floor keeps the stop distance computed from a positive speed; the cost is
			// the stop distance over the hit distance, so stopDist 0.5 and hitDist 2 give 0.25.
			vel = Math.max(1e-6, oi.cache.currVel);
			double stopDist = OccAgent.calcStopDist(vel, oi.oa.getMaxStopAccel(kb));
			double speed = InvSteerUtil.getMaxVelToStop(kb, oi, hitDist);
			return new double[] { InvSteerUtil.clampCost(stopDist / hitDist), speed };
		}
	}

	private static double[] getCostAccurate(KB kb, OccInfo oi, SeekInfo seekInfo, OccAgent occ2, double hitDist,
			boolean enableSeparation, double sepDist, double maxVel)
	{
		if (theUtil.eq0(hitDist, /*eps*/ 1e-6)) {
			return new double[] { 1.0, 0.0 };
		}

		boolean separate = enableSeparation && getSeparateEnabled(kb, oi, occ2);

		if (separate) {
			sepDist = IdleSeparation.getSepDist(kb, oi, seekInfo, occ2, sepDist);
			// When separating, the separation distance is taken off the hit distance before
			// InvSteerUtil.getCost scores what remains.
			hitDist = Math.max(0.0, hitDist - sepDist);
		}

		return InvSteerUtil.getCost(kb, oi, hitDist);
	}

	/**
	 * hitT is a time: at or below zero means already hit (distance 0), a null dir never reaches
	 * the hit (infinity), and otherwise the distance is maxVel × hitT, so 1.5 × 2 = 3.
	 */
	public static double getHitDist(KB kb, OccInfo oi, Vector3d dir, OccAgent otherOcc, double hitT) {
		if (hitT <= 0.0) {
			return 0.0;
		} else if (dir == null) {
			return Double.POSITIVE_INFINITY;
		} else {
			return Math.max(0.0, oi.cache.maxVel * hitT);
		}
	}

	/**
	 * avoidOcc is set only for noPass and holds the occupant that blocked the pass.
	 */
	public static class FreePassResult {
		public final boolean freePass;
		public final OccAgent avoidOcc;

		private FreePassResult(boolean freePass, OccAgent avoidOcc) {
			this.freePass = freePass;
			this.avoidOcc = avoidOcc;
		}

		public static FreePassResult noPass(OccAgent avoidOcc) { return new FreePassResult(false, avoidOcc); }
		public static FreePassResult pass() { return new FreePassResult(true, null); }
	}

	/**
	 * A pass needs every occupant in the way to rank below occ1; the first one that outranks or
	 * ties-and-wins ends the loop with noPass, and an empty array gives a pass.
	 */
	public static FreePassResult getFreePass(KB kb, OccAgent occ1, Senses senses1,
			OccAgent[] occsInTheWay, SeekInfo seekInfo, boolean isLaneLeader)
	{
		if (!DISABLE_AUTO_FREEPASS && isLaneLeader) {
			// Automatically give lane leaders a free pass so they keep moving forward

			return FreePassResult.pass();
		}

		if (occsInTheWay.length == 0) { return FreePassResult.pass(); }

		final double priority1 = occ1.getOcc().priority;
		Predicate<OccAgent> rpFilter1 = InvSteerUtil.getRaisedPriorityFilter(occ1);

		for (int m = 0; m < occsInTheWay.length; ++m) {
			OccAgent occ2 = occsInTheWay[m];

			int comp = OccPriority.compare(
					occ1, priority1, rpFilter1, occ2, occ2.getPriority(kb), InvSteerUtil.getRaisedPriorityFilter(occ2));
			// OccPriority.compare returns positive when occ2 dominates, so occ1 must avoid it.
			if (comp > 0) {
				// occ2 is the dominant occ, avoid for that reason
				return FreePassResult.noPass(occ2);

			} else if (comp < 0) {
				continue;

			} else {
				int compare = compare(kb, occ1, senses1, isLaneLeader, seekInfo, occ2);
				if (compare >= 0) {
					// occ2 is not less than occ1 for the purpose of this calculation
					return FreePassResult.noPass(occ2);
				}
				// Else occ2 is lower priority than occ1
			}
		}
		return FreePassResult.pass();
	}

	/**
	 * A non-negative result makes getFreePass refuse the pass, so a positive result means occ1
	 * yields and a negative one means occ1 goes first.
	 */
	private static int compare(KB kb, OccAgent occ1, Senses senses1, boolean occ1LaneLeader,
			SeekInfo seek1, OccAgent occ2)
	{
		if (occ1.getOcc().isGroupLeader && occ1.getOcc().occupantGroup != null &&
				!occ2.getOcc().isGroupLeader && occ2.getOcc().occupantGroup != null)
		{
			// this agent is a group leader and the other occ is a group member that is not a leader

			return -1;
		}

		if (DISABLE_AUTO_FREEPASS) {
			InvSteerMeta meta2;
			if ((meta2 = InvSteerUtil.getSteerMeta(occ2)) != null) {
				if (occ1LaneLeader && !meta2.isLaneLeader) {
					return -1;
				}
				if (!occ1LaneLeader && meta2.isLaneLeader) {
					return 1;
				}
			}
		}

		// A waiting occ1 yields to another waiter; if occ2 is moving, getYieldToIdler decides
		// which way the yield goes.
		if (occ1.isWaiting(kb)) {
			if (!occ2.isWaiting(kb)) {
				return InvSteerUtil.getYieldToIdler(kb, occ2, occ1) ? -1 : 1;
			} else {
				return 1;
			}
		}
		if (occ2.isWaiting(kb)) {
			return InvSteerUtil.getYieldToIdler(kb, occ1, occ2) ? 1 : -1;
		}

		if (occ1.getOcc().formationLeader != null && occ1.getOcc().formationLeader.formationInLimitedNode()) {
			return -1;
		}

		int result;
		if ((result = compareSeekingOccs(kb, occ1, senses1, seek1, occ2)) == 0) {
			// tie-break on strict priority
			return OccPriority.compareStrict(occ1.getPriority(kb), occ2.getPriority(kb));

		} else {
			return result;
		}
	}

	/**
	 * Uses the same sign convention as compare: positive means occ1 yields.
	 */
	private static int compareSeekingOccs(KB kb, OccAgent occ1, Senses senses1, SeekInfo seek1, OccAgent occ2) {
		boolean leavingSpace1 = InvSteerUtil.isLeavingGoalSpace(kb, occ1, occ2);
		boolean leavingSpace2 = InvSteerUtil.isLeavingGoalSpace(kb, occ2, occ1);

		if (leavingSpace1 && !leavingSpace2) {

			return 1;

		} else if (leavingSpace2 && !leavingSpace1) {

			return -1;
		}

		Vector3d dir1 = seek1.seekDir;
		Vector3d dir2 = Senses.getSeekDir(occ2);

		// An occupant with no seek direction yields to one that has one, and two such occupants
		// tie.
		if (dir1 == null && dir2 == null) {
			return 0;
		} else if (dir1 == null) {
			return 1;
		} else if (dir2 == null) {
			return -1;
		}

		InvSteerMeta meta2 = InvSteerUtil.getSteerMeta(occ2);
		// occ2 is in cooldown while its raised-priority start time is still in the future; during
		// counterflow or a forward meeting, that makes occ1 go first.
		boolean occ2Cooldown = meta2.tRaisedPriorityBegin > kb.getCurrentSimTime();

		Senses.Flow flow = senses1.getFlow(kb, occ1, seek1, occ2, dir2);
		boolean counterflow = flow == Senses.Flow.COUNTER || flow == Senses.Flow.CROSS;
		double speed1Sq = 0.0, speed2Sq = 0.0;

		if (counterflow) {
			if (occ2Cooldown) {
				return -1;
			}

			speed1Sq = occ1.getVel().lengthSquared();
			speed2Sq = occ2.getVel().lengthSquared();

			boolean occ1Moving = theUtil.gt0(speed1Sq, /*eps*/ 1e-12);
			boolean occ2Moving = theUtil.gt0(speed2Sq, /*eps*/ 1e-12);
			// In counterflow, a moving occupant goes before a stopped one, and when both are
			// stopped occ1 goes first.
			if (occ1Moving && !occ2Moving) {
				return -1;
			} else if (!occ1Moving && occ2Moving) {
				return 1;
			} else if (!occ1Moving && !occ2Moving) {
				return -1;
			}

			// Else both moving, proceed
		}

		// Check where the seek lines of the two occs intersect
		Vector3d isectVec1, isectVec2;
		isectVec1 = dir1;
		isectVec2 = dir2;

		// Both parameters positive means the two seek lines meet ahead of both occupants; the one
		// with the larger parameter yields, so {3, 2} gives 1 and occ1 yields.
		double[] isect = Inter3D.lineLineProximityT(occ1.getPos(), isectVec1, occ2.getPos(), isectVec2, /*eps*/ 1e-6);
		if (isect != null && isect[0] > 0.0 && isect[1] > 0.0) {
			if (occ2Cooldown) {
				return -1;
			}
			return Double.compare(isect[0], isect[1]);
		}

		// With no forward meeting, dot1 is how directly occ1 heads toward occ2, and dot2 is how
		// directly occ2 heads toward occ1.
		Vector3d occDir = Util3D.vectorN(occ1.getPos(), occ2.getPos());
		if (!counterflow) {
			double dot1 = occDir.dot(dir1);
			double dot2 = -occDir.dot(dir2);
			if (dot1 > 0.0 && dot2 > 0.0) {
				return Double.compare(dot1, dot2);
			} else {
				// When the two are not both approaching, the sign of dot1 decides: occ1 heading
				// toward occ2 yields, and a zero gives a tie that compare settles by strict
				// priority.
				return (int) Math.signum(dot1);
			}

		} else {
			if (occ2Cooldown) {
				return -1;
			}

			double dot1 = occDir.dot(isectVec1);
			if (dot1 > 0.0) {
				double dot2 = -occDir.dot(isectVec2);
				return Double.compare(dot1, dot2);

			} else {
				return -1;
			}
		}
	}

	/**
	 * Turns the vehicle's shape in steps of π/20 toward dir, testing for occupant collisions after
	 * each step; a 90° turn stops once the remaining angle is at most one step, after about nine
	 * tests.
	 */
	private boolean findRotationCollision(KB kb, OccInfo oi, Vector3d dir, double speed, double maxT) {
		int steps = 20;
		OccAgent agent = oi.oa;
		Vector3d ref = new Vector3d(agent.getDirFacing());
		if (ref == null || dir == null) return false;
		double angle = Trig.angle(ref, dir);
		PolygonShape testShape = agent.getVehicle().rotateShape(ref);
		double rotAngle = Math.PI / steps;
		rotAngle = angle > 0 ? rotAngle : -rotAngle;
		// getCost passes speed 0, so the shape only rotates, dist stays 0 and the angle alone ends
		// the loop.
		Vector3d shiftDir = new Vector3d(dir);
		shiftDir.scale(speed);
		double dist = 0.0;
		// rotate the vehicle shape step by step toward dir, testing for collisions along the way
		while (Math.abs(angle) > Math.abs(rotAngle) && dist < maxT) {
			Point3d newCenter = new Point3d(testShape.getCenter());
			newCenter.add(shiftDir);
			dist += newCenter.distance(testShape.getCenter());
			testShape = testShape.translateToAndRotate(newCenter, rotAngle);
			ref = testShape.getDir();
			// The remaining angle is recomputed as a signed angle from the rotated shape's
			// direction, so the loop ends once the shape is within one step of dir.
			angle = Math.atan2(ref.x*dir.y - ref.y*dir.x,ref.x*dir.x + ref.y*dir.y);
			// Vehicles with a free pass test only against the raised-priority filter; all others
			// use the general collision filter.
			Predicate<OccAgent> filter = agent.getVehicle().getFreePass() ?
				oi.raisedPriorityFilter : oi.collisionFilter;
			if (testShape.testCollisionOccs(kb, testShape.getEnclosingRadius() / 10.0, filter, oi.oa)) {
				return true;
			}
		}
		return false;
	}
}

/*
 * Scores directions for crowd corner movement. The constructor sums the facing directions of
 * sensed occupants that lie ahead of the agent into a flow direction, which stays fixed for this
 * object. getCost senses occupant hits along a direction within 1.5 times the agent's enclosing
 * radius. With no hits, it penalizes only directions that stray more than 60° from parentDir and
 * more than 90° from the flow. With hits, it takes the AvoidOccs cost for the first hit but always
 * returns the agent's max velocity.
 */
package inferno.sim.steering.inverse;

import inferno.geom.Inter;
import inferno.geom.Util;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.util.Pair;
import melvotra.util.theUtil;

/**
 * Scores directions according to nearby occupants and the flow direction of the occupants ahead
 */
public class CornerBehavior {
    private final static double PREDICT_DISTANCE = 1.5;
    private final static double SIZE_MULTIPLIER = 1.5;
    private final static double WIDE_ANGLE_LIMIT = Math.PI / 3;
    private final static double OVERSHOOT_ANGLE_LIMIT = Math.PI / 2;
    public static final int FILTERID = -1348979970;

    private final List<Pair<OccAgent, Point3d>> d_nearOccPredictPositions = new ArrayList<>();
    private Senses senses;
    private KB kb;
    /**
     * This is an unnormalized sum; only its direction matters, because it is used only in angle
     * comparisons.
     */
    private Vector3d flowDirection;

    public CornerBehavior(KB kb, OccInfo oi, SeekInfo seekInfo, Senses senses) {
        this.kb = kb;
        this.senses = senses;
        findFlowDirection(oi);
    }

    private void findFlowDirection(OccInfo oi) {
        Collection<OccAgent> nearOccs = senses.getNearOccs(FILTERID, oi);
        Vector3d flowDirection = new Vector3d();

        nearOccs.forEach(o -> {
            Vector3d occDir = new Vector3d();
            occDir.sub(o.getPos(), oi.oa.getPos());
            // The test uses the horizontal dot product with a tolerance, so occupants level with
            // the agent, as well as those in front, add to the flow.
            if (theUtil.ge0(Util.dot2d(oi.oa.getDirFacing(), occDir), 1e-6))
                flowDirection.add(o.getDirFacing());
        });

        this.flowDirection = flowDirection;
    }

    /**
     * Returns [0..1] cost, [0..inf) vel. (similar to InvSteerUtil#getCost)
     */
    public double[] getCost(Vector3d dir, OccInfo oi, SeekInfo seekInfo, boolean contextPass,
            double seekSep, Vector3d parentDir) {
        List<Pair<OccAgent, Double>> occHits = new ArrayList<>(2);
        // The search reaches only slightly past the body: an enclosing radius of 0.3 gives 0.45.
        double maxHitDist = SIZE_MULTIPLIER * oi.shapeAgents.getEnclosingRadius();
        senses.senseNearestOccHits(kb, FILTERID, oi, dir, occHits, null, maxHitDist, PREDICT_DISTANCE);
        double dirSimilarity = Inter.angleAbs(parentDir, dir);
        double flowSimilarity = Inter.angleAbs(flowDirection, dir);
        filterNaN(occHits);
        if (occHits.isEmpty()) {
            // Both angles must exceed their limits. A wide turn that still follows the flow, or a
            // direction against the flow that stays near parentDir, costs 0.
            if (theUtil.gt(dirSimilarity, WIDE_ANGLE_LIMIT, 1e-6) &&
                    theUtil.gt(flowSimilarity, OVERSHOOT_ANGLE_LIMIT, 1e-6))
                // If the cornerBehavior pushes us away from the flow
                return new double[] {1.0, oi.cache.maxVel};
            return new double[] {0, oi.cache.maxVel};
        }

        Pair<OccAgent, Double> firstHit = occHits.get(0);
        double firstHitDist = AvoidOccs.getHitDist(kb, oi, dir, firstHit.v1, firstHit.v2);
        double maxVel = OccAgent.getMaxVel(kb, oi.oa.getOcc(), dir);
        double[] firstCost = AvoidOccs.getCost(kb, oi, seekInfo, firstHit.v1, firstHitDist, contextPass, seekSep, maxVel);
        // Only the cost is taken from AvoidOccs; the velocity is always max, so this behavior
        // never slows the agent.
        double[] ret = {firstCost[0], oi.cache.maxVel};
        // A NaN cost from AvoidOccs is treated as no cost.
        if (Double.isNaN(ret[0]))
            ret[0] = 0.0;

        return ret;
    }

    private double[] compareToFlowDirection(Vector3d dir, OccInfo oi) {
        if (dir == null)
            return new double[] {10.0, oi.cache.maxVel};
        double dirAngle = Inter.angleAbs(flowDirection, dir);
        return new double[] {2 * dirAngle, oi.cache.maxVel};
    }

    /**
     * Removes in place through the iterator, avoiding a concurrent-modification error while
     * scanning the list.
     */
    private void filterNaN(List<Pair<OccAgent, Double>> occHits) {
        Iterator<Pair<OccAgent, Double>> iterator = occHits.iterator();
        while (iterator.hasNext()) {
            Pair<OccAgent, Double> occHit = iterator.next();
            if (Double.isNaN(occHit.v2))
                iterator.remove();
        }
    }
}

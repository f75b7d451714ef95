package inferno.sim.steering.inverse;

import inferno.data2.Occupant;
import inferno.geom.Util;
import inferno.sim.KB;
import inferno.sim.KnownFuncs;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.ToDoubleFunction;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Inter2D;
import melvotra.geometry.Util2D;
import melvotra.geometry.Util3D;
import melvotra.util.theUtil;

/**
 * Simulates social distancing between occupants.  Occs try to stay a certain
 * distance away from each other, using the predicted positions of nearby occs.
 */
public class SocialDistance implements Serializable {

    /**
     * Serial id
     */
    static final long serialVersionUID = 1L;


    // ---------------------------------------------------------------------------
    // CONSTANTS
    // ---------------------------------------------------------------------------

    /**
     * Used to limit agent selection in order to get candidate entities for
     * things that react.
     * <p>
     * In this case, we don't need this to distinguish agents, so we just set it
     * to arbitrary value.
     */
    public static final int FILTERID = -1348979970;

    private static enum Method
    {
        AVG_DIST, MIN_DIST, AVG_INV_COST
    };

    // ---------------------------------------------------------------------------
    // Configurable System properties
    // ---------------------------------------------------------------------------

    /**
     * Factor by which the social distance to near occs without higher priority
     * is scaled when a higher priority near occ is present.
     */
    private static final double HPRIOR_FACTOR = theUtil.getSystemDouble("SocialDistance.HPRIOR_FACTOR", 0.50);

    /**
     * Squared once here so init can compare against squared distances without taking square roots.
     */
    private static final double HPRIOR_FACTOR_SQ = HPRIOR_FACTOR * HPRIOR_FACTOR;

    /**
     * Social distance is reduced for near occs behind the seek direction. This
     * is the factor the distance is multiplied by when the near occ is exactly
     * opposite to the seek direction.
     */
    private static final double MIN_BACKWARD_FACTOR = theUtil.getSystemDouble("SocialDistance.MIN_BACKWARD_FACTOR",
            0.50);

    /**
     * Method used to calculate cost; ordinal of the Method enum.
     */
    private static final int METHOD_IX = theUtil.getSystemInt("SocialDistance.METHOD", Method.MIN_DIST.ordinal());

    /**
     * An out-of-range ordinal from the system property falls back to AVG_DIST rather than failing,
     * so any integer setting yields a usable method.
     */
    public static final SocialDistance.Method METHOD = METHOD_IX >= Method.values().length ? Method.AVG_DIST
        : Method.values()[METHOD_IX];

    // ---------------------------------------------------------------------------
    // INSTANCE VARIABLES
    // ---------------------------------------------------------------------------

    private final ArrayList<NearOccInfo> d_nearOccPredictPositions = new ArrayList<>();

    /**
     * Filled by init with the near occs that made at least one sampled direction uncomfortable;
     * getCost reports from this list only.
     */
    private final ArrayList<OccAgent> d_highCostOccs = new ArrayList<>();

    /**
     * Keyed by the same Vector3d instances passed to init, including a null key for standing
     * still; getCost must be called with those instances or equal vectors to find a cost.
     */
    private final Map<Vector3d, DirCost> d_costs = new HashMap<>();

    /**
     * Keyed by identity so each near occ's social distance is worked out once per instance, even
     * if OccAgent overrides equals.
     */
    private final Map<OccAgent, Double> d_cachedSocialDist = new IdentityHashMap<>();


    // ---------------------------------------------------------------------------
    // CTOR
    // ---------------------------------------------------------------------------

    public SocialDistance(KB kb, OccInfo oi, SeekInfo seekInfo, Senses senses)
    {
        // Uses the same horizon as init, so near occ predictions and this occ's own sampled
        // positions are compared at the same moment.
        double predictTime = getPredictTime(oi);

        Collection<OccAgent> nearOccs = senses.getNearOccs(FILTERID, oi);

        for (OccAgent nearOcc : nearOccs)
        {
            double sd = getSocialDist(kb, oi, nearOcc);
            // A zero social distance means this occ cannot or should not separate from the near
            // occ, so it is left out entirely.
            if (sd == 0) continue;

            // Use the predicted position of the neighboring occ rather than
            // its current position.
            Point3d predictPos = Util3D.add(
                nearOcc.getPos(),
                Util3D.scale(nearOcc.getVel(), predictTime));

            // Positive means the near occ outranks this occ; init then shrinks the distance kept
            // from the other, lower-priority occs.
            boolean higherPrior = InvSteerUtil.compare(kb, oi, nearOcc) > 0;

            d_nearOccPredictPositions.add(new NearOccInfo(
                nearOcc,
                predictPos,
                higherPrior));
        }
    }

    // ---------------------------------------------------------------------------
    // Public Methods
    // ---------------------------------------------------------------------------

    /**
     * Returns the sampling options that should be used for this separation
     * strategy.
     */
    public int getSeekSampleOptions()
    {
        // Sampling options are requested only when some near occ needs distancing.
        return isDistancing() ? 4 : 0;
    }

    public boolean isDistancing()
    {
        return !d_nearOccPredictPositions.isEmpty();
    }

    public boolean separateFrom(KB kb, OccInfo oi, OccAgent other)
    {
        return getSocialDist(kb, oi, other) != 0;
    }

    private double getSocialDist(KB kb, OccInfo oi, OccAgent other)
    {
        return d_cachedSocialDist
            .computeIfAbsent(other, o ->
                {
                    int pcomp = InvSteerUtil.compare(kb, oi, o);

                    // Occs being assisted are exempt, so a helper can stay close to the occ it is
                    // helping.
                    return InvSteerUtil.canSeparate(kb, oi, null, o, pcomp, false) && !oi.oa.isAssisting(kb, o)
                        ? (double) oi.oa.getSocialDistance(o) : 0;
                })
            .doubleValue();
    }


    // ---------------------------------------------------------------------------
    // Cost
    // ---------------------------------------------------------------------------
    /**
     * Precomputes the cost of each sample direction so that later calls to
     * getCost are simple lookups.
     */
    public void init(KB kb, OccInfo oi, Senses senses, SeekInfo seekInfo, Vector3d[] sampleDirs)
    {
        // No near occs to keep a distance from.
        if (d_nearOccPredictPositions.isEmpty()) return;

        Occupant occ = oi.oa.getOcc();

        // Distance this occ could cover in the predict time at full speed, e.g. 1.2 m/s over 0.5 s
        // gives 0.6 m.
        double predictDist = oi.cache.maxVel * getPredictTime(oi);
        double prefSocialDist = oi.oa.getOcc().socialDist;
        double prefSocialDistSq = prefSocialDist * prefSocialDist;
        // With the default factor 0.5, a 2 m preferred distance becomes 1 m (1 m squared) for
        // non-priority occs.
        double adjustedSocialDistSq = prefSocialDistSq * HPRIOR_FACTOR_SQ;
        BitSet nearOccInfluence = new BitSet(d_nearOccPredictPositions.size());
        boolean higherPriorDetected = d_nearOccPredictPositions.stream().anyMatch(noi -> noi.higherPrior);

        // Computes the comfort and max velocity for a direction, or null if no near occ is too close.
        BiFunction<Vector3d, DirInfo, DirInfo> getDirInfo = (dir, dirInfo) ->
        {
            Point3d predictPos;

            if (dir == null)
                predictPos = occ.loc;
            else
                predictPos = Util3D.add(occ.loc, Util3D.scale(dir, predictDist));

            ToDoubleFunction<NearOccInfo> getDistSq = noi ->
            {
                OccAgent nearOcc = noi.occ;

                // A higher-priority occ that is moving is measured by distance to its avoid line
                // rather than to its point, so this occ clears that whole path.
                if (noi.higherPrior && !nearOcc.isWaiting(kb))
                {
                    Vector3d avoidDir = IdleSeparation.getAvoidDir(kb, nearOcc, oi.priority);
                    Vector3d nearMoveDir = Util.vector2d(nearOcc.getPos(), oi.oa.getPos());
                    // Used only when the avoid direction points toward this occ; otherwise the
                    // plain point distance applies.
                    if (Util.dot2d(avoidDir, nearMoveDir) > 0)
                    {
                        Point3d pos = predictPos;
                        Point3d projPos = noi.projPos;

                        // Distance to the line through the near occ's
                        // projected position along its avoid direction.
                        return Inter2D.distSqToNearestPtOnLine(
                            projPos.x, projPos.y,
                            avoidDir.x, avoidDir.y,
                            pos.x, pos.y);
                    }
                }

                // Default case.
                return predictPos.distanceSquared(noi.projPos);
            };

            double comfort = 0;
            OccAgent lowestComfortNeighbor = null;
            double maxVel = oi.cache.maxVel;

            switch (METHOD)
            {
            case AVG_DIST:
                double count = 0;
                double closestNeighborDistSq = Double.POSITIVE_INFINITY;
                for (int i = 0; i < d_nearOccPredictPositions.size(); i++)
                {
                    NearOccInfo entry = d_nearOccPredictPositions.get(i);
                    double distSq = getDistSq.applyAsDouble(entry);
                    if (distSq < prefSocialDistSq)
                    {
                        nearOccInfluence.set(i);
                        comfort += Math.sqrt(distSq);
                        count++;

                        if (distSq < closestNeighborDistSq)
                        {
                            closestNeighborDistSq = distSq;
                            lowestComfortNeighbor = entry.occ;
                        }
                    }
                }

                // No near occ within the preferred distance for this direction, so the direction
                // gets no entry.
                if (count == 0)
                    return null;

                comfort /= count;
                break;

            case MIN_DIST:
                Vector3d occDir = new Vector3d();
                double lowestComfort = Double.POSITIVE_INFINITY;
                for (int i = 0; i < d_nearOccPredictPositions.size(); i++)
                {
                    NearOccInfo entry = d_nearOccPredictPositions.get(i);
                    double distSq = getDistSq.applyAsDouble(entry);
                    // When any higher-priority occ is near, the others are held to the reduced
                    // distance so this occ can yield to the priority one.
                    double maxDistSq = higherPriorDetected && !entry.higherPrior ? adjustedSocialDistSq : prefSocialDistSq;
                    if (seekInfo.seekDir != null)
                    {
                        occDir.sub(entry.projPos, predictPos);
                        Util3D.safeNormalize(occDir, 1e-06);
                        double dot = Util.dot2d(occDir, seekInfo.seekDir);
                        if (dot < 0)
                        {
                            double angle = Math.abs(Util2D.sAngle(
                                seekInfo.seekDir.x, seekInfo.seekDir.y,
                                occDir.x, occDir.y));

                            // factor goes from 1 to MIN_BACKWARD_FACTOR, and the max
                            // distance factor is this squared.
                            double minFactor = MIN_BACKWARD_FACTOR;
                            // Angle 90 degrees gives factor 1 and 180 degrees gives
                            // MIN_BACKWARD_FACTOR; with 0.5 the squared limit drops to a quarter
                            // straight behind.
                            double factor = KnownFuncs.linInterp(Math.PI / 2, 1.0, Math.PI, minFactor, angle);

                            maxDistSq *= factor * factor;
                        }
                    }

                    if (distSq < maxDistSq)
                    {
                        nearOccInfluence.set(i);
                        // Comfort is the fraction of the allowed distance kept: 0 when touching,
                        // near 1 at the limit. The lowest over all near occs decides.
                        double occComfort = Math.sqrt(distSq / maxDistSq);
                        if (occComfort < lowestComfort)
                        {
                            lowestComfort = occComfort;
                            lowestComfortNeighbor = entry.occ;
                        }
                    }
                }

                if (lowestComfortNeighbor == null)
                    return null;

                comfort = lowestComfort;

                // Slow down when moving against the seek direction.
                if (dir != null && seekInfo.seekDir != null && theUtil.lt0(seekInfo.seekDir.dot(dir), 1e-06))
                    maxVel *= 1.0 - comfort;

                break;

            case AVG_INV_COST:
                count = 0;
                closestNeighborDistSq = Double.POSITIVE_INFINITY;
                for (int i = 0; i < d_nearOccPredictPositions.size(); i++)
                {
                    NearOccInfo entry = d_nearOccPredictPositions.get(i);
                    double distSq = getDistSq.applyAsDouble(entry);
                    if (distSq < prefSocialDistSq)
                    {
                        nearOccInfluence.set(i);
                        // Each distance is normalised by the preferred distance, so comfort here
                        // stays in [0, 1).
                        comfort += Math.sqrt(distSq) / prefSocialDist;
                        count++;

                        if (distSq < closestNeighborDistSq)
                        {
                            closestNeighborDistSq = distSq;
                            lowestComfortNeighbor = entry.occ;
                        }
                    }
                }

                if (count == 0)
                    return null;

                comfort /= count;
                break;
            }

            return new DirInfo(dir, comfort, maxVel);
        };

        DirInfo nullDirInfo = null;
        // The standing-still entry is evaluated first and only when null is among the samples.
        if (Arrays.asList(sampleDirs).contains(null))
            nullDirInfo = getDirInfo.apply(null, null);

        List<DirInfo> dirInfos = new ArrayList<>();
        if (nullDirInfo != null)
            dirInfos.add(nullDirInfo);

        for (Vector3d dir : sampleDirs)
        {
            if (dir == null)
                continue;

            DirInfo di = getDirInfo.apply(dir, nullDirInfo);
            if (di != null)
                dirInfos.add(di);
        }

        if (dirInfos.isEmpty())
            return;

        // Keep this object if it influences the cost for a future call to getCost.
        d_highCostOccs.ensureCapacity(nearOccInfluence.cardinality());
        for (int i = 0; i < d_nearOccPredictPositions.size(); i++)
            if (nearOccInfluence.get(i))
                d_highCostOccs.add(d_nearOccPredictPositions.get(i).occ);

        // Compute min and max comfort values.
        double[] comfortRange = new double[]
        { Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY };
        for (DirInfo di : dirInfos)
        {
            if (di.comfort < comfortRange[0])
                comfortRange[0] = di.comfort;

            if (di.comfort > comfortRange[1])
                comfortRange[1] = di.comfort;
        }

        double rangeDiff = comfortRange[1] - comfortRange[0];
        // All directions equally comfortable, including a single direction, give no cost, so
        // getCost returns the default.
        if (rangeDiff == 0)
            return; // No cost info determined.

        // Map comfort into a 0-1 cost: the least comfortable direction gets
        // cost 1 and the most comfortable gets cost 0.
        double iComfortRange = 1.0D / rangeDiff;
        for (DirInfo di : dirInfos)
        {
            // E.g. comfort range 0.2 to 0.8: comfort 0.2 gives cost 1, 0.5 gives 0.5, 0.8 gives 0.
            double cost = 1.0D - (di.comfort - comfortRange[0]) * iComfortRange;
            double maxVel = di.maxVel;
            d_costs.put(di.dir, new DirCost(new double[]
            { cost, maxVel }));
        }
    }

    /**
     * Returns the sensing radius that is needed to evaluate social distance.
     */
    public static double getSensingRadius(KB kb, OccInfo oi)
    {
        double sdist = oi.oa.getOcc().socialDist;
        // A NaN social distance means no sensing is needed. Otherwise the radius covers both occs
        // each moving for the predict time at this occ's max speed.
        return Double.isNaN(sdist) ? 0 : sdist + oi.cache.maxVel * getPredictTime(oi) * 2.0D;
    }

    /**
     * @return the amount of time into the future based on the given oi to
     * predict the near occ positions for.
     */
    private static double getPredictTime(OccInfo oi)
    {
        // The predict horizon equals the occupant's reaction time.
        return oi.oa.getOcc().reacTime * 1.0D;
    }

    /**
     * Returns the cost in the given direction, between 0 and 1, together with
     * the max velocity. Near occs that influenced the cost and lie in the given
     * direction are passed to highCostOccs.
     *
     * @return [cost, maxVel]
     */
    public double[] getCost(KB kb, OccInfo oi, Senses senses, SeekInfo seekInfo, Vector3d dir,
        Consumer<OccAgent> highCostOccs)
    {
        DirCost cost = d_costs.get(dir);
        if (cost != null)
        {
            // Consider the agents highCostOccs that are in dir's direction.
            if (highCostOccs != null)
            {
                for (OccAgent other : d_highCostOccs)
                {
                    Vector3d odir = Util3D.vector(oi.oa.getPos(), other.getPos());
                    // A near occ at the same position, or one strictly ahead along dir, counts as
                    // blocking that direction.
                    if (Util3D.safeNormalize(odir, 0.) == 0 || dir != null && theUtil.gt0(odir.dot(dir), 1e-06))
                        highCostOccs.accept(other);
                }
            }

            return cost.cost;
        }
        else
        {
            // No cost data.
            return new double[]
            { 0., oi.cache.maxVel };
        }
    }

    /**
     * Holds direction cost information.
     */
    private static class DirCost
    {
        /**
         * Holds costs and maxVel (meters per second.)
         */
        double[] cost;

        public DirCost(double[] cost)
        {
            this.cost = cost;
        }

        @SuppressWarnings("boxing")
        @Override
        public String toString()
        {
            return String.format("(%g,%g)", cost[0], cost[1]);
        }
    }

    private static class DirInfo
    {
        public final Vector3d dir;
        public final double comfort;
        public final double maxVel;

        public DirInfo(Vector3d dir, double comfort, double maxVel)
        {
            this.dir = dir;
            this.comfort = comfort;
            this.maxVel = maxVel;
        }

        @SuppressWarnings("boxing")
        @Override
        public String toString()
        {
            return String.format("%s=%g", dir, comfort);
        }
    }

    private static final class NearOccInfo
    {
        public final OccAgent occ;

        // Projected position of the occ after the predict time.
        public final Point3d projPos;

        // Whether or not this near occ takes higher priority than the current agent.
        public final boolean higherPrior;

        public NearOccInfo(OccAgent occ, Point3d projPos, boolean higherPrior)
        {
            this.occ = occ;
            this.projPos = projPos;
            this.higherPrior = higherPrior;
        }

        @Override
        @SuppressWarnings("boxing")
        public String toString()
        {
            return String.format("(%s,%s)", occ.getName(), projPos);
        }
    }

}

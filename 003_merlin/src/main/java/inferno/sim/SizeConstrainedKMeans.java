/*
 * Groups occupant agents into clusters whose sizes, and optionally whose mix of occupant profiles,
 * are sampled from probability curves, then improves the grouping with a K-means or K-medoids
 * style local search. A caller builds an instance and calls cluster(), which runs initialize,
 * repeats iteration until nothing moves or the limit is hit, then runs verifyClusters. initialize
 * creates each Cluster seeded at a random agent, wraps every agent in a DataPoint that holds one
 * ClusterView per cluster, and greedily assigns points to their nearest joinable cluster. Each
 * iteration recomputes centers, refreshes every point's sorted view distances, then moves or
 * pairwise swaps points while the Cluster size and profile rules allow it. Distances are plain
 * Euclidean, height-scaled Euclidean, or navmesh A* path lengths kept in a shared symmetric cache.
 * The state shared across these steps is the clusters set, the dataPoints list, the distance cache
 * and the set of unclustered occupants.
 */
package inferno.sim;

import inferno.data2.TriEdge;
import inferno.data2.TriPoint;
import inferno.sim.path.PathGen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.BiFunction;
import java.util.function.Function;

import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;
import melvotra.util.Pair;
import melvotra.util.mtproc.MTListProcessor;
import melvotra.util.mtproc.MTProcessor;
import melvotra.util.stat.ConstantCurve;
import melvotra.util.stat.ICurve;
import melvotra.util.stat.LogNormCurve;
import melvotra.util.stat.StdNormCurve;
import melvotra.util.stat.UniformCurve;

/**
 * Holds the configuration fixed in the constructor plus the per-run working state that initialize
 * fills and iteration and verifyClusters mutate.
 */
public class SizeConstrainedKMeans {
    /**
     * Algorithm used for clustering- K-means or K-medoids
     */
    private final Algorithm algorithm;

    /**
     * Where to get the distance between 2 points from
     */
    private final DistanceMetric distanceMetric;

    /**
     * Limit to number of iterations
     */
    private static final int ITERATION_LIMIT = 100;

    /**
     * Precompute distance cache if data list size is larger than this value
     */
    private static final int PARALLEL_ALL_OCCS_LIST_SIZE = 1000;

    /**
     * Parallel search for verifying clusters if has more clusters than this value
     */
    private static final int PARALLEL_CLUSTER_COUNT = 300;

    /*
     * Bounds search if using A*, since we cluster based on navmesh
     */
    private static final double ASTAR_MAX_DIST_LIMIT = Double.MAX_VALUE;
    private static final double ASTAR_MAX_DIST = Double.POSITIVE_INFINITY;

    /**
     * Print a clustering progress message if # occs is larger than this value
     */
    private static final int PRINT_SIZE_LIMIT = 100;

    /**
     * Whether debug grouping output is enabled
     */
    private final boolean shouldPrint;
    /**
     * Supplies the navmesh for A* searches, the thread pool for parallel work and the simulation
     * time printed in debug output.
     */
    private KB kb;
    private List<OccAgent> agents;
    /**
     * Copy of the agent list that Cluster.initCenter consumes by removing one random agent per
     * cluster, so no two clusters are seeded at the same agent.
     */
    private List<OccAgent> initCenters;
    private Random rnd;
    /**
     * Size curves used only when profile distribution is off; both are passed through
     * discretizeCurve in the constructor before any sampling.
     */
    private ICurve minNumberOfMembers;
    private ICurve prefNumberOfMembers;
    /**
     * When false, a profile-less cluster's minimum size equals its preferred size, so members can
     * never leave it, only swap.
     */
    private boolean allowSmallerGroups;
    /**
     * Current resulting clusters
     */
    private Set<Cluster> clusters;
    /**
     * Datapoints that can be clustered
     */
    private List<DataPoint> dataPoints;

    /**
     * Occupants that were not able to be clustered
     */
    private Set<OccAgent> unclusteredOccupants;

    /**
     * Caching for A* distance
     */
    private Map<SearchPair, Double> distanceCache;

    /**
     * Whether to use K-medoids (instead of K-means) to get actual navigable distance information <br>
     * Enabling this is computationally expensive but accurate
     */
    private final boolean useExactCalc;

    /**
     * Multiplier for penalty sample height difference
     */
    private final double heightMultiplier;

    /**
     * Flag for using profiling distribution
     */
    private final boolean useProfileDist;

    /**
     * Mapping for stoichiometric proportions of profiles for type of occ group sampled.
     */
    private final Map<OccProfileSim, OccGroupType.GroupCreationData> profileMap;


    /**
     * Function for calculating worst possible clustering result for given datapoint. <br>
     * Computes in terms of gain (inverted dist), so should be minimized.
     */
    private final Function<DataPoint, Double> distFn = dataPoint -> {
        // Only clusters that can still accept this point and are reachable are considered; with
        // none, min stays MAX_VALUE and max stays -MAX_VALUE.
        double minDist = Double.MAX_VALUE;
        double maxDist = -Double.MAX_VALUE;
        for (Cluster c : clusters) {
            if (!c.canJoin(dataPoint)) {
                continue;
            }
            double dist = distance(dataPoint, c.center);
            // cluster is too far away or unreachable; allowed to be unclustered
            if (dist == Double.POSITIVE_INFINITY) {
                continue;
            }
            if (dist < minDist) {
                minDist = dist;
            }
            if (dist > maxDist) {
                maxDist = dist;
            }
        }
        // The spread between nearest and farthest candidate, as a value that is zero or negative;
        // e.g. candidates at 3 and 10 give -7. With no candidates MAX_VALUE minus -MAX_VALUE
        // overflows to positive infinity, so such points sort last in initComparator.
        return minDist - maxDist;
    };

    /**
     * Function for getting clustered agent's change in distance from alternate clusters
     */
    private final Function<DataPoint, Double> currDeltaFn = dataPoint -> {
        // Scans every cluster except the current one for the closest reachable alternative, using
        // the current cluster distance cached in the point's view.
        double bestAlternateDist = Double.MAX_VALUE;

        Cluster current = dataPoint.currentCluster.cluster;
        double currentDist = dataPoint.currentCluster.distance;

        for (Cluster c : clusters) {
            if (c == current) {
                continue;
            }
            double dist = distance(dataPoint, c.center);

            // cluster is too far away or unreachable
            if (dist == Double.POSITIVE_INFINITY) {
                continue;
            }

            if (dist < bestAlternateDist) {
                bestAlternateDist = dist;
            }
        }
        // Negative when some other cluster is closer than the current one; e.g. current 10 and
        // best alternate 4 give -6. If no alternative is reachable the result stays near
        // MAX_VALUE.
        return bestAlternateDist - currentDist;
    };

    /**
     * BiFunction wrapper for {@link TriMesh} A* distance calculation
     */
    private final BiFunction<SearchPair, Double, Double> getAStarDistance = (searchPair, radius) -> {
        // Runs a navmesh search from the first point's triangle and position to the second point,
        // clearing the given radius, with an unbounded distance limit and a filter that accepts
        // every step.
        double maxDist = Double.MAX_VALUE;
        PathGen.IPathGoal goal = new PathGen.PointGoal(searchPair.t2);
        Pair<List<TriPoint>, List<TriEdge>> path = PathGen
                .getPath(kb.getMesh(), searchPair.t1.tri, null, null, searchPair.t1.p, goal, radius, maxDist, (p) -> true);

        // A null path means the goal is unreachable, which is reported as positive infinity; every
        // caller treats that value as "skip this cluster".
        return path != null ? PathGen.getPathLength(path.v1) : Double.POSITIVE_INFINITY;
    };

    private final Comparator<DataPoint> initComparator = (dp1, dp2) -> {
      // Orders points by ascending distFn, so points whose candidate distances are most spread out
      // are placed first, while their nearest cluster still has room. The difference is reduced to
      // its sign so large doubles are not truncated by the int cast.
      return (int) Math.signum(distFn.apply(dp1) - distFn.apply(dp2));
    };

    private final Comparator<DataPoint> currDeltaComparator = (dp1, dp2) -> {
      // Ascending currDeltaFn, so points that would gain most by moving are visited first in each
      // reassignment pass.
      return (int) Math.signum(currDeltaFn.apply(dp1) - currDeltaFn.apply(dp2));
    };

    public SizeConstrainedKMeans(KB kb, List<OccAgent> agents, ICurve minNumberOfMembers, ICurve prefNumberOfMembers,
            boolean allowSmallerGroups, boolean useExactCalc, double heightMultiplier, Random rnd, boolean useProfileDist,
            Map<OccProfileSim, OccGroupType.GroupCreationData> profileMap) {
        // Synchronized because verifyClusters may add to it from worker threads.
        this.unclusteredOccupants = Collections.synchronizedSet(new LinkedHashSet<>());
        this.distanceCache = new HashMap<>();
        this.kb = kb;
        this.allowSmallerGroups = allowSmallerGroups;
        this.useExactCalc = useExactCalc;
        this.heightMultiplier = heightMultiplier;
        this.useProfileDist = useProfileDist;
        // The profile curves are discretized here once so that every cluster later samples from
        // the adjusted bounds.
        this.profileMap = discretizeCurves(profileMap);
        this.agents = new ArrayList<>(agents);
        // A separate copy from agents, because Cluster construction removes entries from it.
        this.initCenters = new ArrayList<>(agents);
        this.minNumberOfMembers = discretizeCurve(minNumberOfMembers);
        this.prefNumberOfMembers = discretizeCurve(prefNumberOfMembers);

        this.rnd = rnd;

        // Debug output is switched on by the presence of the system property, whatever its value.
        this.shouldPrint = System.getProperty("debug-grouping") != null;

        // Exact mode pairs K-medoids with A*, because A* distances need a center that is an actual
        // agent on the mesh; K-means centers are averaged points with no mesh location.
        if (useExactCalc) {
            algorithm = Algorithm.K_MEDOIDS;
            distanceMetric = DistanceMetric.ASTAR;
        }
        else {
            algorithm = Algorithm.K_MEANS;
            // A height multiplier of zero selects plain Euclidean distance rather than the
            // height-scaled form.
            distanceMetric = heightMultiplier != 0 ? DistanceMetric.EUCLIDEAN_PENALIZED_HEIGHT : DistanceMetric.EUCLIDEAN;
        }
    }

    /**
     * Basic K-means algorithm with some adaptations:
     * 1. Cluster size is constrained within a min-max range, using curve probabilities
     * sampled per cluster.
     * 2. Distance metric may be configured to penalize sampled height difference.
     *
     * @return Clusters containing correct subset of sampled occs and occs that were unable to be clustered
     */
    public ClusteringResult cluster() {
        // Progress is printed for large inputs even when debug output is off.
        if (agents.size() > PRINT_SIZE_LIMIT) {
            System.out.println("Clustering " + agents.size() + " occupants...");
        }
        // Must run first: it creates clusters, data points and initial assignments that iteration
        // relies on.
        initialize();
        boolean change = true;
        int i = 0;
        // The post-increment counts every started pass, so i reports the number of iterations run;
        // the loop stops once a pass moves nothing or after ITERATION_LIMIT passes.
        while (change && i++ < ITERATION_LIMIT) {
            change = iteration();
            if (shouldPrint) {
                System.out.println("Iteration " + i + " finished");
            }
        }
        if (shouldPrint) {
            System.out.println("Verifying clusters...");
        }
        // Verification always uses A* reachability, even when clustering used Euclidean distance.
        verifyClusters();
        if (shouldPrint) {
            System.out.println(kb.getCurrentSimTime() + ": Clustering " + "output:");
        }
        printState(i);
        // The result holds this instance's live sets rather than copies.
        ClusteringResult result = new ClusteringResult(clusters, unclusteredOccupants);
        return result;
    }

    /**
     *
     * @return true if some point swapped clusters
     */
    private boolean iteration() {
        // Created lazily because most passes have no empty cluster to drop.
        Set<Cluster> invalidClusters = null;
        // calculate new centroids
        for (Cluster c : clusters) {
            c.updateCenter();
            // Only the medoid update sets a null center, when the cluster has no members; such
            // clusters are removed from the set for this and later passes.
            if (c.center == null) {
                if (invalidClusters == null) {
                    invalidClusters = new LinkedHashSet<>();
                }
                invalidClusters.add(c);
            }
        }
        if (invalidClusters != null) {
            // Data points still hold views of removed clusters; updateDistances gives those views
            // MAX_VALUE so they sort to the end.
            clusters.removeAll(invalidClusters);
        }

        // update cached distances
        if (dataPoints.size() > PARALLEL_ALL_OCCS_LIST_SIZE && distanceMetric.equals(DistanceMetric.ASTAR)) {
            updateDistancesParallel();
        } else {
            // Distances are refreshed before sorting and reassignment because every new center
            // invalidates the cached view distances; the parallel path is used only for large A*
            // runs.
            for (DataPoint d : dataPoints) {
                d.updateDistances();
            }
        }

        // sort by (current dist - min dist) diff
        dataPoints.sort(currDeltaComparator);

        // reassign data
        boolean change = false;
        // Points are visited in currDeltaComparator order, and each point walks its views nearest
        // first, so a point may move several times in one pass.
        for (DataPoint dataPoint : dataPoints) {
            // The label lets a successful swap jump straight to this point's next cluster view.
            clusterLoop:
            for (ClusterView cv : dataPoint.clusterViews) {
                // ignore current and inaccessible clusters
                if (cv == dataPoint.currentCluster || cv.distance == Double.POSITIVE_INFINITY) {
                    // Skipping infinite distance keeps points away from clusters they cannot reach
                    // by path.
                    continue;
                }
                // Positive when the candidate cluster is closer than the current one.
                double gain = dataPoint.gain(cv);
                // pairwise swap if the combined gain is positive
                for (DataPoint other : cv.cluster.willLeave) {
                    // A swap is taken when the two gains sum above zero even if one is negative;
                    // e.g. this point goes from 10 to 4 (gain 6) while the other goes from 8 to 9
                    // (gain -1), total 5. Both clusters must accept the exchange under their
                    // profile rules.
                    if (gain + other.gain(other.getClusterView(dataPoint.currentCluster.cluster)) > 0
                            && cv.cluster.canSwap(dataPoint, other)
                            && other.currentCluster.cluster.canSwap(other, dataPoint)) {
                        // Only points that earlier marked themselves as willing to leave are swap
                        // partners, which limits the search to points not in their nearest
                        // cluster.
                        swap(dataPoint, other);
                        change = true;
                        // The jump is also needed because swap removes the partner from the
                        // willLeave set being iterated; continuing that loop would modify a set
                        // during iteration.
                        continue clusterLoop;
                    }
                }
                // made it here, no swap possible
                if (gain > 0 && cv.cluster.canJoin(dataPoint)
                        && dataPoint.currentCluster.cluster.canLeave(dataPoint)) {
                    // Leaving removes the point from its old cluster's willLeave set so it cannot
                    // later be picked as a swap partner for a cluster it no longer belongs to.
                    dataPoint.currentCluster.cluster.willLeave.remove(dataPoint);
                    dataPoint.currentCluster.cluster.removeDataPoint(dataPoint);
                    // The current view is replaced before adding, so gain for the remaining views
                    // is measured from the new cluster.
                    dataPoint.currentCluster = dataPoint.getClusterView(cv.cluster);
                    cv.cluster.addDataPoint(dataPoint);
                    change = true;
                } else {
                    // A point that could not improve but is not in its nearest cluster is offered
                    // as a future swap partner for other points.
                    if (dataPoint.currentCluster.cluster
                            != dataPoint.clusterViews.get(0).cluster
                            && !dataPoint.currentCluster.cluster.willLeave.contains(dataPoint)) {
                        dataPoint.currentCluster.cluster.willLeave.add(dataPoint);
                    }
                }
            }

        }
        // True if any move or swap happened, which keeps the main loop in cluster() running.
        return change;
    }

    /**
     * Swap current clusters
     */
    private void swap(DataPoint dp1, DataPoint dp2) {
        // Both current views are captured before reassignment because the next two lines overwrite
        // them.
        ClusterView cv1 = dp1.currentCluster;
        ClusterView cv2 = dp2.currentCluster;

        // Each point gets its own view of the other's cluster, since views are per point and carry
        // that point's distance.
        dp1.currentCluster = dp1.getClusterView(cv2.cluster);
        dp2.currentCluster = dp2.getClusterView(cv1.cluster);

        // Removing before adding frees a slot, so addDataPoint's canJoin check sees room in both
        // clusters.
        cv1.cluster.removeDataPoint(dp1);
        cv2.cluster.removeDataPoint(dp2);
        cv1.cluster.addDataPoint(dp2);
        cv2.cluster.addDataPoint(dp1);
        // Both points are dropped from the willLeave sets of the clusters they left.
        cv1.cluster.willLeave.remove(dp1);
        cv2.cluster.willLeave.remove(dp2);

    }

    private void initialize() {
        // remaining counts agents not yet covered by a sampled preferred size in the profile-less
        // path.
        int numAgents = agents.size();
        int remaining = numAgents;
        // A LinkedHashSet keeps cluster order stable, so results depend only on the random source.
        this.clusters = new LinkedHashSet<>();
        // Maps each cluster's seed agent back to its cluster so the seed's DataPoint can be
        // attached as the center once the points exist.
        Map<OccAgent, Cluster> agentToClusterMap = new HashMap<>();

        if (!useProfileDist) {
            // populate profile-less clusters
            while (remaining > 0) {
                // Sizes are sampled per cluster and rounded to whole members.
                int prefSize = (int) Math.round(prefNumberOfMembers.getValue(rnd).get(Unit.ONE));
                // Without smaller groups, the minimum equals the preferred size, which makes
                // canLeave false for every member.
                int minSize = allowSmallerGroups ?
                        (int) Math.round(minNumberOfMembers.getValue(rnd).get(Unit.ONE)) : prefSize;
                // Constructing the cluster also seeds it at a random agent taken from initCenters.
                Cluster c = new Cluster(minSize, prefSize, null, this);
                clusters.add(c);
                agentToClusterMap.put(c.center.initCentroid, c);
                // Clusters are created until their preferred sizes add up to at least the number
                // of agents; e.g. 10 agents with sampled sizes 4, 4, 3 give three clusters with 11
                // slots.
                remaining -= prefSize;
            }
        } else {
            // use profile logic to generate clusters
            Map<OccProfileSim, Integer> remainingProfs = new LinkedHashMap<>();
            // Counts agents per parent profile so each cluster's profile slots can be capped at
            // what is still available.
            for (OccAgent a : agents) {
                remainingProfs.compute(a.getOcc().parentProfile, (prof, oldVal) -> {
                    if (oldVal == null) {
                            return 1;
                        }
                        return oldVal +1;
                    }
                );
            }
            // predicate check if there are still profiles that require groups
            // loop may fail if there are profiles with values but none requiring groups created
            boolean profilesAvailable = true;
            // Used to detect when any profile's remaining count has been used up and its entry
            // removed.
            int originalProfileCount = remainingProfs.size();
            // Stops when a profile runs out or no seed agents remain for new clusters.
            while (profilesAvailable && !initCenters.isEmpty()) {
                Map<OccProfileSim, ClusterProfileData> clusterProfileMap = null;
                assert profileMap != null;
                clusterProfileMap = new LinkedHashMap<>();
                int minSize = 0;
                int prefSize = 0;
                // sample from distributions
                for (OccProfileSim prof : profileMap.keySet()) {
                    // Each cluster samples its own per-profile preferred and minimum sizes; the
                    // preferred size is capped by the profile's remaining count.
                    ClusterProfileData data = new ClusterProfileData(profileMap.get(prof), rnd, prof, remainingProfs);
                    // trim profile to available+remaining members
                    // this should not impact original distributions for profiles with leftover occs
                    minSize += data.getMinSafe();
                    // Subtracts this cluster's slots and removes the profile once its count is
                    // covered; e.g. 5 agents with 4 slots leave 1, and a later sample of 1 removes
                    // the entry.
                    remainingProfs.computeIfPresent(prof, (p, oldVal) -> {
                        if (oldVal > data.prefNumberOfMembers) {
                            return oldVal - data.prefNumberOfMembers;
                        } else {
                            return null;
                        }
                    });
                    // The cluster's total preferred size is the sum of its per-profile slots, and
                    // its minimum the sum of the per-profile minimums.
                    prefSize += data.prefNumberOfMembers;
                    clusterProfileMap.put(prof, data);
                }
                // Only drops to false when an entry was removed above, so the last cluster created
                // still covers the final remainder.
                profilesAvailable = remainingProfs.size() == originalProfileCount;
                // A cluster with no slots at all is not created.
                if (prefSize > 0) {
                    Cluster c = new Cluster(minSize, prefSize, clusterProfileMap, this);
                    clusters.add(c);
                    agentToClusterMap.put(c.center.initCentroid, c);
                }
            }

        }

        // Built after all clusters exist, because each DataPoint creates one view per cluster in
        // the set at construction time.
        this.dataPoints = new ArrayList<>();
        for (OccAgent agent : agents) {
            DataPoint d = new DataPoint(agent, this);
            dataPoints.add(d);
            // Attaching the seed's DataPoint gives the initial center the agent that A* distance
            // needs.
            if (agentToClusterMap.containsKey(agent)) {
                agentToClusterMap.get(agent).center.dataPoint = d;
            }
        }

        // Above the threshold, all point-to-center A* searches run in parallel up front so the
        // sequential assignment below mostly hits the cache.
        if (dataPoints.size() > PARALLEL_ALL_OCCS_LIST_SIZE && distanceMetric.equals(DistanceMetric.ASTAR)) {
            // precompute distance cache
            precomputeCache();
        }


        // Works on a copy so points can be removed from dataPoints while this list is being
        // iterated.
        ArrayList<DataPoint> remainingData = new ArrayList<>(dataPoints);
        while (!remainingData.isEmpty()) {
            // sort remaining data by min(clusterDist) - max(clusterDist)
            remainingData.sort(initComparator);
            // assign each datapoint to its nearest joinable cluster
            ArrayList<DataPoint> toRemove = new ArrayList<>();
            // Each point is sorted by its distFn before any assignment in this pass, then placed
            // against the clusters' current fill.
            for (DataPoint dataPoint : remainingData) {
                // Only clusters that can accept this point and are reachable are candidates, so
                // the following add succeeds for every non-null result.
                Cluster c = getNearestCluster(dataPoint);
                // No reachable cluster with room: the occupant is reported unclustered and takes
                // no part in iteration.
                if (c == null) {
                    unclusteredOccupants.add(dataPoint.agent);
                    toRemove.add(dataPoint);
                    // Removal from dataPoints keeps later passes from computing distances or gains
                    // for a point with no current cluster.
                    dataPoints.remove(dataPoint);
                } else if (c.addDataPoint(dataPoint)) {
                    // The current view is set only after the add succeeded, so currentCluster
                    // always names a cluster the point belongs to.
                    dataPoint.currentCluster = dataPoint.getClusterView(c);
                    toRemove.add(dataPoint);
                }
            }
            // Points still left here were refused by addDataPoint and are retried with a fresh
            // sort.
            remainingData.removeAll(toRemove);
        }
    }

    /**
     *          Precompute distance cache for all A* searches needed for the clustering iterations.
     *          This has heavy threading costs that may not be worth it for smaller dataset sizes.
     */
    private void precomputeCache() {
        // Dynamic scheduling lets threads pick up points as they finish, since A* search times
        // vary widely.
        MTListProcessor<DataPoint> processor = new MTListProcessor<>(Engine.getNumProcThreads(), MTProcessor.Schedule.DYNAMIC, kb.getThreadPool());
        processor.setList(dataPoints);

        try {
            processor.process(new MTProcessor.IProc<DataPoint>() {
                @Override
                public void process(DataPoint dataPoint, int threadNum, int ix) {
                    // Centers at this stage are the seed agents, so every pair is agent to agent
                    // and has a mesh location.
                    for (Cluster c : clusters) {
                        // The pair is looked up symmetrically, so a search already done in the
                        // other direction is reused.
                        SearchPair pair = new SearchPair(dataPoint.agent.getLoc(), c.center.dataPoint.agent.getLoc());
                        boolean cached;
                        // The lock is held only for the lookup and the insert, so searches run
                        // concurrently; two threads may compute the same pair and store the same
                        // value twice.
                        synchronized (distanceCache) {
                            cached = distanceCache.containsKey(pair);
                        }
                        if (!cached) {
                            // The search clears the larger of the two agents' geometry radii.
                            double rad = Math.max(dataPoint.agent.getGeometryRadius(), c.center.dataPoint.agent.getGeometryRadius());
                            double d = getAStarDistance.apply(pair, rad);
                            synchronized (distanceCache) {
                                distanceCache.put(pair, d);
                            }
                        }
                    }
                }
            });
        } catch (ExecutionException e) {
            // shouldn't happen
            e.printStackTrace();
        }
    }

    /**
     * Same threading setup as precomputeCache; each worker touches only its own point's views,
     * while distance lookups share the synchronized cache.
     */
    private void updateDistancesParallel() {
        MTListProcessor<DataPoint> processor = new MTListProcessor<>(Engine.getNumProcThreads(), MTProcessor.Schedule.DYNAMIC, kb.getThreadPool());
        processor.setList(dataPoints);

        try {
            processor.process(new MTProcessor.IProc<DataPoint>() {
                @Override
                public void process(DataPoint dataPoint, int threadNum, int ix) {
                    dataPoint.updateDistances();
                }
            });
        } catch (ExecutionException e) {
            // shouldn't happen
            e.printStackTrace();
        }
    }

    /**
     * Verify that occupants in constructed clusters are indeed reachable from center.
     * Also if the cluster does not have enough valid members, remove entire cluster.
     * Note: this may be very expensive if there are a lot of clusters/data
     */
    private void verifyClusters() {
        // Returns false when the whole cluster must be discarded; its members are then already
        // added to the unclustered set.
        Function<Cluster, Boolean> verifyCluster = (c1) -> {
            // added for defense, this should never be null anymore
            if (c1.center.dataPoint == null) {
                // K-means centers are built from a position only and have no data point, so the
                // first member stands in as the A* reference.
                c1.center.dataPoint = c1.members.iterator().next();
            }
            ClusterCenter medoid = c1.center;
            assert medoid.dataPoint != null;
            List<DataPoint> toRemove = null;
            for (DataPoint d : c1.members) {
                // it's a medoid and by definition is accessible
                if (d == medoid.dataPoint) {
                    continue;
                }
                // A* is forced here regardless of the configured metric, so Euclidean clusters are
                // also checked for path reachability.
                double dist = distance(d, c1.center, DistanceMetric.ASTAR);
                // if one isn't accessible then all or none of them are... but just being defensive
                if (dist == Double.POSITIVE_INFINITY) {
                    // The list is created lazily since most clusters have no unreachable member.
                    if (toRemove == null) {
                        toRemove = new ArrayList<>();
                    }
                    toRemove.add(d);
                    unclusteredOccupants.add(d.agent);
                }
            }

            // Members are removed after the scan so the set is not modified while it is being
            // iterated.
            if (toRemove != null) {
                for (DataPoint d : toRemove) {
                    c1.removeDataPoint(d);
                }
            }
            // The size check runs after unreachable members are removed, so a cluster can fail
            // only because of those removals.
            if (c1.members.size() < c1.minSize) {
                // remove entire cluster
                for (DataPoint d: c1.members) {
                    unclusteredOccupants.add(d.agent);
                }
                return false;
            }
            // Profile clusters must also meet each profile's minimum count separately, judged from
            // the usedProfiles tally.
            if (c1.profileMap != null) {
                // remove whole cluster if it does not meet minimum required profile size
                for (OccProfileSim prof : c1.profileMap.keySet()) {
                    // getMinSafe falls back to the preferred count when smaller groups are not
                    // allowed.
                    Integer minSize = c1.profileMap.get(prof).getMinSafe();
                    if (minSize == null) {
                        continue;
                    }
                    int used = c1.usedProfiles.getOrDefault(prof, 0);
                    if (used < minSize) {
                        for (DataPoint d: c1.members) {
                            unclusteredOccupants.add(d.agent);
                        }
                        return false;
                    }
                }
            }
            return true;
        };

        // Synchronized because workers add to it in the parallel branch.
        Set<Cluster> toRemove = Collections.synchronizedSet(new HashSet<>());
        // Below the threshold the per-cluster checks run sequentially; above it each cluster is
        // checked on a worker thread.
        if (clusters.size() < PARALLEL_CLUSTER_COUNT) {
            for (Cluster c : clusters) {
                if (!verifyCluster.apply(c)) {
                    toRemove.add(c);
                }
            }
        } else {
            // The list is copied so workers read a fixed snapshot of the set.
            MTListProcessor<Cluster> processor = new MTListProcessor<>(Engine.getNumProcThreads(), MTProcessor.Schedule.DYNAMIC, kb.getThreadPool());
            processor.setList(new ArrayList<>(clusters));

            try {
                processor.process(new MTProcessor.IProc<Cluster>() {
                    @Override
                    public void process(Cluster c, int threadNum, int ix) {
                        if (!verifyCluster.apply(c)) {
                            // toRemove is a synchronized set written from worker threads here.
                            toRemove.add(c);
                        }
                    }
                });
            } catch (ExecutionException e) {
                // shouldn't happen
                e.printStackTrace();
            }
        }

        // Clusters are removed only after every check has finished, so no worker iterates a set
        // that is changing.
        clusters.removeAll(toRemove);
    }

    /**
     * Returns the closest reachable cluster with room for the point, or null when none qualifies.
     */
    private Cluster getNearestCluster(DataPoint dataPoint) {
        double minDist = Double.MAX_VALUE;
        Cluster closest = null;
        // Clusters are tested against their current fill, so earlier assignments in the same pass
        // can exclude a cluster here.
        for (Cluster c : clusters) {
            if (c.canJoin(dataPoint)) {
                double dist = distance(dataPoint, c.center);
                // cluster is too far away or unreachable; allowed to be unclustered
                if (dist == Double.POSITIVE_INFINITY) {
                    continue;
                }
                // Strict comparison keeps the first of equally near clusters in set order.
                if (dist < minDist) {
                    minDist = dist;
                    closest = c;
                }
            }
        }
        return closest;
    }

    /**
     * Get distance from datapoint to center
     */
    private double distance(DataPoint point, ClusterCenter center, DistanceMetric distanceMetric) {
        // The metric is a parameter so verifyClusters can force A* while clustering uses the
        // configured one.
        switch (distanceMetric) {
            case EUCLIDEAN_PENALIZED_HEIGHT:
                Point3d b2 =  new Point3d(center.position);
                double deltaZ = center.position.z - point.agent.getPos().z;
                // Moves the comparison point so the vertical gap becomes heightMultiplier times
                // the real one; e.g. multiplier 3, center z 5, point z 2: deltaZ 3, b2.z = 5 + 2*3
                // = 11, a gap of 9 = 3*3. A multiplier of 1 leaves the distance unchanged.
                b2.z += (heightMultiplier - 1d) * deltaZ;
                return point.agent.getPos().distance(b2);
            case ASTAR:
                // Requires a center with a data point, which holds for medoid centers and for seed
                // centers once initialize attaches them.
                SearchPair pair = new SearchPair(point.agent.getLoc(), center.dataPoint.agent.getLoc());
                double dist;
                // Lookup, search and insert all run under one lock here, so concurrent callers
                // wait while any missing pair is searched.
                synchronized (distanceCache) {
                    if (!distanceCache.containsKey(pair)) {
                        // As in precomputeCache, the search clears the larger radius of the two
                        // agents.
                        double rad = Math.max(point.agent.getGeometryRadius(), center.dataPoint.agent.getGeometryRadius());
                        double d = getAStarDistance.apply(pair, rad);
                        distanceCache.put(pair, d);
                    }
                    dist = distanceCache.get(pair);
                }
                return dist;

            // Straight-line distance between the agent and the center position.
            default:
                //note includes euclidean
                return point.agent.getPos().distance(center.position);
        }
    }

    /**
     * Uses the metric chosen in the constructor.
     */
    private double distance(DataPoint dataPoint, ClusterCenter center) {
        return distance(dataPoint, center, distanceMetric);
    }

    /**
     * The whole dump is built into one string so a single println writes it in one piece.
     */
    private void printState(int iteration) {
        if (!shouldPrint) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(iteration).append(": ");
        for (Cluster c : clusters) {
            sb.append("[");
            boolean first = true;
            for (DataPoint d : c.members) {
                if (first) {
                    first = false;
                } else {
                    sb.append(", ");
                }
                sb.append(d.toString());
            }
            sb.append("] ");
        }
        sb.append("\n Unclustered occupants:\n");
        for (OccAgent a : unclusteredOccupants) {
            sb.append(a.getName() + ", ");
        }
        System.out.println(sb.toString());
    }

    /**
     * Just message passing for clustering result data
     */
    public static class ClusteringResult {
        /**
         * The same cluster and unclustered sets the clusterer used, returned without copying.
         */
        public final Set<Cluster> clusters;
        public final Set<OccAgent> unClusteredOccs;


        public ClusteringResult(Set<Cluster> clusters, Set<OccAgent> unClusteredOccs) {
            this.clusters = clusters;
            this.unClusteredOccs = unClusteredOccs;
        }
    }

    /**
     * One group with its members, its size limits and, when profiles are used, per-profile slot
     * counts; the rule methods below decide whether points may join, leave or swap.
     */
    public static class Cluster {
        /**
         * Sum of per-profile minimums in profile mode, or one sampled value otherwise; only
         * verifyClusters reads it for profile clusters.
         */
        private int minSize;
        private int prefSize;

        private SizeConstrainedKMeans kmeans;
        private Set<DataPoint> members;
        /**
         * Members that are not in their nearest cluster and are offered as swap partners;
         * iteration and swap keep it up to date.
         */
        private Set<DataPoint> willLeave;
        /**
         * Replaced on every updateCenter; null only after a medoid update on an empty cluster.
         */
        private ClusterCenter center;

        /**
         * Profile membership data for this cluster; null if profile distribution not used
         */
        public final Map<OccProfileSim, ClusterProfileData> profileMap;

        /**
         * Count for number of used profiles. Maintain this instead of looping through members.
         */
        private Map<OccProfileSim, Integer> usedProfiles;

        public Cluster(int minSize, int prefSize, Map<OccProfileSim, ClusterProfileData> clusterProfileMap,
                SizeConstrainedKMeans kMeans)
        {
            this.minSize = minSize;
            this.prefSize = prefSize;
            profileMap = clusterProfileMap;
            // The profile tally exists only when per-profile slots do, so null checks on either
            // map agree.
            usedProfiles = clusterProfileMap != null ? new LinkedHashMap<>() : null;
            kmeans = kMeans;
            members = new LinkedHashSet<>();
            willLeave = new LinkedHashSet<>();
            // Must run after kmeans is set, since it draws the seed from the owning clusterer's
            // list and random source.
            initCenter();
        }

        public int getSize() {
            return members.size();
        }

        /**
         * Update this cluster center given some current data points
         */
        public void updateCenter() {
            // The center type follows the algorithm: a mean position for K-means, a member agent
            // for K-medoids.
            switch (kmeans.algorithm) {
                case K_MEANS:
                    updateCenterMean();
                    break;
                case K_MEDOIDS:
                    updateCenterMedoid();
                    break;
            }
        }

        private void updateCenterMean() {
            Point3d center = new Point3d();
            for (DataPoint d : members) {
                center.add(d.agent.getPos());
            }
            // Averages member positions; the result is a bare position, so the center has no data
            // point or mesh location.
            center.scale(1d / members.size());
            this.center = new ClusterCenter(center);
        }

        /**
         * Picks the member with the smallest summed distance to the rest, which takes a quadratic
         * number of distance calls per cluster.
         */
        private void updateCenterMedoid() {
            double minDist = Double.MAX_VALUE;
            ClusterCenter newCenter = null;
            for (DataPoint d : members) {
                ClusterCenter c = new ClusterCenter(d);
                double totalDist = getInClusterDistance(c);
                // Strict comparison keeps the first of tied members; infinite totals never win.
                if (totalDist < minDist) {
                    minDist = totalDist;
                    newCenter = c;
                }
            }
            // No member has a finite total, or there are no members; an empty cluster gets a null
            // center and is dropped by iteration.
            if (newCenter == null) {
                // defense or debugging- this shouldn't really happen
                if (members.isEmpty()) {
                    center = null;
                    return;
                } else {
                    DataPoint d = members.iterator().next();
                    center = new ClusterCenter(d);
                }
            } else {
                center = newCenter;
            }
        }

        /**
         * Get sum of distances from medoid to others in cluster
         */
        private double getInClusterDistance(ClusterCenter medoid) {
            // Sums distances from the candidate to every other member with the configured metric.
            double totalDist= 0;
            for (DataPoint d : members) {
                // The candidate itself is skipped since its own distance is not counted.
                if (d == medoid.dataPoint) {
                    continue;
                }
                totalDist += kmeans.distance(d, medoid);
            }
            return totalDist;
        }

        /**
         * Profile-less clusters accept any point while below the preferred size; profile clusters
         * accept a point only into a free slot of its own profile.
         */
        public boolean canJoin(DataPoint datapoint) {
            if (profileMap == null) {
                return members.size() < prefSize;
            } else {
                OccProfileSim agentProf = datapoint.agent.getOcc().parentProfile;
                if (!profileMap.containsKey(agentProf)) {
                    return false;
                }
                // E.g. 3 preferred slots for a profile with 2 already used leaves 1, so the point
                // may join.
                return (profileMap.get(agentProf).prefNumberOfMembers - usedProfiles.getOrDefault(agentProf, 0)) > 0;
            }
        }

        /**
         * Leaving must keep the cluster, or the leaving point's profile count, above its minimum.
         */
        public boolean canLeave(DataPoint datapoint) {
            if (profileMap == null) {
                return members.size() > this.minSize;
            } else {
                OccProfileSim agentProf = datapoint.agent.getOcc().parentProfile;
                ClusterProfileData clusterProfileData = profileMap.get(agentProf);
                // The per-profile minimum is the preferred count when smaller groups are not
                // allowed, so such members can only swap.
                int minSize = clusterProfileData.allowSmallerGroups ?
                        clusterProfileData.minNumberOfMembers : clusterProfileData.prefNumberOfMembers;
                return usedProfiles.getOrDefault(agentProf, 0) > minSize;
            }
        }

        /**
         * Decides whether this cluster may exchange the first point for the second while keeping
         * its profile limits.
         */
        public boolean canSwap(DataPoint currentMeber, DataPoint newMember) {
            if (profileMap == null) {
                // Without profiles a swap leaves the member count unchanged, so it is always
                // allowed.
                return true;
            } else {
                OccProfileSim curProfile = currentMeber.agent.getOcc().parentProfile;
                OccProfileSim newProfile = newMember.agent.getOcc().parentProfile;
                // Swapping within one profile leaves the tally unchanged.
                if (curProfile.equals(newProfile)) {
                    return true;
                }
                // The incoming profile must still have a free slot in this cluster.
                boolean newCanFit = (profileMap.get(newProfile).prefNumberOfMembers - usedProfiles.getOrDefault(newProfile, 0) > 0);
                if (!newCanFit) {
                    return false;
                }

                ClusterProfileData curClusterProfileData = profileMap.get(curProfile);
                int minSize = curClusterProfileData.allowSmallerGroups ?
                        curClusterProfileData.minNumberOfMembers : curClusterProfileData.prefNumberOfMembers;
                // The outgoing profile must stay above its minimum after losing one member.
                return usedProfiles.getOrDefault(curProfile, 0) > minSize;
            }
        }

        /**
         * Add occ to this cluster
         * @param dataPoint
         * @return true if occ data was placed in this cluster, false otherwise
         */
        public boolean addDataPoint(DataPoint dataPoint) {
            // Rejects the point when canJoin fails, so both the size and per-profile caps hold for
            // every add.
            if (canJoin(dataPoint)) {
                this.members.add(dataPoint);
                // The per-profile tally is kept in step with the member set so rule checks need no
                // member loop.
                if (usedProfiles != null) {
                    usedProfiles.compute(dataPoint.agent.getOcc().parentProfile, (prof, oldVal) -> oldVal != null ? oldVal + 1 : 1);
                }
                return true;
            } else {
                return false;
            }
        }

        /**
         * Callers must pass a current member, since the tally is decremented unconditionally.
         */
        public void removeDataPoint(DataPoint dataPoint) {
            members.remove(dataPoint);
            if (usedProfiles != null) {
                // The decrement mirrors the increment done in addDataPoint.
                usedProfiles.compute(dataPoint.agent.getOcc().parentProfile, (prof, oldVal) -> oldVal - 1);
            }
        }

        private void initCenter() {
            // Removes a random entry from the shared seed list, so every cluster is seeded at a
            // different agent; the list must not be empty here.
            OccAgent centroid = kmeans.initCenters.remove(kmeans.rnd.nextInt(kmeans.initCenters.size()));
            center = new ClusterCenter(centroid);
        }

        /**
         * Returns a fresh list of the member agents, so callers can change it without touching the
         * cluster.
         */
        public List<OccAgent> getMembers() {
            ArrayList<OccAgent> ret = new ArrayList<>();
            for (DataPoint d : members) {
                ret.add(d.agent);
            }
            return ret;
        }

        public int getMinSize() {
            return minSize;
        }

        public int getPrefSize() {
            return prefSize;
        }
    }

    /**
     * A cluster center as a position, plus a mesh location and data point when the center is an
     * agent.
     */
    private static class ClusterCenter {
        public TriPoint triPoint;
        public Point3d position;
        public DataPoint dataPoint;

        private OccAgent initCentroid;

        /**
         * Medoid center: position, mesh location and data point all come from the chosen member.
         */
        public ClusterCenter(DataPoint d) {
            triPoint = d.agent.getLoc();
            position = d.agent.getPos();
            dataPoint = d;
        }

        /**
         * Mean center: only a position, so A* distance cannot be measured from it.
         */
        public ClusterCenter(Point3d position) {
            this.position = position;
        }

        /**
         * Seed center: the agent is kept so initialize can attach that agent's DataPoint once it
         * exists.
         */
        public ClusterCenter(OccAgent centroid) {
            initCentroid = centroid;
            position = centroid.getPos();
            triPoint = centroid.getLoc();
        }

    }

    /**
     * Wraps one agent with its current cluster and its view of every cluster, which together
     * supply the gains used when reassigning.
     */
    public static class DataPoint {
        /**
         * Reference to wrapped agent
         */
        private final OccAgent agent;

        /**
         * Instance of algorithm user
         */
        private final SizeConstrainedKMeans kmeans;

        /**
         * Cluster views for calculating alternate options; sorted by ascending distance
         */
        private final List<ClusterView> clusterViews;

        /**
         * Map for getting a data points views based on cluster
         */
        private final Map<Cluster, ClusterView> clusterMap;

        /**
         * Current view of cluster attribute
         */
        private ClusterView currentCluster;

        /**
         * Views are snapshotted from the clusters existing at construction; clusters created later
         * would have no view here.
         */
        public DataPoint(OccAgent agent, SizeConstrainedKMeans kmeans) {
            assert agent != null;
            this.agent = agent;
            this.kmeans = kmeans;
            clusterViews = new ArrayList<>();
            Map<Cluster, ClusterView> clusterMap = new HashMap<>();
            // Views start in cluster set order with zero distance until updateDistances sorts
            // them.
            for (Cluster c : kmeans.clusters) {
                ClusterView cv = new ClusterView(c);
                clusterViews.add(cv);
                clusterMap.put(c, cv);
            }
            // The map is read-only, and the views are shared with clusterViews, so refreshing
            // distances updates both.
            this.clusterMap = Collections.unmodifiableMap(clusterMap);
        }

        /**
         * Returns null for a cluster this point has no view of.
         */
        public ClusterView getClusterView(Cluster cluster) {
            return clusterMap.get(cluster);
        }

        /**
         * Current distance minus the candidate's; e.g. current 10 and candidate 4 give a gain of
         * 6.
         */
        public double gain(ClusterView cv) {
            double curDist = currentCluster.distance;
            double alternateDist = cv.distance;
            return curDist - alternateDist;
        }

        /**
         * Refreshes this point's view distances against the current centers and re-sorts them
         * nearest first, which iteration relies on.
         */
        public void updateDistances() {
            for (ClusterView cv : clusterViews) {
                // Views of clusters with a null center get MAX_VALUE, which keeps them after every
                // reachable cluster in the sort.
                cv.distance = cv.cluster.center != null ? kmeans.distance(this, cv.cluster.center) : Double.MAX_VALUE;
            }
            clusterViews.sort((c1, c2) -> Double.compare(c1.distance, c2.distance));
        }

        @Override
        public String toString() {
            return agent.getName();
        }
    }

    /**
     * One point's cached distance to one cluster; the distance is written by updateDistances.
     */
    private static class ClusterView {
        public double distance;
        private final Cluster cluster;

        public ClusterView(Cluster c) {
            this.cluster = c;
        }
    }

    /**
     * Wrapper for TriPoints, so they can be used as map keys
     */
    private static class SearchPair {
        /**
         * Cache key for a search between two mesh points, equal regardless of order.
         */
        private final TriPoint t1;
        private final TriPoint t2;

        public SearchPair(TriPoint t1, TriPoint t2) {
            this.t1 = t1;
            this.t2 = t2;
        }

        @Override
        public int hashCode() {
            // Addition is order independent, matching the symmetric equals, so the pair in either
            // order lands in the same bucket.
            return t1.hashCode() + t2.hashCode();
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof SearchPair)) {
                return false;
            } else {
                SearchPair otherPair = (SearchPair) other;
                // Either order of the same two points counts as equal, so one A* result serves
                // both directions.
                return (t1.equals(otherPair.t1) && t2.equals(otherPair.t2))
                        || (t1.equals(otherPair.t2) && t2.equals(otherPair.t1));
            }

        }
    }

    /**
     * K_MEDOIDS is chosen together with A* distance, K_MEANS with either Euclidean metric.
     */
    private enum Algorithm {
        K_MEANS, K_MEDOIDS
    }

    /**
     * ASTAR uses cached navmesh path length; the other two compare positions in space directly.
     */
    private enum DistanceMetric {
        EUCLIDEAN, EUCLIDEAN_PENALIZED_HEIGHT, ASTAR
    }


    /**
     * Profile numbers are sampled at cluster construction
     */
    public static class ClusterProfileData {
        /**
         * Sampled once per cluster and capped at the profile's remaining agent count.
         */
        public final int prefNumberOfMembers;
        public final boolean allowSmallerGroups;
        public final Integer minNumberOfMembers;   // null if allowSmallerGroups is false

        public ClusterProfileData(OccGroupType.GroupCreationData groupCreationData, Random rnd, OccProfileSim prof,
                Map<OccProfileSim, Integer> remainingProfs)
        {
            // The sample is truncated to an int here, whereas the profile-less path in initialize
            // rounds its samples.
            int pref = (int) groupCreationData.prefNumberOfMembers.getValue(rnd).getValue(Unit.ONE);
            // A profile absent from the remaining map defaults to the sample itself, so no cap
            // applies.
            prefNumberOfMembers = Math.min(pref, remainingProfs.getOrDefault(prof, pref));
            allowSmallerGroups = groupCreationData.allowSmallerGroups;
            // The minimum is sampled only when smaller groups are allowed; otherwise it stays null
            // and getMinSafe uses the preferred count.
            minNumberOfMembers = allowSmallerGroups ?
                    (int) groupCreationData.minNumberOfMembers.getValue(rnd).getValue(Unit.ONE) : null;
        }

        /**
         * Callers get the effective minimum without checking for null.
         */
        public Integer getMinSafe() {
            return minNumberOfMembers != null ? minNumberOfMembers : prefNumberOfMembers;
        }
    }

    /**
     * Rebuilds a curve with its bounds moved to half-integers while keeping its average and, for
     * normal curves, its standard deviation.
     */
    private static ICurve discretizeCurve(ICurve curve) {
        if (curve == null) {
            return null;
        }
        // early out constant curve
        if (curve instanceof ConstantCurve) {
            // A constant curve already yields a single value and is returned as is.
            return curve;
        }
        // Bounds are read in the average's unit so the rebuilt bounds keep that unit.
        Unit unit = curve.getAvg().getUnit();
        double min = curve.getMin().get(unit);
        double max = curve.getMax().get(unit);
        // An integer minimum moves down by half, a fractional one up to the next half; e.g. 2
        // becomes 1.5 and 2.3 becomes 2.5.
        min = min == Math.floor(min) ? min - 0.5 : Math.floor(min) + 0.5;
        // The maximum moves to the half above its floor; e.g. 5 and 5.7 both become 5.5.
        max = Math.floor(max) + 0.5;
        UnitDouble minUD = new UnitDouble(min, unit);
        UnitDouble maxUD = new UnitDouble(max, unit);
        // Each supported curve type is rebuilt as the same type with the new bounds.
        if (curve instanceof UniformCurve) {
            return new UniformCurve(minUD, maxUD);
        } else if (curve instanceof StdNormCurve) {
            return new StdNormCurve(minUD, maxUD, curve.getAvg(), ((StdNormCurve) curve).getStdDev());
        } else if (curve instanceof LogNormCurve) {
            return new LogNormCurve(minUD, maxUD, curve.getAvg(), ((LogNormCurve) curve).getStdDev());

        } else {
            // Any other curve type trips an assertion and yields null.
            assert false;
        }
        return null;
    }

    /**
     * Produces a new map with every profile's size curves discretized, in the input's order,
     * leaving the input map unchanged.
     */
    private Map<OccProfileSim, OccGroupType.GroupCreationData> discretizeCurves(
            Map<OccProfileSim, OccGroupType.GroupCreationData> map) {
        // No profile map means profile distribution is off.
        if (map == null) {
            return null;
        }
        Map<OccProfileSim, OccGroupType.GroupCreationData> newMap = new LinkedHashMap<>();
        for (OccProfileSim prof : map.keySet()) {
            OccGroupType.GroupCreationData data = map.get(prof);
            ICurve prefNumberOfMembers = discretizeCurve(data.prefNumberOfMembers);
            ICurve minNumberOfMembers = discretizeCurve(data.minNumberOfMembers);
            // The smaller-groups flag is copied unchanged; a null minimum curve stays null through
            // discretizeCurve.
            OccGroupType.GroupCreationData newData = new OccGroupType.GroupCreationData(prefNumberOfMembers,
                    data.allowSmallerGroups, minNumberOfMembers);
            newMap.put(prof, newData);
        }
        return newMap;
    }

}

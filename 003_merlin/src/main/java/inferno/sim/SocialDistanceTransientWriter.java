/*
 * Writes a per-frame text table of social-distance measurements for each active occupant. The
 * constructor binds the output stream from the parameters; open must run before writeHeader or
 * writeFrame, since both print to the stream it creates, and close releases it only if it was
 * opened. writeFrame first gathers, in parallel, each agent's neighbours within the detection
 * radius and caches pair distances from getSocialDistance in a shared concurrent map. A second
 * parallel pass formats one row per agent into slots indexed by agent ID, and the rows are then
 * printed serially.
 */
package inferno.sim;

import inferno.data2.Mesh;
import inferno.data2.OccLocator;
import inferno.data2.TriEdge;
import inferno.data2.TriPoint;
import inferno.io.SerializedOutputStream;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.PathGen;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.vecmath.Point3d;

import melvotra.geometry.BoundingSphere;
import melvotra.geometry.search.ITest;
import melvotra.util.Filters;
import melvotra.util.Pair;
import melvotra.util.Predicates;
import melvotra.util.UnorderedPair;

public class SocialDistanceTransientWriter implements Serializable, Closeable {
    static final long serialVersionUID = 1L;
    /** Hardcoded collision radius for social distance */
    public static final double SD_COLLISION_RADIUS = 0.1;
    
    private final KB d_kb;
    /**
     * Sets the neighbour search sphere's radius and is also passed as abortDist to
     * getSocialDistance, so path searches are bounded by it.
     */
    private final double d_detectionRadius;
    
    private final SerializedOutputStream d_strmOut;
    /**
     * Not serialized, so it is null until open is called, and open must be called again after
     * deserialization before anything is written.
     */
    private transient PrintStream d_out;
    
    /**
     * Column order of the file: each row in writeFrame appends its 13 values in this same order,
     * so adding or reordering a constant needs a matching change there.
     */
    public static enum Header implements Supplier<WriterIntl.ColHeader> {
        TIME(WriterIntl.intl("Time (s)")),
        OCC_ID(WriterIntl.intl("ID")),
        OCC_NAME(WriterIntl.intl("Name")),
        OCC_GROUP_ID(WriterIntl.intl("Group ID")),
        CLOSEST_ID(WriterIntl.intl("Closest Occupant ID")),
        CLOSEST_NAME(WriterIntl.intl("Closest Occupant Name")),
        CLOSEST_DIST(WriterIntl.intl("Closest Occupant Distance (m)")),
        WITHIN_1M(WriterIntl.intl("Occupants Within 1m (count)")),
        WITHIN_1M_ID(WriterIntl.intl("Occupants Within 1m IDs")),
        WITHIN_2M(WriterIntl.intl("Occupants Within 2m (count)")),
        WITHIN_2M_ID(WriterIntl.intl("Occupants Within 2m IDs")),
        WITHIN_3M(WriterIntl.intl("Occupants Within 3m (count)")),
        WITHIN_3M_ID(WriterIntl.intl("Occupants Within 3m IDs")),
        ;
        
        public final WriterIntl.ColHeader val;
        Header(WriterIntl.ColHeader val) {
            this.val = val;
        }
        
        /**
         * Returns the untranslated file string, which writeHeader picks up through string
         * concatenation.
         */
        public String toString() {
            return val.toString();
        }
        
        public WriterIntl.ColHeader get() {
            return val;
        }
    }
    
    public SocialDistanceTransientWriter(KB kb, double detectionRadius) {
        d_kb = kb;
        d_detectionRadius = detectionRadius;
        // Only the target is fixed here; the text stream itself is created in open.
        d_strmOut = new SerializedOutputStream(kb.getParams().out_sd_transient);
    }
    
    /**
     * Without this call, d_out stays null and writeHeader or writeFrame would fail on it.
     */
    public void open(Param params) throws FileNotFoundException {
        d_out = Output.openTxtStream(d_strmOut);
    }
    
    @Override
    public void close() throws IOException {
        // Lets close run even when open never did.
        if (d_out != null) {
            Output.close(d_out);
        }
    }
    
    /**
     * Writes the line of quoted, comma-separated column headers.
     */
    public void writeHeader() {
        // For example, this yields "Time (s)", "ID", "Name" and the rest, each in double quotes
        // and separated by a comma and a space.
        String quotedJoined = Arrays.stream(Header.values()).map(h -> "\"" + h.get() + "\"").collect(Collectors.joining(", "));
        d_out.println(quotedJoined);
        
        d_out.flush();
    }
    
    /**
     * Counts the agents whose straight-line distance from root is at most maxDistance and joins
     * their getId values with single spaces. For example, neighbours with IDs 4, 7 and 9 at 0.5,
     * 1.0 and 1.5 m give (2, "4 7") for a maxDistance of 1.
     */
    private Pair<Integer, String> filterToDist(final OccAgent root, List<OccAgent> agents, double maxDistance) {
        StringBuilder sb = new StringBuilder();
        Point3d rootPos = root.getPos();
        
        int n=0;
        for (OccAgent nearAgent : agents) {
            double distance = rootPos.distance(nearAgent.getPos());
            if (distance <= maxDistance) {
                // The pre-increment puts a separator before every ID except the first.
                if (++n > 1) {
                    sb.append(" ");
                }
                sb.append(nearAgent.getId());
            }
        }
        
        return new Pair<Integer,String>(n, sb.toString());
    }
    
    /**
     * A-Star based geodesic distance.
     */
    public static double getSocialDistance(final Mesh m, final OccAgent a, final OccAgent b, final double abortDist) {
        // If nothing obstructs the straight line between the occupants, use its length.
        boolean blocked = m.isPathObstructed(a.getLoc(), b.getLoc(), SD_COLLISION_RADIUS, EdgeFilters.acceptAll());
        // With a clear line, the Euclidean distance between the two positions is used and no path
        // search runs.
        if (!blocked) {
            return a.getPos().distance(b.getPos());
        }
        
        PathGen.IPathGoal pathGoal = new PathGen.PointGoal(b.getLoc());
        // Searches from a's triangle and point toward b's location with SD_COLLISION_RADIUS
        // clearance, limited by abortDist.
        PathGen.IAStarResult searchResult = PathGen.getPathAStarDetailed(m, a.getLoc().tri, null, null, a.getLoc().p, pathGoal,
                SD_COLLISION_RADIUS, abortDist, Predicates.alwaysTrue());
        
        // Any result other than AStarSuccess leaves infinity, which writeFrame filters out when
        // choosing the nearest occupant.
        double distance = Double.POSITIVE_INFINITY; // Assume no path by default
        if (searchResult instanceof PathGen.AStarSuccess) {
            // Rebuilds the point sequence of the found path and sums its length.
            Pair<List<TriPoint>, List<TriEdge>> path = PathGen.getPath(m, a.getLoc().tri, a.getLoc().p, pathGoal, SD_COLLISION_RADIUS, (PathGen.AStarSuccess)searchResult);
            distance = PathGen.getPathLength(path.v1);
        }
        
        return distance;
    }
    
    /**
     * Outputs a row for each active occupant in the current frame.
     */
    public void writeFrame(final double t) {
        // Needed because max() below would be empty on no agents and get() would throw.
        if (d_kb.getActiveAgents().isEmpty()) {
            return;
        }
        final Mesh m = d_kb.getMesh();
        
        Optional<OccAgent> maxIdAgent = d_kb.getActiveAgents().stream().max(Comparator.comparingInt(a -> a.getId()));
        // Sized to the highest ID plus one and filled with null so each agent can set its own
        // index from parallel threads. For example, active IDs 0, 3 and 5 give 6 slots, with slots
        // 1, 2 and 4 staying null.
        List<List<OccAgent>> nearOccsData = new ArrayList<List<OccAgent>>(Collections.nCopies(maxIdAgent.get().getId()+1, null));
        List<Optional<OccAgent>> nearestOccData = new ArrayList<Optional<OccAgent>>(Collections.nCopies(maxIdAgent.get().getId()+1, null));
        
        // Social distances for each pair of occupants, max out at detectionRadius.
        //
        // Order of keys is UnorderedPair - (ID1, ID2) == (ID2, ID1), so order doesn't matter.
        ConcurrentMap<UnorderedPair<OccAgent, OccAgent>, Double> distMap = new ConcurrentHashMap<>(d_kb.getActiveAgents().size(), 0.75f, Runtime.getRuntime().availableProcessors());
        
        // Find the nearby occupants of each agent and the nearest reachable one, in parallel.
        d_kb.getActiveAgents().parallelStream().forEach(rootAgent -> {
            // The sphere is centred on the agent with the detection radius, and the agent itself
            // is excluded from the results.
            List<OccAgent> nearOccs = d_kb.findOccs((ITest) new BoundingSphere(rootAgent.getPos(), d_detectionRadius),
                    OccLocator.exclude(rootAgent, Filters.acceptAll()), true);
            nearOccsData.set(rootAgent.getId(), nearOccs);
            
            for (OccAgent nearOcc : nearOccs) {
                // computeIfAbsent lets whichever agent of a pair gets there first run the path
                // search, and the other agent reuses that value.
                distMap.computeIfAbsent(new UnorderedPair<OccAgent, OccAgent>(rootAgent, nearOcc),
                        k -> getSocialDistance(m, rootAgent, nearOcc, d_detectionRadius));
            }
            
            // Picks the neighbour with the smallest social distance among reachable ones; it is
            // empty when every neighbour is unreachable or there are none.
            Optional<OccAgent> nearestOcc = nearOccs.stream()
                    .filter(nearOcc -> Double.isFinite(distMap.get(new UnorderedPair<OccAgent, OccAgent>(rootAgent, nearOcc))))
                    .min(Comparator.comparingDouble(
                            nearOcc -> distMap.get(new UnorderedPair<OccAgent, OccAgent>(rootAgent, nearOcc))));
            nearestOccData.set(rootAgent.getId(), nearestOcc);
        });

        List<String> valuesData = new ArrayList<>(Collections.nCopies(maxIdAgent.get().getId()+1, null));
        // Rows are built in parallel into ID-indexed slots; nothing is printed here, so output
        // lines cannot interleave.
        d_kb.getActiveAgents().parallelStream().forEach(rootAgent -> {
            List<String> values = new ArrayList<String>();
            
            String nearestId = "";
            String nearestName = "";
            String nearestDist = "";
            Optional<OccAgent> nearestOcc = nearestOccData.get(rootAgent.getId());
            if (nearestOcc.isPresent()) {
                OccAgent nearest = nearestOcc.get();
                // The nearest-occupant fields stay blank strings when no neighbour is reachable.
                nearestDist = String.format(Locale.ENGLISH, "%8.2f", distMap.get(new UnorderedPair<OccAgent, OccAgent>(rootAgent, nearest)));
                nearestId = "" + nearest.getOcc().id;
                nearestName = nearest.getOcc().name;
            }
            
            String groupId = "";
            // The group column is blank for occupants without a group.
            if (rootAgent.getOcc().occupantGroup != null) {
                OccGroup og = rootAgent.getOcc().occupantGroup;
                groupId = Integer.toString(og.getID());
            }
            
            // Fixed widths keep the columns roughly aligned; for example, t = 12.5 becomes "
            // 12.50".
            values.add(String.format(Locale.ENGLISH, "%9.2f", t));
            values.add(String.format(Locale.ENGLISH, "\"%5s\"", rootAgent.getOcc().id));
            values.add(String.format(Locale.ENGLISH, "\"%8s\"", rootAgent.getOcc().name));
            values.add(String.format(Locale.ENGLISH, "\"%5s\"", groupId));
            values.add(String.format(Locale.ENGLISH, "\"%5s\"", nearestId));
            values.add(String.format(Locale.ENGLISH, "\"%8s\"", nearestName));
            values.add(String.format(Locale.ENGLISH, "\"%8s\"", nearestDist));
            
            List<OccAgent> nearOccs = nearOccsData.get(rootAgent.getId());
            // The 1, 2 and 3 m counts use straight-line distance and only consider neighbours
            // already within the detection radius, not the social distance.
            Pair<Integer, String> m1 = filterToDist(rootAgent, nearOccs, 1);
            values.add(String.format(Locale.ENGLISH, "%8s", m1.v1));
            values.add(String.format(Locale.ENGLISH, "\"%9s\"", m1.v2));
            
            Pair<Integer, String> m2 = filterToDist(rootAgent, nearOccs, 2);
            values.add(String.format(Locale.ENGLISH, "%8s", m2.v1));
            values.add(String.format(Locale.ENGLISH, "\"%9s\"", m2.v2));
            
            Pair<Integer, String> m3 = filterToDist(rootAgent, nearOccs, 3);
            values.add(String.format(Locale.ENGLISH, "%8s", m3.v1));
            values.add(String.format(Locale.ENGLISH, "\"%9s\"", m3.v2));
            
            String rowStr = String.join(", ", values);
            valuesData.set(rootAgent.getId(), rowStr);
        });

        // Now we dump all write rows to output file
        for (OccAgent rootAgent : d_kb.getActiveAgents()) {
            // Rows are written in the iteration order of the active agents, not sorted by ID.
            String rowStr = valuesData.get(rootAgent.getId());
            d_out.println(rowStr);
        }
        // Flushing after each frame makes every completed frame reach the stream.
        d_out.flush();
    }
}

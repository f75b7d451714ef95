/*
 * Writes per-agent time-history rows as CSV, for occupants whose outputTimeHistory is positive.
 * writeHeader emits two header rows, names then units, and writeFrame emits one data row per agent
 * per call. Each row has the fixed columns at the static indices, then one column per tag in the
 * given list, then one per supported environment quantity. Rows line up with the header only if
 * writeFrame gets the same tag list in the same order as writeHeader and the quantities map
 * iterates in the same order; calcPossibleTags gathers such a tag set.
 */
package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.Tag;
import inferno.data2.Tri;
import inferno.data2.ai.ChangeTagGoal;
import inferno.io.CSVWriter;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import javax.vecmath.Point3d;

import melvotra.util.TriConsumer;
import melvotra.util.theUtil;

/**
 * Base implementation of {@link IOccDataWriter}.
 */
public abstract class AOccDataWriter implements IOccDataWriter {

    private static final long serialVersionUID = 1L;

    /**
     * Column indices are handed out in declaration order from this counter, so T is 0 and LOC_TYPE
     * is 10. Static initializers run top to bottom, so s_numCols reads 11 once every index is
     * taken; a new fixed column must be declared before it.
     */
    private static int s_col = 0;
    private static final int T = s_col++; // time
    private static final int ID = s_col++;
    private static final int NAME = s_col++;
    private static final int ACTIVE = s_col++;
    private static final int X = s_col++;
    private static final int Y = s_col++;
    private static final int Z = s_col++;
    private static final int V = s_col++;
    private static final int DIST = s_col++;
    private static final int LOC = s_col++;
    private static final int LOC_TYPE = s_col++;
    private static final int s_numCols;
    static {
        s_numCols = s_col;
    }

    protected static boolean testOutput(OccAgent agent) {
        return agent.getOcc().outputTimeHistory > 0;
    }

    protected static Collection<OccAgent> filterAgents(Collection<OccAgent> agents) {
        return theUtil.filter(agents, AOccDataWriter::testOutput);
    }

    protected static void writeHeader(PrintStream d_out, KB d_kb, List<Tag> d_tags) {
        // Both rows start with one empty string per fixed column so the add calls below can fill
        // those slots; tag and quantity columns are appended after them.
        List<String> h1 = initList(s_numCols, ""); // headers
        List<String> h2 = initList(s_numCols, "");

        TriConsumer<Integer, String, String> add = (col, name, unit) -> {
            h1.set(col, name);
            h2.set(col, unit);
        };
        add.accept(T, "t", "s");
        add.accept(ID, "id", "");
        add.accept(NAME, "name", "");
        add.accept(ACTIVE, "active", "");
        add.accept(X, "x", "m");
        add.accept(Y, "y", "m");
        add.accept(Z, "z", "m");
        add.accept(V, "v", "m/s");
        add.accept(DIST, "distance", "m");
        add.accept(LOC, "location", "");
        add.accept(LOC_TYPE, "terrain type", "");
        for (Tag tag : d_tags) {
            h1.add(tag.name);
            h2.add("");
        }
        // occenv quantities
        OccEnvData occEnv = d_kb.getOccEnvData();
        Map<String, OccEnvData.QInfo> quantities = occEnv.getSupportedQuantities();
        for (OccEnvData.QInfo qi : quantities.values()) {
            h1.add(qi.fdsName);
            h2.add(qi.unit);
        }
        // quote headers
        UnaryOperator<String> quoter = CSVWriter::escape;
        h1.replaceAll(quoter);
        h2.replaceAll(quoter);

        String h1Str = String.join(",", h1);
        String h2Str = String.join(",", h2);
        d_out.println(h1Str);
        d_out.println(h2Str);
        d_out.flush();
    }

    protected static <T> List<T> initList(int size, T initVal) {
        List<T> items = new ArrayList<>(size);
        for (int i = 0; i < size; ++i) {
            items.add(initVal);
        }
        return items;
    }

    /**
     * Collects the knowledge base's room tags plus every tag that a TAG-operator ChangeTagGoal in
     * any agent's behavior could apply. The caller's set drops duplicates, so a tag shared by
     * several agents appears once.
     */
    protected static void calcPossibleTags(KB kb, Collection<OccAgent> occs, Set<Tag> tags) {
        tags.addAll(kb.getRoomTags());
        // tags each agent's behavior may apply
        for (OccAgent oa : occs) {
            getPossibleTags(oa.getOcc().behavior, tags);
        }
    }

    protected static void getPossibleTags(BehaviorSim behavior, Set<Tag> tags) {
        for (ChangeTagGoal goal : behavior.deepFlatten(ChangeTagGoal.class)) {
            if (goal.operator == ChangeTagGoal.Op.TAG) {
                tags.addAll(goal.tags);
            }
        }
    }

    protected static void writeFrame(PrintStream d_out, KB d_kb, double t, OccAgent d_oa, List<Tag> d_tags) {
        String name = d_oa.getOcc().name;
        ANode node = d_oa.getOcc().curNode;
        String location = node == null ? "" : node.name;
        // An occupant with no current node is written with an empty location name and the
        // open-terrain description.
        String locationType = Tri.Terrain.OPEN.description;
        if (node != null) {
            locationType = node.getTerrain().description;
        }

        // Every fixed slot starts as null and is set below, so none is still null when the row is
        // joined.
        List<String> data = initList(s_numCols, null);
        BiConsumer<Integer, Object> set = (col, val) -> data.set(col, CSVWriter.format(val));
        Consumer<Object> add = val -> data.add(CSVWriter.format(val));

        set.accept(T, t);
        set.accept(ID, d_oa.getId());
        set.accept(NAME, name);
        set.accept(ACTIVE, d_oa.isActive());
        Point3d displayPos = d_oa.getOcc().getDisplayLoc();
        set.accept(X, displayPos.x);
        set.accept(Y, displayPos.y);
        set.accept(Z, displayPos.z);
        set.accept(V, d_oa.getVel().length());
        set.accept(DIST, d_oa.getOcc().totalDistanceMeters);
        set.accept(LOC, location);
        set.accept(LOC_TYPE, locationType);

        // ensure all agent's tags are in our list
        assert getUnexpectedTag(d_kb, d_oa, d_tags) == null
                : "The agent was tagged with an unexpected tag: " + getUnexpectedTag(d_kb, d_oa, d_tags);

        for (Tag tag : d_tags) {
            add.accept(tag.isTagged(d_oa));
        }

        // occenv quantities
        OccEnvData occEnv = d_kb.getOccEnvData();
        Map<String, OccEnvData.QInfo> quantities = occEnv.getSupportedQuantities();
        Map<OccEnvData.QInfo, Double> envValues = occEnv.getValues(d_oa.getOcc());
        for (OccEnvData.QInfo qi : quantities.values()) {
            // Once simulation time reaches the end time of the FDS output data, each environment
            // column gets the formatted null instead of a looked-up value, so the row keeps the
            // header's column count.
            if (t < d_kb.getFdsOutputData().getEndTime()) {
                add.accept(envValues.get(qi));
            } else {
                add.accept(null); // simu time passes fds dur
            }
        }

        String dataStr = String.join(",", data);
        d_out.println(dataStr);
    }

    /**
     * Returns the first knowledge-base tag that is not predefined, is applied to the agent and is
     * absent from d_tags, or null if there is none.
     */
    protected static Tag getUnexpectedTag(KB d_kb, OccAgent d_oa, List<Tag> d_tags) {
        for (Tag tag : d_kb.getTags()) {
            if (!tag.predefined && tag.isTagged(d_oa) && !d_tags.contains(tag)) {
                return tag;
            }
        }
        return null;
    }
}

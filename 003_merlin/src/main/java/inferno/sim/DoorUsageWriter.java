/*
 * Writes a comma-separated door-usage table with one row per simulation frame. The constructor
 * gathers the door nodes and their usage snapshots, each sorted by name, ignoring case. open binds
 * the text stream, writeHeader prints the column names, and each writeFrame call prints one row.
 * The header and the rows walk the same sorted lists under the same once-per-node rule, so the
 * columns line up. The calls must come in order: construct, open, writeHeader, writeFrame
 * repeatedly, then close.
 */
package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.Tri;
import inferno.data2.WingedEdge;
import inferno.io.SerializedOutputStream;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import melvotra.geometry.GeomConstants;
import melvotra.geometry.Util3D;

public class DoorUsageWriter implements Serializable, Closeable {
    static final long serialVersionUID = 1L;
    /**
     * Holds three snapshots (positive side, negative side, total) for each interior door, or one
     * for an exit door.
     */
    private final List<DoorUsageSnapshot> d_sortedSnapshots;
    private final List<ANode> d_sortedNodes;
    private int d_initialOccupants;
    /**
     * Stays NaN until the first frame is written, then holds the time of the latest frame.
     */
    private double d_tPrevFrame;
    private KB d_kb;
    private final SerializedOutputStream d_doorUsageStream;
    /**
     * Transient, so it is null after deserialization until open is called again.
     */
    private transient PrintStream out;

    public static enum Header implements Supplier<WriterIntl.ColHeader>
    {
        TIME(WriterIntl.intl("time(s)")),
        REMAINING_TOTAL(WriterIntl.intl("Remaining (Total)")),
        EXITED_TOTAL(WriterIntl.intl("Exited (Total)")),
        WIDTH(WriterIntl.intl("width(m)")),
        TOTAL_BOUNDARY(WriterIntl.intl("total boundary(m)")),
        Q(WriterIntl.intl("(Q)")),
        XN(WriterIntl.intl("[-X]")),
        XP(WriterIntl.intl("[+X]")),
        YN(WriterIntl.intl("[-Y]")),
        YP(WriterIntl.intl("[+Y]"));
        
        public final WriterIntl.ColHeader val;
        private Header(WriterIntl.ColHeader val) {  this.val = val;  }
        @Override public String toString()  {  return val.toString();  }
        @Override public WriterIntl.ColHeader get()  {  return val;  }
    }// Header

    public DoorUsageWriter(KB kb) {
        d_kb = kb;
        List<ANode> nodes = new ArrayList<ANode>(kb.getDoorNodes());
        Collections.sort(nodes, new Comparator<ANode> () {
            @Override
            public int compare(ANode o1, ANode o2) {
                // The order of this list decides the order of the queue columns in both the header
                // and the rows.
                return o1.name.compareToIgnoreCase(o2.name);
            }});
        d_sortedNodes = nodes;

        ArrayList<DoorUsageSnapshot> snapshots =
                new ArrayList<DoorUsageSnapshot>(kb.getDoorNodes().size() * 2);
        for (ANode node : kb.getDoorNodes())
            getSnapshots(node, snapshots);

        snapshots.trimToSize();

        Collections.sort(snapshots, new Comparator<DoorUsageSnapshot>() {
            @Override
            public int compare(DoorUsageSnapshot o1, DoorUsageSnapshot o2) {
                return o1.name.compareToIgnoreCase(o2.name);
            }});

        d_sortedSnapshots = snapshots;
        d_initialOccupants = kb.getAgents().size();
        d_tPrevFrame = Double.NaN;
        // Only the stream wrapper is created here; open creates the text output.
        d_doorUsageStream = new SerializedOutputStream(kb.getParams().out_door_usage);
    }


    public void open(Param params) throws FileNotFoundException {
        out = Output.openTxtStream(d_doorUsageStream);
    }


    @Override
    public void close() throws IOException {
        // Does nothing if open was never called.
        if (out != null)
            Output.close(out);
    }


    public void writeHeader() {
        Consumer<Object> headers = (header)-> {
            // Each name is quoted and followed by a comma, the last one included, so every row
            // ends in a trailing comma before the newline.
            String headerStr = '"' + header.toString() + '"';
            out.printf(Locale.ENGLISH, "%s,", headerStr);
        };

        headers.accept(Header.TIME);
        headers.accept(Header.REMAINING_TOTAL);
        headers.accept(Header.EXITED_TOTAL);

        // The width and boundary columns follow the first snapshot of each node in sorted order,
        // so each door node gets them once; writeFrame uses the same set rule so its values land
        // under these headers.
        Set<ANode> metaPrinted = new HashSet<ANode>();
        for (DoorUsageSnapshot us : d_sortedSnapshots) {
            String s = us.name;
            headers.accept(s);
            if (!metaPrinted.contains(us.node)) {
                headers.accept(String.format("%s %s", s, Header.WIDTH));
                headers.accept(String.format("%s %s", s, Header.TOTAL_BOUNDARY));
                metaPrinted.add(us.node);
            }
        }

        if (d_kb.hasQueueingDoors()) {
            for (ANode n : d_sortedNodes)
                if (d_kb.isQueueingDoor(n))
                    headers.accept(n.name.concat(" " + Header.Q.val.fileStr));
        }

        out.println();
        out.flush();
    }

    public void writeFrame(double t) {
        // Remaining is every agent ever created minus the exits, e.g. 120 agents with 45 exited
        // gives 75.
        int exitCount = 0;
        for (ANode n : d_sortedNodes) {
            exitCount += n.getExitedVia();
        }

        out.printf(Locale.ENGLISH, "%9.4f, ", t);
        out.printf(Locale.ENGLISH, "%19d, ", d_kb.getAllAgentsEver().size() - exitCount);
        out.printf(Locale.ENGLISH, "%16d, ", exitCount);

        Set<ANode> metaPrinted = new HashSet<ANode>();
        for (DoorUsageSnapshot us : d_sortedSnapshots) {
            String s = us.name;
            int usage = us.updateUsage();
            // The field is padded to the name length plus two, for the quotes around the header,
            // and never narrower than MIN_FLD_LEN; e.g. a seven-character name gives a width of 9.
            int fldLen = Math.max(MIN_FLD_LEN, s.length() + 2);
            out.printf(Locale.ENGLISH, "%" + fldLen + "d, ", usage);

            if (!metaPrinted.contains(us.node)) {
                double fullWidth = 0D;
                // Sums the lengths of all door edges, e.g. edges of 1.2 and 0.8 give 2.0; with a
                // queue effective width of 1.5, the boundary is 0.5.
                for (WingedEdge doorEdge : us.node.getDoorEdges())
                    fullWidth += doorEdge.base.n1.p.distance(doorEdge.base.n2.p);

                double totalBoundary = fullWidth - us.node.doorQueue.getEffWidth();
                fldLen = Math.max(MIN_FLD_LEN, s.length() + 2 + 9);
                out.printf(Locale.ENGLISH, "%" + fldLen + ".3f, ", fullWidth);
                fldLen = Math.max(MIN_FLD_LEN, s.length() + 2 + 18);
                out.printf(Locale.ENGLISH, "%" + fldLen + ".3f, ", totalBoundary);

                metaPrinted.add(us.node);
            }
        }

        if (d_kb.hasQueueingDoors()) {
            for (ANode n : d_sortedNodes) {
                if (d_kb.isQueueingDoor(n)) {
                    String s = n.name.concat(" " + Header.Q.val.fileStr);
                    int fldLen = Math.max(MIN_FLD_LEN, s.length() + 2);
                    out.printf(Locale.ENGLISH, "%" + fldLen + "d, ", n.getNumOccupants());
                }
            }
        }

        out.println();
        out.flush();
        // Records the time of this frame.
        d_tPrevFrame = t;
    }

    private static void getSnapshots(ANode node, List<DoorUsageSnapshot> snapshots) {
        DoorQueue dq = node.doorQueue;
        List<WingedEdge> edges = node.getDoorEdges();
        // A node without a door queue or without door edges gets no snapshot and so no columns.
        if (dq == null || edges.isEmpty())
            return;

        WingedEdge we = edges.get(0);
        // Only the first door edge sets the orientation of the labels.
        if (!we.isExit()) {
            assert dq.getR1() != null && dq.getR2() != null;
            Vector3d edir = Util3D.vector(we.base.n1.p, we.base.n2.p);
            // Crossing +Z with the edge direction turns the edge 90 degrees counterclockwise in
            // plan; an edge along +X gives a normal along +Y, so the labels are +Y and, after
            // negating, -Y.
            Vector3d normal = Util3D.cross(GeomConstants.VEC3D_ZPOS, edir);
            String pLbl = getLabel(normal);
            normal.negate();
            String nLbl = getLabel(normal);

            Tri pTri = we.getDestTri(DoorDir.POSITIVE);
            // When the positive direction leads into t2, the labels are swapped so the positive
            // snapshot carries the other side's label.
            if (pTri == we.t2) {
                // swap +/- if it was flipped the other way
                String temp = pLbl;
                pLbl = nLbl;
                nLbl = temp;
            }

            String pName = String.format("%s %s", node.name, pLbl);
            String nName = String.format("%s %s", node.name, nLbl);
            String tName = node.name;

            snapshots.add(new DoorUsageSnapshot(node, pName, DoorDir.POSITIVE));
            snapshots.add(new DoorUsageSnapshot(node, nName, DoorDir.NEGATIVE));
            // A null direction marks the total snapshot, named by the node name alone.
            snapshots.add(new DoorUsageSnapshot(node, tName, null));
        }
        else {
            // An exit door gets a single snapshot whose direction comes from the exit edge.
            DoorDir dir = we.getExitDir();
            snapshots.add(new DoorUsageSnapshot(node, node.name, dir));
        }
    }


    private static String getLabel(Vector3d dir) {
        Vector2d vec = new Vector2d(dir.x, dir.y);
        // After normalizing, x at or above 0.5 means within 60 degrees of +X; e.g. (0.6, 0.8)
        // gives +X. When x lies between -0.5 and 0.5, y decides between +Y and -Y.
        vec.normalize();
        if (vec.x >= 0.5)
            return Header.XP.val.fileStr;
        else if (vec.x < -0.5)
            return Header.XN.val.fileStr;
        else {
            if (vec.y >= 0.5)
                return Header.YP.val.fileStr;
            else
                return Header.YN.val.fileStr;
        }
    }


    /**
     * Sets the narrowest padded field, so even short names get columns at least six characters
     * wide.
     */
    private static final int MIN_FLD_LEN = 6;
}// class DoorUsageWriter

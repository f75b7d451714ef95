/*
 * Reports how often a door was passed between successive checks, reading the running counts kept
 * by the door node's queue.
 */
package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.DoorDir;

import java.io.Serializable;

public class DoorUsageSnapshot implements Serializable {
    static final long serialVersionUID = 1;

    public final ANode node;
    public final DoorDir dir;
    public final String name;

    private int d_count = 0;

    public DoorUsageSnapshot(ANode node, String name, DoorDir dir) {
        this.node = node;
        this.name = name;
        this.dir = dir;
    }

    public int updateUsage() {
        int newCount;
        // A null direction sums both directions' counts.
        if (dir == null) {
            newCount = node.doorQueue.getUsage(DoorDir.POSITIVE).get() + node.doorQueue.getUsage(DoorDir.NEGATIVE).get();
        } else {
            newCount = node.doorQueue.getUsage(dir).get();
        }

        // Returns only the increase since the previous call: stored 5, now 8, returns 3 and keeps
        // 8; the first call returns the whole count.
        int diff = newCount - d_count;
        d_count = newCount;

        return diff;
    }

    public int get() {
        return d_count;
    }
}

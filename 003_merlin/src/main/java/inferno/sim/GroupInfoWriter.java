/*
 * Writes one comma-separated text row per occupant group in the KB: group ID, member occupant IDs,
 * group name and template name. A group is written the first frame it reports ready, and the
 * d_written set keeps it from being written again. Calls must run in order: construct with the KB,
 * open, writeHeader, then writeFrame each frame, and finally close. The print stream is transient,
 * so open must run again after deserialization.
 */
package inferno.sim;

import inferno.io.SerializedOutputStream;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Writes occupant group info, one row per group once the group is ready.
 * 
 */
public class GroupInfoWriter implements Serializable, Closeable {
    static final long serialVersionUID = 1L;
    private KB d_kb;
    /**
     * Groups already written, so each group gets at most one row.
     */
    private Set<OccGroup> d_written;
    private final SerializedOutputStream d_strmOut;
    /**
     * Not serialized; rebuilt by open over d_strmOut.
     */
    private transient PrintStream d_out;
    
    /**
     * Constant order matches the column order that writeFrame emits.
     */
    public enum Header implements Supplier<WriterIntl.ColHeader> {
        GROUP_ID(WriterIntl.intl("Group ID")),
        OCC_IDS(WriterIntl.intl("Member IDs")),
        GROUP_NAME(WriterIntl.intl("Group Name")),
        GROUP_TYPE(WriterIntl.intl("Template Name"));

        public final WriterIntl.ColHeader val;
        Header(WriterIntl.ColHeader val) { this.val = val; }
        @Override public String toString() { return val.toString(); }
        @Override public WriterIntl.ColHeader get() { return val; }
    }

    public GroupInfoWriter (KB kb)
    {
        d_kb = kb;
        d_written = new HashSet<>();
        d_strmOut = new SerializedOutputStream(kb.getParams().out_group_info);    }
    
    /**
     * Must run before writeHeader or writeFrame, which use d_out without a null check.
     */
    public void open(Param p) throws FileNotFoundException {
         d_out = Output.openTxtStream(d_strmOut);
    }

       
    @Override
    public void close() throws IOException {
        // Closing before open is a no-op.
        if (d_out != null) {
            Output.close(d_out);
        }
    }
    
    /** Print a header row with the titles for each column. */
    public void writeHeader() {
        // Each title is wrapped in double quotes and joined with ", ", giving a row such as "Group
        // ID", "Member IDs", "Group Name", "Template Name".
        String quotedJoined =
                Arrays.stream(Header.values())
                .map(h -> "\"" + h.get() + "\"")
                .collect(Collectors.joining(", "));
        
        d_out.println(quotedJoined);
        d_out.flush();
    }
    
    /** Write info for the current frame. */
    public void writeFrame(double t) {
        for (OccGroup group : d_kb.getOccupantGroups()) {
            if (d_written.contains(group)) 
                continue;
            // A group that is not ready yet is checked again on the next frame.
            if (group.isReady()) {
                d_written.add(group);
                List<String> values = new ArrayList<>();

                String groupId = "" + group.getID();
                String groupName = group.groupName;
                // Stays empty when the group has no type, giving "" in that column.
                String groupType = "";
                if (group.type != null) {
                    groupType = group.type.groupTypeName;
                }

                List<String> groupMemberIdList = group.getMembers().stream()
                        .map(agent -> Integer.toString(agent.getOcc().getId()))
                        .collect(Collectors.toList());
                
                // Members whose occupants have IDs 3 and 7 give "3 7".
                String groupMemberIds = String.join(" ", groupMemberIdList);

                values.add(String.format("%s", groupId));
                values.add(String.format("\"%s\"", groupMemberIds));
                values.add(String.format("\"%s\"", groupName));
                values.add(String.format("\"%s\"", groupType));

                // Example row: 5, "3 7", "Family", "" with only the ID unquoted.
                String rowStr = String.join(", ", values);
                d_out.println(rowStr);
            }
        }

        // Flushes once per frame, even when no row was written.
        d_out.flush();
    }
}

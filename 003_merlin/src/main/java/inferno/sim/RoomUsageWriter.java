/*
 * Writes a CSV table of occupant counts per room over simulation time. The constructor builds a
 * list of usage elements sorted by name from the knowledge base's nodes, leaving out door nodes
 * and elevator rooms. It adds one composite element per elevator, which sums occupants over that
 * elevator's pickup nodes and reports exits through its target node. open must run before
 * writeHeader and writeFrame, which print to the stream it creates. The header's column order
 * matches the sorted list that each writeFrame walks, so columns line up.
 */
package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.ElevatorLevel;
import inferno.data2.IElevator;
import inferno.io.SerializedOutputStream;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import melvotra.util.IdentityHashSet;

/**
 * {@link RoomUsageWriter} is responsible for outputting room usage data to the
 * "Room Usage" output file.
 */
public class RoomUsageWriter implements Serializable, Closeable{

    /**
     * explicit serial version id for backwards compatibility during serialization
     */
    static final long serialVersionUID = 1L;

    /**
     * Minimum printed width of a per-room count column; a longer name widens its column to the
     * name length plus two, e.g. a 10-character name gives width 12.
     */
    private static final int MIN_FLD_LEN = 6;

    /**
     * Fixed leading columns, written before the per-room columns; each constant carries its
     * localized header text.
     */
    public enum Header implements Supplier<WriterIntl.ColHeader>
    {
        TIME          (WriterIntl.intl("time(s)")),
        REMAINING_TOTAL (WriterIntl.intl("Remaining (Total)")),
        EXITED_TOTAL    (WriterIntl.intl("Exited (Total)"))
        ;

        public final WriterIntl.ColHeader val;
        Header(WriterIntl.ColHeader val)
        {
            this.val = val;
        }
        
        @Override
        public String toString()
        {
            return val.toString();
        }

        @Override
        public WriterIntl.ColHeader get()
        {
            return val;
        }
    }
    
    public RoomUsageWriter(KB kb)
    {
        d_kb = kb;
        
        
        //create the sorted list of nodes
        List<IUsageElement> nodes = new ArrayList<>(kb.getNodes().size());
        // The set compares by object identity rather than equals. Door nodes and every elevator
        // room are skipped so elevator occupants appear only once, through the composite element
        // added below.
        Set<ANode> excludeNodes = new IdentityHashSet<>(kb.getDoorNodes());
        excludeNodes.addAll(kb.getElevatorModel().getAllElevatorRooms());
        for(ANode node : kb.getNodes())
        {
            //don't include elevator rooms or door nodes
            if(excludeNodes.contains(node))
                continue;
            nodes.add(new NodeUsage(node));
        }
        
        //add elevators to the node list
        List<IElevator> elevators = kb.getElevatorModel().getElevators();
        for(IElevator elevator : elevators)
        {
            // The target node supplies the exit count, and the pickup node of each level supplies
            // occupancy.
            ANode dischargeNode = elevator.getTargetNode();
            List<ANode> elevatorNodes = new ArrayList<>(elevator.getLevels().size());
            for (ElevatorLevel level : elevator.getLevels())
                elevatorNodes.add(level.pickupNode);
            
            //add a composite node usage node with the discharge node for exit flow and the elevator nodes for occupancy
            CompositeNodeUsage usage = new CompositeNodeUsage(dischargeNode, elevatorNodes);
            nodes.add(usage);
        }
        
        //do the sort
        Collections.sort(nodes, new Comparator<IUsageElement>()
        {
            @Override
            public int compare(IUsageElement o1, IUsageElement o2)
            {
                // Case-insensitive name order fixes the column order shared by the header and
                // every frame; Collections.sort is stable, so equal names keep insertion order.
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });
        d_sortedNodes = nodes;
        
        //record the initial occupant count
        d_initialOccupants = kb.getAgents().size();
        
        
        //output stream 
        d_roomUsageStream = new SerializedOutputStream(kb.getParams().out_room_usage);
    }
    
    private final List<IUsageElement> d_sortedNodes;
    
    private int d_initialOccupants;
    
    private KB d_kb;
    private final SerializedOutputStream d_roomUsageStream;
    /**
     * Transient, so after deserialization the stream is null until open is called again.
     */
    private transient PrintStream d_out;
    
    public void open(Param params) throws FileNotFoundException
    {
        d_out = Output.openTxtStream(d_roomUsageStream);
    }
    
    @Override
    public void close() throws IOException
    {
        // Closing without a prior open does nothing.
        if(d_out != null)
            Output.close(d_out);
    }
    
    
    public void writeHeader()
    {
        Consumer<Object> headers = (Object header) -> {
            // Every header, including the last, is quoted and followed by a comma, so the header
            // row ends with a trailing comma.
            String headerStr = '"'+header.toString()+'"';
            d_out.printf(Locale.ENGLISH, "%s,", headerStr);
        };
        
        headers.accept(Header.TIME);
        headers.accept(Header.REMAINING_TOTAL);
        headers.accept(Header.EXITED_TOTAL);
        
        for(IUsageElement n : d_sortedNodes)
        {
            String name = n.getName();
            headers.accept(name);
        }
        d_out.println();
        d_out.flush();
    }
    
    public void writeFrame(double t)
    {
        int exitCount = 0;
        for(IUsageElement n : d_sortedNodes)
            exitCount += n.getExitedVia();
        
        d_out.printf(Locale.ENGLISH, "%9.2f, ", t);
        // Remaining is everyone who ever existed minus the exits summed over all elements, e.g.
        // 100 agents ever and 30 exits gives 70.
        d_out.printf(Locale.ENGLISH, "%8d, ", d_kb.getAllAgentsEver().size() - exitCount);
        d_out.printf(Locale.ENGLISH, "%8d, ", exitCount);
        
        for(IUsageElement n : d_sortedNodes)
        {
            // Same width rule as the header name, so the count sits under its quoted column name.
            int fldLen = Math.max(MIN_FLD_LEN, n.getName().length()+2);
            d_out.printf(Locale.ENGLISH, "%"+fldLen+"d, ", n.getNumOccupants());
        }
        d_out.println();
        d_out.flush();
    }
    
    
    private static interface IUsageElement
    {
        public String getName();
        
        public int getNumOccupants();
        
        public int getExitedVia();
    }
    
    
    
    private static class NodeUsage implements IUsageElement, Serializable
    {
        /**
         * explicit serial version id for backwards compatibility during serialization
         */
        static final long serialVersionUID = 1L;
        
        public final ANode node;
        
        public NodeUsage(ANode node)
        {
            this.node = node;
        }
        
        @Override
        public String getName()
        {
            return node.name;
        }
        
        @Override
        public int getNumOccupants()
        {
            return node.getNumOccupants();
        }
        
        @Override
        public int getExitedVia()
        {
            return node.getExitedVia();
        }
    }
    
    
    private static class CompositeNodeUsage implements IUsageElement, Serializable
    {
        /**
         * explicit serial version id for backwards compatibility during serialization
         */
        static final long serialVersionUID = 1L;
        
        public ANode primary;
        public List<ANode> nodes;
        
        public CompositeNodeUsage(ANode primary, Collection<ANode> nodes)
        {
            this.primary = primary;
            this.nodes = new ArrayList<>(nodes);
        }
        
        @Override
        public String getName()
        {
            // The composite takes its column name from the first pickup node in level order.
            return nodes.get(0).name;
        }
        
        @Override
        public int getNumOccupants()
        {
            int count = 0;
            for(ANode node : nodes)
                count += node.getNumOccupants();
            return count;
        }
        
        @Override
        public int getExitedVia()
        {
            // Exits are counted only through the discharge node, while occupancy spans all pickup
            // nodes.
            return primary.getExitedVia();
        }
    }
}

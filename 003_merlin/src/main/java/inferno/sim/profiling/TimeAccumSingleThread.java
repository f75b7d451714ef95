/*
 * Builds a call tree of timed sections for one thread. Each begin moves down to the named child of
 * the current node, creating it on first use. Each end must name the current node; it adds the
 * elapsed time and one count to that node, then climbs back to the parent. The same id under
 * different parents is a separate node, so time is kept per path. pushRollback saves a position in
 * the tree, and execRollback later ends every section opened since then. printSummary closes any
 * open sections and prints the tree indented by depth, with each node's time as a percent of its
 * parent. setIgnore turns begin, end, and the rollback calls into no-ops.
 */
package inferno.sim.profiling;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

public class TimeAccumSingleThread implements Serializable
{
    private static final long serialVersionUID = 1L;
    /**
     * Tree node holding nanosecond totals; the root is built by the constructor with no parent and
     * is never begun or ended itself, its time being set only by printSummary.
     */
    private class AccumNode implements Serializable
    {
    	private static final long serialVersionUID = 1L;
    	
        private String d_id;
        private AccumNode d_parent;
        private Map<String, AccumNode> d_children;
        private long d_timeAccumNanos;
        private long d_tStart;
        private long d_count; 
        
        public AccumNode(String id, AccumNode parent)
        {
            this.d_id = id;
            this.d_parent = parent;
            // Shares the empty map until the first child is added, so leaf nodes allocate no map;
            // getChildNode then swaps in a LinkedHashMap, which keeps children in first-begin
            // order for the printout.
            this.d_children = Collections.EMPTY_MAP;
        }
        
        public String getId()
        {
            return this.d_id;
        }
        
        /**
         * Returns the existing child for id or creates and registers one, so repeated begins of
         * the same id under the same parent reuse one node.
         */
        public AccumNode getChildNode(String id)
        {
            if (!d_children.containsKey(id))
            {
                AccumNode child = new AccumNode(id, this);
                if (d_children.isEmpty())
                    d_children = new LinkedHashMap<String, AccumNode>();
                d_children.put(id, child);
            }

            return d_children.get(id);
        }
        
        public Collection<AccumNode> getAllChildNodes()
        {
            return d_children.values();
        }

        public AccumNode getParentNode()
        {
            return this.d_parent;
        }
        
        public void begin()
        {
            // Each begin moves to a child node, so an open node is never started again before its
            // end.
            this.d_tStart = System.nanoTime();
        }
        
        public void end()
        {
            // The count is taken at end, so a section that is still open has not been counted yet.
            this.d_count++;
            this.d_timeAccumNanos += System.nanoTime() - this.d_tStart;
        }
        
        public long getAccumulatedTime()
        {
            return this.d_timeAccumNanos;
        }
        
        public long getCount()
        {
            return this.d_count;
        }
    }
    
    private Thread d_thread;
    private AccumNode d_root;
    private AccumNode d_currentNode;
    /**
     * Stack of positions saved by pushRollback; each execRollback pops the newest one.
     */
    private Deque<AccumNode> d_rollback;
    private boolean d_ignore = false;
    
    public TimeAccumSingleThread()
    {
        d_rollback = new ArrayDeque<AccumNode>();
        
        d_thread = null;
        d_root = new AccumNode("", null);
        d_currentNode = d_root;
    }
    
    public void setIgnore(boolean flag)
    {
        d_ignore = flag;
    }
    
    public void pushRollback()
    {
    	if (d_ignore)
    		return;
    	
        d_rollback.push(d_currentNode);
    }
    
    public void execRollback()
    {
    	if (d_ignore)
    		return;
    	
        // Ends the current node again and again, passing its own id so the check in end holds,
        // until the saved node is current; sections opened after the push are closed, and the
        // saved one stays open.
        AccumNode target = d_rollback.pop();
        while (d_currentNode != target)
        {
            this.end(d_currentNode.getId());
        }
    }

    private void enforceSingleThreadRule()
    {
        if (d_thread == null)
            d_thread = Thread.currentThread();
            
        if (d_thread != Thread.currentThread())
        {
            String msg = String.format("ST Accumulator called by unexpected thread. caller=%s expected=%s", Thread.currentThread().getName(), d_thread.getName());
            throw new IllegalStateException(msg);
        }
    }
    
    public void begin(String id)
    {
    	if (d_ignore)
    		return;
    	
        d_currentNode = d_currentNode.getChildNode(id);
        d_currentNode.begin();
    }
    
    public void end(String id)
    {
    	if (d_ignore)
    		return;
    	
        // Ends must mirror begins: ending "a" while "b" is current throws IllegalArgumentException
        // and leaves the tree unchanged.
        if ((id == null) || !id.equals(d_currentNode.getId() ))
            throw new IllegalArgumentException("id=" + id + " expected: " + d_currentNode.getId());

        d_currentNode.end();
        d_currentNode = d_currentNode.getParentNode();
    }
    
    /**
     * Closes every open section up to the root; unlike begin and end, it does not check the ignore
     * flag.
     */
    public void endAll()
    {
        while (d_currentNode != d_root)
        {
            d_currentNode.end();
            d_currentNode = d_currentNode.getParentNode();
        }
    }
    
    public void printSummary(PrintStream out)
    {
        if (d_currentNode != d_root)
        {
            System.err.println("Profiling incomplete. Invoking endAll().");
            this.endAll();
        }

        // The root's time becomes the sum of its top-level children, so the first level prints as
        // shares of the whole; with one top-level child such as "loop" in main, that child shows
        // 100.0%.
        for (AccumNode node : d_root.getAllChildNodes())
            d_root.d_timeAccumNanos += node.d_timeAccumNanos;
            
        for (AccumNode node : d_root.getAllChildNodes())
        {
            this.printSummaryNode(out, node, 0 /* depth */);
        }

    }
    
    /**
     * Breadth-first search, so the shallowest node with this id wins, and time recorded for the
     * same id under other parents is not added.
     */
    public double getTimeInSeconds(String id)
    {
        Deque<AccumNode> fifo = new ArrayDeque<AccumNode>();
        
        fifo.add(d_root);
        while (!fifo.isEmpty())
        {
            AccumNode current = fifo.removeFirst();
            if (current.getId().equals(id))
                return current.getAccumulatedTime() / 1.0e9;
            
            for (AccumNode node : current.getAllChildNodes())
            {
                fifo.add(node);
            }
        }

        return 0.0;
    }
    
    private void printSummaryNode(PrintStream out, AccumNode node, int depth)
    {
        long accumNanos = node.getAccumulatedTime();
        // A node with no parent is measured against its own time.
        long parentNanos = (node.getParentNode() != null) ? node.getParentNode().getAccumulatedTime() : accumNanos;
        printSummaryLine(out, node.getId(), parentNanos, accumNanos, depth);

        long sumChilds = 0L;
        for (AccumNode child : node.getAllChildNodes())
        {
            this.printSummaryNode(out, child, depth+1);
            sumChilds += child.getAccumulatedTime();
        }
        
        // Adds a "*" line for time spent in the node outside all of its children.
        if (!node.getAllChildNodes().isEmpty() && sumChilds < accumNanos)
        {
            // The line is printed only when this time exceeds 1% of the node: a node of 200 ms
            // with children totalling 197 ms leaves 3 ms, 200 < 300, so "*" shows 1.5%.
            long uncountedNanos = accumNanos - sumChilds;
            
            // Little bit of a hack. Neglect if this line will be very small
            // relative to the parent.
            if (accumNanos < uncountedNanos * 100)
                printSummaryLine(out, "*", accumNanos, uncountedNanos, depth + 1);
        }
    }
    
    private void printSummaryLine(PrintStream out, String id, long parent, long self, int leftPad)
    {
        // Each depth level indents by three spaces, applied to both the name and the percent
        // column.
        leftPad *= 3;
        // A width of zero is not a valid format width, so depth 0 gets an empty pad instead.
        String pad = (0 < leftPad) ? String.format("%1$" + leftPad + "s", " "):"";
        double fractionOfParent = self / (double) parent;
        String paddedName = pad + id;
        String paddedPct = pad + String.format("%.1f%%", fractionOfParent * 100.0);
        out.printf("%-30s %s%n", paddedName, paddedPct);
    }
    
    
    
    /**
     * Demo run: ten iterations of short waits, where "a" holds children "1" and "2" and "b"
     * follows it, then the tree is printed to standard error.
     */
    public static void main(String[] args) throws Throwable
    {
        TimeAccumSingleThread ticks = new TimeAccumSingleThread();
        
        Object bigDave = new Object();
        
        // Object.wait needs the object's monitor held, so the loop runs inside a block
        // synchronized on it; each wait pauses for about the given milliseconds unless woken.
        synchronized(bigDave)
        {
            ticks.begin("loop");
            for (int i=0; i<10; i++)
            {
                ticks.begin("a");
                // sleep
                bigDave.wait(1L);
                
                ticks.begin("1");
                // sleep
                bigDave.wait(1L);
                ticks.end("1");
                
                ticks.begin("2");
                // sleep
                bigDave.wait(1L);
                ticks.end("2");
                
                ticks.end("a");
                
                ticks.begin("b");
                // sleep
                bigDave.wait(3L);
                ticks.end("b");
            }
            ticks.end("loop");
        }
        
        ticks.printSummary(System.err);
    }
}

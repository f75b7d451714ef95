/*
 * Accumulates wall-clock time and call counts under string keys, then prints a table showing each
 * key's time as a share of one reference key. Each key maps to a ThreadAccum that times only its
 * outermost begin/end pair, so nested or recursive entries under the same key add to the count
 * without adding time twice. Every public method synchronizes on the instance, so several threads
 * can share one accumulator when each uses its own key. Serialization keeps running intervals: the
 * open part is folded into the total on write, and the clock restarts on read.
 */
package inferno.sim.profiling;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class TimeAccum implements Serializable
{
    static final long serialVersionUID = 1L;

    /**
     * Per-key state: entrance is the current nesting depth, totalTicks is the nanoseconds summed
     * over completed outermost intervals, and count is the number of begin calls.
     */
    private static class ThreadAccum implements Serializable
    {
        static final long serialVersionUID = 1L;

        /**
         * Transient because System.nanoTime has an arbitrary origin in each JVM; -1 marks that no
         * interval is in progress.
         */
        private transient long beginTicks = -1L;
        private long entrance = 0L;
        private long totalTicks = 0L;
        private long count = 0L;
        
        public void begin()
        {
            // Only the step from depth 0 to 1 starts the clock; for begin, begin, end, end the
            // count becomes 2 but only one interval is timed.
            if (entrance++ == 0L)
            {
                // check pair critera
                assert (beginTicks == -1L);
                this.beginTicks = System.nanoTime();
            }
            
            this.count++;
        }
        
        public void end()
        {
            // Only the return to depth 0 closes the interval and adds it to the total.
            if ((--entrance) == 0L)
            {
                long end = System.nanoTime();
                this.totalTicks += (end - beginTicks);
                this.beginTicks = -1L;
            }
        }
        
        public boolean isRunning()
        {
            return (this.entrance > 0L);
        }
        
        public double getTime()
        {
            // Adds the still-open interval when running, so a caller gets the time so far without
            // ending it.
            long count = this.totalTicks;
            if (this.isRunning())
                count += (System.nanoTime() - beginTicks);
            return 1.0e-9 * count;
        }
        
        private void writeObject(ObjectOutputStream out) throws IOException
        {
            // Folds the open interval into the total and moves the start to now, so the written
            // total is current and the same span is not counted twice if this object keeps
            // running.
            if (this.isRunning())
            {
                long end = System.nanoTime();
                this.totalTicks += (end - this.beginTicks);
                this.beginTicks = end;
            }
            out.defaultWriteObject();
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
        {
            in.defaultReadObject();
            // A start value saved in another JVM is meaningless here, so a running accumulator
            // restarts its clock at load time.
            if (this.isRunning())
                this.beginTicks = System.nanoTime();
            else  
                this.beginTicks = -1L;
        }
    }

    private Map<String, ThreadAccum> d_accums = new Hashtable<>();
    
    /**
     * Creates the key's accumulator on first use.
     */
    public synchronized void begin(String tid)
    {
        ThreadAccum accum = d_accums.get(tid);
        if (accum == null)
        {
            accum = new ThreadAccum();
            d_accums.put(tid, accum);
        }
        accum.begin();
    }
    
    public synchronized void end(String tid)
    {
        ThreadAccum accum = d_accums.get(tid);
        // Ending a key that was never begun is ignored.
        if (accum == null)
            return;

        accum.end();
    }
    
    public synchronized long getCount(String tid)
    {
        ThreadAccum accum = d_accums.get(tid);
        if (accum == null)
            return 0L;
        else
            return accum.count;
    }
    
    public synchronized double getTime(String tid)
    {
        ThreadAccum accum = d_accums.get(tid);
        if (accum == null)
            return 0.0;
        else
            return accum.getTime();
    }
    
    public synchronized void clear(String... tids)
    {
        for (String tid: tids)
        {
            d_accums.remove(tid);
        }
    }
    
    public synchronized void printSummary(PrintStream out, String ref, String... parts)
    {
        // With no parts given, every key except ref is listed.
        if (parts.length == 0)
        {
            List<String> names = new ArrayList<>(Math.max(0, d_accums.size()-1));
            for (String name: d_accums.keySet())
            {
                if (!name.equals(ref))
                    names.add(name);
            }
            parts = names.toArray(new String[names.size()]);
        }
        
        double tAll = getTime(ref);
        long cAll = getCount(ref);
        
        int longestNameLen = 0;
        for (String part: parts)
        {
            int len = part.length();
            if (len > longestNameLen)
                longestNameLen = len;
        }
        
        if (ref.length() > longestNameLen)
            longestNameLen = ref.length();

        // Column one is as wide as the longest of the part names, ref, and the header word.
        longestNameLen = Math.max(longestNameLen, "FUNCTION".length());
        
        String col1Format = "%-" + longestNameLen + "s";
        String dashes = "";
        for (int m=0; m<longestNameLen; m++)
            dashes += '-';
        out.printf(col1Format + "  RUN TIME      PERCENT     COUNT     %n", "FUNCTION");
        out.printf(dashes + "  ------------  ----------  ----------%n");

        // Sorts the parts array in place, longest time first, so an array passed by the caller
        // comes back reordered.
        Arrays.sort(parts, new Comparator<String>()
        {
            public int compare(String o1, String o2)
            {
                double t1 = getTime(o1);
                double t2 = getTime(o2);
                return Double.compare(t2, t1);
            }
            
        });

        for (String part: parts)
        {
            double tPart = getTime(part);
            long cPart = getCount(part);
            // The percent is relative to ref: a part with 2.5 s under a ref of 10 s prints 25.00
            // %.
            out.printf(col1Format + "  %10.3f s  (%6.2f %%)  %10d%n", part, tPart, (tPart/tAll) * 100.0, cPart);
        }
        out.printf(dashes + "  ------------  ----------  ----------%n");
        // The final row shows ref itself at 100 %.
        out.printf(col1Format + "  %10.3f s  (%6.2f %%)  %10d%n", ref, tAll, (tAll/tAll) * 100.0, cAll);
    }
}

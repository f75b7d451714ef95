/*
 * Tracks which simulation agents carry a named tag and how long each has carried it. tag and untag
 * keep a nesting count per agent in an Info record keyed by object identity, and an agent is in
 * the tagged set while its count is positive. When an untag brings the count to zero, the span
 * since the last tag is added to the accumulated time, and Info.getTAccum adds the still-open span
 * for agents that remain tagged.
 */
package inferno.data2;

import inferno.sim.OccAgent;
import inferno.util.ModifiableInt;

import java.io.Serializable;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import melvotra.util.IdentityHashSet;

public class Tag implements Serializable
{
    static final long serialVersionUID = 1L;
    
    public final String name, desc;
    public final boolean predefined;

    /**
     * Agents whose count is currently positive, compared by identity.
     */
    private final Set<OccAgent> d_occCounts;

    /**
     * One Info per agent ever tagged or untagged; entries are never removed.
     */
    private final Map<OccAgent, Info> d_stats;

    public Tag(String tagName, String tagDesc, boolean tagPredefined)
    {
        name = tagName;
        desc = tagDesc;
        predefined = tagPredefined;

        d_occCounts = new IdentityHashSet();
        d_stats = new IdentityHashMap<>();
    }//ctor
    
    @Override
    public String toString()
    {
        return String.format("Tag: %s", name);
    }
    
    public synchronized void tag(double t, OccAgent occ)
    {
        Info stats = d_stats.computeIfAbsent(occ, newStats);
        d_occCounts.add(occ);
        // Each call raises the count, so two tags need two untags before the agent leaves the set.
        ++(stats.count);
        // The initial positive infinity marks a never-tagged agent; Math.max against it would keep
        // infinity, so the first tag time is stored directly.
        if (Double.isInfinite(stats.tLastTagged))
            stats.tLastTagged = t;
        else
            stats.tLastTagged = Math.max(t, stats.tLastTagged);
    }

    public synchronized void untag(double t, OccAgent occ)
    {
        Info stats = d_stats.computeIfAbsent(occ, newStats);
        --(stats.count);
        // The <= 0 test also covers counts driven below zero by an untag with no matching tag.
        if (stats.count <= 0)
            d_occCounts.remove(occ);
        stats.tLastUntagged = Math.max(t, stats.tLastUntagged);
        // Time accumulates only when the untag comes after the last tag and the agent leaves the
        // tagged set.
        if (stats.count == 0 && stats.tLastTagged < stats.tLastUntagged)
        {
            // Example: tagged at 2.0 and untagged at 5.0 adds 3.0.
            stats.tAccum += ( stats.tLastUntagged - stats.tLastTagged );
        }
    }

    public boolean isTagged(OccAgent occ)
    {
        return d_occCounts.contains(occ);
    }

    public int getTaggedCount()
    {
        return d_occCounts.size();
    }

    public Set<OccAgent> getTaggedAgents()
    {
        // Returns the internal set itself, so it reflects later tag and untag calls.
        return d_occCounts;
    }//fun

    public Info getInfo(OccAgent occ)
    {
        // Unknown agents get one shared empty Info: infinite tLastTagged and zero accumulated
        // time.
        return d_stats.getOrDefault(occ, s_emptyStats);
    }//fun

    public boolean getAnyWereEverTagged()
    {
        // A finite tLastTagged means tag was called at least once; agents only ever untagged keep
        // infinity and do not count.
        return d_stats.values().stream().anyMatch(s -> Double.isFinite(s.tLastTagged));
    }

    public boolean getAnyWereEverUntagged()
    {
        // Relies on the initial value 0, so only untags at positive times change it.
        return d_stats.values().stream().anyMatch(s -> (s.tLastUntagged != 0));
    }

    private final static Function<OccAgent, ModifiableInt> newMInt = (a -> new ModifiableInt());
    private final static Function<OccAgent, Info> newStats = (a -> new Info());
    
    private final static ModifiableInt s_mint0 = new ModifiableInt(0);
    private final static Info s_emptyStats = new Info();

    public static class Info implements Serializable
    {
        static final long serialVersionUID = 1L;
        
        public double tLastTagged = Double.POSITIVE_INFINITY;
        public double tLastUntagged = 0;
        
        private double tAccum = 0;
        /**
         * Written only by Tag.tag and Tag.untag.
         */
        private int count = 0;

        public double getTAccum(double currTime)
        {
            double t = tAccum;
            if (count > 0)
            {
                assert(!Double.isInfinite(tLastTagged));
                assert((tLastTagged == 0) || (tLastTagged > tLastUntagged));
                // Adds the open span: tAccum 3.0, last tagged at 6.0, currTime 7.0 gives 4.0.
                t += currTime - tLastTagged;
            }
            return t;
        }//fun
    }
}//class

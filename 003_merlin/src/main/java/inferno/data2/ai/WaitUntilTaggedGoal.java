/*
 * Holds an idle goal that finishes when the selected occupant sources are done and the selected
 * agents carry matching tags. The cached time and result live on the goal object, so every
 * Instance of one goal reads and writes the same two fields. preMove recomputes the result at most
 * once per sim time, and isReached only returns the cached flag, so preMove must run in a step
 * before isReached sees fresh data. Equality and hashing use only the three filters and ignore the
 * cached fields.
 */
package inferno.data2.ai;

import inferno.data2.Tag;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccSource;
import inferno.util.IdSet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import melvotra.util.Predicates;
import melvotra.util.theUtil;

/** 
 * An idle goal to wait until tagged entities have finished their objective
 *
 */
public class WaitUntilTaggedGoal implements IIdleGoal, Serializable {
    static final long serialVersionUID = 1L;

    // Filters OccSources for the ones the waitUntilGoal should wait finishing for completion
    public final Predicate<OccSource> occSourceFilter;
    // Filters OccAgents for the ones the waitUntilGoal should wait finishing for completion
    public final Predicate<OccAgent> occFilter;
    // If occFilter doesn't discriminate, then the specified tags have to be tagged with the filtered occagents
    public final Predicate<Tag> tagFilter;
    /**
     * Starting at negative infinity makes the first preMove always compute, because no real sim
     * time equals it.
     */
    private double d_calcTime = Double.NEGATIVE_INFINITY;
    private boolean d_finished = false;
    
    @SuppressWarnings("javadoc")
    public WaitUntilTaggedGoal(Predicate<OccSource> occSourceFilter, Predicate<OccAgent> occFilter, Predicate<Tag> stateFilter) {
        this.occSourceFilter = occSourceFilter;
        this.occFilter = occFilter;
        this.tagFilter = stateFilter;
    }
    
    @Override
    public boolean equals(Object obj) {
        return obj == this || (obj instanceof WaitUntilTaggedGoal && 
                ((WaitUntilTaggedGoal)obj).occSourceFilter.equals(occSourceFilter) &&
                ((WaitUntilTaggedGoal)obj).occFilter.equals(occFilter) &&
                ((WaitUntilTaggedGoal)obj).tagFilter.equals(tagFilter));
    }
    
    @Override
    public int hashCode() {
        // Because + binds tighter than ^, the constant is XORed with the sum of the three filter
        // hashes.
        return 0x05483fe5 ^ (occSourceFilter.hashCode()) + (occFilter.hashCode()) + tagFilter.hashCode();
    }
    
    @Override
    public boolean isImmediate() {
        return false;
    }


    @Override
    public IIdleGoalInstance begin(KB kb, OccAgent agent) {
        return new Instance(this);
    }
    
    public static class Instance implements IIdleGoalInstance {
        private WaitUntilTaggedGoal waitUntilTaggedGoal;
        
        public Instance(WaitUntilTaggedGoal waitUntilTaggedGoal) {
            this.waitUntilTaggedGoal = waitUntilTaggedGoal;
        }

        @Override
        public WaitUntilTaggedGoal getGoal() {
            return waitUntilTaggedGoal;
        }

        @Override
        public void doorCrossed(OccAgent agent, DoorQueue door) {
        }

        @Override
        public IProgressNote getProgress(KB kb, OccAgent occ) {
            return IProgressNote.NOT_PROGRESSING;
        }
        
        @Override
        public synchronized void preMove(KB kb, OccAgent agent, double dt) {
            // An exact match means another call already computed the result for this sim time, so
            // the scan is skipped.
            if(waitUntilTaggedGoal.d_calcTime == kb.getCurrentSimTime())
                return;
            
            waitUntilTaggedGoal.d_calcTime = kb.getCurrentSimTime();
            waitUntilTaggedGoal.d_finished = calcFinished(kb);
        }

        @Override
        public boolean isReached(KB kb, OccAgent occ) {
            return waitUntilTaggedGoal.d_finished;
        }


        @Override
        public double getEndTime(KB kb) {
            // This is the current sim time on each call, so it moves with the clock rather than
            // fixing a deadline.
            return kb.getCurrentSimTime();
        }
        
        private boolean calcFinished(KB kb) {
            final double simTime = kb.getCurrentSimTime();
            // If the occSource filter never passes on anything, skip the currently scanning occsources that 
            // exist
            if(!Predicates.alwaysFalse(waitUntilTaggedGoal.occSourceFilter)) {
                for(OccSource os : theUtil.filter(kb.getOccSources(), waitUntilTaggedGoal.occSourceFilter)) {
                    if(!os.isFinished(simTime))
                        return false;
                }
            }
            
            // With an always-true occFilter, the filtered agents are every agent ever. Their tags
            // are then collected from the tag side.
            if(Predicates.alwaysTrue(waitUntilTaggedGoal.occFilter)) {
                // Then just scan all the tags for tags that match the filter, and check if agent has been hit
                IdSet<OccAgent> taggedAgents = new IdSet<>();
                for(Tag tag : kb.getTags()) {
                    if(waitUntilTaggedGoal.tagFilter.test(tag))
                        taggedAgents.addAll(tag.getTaggedAgents());
                }
                // Only sizes are compared: with 5 agents ever and a collected set of size 4, the
                // result is false.
                return taggedAgents.size() == kb.getAllAgentsEver().size();
            }
            if(!Predicates.alwaysFalse(waitUntilTaggedGoal.occFilter)) {
                // The matching tags are filtered once before the loop so that each agent's check
                // reuses the same list.
                List<Tag> tags = new ArrayList<>(theUtil.filter(kb.getTags(), waitUntilTaggedGoal.tagFilter));
                    
            for(OccAgent agent : theUtil.filter(kb.getAllAgentsEver(), waitUntilTaggedGoal.occFilter)) {
                // If no tag matches tagFilter, the list is empty, noneMatch is true, and the first
                // filtered agent makes the result false.
                if(tags.stream().noneMatch(t -> t.isTagged(agent)))
                    return false;
                }
            }
            
            // Reached when the source check passes and the occFilter is always false, or every
            // filtered agent is tagged. It is also reached when no agent passes the filter.
            return true;
        }
    }
}

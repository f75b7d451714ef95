package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.OccPriority;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import org.jscience.physics.units.SI;

import melvotra.units.UnitDouble;
import melvotra.util.Pair;
import melvotra.util.stat.IDistributedVal;
import melvotra.util.theUtil;

public class DoorQueue implements Serializable {
    static final long serialVersionUID = 1;

    private Param d_params;
    private IDoorFlowrate d_flowrate;
    private ANode d_n; // this door's node
    private ANode d_r1; // node on side 1 of the door
    private ANode d_r2; // node on side 2 of the door

    // One queue per direction. Each call to updateQueue checks whether enough time
    // has passed, according to the flowrate, to release the agent at the head of
    // the chosen queue through the door; otherwise the release is deferred to a
    // later time step.
    private final NavigableSet<EnqueuedOcc> d_queue1, d_queue2;
    private final Map<OccAgent, EnqueuedOcc> d_allEnqueued;

    private final UsageHistory d_r1Usage, d_r2Usage;

    private int d_autonumCounter;
    private double d_tPrevRelease; // simulation time when most recent agent exited doorqueue
    private DoorDir d_prevDir; // the direction of the most recent release
    private final IDistributedVal<UnitDouble> d_waitTime;
    private Map<Pair<Double, ANode>, Set<OccAgent>> d_waitingAgents;
    private Map<OccAgent, List<OccAgent>> d_waitingAgentFormations;
    private HashMap<OccAgent, DoorDir> d_waitingForRemoval;


    public DoorQueue(Param p, ANode n, ANode r1, ANode r2,
                     IDoorFlowrate flowrate, double effWidth, IDistributedVal<UnitDouble> waitTime) {
        assert flowrate == null || flowrate instanceof IDoorFlowrate.Fixed;
        d_params = p;
        d_flowrate = flowrate;
        d_n = n;
        d_r1 = r1;
        d_r2 = r2;
        d_effWidth = effWidth;
        d_waitTime = waitTime;
        d_autonumCounter = 0;
        d_tPrevRelease = Double.NEGATIVE_INFINITY;
        d_prevDir = null;

        d_queue1 = new TreeSet<>(EnqueuedOccComparer.INSTANCE);
        d_queue2 = new TreeSet<>(EnqueuedOccComparer.INSTANCE);
        d_allEnqueued = new IdentityHashMap<>();

        d_r1Usage = new UsageHistory();
        d_r2Usage = new UsageHistory();

        d_waitingForRemoval = new HashMap<>();
    }

    public QueuePosition getPosition(OccAgent agent) {
        EnqueuedOcc eo = d_allEnqueued.get(agent);
        if (eo == null) return null;
        // The position is the number of entries ordered before this one, so the head of the queue
        // is 0.
        int pos = getQueue(eo.dir).headSet(eo).size();
        return new QueuePosition(eo.dir, pos, eo.t);
    }
    public static final class QueuePosition {
        public final DoorDir dir;
        public final int pos;
        public final double t;

        public QueuePosition(DoorDir dir, int pos, double t) {
            this.dir = dir;
            this.pos = pos;
            this.t = t;
        }
    }

    private double d_effWidth;
    /**
     * @return The effective width of the door
     */
    public double getEffWidth() {
        return d_effWidth;
    }

    public IDoorFlowrate getFlowrate() {
        return d_flowrate;
    }

    private static final IDoorFlowrate s_largeFlowrate = new IDoorFlowrate.Fixed(Double.MAX_VALUE);

    public IDoorFlowrate getFinalFlowrate(KB kb) {
        IDoorFlowrate flowrate = d_flowrate == null ? kb.getDefaultFlowrate() : d_flowrate;
        // An unlimited flowrate into a node with an occupancy limit is replaced by a very large
        // finite one, so agents still queue and the room-capacity check in updateQueue applies.
        if (!flowrate.isFinite(kb) && (d_r1!=null&&d_r1.hasOccLimit() || d_r2!=null&&d_r2.hasOccLimit())) {
            flowrate = s_largeFlowrate;
        }
        return flowrate;
    }

    public double getMaxFlowrate(KB kb, DoorDir dir) {
        return getFinalFlowrate(kb).getMaxFlowrate(kb, this, dir);
    }
    public double getNominalFlowrate(KB kb, DoorDir dir) {
        double maxFlowrate = getMaxFlowrate(kb, dir);
        // 1.32 ppl/s per unit of effective width, capped by the maximum flowrate; for example a
        // width of 0.9 gives 1.188 ppl/s.
        double nominal = d_effWidth * 1.32; //ppl/s
        return Math.min(nominal, maxFlowrate);
    }

    public boolean isQueueable(KB kb, DoorDir dir) {
        // A door with a wait time queues agents even when its flowrate is unlimited.
        return d_waitTime != null || getFinalFlowrate(kb).isFinite(kb);
    }

    public ANode getR1() {
        return d_r1;
    }
    public ANode getR2() {
        return d_r2;
    }

    private double getReleaseDT(KB kb, DoorDir dir, OccAgent agent) {
        double correspondingOccCount = agent.getFormationSize();
        double flowrate = getFinalFlowrate(kb).getMaxFlowrate(kb, this, dir);
        // The interval grows with formation size: a formation of 3 at 1.5 ppl/s needs 3 / 1.5 = 2
        // s. A flowrate of 0 gives 0 here, so the agent is released without delay.
        return flowrate==0?0:correspondingOccCount*1/flowrate;
    }

    public boolean isExitDoor() {
        return d_r1==null || d_r2==null;
    }

    @Override
    public String toString(){
    	StringBuffer sb = new StringBuffer("Door Queue[");
    	sb.append("name="+d_n.name);
    	sb.append(", size="+size());
    	sb.append("]");
    	
        return sb.toString();
    }

    /**
     * @return The unique door node that this queue is for
     */
    public ANode getNode() {
        return d_n;
    }

    public int size() {
        return d_queue1.size()+d_queue2.size();
    }

    /**
     * POSITIVE leads from side 2 to side 1 and NEGATIVE from side 1 to side 2; src and getQueue
     * must keep this same pairing.
     */
    public ANode dest(DoorDir dir) {
        switch (dir) {
            case POSITIVE:
                return d_r1;
            case NEGATIVE:
                return d_r2;
        }
        assert false;
        return null;
    }

    public ANode src(DoorDir dir) {
        switch (dir) {
            case POSITIVE:
                return d_r2;
            case NEGATIVE:
                return d_r1;
        }
        assert false;
        return null;
    }

    public DoorDir getDir(ANode dstNode) {
        // Any node other than side 1, including null, maps to NEGATIVE.
        return dstNode==d_r1?DoorDir.POSITIVE:DoorDir.NEGATIVE;
    }

    private NavigableSet<EnqueuedOcc> getQueue(DoorDir dir) {
        switch (dir) {
            case POSITIVE:
                return d_queue1;
            case NEGATIVE:
                return d_queue2;
        }
        assert false;
        return null;
    }
    public int getNumQueued(DoorDir dir) {
        return getQueue(dir).size();
    }
    public boolean isQueued(OccAgent agent, DoorDir dir) {
        EnqueuedOcc eo = d_allEnqueued.get(agent);
        return eo != null && eo.dir == dir;
    }
    public DoorDir getQueueDir(OccAgent agent) {
        EnqueuedOcc eo = d_allEnqueued.get(agent);
        return eo != null ? eo.dir : null;
    }

    public UsageHistory getUsage(DoorDir direction) {
        switch(direction) {
            case POSITIVE:
                return d_r1Usage;
            case NEGATIVE:
                return d_r2Usage;
        }
        assert false;
        return null;
    }

    public void passThrough(KB kb, double t, OccAgent occ, DoorDir dir, boolean doorCleared) {
        ANode doorNode = d_n;
        doorNode.passThrough(kb, occ, this, t);
        ANode destNode = dest(dir);
        occ.moveToNode(kb, this, destNode, t);

        if (doorCleared) {
            UsageHistory history = getUsage(dir);
            history.increment();
        }
    }

    /**
     * Adds an agent, and with it its formation, to this door queue with the given direction.
     * @param occ The agent to enter the door queue
     * @param t The time the agent enters the queue
     * @param dir The direction the agent wants to pass through the door
     */
    public synchronized Object enter(KB kb, OccAgent occ, double t, DoorDir dir) {
    	
    	// If the agent has a formation leader, the whole formation is marked as waiting
    	IFormationLeaderAgent formationLeader = occ.getOcc().formationLeader;
    	if (formationLeader != null) {
    		formationLeader.getFormation().forEach(a -> a.getOcc().waiting = true);
    	}
    	
        EnqueuedOcc enqueuedOcc = new EnqueuedOcc(occ, t, dir);
        // add returns false if an equal entry is already queued, and then the agent map is left
        // unchanged.
        if (getQueue(dir).add(enqueuedOcc)) {
        	
        	// We ONLY update the queued status of the primary agent
            d_allEnqueued.put(occ, enqueuedOcc);
        }
        
        occ.enterQueue(this, dir, kb.getCurrentSimTime());

        return occ;
    }

    /**
     * Lets the agent enter this door's node again and puts it back into the door queue.
     * @param agent The agent entity to add
     * @param tEntry The time of entry
     * @param dir The direction the agent wants to pass through the door
     */
    public synchronized void reEnter(KB kb, OccAgent agent, double tEntry, DoorDir dir) {
        getNode().enter(kb, agent, this, tEntry);
        enter(kb, agent, tEntry, dir);
    }

    /**
     * Releases agents back to their previous node when the door is closed for them or the exit is forced.
     */
    private void exitToPrev(KB kb, double t, NavigableSet<EnqueuedOcc> queue, boolean isClosedForAll, boolean forceExit) {
        if (queue.isEmpty()) return;

        for (EnqueuedOcc eo : new ArrayList<>(queue)) {
            // When the exit is forced, exit is called with the opposite direction, so dest gives
            // the source node and the agent goes back; usage is not counted because the two
            // directions differ.
            if (forceExit || isClosedForAll || d_n.isClosed(kb, eo.occ)) {
                exit(kb, eo, eo.dir.opposite(), t);
            }
        }
    }

    /**
     * Determines if _occ_ should go through this door before _oppOcc_. Directions alternate after a
     * release; otherwise the queue order decides.
     * @return True iff _occ_ goes first.
     */
    private boolean isNext(EnqueuedOcc occ, EnqueuedOcc oppOcc) {
        assert occ != null || oppOcc != null;
        if (occ == null) return false;
        if (oppOcc == null) return true;

        if (d_prevDir != null) {
            return occ.dir != d_prevDir;
        }

        return EnqueuedOccComparer.INSTANCE.compare(occ, oppOcc) < 0;
    }

    public synchronized void removeFromQueue(OccAgent agent) {
        if (!d_waitingForRemoval.containsKey(agent)) {
            // Only the first request is kept; the direction comes from the agent's current
            // door-queue record, and the removal runs during the next updateQueue.
            d_waitingForRemoval.put(agent, agent.getOcc().doorQueue.v2);
        }
    }

    /**
     * Advances the door queue. If agents are waiting to go through, and dt is enough time to allow
     * passes defined by the flowrate, the agents are released through the door.
     * @param dt The length of the current time step.
     * @return True if both queues are empty or nothing more can be released in this step. False otherwise.
     */
    public boolean updateQueue(KB kb, double dt) {
        releaseWaitingAgents(kb);

        if (d_queue1.isEmpty() && d_queue2.isEmpty()) {
            d_waitingForRemoval.clear();
            return true;
        }
        
        final double t1 = kb.getCurrentSimTime();
        final double t2 = t1 + dt;
                
        // Removals requested since the last step are applied first, so those agents leave before
        // any release is computed in this step.
        for (OccAgent a : d_waitingForRemoval.keySet()) {
            EnqueuedOcc eo = d_allEnqueued.get(a);
            if (eo != null) exit(kb, eo, eo.dir.opposite(), t2);
        }
        d_waitingForRemoval.clear();
        
        exitToPrev(kb, t2, d_queue1, d_n.isPhysicallyClosed(), false);
        exitToPrev(kb, t2, d_queue2, d_n.isPhysicallyClosed(), false);

        // Resetting the previous direction lets the queue order alone decide the first release
        // after the door reopens or empties.
        if (d_n.isPhysicallyClosed() || (d_queue1.isEmpty() && d_queue2.isEmpty())) {
            d_prevDir = null;
            return true;
        }

        EnqueuedOcc eo1 = d_queue1.isEmpty() ? null : d_queue1.first();
        EnqueuedOcc eo2 = d_queue2.isEmpty() ? null : d_queue2.first();
        // Order eo1/eo2 so eo1 is the agent to release now; after a release the other direction
        // gets the next turn, and otherwise the earlier queue entry wins.
        if (!isNext(eo1, eo2)) {
            EnqueuedOcc temp = eo1;
            eo1 = eo2;
            eo2 = temp;
        }

        assert eo1 != null;

        double flowrateDT;
        // When both directions wait, the slower of the two release intervals is used, so
        // alternating directions never beats either flowrate.
        if (eo1 != null && eo2 != null)
            flowrateDT = Math.max(getReleaseDT(kb, eo1.dir, eo1.occ), getReleaseDT(kb, eo2.dir, eo2.occ));
        else flowrateDT = getReleaseDT(kb, eo1.dir, eo1.occ);

        // Formations with a free pass through this door, or already partly in the
        // destination node, pass without time delay
        if (eo1.occ.getOcc().formationLeader != null && (eo1.occ.getOcc().formationLeader.isFreePassDoor(this) || eo1.occ.getOcc().formationLeader.isPartiallyInNodeFormation(dest(eo1.dir)))) {
            flowrateDT = 0;
        }
        
        // The release clock is shared by both directions, so the next release is scheduled from
        // the last release in either direction; starting at negative infinity lets the first agent
        // go at once.
        double tNextRelease = d_tPrevRelease + flowrateDT;
        if (tNextRelease > t2) return true;

        // There is an agent I can release, but is there room for them?
        ANode o1rNext = dest(eo1.dir);
        ANode o1rPrev = src(eo1.dir);
        // Exit doors (a null destination) and doors whose two sides are the same node are never
        // limited by room capacity.
        if (o1rNext != null && o1rNext != o1rPrev && !o1rNext.hasRoomFor(eo1.occ, kb)) {
            if (eo2 == null) {
                // Only one direction is waiting and its destination is full, so the whole queue is
                // sent back to the source side instead of blocking the door.
                exitToPrev(kb, t2, getQueue(eo1.dir), false, true);
                return true;
            } else {
                // With the destination full but agents waiting both ways, a swap is allowed: both
                // go through after two release intervals, so each takes the other's place and room
                // occupancy is unchanged.
                tNextRelease = d_tPrevRelease + 2*flowrateDT;
                if (!(tNextRelease < t2)) return true;

                // There are two agents, so release the opposite direction as
                // well as the current one
                double tExit1 = exit(kb, eo1, eo1.dir, tNextRelease);
                double tExit2 = exit(kb, eo2, eo2.dir, tNextRelease);

                d_tPrevRelease = Math.max(tExit1, tExit2);
            }
        } else {
            double tExit = exit(kb, eo1, eo1.dir, tNextRelease);
            d_tPrevRelease = tExit;
        }

        return d_queue1.isEmpty() && d_queue2.isEmpty();
    }

    private void releaseWaitingAgents(KB kb) {
        if (d_waitingAgents == null) return;

        // Release any agents that have been waiting long enough
        Set<Pair<Double, ANode>> toRemove = null;
        for (Map.Entry<Pair<Double, ANode>, Set<OccAgent>> entry : d_waitingAgents.entrySet()) {

            // A 1e-6 tolerance keeps floating-point error in the scheduled time from holding an
            // agent one extra step.
            if (theUtil.le(entry.getKey().v1, kb.getCurrentSimTime(), 1e-6)) {

                for (OccAgent occ : entry.getValue()) {
                    occ.getOcc().waiting = false;
                    occ.exitQueue(kb, this, entry.getKey().v2, kb.getCurrentSimTime());

                    if (d_waitingAgentFormations != null) {
                        List<OccAgent> formation = d_waitingAgentFormations.remove(occ);
                        if (formation != null) {
                        	formation.forEach(agent -> agent.getOcc().waiting = false);
                        }
                    }
                }

                if (toRemove == null) {
                    toRemove = new HashSet<>();
                }
                toRemove.add(entry.getKey());
            }
        }

        if (toRemove != null) {
            toRemove.forEach(k ->  {
                Set<OccAgent> left = d_waitingAgents.remove(k);
            });
        }
    }

    public IDistributedVal getWaitTime() {
        return d_waitTime;
    }

    private double exit(KB kb, final EnqueuedOcc eo, DoorDir forcedDir, double tNextRelease) {

    	NavigableSet<EnqueuedOcc> queue = getQueue(eo.dir);
    	DoorDir desiredDir = eo.dir;
        OccAgent o = eo.occ;

        final List<OccAgent> updateOccs;
        
        IFormationLeaderAgent formationLeader = o.getOcc().formationLeader;
        if (formationLeader != null) {
        	updateOccs = formationLeader.getFormation();
        } else {
        	updateOccs = Collections.singletonList(o);
        }
        
        // Remove all of the agents from the queue that are about to exit
        for (OccAgent agent : updateOccs) {
        	EnqueuedOcc aeo = d_allEnqueued.remove(agent);
        	
        	// There are no guarantees that every formation agent will be in the queue
        	if (aeo == null) {
        		continue;
        	}
        	
        	queue.remove(aeo);
        }
        
        ANode prevRoom = src(desiredDir);
        ANode destRoom = dest(forcedDir);
        if (destRoom != null) {
            assert prevRoom != null;

            // If the agent has exited this room then I don't need to will exit
            // If the agent will enter the new room then I don't need to will enter
            updateOccs.forEach(agent -> {
                if (agent.getOcc().curNode != prevRoom) prevRoom.willExit(agent);
                if (agent.getOcc().curNode != destRoom) destRoom.willEnter(agent);
            });
        }

        // Usage is counted once per formation member, and the turn only changes when the agent
        // really crosses the door, not when it is sent back.
        if (desiredDir == forcedDir) {
        	updateOccs.forEach(agent -> getUsage(desiredDir).increment());

            d_prevDir = desiredDir;
        }

        // An agent is never released before the time it entered the queue.
        final double tExit = Math.max(eo.t, tNextRelease);
        // With a wait time, the agent stays held until now plus the sampled wait; an agent already
        // in the destination skips the wait.
        if (d_waitTime == null || o.getOcc().curNode == destRoom) {
        	updateOccs.forEach(agent -> agent.getOcc().waiting = false);
            o.exitQueue(kb, this, destRoom, tExit);
        } else {
            if (d_waitingAgents == null) {
                d_waitingAgents = new LinkedHashMap<>();
            }

            // Seeding with the agent's own seed makes its sampled wait the same on every run.
            Random r = new Random(o.getOcc().rseed);
            double wait = d_waitTime.getValue(r).get(SI.SECOND);

            // Agents released to the same destination at the same scheduled time share one entry,
            // in insertion order.
            Set<OccAgent> waiting = d_waitingAgents.computeIfAbsent(new Pair<>(kb.getCurrentSimTime() + wait, destRoom), k -> new LinkedHashSet<>());
            waiting.add(o);

            if (updateOccs.size() > 1) {
                if (d_waitingAgentFormations == null) {
                    d_waitingAgentFormations = new LinkedHashMap<>();
                }

                d_waitingAgentFormations.put(o, updateOccs);
            }
        }

        return tExit;
    }

    /**
     * Agents count as present while queued and also while they serve their wait time after
     * release.
     */
    public boolean contains(OccAgent agent) {
        if (d_allEnqueued.containsKey(agent)) return true;

        if (d_waitingAgents != null) {
            for (Set<OccAgent> occs : d_waitingAgents.values()) {
                if (occs.contains(agent)) return true;
            }
        }
        if (d_waitingAgentFormations != null) {
            for (List<OccAgent> occs : d_waitingAgentFormations.values()) {
                if (occs.contains(agent)) return true;
            }
        }

        return false;
    }
    
    public static class UsageHistory implements Serializable {
        static final long serialVersionUID = 1;

        /** Number of times this door has been travelled through. */
        private int count;

        public synchronized void increment() {
            count++;
        }
        public int get() {
            return count;
        }
    }

    private static class EnqueuedOcc implements Serializable {
        static final long serialVersionUID = 1;

        /** The agent to enter this queue. Note that formations are nested within the leader. */
        public final OccAgent occ;
        public final double t;
        public final DoorDir dir;

        /** The priority of the occ when it was added to the queue. */
        public final double priority;

        public EnqueuedOcc(OccAgent occ, double t, DoorDir dir) {
            this.occ = occ;
            this.t = t;
            this.dir = dir;

            priority = occ.getOcc().priority;
        }

        @Override
        public boolean equals(Object obj) {
            // Agent identity, entry time, direction and priority must all match for two entries to
            // be equal.
            return obj == this || obj instanceof EnqueuedOcc && ((EnqueuedOcc) obj).occ == occ && ((EnqueuedOcc) obj).t == t && ((EnqueuedOcc) obj).dir == dir && ((EnqueuedOcc) obj).priority == priority;
        }
    }

    private static class EnqueuedOccComparer implements Serializable, Comparator<EnqueuedOcc> {
        static final long serialVersionUID = 1;

        public static final EnqueuedOccComparer INSTANCE = new EnqueuedOccComparer();

        @Override
        public int compare(EnqueuedOcc o1, EnqueuedOcc o2) {
            // Order is by entry time, then priority, then agent id. This must never return 0 for
            // distinct agents, or the TreeSet would treat them as duplicates and drop one.
            if (o1 == o2) return 0;
            assert o1.occ != o2.occ;

            if (o1.t != o2.t)
                return Double.compare(o1.t, o2.t);

            int compare = OccPriority.compareStrict(o1.priority, o2.priority);
            if (compare != 0) return compare;

            return o1.occ.getOcc().id - o2.occ.getOcc().id;
        }
    }
}

/*
 * Estimates how long an agent needs to walk a local distance and how long it will wait in a door
 * queue. The abstract base fixes that contract. QueueSizes fills it in from the KB's shared path
 * estimates and picks a steering formula or an SFPE-style formula based on
 * kb.getParams().reactive_steering. In the steering formula, evalFlowrate bounds the door's
 * flowrate using its nominal rate, its actual rate and any counterflow. The agent's place in the
 * queue then selects the upper bound, a remembered rate or a clamped optimistic rate, and the
 * people ahead are divided by that rate. Each steering estimate at an open door records a rate and
 * queue size per door and direction, and updateEstimates later drops records whose queues have
 * emptied.
 */
package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.OccPriority;
import inferno.data2.Occupant;
import inferno.data2.WingedEdge;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.DoorQueueEstimate;
import inferno.sim.path.Estimate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

import melvotra.util.Pair;
import melvotra.util.theUtil;

/*
 * Contains local-only knowledge regarding time estimates.  Do not evaluate
 *    anything from the global estimates, but feel free to cache them. 
 */
public abstract class LocalTimeEstimate implements Serializable
{
    public abstract double getTravelTime(KB kb, OccAgent agent, double localDist);
    /**
     * tCurrQueueChosen is infinite when the agent has not committed to this queue, which is how
     * QueueSizes reads it.
     */
    public abstract double getQueueTime(KB kb, OccAgent agent, WingedEdge localDoor, DoorDir dir, 
        double localDist, double maxTime, double tCurrQueueChosen, double tFlowrateMemory);
    
    /**
     * Forgets only the given direction of one door; updateEstimates calls it once per direction.
     */
    public abstract void clearMemory(WingedEdge localDoor, DoorDir dir);
    public abstract void clearAllMemory();
    
    /**
     * Receives the current local targets so remembered queue data can be checked against live
     * queues.
     */
    public abstract void updateEstimates(KB kb, Collection<? extends ILocalTarget> targets);
    
    /* all time should be estimated in O(log n) time or faster */
    public static class QueueSizes extends LocalTimeEstimate
    {
        private static final long serialVersionUID = 2393774088912982239L;
    
        /*
         * First value is the flowrate, second value is the queue size we saw
         *    earlier
         */
        private Map<Pair<WingedEdge, DoorDir>, Pair<Double, Integer>> d_flowrateMem;
        /**
         * Least simulation time between pruning passes in updateEstimates.
         */
        private static final double CACHE_UPDATE_INTERVAL = 5;
        /**
         * Time of the last pruning pass that actually cleared something. It starts at 0, so the
         * first pass can run once simulation time exceeds 5.
         */
        private double d_flowrateMemLastUpdate;
    
        /* TODO: find ways to semi-persist the flowrate memory */
        public QueueSizes()
        {
            // Keys are built fresh on every call, so lookups rely on Pair equality over door and
            // direction.
            d_flowrateMem = new HashMap<>();
    
            d_flowrateMemLastUpdate = 0;
        }
    
        @Override
        public void clearAllMemory()
        {
            // Replaces the map but leaves d_flowrateMemLastUpdate unchanged, so the pruning
            // interval keeps counting from the last clear.
            d_flowrateMem = new HashMap<>();
        }
    
        @Override
        public void clearMemory(WingedEdge localDoor, DoorDir dir)
        {
            d_flowrateMem.remove(new Pair<>(localDoor, dir));
        }
    
        @Override
        public double getTravelTime(KB kb, OccAgent agent, double localDist)
        {
            // Reactive steering uses the occupant's top speed directly, for example a distance of
            // 10 at speed 1.25 gives 8.
            if (kb.getParams().reactive_steering)
            {
                return localDist / agent.getOcc().maxVel;
            }
            else
            {
                Occupant occ = agent.getOcc();
                ANode thisRoom = occ.curNode;
                // Density is the occupant count over the room area, for example 20 occupants in an
                // area of 40 gives 0.5; getMaxVel picks a speed for it.
                double roomDensity = thisRoom.getCorrespondingNumOccupants() / thisRoom.getArea();
    
                double localVel = OccAgent.getMaxVel(kb, occ, roomDensity, null);
    
                return localDist / localVel;
            }
        }
    
        @Override
        public double getQueueTime(
            KB kb, OccAgent agent, WingedEdge localDoor, DoorDir dir, 
            double localDist, double maxTime, double tCurrQueueChosen, double tFlowrateMemory)
        {
            // A negative position marks an agent that is not queued and is mapped by -x-1, so -3
            // becomes 2 people ahead.
            int waitFor = kb.getPathEstimates().getQueue(localDoor)
                .getQueue(dir).getQueuePosition(agent, localDist);
            if (waitFor < 0)
                waitFor = -waitFor - 1; // not queued
            if (kb.getParams().reactive_steering)
                return getLocalPathTimeSteering(kb, agent, localDoor, dir, localDist, maxTime, waitFor, tCurrQueueChosen, tFlowrateMemory);
            else
                return getLocalPathTimeSFPE(kb, agent, localDoor, dir, localDist, maxTime, waitFor);
        }
    
        public double getLocalPathTimeSteering(
            KB kb, 
            OccAgent agent, 
            WingedEdge localDoor, 
            DoorDir dir, 
            double localDist,
            double maxTime,
            int waitFor,
            double tCurrQueueChosen,
            double tFlowrateMemory)
        {
            double tInQueue = 0;
    
            DoorQueueEstimate dq = kb.getPathEstimates().getQueue(localDoor);
            DoorQueueEstimate.OccQueue queue = dq.getQueue(dir);
            
            // A finite tCurrQueueChosen means the agent has already chosen this queue.
            boolean inQueue = !Double.isInfinite(tCurrQueueChosen);
            int queueBegin = queue.getQueueBegin();
            
            boolean waiting = DoorQueueEstimate.OccQueue.isQueuing(kb, agent, localDoor.data.node);
            // A committed agent that is physically waiting counts as the queue's start itself, so
            // it takes the first branch below.
            if (inQueue && waiting && (queueBegin == -1 || waitFor < queueBegin))
                queueBegin = waitFor;
    
            // Gives the min and max flowrate bounds and whether the agent counts itself among
            // those who must pass.
            FlowrateEval eval = evalFlowrate(kb, localDoor, dir, agent, inQueue, queueBegin, waitFor);
    
            double flowrate = 0;

            /* wall-clock estimate of how long agent will be in queue to leave 
             * area */
            if (queueBegin == -1 || waitFor < queueBegin)
            {
                // evalFlowrate raises maxFlowrate to at least minFlowrate, so this is zero only
                // when the minimum is zero too.
                if (eval.maxFlowrate == 0)
                    tInQueue = Double.POSITIVE_INFINITY;
                else
                {
                    flowrate = eval.maxFlowrate;
                    if (!inQueue)
                    {
                        Pair<Double, Integer> mem = d_flowrateMem.get(new Pair<>(localDoor, dir));
                        // entries recorded for the opposite direction carry no flowrate
                        if (mem != null && mem.v1 != null)
                        {
                            flowrate = mem.v1;
                        }
                        else
                        {
                            flowrate = eval.maxFlowrate;
                        }
                    }
                    // Example: 4 ahead with includeSelf true and flowrate 1.25 gives 5 / 1.25 = 4.
                    int numQueued = waitFor;
                    if (eval.includeSelf)
                        ++numQueued;
                    tInQueue = 
                        flowrate == 0 ? Double.POSITIVE_INFINITY : numQueued / flowrate;
                }
            }
            else
            {
                // The agent is behind the queue start, so the queue's optimistic rate is clamped
                // between the evaluated bounds.
                flowrate = getFlowratePotential(kb, localDoor, queue, agent, eval.minFlowrate, eval.maxFlowrate);
                int numQueued = waitFor;
                if (eval.includeSelf)
                    ++numQueued;
                tInQueue = 
                    flowrate == 0 ? Double.POSITIVE_INFINITY : numQueued / flowrate;
            }
    
            /*
             * TODO: do queue size memory for local planner
             */
            // TODO: add flow cache evaluation in for nonzero queue-waiting
            if (!localDoor.data.node.isClosed(kb, agent))
            {
                // Only open doors are remembered. The opposite direction is stored with a null
                // rate and its current size, which replaces any rate stored for it earlier and is
                // skipped by the uncommitted-agent lookup above.
                d_flowrateMem.put(new Pair<>(localDoor, dir), new Pair<>(flowrate, waitFor));
                DoorQueueEstimate.OccQueue oppositeQueue = dq.getQueue(dir.opposite());
                if (oppositeQueue.size() > 0)
                {
                    d_flowrateMem.put(new Pair<>(localDoor, dir.opposite()), 
                        new Pair<Double, Integer>(null, oppositeQueue.size()));
                }
            }
            
            return tInQueue;
        }
    
        @Override
        public void updateEstimates(KB kb, 
            Collection<? extends ILocalTarget> allTargets)
        {
            // With no memory there is nothing to prune.
            if (d_flowrateMem.isEmpty())
                return;
            
            // Example: with the last clear at 10, time 15 returns here and time 15.1 continues.
            if (kb.getCurrentSimTime() <= d_flowrateMemLastUpdate + CACHE_UPDATE_INTERVAL)
                return;
            
            /* only clear caches if all local targets had a queue for them */
            int nTargetsWithQueues = 0;
            Collection<LocalDoorTarget> doorTargets = theUtil.filter(allTargets, LocalDoorTarget.class);
            BiPredicate<WingedEdge, DoorDir> hasQueue = (WingedEdge edge, DoorDir dir) -> {
                Pair<Double, Integer> mem = d_flowrateMem.get(new Pair<>(edge, dir));
                // A door direction counts as queued when its entry recorded a queue size above
                // zero.
                return mem != null && mem.v2 > 0;
            };
    
            for (LocalDoorTarget doorTarget : doorTargets)
            {
                if (   hasQueue.test(doorTarget.door, DoorDir.POSITIVE)
                    || hasQueue.test(doorTarget.door, DoorDir.NEGATIVE))
                    ++nTargetsWithQueues;
            }

            // The count covers door targets only but is compared with all targets, so any non-door
            // target keeps it short and the pass stops here.
            if (nTargetsWithQueues < allTargets.size())
                return;
            
            /* If the queue associated with the (door, dir) is clear now AND 
             * at some time the cache claims that queue was nonzero, 
             * it should be emptied.
             */
            TriPredicate<DoorQueueEstimate, DoorDir, Pair<Double, Integer>> didQueueClear =  
                (DoorQueueEstimate dqueue, DoorDir dir, Pair<Double, Integer> mem) -> {
                    // True only when memory saw a queue that the live estimate now shows as empty.
                    if (mem == null || mem.v2 <= 0)
                        return false;
                    
                    DoorQueueEstimate.OccQueue queue = dqueue.getQueue(dir);    
                    return queue.size() == 0;
                };
            
            List<Pair<WingedEdge, DoorDir>> toClear = new ArrayList<>();
            Estimate estimates = kb.getPathEstimates();
            for (Map.Entry<Pair<WingedEdge, DoorDir>, Pair<Double, Integer>> entry: d_flowrateMem.entrySet())
            {
                Pair<WingedEdge, DoorDir> key = entry.getKey();
                DoorQueueEstimate dqueue = estimates.getQueue(key.v1);
                // A clear queue in either direction is enough, and each direction's memory is
                // checked against its own live queue.
                if ( didQueueClear.test(dqueue, key.v2, entry.getValue())
                  || didQueueClear.test(
                        dqueue, key.v2.opposite(), d_flowrateMem.get(new Pair<>(key.v1, key.v2.opposite()))))
                {
                    // Keys are collected first because clearMemory removes map entries, which
                    // cannot happen while the entry set is being iterated.
                    toClear.add(key);
                }
            }
            
            for (Pair<WingedEdge, DoorDir> key : toClear)
            {
                clearMemory(key.v1, key.v2);
                // Both directions are dropped because each direction's entry also depends on the
                // other direction's queue.
                clearMemory(key.v1, key.v2.opposite());
            }
            // The interval restarts only after a pass clears something, so passes that find
            // nothing repeat on every call once the interval has elapsed.
            if (!toClear.isEmpty())
                d_flowrateMemLastUpdate = kb.getCurrentSimTime();
        }
    
        private static double getFlowratePotential(
            KB kb,
            WingedEdge door,
            DoorQueueEstimate.OccQueue queue,
            OccAgent agent,
            double minFlowrate,
            double maxFlowrate)
        {
            // Example: optimistic 2.0 with bounds 0.5 and 1.1 gives 1.1; optimistic 0.2 gives 0.5.
            double flowrate = queue.getFlowrate().getOptimistic();
    
            if (flowrate > maxFlowrate)
                flowrate = maxFlowrate;
            else if (flowrate < minFlowrate)
                flowrate = minFlowrate;
            // Rates under 1% of nominal count as no flow, for example 0.005 against nominal 1.2
            // (cutoff 0.012) becomes 0, which yields an infinite queue time.
            if (flowrate < (0.01 * queue.getFlowrate().getNominal()))
                flowrate = 0;
            return flowrate;
        }
    
        private static FlowrateEval evalFlowrate(
            KB kb, 
            WingedEdge doorEdge, 
            DoorDir dir,
            OccAgent agent,
            boolean inQueue, 
            int queueBegin,
            int waitFor)
        {
            DoorQueueEstimate dqueue = 
                kb.getPathEstimates().getQueue(doorEdge);
            DoorQueueEstimate.OccQueue queue = dqueue.getQueue(dir);
    
            double nominal = queue.getFlowrate().getNominal();
    
            double maxFlowrate = nominal;
    
            double actual = queue.getFlowrate().getActual();
            // A door running above its nominal rate uses the actual rate for both bounds and does
            // not count the agent.
            if (actual > maxFlowrate)
                return new FlowrateEval(actual, actual, false);
    
            double minFlowrateFactor = kb.getParams().min_flowrate_factor;
    
            boolean includeSelf = true;
    
            DoorQueueEstimate.OccQueue oppQueue = dqueue.getQueue(dir.opposite());
            int oppQueueFront = oppQueue.getQueueBegin();
            double oppFlowrate = oppQueue.getFlowrate().getActual();
    
            // The opposing front occupant is near the door and flowing at all, and the agent's
            // priority is not below theirs, so this direction gets no flow above the minimum.
            if (isSignificantCounterflow(kb, agent, oppQueue, oppFlowrate, oppQueueFront, 0.001))
            {
                // opposing queue blocks the door; no flow beyond the minimum
                maxFlowrate = 0;
                minFlowrateFactor = 0.001;
                includeSelf = true;
            }
            else
            {
                // check for counterflow; if so, then use a near-worthless
                // minimum flowrate factor
                maxFlowrate = nominal - oppFlowrate;
                // The second check looks at index 0 of the opposing queue rather than its queue
                // start, and requires a flow of at least the minimum fraction of nominal.
                oppQueueFront = oppQueue.size() > 0 ? 0 : -1;
                if (isSignificantCounterflow(kb, agent, oppQueue, oppFlowrate, oppQueueFront, minFlowrateFactor * nominal))
                {
                    includeSelf = true;
                    minFlowrateFactor = 0.001;
                }
            }
    
            // Example: nominal 1.5, actual 0.5, opposing flow 0.4 and factor 0.2 give max 1.1 and
            // min max(0.5, 0.3) = 0.5.
            double minFlowrate = Math.max(actual, minFlowrateFactor * nominal);
            if (maxFlowrate < minFlowrate)
                maxFlowrate = minFlowrate;
    
            return new FlowrateEval(minFlowrate, maxFlowrate, includeSelf);
        }
    
        private static boolean isSignificantCounterflow(
            KB kb, 
            OccAgent agent,
            DoorQueueEstimate.OccQueue oppQueue, 
            double oppFlowrate,
            int oppQueueFront,
            double minSigFlowrate)
        {
            // Distance within which the opposing queue's front occupant counts as being at the
            // door.
            double CLOSE_DIST = 2.5;
    
            // All four conditions must hold: a front exists, it is within CLOSE_DIST, its flow
            // reaches the threshold and OccPriority.compareLevels of the agent against it is zero
            // or more.
            return (oppQueueFront != -1
                    && oppQueue.get(oppQueueFront).dist <= CLOSE_DIST
                    && oppFlowrate >= minSigFlowrate
                    && OccPriority.compareLevels(agent.getPriority(kb), oppQueue.get(oppQueueFront).occ.getPriority(kb)) >= 0);
        }
    
        // TODO: pick the least common denominator
        public double getLocalPathTimeSFPE(
            KB kb,
            OccAgent agent,
            WingedEdge localDoor,
            DoorDir dir,
            double localDist,
            double maxTime,
            int waitFor )
        {
            double timeInQueue = 0;
            // if the door isn't queued at all, add it up naive *horrible*
    
            // TODO: do something for opp dir... not worrying about for now, 
            //       just wish therein well?
    
            double flowRate =
                localDoor.data.node.doorQueue.getNominalFlowrate(kb, dir);
    
            // Example: 6 ahead at nominal 1.5 gives 4; a zero nominal rate with anyone ahead gives
            // infinity.
            timeInQueue = waitFor / flowRate;
    
            return timeInQueue;
        }
    
        /**
         * Three-argument test used by updateEstimates to check a door queue, a direction and a
         * memory entry together.
         */
        private static interface TriPredicate<K1, K2, K3>
        {
            public boolean test(K1 k1, K2 k2, K3 k3);
        }
    
        /**
         * Flowrate bounds from evalFlowrate, plus whether the agent adds itself to the count of
         * people ahead.
         */
        private static class FlowrateEval
        {
            public final double minFlowrate;
            public final double maxFlowrate;
            public final boolean includeSelf;
    
            public FlowrateEval(double minFlowrate, double maxFlowrate, boolean includeSelf)
            {
                this.minFlowrate = minFlowrate;
                this.maxFlowrate = maxFlowrate;
                this.includeSelf = includeSelf;
            }
        }
    }
}

/*
 * Seek goal that steers an occupant out through exit edges of the mesh, limited to the given nodes
 * (or all goal edges when nodes is null) and then to edges passing edgeFilter. The edge list is
 * built once per goal object by the synchronized getEdges and shared by every instance that begin
 * creates. Each instance plans toward those edges with a LocallyQuickest planner that weighs queue
 * sizes. It counts as reached only after doorCrossed reports a matching exit door, and end then
 * tags the agent EXITED at the current sim time.
 */
package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.data2.Mesh;
import inferno.data2.PredefTag;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.SteerUtil;
import inferno.sim.steering.inverse.ISeekCalc;
import inferno.sim.steering.locallyquickest.GlobalDoorTarget;
import inferno.sim.steering.locallyquickest.LocalTimeEstimate;
import inferno.sim.steering.locallyquickest.LocallyQuickest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import melvotra.util.Predicates;
import melvotra.util.theUtil;

/**
 * Immediately given up upon door crossing
 * 
 */
public class ExitGoal implements ISeekGoal, Serializable
{
    static final long serialVersionUID = 1L;

    /**
     * Null means every goal edge of the mesh; it also means any exit door satisfies doorCrossed.
     */
    public final Collection<ANode> nodes;
    /**
     * Applied after the edges are collected; it takes part in equals and hashCode, so goals with
     * equal nodes but unequal filter objects differ.
     */
    public final Predicate<WingedEdge> edgeFilter;

    /** Unmodifiable list, whose iteration order matches mesh.getGoalEdges() */
    private transient List<WingedEdge> d_edges;

    public ExitGoal(Collection<ANode> nodes)
    {
        this(nodes, Predicates.alwaysTrue());
    }

    public ExitGoal(Collection<ANode> nodes, Predicate<WingedEdge> edgeFilter)
    {
        this.nodes = nodes;
        this.edgeFilter = edgeFilter;
        // Null marks the edge list as not yet built; being transient, it is null again after
        // deserialization and is rebuilt on first use.
        d_edges = null;
    }

    @Override
    public int hashCode()
    {
        return 7819907 + GoalUtil.setHashCode(this.nodes)
                + this.edgeFilter.hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        // Nodes are compared as sets, so order does not matter; since && binds tighter than ||,
        // the casts run only when obj is an ExitGoal.
        return obj==this || obj instanceof ExitGoal
                && GoalUtil.setsEqual(this.nodes, ((ExitGoal)obj).nodes)
                && ((ExitGoal)obj).edgeFilter.equals(this.edgeFilter);
    }

    @Override
    public boolean isImmediate()
    {
        return false;
    }

    @Override
    public ISeekGoalInstance begin(KB kb, OccAgent agent)
    {
        return new ExitGoalInstance(this);
    }

    /** @return (Unmodifiable list) */
    public synchronized List<WingedEdge> getEdges(Mesh m)
    {
        // The list is built from the first Mesh passed in and then returned for any later mesh.
        if (d_edges==null)
        {
            if (nodes==null)
                d_edges = m.getGoalEdges(null);
            else
            {
                // Per-node edge lists are concatenated in the iteration order of nodes.
                d_edges = new ArrayList<>();
                for (ANode n : nodes)
                    d_edges.addAll(m.getGoalEdges(n));
                ((ArrayList<?>)d_edges).trimToSize();
            }

            // Apply filter:
            d_edges = new ArrayList<>(theUtil.filter(d_edges, edgeFilter));

            // Wrapped so that callers sharing the cached list cannot change it.
            d_edges = Collections.unmodifiableList(d_edges);
        }
        return d_edges;
    }

    protected static class ExitGoalInstance implements ISeekGoalInstance, Serializable
    {
        static final long serialVersionUID = 1L;

        private final ExitGoal d_goal;
        /**
         * Written by doorCrossed and read by isReached.
         */
        private boolean d_crossedIntendedExitDoor;

        /** Not serialized */
        private transient IProgressNote d_prevProgress;

        public ExitGoalInstance(ExitGoal goal)
        {
            d_goal = goal;
            d_crossedIntendedExitDoor = false;
        }

        @Override
        public ISeekGoal getGoal()
        {
            return d_goal;
        }

        @Override
        public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent)
        {
            Collection<WingedEdge> edges = d_goal.getEdges(kb.getMesh());

            GlobalDoorTarget target = new GlobalDoorTarget(edges);
            IPathPlanner pathPlanner = new LocallyQuickest(agent,
                    new LocalTimeEstimate.QueueSizes(), target);
            return SteerUtil.newSeekSteer(kb, agent, pathPlanner);
        }

        @Override
        public void end(KB kb, OccAgent agent)
        {
            kb.getPredefTag(PredefTag.EXITED)
                    .tag(kb.getCurrentSimTime(), agent);
        }

        @Override
        public boolean isReached(KB kb, OccAgent agent)
        {
            return d_crossedIntendedExitDoor;
        }

        @Override
        public void doorCrossed(OccAgent agent, DoorQueue crossedDoor)
        {
            // Each crossing overwrites the flag. For example, with nodes {A}, crossing an exit
            // door whose getNode is B sets it false, even if an earlier crossing had set it true.
            this.d_crossedIntendedExitDoor = (crossedDoor!=null
                    && crossedDoor.isExitDoor()
                    && (d_goal.nodes==null
                            || d_goal.nodes.contains(crossedDoor.getNode())));
            // Note: based on getNode rather than the node beyond the exit
        }

        @Override
        public IProgressNote getProgress(KB kb, OccAgent occ)
        {
            // The previous note is passed in so the new note can be compared against it; it starts
            // as null after deserialization.
            d_prevProgress = GoalUtil.getSeekProgress(kb, occ, d_prevProgress);
            return d_prevProgress;
        }

        @Override
        public boolean contains(KB kb, OccAgent occ, TriPoint p)
        {
            // No point lies inside this goal, so the contains checks in GoalUtil.overlap never
            // match it.
            return false;
        }

        @Override
        public TriPoint getSeekPoint(KB kb, OccAgent occ)
        {
            // Uses the first edge, in list order, that has a shortened edge for this occupant's
            // radius; if none qualifies, it returns the occupant's own location.
            for (WingedEdge we : d_goal.getEdges(kb.getMesh()))
            {
                Mesh.SplitEdge se = kb.getMesh()
                        .getShortenedEdges(occ.getGeometryRadius())[we.id];
                if (se!=null)
                    return se.findClosest(occ.getLoc());
            }
            return occ.getLoc();
        }

        @Override
        public ISeekCalc getIdleSeek(KB kb, OccAgent occ)
        {
            assert false;
            return null;
        }

        @Override
        public boolean isUrgent(KB kb, OccAgent occ)
        {
            return false;
        }

        @Override
        public Collection<ANode> getDestinationRooms()
        {
            // Empty, so this goal never shares destination rooms in GoalUtil.overlap.
            return Collections.emptySet();
        }

        @Override
        public boolean shouldFillRoomOnDetach(KB kb, OccAgent agent)
        {
            return false;
        }

        @Override
        public boolean isAlwaysTerminal()
        {
            return true;
        }
    }
}

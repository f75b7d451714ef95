/*
 * Heads the agent toward one fixed anchor point, which the goal gives when the planner is built.
 * Each getPath call builds a new two-waypoint path from the agent's current location to that
 * anchor. update asks for a new path only when forced, and doors are never filtered.
 */
package inferno.sim.steering;

import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.ai.ISeekGoalInstance;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.IPath;
import inferno.sim.path.IPathSeek;
import inferno.sim.path.Path;
import inferno.sim.path.WaypointSeek;

import java.util.function.Predicate;

import melvotra.util.Filters;

/** 
 * A simple path planner that moves the agent to the
 * anchor of the specified ISeekGoalInstance
 */
public class WanderNear implements IPathPlanner, java.io.Serializable {
    static final long serialVersionUID = 1L;

    private final ISeekGoalInstance d_goal;
    /**
     * Taken once in the constructor, so later changes to the goal's seek point are not picked up.
     */
    private final TriPoint anchor;
    
    public WanderNear(KB kb, OccAgent agent, ISeekGoalInstance goal) {
        d_goal = goal;
        anchor = goal.getSeekPoint(kb, agent);
    }
    
    @Override public IStatus getStatus(KB kb, OccAgent agent) {
        return null;
    }
    
    @Override public boolean update(KB kb, OccAgent oa, boolean forceNewPath) {
        // Never asks for a new path by itself, only when the caller forces it.
        return forceNewPath;
    }    

    @Override public IPath getPath(KB kb, OccAgent agent, boolean forceNewPath) {
        TriPoint tp = anchor;
        java.util.ArrayList<IPathSeek> seekPts = new java.util.ArrayList<>(2);   
        // The first waypoint is wherever the agent is when the path is built.
        seekPts.add(new WaypointSeek(agent.getLoc(), Filters.acceptAll()));
        seekPts.add(new WaypointSeek(tp, Filters.acceptAll()));
        return new Path(seekPts);
    }

    @Override public Predicate<WingedEdge> getTransientEdgeFilter(KB kb, OccAgent agent) {
        return Filters.acceptAll();
    }

    @Override
    public void doorCrossed(double t, OccAgent agent, DoorQueue dq) {        
    }    
}

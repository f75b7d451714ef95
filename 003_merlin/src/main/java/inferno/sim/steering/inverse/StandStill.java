package inferno.sim.steering.inverse;

import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;

import java.io.Serializable;
import java.util.function.Predicate;

import javax.vecmath.Vector3d;

import melvotra.geometry.LineSeg3D;
import melvotra.util.Filters;

/**
 * Steering behavior that keeps the agent standing still.
 */
public class StandStill implements ISteeringBehavior, Serializable
{

    private static final long serialVersionUID = 1L;

    /**
     * @see ISteeringBehavior#doorCrossed(double, OccAgent, DoorQueue)
     */
    @Override
    public void doorCrossed(double t, OccAgent agent, DoorQueue door)
    {
        // Nothing.
    }

    /**
     * Generate the seek for the agent and return it.
     *
     * @param kb the knowledge base.
     * @param agent the agent to seek for
     * @return the seek curve
     * @throws LostException if we were unable to generate the seek curve for this agent
     */
    @Override
    public SeekCurve generateSeekCurve(KB kb, OccAgent agent) throws LostException
    {
        // A zero-length segment at the current position, so the seek curve never leads anywhere.
        LineSeg3D curve = new LineSeg3D(agent.getPos(), agent.getPos());
        // All doors are rejected so the seek cannot route through any door.
        return Util.generateSeekCurve(kb, agent, curve, false, EdgeFilters.rejectAllDoors());
    }

    /**
     * @see ISteeringBehavior#getPathFollow(OccAgent)
     */
    @Override
    public PathFollow getPathFollow(OccAgent agent)
    {
        return null;
    }

    /**
     * @see ISteeringBehavior#getTimeLimit(KB, OccAgent)
     */
    @Override
    public double getTimeLimit(KB kb, OccAgent agent)
    {
        return 0.0;
    }

    /**
     * @see ISteeringBehavior#steer(KB, OccAgent, SeekCurve, Predicate)
     */
    @Override
    public Steer steer(KB world, OccAgent agent, SeekCurve seek, Predicate<OccAgent> agentFilter)
    {
        // A zero steering vector with zero speeds and no blocking agents, so the agent does not
        // move.
        return new Steer("meta", new Vector3d(), 0., 0., 0., Filters.acceptAll(), false, new OccAgent[0]);
    }
}

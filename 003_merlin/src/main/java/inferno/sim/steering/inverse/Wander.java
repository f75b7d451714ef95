/*
 * Idle wandering as a seek calculation. The seek curve is a short segment from the agent's
 * position along its facing, built with no edge filtering. Sampling tries the facing and evenly
 * spaced turns around it. Every sample direction is allowed and costs nothing, with the agent's
 * full max velocity. Sensing covers a whole circle.
 */
package inferno.sim.steering.inverse;

import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;

import java.io.Serializable;

import javax.vecmath.Vector3d;

import melvotra.geometry.IParametric3D;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.Util3D;

/**
 * Idle wandering calculation.
 */
public class Wander implements ISeekCalc, Serializable
{

    /**
     * Serial ID.
     */
    static final long serialVersionUID = 1L;

    public Wander()
    {
        // Nothing.
    }

    // ---------------------------------------------------------------------------
    // Overrides
    // ---------------------------------------------------------------------------

    @Override
    public void doorCrossed(double t, OccAgent agent, DoorQueue queue)
    {
        // Nothing.
    }

    @Override
    public SeekCurve generateSeekCurve(KB kb, OccAgent agent) throws LostException
    {
        // The segment ends at the position plus the facing vector, so its length is the length of
        // that vector.
        LineSeg3D seek = new LineSeg3D(agent.getPos(), Util3D.add(agent.getPos(), agent.getDirFacing()));
        // Unlike StandStill, which rejects all doors, any edge is accepted here.
        return Util.generateSeekCurve(kb, agent, seek, false, EdgeFilters.acceptAll());
    }

    @Override
    public PathFollow getPathFollow(OccAgent agent)
    {
        return null;
    }

    @Override
    public BehaviorWeights getWeights(KB kb, OccInfo oi, boolean isSocialDistancing)
    {
        return new BehaviorWeights(oi.oa, oi.oa.getOcc().bodyShape, isSocialDistancing);
    }

    @Override
    public void init(KB kb, OccInfo oi, IParametric3D seekCurve)
    {
        // Nothing.
    }

    @Override
    public IdleSeparation getSeparation(KB kb, OccInfo oi)
    {
        return new IdleSeparation(kb, oi, true);
    }

    @Override
    public double getSensingFOV(KB kb, OccInfo oi)
    {
        // A field of view of 2π radians, so near occs are sensed in every direction.
        return Math.PI * 2.;
    }

    @Override
    public SeekInfo getSeekInfo(KB kb, OccInfo oi, SeekCurve seek)
    {
        return new SeekInfo(seek, null, false);
    }

    @Override
    public Vector3d[] getSeekDirs(KB kb, OccInfo oi, SeekInfo seekInfo, IdleSeparation sep, int options)
    {
        // Besides the leading NaN entry, eight angles in 45-degree steps relative to the facing
        // direction cover the full circle.
        double[] angles = new double[]
        { Double.NaN, 0.,
                Math.toRadians(-45.), Math.toRadians(45.),
                Math.toRadians(-90.), Math.toRadians(90.),
                Math.toRadians(-135.), Math.toRadians(135.),
                Math.toRadians(180.) };

        return InvSteerUtil.generateSampleDirs(kb, oi.oa, oi.oa.getDirFacing(), angles);
    }

    @Override
    public double getTimeLimit(KB kb, OccAgent agent)
    {
        return 0;
    }

    @Override
    public double[] getCost(KB kb, OccInfo oi, Senses sense, SeekInfo seekInfo, Vector3d preferredDir, Vector3d dir)
    {
        // Always [cost, maxVel] with zero cost, the same shape SocialDistance.getCost returns when
        // it has no cost data.
        return new double[]
        { 0., oi.cache.maxVel };
    }

    @Override
    public boolean isDirectionAllowed(KB kb, OccAgent oa, Vector3d baseDir, Vector3d dir)
    {
        // No direction is ever rejected.
        return true;
    }

}

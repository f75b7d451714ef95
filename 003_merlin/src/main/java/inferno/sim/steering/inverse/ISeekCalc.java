package inferno.sim.steering.inverse;

import inferno.geom.SeekCurve;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;

import javax.vecmath.Vector3d;

import melvotra.geometry.IParametric3D;

/**
 * Calculates the seek pattern and scoring weights for an agent.
 */
public interface ISeekCalc {
    // =================================Sampling====================================//
    /**
     * Index for bitfield to recognize whether agent is in a door queue and should stay put
     */
    int SAMPLEOPT_NO360 = 1 << 0;
    /**
     * This is for things like waiting for a door queue position, the agent begins stop stopped
     * and we dont sample a deadlock position of v=go, a=0
     */
    int SAMPLEOPT_KEEPMOVING = 1 << 1;

    /**
     * Ignore social distancing information for purposes such as Sampling
     */
    int SAMPLEOPT_SOCIAL_DISTANCING = 1 << 2;

    //=========================SteeringBehavior basics=========================//
    void doorCrossed(double time, OccAgent agent, DoorQueue door);

    SeekCurve generateSeekCurve(KB kb, OccAgent oa) throws LostException;

    PathFollow getPathFollow(OccAgent oa);

    //=========================Cost functions======================//

    /**
     * Calculate a [0..1] cost with [0..+inf) velocity for a direction
     *
     * @param dir        Direction to be evaluated. dir=null indicates it is infeasible
     * @return [0..1] cost nd [0..+inf) velocity
     */
    double[] getCost(KB kb, OccInfo oi, Senses senseFuncs, SeekInfo seekInfo, Vector3d dir, Vector3d goalOrient);

    //should agent be able to go in this direction
    boolean isDirectionAllowed(KB kb, OccAgent oa, Vector3d dir, Vector3d goalOrient);

    void init(KB kb, OccInfo oi, IParametric3D seekCurve);

    //=========================Seeking location============================//
    BehaviorWeights getWeights(KB kb, OccInfo oi, boolean socialDistancing);

    IdleSeparation getSeparation(KB kb, OccInfo oi);

    double getSensingFOV(KB kb, OccInfo oi);

    //This is the main function that bridges {@link Senses} with actual calculation.
    SeekInfo getSeekInfo(KB kb, OccInfo oi, SeekCurve seekCurve);

    Vector3d[] getSeekDirs(KB kb, OccInfo oi, SeekInfo seekInfo, IdleSeparation separation,
            int samplingOptionsBitField);

    /**
     * @return Time duration around {@code NOW} used to avoid sensing occupan in the future
     */
    double getTimeLimit(KB kb, OccAgent oa);
}

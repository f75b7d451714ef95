package inferno.sim.steering.inverse;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import javax.vecmath.Vector3d;

/**
 * Returns a [0..1] cost for each of the given directions.
 * <p>
 * Each cost should represent probability of agent traversing in that direction if they take a sample
 */
public interface ICostCalc {
    //`dir` can be null meaning an infeasible direction
    double[] getCost(KB kb, OccAgent oa, Senses rayCastFuncs, SeekInfo seekInfo, Vector3d dir);

    double getOccSensingRadius(KB kb, OccAgent oa);

    void init(KB kb, OccInfo oi, SeekInfo seekCurve, Senses raycastFuncs);
}

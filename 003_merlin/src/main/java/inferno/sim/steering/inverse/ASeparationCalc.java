/*
 * Subclasses compute one ideal separation move in calcMove; init stores its direction and
 * distance, and getCost scores a candidate direction against it as a {cost, max speed} pair. init
 * has to run before getCost: until then the move vector is null, so every direction costs 0 at
 * full speed.
 */
package inferno.sim.steering.inverse;

import inferno.geom.WallSlider;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.function.Consumer;

import javax.vecmath.Vector3d;

import melvotra.util.Pair;

public abstract class ASeparationCalc implements Serializable {
	static final long serialVersionUID = 1L;

	private Vector3d d_idealMoveVec;
	private double d_idealMoveDist;

	public boolean isSeparating() { return d_idealMoveVec != null; }

	public Vector3d getMoveVec() { return d_idealMoveVec; }

	public void init(KB kb, WallSlider wallSlider, OccInfo oi, SeekInfo seekInfo, Senses senses) {
		Pair<Vector3d,Double> move = calcMove(kb, wallSlider, oi, seekInfo, senses);
		d_idealMoveVec = move.v1;
		d_idealMoveDist = move.v2;
	}

	protected abstract void getHighCostOccs(Consumer<OccAgent> highCostOccs);

	public double[] getCost(KB kb, OccInfo oi, Senses senses, SeekInfo seekInfo, Vector3d dir,
			Consumer<OccAgent> highCostOccs)
	{
		if (d_idealMoveVec == null) {
			return new double[] { 0.0, oi.cache.maxVel };
		} else if (dir == null) {
			// A null dir means standing still, which costs nothing only when the ideal move
			// distance is zero; otherwise it costs 1 and caps speed at 0.
			if (d_idealMoveDist == 0.0) {
				return new double[] { 0.0, oi.cache.maxVel };
			} else {
				if (highCostOccs != null) { getHighCostOccs(highCostOccs); }
				return new double[] { 1.0, 0.0 };
			}
		} else {
			if (highCostOccs != null) { getHighCostOccs(highCostOccs); }
			// The cost and the speed cap both scale with how well dir lines up with the ideal
			// move; if the clamped dot is 0.8, the cost is 0.2 and the speed cap comes from 80% of
			// the ideal distance.
			double dot = dir.dot(d_idealMoveVec);
			dot = InvSteerUtil.clampCost(dot);
			double cost = 1.0 - dot;
			double moveDist = (dot == 0.0) ? 0.0 : d_idealMoveDist * dot;
			return new double[] { cost, InvSteerUtil.getMaxVelToStop(kb, oi, moveDist) };
		}
	}

	protected abstract Pair<Vector3d,Double> calcMove(KB kb, WallSlider wallSlider, OccInfo oi, SeekInfo seekInfo,
			Senses senses);
}

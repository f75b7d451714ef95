package inferno.sim.steering.inverse;

import inferno.geom.SeekCurve;
import inferno.sim.path.PathChange;

import java.util.function.Predicate;

import javax.vecmath.Vector3d;

import melvotra.geometry.IParametric3D;

/** Class to remember various variables used when seeking, not saved in calling function variables 
 * from computeVelocities().  For abstracting the calling of PathFollow and/orGoalArrival to track
 * changes and recalculate quickly is some cases.
 */
public class SeekInfo {
	public final IParametric3D seekCurve;
	public final Vector3d seekDir;
	public final Predicate<PathChange> transientPathFilter;
	/**
	 * False when the curve comes from a wander rather than a path seek, as in Seek's virtual-room
	 * case.
	 */
	public final boolean seeking;

	public SeekInfo(SeekCurve seek, Vector3d seekDir, boolean seeking) {
		this(seek.curve, seekDir, seek.transientPathFilter, seeking);
	}

	public SeekInfo(IParametric3D seekCurve, Vector3d seekDir, Predicate<PathChange> transientPathFilter, boolean seeking) {
		this.seekCurve=seekCurve;
		this.seekDir=seekDir;
		this.transientPathFilter=transientPathFilter;
		this.seeking=seeking;
	}
}

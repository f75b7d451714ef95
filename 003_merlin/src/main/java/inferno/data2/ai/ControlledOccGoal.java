/*
 * Lets an agent be steered by velocity and turn values set from outside rather than by path
 * planning. The shared INSTANCE begins a ControlledOccGoalInstance, whose steering behavior is a
 * Controls object. Each later call to Controls.set replaces the Steer that every subsequent steer
 * call returns. The goal counts as reached only while the most recent door the agent crossed is an
 * exit door.
 */
package inferno.data2.ai;

import inferno.data2.OccPriority;
import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.PathGen;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Shortest;
import inferno.sim.steering.Steer;
import inferno.sim.steering.inverse.ISeekCalc;
import inferno.sim.steering.inverse.Seek;

import java.io.Serializable;
import java.util.Arrays;
import java.util.function.Predicate;

import javax.vecmath.Vector3d;

import melvotra.geometry.LineSeg3D;
import melvotra.geometry.Util3D;
import melvotra.util.Filters;

public class ControlledOccGoal implements IGoal, Serializable {

	static final long serialVersionUID = 1L;
	public static final ControlledOccGoal INSTANCE = new ControlledOccGoal();

	protected ControlledOccGoal() {
	}

	@Override
	public IGoalInstance begin(KB kb, OccAgent agent) {
		return new ControlledOccGoalInstance();
	}

	@Override
	public boolean isImmediate() {
		return false;
	}

	protected static class ControlledOccGoalInstance implements IGoalInstance, Serializable {

		static final long serialVersionUID = 1L;
		private boolean d_crossedExit = false;

		@Override
		public IGoal getGoal() {
			return INSTANCE;
		}

		@Override
		public ISeekCalc getIdleSeek(KB kb, OccAgent occ) {
			// The idle seek aims at a point goal placed at the agent's current location, so the
			// planner has no other destination to head for.
			PathGen.PointGoal pg = new PathGen.PointGoal(occ.getLoc());
			IPathPlanner planner = new Shortest(Arrays.asList(new PathGen.PointGoal[] {pg}));
			return new Seek(kb, occ, planner, .5);
		}

		@Override
		public void end(KB kb, OccAgent agent) {}

		@Override
		public boolean isReached(KB kb, OccAgent agent) {
			return d_crossedExit;
		}

		@Override
		public boolean isSeeking(KB kb, OccAgent agent) {
			return true;
		}

		@Override
		public void doorCrossed(OccAgent agent, DoorQueue crossedDoor) {
			// Overwritten on every crossing, so crossing a non-exit door after an exit door makes
			// the goal unreached again.
			d_crossedExit = crossedDoor != null && crossedDoor.isExitDoor();
		}

		@Override
		public IProgressNote getProgress(KB kb, OccAgent occ) {
			
			return IProgressNote.PROGRESSING;
		}

		@Override
		public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent occ) {
			// Each call builds a new Controls that starts at zero velocity, so values set on an
			// earlier Controls object are not carried over.
			return new Controls(occ);
		}

	}

	public static class Controls implements ISteeringBehavior, Serializable {
		
		private Steer d_steer;
		
		public Controls(final OccAgent oa) {
			// Starts with zero velocity and the agent's current facing direction; set keeps this
			// priority and collision filter.
			d_steer = new Steer(null, new Vector3d(), oa.getDirFacing(), OccPriority.init(1, 0.0), 1.0, Filters.acceptAll(), false, new OccAgent[0]);
		}
		
		@Override
		public double getTimeLimit(KB kb, OccAgent agent) {
			return Double.POSITIVE_INFINITY;
		}

		@Override
		public void doorCrossed(double t, OccAgent agent, DoorQueue door) {}

		@Override
		public PathFollow getPathFollow(OccAgent agent) {
			return null;
		}

		@Override
		public SeekCurve generateSeekCurve(KB kb, OccAgent agent) throws LostException {
			// The seek curve runs from the agent's position along the occupant's orientation, with
			// exit edges rejected.
			LineSeg3D curve = new LineSeg3D(agent.getPos(), Util3D.add(agent.getPos(), agent.getOcc().orient));
			return Util.generateSeekCurve(kb, agent, curve, true, EdgeFilters.rejectAllExits());
		}

		@Override
		public synchronized Steer steer(KB world, OccAgent agent, SeekCurve seek, Predicate<OccAgent> agentFilter) {
			return d_steer;
		}
		
		public synchronized void set(final Vector3d vel, final double turnVel) {
			// Builds a new Steer rather than changing the old one, and copies priority and
			// collision filter over from it.
			d_steer = new Steer(null, vel, turnVel, d_steer.priority, 1.0, d_steer.collisionFilter, false, new OccAgent[0]);
		}
		
		
	}

}

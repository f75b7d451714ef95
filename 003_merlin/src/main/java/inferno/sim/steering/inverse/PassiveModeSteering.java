/*
 * Steers an agent that is moved passively toward the position of the agents it is attached to
 * through its assisted-evacuation client module. preMove must run first: it records the step
 * length and, on its first call, creates the PathFollow with the nested planner, which the
 * seek-curve, door and path-follow methods then rely on. The planner aims at the attached agents'
 * position, asks for a new path whenever that position leaves the stored goal, and builds
 * exit-free paths by trying smaller clearance radii in turn. generateSeekCurve turns the current
 * seek point into a straight segment, and steer returns a velocity that covers it in one step.
 */
package inferno.sim.steering.inverse;

import inferno.data2.TriEdge;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.geom.WallSlider;
import inferno.sim.AssistedEvacClientAgent;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.IPath;
import inferno.sim.path.IPathSeek;
import inferno.sim.path.Path;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathFilters;
import inferno.sim.path.PathGen;
import inferno.sim.path.WaypointSeek;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;
import inferno.sim.steering.SteerUtil;
import inferno.sim.steering.simple.MoveToGoal;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.LineSeg3D;
import melvotra.geometry.Util3D;
import melvotra.util.Filters;
import melvotra.util.Pair;

public class PassiveModeSteering implements ISteeringBehavior, Serializable {

	static final long serialVersionUID = 1L;
	private static final double PATH_RECALC_TIME = 0.0;
	private MoveToGoal d_moveTo;
	private OccAgent d_client;
	private Vector3d vel;
	private Vector3d orient;
	private final boolean FIX_ORIENT = true;
	private PathFollow d_pathFollow;
	/**
	 * Starts at infinity, so a steer before any preMove divides by infinity and yields zero speed.
	 */
	private double d_dt = Double.POSITIVE_INFINITY;

	public PassiveModeSteering(OccAgent client) {
		d_client = client;
	}

	/**
	 * The step length is refreshed on every call, but the PathFollow is created only once and then
	 * reused.
	 */
	public void preMove(KB kb, OccAgent agent, double deltaSec) {
		d_dt = deltaSec;
		if (d_pathFollow == null) {
			d_pathFollow = new PathFollow(kb, agent, new PassivePathPlanner(d_client, kb));
		}
	}

	@Override
	public double getTimeLimit(KB kb, OccAgent agent) {
		// Uses the client's own steering behavior, evaluated for the client rather than for the
		// agent passed in.
		return d_client.getSteeringBehavior().getTimeLimit(kb, d_client);
	}

	public void setOrient(Vector3d vec) {
		orient = vec;
	}

	public void setVel(Vector3d vel) {
		this.vel = vel;
	}

	@Override
	public void doorCrossed(double time, OccAgent agent, DoorQueue q) {
		d_pathFollow.getPathPlanner().doorCrossed(time, agent, q);
	}

	@Override
	public PathFollow getPathFollow(OccAgent agent) {
		return d_pathFollow;
	}

	@Override
	public SeekCurve generateSeekCurve(KB kb, OccAgent agent) throws LostException {
		d_pathFollow.planPath(kb, agent);
		Point3d curr = agent.getPos();
		TriPoint seek = d_pathFollow.getSeekPt();
		LineSeg3D curve;
		// When the agent already sits on the seek point, a segment to it would have zero length,
		// so the predicted direction supplies a segment instead.
		if (curr.epsilonEquals(seek.p, 1e-6)) {
			Vector3d nextDir = SteerUtil.getPredictDir(kb, agent, d_pathFollow);
			curve = new LineSeg3D(curr, Util3D.add(curr, nextDir));
		} else {
			curve = new LineSeg3D(agent.getPos(), seek.p);
		}
		// Exits are rejected here as in the planner's paths, so the wall slider never routes the
		// agent out through an exit.
		Predicate<PathChange> pathFilter = PathFilters.filterEdges(EdgeFilters.rejectAllExits());
		WallSlider slider = Util.getWallSlider(kb, agent, pathFilter);
		return new SeekCurve(curve, slider, pathFilter, false);
	}

	@Override
	public Steer steer(KB world, OccAgent agent, SeekCurve seek, Predicate<OccAgent> agentFilter) {
		final Vector3d dir = seek.curve.getTangent(0);
		// Normalizes the tangent in place and keeps its former length as the distance to cover.
		final double dist = Util3D.safeNormalize(dir, 0);
		Vector3d orient = d_client.getDirFacing();
		// The speed covers the whole distance in one step: 0.5 m with a 0.25 s step gives 2 m/s,
		// with no cap from a maximum speed.
		final double delta = dist / d_dt;
		final Vector3d vel = Util3D.scale(dir, delta);
		boolean tightRadius = true;
		// Facing follows the client, and the agent filter rejects all agents, with an empty list
		// of other agents.
		return new Steer("meta", vel, orient, agent.getPriority(world), agent.getOcc().squeezeFactor,
				Filters.rejectAll(), tightRadius, new OccAgent[0]);
	}


	private static class PassivePathPlanner implements IPathPlanner, Serializable {
		static final long serialVersionUID = 1L;
		private final OccAgent d_agent;
		private final AssistedEvacClientAgent d_clientAgent;
		private Path d_path;

		public PassivePathPlanner(OccAgent agent, KB kb) {
			d_agent = agent;
			// Expects the client's assisted-evac module to be present and to be an
			// AssistedEvacClientAgent, or the cast fails.
			d_clientAgent = (AssistedEvacClientAgent) agent.getAssistedEvacClientModule().get();
		}

		private TriPoint getCurrentDest(OccAgent agent) {
			final ITpSource tp = d_clientAgent.getAttachedAgentsPos(agent);
			assert tp != null;
			return tp.getTriPoint();
		}

		@Override
		public IStatus getStatus(KB kb, OccAgent agent) {
			return null;
		}

		@Override
		public boolean update(KB kb, OccAgent agent, boolean forceRefresh) {
			// With no path yet, or on a forced refresh, the planner always asks for a new path.
			if (d_path == null || forceRefresh) {
				return true;
			}
			final TriPoint dest = getCurrentDest(agent);
			IPathSeek goal = d_path.getGoal();
			// generatePath builds only WaypointSeek entries, which keeps this cast valid.
			assert goal instanceof WaypointSeek;
			WaypointSeek waypoint = (WaypointSeek) goal;
			// replan when the goal no longer matches the attached agent's position exactly
			return !waypoint.getSeekPt().equals(dest);
		}

		@Override
		public IPath getPath(KB kb, OccAgent agent, boolean forceRefresh) {
			final TriPoint dest = getCurrentDest(agent);
			// Radii are tried from largest to zero: an agent radius of 0.3 and a client radius of
			// 0.25 give 0.3, 0.25, then 0.0.
			List<Double> radiusAttempts = new ArrayList<>();
			radiusAttempts.add(agent.getGeometryRadius());
			if (d_agent.getGeometryRadius() < agent.getGeometryRadius()) {
				radiusAttempts.add(d_agent.getGeometryRadius());
			}
			radiusAttempts.add(0.0);
			// Cleared first so that if every radius fails, null is returned and the next update
			// asks for a new path.
			d_path = null;
			for (Double radius : radiusAttempts) {
				Path path = generatePath(kb, agent, radius, dest);
				if (path != null) {
					d_path = path;
					break;
				}
			}
			return d_path;
		}

		private Path generatePath(KB kb, OccAgent agent, double radius, TriPoint dest) {
			final TriPoint loc = agent.getLoc();
			Predicate<PathChange> pathFilter = PathFilters.filterEdges(EdgeFilters.rejectAllExits());
			Pair<List<TriPoint>, List<TriEdge>> pathGenRes = PathGen.getPath(kb.getMesh(), loc.tri, null, null,
					loc.p, new PathGen.PointGoal(dest), radius, Double.POSITIVE_INFINITY, pathFilter);
			// A null result or point list means no route at this radius, and getPath moves on to
			// the next one.
			if (pathGenRes == null || pathGenRes.v1 == null) {
				return null;
			}
			List<TriPoint> ptpath = pathGenRes.v1;
			assert !ptpath.isEmpty();
			ArrayList<IPathSeek> seekPts = new ArrayList<>(ptpath.size() + 1);
			for (int i = 0; i < ptpath.size(); ++i) {
				seekPts.add(new WaypointSeek(ptpath.get(i), EdgeFilters.acceptAll()));
			}
			// The destination itself is appended as the last waypoint after the generated points.
			seekPts.add(new WaypointSeek(dest, EdgeFilters.acceptAll()));
			return new Path(seekPts);
		}

		@Override
		public void doorCrossed(double time, OccAgent agent, DoorQueue q) {
		}

		@Override
		public Predicate<WingedEdge> getTransientEdgeFilter(KB kb, OccAgent agent) {
			// Matches the exit-rejecting filters used for paths and seek curves.
			return EdgeFilters.rejectAllExits();
		}
	}
}

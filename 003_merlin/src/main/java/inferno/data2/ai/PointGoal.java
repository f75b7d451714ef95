/*
 * A seek goal for reaching a point supplied by an ITpSource, within a radius. Its instance builds
 * seek steering with either a Shortest planner or a LocallyQuickest planner that estimates time
 * from queue sizes. The choice rests on a flag that only the three-argument constructor sets.
 * Reaching needs both being within the radius and an unobstructed mesh path to the point. The idle
 * seek always uses a Shortest planner, wrapped in a RegroupPlanner when the agent belongs to a
 * group. Goals compare equal by the source's current point and the radius, ignoring the planner
 * flag.
 */
package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.data2.TriPoint;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.PathGen;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.RegroupPlanner;
import inferno.sim.steering.Shortest;
import inferno.sim.steering.SteerUtil;
import inferno.sim.steering.inverse.ISeekCalc;
import inferno.sim.steering.inverse.Seek;
import inferno.sim.steering.locallyquickest.LocalTimeEstimate;
import inferno.sim.steering.locallyquickest.LocallyQuickest;
import inferno.sim.steering.locallyquickest.PointTarget;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import melvotra.util.theUtil;

/**
 * A goal to go to a specified point.
 *
 */
public class PointGoal implements ISeekGoal, Serializable {


	static final long serialVersionUID = 1L;

	public final ITpSource ptSrc;

	/**
	 * Agents have this radius around their point in satisfying the target.
	 */
	public final double radius;
        /**
         * Defaults to false; the field is not final because the three-argument constructor sets it
         * after chaining to the two-argument one.
         */
        private boolean useShortestPlanner = false;

	public PointGoal(ITpSource ptSrc, double radius) {
		this.ptSrc = ptSrc;
		this.radius = radius;
	}
        
        public PointGoal(TriPoint tp, double r) {
            this(new ITpSource.ConstTpSource(tp), r);
        }
        
        public PointGoal(ITpSource ptSrc, double radius, boolean useShortestPlanner) {
            this(ptSrc, radius);
            this.useShortestPlanner = useShortestPlanner;
        }

	@Override
	public int hashCode() {
		// The hash reads the source's current point, so a source whose point changes also changes
		// the hash. It stays consistent with equals, which compares the same point and radius and
		// also ignores useShortestPlanner.
		return 1_714_717_917 + ptSrc.getTriPoint().hashCode() + theUtil.hashCode(radius);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof PointGoal)) {
			return false;
		}
		PointGoal pg = (PointGoal) obj;
		// Radii are compared exactly, so 1.0 and 1.0000001 are different goals.
		return ptSrc.getTriPoint().equals(pg.ptSrc.getTriPoint()) && radius == pg.radius;
	}

	@Override
	public boolean isImmediate() {
		return false;
	}

	@Override
	public ISeekGoalInstance begin(KB kb, OccAgent agent) {
		return new Instance(this);
	}

	public static class Instance implements ISeekGoalInstance {

		private PointGoal pointGoal;
		/**
		 * The previous note is passed back into GoalUtil.getSeekProgress on each call so that
		 * progress is judged against the last step. Being transient, it is null again after
		 * deserialization.
		 */
		private transient IProgressNote d_progress;

		public Instance(PointGoal pointGoal) {
			this.pointGoal = pointGoal;
		}

		@Override
		public ISeekGoal getGoal() {
			return pointGoal;
		}

		@Override
		public boolean isUrgent(KB kb, OccAgent occ) {
			return false;
		}

		@Override
		public TriPoint getSeekPoint(KB kb, OccAgent occ) {
			return pointGoal.ptSrc.getTriPoint();
		}

		@Override
		public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent) {
			IPathPlanner pathPlanner;
            // The shortest planner is given the point source itself, so it follows the point if
            // the source changes.
            if (pointGoal.useShortestPlanner) {
                PathGen.PointGoal pg = new PathGen.PointGoal(pointGoal.ptSrc);
                pathPlanner = new Shortest(pg);
            }
            else {
                pathPlanner = new LocallyQuickest(agent, new LocalTimeEstimate.QueueSizes(),
                    new PointTarget(pointGoal.ptSrc));
            }
                
            return SteerUtil.newSeekSteer(kb, agent, pathPlanner);
		}

		@Override
		public void end(KB kb, OccAgent agent) {
		}

		@Override
		public boolean isReached(KB kb, OccAgent agent) {
			// The cheap radius test runs first; the mesh obstruction test runs only for agents
			// already inside the radius.
			if (contains(kb, agent, agent.getLoc())) {
				// Reached when within the radius and the path to the point is
				// not obstructed.
				return !kb.getMesh().isPathObstructed(agent.getLoc(), pointGoal.ptSrc.getTriPoint(), 0,
						EdgeFilters.acceptAll());
			} else {
				return false;
			}
		}

		@Override
		public void doorCrossed(OccAgent agent, DoorQueue crossedDoor) {

		}

		@Override
		public boolean contains(KB kb, OccAgent occ, TriPoint p) {
			// Squared distances avoid a square root. With radius 0.5, a squared distance of 0.25
			// is accepted and 0.26 is not. Only positions are compared, so obstructions are
			// ignored here.
			return p.p.distanceSquared(pointGoal.ptSrc.getTriPoint().p) <= pointGoal.radius * pointGoal.radius;
		}

		@Override
		public ISeekCalc getIdleSeek(KB kb, OccAgent agent) {

			// Unlike generateSteeringBehavior, this planner targets a snapshot of the point taken
			// now, and it ignores useShortestPlanner.
			PathGen.PointGoal pg = new PathGen.PointGoal(getSeekPoint(kb, agent));
			IPathPlanner planner = new Shortest(Arrays.asList(pg));

			// Agents in a group get a regroup-aware wrapper around the same planner, with the same
			// radius.
			if (agent.getOcc().occupantGroup != null) {
				RegroupPlanner rg = RegroupPlanner.createRegroupPlanner(agent, kb, planner);
				return new Seek(kb, agent, rg, pointGoal.radius);
			} else {
				return new Seek(kb, agent, planner, pointGoal.radius);
			}
		}

		@Override
		public IProgressNote getProgress(KB kb, OccAgent occ) {
			d_progress = GoalUtil.getSeekProgress(kb, occ, d_progress);
			return d_progress;
		}

		@Override
		public Collection<ANode> getDestinationRooms() {
			// A point has no destination rooms, so the empty set is returned.
			return Collections.emptySet();
		}

		@Override
		public boolean shouldFillRoomOnDetach(KB kb, OccAgent agent) {
			return false;
		}
	}
}

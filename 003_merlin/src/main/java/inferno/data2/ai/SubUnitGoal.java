/*
 * Moves an occupant through the tri points that a sub-unit assigns to it. Creating an Instance
 * registers the occupant with the sub-unit. needsNewSteeringBehavior then watches the assigned
 * point: when the occupant is within 0.2 of it with a clear path, it asks the sub-unit to advance
 * the occupant, and it switches to idling when the sub-unit cannot. generateSteeringBehavior
 * either seeks the assigned point or wanders in place while idling. isReached ends the goal once
 * the sub-unit reports the occupant ready.
 */
package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.data2.QServicePoint;
import inferno.data2.QSubUnit;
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
import inferno.sim.steering.inverse.Wander;
import inferno.sim.steering.locallyquickest.LocalTimeEstimate;
import inferno.sim.steering.locallyquickest.LocallyQuickest;
import inferno.sim.steering.locallyquickest.PointTarget;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

public class SubUnitGoal implements ISeekGoal, Serializable
{
	public final QSubUnit subSrc;
	private boolean useShortestPlanner = false;

	public SubUnitGoal(QSubUnit subSrc)
	{
		this.subSrc = subSrc;
	}

	@Override
	public boolean equals(Object obj)
	{
		return false;
	}

	@Override
	public boolean isImmediate()
	{
		return false;
	}

	@Override
	public ISeekGoalInstance begin(KB kb, OccAgent agent)
	{
		return new Instance(this, agent);
	}

	public static class Instance implements ISeekGoalInstance
	{
		private SubUnitGoal			subUnitGoal;
		private boolean				idling	= false;

		TriPoint					storedDest	= null;
		private transient IProgressNote	d_progress;

		public Instance(SubUnitGoal subUnitGoal, OccAgent occ)
		{
			this.subUnitGoal = subUnitGoal;
			// Each new Instance adds the occupant to the sub-unit's unprocessed occupants as a
			// side effect.
			subUnitGoal.subSrc.AddUnprocessedOccupant(occ);
		}

		@Override
		public ISeekGoal getGoal()
		{
			return subUnitGoal;
		}

		@Override
		public boolean needsNewSteeringBehavior(KB kb, OccAgent occ)
		{
			TriPoint thisDest = subUnitGoal.subSrc.GetOccupantTriPoint(occ);
			if (thisDest == null)
				return false;

			// This is a reference comparison, so any newly assigned tri point object triggers a
			// new steering behavior, even if it lies at the same spot.
			if (storedDest != thisDest)
			{
				storedDest = thisDest;
				return true;
			}

			double dist = occ.getLoc().p.distanceSquared(subUnitGoal.subSrc.GetOccupantTriPoint(occ).p);
			subUnitGoal.subSrc.UpdateOccDist(occ, dist);

			// Arrival needs a squared distance below 0.04 (within 0.2) and an unobstructed path.
			// For example, 0.15 away gives 0.0225, which counts as arrived if nothing blocks the
			// way.
			if (!(dist < 0.2 * 0.2)
					|| kb.getMesh().isPathObstructed(occ.getLoc(), subUnitGoal.subSrc.GetOccupantTriPoint(occ), 0.0,
							EdgeFilters.<inferno.data2.WingedEdge> acceptAll()))
			{
				// When the occupant has not arrived, only a pending switch out of idling asks for
				// a new behavior.
				if (idling)
				{
					idling = false;
					return true;
				}
			} else
			{
				subUnitGoal.subSrc.RemoveOccupantPending(occ);
				occ.d_belongsToSubUnit = true;
				// If the occupant advanced to a next point, replan. If it did not, replan once to
				// start idling, then return false on later calls while still idling.
				if (subUnitGoal.subSrc.TryIncrementOccTriPoint(occ))
				{
					if (idling)
					{
						idling = false;
						return true;
					} else
					{
						return true;
					}
				} else
				{
					if (idling)
						return false;
					idling = true;
					return true;
				}
			}
			return false;
		}

		@Override
		public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent occ)
		{
			TriPoint tp = subUnitGoal.subSrc.GetOccupantTriPoint(occ);
			if (idling)
			{
				// While idling, the occupant's service point, if there is one, is told it has
				// arrived each time a behavior is generated. The occupant wanders around its
				// current location.
				QServicePoint sp = subUnitGoal.subSrc.TryGetOccService(occ);
				if (sp != null)
					sp.ArriveOccupant();
				return SteerUtil.newIdleSteer(kb, occ, () -> new Wander(),
						() -> new ITpSource.ConstTpSource(occ.getLoc()));
			} else
			{
				if (tp == null)
					return SteerUtil.newIdleSteer(kb, occ, () -> new Wander(),
							() -> new ITpSource.ConstTpSource(occ.getLoc()));

				IPathPlanner pathPlanner;
				// useShortestPlanner starts false, so by default the planner is LocallyQuickest
				// with a QueueSizes time estimate.
				if (subUnitGoal.useShortestPlanner)
				{
					PathGen.PointGoal pg = new PathGen.PointGoal(new ITpSource.ConstTpSource(tp));
					pathPlanner = new Shortest(pg);
				} else
				{
					pathPlanner = new LocallyQuickest(occ, new LocalTimeEstimate.QueueSizes(),
							new PointTarget(new ITpSource.ConstTpSource(tp)));
				}
				return SteerUtil.newSeekSteer(kb, occ, pathPlanner);
			}
		}

		@Override
		public void end(KB kb, OccAgent occ)
		{
		}

		@Override
		public boolean isReached(KB kb, OccAgent occ)
		{
			if (subUnitGoal.subSrc.GetOccupantReady(occ))
			{
				// Clears the flag that needsNewSteeringBehavior set when the occupant arrived at a
				// point.
				occ.d_belongsToSubUnit = false;
				return true;
			} else
				return false;
		}

		@Override
		public ISeekCalc getIdleSeek(KB kb, OccAgent occ)
		{
			// Plans the shortest route to the currently assigned point, wrapped in a
			// RegroupPlanner when the occupant belongs to a group. The 0.2 passed to Seek matches
			// the arrival radius used elsewhere in this class.
			PathGen.PointGoal pg = new PathGen.PointGoal(getSeekPoint(kb, occ));
			IPathPlanner planner = new Shortest(Arrays.asList(pg));

			if (occ.getOcc().occupantGroup != null)
			{
				RegroupPlanner regroupPlanner = RegroupPlanner.createRegroupPlanner(occ, kb, planner);
				return new Seek(kb, occ, regroupPlanner, 0.2);
			} else
			{
				return new Seek(kb, occ, planner, 0.2);
			}
		}

		@Override
		public IProgressNote getProgress(KB kb, OccAgent occ)
		{
			// The previous note is passed back to GoalUtil on each call. The field is transient,
			// so it starts as null again after deserialization.
			d_progress = GoalUtil.getSeekProgress(kb, occ, d_progress);
			return d_progress;
		}

		@Override
		public void doorCrossed(OccAgent agent, DoorQueue door)
		{
		}

		@Override
		public boolean contains(KB kb, OccAgent occ, TriPoint p)
		{
			TriPoint tp = subUnitGoal.subSrc.GetOccupantTriPoint(occ);
			// Uses the same 0.2 radius as arrival, compared as squared distances. Returns false
			// when no point is assigned.
			return tp != null && p.p.distanceSquared(tp.p) <= 0.2 * 0.2;
		}

		@Override
		public TriPoint getSeekPoint(KB kb, OccAgent occ)
		{
			return subUnitGoal.subSrc.GetOccupantTriPoint(occ);
		}

		@Override
		public boolean isUrgent(KB kb, OccAgent occ)
		{
			return false;
		}

		@Override
		public Collection<ANode> getDestinationRooms()
		{
			return Collections.emptySet();
		}

		@Override
		public boolean shouldFillRoomOnDetach(KB kb, OccAgent agent)
		{
			return false;
		}
	}

}

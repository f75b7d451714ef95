/*
 * Moves an occupant to a spot reserved next to another agent, the client, by wrapping a PointGoal
 * built from that client's reserved spot. begin creates an instance, which hands steering,
 * progress, seek points and containment to the inner PointGoal instance. Each preMove checks
 * whether the occupant has arrived or is close enough; from then on it re-checks the reservation
 * and records when attaching began. isReached ends the goal when it is cancelled, the client is
 * fully occupied, the spot is reached, or attaching has taken twice the estimated travel time; end
 * then makes the occupant passive unless it was cancelled.
 */
package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.data2.OccPriority;
import inferno.data2.TriPoint;
import inferno.sim.AssistedEvacClientAgent;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.inverse.ISeekCalc;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;

import javax.vecmath.Point3d;

/**
 * 
 * This activity will move the occupant to a reserved spot near another agent.
 * When it ends (and was not canceled), the occupant becomes passive with
 * lowered priority.
 *
 */
public class AttachToAgentGoal implements ISeekGoal, Serializable {

	private static final long serialVersionUID = 1L;
	
	public final OccAgent goToAgent;
	
	public AttachToAgentGoal(OccAgent toGoAgent, KB kb) {
		this.goToAgent = toGoAgent;
	}
	
	@Override
	public boolean isImmediate() { return false; }

	@Override
	public ISeekGoalInstance begin(KB kb, OccAgent agent) {
		return new AttachToAgentGoalInstance(this, this.goToAgent, kb, agent);
	}
	
	public static class AttachToAgentGoalInstance implements ISeekGoalInstance, Serializable {
		
		static final long serialVersionUID = 1L;
		
		private AttachToAgentGoal d_attachToAgentGoal; 
		/**
		 * Stays true until preMove sees the occupant reach the spot or come within attach
		 * distance; it never turns back to true.
		 */
		private boolean d_approachingAgent = true;
		/**
		 * Both start as NaN: the start time is set on the first attached preMove, and the time
		 * limit is computed lazily in isReached.
		 */
		private double d_tAttachBegin = Double.NaN, d_maxAttachTime = Double.NaN;
		private boolean d_isCanceled = false;
		
		private final OccAgent d_goToAgent;
		private final AssistedEvacClientAgent d_clientAgent;
		private PointGoal.Instance d_goToAgentPointGoalInstance = null;
		
		public AttachToAgentGoalInstance(
				AttachToAgentGoal attachToAgentGoal, OccAgent goToAgent, KB kb, OccAgent agent) {
			d_attachToAgentGoal = attachToAgentGoal;
			d_goToAgent = goToAgent;
			// The target must already have an assisted-evac client module, because Optional.get
			// throws when it is empty.
			d_clientAgent = goToAgent.getAssistedEvacClientModule().get();
			
			initGoToAgentPointGoal(kb, agent);
		}
		
		@Override
		public ISeekGoal getGoal() { return d_attachToAgentGoal; }
		
		@Override
		public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent occ) {
			return d_goToAgentPointGoalInstance.generateSteeringBehavior(kb, occ);
		}
		
		private void initGoToAgentPointGoal(KB kb, OccAgent occ) { 
			final ITpSource goToSpot = d_clientAgent.getReservedSpotWithBackup(occ);
			assert goToSpot != null; //won't use this goal unless spots available
			
			// The point goal is only built when a spot exists; otherwise the instance field stays
			// null.
			if (goToSpot != null) {
				final PointGoal goToAgentGoal = new PointGoal(
						goToSpot, occ.getOccupantRadius());
				d_goToAgentPointGoalInstance = (PointGoal.Instance)goToAgentGoal.begin(kb, occ);
			}
		}

		public ISteeringBehavior getSimpleSteering(KB kb, OccAgent agent) {
			// Builds a separate PointGoal with the same spot and radius, plus the true flag, and
			// returns steering from a new instance of it. The stored instance is left unchanged.
			final PointGoal tempGoal = new PointGoal(
					((PointGoal)d_goToAgentPointGoalInstance.getGoal()).ptSrc, 
					((PointGoal)d_goToAgentPointGoalInstance.getGoal()).radius, true);
			return tempGoal.begin(kb, agent).generateSteeringBehavior(kb, agent);
		}
		
		/**
		 * Example: target enclosing radius 0.3 and spot 0.5 from the target gives 2*0.5 = 1.0.
		 * Adding comfortDist 0.2 and the agent's radius 0.25 gives 1.45.
		 */
		private double getAttachDist(KB kb, OccAgent agent, Point3d attachPt) {
			double attachDist = 2 * Math.max(d_goToAgent.getCollisionShape().getEnclosingRadius(), 
					attachPt.distance(this.d_goToAgent.getPos()));
			attachDist += agent.getOcc().comfortDist; //add room for collision

			attachDist += agent.getCollisionShape().getEnclosingRadius(); //add agent radius
			return attachDist;
		}
		
		private boolean getAttachBegin(KB kb, OccAgent agent) {
			// Reaching the spot counts as the start of attaching, so no distance test is needed.
			if (d_goToAgentPointGoalInstance.isReached(kb, agent)) { return true; }
			
			final Point3d attachPt = ((PointGoal)d_goToAgentPointGoalInstance.getGoal()).ptSrc.getTriPoint().p;
			double attachDist = getAttachDist(kb, agent, attachPt);
			
			//without a path plan, fall back to straight-line distance
			final PathFollow pf = agent.getPathFollow();
			assert pf != null;
			if (pf == null) {
				return ((PointGoal)d_goToAgentPointGoalInstance.getGoal()).ptSrc.getTriPoint().p.distance(
						agent.getLoc().p) <= attachDist; 
			}
			
			// With a path, the distance checked is the distance left along the path, not the
			// straight-line gap.
			return pf.isCloseToDestination(agent, attachDist);
		}

		@Override
		public Collection<ANode> getDestinationRooms() { return Collections.emptyList(); }
		
		@Override
		public boolean shouldFillRoomOnDetach(KB kb, OccAgent agent) { return false; }
		
		@Override
		public void preMove(KB kb, OccAgent agent, double dt) { 
			//find spot (if necessary) near agent
			if (d_approachingAgent && getAttachBegin(kb, agent)) {
				d_approachingAgent = false;
			} 
			if (!d_approachingAgent) {
				// Once attached, the reservation is checked on every step; losing the spot cancels
				// the goal, and isReached then ends it.
				final ITpSource goToSpot = d_clientAgent.getReservedSpotWithBackup(agent);
				if (goToSpot == null) { this.d_isCanceled = true; return; }
				
				// The start time is only taken once, so the time limit runs from the first
				// attached step.
				if (Double.isNaN((this.d_tAttachBegin))) {
					this.d_tAttachBegin = kb.getCurrentSimTime(); 
				}
			}
		}
		
		public OccAgent getGoToAgent() { return d_goToAgent; }
		
		@Override
		public void end(KB kb, OccAgent agent) {
			// A cancelled goal leaves the occupant active and keeps its priority.
			if (this.d_isCanceled) { return; }
			
			//set to passive
			agent.getOcc().isPassive = true;
			agent.getOcc().priority = OccPriority.lower(agent.getOcc().priority);
		}
		
		@Override
		public boolean isReached(KB kb, OccAgent agent) {
			if (this.d_isCanceled) { return true; }
			
			// A full client cancels the goal, so end will not make this occupant passive.
			if (this.d_clientAgent.isFullyOccupied()) { 
				this.d_isCanceled = true; 
				return true; 
			}
			
			// While still approaching, the goal cannot finish except through cancellation.
			if (d_approachingAgent || d_goToAgentPointGoalInstance == null) { return false; }

			if (d_goToAgentPointGoalInstance.isReached(kb, agent)) { return true; }
			
			//if the maximum attach time is exceeded, then is reached
			if (Double.isNaN(this.d_tAttachBegin)) { return false; }

			// Computed once, from the path distance left at the first check after attaching. If
			// travel time is 5 s, the limit is 10 s. A missing path or infinite distance leaves it
			// NaN, so it is tried again on the next call.
			if (Double.isNaN(this.d_maxAttachTime)) {
				final PathFollow pf = agent.getPathFollow();
				if (pf == null) { return false; }
				
				double distRemain = pf.getRemainingDistance(agent, true);
				if (!Double.isFinite(distRemain)) { return false; }
				
				//allow twice the estimated travel time for the remaining distance
				double maxVel = OccAgent.getMaxVel(kb, agent.getOcc(), null);
				this.d_maxAttachTime = 2*OccAgent.calcTravelTime(0, maxVel, agent.getMaxStartAccel(kb), distRemain);
			}
			
			double tAttach = kb.getCurrentSimTime() - this.d_tAttachBegin;
			return tAttach > this.d_maxAttachTime;
		}
		
		@Override
		public IProgressNote getProgress(KB kb, OccAgent occ) { return d_goToAgentPointGoalInstance.getProgress(kb, occ); }

		@Override
		public void doorCrossed(OccAgent agent, DoorQueue door) { }

		/**
		 * Once attached, a new steering behavior is asked for on every call.
		 */
		@Override
		public boolean needsNewSteeringBehavior(KB kb, final OccAgent occ) { return !d_approachingAgent; }
		
		@Override
		public boolean contains(KB kb, OccAgent occ, TriPoint p) { return d_goToAgentPointGoalInstance.contains(kb, occ, p); }

		@Override
		public TriPoint getSeekPoint(KB kb, OccAgent occ) { return d_goToAgentPointGoalInstance.getSeekPoint(kb, occ); }

		@Override
		public ISeekCalc getIdleSeek(KB kb, OccAgent occ) { return d_goToAgentPointGoalInstance.getIdleSeek(kb, occ); }
		
		@Override
		public boolean isUrgent(KB kb, OccAgent occ) { return false; }
		
		public PointGoal.Instance getGoToAgentGoalInstance() { return d_goToAgentPointGoalInstance; }
	}
}

/*
 * Removes an occupant from assisted-evacuation teams as an immediate idle goal. The removal
 * happens at once inside begin, and the returned Instance only reports whether the agent's
 * assisted-evacuation client module is unoccupied. DETACH_ALL holds an empty team list, which
 * begin reads as every team in the KB.
 */
package inferno.data2.ai;

import inferno.sim.AssistedEvacClientAgent;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;

public class DetachGoal implements IIdleGoal, Serializable {

	private static final long serialVersionUID = 1L;
	public static final DetachGoal DETACH_ALL = new DetachGoal(Collections.<AssistedEvacTeam>emptyList());

	public final Collection<AssistedEvacTeam> teams;
	
	public DetachGoal(Collection<AssistedEvacTeam> teams) {
		this.teams = teams;
	}

	@Override
	public boolean equals(Object obj) {
		return obj == this
				|| obj instanceof DetachGoal && GoalUtil.setsEqual(teams, ((DetachGoal) obj).teams);
	}

	@Override
	public int hashCode() {
		int res = 0x9fa8d3;
		res = res ^ GoalUtil.setHashCode(teams);
		return res;
	}

	@Override
	public boolean isImmediate() {
		return true;
	}

	@Override
	public IIdleGoalInstance begin(KB kb, OccAgent occ) {
		Collection<AssistedEvacTeam> teams = this.teams;
		// An empty collection stands for all teams known to the KB, so DETACH_ALL detaches the
		// occupant from every team rather than from none.
		if (teams.isEmpty())
			teams = kb.getAssistedEvacTeams();

		for (AssistedEvacTeam team : teams) {
			team.removeClient(occ);
		}

		return new Instance(this);
	}

	public static class Instance implements IIdleGoalInstance {

		static final long serialVersionUID = 1L;

		private final DetachGoal detachGoal;

		public Instance(DetachGoal detachGoal) {
			this.detachGoal = detachGoal;
		}

		@Override
		public IIdleGoal getGoal() {
			return detachGoal;
		}

		@Override
		public boolean isReached(KB kb, OccAgent occ) {
			// An agent without a client module counts as reached at once.
			if (occ.getAssistedEvacClientModule().isPresent()) {
				return ((AssistedEvacClientAgent) occ.getAssistedEvacClientModule().get()).isUnoccupied();
			} else
				return true;

		}

		@Override
		public void end(KB kb, OccAgent occ) {
			IIdleGoalInstance.super.end(kb, occ);
		}

		@Override
		public void doorCrossed(OccAgent agent, DoorQueue door) {}

		@Override
		public double getEndTime(KB kb) {
			// The end time is the current simulation time, so the instance does not wait for any
			// time to pass.
			return kb.getCurrentSimTime();
		}
	}
}

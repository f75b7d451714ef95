/*
 * An idle goal in which an occupant stands still until assistance arrives. begin builds one
 * AssistInfo holding an attach goal and a passive-mode goal for the agent, then registers it as a
 * client with every team in the set. The Instance waits in place until the agent's
 * assisted-evacuation client module reports that it is fully occupied.
 */
package inferno.data2.ai;

import inferno.sim.AssistedEvacClientAgent;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.simple.WaitInPlace;

import java.io.Serializable;
import java.util.Collection;
import java.util.Set;

import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Sets;

public class WaitForAssistanceGoal implements IIdleGoal, Serializable
{
	static final long				serialVersionUID	= 37965232822695345L;
	public final Set<AssistedEvacTeam>	teams;

	public WaitForAssistanceGoal(final AssistedEvacTeam... teams)
	{
		this(Sets.fromArrayLIHS(teams));
	}

	public WaitForAssistanceGoal(final Collection<AssistedEvacTeam> teams)
	{
		// A Set argument is kept as given; any other collection is copied into a
		// LinkedIdentityHashSet. Either way, equals and hashCode follow that set's own rules.
		this.teams = teams instanceof Set ? (Set<AssistedEvacTeam>) teams : new LinkedIdentityHashSet<>(teams);
	}

	@Override
	public boolean equals(final Object obj)
	{
		return obj == this
				|| obj instanceof WaitForAssistanceGoal && ((WaitForAssistanceGoal) obj).teams.equals(this.teams);
	}

	@Override
	public int hashCode()
	{
		return 0x1F332FE ^ this.teams.hashCode();
	}

	@Override
	public boolean isImmediate()
	{
		return false;
	}

	@Override
	public IIdleGoalInstance begin(final KB kb, final OccAgent agent)
	{
		final AssistedEvacTeam.AssistInfo info = this.getInfo(kb, agent);
		// Every begin call builds and registers a fresh AssistInfo with each team.
		for (final AssistedEvacTeam team : this.teams)
			team.addClient(info);
		return new Instance(this);
	}

	private AssistedEvacTeam.AssistInfo getInfo(final KB kb, final OccAgent agent)
	{
		final AttachToAgentGoal g1 = new AttachToAgentGoal(agent, kb);
		final PassiveModeGoal g2 = new PassiveModeGoal(agent, kb);
		final AssistedEvacTeam.AssistInfo info = new AssistedEvacTeam.AssistInfo(agent, g1, g2);
		return info;
	}

	public static class Instance implements IIdleGoalInstance
	{
		static final long           serialVersionUID = 1L;
		private WaitForAssistanceGoal waitForAssistanceGoal;

		public Instance(final WaitForAssistanceGoal waitForAssistanceGoal)
		{
			this.waitForAssistanceGoal = waitForAssistanceGoal;
		}

		@Override
		public ISteeringBehavior generateSteeringBehavior(final KB kb, final OccAgent occ)
		{
			return WaitInPlace.INSTANCE;
		}

		@Override
		public IIdleGoal getGoal()
		{
			return this.waitForAssistanceGoal;
		}

		@Override
		public boolean isReached(final KB kb, final OccAgent occ)
		{
			// Without an assisted-evacuation client module, the goal is never reached.
			if (occ.getAssistedEvacClientModule().isPresent())
				return ((AssistedEvacClientAgent) occ.getAssistedEvacClientModule().get()).isFullyOccupied();
			return false;
		}

		@Override
		public void end(final KB kb, final OccAgent occ)
		{
			IIdleGoalInstance.super.end(kb, occ);
		}

		@Override
		public void doorCrossed(final OccAgent agent, final DoorQueue door)
		{
		}

		@Override
		public IProgressNote getProgress(final KB kb, final OccAgent occ)
		{
			// Reports no progress and an infinite end time, because completion depends only on the
			// assistance state checked in isReached.
			return IProgressNote.NOT_PROGRESSING;
		}

		@Override
		public double getEndTime(final KB kb)
		{
			return Double.POSITIVE_INFINITY;
		}

	}
}

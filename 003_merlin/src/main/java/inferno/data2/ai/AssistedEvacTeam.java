package inferno.data2.ai;

import inferno.sim.AssistedEvacClientAgent;
import inferno.sim.BehaviorSim;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccSource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import melvotra.util.Filters;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Pair;
import melvotra.util.theUtil;

/**
 * For an assisted evacuation goal, provides a pool of agents for requesting or offering assistance.  
 * Agents must be removed before being added to another team list.
 *
 * Agents have the option to switch between the following roles (not simultaneous):
 * 1) assisting occupants 2) being assisted 3) not using this goal ("none" role)
 */
public class AssistedEvacTeam implements Serializable {

	private static final long serialVersionUID = 1L;
	public final String teamName;
	
	/** sequential team identifier */
	public final int teamId; 
	
	/** map of agent ID to evac order */
	public final Map<Integer, Integer> clientOrder;
	
	/** client agents' data, such as associated goals, in order that they need evacuation */
	public final Map<OccAgent, AssistInfo> clients = new LinkedIdentityHashMap<>();
	private final List<AssistInfo> d_clientsToAdd = new ArrayList<>();
	private final List<OccAgent> d_clientsToRemove = new ArrayList<>();
	
	/** assistant agents, not part of a fixed order */
	public final Set<OccAgent> assistants = new LinkedIdentityHashSet<>();
	private final List<OccAgent> d_assistantsToAdd = new ArrayList<>();
	private final List<OccAgent> d_assistantsToRemove = new ArrayList<>();
	
	private boolean d_finished = false;
	/**
	 * Transient, so it is rebuilt lazily after deserialization; entries key on behavior and goal
	 * index and are never cleared, so results are reused across updates.
	 */
	private transient Map<Pair<BehaviorSim, Integer>, Boolean> d_mightBecomeClientCache = null;
	
	/** 
	 * @param assistOrder agent IDs in evac order (index 0: highest priority client)
	 */
	public AssistedEvacTeam(String teamName, List<Integer> assistOrder, int teamId) {
		this.teamName = teamName;
		this.teamId = teamId;
		
		this.clientOrder = new HashMap<>();
		this.setAssistOrder(assistOrder);
	}
	
	public void setAssistOrder(List<Integer> assistOrder) {
		this.clientOrder.clear();
		// Later duplicates of an ID overwrite earlier ones, so an agent listed twice keeps its
		// last index.
		for (int m = 0; m < assistOrder.size(); m++) {
			this.clientOrder.put(assistOrder.get(m), m);
		}
	}
	
	public static enum AssistedEvacuationRoleType {ASSISTING, NEEDS_ASSISTANCE, NONE}
	
	public static class AssistInfo implements Serializable {
		private static final long serialVersionUID = 1L;
		
		public final OccAgent agent;
		public final AttachToAgentGoal attach;
		public final PassiveModeGoal passive;
		
		public AssistInfo(OccAgent agent, AttachToAgentGoal attach, PassiveModeGoal passive) {
			this.agent = agent;
			this.attach = attach;
			this.passive = passive;
		}
	}
	
	/** Adds client to the end of the queue.  Note that clients must be removed (processed through update)
	 * before being re-added to a team list
	 */
	public void addClient(AssistInfo assist) {
		// Changes are only queued here and applied in update, so callers may add from other
		// threads without touching the live maps.
		synchronized (this.d_clientsToAdd) { d_clientsToAdd.add(assist); }
	}
	
	/** Removes client from this queue (e.g. because they have exited the room, been rescued, etc.) */
	public void removeClient(OccAgent agent) {
		synchronized (this.d_clientsToRemove) { this.d_clientsToRemove.add(agent); }
	}
	
	public void addAssistant(OccAgent agent) {
		synchronized (this.d_assistantsToAdd) { this.d_assistantsToAdd.add(agent); }
	}
	
	/** update will automatically remove assistants who are done (no need to do so manually) */
	public void removeAssistant(OccAgent agent) {
		synchronized (this.d_assistantsToRemove) { this.d_assistantsToRemove.add(agent); }
	}
	
	/** finished once all clients are fully occupied and no agent may still become a client */
	public boolean isFinished() { return this.d_finished; }
	
	/** 
	 * Applies pending client and assistant changes.  Assistance order is determined by the
	 * order clients are added in.
	 */
	public void update(KB kb) {
		synchronized (this.d_clientsToRemove) { synchronized (this.d_clientsToAdd) {
		synchronized (this.d_assistantsToRemove) { synchronized (this.d_assistantsToAdd) {
		Comparator<OccAgent> agentSorter = (a1, a2) -> Integer.compare(a1.getId(), a2.getId());
		
		List<OccAgent> removedClients = new ArrayList<>(this.d_clientsToRemove.size());
		// Sorting by agent ID makes the order of applied changes independent of the order requests
		// arrived in.
		Collections.sort(this.d_clientsToRemove, agentSorter);
		for (OccAgent remove  : this.d_clientsToRemove) {
			// Only agents that were actually clients are reported as removed, so assistants are
			// not told about unknown agents.
			if (this.clients.remove(remove) != null) { removedClients.add(remove); }
		}
		
		BiConsumer<Collection<OccAgent>, Collection<OccAgent>> removeFinished = (coll1, coll2) -> {
			for (Iterator<OccAgent> it = coll1.iterator(); it.hasNext();) {
				OccAgent agent = it.next();
				if (!agent.isDone() && 
					!agent.getAssistedEvacClientModule().map(AssistedEvacClientAgent::willEnd).orElse(false)) {
					continue; 
				}
				
				it.remove();
				coll2.add(agent);
			}
		};
		removeFinished.accept(this.clients.keySet(), removedClients);
		
		List<AssistInfo> addedClients = new ArrayList<>(this.d_clientsToAdd.size());
		Collections.sort(this.d_clientsToAdd, (a1, a2) -> Integer.compare(a1.agent.getId(), a2.agent.getId()));
		for (AssistInfo ai : this.d_clientsToAdd) {
			final AssistInfo oldVal = this.clients.put(ai.agent, ai);
			// Re-adding a live client is a caller error; with assertions off the duplicate
			// replaces the stored info but is not reported as added.
			assert oldVal == null : "Clients must be removed before being re-added to a team";
			if (oldVal == null) { addedClients.add(ai); }
		}
		Collections.sort(this.d_assistantsToRemove, agentSorter);
		this.assistants.removeAll(this.d_assistantsToRemove);
		// Finished assistants are removed automatically, which is why removeAssistant is optional
		// for them.
		this.assistants.removeIf(a -> a.isDone());
		
		Collections.sort(this.d_assistantsToAdd, agentSorter);
		Set<OccAgent> addedAssistants = new LinkedIdentityHashSet<>(this.d_assistantsToAdd.size());
		for (final OccAgent agent : this.d_assistantsToAdd) {
			if (this.assistants.add(agent)) { 
				addedAssistants.add(agent); 
			}
		}
		
		// Existing assistants exclude new ones, so the new ones receive the full client list once
		// and are not also sent the added clients again.
		Collection<OccAgent> existingAssistants = theUtil.filter(
				this.assistants, Filters.reject(addedAssistants)); 
		
		//remove the removed clients from all existing assistants' goals
		if (!removedClients.isEmpty()) {
			for (OccAgent assistant : existingAssistants) {
				IGoalInstance ginst = assistant.getCurrentGoalInstance(kb);
				if (ginst instanceof AssistOccupantsGoal.Instance) {
					((AssistOccupantsGoal.Instance)ginst).removeGoals(removedClients);
				}
			}
		}
		
		//set assistedEvacClientModule for new clients
		for (AssistInfo ai : addedClients) {
			// New clients get their module before any assistant goal receives them, since goals
			// read it.
			ai.agent.initAssistedEvacClientModule(kb);
		}
		
		//add clients to the assistants' current AssistOccupantsGoal instances
		BiConsumer<Collection<OccAgent>, Collection<AssistInfo>> addClients = (assistants, clients) -> {
			for (final OccAgent assistant : assistants) {
				final IGoalInstance ginst = assistant.getCurrentGoalInstance(kb);
				if (ginst instanceof AssistOccupantsGoal.Instance) {
					((AssistOccupantsGoal.Instance)ginst).addGoals(clients);
				}
			}
		};
		//add all clients to the goals of new assistants
		addClients.accept(addedAssistants, this.clients.values()); 
		
		//add any new clients to the goals of existing assistants
		addClients.accept(existingAssistants, addedClients); 
		
		// Pending lists are cleared only after all changes are applied, while their locks are
		// held, so requests from other threads wait until update is done.
		this.d_clientsToRemove.clear();
		this.d_clientsToAdd.clear();
		this.d_assistantsToRemove.clear();
		this.d_assistantsToAdd.clear();
		} }
		} }
		this.d_finished = calcIsFinish(kb);
	}
	
	private boolean calcIsFinish(KB kb) {
		//if any client is not fully occupied, team isn't finished
		if (this.clients.keySet().stream().anyMatch(a -> a.getAssistedEvacClientModule().isPresent() && 
				!a.getAssistedEvacClientModule().get().isFullyOccupied())) {
			return false;
		}
		
		//if any agents may in the future add themselves to the assist-list, team isn't finished
		//so check agent WaitForAssistanceGoal requests
		if (this.d_mightBecomeClientCache == null) { this.d_mightBecomeClientCache = new HashMap<>(); }
		Predicate<WaitForAssistanceGoal> filter = g -> g.teams.contains(this);
		for (OccSource source : kb.getActiveOccSources()) {
			// Sources whose finish time has passed cannot spawn new agents, so their behaviors are
			// skipped.
			if (source.getFinishTime() < kb.getCurrentSimTime()) { continue; }
			for (BehaviorSim behavior : source.getBehaviors()) {
				//deep flatten along the entire future behavior chain
				boolean mightBecomeClient = d_mightBecomeClientCache.computeIfAbsent(
						new Pair<>(behavior, 0), p -> !p.v1.deepFlatten(
								WaitForAssistanceGoal.class, p.v1, p.v2, filter, true).isEmpty());
				if (mightBecomeClient) { return false; }
			}
		}
		
		//if any existing agents may in the future add themselves to the assist-list, team isn't 
		//finished so check agent WaitForAssistanceGoal requests by checking behaviors that are in
		//progress
		for (OccAgent agent : kb.getActiveAgents()) {
			// The top of the behavior stack gives the current behavior and step, so only the
			// remaining part of the chain is searched.
			BehaviorSim.BehaviorInProgress behaviorInProgress = agent.getOcc().behaviorStack.peek();
			//deep flatten along the entire future behavior chain
			boolean mightBecomeClient = d_mightBecomeClientCache.computeIfAbsent(
					new Pair<>(behaviorInProgress.behavior, behaviorInProgress.goalIndex), 
					p -> !agent.getOcc().behavior.deepFlatten(WaitForAssistanceGoal.class, p.v1,
							p.v2, filter, true).isEmpty());
			if (mightBecomeClient) { return false; }
		}
		
		return true;
	}
	
	@Override
	public String toString() { return String.format("AssistedEvacTeam: %s", teamName); }
}

package inferno.sim;

import inferno.data2.OccPriority;
import inferno.data2.Occupant;
import inferno.sim.steering.inverse.InvSteerUtil;
import inferno.util.AgentSet;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.DoubleConsumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;

import melvotra.geometry.IParametric3D;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Util3D;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.LinkedIdentityHashSet;

/** Object for detecting and remedying deadlock cycles. */
public class CycleBreaker implements Serializable {
	static final long serialVersionUID=1;

	/** Cycle breaker agents (indexed by the winning agent). */
	private Map<OccAgent,Breaker> d_cycleBreakers=Collections.emptyMap();
	/** Agents avoiding each agent (indexed by the avoided agent), built lazily. */
	private Map<OccAgent,List<OccAgent>> d_waiting=null;

	/**
	 * Update the deadlock cycle detection state.
	 * @param kb the knowledge base in use
	 * @param dt the simulation time step
	 * @param agents list of all active agents in the knowledge base
	 */
	public void update(KB kb, double dt, List<OccAgent> agents) {
		// With collision handling off, the previous breakers and waiting map are left untouched.
		if(!kb.getParams().handle_collisions)
			return;

		// identify all agents in non-moving cycles
		List<List<OccAgent>> cycles=detectNonMovingCycles(kb,agents);
		// update breaker instances (replace all instances, and link to previous
		// instances to keep winning agents consistent)
		Map<OccAgent,Breaker> newBreakers=new LinkedIdentityHashMap<>();
		for(List<OccAgent> cycle: cycles)
			resolveCycle(kb,dt,cycle,d_cycleBreakers,newBreakers);
		d_cycleBreakers=newBreakers;

		// Avoid links may have changed this step, so the lazily built waiting map is dropped and
		// rebuilt on the next query.
		d_waiting=null;
	}

	/** Fill in state missing after deserialization. */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// if loading an older state, may not have the waiting list: null is kept, so it is built
		// on the first query
	}

	/**
	 * Get a list of all agents that are avoiding the given agent.
	 * @param kb the knowledge base in use
	 * @param occ the agent to test
	 * @return list of avoiding agents
	 */
	public synchronized List<OccAgent> getWaitingOccs(KB kb, OccAgent occ) {
		// check for general collisions disabled
		if(!kb.getParams().handle_collisions)
			return Collections.emptyList();

		// The map is built once per update from every active agent's avoid list. Null entries are
		// skipped.
		if(d_waiting==null) {
			Map<OccAgent,List<OccAgent>> waitingMap=new IdentityHashMap<>();
			Function<OccAgent,List<OccAgent>> newList=key->new ArrayList<>(5);

			for(OccAgent waiting: kb.getActiveAgents()) {
				for(OccAgent waitingOn: waiting.getAvoidOccs()) {
					if(waitingOn!=null)
						waitingMap.computeIfAbsent(waitingOn,newList).add(waiting);
				}
			}
			d_waiting=waitingMap;
		}

		return d_waiting.getOrDefault(occ,Collections.emptyList());
	}

	//===========================================================================

	/**
	 * Detect all non-moving agents within a deadlock cycle.
	 * @param kb the knowledge base in use
	 * @param agents list of all active agents in the simulation
	 * @return a list of lists of agents, one for each detected deadlock cycle
	 */
	private static List<List<OccAgent>> detectNonMovingCycles(KB kb, List<OccAgent> agents) {
		Set<OccAgent> testedAgents=new AgentSet(agents.size());
		List<List<OccAgent>> cycles=new ArrayList<>();

		for(OccAgent agent: agents) {
			List<OccAgent> cycle=detectCycle(kb,agent,testedAgents);
			if(!cycle.isEmpty())
				cycles.add(cycle);
		}

		return cycles;
	}

	/**
	 * Detect a cycle starting with the given occupant.
	 * @param kb the knowledge base in use
	 * @param seed the new seed agent to test, if it has not already been visited
	 * @param testedAgents the set of all agents visited in the search for cycles
	 * @return starting at the seed agent if it ends in a cycle and is blocked, this returns a list of agents in the
	 * cycle (else and empty list is returned).
	 */
	private static List<OccAgent> detectCycle(KB kb, OccAgent seed, Set<OccAgent> testedAgents) {
		// skip avoid chains containing a previously tested agent
		if(testedAgents.contains(seed))
			return Collections.emptyList();

		OccAgent agent=seed;
		Set<OccAgent> closed=new AgentSet();
		closed.add(agent);
		// The tested set is shared across all seeds, so each agent is walked at most once per
		// update. A chain that runs into an agent reached from an earlier seed stops here with no
		// cycle, because that part was already examined.
		while(agent!=null&&testedAgents.add(agent)) {
			agent=getStopAgent(kb,agent);
			// The closed set holds only this seed's chain. A repeat within it means the chain has
			// looped. The cycle starts at the repeated agent, and any lead-in agents before it are
			// left out.
			if(agent!=null&&!closed.add(agent)) {
				// cycle found
				return getCycle(agent);
			}
		}
		return Collections.emptyList();
	}

	/** Get the cycle starting and ending at the given agent. */
	private static List<OccAgent> getCycle(OccAgent first) {
		List<OccAgent> cycle=new ArrayList<>();
		cycle.add(first);
		// The walk follows getAvoidOcc, not getStopAgent. It relies on every cycle member already
		// having passed the stop test during detection.
		for(OccAgent curr=first.getAvoidOcc();
				curr!=first;
				curr=curr.getAvoidOcc())
			cycle.add(curr);
		return cycle;
	}

	/**
	 * Filter agents that stopped for the purposes of avoiding a collision from
	 * other agents that did not stop.
	 * @param kb the knowledge base in use
	 * @param agent the agent to test
	 * @return the agent that is being avoided by the given agent, if that
	 * agent should be collision (avoidance) limited; otherwise null
	 */
	private static OccAgent getStopAgent(KB kb, OccAgent agent) {
		// A null result ends the chain. This happens for agents that are not stuck and for locally
		// highest-priority agents, so neither can be part of a deadlock cycle.
		return agent.isStuck(kb) &&
				!OccPriority.isLocallyHighest(agent.getPriority(kb))?
						agent.getAvoidOcc():null;
	}

	//===========================================================================

	/** Resolve the given non-moving cycle of agents. */
	private static void resolveCycle(KB kb, double dt, List<OccAgent> cycle,
			Map<OccAgent,Breaker> oldBreakers, Map<OccAgent,Breaker> newBreakers) {
		assert !cycle.isEmpty() && cycle.get(cycle.size()-1).getAvoidOcc()==cycle.get(0);

		OccAgent winner=getCycleWinner(kb,cycle,oldBreakers);
		assert winner!=null;
		// The winner's current position is recorded for the movement check on the next update. The
		// set keeps the cycle order and compares agents by identity.
		newBreakers.put(winner,new Breaker(winner.getPos(),new LinkedIdentityHashSet<>(cycle)));
	}

	/** Get the agent within the given cycle that should win (break the cycle). */
	private static OccAgent getCycleWinner(KB kb, List<OccAgent> cycle,
			Map<OccAgent,Breaker> oldBreakers) {
		assert !cycle.isEmpty();

		// filter for match to the previous cycle
		// -test whether any previous agent recently moved
		Predicate<OccAgent> eligibleFilter=candidate->
			InvSteerUtil.getSteerMeta(candidate).tRaisedPriorityBegin<kb.getCurrentSimTime();
		List<OccAgent> winners=Collections.emptyList();
		for(OccAgent agent:cycle) {
			if(!eligibleFilter.test(agent))
				continue;
			Breaker breaker=oldBreakers.get(agent);
			// if the agent has recently moved then keep it in the candidate list
			if(breaker!=null&&!agent.getPos().epsilonEquals(breaker.lastLoc, 1e-06)) {
				if(winners.isEmpty())
					winners=new ArrayList<>();
				winners.add(agent);
			}
		}
		if(winners.size()==1)
			return winners.get(0);
		else if(!winners.isEmpty()) {
			// if multiple recently moved use those as the new candidate list
			cycle=winners;
		}
		else {
			// else try fallback check for a full node
			for(OccAgent occ:cycle) {
				OccAgent nextOcc=occ.getAvoidOcc();
				// Only an eligible avoided agent counts here: it is nominated when the agent
				// behind it is leaving or seeking goal space relative to it, while it is doing
				// neither toward the agent it avoids itself.
				if(eligibleFilter.test(nextOcc)) {
					if((InvSteerUtil.isLeavingGoalSpace(kb,occ,nextOcc)||
								InvSteerUtil.isSeekingGoalSpace(kb,occ,nextOcc))&&
							!(InvSteerUtil.isLeavingGoalSpace(kb,nextOcc,nextOcc.getAvoidOcc())||
									InvSteerUtil.isSeekingGoalSpace(kb,nextOcc,nextOcc.getAvoidOcc()))) {
						if(winners.isEmpty())
							winners=new ArrayList<>();
						winners.add(nextOcc);
					}
				}
			}
			if(winners.size()==1)
				return winners.get(0);
			else if(!winners.isEmpty())
				cycle=winners;
		}

		// check for agents whose seek curves cross eachother
		List<OccAgent> minPathCrossAgents=new ArrayList<>();
		double minPathCrossDistSq=Double.MAX_VALUE;
		List<OccAgent> minInTheWayAgents=new ArrayList<>();
		double minInTheWayFactor=Double.MAX_VALUE;
		// Each cycle agent is compared with the next one in the list, and the last agent wraps
		// around to the first.
		for(int m=0; m<cycle.size(); ++m) {
			OccAgent current=cycle.get(m);
			if(!eligibleFilter.test(current))
				continue;
			OccAgent following=cycle.get((m+1)%cycle.size());

			Point3d[] isects=isectSeekCurves(current,following);
			if(isects!=null) {
				// determine the distance of the current agent from the crossing
				double dist1Sq=current.getPos().distanceSquared(isects[0]);
				// keep (append) this agent as a winner if it is at relatively
				// the same distance as others agents on the crossing
				if(dist1Sq<=minPathCrossDistSq) {
					// since we have a new min, clear any previous winners
					if(dist1Sq<minPathCrossDistSq)
						minPathCrossAgents.clear();
					minPathCrossAgents.add(current);
					minPathCrossDistSq=dist1Sq;
				}
			}
			else if(minPathCrossAgents.isEmpty()) {
				Vector3d dir1=getNormalizedPathTan(current);
				if(dir1!=null) {
					Vector3d dir2=Util3D.vectorN(current.getPos(),following.getPos());
					// This is the dot product of the agent's heading with the unit direction to
					// the agent that follows it. Heading straight at it gives 1, perpendicular
					// gives 0 and directly away gives -1. The smallest value wins.
					double inTheWayFactor=dir1.dot(dir2);
					if(inTheWayFactor<=minInTheWayFactor) {
						// since we have a new min, clear any previous winners
						if(inTheWayFactor!=minInTheWayFactor)
							minInTheWayAgents.clear();
						minInTheWayAgents.add(current);
						minInTheWayFactor=inTheWayFactor;
					}
				}
			}
		}
		winners=cycle;
		if(!minInTheWayAgents.isEmpty())
			winners=minInTheWayAgents;
		// Crossing winners take precedence over in-the-way winners. If neither stage produced
		// anything, every candidate stays in.
		if(!minPathCrossAgents.isEmpty())
			winners=minPathCrossAgents;
		assert !winners.isEmpty();

		if(winners.size()==1)
			return winners.get(0);

		// random-ish choice for repeatability without need to write state
		//TODO maybe better to randomly choose
		double min=Integer.MAX_VALUE;
		OccAgent winner=null;
		// The lowest priority value wins, and ties go to the lowest occupant id. This keeps the
		// choice repeatable from one run to the next.
		for(OccAgent agent: winners) {
			Occupant challenger=agent.getOcc();
			if(challenger.priority<min||
					(winner!=null&&challenger.priority==min&&challenger.id<winner.getOcc().id)) {
				min=challenger.priority;
				winner=agent;
			}
		}
		assert winner!=null;
		return winner;
	}

	/**
	 * Test for an intersection in the seek curves of the given agents.
	 * @param first one of the agents to test
	 * @param second the other agent whose seek curve to test for intersection
	 * @return a pair of points where the the seek curves intersect, or null
	 * if they do not intersect
	 */
	private static Point3d[] isectSeekCurves(OccAgent first, OccAgent second) {
		// get the seek paths of the two agents
		Vector3d dir1=getNormalizedPathTan(first);
		if(dir1==null)
			return null;
		Vector3d dir2=getNormalizedPathTan(second);
		if(dir2==null)
			return null;

		// find the intersection of the line of the two paths
		double[] isect=Inter3D.lineLineProximityT(first.getPos(),dir1,second.getPos(),dir2,
				1e-06);
		// check for intersection  before seek curve exists
		if(isect==null||isect[0]<=0||isect[1]<=0)
			return null;
		return new Point3d[] {
				Util3D.linePoint(first.getPos(),dir1,isect[0]),
				Util3D.linePoint(second.getPos(),dir2,isect[1])
		};
	}

	private static Vector3d getNormalizedPathTan(OccAgent agent) {
		IParametric3D seekCurve=agent.getSeekCurve();
		if(seekCurve==null)
			return null;
		// The tangent at parameter 0 is taken as the heading at the start of the seek curve.
		Vector3d dir=seekCurve.getTangent(0);
		double lensq=dir.lengthSquared();
		if(lensq==0) // zero-length seek curve
			return null;
		dir.scale(1/Math.sqrt(lensq));
		return dir;
	}

	//===========================================================================

	/** Get the time interval for re-checking for cycles. */
	public static double getUpdateInterval(Collection<OccAgent> agents, Collection<OccSource> sources) {
		// get the minimum persist time of any agent
		double[] aminPersist=new double[] {Double.MAX_VALUE};
		DoubleConsumer addPersist=persist->aminPersist[0]=Math.min(persist, aminPersist[0]);
		for(OccAgent agent: agents)
			addPersist.accept(agent.getOcc().persistTime);
		// also handle persist times of sources are they might change dynamically
		for(OccSource source: sources)
			source.getFutureProfileValues(
					OccProfileSim.PROP_PERSIST_TIME,persist->addPersist.accept(persist.getMin().get(SI.SECOND)));
		double minPersist=aminPersist[0];
		// translate into check frequency ensuring also to perform periodic checks
		double interval=Math.min(0.5,minPersist/2);
		return interval;
	}

	//===========================================================================

	/** Test whether the given agent should break (part of) a deadlock cycle. */
	public boolean isCycleBreaker(OccAgent agent) {
		return d_cycleBreakers.containsKey(agent);
	}

	/**
	 * Get the cycle of agents associated with the given cycle breaker agent.
	 * @param agent the agent to test for being involved in a cycle breaking
	 * @return the list of agents in the given breaking agents cycle
	 */
	public Set<OccAgent> getCycleToBreak(OccAgent agent) {
		// Agents that are not breakers get an empty set instead of null.
		return d_cycleBreakers.getOrDefault(agent, s_emptyBreaker).cycle;
	}

	/** Default cycle breaker used with unregistered cycle breaker agent lookups. */
	private static final Breaker s_emptyBreaker=new Breaker(new Point3d(),Collections.emptySet());

	/** Simple sub-class for managing relevant state of the chosen deadlock cycle winner. */
	private static class Breaker implements Serializable {
		/** The location of the agent as of the last time step that this breaker was updated */
		public final Point3d lastLoc;
		/** The cycle associated with the given breaker-winner. */
		public final Set<OccAgent> cycle;
		public Breaker(Point3d lastLoc,Set<OccAgent> cycle) {
			this.lastLoc=lastLoc;
			this.cycle=cycle;
		}
	}
}

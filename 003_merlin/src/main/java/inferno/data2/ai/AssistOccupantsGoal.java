/*
 * Makes an occupant agent an assistant in an AssistedEvacTeam, helping clients whose
 * assisted-evacuation module needs attached agents. Instance keeps a priority queue of per-client
 * AssistSingleOccupantGoal entries and a separate teamGoals list for clients that are fully
 * reserved or should be detached from. Each tick, preMove carries out pending cancel, reserve and
 * attach actions and drives the current sub-goal, or reserves the queue head. update then ends
 * sub-goals, moves entries between queue and team list, and checks the reservation, possibly
 * switching to another client. A sub-goal runs an attach phase, then a passive phase, and is
 * dropped once the passive goal is reached.
 */
package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.data2.TriPoint;
import inferno.geom.Util;
import inferno.sim.AssistedEvacClientAgent;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.ai.AiUtil;
import inferno.sim.path.PathGen;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.Shortest;
import inferno.sim.steering.SteerUtil;
import inferno.sim.steering.inverse.ISeekCalc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.vecmath.Point3d;

import melvotra.util.IdentityHashSet;
import melvotra.util.Pair;

/**
 * Goal definition identified only by its team reference: equality and hashing use the team's
 * identity, and begin creates a fresh per-agent Instance.
 */
public class AssistOccupantsGoal
        implements ISeekGoal, Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Shared by every Instance of this goal; constructing an Instance registers its agent as an
     * assistant and end removes it again.
     */
    public final AssistedEvacTeam team;


    public AssistOccupantsGoal(AssistedEvacTeam team)
    {
        this.team = team;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Compares teams by reference, matching the identity-based hashCode below.
        return obj==this || (obj instanceof AssistOccupantsGoal && ((AssistOccupantsGoal)obj).team==team);
    }

    @Override
    public int hashCode()
    {
        // Mixes the team's identity hash with a fixed constant, so goals for the same team always
        // hash alike.
        return 0x006384fe ^ System.identityHashCode(team);
    }

    @Override
    public boolean isImmediate()
    {
        return false;
    }

    @Override
    public ISeekGoalInstance begin(KB kb, OccAgent agent)
    {
        return new Instance(this,kb,agent);
    }


    /**
     * Per-agent state machine; flags set in update are often acted on only in the next preMove, so
     * one decision can span two ticks.
     */
    public static class Instance implements ISeekGoalInstance, Serializable{

        private static final long serialVersionUID = 1L;


        private final AssistOccupantsGoal d_goal;
        /**
         * NONE suppresses all printState output; SELECTED would print only for the agent the
         * simulation marks as selected.
         */
        private final static PrintState PRINT_STATE = PrintState.NONE;
        /**
         * Minimum simulated-time gap between two distance refreshes of the goal queue in
         * calcDistances.
         */
        private final static double CALC_STEP = 1;

        /**
         * Client goal being worked on; null while choosing a client, waiting, or after the goal
         * ended.
         */
        private AssistSingleOccupantGoal currentGoal;
        /**
         * Ordered by AssistSingleOccupantGoal.compareTo; distances changed in place do not reorder
         * a PriorityQueue, which is why calcDistances rebuilds it.
         */
        private  PriorityQueue<AssistSingleOccupantGoal> goals;
        private KB kb;
        private OccAgent agent;
        private boolean isFinished = false;
        /**
         * Set by update when no goals remain but the team is not finished; addGoals clears it.
         */
        private boolean isWaiting = false;
        /**
         * One-shot request, consumed and reset by needsNewSteeringBehavior.
         */
        private boolean needsNewSteering;
        /**
         * True after makeReservation; while set, update asks goToAgent for this agent's reserved
         * spot on each call.
         */
        private boolean checkingReservation;
        /**
         * Client module of the most recently reserved client, used by the reservation check and
         * the switching logic.
         */
        private AssistedEvacClientAgent goToAgent;
        /**
         * Goal just reserved by makeReservation; update promotes it to currentGoal once a spot is
         * confirmed and no switch is pending.
         */
        private AssistSingleOccupantGoal newCurrentGoal;
        /**
         * Path-length cache keyed by agent identity; preMove clears it each tick so distances
         * reflect current positions.
         */
        private Map<OccAgent,Double> distanceMap;
        /**
         * Deferred reservation: when non-null, the next preMove cancels toCancelReservation (if
         * set) and reserves this goal instead of doing anything else.
         */
        private AssistSingleOccupantGoal toReserveGoal;
        private OccAgent toCancelReservation;
        /**
         * Client to attach to, set when the current goal turns passive; the next preMove performs
         * the attach and clears it.
         */
        private AssistedEvacClientAgent toAttachToAgent;
        /**
         * Recomputed by updateGoals: true only if some queued client needs exactly one attached
         * agent; otherwise findClosestSingleAgentGoal skips its scan.
         */
        private boolean includesSingleAgentGoals = true;
        /**
         * Goals whose client is fully reserved or should be detached from; never also in goals,
         * and used to judge whether the whole team is done.
         */
        private ArrayList<AssistSingleOccupantGoal> teamGoals;
        private boolean teamIsFinished;
        /**
         * Idle steering towards d_waitingRoom, built lazily and discarded by setWaitingRoom so a
         * new room gets a new behavior.
         */
        private ISteeringBehavior waitGoalBehavior;
        private ANode d_waitingRoom;
        /**
         * Every goal this agent has requested a reservation for; processLost cancels them all, and
         * only removeGoals removes entries.
         */
        private ArrayList<AssistSingleOccupantGoal> myReservations;
        /**
         * Set in preMove when the current sub-goal ends, consumed by update, which either turns
         * the goal passive (turnPassive) or drops it.
         */
        private boolean endCurrentGoal = false;
        private boolean turnPassive = false;
        /**
         * Position paired with the idle steering built there, so the behavior is rebuilt only
         * after the agent moves.
         */
        private Pair<Point3d, ISteeringBehavior> idleSeek;
        /**
         * Starts at negative infinity so the first calcDistances call always recomputes.
         */
        private double nextCalcTime = Double.NEGATIVE_INFINITY;

        public Instance(AssistOccupantsGoal goal, KB kb, OccAgent agent)
        {

            this.d_goal= goal;
            this.kb = kb;
            this.agent = agent;
            distanceMap = new IdentityHashMap<>();
            teamGoals = new ArrayList<>();
            myReservations = new ArrayList<>();
            goals = new PriorityQueue<>();
            // The agent first waits in the room it starts in; completed goals and processLost move
            // the waiting room later.
            d_waitingRoom = agent.getOcc().curNode;
            this.d_goal.team.addAssistant(agent);

        }


        @Override
        public AssistOccupantsGoal getGoal() {
            return d_goal;
        }

        private void addGoal(AssistSingleOccupantGoal g) {
            assert !goals.contains(g);
        	goals.add(g);
        }

        private void addManyGoals(Collection<AssistSingleOccupantGoal> g) {
            assert !Util.containsAny(goals, g);
        	goals.addAll(g);
        }

        private void addTeamGoal(AssistSingleOccupantGoal g) {
            assert !teamGoals.contains(g);
        	teamGoals.add(g);
        }

        private void addManyTeamGoals(Collection<AssistSingleOccupantGoal> g) {
            assert !Util.containsAny(teamGoals, g);
        	teamGoals.addAll(g);
        }

        /**
         * Creates one sub-goal per AssistInfo; empty input returns early without touching the
         * flags, otherwise clearing finished and waiting makes update re-evaluate.
         */
        public void addGoals(Collection<AssistedEvacTeam.AssistInfo> assistInfo) {
            if (assistInfo.isEmpty()) {
                return;        
            }
            for (AssistedEvacTeam.AssistInfo ainfo : assistInfo) {
                AssistSingleOccupantGoal g = new AssistSingleOccupantGoal(d_goal.team, ainfo, agent, kb);
                addGoal(g);
            }
            isFinished = false;
            isWaiting = false;
            teamIsFinished = false;
        }

        public void removeGoals(Collection<OccAgent> agents)
        {
            // A non-Set input is copied into an identity set so membership tests go by reference;
            // goals are removed from queue, team list and reservation list, but currentGoal is
            // left as is.
            Set<OccAgent> agentSet = agents instanceof Set ? (Set<OccAgent>)agents : new IdentityHashSet<>(agents);
        	Predicate<AssistSingleOccupantGoal> removeCond = g -> agentSet.contains(g.getGoToAgent());
            goals.removeIf(removeCond);
            teamGoals.removeIf(removeCond);
            myReservations.removeIf(removeCond);
        }

        /**
         * Three cases: waiting steers to the waiting room, no current goal idles in place,
         * otherwise the current sub-goal's active phase steers.
         */
        @Override
        public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent occ)
        {
            if(isWaiting()) {
                if(waitGoalBehavior == null) {
                    waitGoalBehavior = SteerUtil.newIdleSteer(kb, occ,
                            ()->new RoomGoal(Collections.singleton(d_waitingRoom)).begin(kb, occ).getIdleSeek(kb, occ),
                            ()->new ITpSource.ConstTpSource(occ.getLoc()));
                }
                return waitGoalBehavior;
            }
            if (currentGoal == null) {
                // epsilonEquals compares each coordinate with tolerance 1e-6, so a move of 0.5 on
                // x forces a new idle behavior anchored at the new position.
                if(idleSeek == null || !idleSeek.v1.epsilonEquals(occ.getPos(), 1e-6)) {
                    idleSeek = new Pair<>(occ.getPos(), SteerUtil.newIdleSteer(kb, occ, 
                          ()-> new PointGoal(occ.getLoc(), 1).begin(kb, occ).getIdleSeek(kb, occ),
                          ()-> new ITpSource.ConstTpSource(occ.getLoc())));
                }
                return idleSeek.v2; 
            } else {
            	// Delegates to the attach or passive instance, whichever matches the sub-goal's
            	// state.
            	return currentGoal.getCurrentGoal().generateSteeringBehavior(kb, occ);
            }
        }

        @Override
        public boolean isReached(KB kb, OccAgent occ)
        {
            // The agent is done only when it has no goals of its own and the team's clients are
            // all fully occupied.
            return isFinished && teamIsFinished;
        }

        @Override
        public void end(KB kb, OccAgent occ) {
            d_goal.team.removeAssistant(occ);
            printState(()-> "Agent " + occ.getOcc().name + " finished assisting occupants");
        }

        @Override
        public boolean isSeeking(KB kb, OccAgent agent) {
            if(isWaiting()) {
                //waiting behavior handles steering towards waiting point
                return false;
            } else {
                // Not waiting: defers to the interface default.
                return ISeekGoalInstance.super.isSeeking(kb, agent);
            }
        }

        @Override
        public IProgressNote getProgress(KB kb, OccAgent occ)
        {
            // Waiting with no client counts as progress; idling with no client does not.
            if(currentGoal == null) {
                return isWaiting ? IProgressNote.PROGRESSING : IProgressNote.NOT_PROGRESSING;
            }
            // Passive mode always reports no progress; in the attach phase the attachment instance
            // decides.
            if (currentGoal.state.equals(AssistSingleOccupantGoalState.PASSIVE_MODE)) {
                return IProgressNote.NOT_PROGRESSING;
            } else  {
                return currentGoal.attachToAgentGoalInstance.getProgress(kb, occ);
            }
        }

        @Override
        public void doorCrossed(OccAgent agent, DoorQueue door){

        }

        /**
         * distanceMap is cleared first so every getDistanceTo this tick recomputes paths; a
         * pending reservation takes the whole tick, and attaching, forwarding and goal selection
         * wait for a later one.
         */
        @Override
        public void preMove(KB kb, OccAgent agent, double dt)
        {
            distanceMap.clear();
            if(toReserveGoal != null) {
                if(toCancelReservation != null) {
                    cancelReservation(toCancelReservation);
                    toCancelReservation = null;
                }
                makeReservation(toReserveGoal);
            }else {
                if(toAttachToAgent != null) {
                    // The attach point comes from the attach phase's target point, so the client
                    // holds this agent at the spot it steered to.
                    if(toAttachToAgent.attachAgent(agent, currentGoal.getAttachPoint())) {
                        printState(()->"vehicle "+toAttachToAgent+" attached to agent "+agent.getOcc().name);
                    }
                    toAttachToAgent = null;
                }
                if (currentGoal != null) {
                    currentGoal.getCurrentGoal().preMove(kb, agent, dt);
                    // Finishing the attach phase does not end the client goal: update ends the
                    // attach instance and switches the goal to passive mode.
                    if (currentGoal.state.equals(AssistSingleOccupantGoalState.ATTACH_TO_AGENT) 
                            && currentGoal.getCurrentGoal().isReached(kb, agent)) {
                        printState(()-> "agent " + agent.getOcc().name + " is attached to " + currentGoal.getGoToAgent().getOcc().name + ", turn passive mode on");
                        endCurrentGoal = true;
                        turnPassive = true;
                    }
                    // Only true in passive mode once the passive instance is reached; update then
                    // drops the goal and frees the client.
                    if (currentGoal.isReached(kb, agent)) { 
                        endCurrentGoal = true;
                    } 
                } else {
                    // No current goal: reserve the best queued client; currentGoal is set only
                    // later, after update confirms a spot.
                    getNewCurrentGoal();
                }
            }
        }
 
        @SuppressWarnings("unused")
		private enum PrintState {
            ALL,
            NONE,
            SELECTED,
        }

        /**
         * The Supplier defers building the message string until it will actually be printed.
         */
        private void printState(Supplier<String> message) {
            if(PRINT_STATE == PrintState.ALL 
                    || (PRINT_STATE == PrintState.SELECTED && agent.isSelected()) ) {
                System.out.println(kb.getCurrentSimTime() + "\t" + message.get());
            }
        }

        @Override
        public void update(OccAgent agent)
        {
            // With no current or queued goal, the agent finishes if the team is done, otherwise it
            // waits; it returns early only when no team goals need checking.
            if(!isFinished && currentGoal == null && goals.isEmpty()) {
                if(d_goal.team.isFinished()) {
                    isFinished = true;
                } else {
                    isWaiting = true;
                }
                needsNewSteering = true;
                if(teamGoals.isEmpty()) {
                    return;
                }
            }

            // Ends the active sub-goal instance first so the phase change or removal starts from a
            // closed instance.
            if(endCurrentGoal) {
                currentGoal.getCurrentGoal().end(kb, agent);
                endCurrentGoal = false;
            	needsNewSteering = true;
            	
            	if(turnPassive == true) {
            		currentGoal.state = AssistSingleOccupantGoalState.PASSIVE_MODE;
            		turnPassive = false;
            		// Attaching is deferred to the next preMove through toAttachToAgent, and the
            		// reservation check stops because the client is now held.
            		toAttachToAgent = goToAgent;
            		checkingReservation = false;
            		printState(()-> "Agent" + agent.getOcc().name+ " turning passive");
            	}else {
            		// The client is done: it is removed from the team, and the agent's next
            		// waiting room becomes the room that client was last in.
            		goals.remove(currentGoal);
            		d_goal.team.removeClient(currentGoal.getGoToAgent());
            		setWaitingRoom(currentGoal.getGoToAgent().getOcc().curNode);
            		printState(()-> "Agent" + agent.getOcc().name+ " turning active again after: " + currentGoal.getGoToAgent().getOcc().name);
            		currentGoal = null;
            	}

            } 
            // Run after the phase change so a goal whose client just filled up moves to the team
            // list in the same update.
            updateGoals();
                        
            if(!goals.isEmpty())
            {
                isFinished = false;
            }

			// Each team client must be fully occupied for teamIsFinished; a team goal whose client
			// neither should be detached from nor is fully reserved reopens work, the last such
			// goal in the list becoming the pending reservation.
			if (isFinished) {
				boolean teamIsFinished = true;
				for (AssistSingleOccupantGoal g : teamGoals) {
					if (!g.getGoToAgent().getAssistedEvacClientModule().get().isFullyOccupied()) {
						teamIsFinished = false;
					}
					if (shouldDetach(g) || g.getGoToAgent().getAssistedEvacClientModule().get().isFullyReserved()) { //if anybody else needs reservation, don't proceed to new goal
						// nothing
					} else {
						isFinished = false;
						toReserveGoal = g;
					}
				}
				this.teamIsFinished = teamIsFinished;
			} else if (checkingReservation) { // To a agent to check if it's already full reserved
                printState(()-> "Agent " + agent.getOcc().name + " checking reservation: " + goToAgent.getOcc().name);
				ITpSource goToSpot = goToAgent.getReservedSpot(agent);
				// No spot yet: checkingReservation stays true, so the same check repeats on the
				// next update.
				if (goToSpot==null) {
					needsNewSteering = true;
                    printState(()-> "Agent " + agent.getOcc().name + " no free spot at: " + goToAgent.getOcc().name);

				} else {
					// A partially reserved client may never fill up, so the agent compares it with
					// other candidates before committing.
					if (goToAgent.isPartiallyReserved()) {
						boolean skipComparison = false;
						AssistSingleOccupantGoal nextGoal = 
								findClosestPartiallyOccupiedGoal();
						
						// No other partially reserved client is queued; a client missing exactly
						// one reservation can be completed by this agent alone, so switching to it
						// is scheduled immediately.
						if (nextGoal == null) {

							nextGoal = findClosestSingleAgentGoal();
							if (nextGoal != null) {
								toReserveGoal = nextGoal;
								toCancelReservation = goToAgent.getOccAgent();
								AssistSingleOccupantGoal ngoal = nextGoal;
								printState(()-> "Agent " + agent.getOcc().name + " will switch to single agent goal: " + ngoal.getGoToAgent().getOcc().name);
								return;
							}
							printState(()-> "Agent " + agent.getOcc().name + " will assist a partially reserved agent: " + goToAgent.getOcc().name);
							skipComparison = true;
						}

						AssistSingleOccupantGoal ngoal = nextGoal;
						if(!skipComparison) {
							printState(()-> "Agent " + agent.getOcc().name + " considering assisting: " + ngoal.getGoToAgent().getOcc().name);
							// The client nearer to full wins: if this client misses 2 helpers and
							// the other misses 1, the agent switches; on equal counts, the one
							// with more attached agents wins.
							int myMissing = goToAgent.getMissingAttachedAgentsCount();
							int theirMissing = nextGoal.getGoToAgent().getAssistedEvacClientModule().get().getMissingAttachedAgentsCount();
							if(theirMissing < myMissing 
									|| (theirMissing  == myMissing && nextGoal.getGoToAgent().getAssistedEvacClientModule().get().getAttachedAgentsCount() >
													goToAgent.getAttachedAgentsCount())) {
								toReserveGoal = nextGoal;
								toCancelReservation = goToAgent.getOccAgent();
								printState(()-> "Agent " + agent.getOcc().name + " will switch to " + ngoal.getGoToAgent().getOcc().name);
								return;
							}

							// Smallest path length from any agent holding a spot at this client to
							// the other client; each reserver's current seek is cast to Instance,
							// so every reserver must be running this goal.
							double myDistance = Double.MAX_VALUE;
							for(OccAgent oa : goToAgent.getReservedSpots()) {
								double d = ((Instance)AiUtil.getCurrentSeek(oa)).getDistanceTo(nextGoal.getGoToAgent());
								if(d < myDistance) {
									myDistance = d;
								} 
							}

							// Symmetric measure: how close the other client's reservers are to
							// this client.
							double theirDistance = Double.MAX_VALUE;
							for(OccAgent oa : nextGoal.getGoToAgent().getAssistedEvacClientModule().get().getReservedSpots()) {
								double d = ((Instance)AiUtil.getCurrentSeek(oa)).getDistanceTo(goToAgent.getOccAgent());
								if(d < theirDistance) {
									theirDistance = d;
								}
							}

							double mdist = myDistance;
							double tdist = theirDistance;
							printState(()-> "Agent " + agent.getOcc().name + " my dist: " + mdist + " their dist: " + tdist);

							// If this group is farther from them (say 10 versus 4) the agent
							// stays; if nearer, it switches; equal distances switch only when the
							// other client has higher getPriority.
							if(myDistance > theirDistance) {
								printState(()-> "Agent " + agent.getOcc().name + " will wait at " + goToAgent.getOcc().name);
								//wait at current spot
							} else if(myDistance < theirDistance 
									|| (myDistance == theirDistance 
											&& nextGoal.getGoToAgent().getPriority(kb) > goToAgent.getOccAgent().getPriority(kb))) {
								toReserveGoal = nextGoal;
								toCancelReservation = goToAgent.getOccAgent();
								printState(()-> "Agent " + agent.getOcc().name + " will switch to " + ngoal.getGoToAgent().getOcc().name);
							} else {
								//wait at current spot
							}
						}
					} 
					// No switch pending: adopt the reserved goal; checking continues only while
					// its client is still partially reserved, so a client with 2 of 3 spots
					// reserved keeps being re-evaluated.
					if(toReserveGoal == null) {
						needsNewSteering = true; // just in case
						currentGoal = newCurrentGoal;
                        isWaiting = false;
						goals.remove(currentGoal);
						printState(()-> "Agent " + agent.getOcc().name + " assisting: " + currentGoal.getGoToAgent().getOcc().name + " at spot: " + goToSpot.getTriPoint());
						checkingReservation = currentGoal.getGoToAgent().getAssistedEvacClientModule().get().isPartiallyReserved();
					} else {
						// A switch is pending: the current goal is reset to the attach phase and
						// requeued, and the next preMove swaps the reservations.
						if(currentGoal != null) {
							currentGoal.reset();
                            assert !teamGoals.contains(currentGoal);
							addGoal(currentGoal);
							currentGoal = null;
						}
					}
				}
			}
        }

        /**
         * Polls the queue in priority order until the first goal for a different, partially
         * reserved client; every polled goal is added back, so the queue ends with the same
         * contents.
         */
        private AssistSingleOccupantGoal findClosestPartiallyOccupiedGoal()
        {
            AssistSingleOccupantGoal possibleNextGoal = null;
            ArrayList<AssistSingleOccupantGoal> temp = new ArrayList<>();
            while(!goals.isEmpty()) {
                AssistSingleOccupantGoal g = goals.poll();
                OccAgent a = g.getGoToAgent();
                if(!a.equals(goToAgent.getOccAgent())
                        &&	a.getAssistedEvacClientModule().get().isPartiallyReserved()) {
                    possibleNextGoal = g;
                    temp.add(g);
                    break;
                }
                else {
                    temp.add(g);
                }
            }
            addManyGoals(temp);
            return possibleNextGoal;
        }

        /**
         * Same scan as above, looking for a different client missing exactly one reservation;
         * returns null at once when updateGoals found no single-agent clients.
         */
        private AssistSingleOccupantGoal findClosestSingleAgentGoal()
        {
            if(!includesSingleAgentGoals) {
                return null;
            }
            AssistSingleOccupantGoal possibleNextGoal = null;
            ArrayList<AssistSingleOccupantGoal> temp = new ArrayList<>();
            while(!goals.isEmpty()) {
                AssistSingleOccupantGoal g = goals.poll();
                OccAgent a = g.getGoToAgent();
                if(!a.equals(goToAgent.getOccAgent())
                        &&	a.getAssistedEvacClientModule().get().getMissingReservationCount() == 1) {
                    possibleNextGoal = g;
                    temp.add(g);
                    break;
                }
                else {
                    temp.add(g);
                }
            }
            addManyGoals(temp);
            return possibleNextGoal;
        }

        /**
         * A goal belongs in the team list when its client needs no more reservations or should be
         * detached from.
         */
        private boolean isTeamGoal(AssistSingleOccupantGoal g)
        {
            return g.getGoToAgent().getAssistedEvacClientModule().get().isFullyReserved() || shouldDetach(g);
        }

        /**
         * Goals that became team goals leave the queue and are kept only if their client is still
         * a team client; team goals that reopened go back to the queue. New team goals are
         * appended after the second loop so they are not re-examined in this pass.
         */
        private void updateGoals()
        {
            // Local copy shadows the field and is published once the scan is complete.
            boolean includesSingleAgentGoals = false;
            List<AssistSingleOccupantGoal> newTeamGoals = new ArrayList<>();
            for(Iterator<AssistSingleOccupantGoal> it = goals.iterator(); it.hasNext(); ) {
                AssistSingleOccupantGoal g = it.next();
                if(isTeamGoal(g)) {
                    it.remove();
                    if(isClient(g)) {
                        newTeamGoals.add(g);
                    }
                } else {
                    if(g.getGoToAgent().getAssistedEvacClientModule().get().getRequiredAttachedAgentsCount() == 1) {
                        includesSingleAgentGoals = true;
                    }
                }
            }
            this.includesSingleAgentGoals = includesSingleAgentGoals;
            for(Iterator<AssistSingleOccupantGoal> it = teamGoals.iterator(); it.hasNext(); ) {
                AssistSingleOccupantGoal g = it.next();
                if(!isTeamGoal(g)) {
                    it.remove();
                    addGoal(g);
                }
            }
            addManyTeamGoals(newTeamGoals);
        }

        /**
         * @return whether the assistant should detach from the goal's agent: true if that agent is no longer a client or its module requests detaching.
         */
        private boolean shouldDetach(AssistSingleOccupantGoal singleGoal)
        {
            return shouldDetach(singleGoal.getGoToAgent());
        }

        public boolean shouldDetach(OccAgent goToAgent)
        {
            // Detach when the agent is no longer a client, or its module is present and itself
            // asks for detaching.
            return !isClient(goToAgent) || (goToAgent.getAssistedEvacClientModule().isPresent() && goToAgent.getAssistedEvacClientModule().get().shouldDetach());
        }

        private boolean isClient(OccAgent goToAgent)
        {
            // Membership is decided by the keys of the team's clients map.
            return d_goal.team.clients.containsKey(goToAgent);
        }

        private boolean isClient(AssistSingleOccupantGoal singleGoal)
        {
            return isClient(singleGoal.getGoToAgent());
        }

        /**
         * Refreshes distances (rate-limited) so the queue head reflects current ordering, then
         * reserves that head without removing it.
         */
        private void getNewCurrentGoal()
        {
            if(goals.isEmpty())
                return;
            calcDistances();
            AssistSingleOccupantGoal newGoal = goals.peek();
            makeReservation(newGoal);
        }

        /**
         * Records the reservation, starts the spot check in update, and clears any pending
         * reservation so preMove does not repeat it.
         */
        private void makeReservation(AssistSingleOccupantGoal newGoal)
        {
            this.goToAgent = newGoal.ainfo.agent.getAssistedEvacClientModule().get();
            printState(()-> "Agent " + agent.getOcc().name + " reserving spot: " + goToAgent.getOcc().name);
            // The path distance is passed along with the request.
            goToAgent.requestReservation(agent, getDistanceTo(goToAgent.getOccAgent()));
            myReservations.add(newGoal);
            checkingReservation = true;
            toReserveGoal = null;
            newCurrentGoal = newGoal;
        }

        private void cancelReservation(OccAgent goToAgent)
        {
            // Logs only when the client's module reports that a reservation was actually
            // cancelled.
            if(goToAgent.getAssistedEvacClientModule().get().cancelReservation(agent)) {
                printState(()-> "Agent " + this.agent.getOcc().name + " canceling reservation with " + goToAgent.getOcc().name);
            }
        }

        /**
         * Runs at most once per CALC_STEP of simulated time: a refresh at 3.2 sets the next to
         * 4.2, so a call at 3.9 returns at once; the queue is rebuilt so new distances take
         * effect.
         */
        private void calcDistances()
        {
            if(kb.getCurrentSimTime() < nextCalcTime) return;
            nextCalcTime = kb.getCurrentSimTime() + CALC_STEP;
            PriorityQueue<AssistSingleOccupantGoal> newQueue = new PriorityQueue<>();
            // Iterates a copy because getDistanceTo can be slow and the queue is replaced
            // afterwards anyway.
            for(AssistSingleOccupantGoal g : new ArrayList<>(goals)) {
                g.distance = getDistanceTo(g.getGoToAgent());
                newQueue.add(g);
            }
            this.goals = newQueue;
        }

        @Override
        public boolean contains(KB kb, OccAgent occ, TriPoint p)
        {
            // Without a client goal, no point belongs to this goal.
            if(currentGoal == null) {
                return false;
            }
            return currentGoal.contains(kb, occ, p);
        }

        @Override
        public Collection<ANode> getDestinationRooms() {
            return Collections.emptyList();
        }

        @Override
        public boolean shouldFillRoomOnDetach(KB kb, OccAgent agent) {
            return false;
        }

        @Override
        public TriPoint getSeekPoint(KB kb, OccAgent occ)
        {
            if(currentGoal == null) {
                // Idle: the seek point is where the agent already stands.
                return occ.getLoc();
            }
            return currentGoal.getSeekPoint(kb, occ);
        }

        @Override
        public ISeekCalc getIdleSeek(KB kb, OccAgent occ)
        {
            if(currentGoal == null){
                // Without a client goal, the idle seek falls back to the agent's default goal.
                return AiUtil.getDefaultCurrGoal(occ).getIdleSeek(kb, occ);
            }
            return currentGoal.getIdleSeek(kb, occ);
        }

        @Override
        public boolean isUrgent(KB kb, OccAgent occ)
        {
            return false;
        }

        @Override
        public boolean needsNewSteeringBehavior(KB kb, OccAgent occ)
        {
            // The pending flag wins once and is then reset; otherwise the active sub-goal instance
            // decides.
            if(needsNewSteering) {
                needsNewSteering = false;
                return true;
            }
            if(currentGoal == null) {
                return false;
            }
            return currentGoal.getCurrentGoal().needsNewSteeringBehavior(kb, occ);
        }

        @Override
        public String toString()
        {
            if(currentGoal != null)
                return currentGoal.toString();
            else 
                return "Assist occupants: no current goal";
        }
        /**
         * Phases of a single client goal: steering to and attaching to the client, then moving
         * passively while attached.
         */
        public enum AssistSingleOccupantGoalState{
            ATTACH_TO_AGENT,
            PASSIVE_MODE
        }


        /**
         * One client goal per assistant and client; phase instances are created lazily from the
         * AssistInfo and discarded by reset.
         */
        public static class AssistSingleOccupantGoal implements Serializable, Comparable<AssistSingleOccupantGoal>{

            public final AssistedEvacTeam team;
            public final AssistedEvacTeam.AssistInfo ainfo;
            private final int priority;
            private final KB kb;
            private final OccAgent agent;
            /**
             * Path length set by calcDistances and used only for ordering; reset sets it to 0.
             */
            public double distance;
            private AttachToAgentGoal.AttachToAgentGoalInstance attachToAgentGoalInstance;
            private PassiveModeGoal.PassiveModeGoalInstance passiveModeGoalInstance;
            private AssistSingleOccupantGoalState state;
            private boolean isReachedByAny;

            public AssistSingleOccupantGoal(final AssistedEvacTeam team, AssistedEvacTeam.AssistInfo ainfo, OccAgent agent, KB kb) {
                this.team = team;
                this.ainfo = ainfo;
                this.kb = kb;
                this.agent = agent;
                // Position of the client in the team's input order; clients not listed get
                // Integer.MAX_VALUE and sort after all listed ones.
                this.priority = team.clientOrder.getOrDefault(ainfo.agent.getId(), Integer.MAX_VALUE);
                reset();
            }

            /**
             * Returns to the attach phase and drops both instances, so the next access begins
             * fresh ones.
             */
            public void reset()
            {
                distance = 0;
                attachToAgentGoalInstance = null;
                passiveModeGoalInstance = null;
                isReachedByAny = false;
                state = AssistSingleOccupantGoalState.ATTACH_TO_AGENT;
            }

            public OccAgent getGoToAgent() {
                return ainfo.agent;
            }

            public ITpSource getAttachPoint() {
                initAttachToAgentGoalInstance();
                // Assumes the attach instance's inner go-to goal is a PointGoal and returns its
                // point source.
                return ((PointGoal)attachToAgentGoalInstance.getGoToAgentGoalInstance().getGoal()).ptSrc;
            }

            public ISeekCalc getIdleSeek(KB kb, OccAgent occ)
            {
                switch (state) {
                case ATTACH_TO_AGENT:
                    initAttachToAgentGoalInstance();
                    return attachToAgentGoalInstance.getIdleSeek(kb, occ);
                case PASSIVE_MODE:
                    // In passive mode there is no idle seek; null is returned.
                    return null;
                default:
                    assert false;
                    return null;
                }
            }

            /**
             * The attach phase never reports completion here; Instance.preMove detects it through
             * getCurrentGoal().isReached.
             */
            public boolean isReached(KB kb, OccAgent occ) {
                switch (state) {
                case ATTACH_TO_AGENT:
                    return false;
                case PASSIVE_MODE:
                    initPassiveModeGoalInstance();
                    boolean ret = passiveModeGoalInstance.isReached(kb, occ);
                    if(ret) isReachedByAny = true;
                    return ret;
                default:
                    assert false;
                    return false;
                }
            }

            public TriPoint getSeekPoint(KB kb, OccAgent occ) {
                switch (state) {
                case ATTACH_TO_AGENT:
                    initAttachToAgentGoalInstance();
                    return attachToAgentGoalInstance.getSeekPoint(kb, occ);
                case PASSIVE_MODE:
                    return occ.getLoc();
                default:
                    assert false;
                    return occ.getLoc();
                }
            }

            public boolean contains(KB kb, OccAgent occ, TriPoint p)
            {
                switch (state) {
                case ATTACH_TO_AGENT:
                    initAttachToAgentGoalInstance();
                    return attachToAgentGoalInstance.contains(kb, occ, p);
                case PASSIVE_MODE:
                    return false;
                default:
                    assert false;
                    return false;
                }
            }

            public IGoalInstance getCurrentGoal() {
                switch (state) {
                case ATTACH_TO_AGENT:
                    initAttachToAgentGoalInstance();
                    return attachToAgentGoalInstance;
                case PASSIVE_MODE:
                    initPassiveModeGoalInstance();
                    return passiveModeGoalInstance;
                default:
                    assert false;
                    return null;
                }
            }

            /**
             * More attached agents sort first: a client with 2 attached precedes one with 1; ties
             * use distance when no client order is given, otherwise input priority and then
             * distance.
             */
            @Override
            public int compareTo(AssistSingleOccupantGoal other) {
            	//First prioritize the occ by the number of occupants attached 
				int comp = compareByAttachedOccs(other);
				if (comp != 0) {
					return comp;
				}

                //If empty then order by distance
                if(team.clientOrder.isEmpty()) {
                    return compareByDistance(other);
                }

                //Else order by the order passed to input
                return orderByInputPreference(other);
                
            }

			private int compareByAttachedOccs(AssistSingleOccupantGoal other) {
				// Arguments are reversed, which gives descending order by attached count.
				return Integer.compare(other.ainfo.agent.getAssistedEvacClientModule().get().getAttachedAgentsCount(), 
									   ainfo.agent.getAssistedEvacClientModule().get().getAttachedAgentsCount());
			}

            private int orderByInputPreference(AssistSingleOccupantGoal other)
            {
                int result = Integer.compare(priority, other.priority);
                if(result == 0) {
                    return compareByDistance(other);
                } else {
                    return result;
                }
            }

            private int compareByDistance(AssistSingleOccupantGoal other)
            {
                return Double.compare(this.distance, other.distance);
            }

            @Override
            public String toString()
            {
                return agent.getOcc().name + "->" + getGoToAgent().getOcc().name;
            }

            private void initAttachToAgentGoalInstance() {
                if (attachToAgentGoalInstance != null)
                    return;
                // The attach instance is begun once, for the owning assistant, from the
                // AssistInfo's attach goal.
                attachToAgentGoalInstance =  (AttachToAgentGoal.AttachToAgentGoalInstance)ainfo.attach.begin(kb, agent);
            }

            private void initPassiveModeGoalInstance() {
                if (passiveModeGoalInstance != null)
                    return;
                passiveModeGoalInstance = (PassiveModeGoal.PassiveModeGoalInstance)ainfo.passive.begin(kb, agent);
            }
        }



        /**
         * Shortest-path length from this agent to the target's current triangle and location;
         * infinity when no path exists. The result is cached per tick and may be requested by
         * other assistants' instances.
         */
        public Double getDistanceTo(OccAgent goToAgent) {
            return distanceMap.computeIfAbsent(goToAgent, a -> {
                var tp = new TriPoint(goToAgent.getOcc().tri, goToAgent.getOcc().loc);
                var planner = new Shortest(new PathGen.PointGoal(new ITpSource.ConstTpSource(tp)));

                if(planner.getPath(kb, this.agent, true) == null) {
                    return Double.POSITIVE_INFINITY;
                }
                return planner.getPath(kb, this.agent, true).length(false);
            });
        }

        public boolean isWaiting()
        {
            // Also waiting when this agent's own goals are done but team clients still need help.
            return isWaiting || (isFinished && !teamIsFinished);
        }

        /**
         * Requeues a goal unless it is already queued, taking it out of the team list so it is
         * never in both.
         */
        private void reAddGoal(AssistSingleOccupantGoal g)
        {
          if(!goals.contains(g)) {
            teamGoals.remove(g);
            addGoal(g);
          } else {
            assert !teamGoals.contains(g);
          }
        }

        /**
         * Cancels every recorded reservation and requeues those goals, drops the current client,
         * and waits in the room the agent is now in.
         */
        @Override
        public void processLost()
        {
          if(currentGoal != null) {
            currentGoal.reset();
          }
          myReservations.forEach(r -> {
            cancelReservation(r.getGoToAgent());
            reAddGoal(r);
          });
          currentGoal = null;
          setWaitingRoom(agent.getOcc().curNode);
        }

        private void setWaitingRoom(ANode room)
        {
          // A null room falls back to the agent's current node; clearing the cached behavior
          // forces one towards the new room.
          d_waitingRoom = room != null ? room : agent.getOcc().curNode;
          waitGoalBehavior = null;
        }

        public OccAgent getCurrentClient() {
            // Null when no client goal is active.
            return currentGoal == null ? null : currentGoal.getGoToAgent();
        }
    }
}

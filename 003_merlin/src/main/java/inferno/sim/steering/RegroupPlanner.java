/*
 * Wraps a goal path planner so that agents of one occupant group move as a group rather than each
 * racing to the goal. On throttled updates it finds a temporary or fixed leader and flood-fills
 * which members are within the group's linking distance of that leader. It then picks the agent's
 * state: CONNECTED, leader side or non-leader side. The state chooses whether the agent follows
 * the goal planner, a planner aimed at the fixed leader, or one aimed at the nearest leader-side
 * member. The shared group object carries the disconnected flag, speed state and in-the-way flags
 * between members. The nested seek, wander and steer classes read the planner's state and speed
 * state to stop, slow or cap the agent's speed.
 */
package inferno.sim.steering;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.Tri;
import inferno.data2.WingedEdge;
import inferno.geom.Inter;
import inferno.geom.SeekCurve;
import inferno.sim.DoorQueue;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccGroup;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.IPath;
import inferno.sim.path.IPathSeek;
import inferno.sim.path.PathChange;
import inferno.sim.path.TriFilters;
import inferno.sim.steering.inverse.ISeekCalc;
import inferno.sim.steering.inverse.OccInfo;
import inferno.sim.steering.inverse.Seek;
import inferno.sim.steering.inverse.SeekInfo;
import inferno.sim.steering.inverse.WanderRoom;
import inferno.sim.steering.inverse.WanderRoomSafe;
import inferno.sim.steering.locallyquickest.LocalTimeEstimate;
import inferno.sim.steering.locallyquickest.LocallyQuickest;
import inferno.sim.steering.locallyquickest.PointTarget;
import inferno.sim.steering.simple.MoveToGoal;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.IParametric3D;
import melvotra.geometry.Util3D;
import melvotra.util.Filters;
import melvotra.util.Pair;
import melvotra.util.theUtil;

public class RegroupPlanner implements IPathPlanner, Serializable {
  
  /**
   * Serialized because the planner is Serializable; every nested field type must be serializable
   * too.
   */
  static final long serialVersionUID = 1L;
  
  /**
   * Seconds between full state recomputations in update(); between them only the current planner
   * is updated.
   */
  private static final double UPDATE_INTERVAL = 2.0;
  /**
   * Seconds between reachability checks in updateUnreachableGroupMembers(), which is the costliest
   * step.
   */
  private static final double UPDATE_UNREACHABLE_INTERVAL = 5.0;
  
  /**
   * Seconds between rescans of waiting agents in isInTheWay(); between scans the cached
   * d_isInTheWay is returned.
   */
  private static final double SENSES_UPDATE_INTERVAL = 1.0;
  /**
   * Seconds between refreshes of d_distToCurrentGoal while the agent follows the nearest
   * leader-side member.
   */
  private static final double DIST_TO_GOAL_UPDATE_INTERVAL = 5.0;
  
  /**
   * Length of the window after which findState() re-checks whether disconnected agents are stuck.
   */
  private static final double DISCONNECTED_UPDATE_INTERVAL = 1.0;
  /**
   * Zero means no stuck window is pending; otherwise it holds the sim time at which the stuck
   * check runs again.
   */
  private double d_disconnectedTimer = 0.0;
  
  private final OccAgent d_agent;
  
  private State d_state;
  /**
   * Time of the last full state update in update(); starts at the lowest double so the first call
   * always recomputes.
   */
  private double d_lastStateUpdateTime = -Double.MAX_VALUE;
  /**
   * Sim time of the last updateState() run, used so several callers in one tick share one result.
   */
  private double d_lastUpdateStateTime = Double.NEGATIVE_INFINITY;
  /**
   * Result of the last updateState() run, returned again to a second caller in the same tick.
   */
  private boolean d_newState;
  /**
   * Members that some member in another room cannot reach; findState() skips them when choosing a
   * temporary leader.
   */
  private Set<OccAgent> d_unreachableGroupMembers = new HashSet<>();
  private double d_lastUpdateUnreachableTime = -Double.MAX_VALUE;
  
  /**
   * The planner toward the real goal; it is never replaced, and the other planners are built
   * around it.
   */
  private final IPathPlanner d_goalPathPlanner;
  /**
   * Built by setFixedLeader() to head for the fixed leader; null when there is no fixed leader.
   */
  private IPathPlanner d_goToLeaderPlanner;
  /**
   * Whichever of the three planners the agent currently follows; compared by identity in several
   * places.
   */
  private IPathPlanner d_currentPlanner;
    /**
     * Leader used for connectivity: the fixed leader if any, else the reachable top-ranked member
     * closest to its goal.
     */
    private OccAgent d_tempLeader;
  /**
   * Rebuilt only when d_closestOcc changes to a different agent, so the planner keeps its state
   * between updates.
   */
  private IPathPlanner d_goToClosestPlanner;
  private OccAgent d_closestOcc;
  
  /**
   * Remaining length along the goal planner's path, measured only while following
   * d_goToClosestPlanner; NaN until first measured.
   */
  private double d_distToCurrentGoal = Double.NaN;
  private double d_distToCurrentGoalUpdateTime = -Double.MAX_VALUE;
  
  private OccGroup d_group = null;
  /**
   * Per-agent copy of the group's speed state, set by updateSpeedState() and read by the seek and
   * steer classes.
   */
  private SpeedState d_speedState = SpeedState.GO;
  
  private OccAgent d_fixedLeader; // leader to always go to, if required
  private boolean d_ready; // whether the group is ready
  private boolean d_requiresLeader = false; // should non-leader members always path to the fixed leader?
  
  private double d_nextSensesUpdateTime = Double.NEGATIVE_INFINITY;
  private boolean d_isInTheWay;
  
  /**
   * Set by findState() when a disconnected member is lost; groupShouldDisconnect() then keeps the
   * group connected.
   */
  private boolean d_membersLost;
  
  /**
   * The group leader gets a planner with itself as fixed leader, members of a leader-requiring
   * group get one bound to the group's leader, and all other agents get none. The leader's own
   * planner skips leader mode in getDesiredPlanner() because the fixed leader equals the agent.
   */
  public static RegroupPlanner createRegroupPlanner(OccAgent agent, KB kb, IPathPlanner goalPathPlanner) {
    
    if (agent.getOcc().isGroupLeader) {  
      return new RegroupPlanner(agent, kb, goalPathPlanner, agent);
    } else {
      if (agent.getOcc().occupantGroup.requiresLeader) {
        if (!agent.getOcc().isGroupLeader) {
          return new RegroupPlanner(agent, kb, goalPathPlanner, agent.getOcc().occupantGroup.getLeader());
        }
      }
    }
    
    return new RegroupPlanner(agent, kb, goalPathPlanner);
  }
  
  private RegroupPlanner(OccAgent agent, KB kb, IPathPlanner goalPathPlanner) {
    this(agent, kb, goalPathPlanner, null, false);
  }
  private RegroupPlanner(OccAgent agent, KB kb, IPathPlanner goalPathPlanner, OccAgent fixedLeader) {
    this(agent, kb, goalPathPlanner, fixedLeader, true);
  }
  /**
   * With requiresLeader true but a null leader, leader mode is still switched on and
   * updateFixedLeader() fills the leader from the group later.
   */
  private RegroupPlanner(OccAgent agent, KB kb, IPathPlanner goalPathPlanner, OccAgent fixedLeader, boolean requiresLeader) {
    
    d_agent = agent;
    
    if (requiresLeader) {
      setFixedLeader(fixedLeader);
      d_requiresLeader = true;
    }
    
    d_goalPathPlanner = goalPathPlanner;
    // The agent starts on the goal planner until the first state update chooses otherwise.
    d_currentPlanner = goalPathPlanner;
    
    initGroup(agent, kb);
  }
  
  /**
   * @return whether the group has changed
   */
  public boolean initGroup(OccAgent agent, KB kb) {
    // d_ready is read from the group held before this call, so it is false on the first call, and
    // after a group change it follows the new group from the next call.
    d_ready = d_group != null && d_group.isReady();
    if (Objects.equals(d_group, agent.getOcc().occupantGroup)) {
      return false;
    }
    d_group = agent.getOcc().occupantGroup;
    return true;
  }
  
  /**
   * Read from a system property with default 0; at 0 any waiting outsider makes an agent in the
   * way, and above 0 only slow outsiders do.
   */
  private static final double COHESION_FACTOR = theUtil.getSystemDouble("RegroupPlanner.COHESION_FACTOR", 0);
  
  /**
   * GO passes the seek speed through, SLOW_DOWN scales it by a fraction that falls to zero over
   * the group's slowdown time, and STOP sets speed to zero.
   */
  private static enum SpeedState { GO, SLOW_DOWN, STOP };
  
  /**
   * Represents the group from this agent's perspective.
   */
  public enum State {
    
    /** The group is all "connected", and moving towards/at the goal. */
    CONNECTED, 
    
    /** Any agent that is on the leader side of a disconnected group.
     * Such an agent will be moving towards the goal. This includes the leader agent. */
    DISCONNECTED_LEADER_SIDE,
    
    /** Any agent that is on the non-leader side of a disconnected group.
     * Such an agent will be moving towards the d_closestOcc agent. */
    DISCONNECTED_NON_LEADER_SIDE }
  
  /**
   * Targets the agent's live position through an agent source, so the target follows the agent as
   * it moves.
   */
  private static PointTarget newTarget(OccAgent leader) {
    return new PointTarget(new ITpSource.AgentTpSource(leader));
  }
  /**
   * A null leader is ignored so an existing leader and planner are kept.
   */
  private void setFixedLeader(OccAgent fixedLeader) {
    if (fixedLeader == null) {
      return;
    }
    d_fixedLeader = fixedLeader;
    d_goToLeaderPlanner = new LocallyQuickest(d_agent, new LocalTimeEstimate.QueueSizes(), newTarget(d_fixedLeader));
  }
  
  @Override
  public boolean update(KB kb, OccAgent agent, boolean forceNewPath) {
    // A forced path or the first call both require a full state update.
    boolean needsNewState = forceNewPath || d_state == null;
    boolean needsNewPath = forceNewPath;
    
    boolean newGroup = initGroup(agent, kb);
    
    boolean currentPlannerUpdated = false;
    
    // a changed group always needs a new state
    if (newGroup) {
      d_state = null;
      needsNewState = true;
    } else if (d_currentPlanner != null && !needsNewState && kb.getCurrentSimTime() - d_lastStateUpdateTime < UPDATE_INTERVAL) {
      currentPlannerUpdated = true;
      boolean newPath = d_currentPlanner.update(kb, agent, forceNewPath);
      updateDistToGoal(kb, agent);
      needsNewState |= newPath;
      needsNewPath |= newPath;
      // Nothing changed, so the expensive state update is skipped.
      if (!needsNewState && !needsNewPath) return false;
    } else {
      needsNewState = true;
    }
    
    IPathPlanner newPlanner = d_currentPlanner;
    
    if (needsNewState) {
      d_lastStateUpdateTime = kb.getCurrentSimTime();
      
      updateState(agent, kb);
      
      newPlanner = getDesiredPlanner(kb, agent);
    }
    
    // only update the planner here if it changed or hasn't been updated above
    if (newPlanner != d_currentPlanner || !currentPlannerUpdated) {
      d_currentPlanner = newPlanner;
      
      needsNewPath |= d_currentPlanner.update(kb, agent, forceNewPath);
      
      if (newPlanner != d_currentPlanner) {
        d_distToCurrentGoalUpdateTime = -Double.MAX_VALUE;
      }
      updateDistToGoal(kb, agent);
    }
    
    return needsNewPath;
  }
  
  /**
   * Measures the goal path length only while following the nearest leader-side member, at most
   * every five seconds. The value is fuzzy, so it includes estimated remainder, and is infinite
   * when the goal planner has no path. The goal planner is updated first so its path is current.
   */
  private boolean updateDistToGoal(KB kb, OccAgent agent) {
    if (d_currentPlanner != d_goToClosestPlanner || kb.getCurrentSimTime() - d_distToCurrentGoalUpdateTime < DIST_TO_GOAL_UPDATE_INTERVAL) {
      return false;
    }
    
    d_distToCurrentGoalUpdateTime = kb.getCurrentSimTime();
    d_goalPathPlanner.update(kb, agent, false);
    IPath path = d_goalPathPlanner.getPath(kb, agent, false);
    d_distToCurrentGoal = path != null ? path.length(true) : Double.POSITIVE_INFINITY;
    return true;
  }
  
  /**
   * Publishes the distance to the goal only while heading to the nearest member; findState()
   * prefers this status type over an agent's remaining distance when ranking temporary leader
   * candidates.
   */
  @Override
  public IStatus getStatus(KB kb, OccAgent agent) {
    if (d_currentPlanner == d_goToClosestPlanner) {
      return new PathToTempLeaderStatus(d_distToCurrentGoal);
    } else {
      return null;
    }
  }
  
  /**
   * Leader mode takes priority over the door flag and the state. In it, a member whose ranking
   * number is below the leader's goes straight to the goal and the others follow the leader.
   * Outside it, a crossed door sends the agent to the goal once, and on the non-leader side an
   * agent ranked at or above the nearest member's number follows it.
   */
  private IPathPlanner getDesiredPlanner(KB kb, OccAgent agent) {
    
    // 'links to leader' mode
    if (d_requiresLeader && d_fixedLeader != null && d_fixedLeader != agent) {
      int ranking = d_group.getMembersRanking(agent);
      int rankingOfLeader = d_group.getMembersRanking(d_fixedLeader);
      
      // the more you are ranked as good, the more you should stick to the leader 
      // otherwise, you will slowly converge to the end of the tail as everybody goes there
      if (ranking < rankingOfLeader) {
        return d_goalPathPlanner;
      } else {
        return d_goToLeaderPlanner;
      }
    }
    
    // after crossing a door, head for the goal
    if (d_doorCrossed) {
      // The flag is consumed here so only the first choice after a door crossing is forced to the
      // goal.
      d_doorCrossed = false;
      return d_goalPathPlanner;
    }
    
    switch (d_state) {
    case CONNECTED:
      return d_goalPathPlanner;
    case DISCONNECTED_LEADER_SIDE:
      return d_goalPathPlanner;
    case DISCONNECTED_NON_LEADER_SIDE:
      int ranking = d_group.getMembersRanking(agent);
      int rankingOfClosest = d_group.getMembersRanking(d_closestOcc);

      // the more you are ranked as good, the more you should stick to the leader 
      // otherwise, you will slowly converge to the end of the tail as everybody goes there
      if (ranking >= rankingOfClosest) {
        return d_goToClosestPlanner;
      } else {
        return d_goalPathPlanner;
      }
    default:
      return d_goalPathPlanner;
    }
  }
  
  /**
   * A path toward the nearest leader-side member whose fuzzy length also counts that member's
   * remaining distance. The total then estimates the route to the goal through that member; for
   * example, 4 m to the member plus 20 m left for it gives 24. Non-fuzzy length is the path alone.
   */
  private static class PathToTempLeader implements IPath, Serializable {

    static final long serialVersionUID = 1L;

    public final IPath path;
    public final OccAgent tempLeader;

    public PathToTempLeader(IPath path, OccAgent tempLeader) {
      this.path = path;
      this.tempLeader = tempLeader;
    }
    
    @Override
    public int getNumPoints(boolean fuzzy) {
      return path.getNumPoints(fuzzy);
    }
    @Override
    public IPathSeek pointAt(int ix) {
      return path.pointAt(ix);
    }
    @Override
    public Pair<WingedEdge, DoorDir> getTargetDoor() {
      return path.getTargetDoor();
    }
    @Override
    public double length(boolean fuzzy) {
      
      double len = path.length(fuzzy);
      
      if (fuzzy) {
        double leaderDist = tempLeader.getRemainingDistance();
        // A non-finite leader distance, such as one with no path, is skipped so the length stays
        // usable for comparisons.
        if (Double.isFinite(leaderDist)) {
          len += leaderDist;
        }
      }
      
      return len;
    }
    
    @Override
    public double fuzzyLength() {
      double dist = path.fuzzyLength();
      
      double leaderDist = tempLeader.getRemainingDistance();
      if (Double.isFinite(leaderDist)) {
        dist += leaderDist;
      }
      
      return dist;
    }
  }
  
  @Override
  public IPath getPath(KB kb, OccAgent agent, boolean forceNewPath) {
    
    Engine.TIME_ACCUM.begin("REGROUP PLANNER: GET PATH");
    
    IPath path = d_currentPlanner.getPath(kb, agent, forceNewPath);
    
    if (d_currentPlanner == d_goToClosestPlanner) {
      path = d_closestOcc != null && path != null ? new PathToTempLeader(path, d_closestOcc) : path;
    }
    
    Engine.TIME_ACCUM.end("REGROUP PLANNER: GET PATH");
    
    return path;
  }
  
  /**
   * @return whether or not the state has changed
   */
  protected boolean updateState(OccAgent agent, KB kb) {
    Engine.TIME_ACCUM.begin("REGROUP PLANNER: UPDATE STATE");
    
    if (d_lastUpdateStateTime == kb.getCurrentSimTime()) {
      Engine.TIME_ACCUM.end("REGROUP PLANNER: UPDATE STATE");
      
      return d_newState;
    }
    d_lastUpdateStateTime = kb.getCurrentSimTime();
    
    State newState = findState(agent, kb);
    
    // d_state still holds the previous state here because the new state is assigned below.
    updateIsInTheWay(kb);
    
    d_group.setDisconnected(groupShouldDisconnect(kb, agent, newState), kb.getCurrentSimTime());
    
    Engine.TIME_ACCUM.end("REGROUP PLANNER: UPDATE STATE");
    
    if (newState != d_state) {
      d_state = newState;
      d_newState = true;
      return d_newState;
    } else {
      d_newState = false;
      return d_newState;
    }
  }
  
  /**
   * Checks in order: a connected state never disconnects, a disconnected member that is still
   * moving disconnects the group, and lost members keep it connected. Otherwise the group
   * disconnects unless the temporary leader is in the way, because isInTheWay() is asked with
   * leaderOnly set.
   */
  private boolean groupShouldDisconnect(KB kb, OccAgent agent, State newState) {
    
    if (newState == State.CONNECTED) {
      return false;
    }
    
    // if not all disconnected agents are stuck, the group is disconnected
    if (!allDisconnectedStuck()) {
      return true;
    }
    
    // if there were any lost agents, don't disconnect
    if (d_membersLost) {
      return false;
    }
    
    // if someone who needs to go through is waiting or in the way, the group is still considered connected
    return !isInTheWay(kb, true);
  }
  
  /**
   * A nonzero timer is set only when findState() found every disconnected member stuck or lost.
   */
  private boolean allDisconnectedStuck() {
    return this.d_disconnectedTimer != 0.0;
  }

  /**
   * Calculates state based on distances between agents.
   **/
  private State findState(OccAgent thisAgent, KB kb) {
    updateFixedLeader();
    
    updateUnreachableGroupMembers(kb);
    
    if (d_fixedLeader == null) {
      // the reachable highest ranking agent closest to its goal becomes the temp leader
      double minDist = Double.MAX_VALUE;
      OccAgent tempLeader = null;
      
      for (OccAgent o : d_group.getHighestRankingAgents()) {
        
        if (d_unreachableGroupMembers.contains(o)) {
          continue;
        }
        
        IPathPlanner.IStatus pstatus = o.getPathStatus().plannerStatus;
        // A candidate that is itself following a member reports its distance along its goal path,
        // which is used instead of its remaining distance.
        double dist = pstatus instanceof PathToTempLeaderStatus ? 
                      ((PathToTempLeaderStatus) pstatus).remainingDistToGoal :
                        o.getRemainingDistance();
        
        if (Double.isFinite(dist) && dist < minDist) {
          minDist = dist;
          tempLeader = o;
        }
      }
      
      if (tempLeader != null && !Objects.equals(tempLeader, d_tempLeader)) {
        d_tempLeader = tempLeader;
      }
      
      // With no candidate that has a finite distance there is no one to regroup around, so the
      // agent counts as connected.
      if (tempLeader == null) {
        return State.CONNECTED;
      }
    } else {
      d_tempLeader = d_fixedLeader;
    }
    
    Set<OccAgent> connectedToLeader = getOccsConnectedTo(d_tempLeader, d_group.getMembers(), d_group.getCurrentMaxDist());
    
    // The stuck check runs only when no window is pending or the window has expired; for example,
    // if all disconnected members were stuck at t=20, the timer is 21 and the check is skipped
    // until then.
    if (d_disconnectedTimer == 0.0 || d_disconnectedTimer <= kb.getCurrentSimTime()) {
      if (connectedToLeader.size() < d_group.getMembers().size()) { // if there are people disconnected, are they lost or stuck?
        Set<OccAgent> disconnectedFromLeader = new LinkedHashSet<>(d_group.getMembers());
        disconnectedFromLeader.removeAll(connectedToLeader);
        
        boolean allDisconnectedStuck = true;
        d_membersLost = false;
        
        for (OccAgent a : disconnectedFromLeader) {
          if (a.isLost()) {
            d_membersLost = true;
          }
          
          // A lost agent does not count as moving; the loop stops at the first member that is
          // neither lost nor stuck, and only then is the timer cleared.
          if (!a.isLost() && !a.isStuck(kb)) {
            allDisconnectedStuck = false;
            break;
          }
        }
        
        d_disconnectedTimer = allDisconnectedStuck ? kb.getCurrentSimTime() + DISCONNECTED_UPDATE_INTERVAL : 0.0;
      } else {
        d_disconnectedTimer = 0.0;
      }
    }
    
    // An unready group is never CONNECTED, so linked members are placed on the leader side until
    // it is ready.
    if (connectedToLeader.size() == d_group.getMembers().size() && d_ready) {
      return State.CONNECTED;
    }
    
    if (connectedToLeader.contains(thisAgent)) {
      return State.DISCONNECTED_LEADER_SIDE;
    }
    
    // Only members linked to the leader are candidates, so the agent moves toward the leader side
    // of the group.
    OccAgent closestOcc = getClosestOcc(thisAgent, connectedToLeader, kb.getParams().local_tail_tol_frac);

    if (closestOcc != null && !Objects.equals(closestOcc, d_closestOcc)) {
      d_closestOcc = closestOcc;
      d_goToClosestPlanner = new LocallyQuickest(thisAgent, new LocalTimeEstimate.QueueSizes(), newTarget(d_closestOcc));
    }
    
    // The old go-to-closest planner is kept while d_closestOcc is cleared.
    if (closestOcc == null) {
      d_closestOcc = null;
    }
    
    return State.DISCONNECTED_NON_LEADER_SIDE;
  }
  
  /**
   * Marks members that some member in another room cannot reach, so findState() will not pick them
   * as temporary leader. The check is skipped with a fixed leader, throttled to every five
   * seconds, and skipped when all members share a room. If every member turns out unreachable, the
   * set is cleared because no usable subset remains.
   */
  private void updateUnreachableGroupMembers(KB kb) {
    if (d_fixedLeader != null) return;
    
    if (kb.getCurrentSimTime() < d_lastUpdateUnreachableTime + UPDATE_UNREACHABLE_INTERVAL) {
      return;
    }
    d_lastUpdateUnreachableTime = kb.getCurrentSimTime();
    
    d_unreachableGroupMembers.clear();
    
    // same room => skip calculation, as everyone is reachable
    ANode room = null;
    boolean sameRoom = true;
    for (OccAgent agent : d_group.getMembers()) {
      if (room == null) {
        room = agent.getOcc().curNode;
      } else if (room != agent.getOcc().curNode) {
        sameRoom = false;
        break;
      }
    }
    if (sameRoom) {
      return;
    }
    
    // Path filters are built on this thread before any task is submitted; the tasks only read
    // them.
    Predicate<Tri> triFilter = TriFilters.filterDangerous(
      Filters.rejectAll(ANode.class), false
    );
    final Map<OccAgent, Predicate<PathChange>> pathFilters = new HashMap<>(d_group.getMembers().size());
    for (OccAgent agent : d_group.getMembers()) {
      pathFilters.put(agent, agent.generatePathFilter(kb, triFilter, EdgeFilters.acceptAll(), OccAgent.PathFilterType.TRANSIENT));
    }
    
    List<Pair<OccAgent, Future<Boolean>>> futures = new ArrayList<>(d_group.getMembers().size());
    ExecutorService executor = kb.getGroupExecutorWorker();
    
    // Each member is checked as a target in parallel: it is unreachable if any member in a
    // different room cannot reach it. Members in the same room count as reachable.
    for (final OccAgent target : d_group.getMembers()) {
      Future<Boolean> future = executor.submit(new Callable<Boolean>() {
        @Override
        public Boolean call() throws Exception {
          PointTarget pointTarget = newTarget(target);

          for (OccAgent agent : d_group.getMembers()) {
            if (agent == target || agent.getOcc().curNode == target.getOcc().curNode) {
              continue;
            }
            
            Predicate<PathChange> pathFilter;
            synchronized (pathFilters) {
              pathFilter = pathFilters.get(agent);
            }
            if (!pointTarget.isReachable(kb, agent, pathFilter)) {
              return false;
            }
          }
          
          return true;
        }
      });
      
      futures.add(new Pair<OccAgent, Future<Boolean>>(target, future));
    }
    
    // Results are joined in submission order; any failure in a task is rethrown as a
    // RuntimeException and stops the update.
    for (Pair<OccAgent, Future<Boolean>> future : futures) {
      boolean isReachable;
      try {
        isReachable = future.v2.get();
      } catch (Throwable t) {
        throw new RuntimeException(t);
      }
      if (!isReachable) {
        d_unreachableGroupMembers.add(future.v1);
      }
    }
    
    // can't handle unreachable part of the group => ignore the unreachability of any
    if (d_unreachableGroupMembers.size() == d_group.getMembers().size()) {
      d_unreachableGroupMembers.clear();
    }
  }
  
  /**
   * Keeps the fixed leader in step with the group's current leader while leader mode is on. Once
   * the fixed leader is done, leader mode is dropped for good and findState() falls back to
   * choosing a temporary leader.
   */
  private void updateFixedLeader() {
    if (d_requiresLeader && (d_fixedLeader == null || d_fixedLeader != d_group.getLeader())) {
      this.setFixedLeader(d_group.getLeader());
    } else if (d_fixedLeader != null && d_fixedLeader.isDone()) {
      this.d_requiresLeader = false;
      this.d_fixedLeader = null;
      this.d_goToLeaderPlanner = null;
    }
  }
  
  /**
   * finds the closest agent, while also respecting the closeness to the current leading agent
   */
  private OccAgent getClosestOcc(OccAgent agent, Set<OccAgent> agents, double tailToleranceFraction) {
    
    double maxDistToOcc = -Double.MAX_VALUE;
    BiFunction<Double, Double, Double> fitness = (dist, angle) -> 2*dist + angle;
    OccAgent closestAgent = null;
        
    Point3d pos = agent.getPos();
    for (OccAgent a : agents) {
      double d = pos.distance(a.getPos());
      if (d > maxDistToOcc) {
        maxDistToOcc = d;
      }
    }
    
    IParametric3D seekCurve = agent.getSeekCurve();
    Vector3d goalVel = seekCurve != null ? seekCurve.getTangent(0) : null; // velocity towards goal, or null if none
    double goalVelLen = goalVel != null ? goalVel.length() : Double.NaN;
    
    double minFitness = Double.MAX_VALUE;
    for (OccAgent a : agents) {
      Point3d otherPos = a.getPos();
      double d = pos.distance(otherPos) / maxDistToOcc;
      // Without a usable goal heading every candidate gets the worst angle PI, so only distance
      // decides.
      double angle = Math.PI;
      if (seekCurve != null) {
        Vector3d toAgent = Util3D.vector(pos, otherPos);
        
        // if we have enough velocity to the goal, and we're on the same z-layer, use the angle difference as the metric 
        if (!theUtil.eq0(goalVelLen, 0.0001) && theUtil.eq0(toAgent.z, 0.0001)) {
          angle = Inter.angleAbs(goalVel, toAgent); // note - angle range is 0 to PI (0 == pointing towards the goal) 
        }
      }
      double f = fitness.apply(d, angle);
      
      if (f < minFitness) {
        minFitness = f;
        closestAgent = a;
      }
    }
    
    // when switching between tail agents that are quite close to each other, favor the current agent and require a margin of error (+-)
    // to switch to a new closest occ
    if (closestAgent != null && d_closestOcc != null && closestAgent != d_closestOcc) {
      
      double minTailTol = agent.getOccupantRadius() * 2; 
      double dist1 = d_closestOcc.getPos().distance(pos);
      double dist2 = closestAgent.getPos().distance(pos);
      
      // if the new closest agent and the current closest agent are close enough (relatively) they can be considered equal
      double tol = Math.max(minTailTol, Math.max(dist1, dist2) * tailToleranceFraction);
      if (theUtil.eq(dist1, dist2, tol)) {
        return d_closestOcc;
      }
    }
    
    return closestAgent;
  }
  
  /**
   * Breadth-first flood fill from firstAgent: a member joins when its shape gap to an already
   * linked member, combined with their height difference, is within maxDistance. The result is
   * returned in visiting order and always includes firstAgent. For example, with maxDistance 2
   * (squared 4), a gap of 1.5 and a height difference of 1 give 2.25 + 1 = 3.25, so the agents are
   * linked.
   */
  private static Set<OccAgent> getOccsConnectedTo(OccAgent firstAgent, Set<OccAgent> allAgents, double maxDistance) {
    Set<OccAgent> open = new LinkedHashSet<OccAgent>();
    Set<OccAgent> remainingSources = new LinkedHashSet<OccAgent>(allAgents);
    remainingSources.remove(firstAgent);
    Set<OccAgent> close = new LinkedHashSet<OccAgent>();
    
    open.add(firstAgent);
    
    double maxDistSquared = maxDistance*maxDistance;
    
    while (!open.isEmpty()) {
      Set<OccAgent> toRemoveOpen = new LinkedHashSet<OccAgent>();
      Set<OccAgent> toAddOpen = new LinkedHashSet<OccAgent>();
      for (OccAgent agent : open) {
        if (close.contains(agent)) {
          continue;
        }
        
        Set<OccAgent> toRemoveRemaining = new LinkedHashSet<OccAgent>();
        for (OccAgent other : remainingSources) {
          if (close.contains(other) || open.contains(other)) {
            continue;
          }
          
          double gap = Inter.getOccGap(agent.getShape(), other.getShape());
          double distSquared = Math.pow(gap, 2) + Math.pow(agent.getPos().z - other.getPos().z, 2);
          if (distSquared <= maxDistSquared) {
            toAddOpen.add(other);
            toRemoveRemaining.add(other);
          }
        }
        // Linked agents leave remainingSources at once, so each is added to the frontier once.
        remainingSources.removeAll(toRemoveRemaining);
        
        toRemoveOpen.add(agent);
        close.add(agent);
      }
      
      open.addAll(toAddOpen);
      open.removeAll(toRemoveOpen);
    }
    
    return close;
  }
  
  /**
   * Set by doorCrossed() and consumed by the next getDesiredPlanner() call.
   */
  private boolean d_doorCrossed = false;
      
  @Override
  public void doorCrossed(double t, OccAgent agent, DoorQueue queue) {
    d_doorCrossed = true;
    
    
    d_currentPlanner.doorCrossed(t, agent, queue);
    if (!d_currentPlanner.equals(d_goalPathPlanner)) {
      d_goalPathPlanner.doorCrossed(t, agent, queue);
    }
    if (d_goToClosestPlanner != null && !d_currentPlanner.equals(d_goToClosestPlanner)) {
      d_goToClosestPlanner.doorCrossed(t, agent, queue);
    }
  }
  
  @Override
  public Predicate<WingedEdge> getTransientEdgeFilter(KB kb, OccAgent agent) {
    return d_currentPlanner.getTransientEdgeFilter(kb, agent);
  }

  /**
   * Identity check: true only while the goal planner itself is in use.
   */
  public boolean seeksGoal() {
    return d_currentPlanner == d_goalPathPlanner;
  }

  public RegroupPlanner.State getState() {
    return d_state;
  }
  
  /**
   * Seek behaviour that applies the group rules. A non-leader within leaderComfortDistance of the
   * fixed leader stops. Otherwise the seek speed is capped at the group's minimum velocity unless
   * the agent is on the non-leader side, then scaled or zeroed by the speed state. While the group
   * is not ready, the agent wanders its current room without seeking.
   */
  protected static class RegroupPlannerSeek extends Seek {
    
    private final double leaderComfortDistance = 1.0;
    
    private final RegroupPlanner pathPlanner;
    private final WanderRoom wanderRoom;

    public RegroupPlannerSeek(KB kb, OccAgent agent, RegroupPlanner pathPlanner) {
      super(kb, agent, pathPlanner, Double.NaN);
      
      this.pathPlanner = pathPlanner;
      this.wanderRoom = new WanderRoom(kb, agent, Collections.singleton(agent.getOcc().curNode), true);
    }
    
    @Override
    protected double calcSeekSpeed(KB kb, OccInfo oi, IParametric3D seekCurve) {
      
      if (pathPlanner.d_requiresLeader && pathPlanner.d_fixedLeader != null && oi.oa != pathPlanner.d_fixedLeader) {
        // non-leaders stop when close enough to the fixed leader
        double dist = oi.oa.getPos().distance(pathPlanner.d_fixedLeader.getPos());
        if (dist < leaderComfortDistance) {
          return 0;
        }
      }
      
      pathPlanner.updateSpeedState(kb, oi.oa);
      double speedLimit = pathPlanner.getState() != State.DISCONNECTED_NON_LEADER_SIDE ? pathPlanner.getMinVel() : Double.MAX_VALUE; // only restrict speed on connected/leader-side agents
      
      switch (pathPlanner.d_speedState) {
      case GO:
        double speed = super.calcSeekSpeed(kb, oi, seekCurve);
        return Math.min(speed, speedLimit);
        
      case SLOW_DOWN:
        double speedFraction = getSpeedFraction(kb.getCurrentSimTime() - pathPlanner.d_group.slowDownStart, pathPlanner.d_group.slowdownTime);
        // For example, a seek speed of 1.4, a minimum velocity of 1.0 and a fraction of 0.75 give
        // 0.75.
        speed = Math.min(super.calcSeekSpeed(kb, oi, seekCurve), speedLimit) * speedFraction;
        return speed;
        
      case STOP:
      default:
        return 0;
      }
    }
    
    @Override
    public SeekCurve generateSeekCurve(KB kb, OccAgent agent) throws LostException {
      
      // Refreshing the group first makes d_ready current before it is checked.
      pathPlanner.initGroup(agent, kb);
      
      if (!pathPlanner.d_ready) {
        SeekCurve curve = wanderRoom.generateSeekCurve(kb, agent);
        // A wander curve is marked as not seeking so it is not treated as progress toward the
        // goal.
        return curve.seeking ? new SeekCurve(curve.curve, curve.wallSlider, curve.transientPathFilter, false) : curve;
      } else {
        return super.generateSeekCurve(kb, agent);
      }
    }
    
    @Override
    public SeekInfo getSeekInfo(KB kb, OccInfo oi, SeekCurve seek) {
      // Matches generateSeekCurve() so the seek info comes from the same source as the curve.
      if (!pathPlanner.d_ready) {
        return wanderRoom.getSeekInfo(kb, oi, seek);
      } else {
        return super.getSeekInfo(kb, oi, seek);
      }
    }
  }
  
  /**
   * Safe wandering that hands over to a seek on the agent's regroup planner whenever the group is
   * not connected. Agents whose path follow does not use a RegroupPlanner always wander as the
   * base class does.
   */
  public static class RegroupPlannerWanderRoomSafe extends WanderRoomSafe {

    private final RegroupPlanner d_regroupPlanner;
    private final Seek d_regroupSeek;
    private final PathFollow d_pathFollow;
    
    public RegroupPlannerWanderRoomSafe(OccAgent agent, KB kb, ISeekCalc wanderSeek, Collection<ANode> rooms, IPathPlanner backupPlanner) {
      super(wanderSeek, rooms, backupPlanner);
      
      d_pathFollow = agent.getPathFollow();
      
      if (agent.getPathFollow() != null && agent.getPathFollow().getPathPlanner() instanceof RegroupPlanner) {
        d_regroupPlanner = (RegroupPlanner) agent.getPathFollow().getPathPlanner();
        d_regroupSeek = new Seek(kb, agent, d_regroupPlanner, Double.NaN);
      } else {
        d_regroupPlanner = null;
        d_regroupSeek = null;
      }
    }
    
    @Override
    public SeekCurve generateSeekCurve(KB kb, OccAgent agent) throws LostException {
      
      if (d_regroupPlanner == null) {
        return super.generateSeekCurve(kb, agent);
      }
      
      // updateState() runs at most once per sim time, so this call shares the result with update()
      // in the same tick.
      d_regroupPlanner.updateState(agent, kb);
      if (d_regroupPlanner.getState() == State.CONNECTED) {
        return super.generateSeekCurve(kb, agent);
      } else {
        return d_regroupSeek.generateSeekCurve(kb, agent);
      }
    }
    
    @Override
    public PathFollow getPathFollow(OccAgent agent) {
      return d_pathFollow;
    }
  }
  
  /**
   * Steering that applies the same speed cap and speed states as RegroupPlannerSeek, but to the
   * desired velocity vector.
   */
  protected static class RegroupPlannerMoveToGoal extends MoveToGoal {
    
    private RegroupPlanner pathPlanner;
    
    public RegroupPlannerMoveToGoal(KB kb, OccAgent agent, RegroupPlanner pathPlanner) {
      super(kb, agent, pathPlanner);
      this.pathPlanner = pathPlanner;
    }
    
    @Override
    public Steer steer(KB kb, OccAgent agent, SeekCurve seek, Predicate<OccAgent> agentFilter) {
      pathPlanner.initGroup(agent, kb);
      
      pathPlanner.updateSpeedState(kb, agent);
      double speedLimit = pathPlanner.getState() != State.DISCONNECTED_NON_LEADER_SIDE ? pathPlanner.getMinVel() : Double.MAX_VALUE; // only restrict speed on connected/leader-side agents
      
      Vector3d dir;
      
      switch (pathPlanner.d_speedState) {
      case GO:
        dir = clampVel(getDesiredVel(seek.curve, agent.getOcc(), kb), speedLimit);
        break;
        
      case SLOW_DOWN:
        double speedFraction = getSpeedFraction(kb.getCurrentSimTime() - pathPlanner.d_group.slowDownStart, pathPlanner.d_group.slowdownTime);
        dir = clampVel(getDesiredVel(seek.curve, agent.getOcc(), kb), speedLimit);
        dir.scale(speedFraction);
        break;
        
      case STOP:
      default:
        dir = new Vector3d(0, 0, 0);
        break;
      }
      
      return new Steer(null, dir, dir, agent.getOcc().priority, 1.0, Filters.acceptAll(), false, new OccAgent[0]);
    }
    
    /**
     * Scales the vector in place to the limit when it is longer; for example, (3,4,0) with limit 1
     * becomes (0.6,0.8,0).
     */
    private Vector3d clampVel(Vector3d desiredVel, double speedLimit) {
      if (desiredVel.length() <= speedLimit) {
        return desiredVel;
      }
      
      desiredVel.normalize();
      desiredVel.scale(speedLimit);
      return desiredVel;
    }
  }
  
  /**
   * @param timeFraction time currently passed since the beginning, i.e. as time - start
   * @param timeTotal total time 
   * @return fraction of speed to use in [0, 1] range.
   **/
  private static double getSpeedFraction(double timeFraction, double timeTotal) {
    double speedFraction = timeTotal != 0.0 ? 1.0 - Math.min(timeFraction / timeTotal, 1.0) : 0; // 0 time means 0-speed fraction
    assert speedFraction >= 0.0 && speedFraction <= 1.0;
    return speedFraction;
  }
  
  public double getMinVel() {
    return d_group.getMinVel();
  }
  
  /**
   * Only leader-side agents follow the group's slow-down or stop. An agent in the way keeps going
   * so it can clear the path for others. Every other case resets to GO.
   */
  public void updateSpeedState(KB kb, OccAgent agent) {
    
    OccGroup.SpeedState groupSpeedState = d_group.getSpeedState();
    
    d_speedState = SpeedState.GO;
    if (groupSpeedState == OccGroup.SpeedState.SLOW_DOWN && d_state == State.DISCONNECTED_LEADER_SIDE) {
      d_speedState = !isInTheWay(kb, false) ? SpeedState.SLOW_DOWN : SpeedState.GO; // only slow down leader-side agents that are not in the way
    } else if (groupSpeedState == OccGroup.SpeedState.STOP && d_state == State.DISCONNECTED_LEADER_SIDE) {
      d_speedState = !isInTheWay(kb, false) ? SpeedState.STOP : SpeedState.GO; // only stop leader-side agents that are not in the way
    }
  }
  
  /**
   * Refreshes this agent's in-the-way flag from its previous state and shares it with the group,
   * where other members can read it.
   */
  private void updateIsInTheWay(KB kb) {
    if (d_state != State.DISCONNECTED_LEADER_SIDE) { // only apply special behavior to leader-side agents
      d_isInTheWay = false;
    } else {
      // The call stores its result in d_isInTheWay, which is then passed to the group below.
      isInTheWay(kb, false);
    }
    
    // though this check will be initiated by specific agents, set the occ data for all agents to have the data available locally
    d_group.setInTheWay(d_agent, d_isInTheWay);
  }

  /**
   * With leaderOnly, only the temporary leader can be in the way. Between scans the cached flag is
   * returned. An agent in a node that should be exited is always in the way.
   */
  private boolean isInTheWay(KB kb, boolean leaderOnly) {

    if (leaderOnly && d_agent != d_tempLeader) {
      return false;
    }
    
    // only check the waiting occs occasionally
    if (kb.getCurrentSimTime() < d_nextSensesUpdateTime) {
      return d_isInTheWay;
    }

    if (d_agent.getOcc().curNode.shouldExitTransport()) {
      d_isInTheWay = true;
      return d_isInTheWay;
    }
    
    // see who's waiting here
    List<OccAgent> closeOccs = d_agent.getWaitingOccs(kb);
    
    // a waiting non-group agent means we're in the way; with cohesion, only if that agent is slow
    Set<OccAgent> groupMembers = d_group.getMembers();
    // Waiting group members never count. For example, with a cohesion factor of 0.3, the slowness
    // threshold passed to isSlow is 0.7, and it never drops below 0.01.
    d_isInTheWay = closeOccs
      .stream()
      .anyMatch(a -> !groupMembers.contains(a) && (COHESION_FACTOR == 0 || a.isSlow(kb, a.getAverageSpeedAlongPath(kb, 1), Math.max(1 - COHESION_FACTOR, 0.01))));
    
    d_nextSensesUpdateTime = kb.getCurrentSimTime() + SENSES_UPDATE_INTERVAL;
    return d_isInTheWay;
  }
  
  public OccAgent getTempLeader() {
    return d_tempLeader;
  }

  /**
   * Forwards the room to the goal and go-to-closest planners when they are LocallyQuickest
   * planners.
   */
  @Override
  public void setRoom(ANode room, OccAgent agent) {
    
    if (d_goalPathPlanner != null && d_goalPathPlanner instanceof LocallyQuickest) {
      ((LocallyQuickest) d_goalPathPlanner).setRoom(room, agent);
    }
    if (d_goToClosestPlanner != null && d_goToClosestPlanner instanceof LocallyQuickest) {
      ((LocallyQuickest) d_goToClosestPlanner).setRoom(room, agent);
    }
  }

  /**
   * Status published by getStatus() while the agent heads for the nearest member; it carries
   * d_distToCurrentGoal.
   */
  private static class PathToTempLeaderStatus implements IPathPlanner.IStatus {

    static final long serialVersionUID = 1L;

    public final double remainingDistToGoal; // remaining distance along the goal planner's path

    public PathToTempLeaderStatus(double remainingDistToGoal) {
      this.remainingDistToGoal = remainingDistToGoal;
    }
  }
}

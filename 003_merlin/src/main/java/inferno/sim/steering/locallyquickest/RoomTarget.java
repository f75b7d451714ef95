/*
 * A global steering target that counts as reached when an agent gets into any of a fixed set of
 * rooms. It offers no local targets. Its only estimate is the distance from a door to the goal,
 * and the goal is an edge goal built from the doors that lead into those rooms and pass the
 * agent's path filter. The goal is cached in transient fields together with the filter it was
 * built for. It is rebuilt when a different filter arrives, after invalidate, or after
 * deserialization. When no door passes the filter, a sentinel goal makes the estimate an immediate
 * no-path result.
 */
package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.data2.Mesh;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.CompletedFuture;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.Estimate;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathGen;
import inferno.sim.path.TriFilters;
import inferno.util.Util;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import melvotra.util.Filters;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Pair;
import melvotra.util.theUtil;

public class RoomTarget implements IGlobalTarget, Serializable {
  private static final long serialVersionUID = 1L;
  public final Set<ANode> targetRooms;
  
  /**
   * The assertion requires the rooms to arrive in a defined iteration order. A Set argument is
   * kept as the same object, and any other collection is copied into a LinkedIdentityHashSet,
   * which makeGoal later walks.
   */
  @SuppressWarnings("unchecked")
  public RoomTarget(Collection<? extends ANode> rooms) {
    assert Util.isOrdered(rooms);
    
    this.targetRooms = (rooms instanceof Set ? (Set<ANode>)rooms : new LinkedIdentityHashSet<>(rooms));
  }
  
  /**
   * Two targets are equal when their room sets are equal, so the cached goal fields play no part
   * in equality.
   */
  @Override
  public boolean equals(Object obj) {
    return (obj == this) || ((obj instanceof RoomTarget) && ((RoomTarget)obj).targetRooms.equals(this.targetRooms));
  }
  
  @Override
  public int hashCode() {
    // xor to avoid this from being consistent with the room hash
    return 0xDF32_FEE3 ^ targetRooms.hashCode();
  }

  /**
   * The room set never changes after construction, and update does no work and always returns 0.
   */
  @Override
  public boolean isStatic(KB kb) {
    return true;
  }

  @Override
  public int update(KB kb, OccAgent agent) {
    return 0;
  }
  
  /**
   * Clearing both cache fields forces the next getGoal call to rebuild the goal, even for an equal
   * filter.
   */
  @Override
  public void invalidate() {
    d_prevGoal = null;
    d_prevPathFilter = null;
  }
  
  /**
   * No local targets are offered and isLocalTarget rejects every target, so this target is reached
   * only through door-to-goal estimates.
   */
  @Override
  public Collection<? extends ILocalTarget> getLocalTargets(KB kb, OccAgent agent, ANode currentRoom) {
    return Collections.emptyList();
  }

  @Override
  public boolean isLocalTarget(ILocalTarget target) {
    return false;
  }
  
  /**
   * The triangle filter accepts target-room triangles only as they pass the danger filter, and it
   * is then turned into the agent's door-to-goal path filter used for both the goal and the
   * estimate.
   */
  @Override
  public Future<Estimate.DoorToGoalValue> getDistFromLocalTarget(KB kb, OccAgent agent, LocalDoorTarget localDoor, ANode currentRoom) {
    Predicate<Tri> triFilter = TriFilters.filterDangerous(Filters.accept(targetRooms), false);
    Predicate<PathChange> pathFilter = agent.generatePathFilter(kb, triFilter, EdgeFilters.acceptAll(), OccAgent.PathFilterType.DOOR_TO_GOAL);
    PathGen.IPathGoal goal = getGoal(pathFilter);
    
    // When no target door passes the filter, a completed no-path result is returned without
    // querying the path estimates.
    if (goal instanceof InvalidGoal) {
      return new CompletedFuture<>(Estimate.DoorToGoalValue.noPath(localDoor.door, goal));
    }
    
    return kb.getPathEstimates().doorToGoalDistance(localDoor.door, goal, currentRoom, pathFilter);
  }
  
  /**
   * These fields are transient, so a deserialized target starts with an empty cache and rebuilds
   * it on first use.
   */
  private transient PathGen.IPathGoal d_prevGoal;
  private transient Predicate<PathChange> d_prevPathFilter;
  
  /**
   * Returns the cached goal when the filter equals the previous one; otherwise it builds and
   * stores a new goal together with the filter it was built for.
   */
  protected PathGen.IPathGoal getGoal(Predicate<PathChange> pathFilter) {
    if (d_prevGoal == null || !theUtil.equal(pathFilter, d_prevPathFilter)) {
      d_prevGoal = makeGoal(pathFilter);
      d_prevPathFilter = pathFilter;
    }
    
    return d_prevGoal;
  }
  
  /**
   * Each door is tested from the triangle on the room's own side, so the filter judges the step
   * into the room. A door shared by two target rooms ends up in the set once.
   */
  protected PathGen.IPathGoal makeGoal(Predicate<PathChange> pathFilter) {
    Set<WingedEdge> doors = new LinkedIdentityHashSet<>();
    for (ANode room : targetRooms) {
      for (WingedEdge door : room.getDoorEdges()) {
        if (!door.isExit() && (door.getNode1() != door.getNode2())) { // don't allow exit edges or edges within a single node
          Tri targetTri = (door.t1.node == room ? door.t1 : door.t2);
          PathChange pc = new PathChange(targetTri, door);
          if (pathFilter.test(pc)) {
            doors.add(door);
          }
        }
      }
    }
    
    // An empty door set yields the shared sentinel instead of an edge goal.
    if (doors.isEmpty()) {
      return InvalidGoal.INSTANCE;
    }
    
    return PathGen.newEdgeGoal(doors);
  }
  
  /**
   * Sentinel goal for rooms that cannot be reached: it is never valid, never reports a reached
   * destination, and all its distances are 0.
   */
  private static class InvalidGoal implements PathGen.IPathGoal {
    public static InvalidGoal INSTANCE = new InvalidGoal();
    
    @Override
    public boolean isStatic(KB kb) {
      return true;
    }
    
    @Override
    public boolean isValid(Mesh.SplitEdge[] sedges, double radius) {
      return false;
    }
    
    @Override
    public double getMinDistance(Mesh.SplitEdge[] sedges, Point3d p) {
      return 0;
    }

    public double getMinDistance(WingedEdge edge, Mesh.SplitEdge[] sedges) {
      return 0;
    }
    
    @Override
    public double getDistance(Mesh.SplitEdge[] shortenedEdges, PathGen.GoalDest goalReached, Point3d p) {
      return 0;
    }
    
    @Override
    public PathGen.GoalDest testReached(PathChange pc) {
      return null;
    }
    
    @Override
    public TriPoint project(PathGen.GoalDest goalReached, Mesh.SplitEdge[] shortenedEdges, Point3d p) {
      return null;
    }
    
    @Override
    public Pair<PathGen.GoalDest, TriPoint> project(Mesh.SplitEdge[] shortenedEdges, Point3d p) {
      return null;
    }
  }
}

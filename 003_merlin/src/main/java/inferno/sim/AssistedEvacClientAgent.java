/*
 * Models a person who needs help to evacuate as a formation leader: helper agents reserve numbered
 * spots around it, then attach to those spots. Each turn, preMoveAssistedEvacClients first hands
 * out free spots to pending requests, ordered by distance and then by priority. It then turns each
 * spot's static local offset into a world position by rotating it to the client's heading and
 * tracing it onto the mesh. update refreshes the occupancy flags and the client's formationLeader
 * link, and lets the client move only if it needs no assistance, every spot is filled, or helpers
 * are detaching near an exit. Per-door records give the whole formation a free pass through a door
 * until all members have crossed or all have backed out.
 */
package inferno.sim;

import common.geom.Trig;

import inferno.data2.ANode;
import inferno.data2.CylinderShape;
import inferno.data2.DoorDir;
import inferno.data2.Mesh;
import inferno.data2.Occupant;
import inferno.data2.PolygonShape;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.ai.ExitGoal;
import inferno.geom.Util;
import inferno.geom.WallSlider;
import inferno.sim.ai.AiUtil;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathFilters;
import inferno.sim.steering.ITpSource;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Util3D;
import melvotra.util.Filters;
import melvotra.util.Pair;
import melvotra.util.theUtil;

public class AssistedEvacClientAgent implements IAgent, IFormationLeaderAgent, Serializable {
  
  static final long serialVersionUID = 1L;
  
  private Occupant occ;
  // initialised in constructor, serialised through writeSelfRefData
  private transient OccAgent[] attachedAgents;
  /**
   * Number of spots; fixed at construction as the size of the static offset list.
   */
  private int requiredAttachedAgentsCount;
  private int reservedSpotsCount;
  /**
   * isFullyOccupied and isUnoccupied are refreshed only in update, not on each attach or detach,
   * so they can lag by one turn.
   */
  private boolean isFullyOccupied = false;
  private boolean isUnoccupied = true;
  /**
   * Set once when helpers should leave near an exit; nothing shown resets it to false.
   */
  private boolean detach = false;
  /**
   * World-space target for each spot index, recomputed every turn by
   * updateAttachedAgentsPositions.
   */
  private final TriPoint[] attachedAgentsPositions;
  /**
   * Requests gathered since the last resolve as (helper, distance) pairs; emptied by
   * resolveReservations.
   */
  private transient List<Pair<OccAgent, Double>> reservations = new ArrayList<>();
  // filled in resolving reservations
  private transient Map<OccAgent, Integer> reservedSpots = new ConcurrentHashMap<>();
  private int attachedAgentsCount;
  /**
   * Keyed by object identity, so a helper is found only through the exact instance that attached.
   */
  private transient Map<OccAgent, Integer> indexMap = new IdentityHashMap<>();
  /**
   * Min-heap of unreserved spot indices, so the lowest free index is always handed out first;
   * cancelled spots are pushed back in.
   */
  private PriorityQueue<Integer> remainingFreeAttachedAgentsPositions;
  /**
   * One crossing record per door that the formation is currently passing through as a group.
   */
  private transient Map<DoorQueue, AssistedEvacClientAgent.DoorCrossing> freePassDoors = new HashMap<>();
  private OccAgent agent;
  /** Local points defining the attached agents positions relative to this agent.
      This list should not be modified */
  private List<Point3d> staticAttachedAgentsPositions;
  private KB kb;
  private boolean willEnd = false;

  public AssistedEvacClientAgent(Occupant occ, OccAgent agent, List<Point3d> getStaticAttachedAgentsPositions,
          KB kb) {
    this.occ = occ;
    this.agent = agent;
    // the provided list must be immutable for this to work
    // hence, this field is assigned a link to the passed list instead of using a copy
    this.staticAttachedAgentsPositions = getStaticAttachedAgentsPositions;
    this.kb = kb;

    this.requiredAttachedAgentsCount = getStaticAttachedAgentsPositions.size();
    attachedAgentsPositions = new TriPoint[requiredAttachedAgentsCount];
    // Every slot starts as the same shared point at infinity with no triangle. That point never
    // equals a rotated target, so the first position update always traces. Slots are replaced,
    // never mutated, so sharing the instance is harmless.
    java.util.Arrays.fill(attachedAgentsPositions,
            new TriPoint(null, new Point3d(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY)));
    this.attachedAgents = new OccAgent[requiredAttachedAgentsCount];
    // Field initializers have already run at this point, so init can read reservedSpots (still
    // empty) during the first position update.
    init(kb, kb.getParams());
  }
  
  /**
   * These fields are transient and are written here by hand. readSelfRefData reads them back in
   * the same order with matching casts, so the two methods must change together.
   */
  public void writeSelfRefData(ObjectOutputStream oos) throws IOException {
    oos.writeObject(attachedAgents);
    oos.writeObject(freePassDoors);
    oos.writeObject(reservations);
    oos.writeObject(reservedSpots);
    oos.writeObject(indexMap);
  }

  @SuppressWarnings("unchecked")
  public void readSelfRefData(ObjectInputStream ois) throws IOException, ClassNotFoundException {
    attachedAgents = (OccAgent[]) ois.readObject();
    freePassDoors = (Map<DoorQueue, DoorCrossing>) ois.readObject();
    reservations = (List<Pair<OccAgent, Double>>) ois.readObject();
    reservedSpots = (Map<OccAgent, Integer>) ois.readObject();
    indexMap = (Map<OccAgent, Integer>) ois.readObject();
  }
  
  /**
   * Reservations are resolved before positions are recomputed, so a helper that wins a spot this
   * turn already has a traced target. If the client has a pending update packet, its transient
   * path filter is used; otherwise every path change is accepted.
   */
  public void preMoveAssistedEvacClients(KB kb) {
    resolveReservations();
    OccAgent.UpdatePacket nextLoc = agent.getUpdatePacket();
    updateAttachedAgentsPositions(kb,
            occ.loc, occ.orient, nextLoc != null  ? nextLoc.seek.transientPathFilter : Filters.<PathChange>alwaysTrue());
  }
  
  /**
   * True only if at least one helper is attached, the current goal is an ExitGoal, and the
   * remaining path distance is finite and shorter than the body's enclosing radius plus 1. For
   * example, with a radius of 0.3 the helpers detach once the client is within 1.3 of the goal.
   */
  private boolean shouldHelpersDetach(KB kb) {
    if (this.attachedAgentsCount == 0
            || !(AiUtil.getCurrentGoal(agent).getGoal() instanceof ExitGoal)) {
      return false;
    }
    double distToGoal = agent.getPathFollow().getRemainingDistance(agent, true);
    return Double.isFinite(distToGoal) && distToGoal < (occ.bodyShape.getEnclosingRadius() + 1.0);
  }

  private void resolveReservations() {
    // sort reservations on distance to target pos first, then with
    // highest priority occagent first
    reservations.sort(new Comparator<Pair<OccAgent, Double>>() {

      @Override
      public int compare(Pair<OccAgent, Double> o1, Pair<OccAgent, Double> o2) {
        // first compare on distance to target pos
        int comp;
        // Two infinite distances count as equal, so unreachable requesters fall through to the
        // priority comparison.
        if (Double.isInfinite(o1.v2) && Double.isInfinite(o2.v2)) {
          comp = 0;
        } else {
          comp = theUtil.compare(o1.v2, o2.v2, 1e-6);
        }
        if (comp != 0) return comp;
        // otherwise compare on priority
        return -Double.compare(o1.v1.getOcc().priority, o2.v1.getOcc().priority);
      }
    });

    // Requests are handled in sorted order until no spot is left. A helper that already holds a
    // spot, including one that asked twice in the same batch, is skipped so it never takes a
    // second spot.
    for (Pair<OccAgent, Double> res : reservations) {
      OccAgent oa = res.v1;
      // if fully reserved, no free positions left; break
      if (reservedSpotsCount == requiredAttachedAgentsCount) {
        break;
      }
      // if already reserved: skip
      if (reservedSpots.get(oa) != null) {
        continue;
      }
      // if no free positions left: break
      if (this.remainingFreeAttachedAgentsPositions.isEmpty()) {
        break;
      }
      // get the spot
      Integer spot = remainingFreeAttachedAgentsPositions.poll();
      reservedSpotsCount++;
      reservedSpots.put(oa, spot);
    }
    // Requests that got no spot are dropped, not carried over; the helper must call
    // requestReservation again on a later turn.
    reservations.clear();
  }

  @Override
  public boolean init(KB kb, Param p) {
    // here the reservedSpots collection should already have been initialised
    remainingFreeAttachedAgentsPositions = new PriorityQueue<>();
    // At construction no spot has a helper, so every position is left as the untraced rotated
    // offset with a null triangle.
    updateAttachedAgentsPositions(kb,
            occ.loc, occ.orient, Filters.<PathChange>alwaysTrue());
    // Every index from 0 to the spot count minus 1 starts free.
    for (int id = 0; id < attachedAgentsPositions.length; id++) {
      remainingFreeAttachedAgentsPositions.add(id);
    }

    // A zero-length update sets the initial flags and whether the client can move.
    update(kb, p, 0.0);
    return true;
  }
  
  /**
   * Tracks, for one door, which formation members currently stand on the far side, relative to the
   * direction first reported.
   */
  private static class DoorCrossing implements Serializable {
    
    static final long serialVersionUID = 1L;
    
    private HashMap<OccAgent, Boolean> passedThrough = new HashMap<>();
    private DoorDir doorDir;

    public DoorCrossing(List<OccAgent> agents, DoorDir doorDir) {
      this.doorDir = doorDir;
      // The list includes one entry per attachment slot plus the client, and every entry starts as
      // not crossed.
      for (OccAgent agent : agents) {
        passedThrough.put(agent, false);
      }
    }

    /**
     * An empty map counts as all crossed; the same holds for allBackedUp.
     */
    public boolean allCrossed() {
      for (Boolean crossed : passedThrough.values()) {
        if (!crossed) {
          return false;
        }
      }
      return true;
    }

    public boolean allBackedUp() {
      for (Boolean crossed : passedThrough.values()) {
        if (crossed) {
          return false;
        }
      }
      return true;
    }

    public void addCrossing(OccAgent crossingAgent) {
      passedThrough.put(crossingAgent, true);
    }

    public void removeCrossing(OccAgent crossingAgent) {
      passedThrough.put(crossingAgent, false);
    }

  }

  /**
   * Adds the spot's local offset to the client position and rotates the sum about the client by
   * the angle between the +x axis and the client's orientation. If the result equals the old
   * position and that position already lies on a triangle, the old TriPoint is reused without
   * tracing. oldHelperLoc must be non-null, because its point is read directly.
   */
  public TriPoint getDesiredHelperPosition(KB kb, Point3d clientPos, Vector3d clientOrient,
          int spot, OccAgent helper, TriPoint oldHelperLoc,
          Predicate<PathChange> tPathFilter) {
    BiFunction<TriPoint, Point3d, TriPoint> findAttachedAgentPos = (helperLoc, pNew) -> {
      // apply forcing filter to force agents through doors
      Predicate<PathChange> pathFilter = tPathFilter;
      Pair<WingedEdge, DoorDir> targetDoor = agent.getTargetDoor(false);
      // While the client is heading for a specific door, a path change is accepted only if it
      // avoids every flow-rate door or crosses the target door in the intended direction. This
      // keeps helpers from being routed through a different door.
      if (targetDoor != null) {
        Predicate<WingedEdge> rejectFlowrateDoors = EdgeFilters.rejectAllFlowrateDoors(kb);
        Predicate<PathChange> filter = Filters.or(
                PathFilters.filterEdges(rejectFlowrateDoors),
                PathFilters.acceptDoorDir(targetDoor.v1, targetDoor.v2));
        pathFilter = Filters.and(pathFilter, filter);
      }

      // Traces from the client's location and, if the helper has a previous on-mesh location, also
      // from there. The result whose 2D distance to the target is smaller wins, and the
      // client-side result wins ties.
      TriPoint newLoc1 = findPointOnMesh(agent.getLoc(), pNew, helper, pathFilter);
      if (helper == null || helperLoc == null || helperLoc.tri == null) {
          return newLoc1;
      } else {
        double dist1 = Util.dist2d(newLoc1.p, pNew);
        TriPoint newLoc2 = findPointOnMesh(helperLoc, pNew, helper, pathFilter);
        double dist2 = Util.dist2d(newLoc2.p, pNew);
        return dist1 <= dist2 ? newLoc1 : newLoc2;
      }
    };

    final Point3d pivot = clientPos;
    Point3d attachedAgentPos = staticAttachedAgentsPositions.get(spot);
    final Point3d pNew = new Point3d(attachedAgentPos);
    pNew.add(clientPos);
    Vector3d ref = new Vector3d(1, 0, clientPos.z);
    final double angle = Trig.angle(ref, clientOrient);
    PolygonShape.rotatePoint(pNew, pivot, angle);
    if (pNew.equals(oldHelperLoc.p) && oldHelperLoc.tri != null) {
       return oldHelperLoc;
    } else {
      return findAttachedAgentPos.apply(oldHelperLoc, pNew);
    }
  }
  
  private void updateAttachedAgentsPositions(KB kb, Point3d position, Vector3d direction,
          Predicate<PathChange> tPathFilter) {
    // Inverts reservedSpots into an index-to-helper array. An attached helper takes precedence
    // over a reserver for the same spot. Spots with neither are left untraced.
    OccAgent resSpots[] = new OccAgent[staticAttachedAgentsPositions.size()];
    for (Map.Entry<OccAgent, Integer> entry : reservedSpots.entrySet()) {
      resSpots[entry.getValue()] = entry.getKey();
    }
    for (int m = 0; m < staticAttachedAgentsPositions.size(); m++) {
      TriPoint oldLoc = attachedAgentsPositions[m];
      OccAgent helper = attachedAgents[m];
      if (helper == null) {
        helper = resSpots[m];
      }
      attachedAgentsPositions[m] = getDesiredHelperPosition(kb, position, direction, m, helper, oldLoc, tPathFilter);
    }
  }
  
  /**
   * This method attaches an occAgent to the occupant of the AssistedEvacClient, using the provided TpSource.
   * This TpSource must be an AttachmentTpSrc, possibly wrapped in a BackupTpSource.
   *
   * @param agent The agent to attach
   * @param spot The spot that the agent has to use
   * @return whether the attachment was successful
   */
  public synchronized boolean attachAgent(OccAgent agent, ITpSource spot) {
    // A BackupTpSource is unwrapped to its desired source, so callers can pass the object returned
    // by getReservedSpotWithBackup.
    if (spot instanceof ITpSource.BackupTpSource) {
      spot = ((ITpSource.BackupTpSource)spot).desired;
    }
    assert(spot instanceof AttachmentTpSrc);

    if (!(spot instanceof AttachmentTpSrc)) {
      return false;
    }

    AttachmentTpSrc s = (AttachmentTpSrc) spot;
    int index = ((AttachmentTpSrc) s).ix;
    assert(index != -1);
    // The reservation for this spot is not removed here; detachAgent later cancels it through
    // cancelReservation.
    attachedAgents[index] = agent;
    indexMap.put(agent, index);
    // Marks the helper passive and points it at this leader, so its movement is driven by the
    // formation.
    agent.getOcc().isPassive = true;
    agent.getOcc().formationLeader = this;
    attachedAgentsCount += 1;
    
    return true;
  }

  public boolean isFullyOccupied() {
    return this.isFullyOccupied;
  }

  public boolean isUnoccupied() {
    return this.isUnoccupied;
  }
  
  public boolean shouldDetach() {
    return detach || agent.isDone();
  }

  public synchronized void detachAgent(OccAgent agent) {
    for (int i = 0; i < attachedAgents.length; i++) {
      // Matches by equals, not by identity as indexMap does.
      if (attachedAgents[i] == null || !attachedAgents[i].equals(agent)) continue;

      attachedAgents[i] = null;
      indexMap.remove(agent);
      agent.getOcc().isPassive = false;
      agent.getOcc().formationLeader = null;
      attachedAgentsCount -= 1;
      // Returns the helper's reserved spot to the free queue, so resolveReservations can hand it
      // out again.
      cancelReservation(agent);
      break;
    }
    // When the last helper leaves, movement is re-evaluated at once and willEnd is raised. This
    // runs even if the given agent was not attached.
    if (attachedAgentsCount == 0) {
      updateMovement();
      willEnd = true;
    }
  }
  
  public synchronized void requestReservation(OccAgent agent, double dist) {
    reservations.add(new Pair<>(agent, dist));
  }

  /**
   * Returns false if the agent held no reservation; nothing changes in that case.
   */
  public synchronized boolean cancelReservation(OccAgent agent) {
    Integer spot = reservedSpots.get(agent);
    if (spot != null) {
      reservedSpots.remove(agent);
      reservedSpotsCount -= 1;
      this.remainingFreeAttachedAgentsPositions.add(spot);
      return true;
    }
    return false;
  }
  
  /**
   * The returned source captures the spot's position when it is created, so a fresh one is needed
   * after each position update to follow the client.
   */
  public AssistedEvacClientAgent.AttachmentTpSrc getReservedSpot(OccAgent agent) {
    Integer spot = reservedSpots.get(agent);
    if (spot == null) {
      return null;
    } else {
      return new AssistedEvacClientAgent.AttachmentTpSrc(this, spot);
    }
  }
  
  public ITpSource getReservedSpotWithBackup(OccAgent agent) {
    AssistedEvacClientAgent.AttachmentTpSrc spot = getReservedSpot(agent);
    if (spot == null) {
      return null;
    } else {
      // The spot is the desired target, and the helper's own position serves as the fallback
      // source.
      return new ITpSource.BackupTpSource (
              spot,
              new ITpSource.AgentTpSource(agent));
    }
  }

  /**
   * The helper must be attached; the index comes from the identity map that attachAgent filled.
   */
  public synchronized ITpSource getAttachedAgentsPos(OccAgent agent) {
    Integer index = indexMap.get(agent);
    assert(index != null);
    return new AssistedEvacClientAgent.AttachmentTpSrc(this, index);
  }

  public boolean isAttached(OccAgent agent) {
    return getAttachedSpot(agent) != -1;
  }

  /**
   * Linear scan over the slots, returning the index of the first match or -1 if the agent is not
   * attached.
   */
  public int getAttachedSpot(OccAgent agent) {
    for (int i = 0; i < attachedAgents.length; i++) {
      if (Objects.equals(attachedAgents[i], agent)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * A live key view of the concurrent map, so it reflects later reservations and cancellations.
   */
  public Set<OccAgent> getReservedSpots() {
    return this.reservedSpots.keySet();
  }

  public boolean isPartiallyReserved() {
    return this.reservedSpotsCount > 0 && this.reservedSpotsCount < this.requiredAttachedAgentsCount;
  }

  public boolean isFullyReserved() {
    return this.reservedSpotsCount == this.requiredAttachedAgentsCount;
  }

  public int getMissingReservationCount() {
    return requiredAttachedAgentsCount - reservedSpotsCount;
  }

  public int getMissingAttachedAgentsCount() {
    return requiredAttachedAgentsCount - attachedAgentsCount;
  }
  
  public int getAttachedAgentsCount() {
    return this.attachedAgentsCount;
  }

  public int getRequiredAttachedAgentsCount() {
    return requiredAttachedAgentsCount;
  }

  @Override
  public List<OccAgent> getFormation() {
    ArrayList<OccAgent> formation = new ArrayList<>();
    getFormation(formation::add);
    return formation;
  }

  /**
   * The client is always passed first, followed by the attached helpers in spot order; empty slots
   * are skipped.
   */
  public void getFormation(Consumer<OccAgent> formation) {
    formation.accept(agent);
    for (OccAgent agent : attachedAgents) {
      if (agent != null) {
        formation.accept(agent);
      }
    }
  }

  @Override
  public int getFormationSize() {
    return getFormation().size();
  }

  @Override
  public void formationCrossingDoor(DoorQueue door, OccAgent crossingAgent, DoorDir doorDir) {
    DoorCrossing dc = this.freePassDoors.get(door);
    if (dc == null) {
      // register all attached agents and the client for this door
      List<OccAgent> agents
          = new ArrayList<>(Arrays.asList(attachedAgents));
      agents.add(agent);
      dc = new DoorCrossing(agents, doorDir);
      this.freePassDoors.put(door, dc);
    }
    if (doorDir.equals(dc.doorDir)) {
      dc.addCrossing(crossingAgent);
    } else {
      dc.removeCrossing(crossingAgent);
    }

    // free pass ends once everyone crossed or everyone backed up
    if (dc.allCrossed() || dc.allBackedUp()) {
      this.freePassDoors.remove(door);
    }
  }

  @Override
  public boolean isFreePassDoor(DoorQueue door) {
    return this.freePassDoors.containsKey(door);
  }

  @Override
  public boolean isPartiallyInNodeFormation(ANode node) {
    return getFormation().stream().anyMatch(agent -> Objects.equals(agent.getOcc().curNode, node));
  }

  @Override
  public boolean formationInLimitedNode() {
    List<OccAgent> formation = getFormation();
    if (formation.isEmpty()) return false;
    for (OccAgent a : formation) {
      if (a.getOcc().curNode.getMaxOccupants() != Integer.MAX_VALUE) return true;
    }
    return false;
  }
  
  /**
   * With no helper, returns the target point with a null triangle and no trace. Otherwise it
   * repeatedly traces a cylinder, sized to the smaller of the client and helper radii, from the
   * last valid point towards the target. For example, from 2.0 away a trace that stops 1.2 away
   * continues from there; if the next stop is 1.3 away, the 1.2 point is returned.
   */
  private TriPoint findPointOnMesh(TriPoint startLoc, Point3d pNew,
      OccAgent helper, Predicate<PathChange> pathFilter) {
    Mesh mesh = kb.getMesh();
    if (helper == null) return new TriPoint(null, pNew);
    double traceRadius = Math.min(
        agent.getGeometryRadius(),
        helper != null ? helper.getGeometryRadius() : Double.POSITIVE_INFINITY);
    TriPoint lastValidLoc = startLoc;
    Vector3d dir = Util3D.vector(startLoc.p, pNew);
    dir.z = 0;
    double distLast = dir.length();
    double dist = distLast;
    final double distTol = 0.1;
    // The loop ends on a null trace, on a step that gets no closer, or on reaching within 0.1 of
    // the target.
    while (dist > distTol) {
      Mesh.ShapeTrace trace = mesh.traceMovingShape(lastValidLoc, dir, pathFilter, 1.0,
          new CylinderShape(lastValidLoc.p, traceRadius, traceRadius, 0, dir, occ.id));
      if (trace == null) return lastValidLoc;
      dist = Util.dist2d(trace.loc.p, pNew);
      if (dist >= distLast) return lastValidLoc;
      if (dist <= distTol) return trace.loc;
      lastValidLoc = trace.loc;
      distLast = dist;
      Vector3d newDir = Util3D.vector(lastValidLoc.p, pNew);
      newDir.z = 0;
      //  if collided with boundary, slide along boundary
      if (trace.boundary != null) {
        WallSlider slider = new WallSlider(
            lastValidLoc.p, pathFilter, Collections.singletonList(trace.boundary));
        newDir = slider.slide(newDir, false);
      }
      dir = newDir;
    }
    return lastValidLoc;
  }

  public static class AttachmentTpSrc implements ITpSource, Serializable {

    private static final long serialVersionUID = 1L;
    public final AssistedEvacClientAgent agent;
    public final int ix;
    public final TriPoint loc;

    public AttachmentTpSrc(AssistedEvacClientAgent agent, int ix) {
      this.agent = agent;
      this.ix = ix;
      // The position is copied into this source when it is created and does not follow later
      // position updates.
      this.loc = agent.attachedAgentsPositions[ix];
    }

    /**
     * Two sources are equal if they point at the same leader instance and the same spot index;
     * hashCode uses the same two values.
     */
    @Override
    public boolean equals(Object obj) {
      return obj == this ||
              ((obj instanceof AttachmentTpSrc)
              && ((AttachmentTpSrc) obj).agent == agent
              && ((AttachmentTpSrc) obj).ix == ix);
    }

    @Override
    public int hashCode() {
      return 0x11238BE ^ (System.identityHashCode(agent) + ix);
    }

    @Override
    public boolean isStatic() {
      return true;
    }

    @Override
    public TriPoint getTriPoint() {
      return loc;
    }

  }

  @Override
  public boolean isDone() {
    return false;
  }

  @Override
  public void preMove(KB kb, Param p, double dt) {
  }

  @Override
  public void update(KB kb, Param p, double dt) {
    // Occupancy flags are recomputed from the attached count on every update.
    isFullyOccupied = attachedAgentsCount == requiredAttachedAgentsCount;
    isUnoccupied = attachedAgentsCount == 0;
    if (attachedAgentsCount == 0) {
      if (occ.formationLeader == this) {
        occ.formationLeader = null;
      }
    } else {
      // A client with helpers must lead itself or have no leader; the link is claimed when it is
      // free.
      assert(occ.formationLeader == null || occ.formationLeader == this)
              : String.format("Formation leader unexpectedly set to %s",
                      occ.formationLeader.getName());
      if (occ.formationLeader == null) {
        occ.formationLeader = this;
      }
    }
    
    updateMovement();
  }
  
  private void updateMovement() {
    // if it decides to abandon the client, lift the movement prohibition
    // important: must happen before updateCanMove
    if (shouldHelpersDetach(kb)) {
      detach = true;
      agent.getOcc().requiresAssistance = false;
      // clear reservations
      reservedSpots.clear();
    }

    // always update, not only when detach
    updateCanMove();
  }

  // update whether the agent can move
  public void updateCanMove() {
    // The client may move if it needs no assistance, all spots are filled, or helpers are
    // detaching.
    boolean canMove = !occ.requiresAssistance
          || isFullyOccupied()
          || detach;
    agent.setCanMove(canMove);
  }

  @Override
  public String getName() {
    return agent.getName();
  }

  @Override
  public OccAgent getOccAgent() {
    return agent;
  }

  @Override
  public int getFormationCorrespondingOccCount() {
    int correspondingOccCount = 0;
    // Sums each formation member's corresponding-occupant count, including the client's own.
    for (OccAgent a : getFormation()) correspondingOccCount += a.getCorrespondingOccCount();
    return correspondingOccCount;
  }

  public Occupant getOcc() {
    // Reads the occupant through the wrapped OccAgent, not through the occ field.
    return getOccAgent().getOcc();
  }

  public boolean willEnd() {
    return willEnd;
  }
  
}

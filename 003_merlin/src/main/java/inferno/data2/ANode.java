package inferno.data2;

import inferno.geom.ConnectedMesh;
import inferno.geom.EmptyDensityField;
import inferno.geom.IDensityField;
import inferno.geom.NodeUtil;
import inferno.geom.Util;
import inferno.geom.ValueFld;
import inferno.geom.VectorFld;
import inferno.geom.VorDensityField;
import inferno.sim.DoorQueue;
import inferno.sim.ElevatorModel;
import inferno.sim.IDoorFlowrate;
import inferno.sim.KB;
import inferno.sim.KnownFuncs;
import inferno.sim.OccAgent;
import inferno.sim.OccSource;
import inferno.sim.Param;
import inferno.sim.path.DoorQueueEstimate;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Vector;
import java.util.function.Function;
import java.util.function.IntToDoubleFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Quat4d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.Inter2D;
import melvotra.geometry.RTree;
import melvotra.geometry.TriInterpolator3d;
import melvotra.geometry.Util2D;
import melvotra.geometry.objs.LineSeg;
import melvotra.units.UnitDouble;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Pair;
import melvotra.util.stat.IDistributedVal;
import melvotra.util.theUtil;

//--------------------------------------------------------------------------------------------------
/**
 * Represents an area.
**/
//==================================================================================================
public class ANode implements Serializable, IAnimSrc
{
  static final long serialVersionUID = 1L;
  
  //------------------------------------------------------------------------------------------------
  // PRIVATE CONSTANTS

  /** How frequently door distance map on nodes with traffic is updated. */
  private static final double DT_DIST_MAP = 1.0;
  
  /** Max distance an agent can be within of a door to be considered close enough to actively using it */
  private static final double ACTIVE_DOOR_DIST = 1.0;
  
  /** Time since last observed active use of a door to ignore traffic through the door. */
  private static final double T_DOOR_ACTIVE_MEMORY = 15.0;

  //------------------------------------------------------------------------------------------------
  /** Instance fields **/
  
  /** Name assigned to this node. (Should not be null) */
  public final String name;

  public StairData stairData = null;

  // these fields are updated during the simulation as agents enter/depart this node
  private double d_tForFirstPersonEntering;
  private double d_tForLastPersonEntering;
  private double d_tForLastPersonExiting;
  private double d_area;
  private int d_numOccupants;
  private int d_correspondingNumOccupants;
  private int d_peakOccupants;
  private int d_maxOccupants;
  private transient OccAgent d_lastPersonExiting;
  private boolean d_maxOccupantsDefinedByUser;
  private int d_numExitedVia;
  private int d_tsEntered, d_tsCorrespondingEntered, d_enteringCount;
  private transient HashSet<OccAgent> d_enteringAgents = new HashSet<OccAgent>();
  private ITimeEstimate d_closedFor;
  private DoorDir d_doorDir;
  private Set<DoorDir> d_doorDirOverride;
  
  public transient DoorQueue doorQueue = null;
  private transient List<Tri> d_mesh;
  private transient List<ANode> d_adjNodes;
  private transient List<WingedEdge> d_doorEdges;
  private transient Set<Occupant> d_totalUsage;
  private transient Set<OccAgent> d_currentUsage;
  private transient IDensityField d_densityField;
  private transient AABox d_geometryBounds;
  private Set<WingedEdge> d_doorsOutOfRoom;
  
  // this is used by the animation code to reexamine a node between frames
  private int d_animationId;
  // offset of this node in the animation space
  private Vector3d d_animOffset;
  private Quat4d d_animRot;

  private ElevatorLevel d_elevatorLevel;
  
  /** scales node radius to allow occupants to more easily go through a node (use <1 to speed up, >1 to slow down) */
  private Double d_occRadMod;
  
  /** optional user specified tags associated with node for restricting movement of occupants */
  private List<Tag> d_tags;

  //------------------------------------------------------------------------------------------------
  // TRANSIENT STATE
  //------------------------------------------------------------------------------------------------
  
  //------------------------------------------------------------------------------------------------
  // TRANSIENT IMMUTABLE STATE
  private transient Object d_subMeshLock = new Object();
  private transient SubMesh d_subMesh;
  
  // TRANSIENT MODEL STATE
  private transient Object d_distMapLock = new Object();
  private double d_tDistMapUpdate;  // time current distance map was updated
  private Set<WingedEdge> d_activeDistMapDoors; // set of currently used doors to build distance map
  private Map<Set<WingedEdge>, Integer> d_distMapIds;
  private Map<WingedEdge, Double> d_doorTLastObservedActive;
  private transient SoftReference<DistFldInfo> d_distMap;
  private transient Map<Set<WingedEdge>, SoftReference<DistFldInfo>> d_doorsDistFlds;
  private transient TriInterpolator3d[] d_subMeshTriInfo;
  
  private List<OccSource> d_occSources;
  
  /** First map is set to destination elevator for the next set of doors for the path */
  private Map<IElevator, Set<WingedEdge>> d_elevatorRestrictions;

  private Capacity d_capacity;
  private boolean d_maxCapacityReached;
  private boolean d_updateMaxCapacity = false;
  
  public static class DistFldInfo implements Serializable
  { static final long serialVersionUID = 1L;
    
    public final ValueFld dists;
    public final VectorFld maxDistDirs;
    
    public DistFldInfo(ValueFld dists, VectorFld maxDistDirs)
    { this.dists = dists;
      this.maxDistDirs = maxDistDirs;
    }
  }
  
  //------------------------------------------------------------------------------------------------
  // METHODS
  
  //------------------------------------------------------------------------------------------------
  // Constructors, Finalizers, Factories, Initializers/Setup

  //------------------------------------------------------------------------------------------------
  /** Constructor **/
  public ANode(String name_)
  { name = name_;
    d_tForFirstPersonEntering = Double.MAX_VALUE;
    d_tForLastPersonEntering = Double.MAX_VALUE;
    d_tForLastPersonExiting = 0;
    d_area = Double.NaN;
    d_numOccupants = 0;
    d_correspondingNumOccupants = 0;
    d_maxOccupants = Integer.MAX_VALUE;
    d_numExitedVia = 0;
    d_tsEntered = 0;
    d_tsCorrespondingEntered = 0;
    d_enteringCount = 0;
    d_lastPersonExiting = null;
    d_closedFor = null;  // scope: status that changes over time should not be stored in Node?
    d_doorDir = null;
    d_doorDirOverride = new LinkedHashSet<>(2);
    d_maxCapacityReached = false;
    d_mesh = new Vector<Tri>();
    d_adjNodes = new ArrayList<ANode>();
    d_doorEdges = new ArrayList<WingedEdge>();
    d_totalUsage = new IdentityHashSet<Occupant>();
    d_currentUsage = new IdentityHashSet<OccAgent>();
    d_densityField = EmptyDensityField.INSTANCE;
    d_distMapIds = new HashMap<>();
    d_doorsDistFlds = new HashMap<>();
    d_doorTLastObservedActive = new IdentityHashMap<>();
    d_animationId = -1;
    d_animOffset = new Vector3d(0.0, 0.0, 0.0);
    d_animRot = new Quat4d();
    d_tags = Collections.emptyList();
    d_occRadMod = null;
    
    d_tDistMapUpdate = 0;
  }
  
  //------------------------------------------------------------------------------------------------
  /** Partial serialization. Transient data must be initialized by caller later. **/
  public void writeSelfRefData(ObjectOutputStream oos) throws IOException
  {
    // Write order must match readSelfRefData exactly, since fields are read back in order by
    // position.
    oos.writeObject(doorQueue);
    oos.writeObject(d_mesh);
    oos.writeObject(d_adjNodes);
    oos.writeObject(d_doorEdges);
    oos.writeObject(d_totalUsage);
    oos.writeObject(d_densityField);
    oos.writeObject(d_currentUsage);
    oos.writeObject(d_enteringAgents);
    oos.writeObject(d_lastPersonExiting);
  }

  //------------------------------------------------------------------------------------------------
  /** Partial deserialization **/
  public void readSelfRefData(ObjectInputStream ois) throws IOException, ClassNotFoundException
  {
    doorQueue = (DoorQueue)ois.readObject();
    d_mesh = (List<Tri>)ois.readObject();
    d_adjNodes = (List<ANode>)ois.readObject();
    d_doorEdges = (List<WingedEdge>)ois.readObject();
    d_totalUsage = (Set<Occupant>)ois.readObject();
    d_densityField = (IDensityField)ois.readObject();
    d_currentUsage = (Set<OccAgent>)ois.readObject();
    d_enteringAgents = (HashSet<OccAgent>)ois.readObject();
    d_lastPersonExiting = (OccAgent)ois.readObject();
  }
  
  /**
   * Locks and the soft-reference cache are transient and are rebuilt empty here; older serialized
   * forms lacking the activity or id maps get empty ones.
   */
  private void readObject(ObjectInputStream in) throws IOException,ClassNotFoundException
  { in.defaultReadObject();
    d_distMapLock = new Object();
    d_subMeshLock = new Object();
    d_doorsDistFlds = new HashMap<>();
    if (d_doorTLastObservedActive == null) // for backwards compatibility
    { d_doorTLastObservedActive = new IdentityHashMap<>();
    }
    if (d_distMapIds == null)
    { d_distMapIds = new HashMap<>();
    }
  }

  //------------------------------------------------------------------------------------------------
  /*+++Doors leading out of the room.+++*/
  public synchronized Set<WingedEdge> getDoorsOutOfRoom()
  { if (isDoor()) return Collections.emptySet();
    if (d_doorsOutOfRoom == null)
    { d_doorsOutOfRoom = new LinkedIdentityHashSet<WingedEdge>(theUtil.filter(getDoorEdges(), d -> d.getAdjNode(this) != this));
      if (d_doorsOutOfRoom.isEmpty())
        d_doorsOutOfRoom = Collections.emptySet();
    }
    return d_doorsOutOfRoom;
  }
 
  //------------------------------------------------------------------------------------------------
  /*+++Parameter adjusting how fast occupants speed through a node by reducing the node radius for path generation. Should be (0,1].
   *   Null means do not consider this speed factor (assumed to be 1).+++*/
  public void setRadiusModifier(Double occRadMod) { d_occRadMod = occRadMod; }
  public Double getRadiusModifier() { return d_occRadMod; }
  
  //------------------------------------------------------------------------------------------------
  /*+++Sets the elevator level data for this node that associates it with a level within an elevator.+++*/
  public void setElevatorLevel(ElevatorLevel level) { d_elevatorLevel = level; }
  public ElevatorLevel getElevatorLevel() { return d_elevatorLevel; }
  
  
  //------------------------------------------------------------------------------------------------
  /**Optional tag data associated with this node.+++*/
  public void setTags(List<Tag> tags) { d_tags = tags; }
  public List<Tag> getTags() { return d_tags; }

  
  //------------------------------------------------------------------------------------------------
  private static boolean calcIsBoundaryPosition(NodeUtil.TriangulateResult triangulation, ConnectedMesh.Vertex vert)
  { for (ConnectedMesh.Tri tri : vert.tris)
    { for (int n=0; n < 3; n++)
      { ConnectedMesh.Vertex e1 = tri.verts[n];
        ConnectedMesh.Vertex e2 = tri.verts[Util.PLUS1MOD3[n]];
        if (e1 == vert || e2 == vert)
        { EdgeData ed = triangulation.triEdgeData[tri.id*3+n];
          if (ed.type != 0)
            return true;
        }
      }
    }
    return false;
  }
  
  //------------------------------------------------------------------------------------------------
  /*+++Returns true if this has pre-calculated door distances.+++*/
  public boolean hasDoorDistMap() { return d_distMap != null; }
  
  //------------------------------------------------------------------------------------------------
  /*+++Returns true if this has pre-calculated door distances for all doors (false means some distances were most likely not calculated).+++*/
  public boolean hasAllDoorDistMap(KB kb)
  { synchronized (d_distMapLock)
    { Set<WingedEdge> doors = new IdentityHashSet<>(getValidIngressDoors(getSubMesh(kb),kb));
      // Only checks the cache, so false is also returned when the field was computed but its soft
      // reference has since been cleared.
      return getDoorDistancesUncached(doors) != null;
    }
  }
  
//------------------------------------------------------------------------------------------------
/*+++Returns the cached distance field info for the given door set. Null if not cached.+++*/
 private DistFldInfo getDoorDistancesUncached(Set<WingedEdge> doors)
 { SoftReference<DistFldInfo> pDistMap = d_doorsDistFlds.get(doors);
   return get(pDistMap);
 }
 
 //------------------------------------------------------------------------------------------------
 /*+++Returns the distance field info to the nearest of the given doors.
  * NOTE: Expects caller to have lock on d_distMapLock already.+++*/
 private DistFldInfo getDoorDistances(KB kb, Set<WingedEdge> doors)
 { final double maxDistTolerance = 0.25;
   DistFldInfo distInfo = getDoorDistancesUncached(doors);
   if (distInfo != null) return distInfo;

   SubMesh smesh = getSubMesh(kb);
   // Ids are handed out as the current map size, so each new door set gets the next integer (0, 1,
   // 2, ...) and a set seen before keeps its first id; removing entries from d_distMapIds would
   // let two sets share an id.
   Function<Set<WingedEdge>,Integer> getId = dset -> d_distMapIds.computeIfAbsent(dset, dmap -> d_distMapIds.size());
   // Per-door fields are cached under a singleton set, so a door shared by several active sets is
   // computed once and reused when the combined minimum field is built.
   Function<WingedEdge, DistFldInfo> _getDoorDists =
       d ->
       { Set<WingedEdge> dset = Collections.singleton(d);
         SoftReference<DistFldInfo> pfld = d_doorsDistFlds.get(dset);
         DistFldInfo fld = get(pfld);
         if (fld != null) return fld;

         int id = getId.apply(dset);
         TriInterpolator3d[] triInterp = getSubMeshTriInfo(smesh);
         ValueFld dists = NodeUtil.getNodeDoorDistances(id, smesh.mesh, triInterp, smesh.doorVerts.getOrDefault(d, Collections.emptyList()));
         VectorFld maxDistDirs = NodeUtil.calcMaxDistVectorFld(smesh.mesh, triInterp, dists, maxDistTolerance);
         fld = new DistFldInfo(dists, maxDistDirs);
         pfld = new SoftReference<>(fld);
         d_doorsDistFlds.put(dset, pfld);
         return fld;
       };
   // Each door's field is computed or fetched before the combined set gets its id, so single doors
   // take the lower ids the first time a set of several doors is seen.
   List<DistFldInfo> doorDistInfos = doors.stream().map(_getDoorDists).collect(Collectors.toList());
   int fieldId = getId.apply(doors);
   ValueFld distFld = NodeUtil.getMinValues(fieldId, theUtil.map(doorDistInfos, di -> di.dists));
   VectorFld vecFld;
   // A null minimum comes back when no per-door field was combined, such as an empty door set; a
   // constant zero field with a sink vector field over no points stands in so callers always get a
   // non-null DistFldInfo.
   if (distFld == null)
   { distFld = new ValueFld(fieldId, smesh.mesh, getSubMeshTriInfo(smesh), new ConstantVertVals(0), new double[]{0,0});
     vecFld = NodeUtil.calcSinkVectorFld(smesh.mesh, getSubMeshTriInfo(smesh), Collections.emptyList());
   }
   else if (doorDistInfos.size() == 1)
     vecFld = doorDistInfos.get(0).maxDistDirs;
   else
     vecFld = NodeUtil.calcMaxDistVectorFld(smesh.mesh, getSubMeshTriInfo(smesh), distFld, maxDistTolerance);

   distInfo = new DistFldInfo(distFld, vecFld);
   // Soft references let the garbage collector drop cached fields under memory pressure; every
   // read goes through get() and rebuilds on null.
   SoftReference<DistFldInfo> pDistMap = new SoftReference<DistFldInfo>(distInfo);
   d_doorsDistFlds.put(doors, pDistMap);
   return distInfo;
 }

 //------------------------------------------------------------------------------------------------
 /**Returns all doors that are usable for ingress paths.<p>
  * NOTE: Assumes caller has pessimistically locked data (d_distMapLock presumably).
  */
 private Collection<WingedEdge> getValidIngressDoors(SubMesh smesh, KB kb)
 { Function<WingedEdge,Boolean> includeExit =
     door ->
     { if (!door.isExit()) { return false; }
       if (door.data.node.getOccSources() == null)  { return false; }
       for (OccSource source : door.data.node.getOccSources())
       { if (source.getComponent() != door.data.node) continue;
         if (source.getFlowrate(kb.getCurrentSimTime()) > 0) return true;
       }
       
       return false;
     };

   return theUtil.filter(getDoorEdges(),door -> {
     // Internal doors pass this test; only exits are filtered by source flow.
     if (door.isExit() && !includeExit.apply(door)) return false;
     List<ConnectedMesh.Vertex> doorVerts = smesh.doorVerts.getOrDefault(door, Collections.emptyList());
     // A door with no sub-mesh vertices has no sink for a distance field, so it is left out.
     if (doorVerts.isEmpty()) return false; // can't create distance map
     
     return true;
   });
 }
 
 //------------------------------------------------------------------------------------------------
 /** Returns the distance map to all valid ingress doors on this node. */
 public DistFldInfo getAllDoorsDistMap(KB kb)
 { synchronized (d_distMapLock)
   { return getDoorDistances(kb, new IdentityHashSet<WingedEdge>(getValidIngressDoors(getSubMesh(kb),kb)));
   }
 }
 
 //------------------------------------------------------------------------------------------------
 /*+++Returns the distance map to the actively used doors.+++*/
 public DistFldInfo getDoorDistMap(KB kb)
 { synchronized (d_distMapLock)
   { if (d_activeDistMapDoors == null || kb.getCurrentSimTime() >= d_tDistMapUpdate)
     { SubMesh smesh = getSubMesh(kb);
       // determine what doors are being actively used for ingress paths
       Set<WingedEdge> newActiveDistMapDoors = new LinkedIdentityHashSet<WingedEdge>();
       for (WingedEdge door : getValidIngressDoors(smesh,kb))
       { if (!door.isExit()) // internal doors
         { DoorQueueEstimate dq = kb.getPathEstimates().getQueue(door);
           if (dq == null) continue;
           DoorQueueEstimate.OccQueue q = dq.getQueue(door.getDir(this));
           if (q.size() != 0)
           { DoorQueueEstimate.OccDist firstInLine = q.get(0);
             double distTol = firstInLine.occ.getOcc().bodyShape.getEnclosingRadius()+Math.max(firstInLine.occ.getComfortDist(kb)*2.0,ACTIVE_DOOR_DIST);
             boolean active = firstInLine.dist <= distTol;
             if (active)
               d_doorTLastObservedActive.put(door,kb.getCurrentSimTime());
           }
         } else
           d_doorTLastObservedActive.put(door,kb.getCurrentSimTime());
         
         Double tLastActive = d_doorTLastObservedActive.get(door);
         if (tLastActive == null) continue;
         double tElapsedSinceActive = kb.getCurrentSimTime() - tLastActive;
         // A door last seen active more than T_DOOR_ACTIVE_MEMORY seconds ago is dropped and
         // forgotten; it comes back only when observed active again.
         if (tElapsedSinceActive > T_DOOR_ACTIVE_MEMORY)
         { // optimization: remove door from being considered in the distance map
           d_doorTLastObservedActive.remove(door);
         } else
           newActiveDistMapDoors.add(door);
       }
       
       // The map is discarded only when the set of doors changes, so a door going idle for under
       // 15 s does not force a rebuild.
       if (!newActiveDistMapDoors.equals(d_activeDistMapDoors)) // set of active doors changed
       { d_distMap = null; // clear map
         d_activeDistMapDoors = newActiveDistMapDoors;
       }
       
       d_tDistMapUpdate = kb.getCurrentSimTime() + DT_DIST_MAP;
     }
     
     DistFldInfo distMap = get(d_distMap);
     if (distMap != null) { return distMap; }
   
     // An empty active set is valid and yields the constant zero field from getDoorDistances.
     distMap = getDoorDistances(kb, d_activeDistMapDoors);
     d_distMap = new SoftReference<>(distMap);
     return distMap;
   }
 }
 
  //------------------------------------------------------------------------------------------------
/*+++Gets referenced object or null.+++*/
private static <T> T get(SoftReference<T> ref) { return ref == null ? null : ref.get(); }

  //------------------------------------------------------------------------------------------------
  public SubMesh getSubMesh(KB kb)
  { synchronized (d_subMeshLock)
    { if (d_subMesh == null)
      { // simplify the mesh
        // Triangulation uses the minimum occupant area as its size parameter.
        NodeUtil.TriangulateResult mesh = NodeUtil.triangulate(this, kb.getMinOccArea()*1.0);
        RTree<ConnectedMesh.Vertex> positionSearch = new RTree<ConnectedMesh.Vertex>();
        VertData[] positionData = new VertData[mesh.mesh.verts.length];
        // Each vertex writes only its own slot in positionData, so the parallel writes do not
        // overlap; the R-tree insert is the shared step and is locked.
        Stream.of(mesh.mesh.verts).parallel() // insertion into the position search is synchronized since the stream is parallel
          .forEach(v -> {
            Tri tri = kb.getMesh().getTri(v.p);
            boolean isBoundary = calcIsBoundaryPosition(mesh,v);
            positionData[v.id] = new VertData(tri,isBoundary);
            AABox bounds = new AABox(v.p);
            synchronized (positionSearch)
            { positionSearch.insert(bounds, v);
            }
          });
        // Assigned only once fully built, inside the lock, so other callers of getSubMesh never
        // see a partial sub-mesh.
        d_subMesh = new SubMesh(mesh, positionSearch, positionData);
      }
    }
    return d_subMesh;
  }
  
  /**
   * Reads the field without the lock, so it may report false while another thread is still
   * building.
   */
  public boolean hasSubMesh() { return d_subMesh != null; }
  
  private TriInterpolator3d[] getSubMeshTriInfo(SubMesh smesh)
  { if (d_subMeshTriInfo == null)
    d_subMeshTriInfo = ValueFld.calcTriInfo(smesh.mesh);
    return d_subMeshTriInfo;
  }
  
  private static class ConstantVertVals implements Serializable, IntToDoubleFunction
  {
    public final double val;
    public ConstantVertVals(double val)
    { this.val = val;
    }
    
    @Override
    public double applyAsDouble(int value)
    { return val;
    }
  }

  //------------------------------------------------------------------------------------------------
  /**Calculates the bounds of the geometry of this node.+++*/
  public synchronized AABox getGeometryBounds()
  { if (d_geometryBounds == null)
    { AABox bounds = new AABox();
      for (Tri tri : d_mesh)
      { for (Vertex v : tri.v)
          bounds.add(v.p);
      }
      d_geometryBounds = bounds; // reassignment prevents returning an incomplete set if multithreaded
    }
    return d_geometryBounds;
  }
  
  //------------------------------------------------------------------------------------------------
  /** Sets the default direction of flow for the door. */
  public void setDoorDir(DoorDir dir) { d_doorDir = dir; }

  //------------------------------------------------------------------------------------------------
  /*+++Return any override door direction, otherwise get default.+++*/
  public synchronized DoorDir getOnewayDir() { return d_doorDirOverride.isEmpty() ? d_doorDir : d_doorDirOverride.iterator().next(); }
  
  //------------------------------------------------------------------------------------------------
  /*+++Set an override door direction.+++*/
  public synchronized boolean addDoorDirOverride(DoorDir dir) { return d_doorDirOverride.add(dir); }
  
  //------------------------------------------------------------------------------------------------
  /*+++Remove an override door direction.+++*/
  public synchronized boolean removeDoorDirOverride(DoorDir dir) { return d_doorDirOverride.remove(dir); }
  
  //------------------------------------------------------------------------------------------------
  /**
   * Specifies when the room or door will be available for entrance. If set to null, the node
   * is assumed to never been closed (normal maximum capacity restrictions may apply).
   * @param closedFor
   */
  public void setClosed(ITimeEstimate closedFor) { d_closedFor = closedFor; }
  
  //------------------------------------------------------------------------------------------------
  /**
   * Determines if the room or door is currently closed for the given agent.
   */
  public boolean isClosed(KB kb, OccAgent closedForAgent)
  { if (isCapacityClosed())
      return true;

    if (d_closedFor == null)
      return false;

    // Closed until the estimated open time; a time equal to the current sim time counts as open.
    return d_closedFor.getTime(kb,closedForAgent) > kb.getCurrentSimTime();
  }

  //------------------------------------------------------------------------------------------------
  public boolean isPhysicallyClosed()
  { if (isCapacityClosed())
      return true;

    if (d_closedFor == null)
      return false;

    return d_closedFor.isPhysicallyClosed();
  }

  //------------------------------------------------------------------------------------------------
  private boolean isCapacityClosed()
  { return d_doorDirOverride.size() == 2 || (!d_doorDirOverride.isEmpty() && d_doorDir != null && d_doorDirOverride.iterator().next().opposite() == d_doorDir);
  }
  
  //------------------------------------------------------------------------------------------------
  public double getNextOpenTime(KB kb, OccAgent agent)
  { if (d_closedFor == null)
      return kb.getCurrentSimTime();
    return d_closedFor.getTime(kb,agent);
  }
  
  public ITimeEstimate getNextOpenTimeEst() { return d_closedFor; }

  //------------------------------------------------------------------------------------------------
  public void setDoorsClosed(ITimeEstimate nextOpenEst)
  { for (WingedEdge we : getDoorEdges())
      we.data.node.setClosed(nextOpenEst);
  }

  /**
   * Constructs a density field for this node using only the occupants that are presently in the node.
   */
  public void updateDensityField(KB kb)
  { if (isDoor()) return; // no density fields for doors

    AABox bb = new AABox(getGeometryBounds());
    // A degenerate or zero-width bounding box cannot support the Voronoi construction, so the
    // previous field is kept.
    if (!bb.isValid() || bb.getWidth() == 0 || bb.getDepth() == 0) // inappropriate for creating a density field
      return;

    Set<LineSeg> nodeGeom = new LinkedHashSet<LineSeg>();
    for (Tri tri : getMesh())
    { for (int m=0; m < 3; m++)
      { WingedEdge edge = tri.eu[m].wedge;
        // Only edges that are outer walls or marked boundaries become obstacle segments in the
        // density field.
        if (!edge.isInternal() || edge.isBoundary()) // skip over internal linedseg
          nodeGeom.add(new LineSeg(edge.p1(),edge.p2()));
      }
    }

    // construct bounding box
    bb = bb.scale(10);
    Set<LineSeg> bounds = new LinkedHashSet<LineSeg>();
    Point3d a = new Point3d(bb.getMinX(), bb.getMaxY(), bb.getMinZ());
    Point3d b = new Point3d(bb.getMaxX(), bb.getMaxY(), bb.getMinZ());
    Point3d c = new Point3d(bb.getMaxX(), bb.getMinY(), bb.getMinZ());
    Point3d d = new Point3d(bb.getMinX(), bb.getMinY(), bb.getMinZ());
    bounds.add(new LineSeg(a,b));
    bounds.add(new LineSeg(b,c));
    bounds.add(new LineSeg(c,d));
    bounds.add(new LineSeg(d,a));

    VorDensityField.Builder builder = new VorDensityField.Builder(bounds);

    // place occupants in density field
    for (OccAgent agent : kb.getActiveAgents())
    { ANode node = agent.getOcc().curNode;
      // Only agents whose current node is this one are added; each counts with weight 1.
      if (node != this) continue;
      Point3d loc = agent.getOcc().loc;
      builder.add(new Point2d(loc.x, loc.y), 1, agent);
    }

    IDensityField field = builder.build(nodeGeom);
    // On a failed build the previous density field stays in use and a message is logged.
    if (field != null)
      d_densityField = field;
    else
      System.err.printf("Could not build density field for node %s at time %g%n", name, kb.getCurrentSimTime());
  }

  public IDensityField getDensityField() { return d_densityField; }

  //------------------------------------------------------------------------------------------------
  /** Specifies if this node is a stairway. */
  public boolean isStairs() { return stairData != null; }

  //------------------------------------------------------------------------------------------------
  /** Helper method to specify stair component. */
  public void createStairData(KB kb, double rise, double tread)
  { stairData = new StairData(rise, tread);
    kb.registerStair(this);
  }

  //------------------------------------------------------------------------------------------------
  /** Helper method to specify door component. */
  public void createDoorQueueData(KB kb, Param p, ANode node1, ANode node2, IDoorFlowrate flowrate, double effWid, IDistributedVal<UnitDouble> waitTime)
  { doorQueue = new DoorQueue(p, this, node1, node2, flowrate, effWid, waitTime);

    // automatically add nodes that can be encountered through doors
    if (node1 != null)
    { node1.addAdjacentNode(this);
      this.addAdjacentNode(node1);
    }
    if (node2 != null)
    { node2.addAdjacentNode(this);
      this.addAdjacentNode(node2);
    }

    kb.registerDoor(this);
  }

  //------------------------------------------------------------------------------------------------
  /** Updates list of node connectivity. */
  private void addAdjacentNode(ANode node)
  { if (node == null)
      return;
    // A node is never listed as adjacent to itself, which covers a door whose two sides are the
    // same node.
    if (node == this)
      return;
    if (!d_adjNodes.contains(node))
      d_adjNodes.add(node);
  }

  //------------------------------------------------------------------------------------------------
  public Collection<ANode> getAdjacentNodes()
  { return Collections.unmodifiableCollection(d_adjNodes);
  }

  //------------------------------------------------------------------------------------------------
  public boolean isAdjacent(ANode node)
  { return d_adjNodes.contains(node);
  }

  //------------------------------------------------------------------------------------------------
  public void addDoorEdge(WingedEdge edge)
  { if (edge == null) return;
    if (!d_doorEdges.contains(edge))
      d_doorEdges.add(edge);
  }
  
  public List<WingedEdge> getDoorEdges() { return d_doorEdges; }
  
  //------------------------------------------------------------------------------------------------
  public void setAnimationId(int id) { d_animationId = id; }

  //------------------------------------------------------------------------------------------------
  public int getAnimationId() { return d_animationId; }

  //------------------------------------------------------------------------------------------------
  /*+++Set an optional animation transform.+++*/
  public void setAnimationXform(Vector3d offset, Quat4d rot) { d_animOffset = offset; d_animRot = rot; }
  public Vector3d getAnimOffset() { return d_animOffset; }
  public Quat4d getAnimRot() { return d_animRot; }
  
  //------------------------------------------------------------------------------------------------
  /*+++Optional animation transform.+++*/
  public Matrix4d getAnimXform()
  { Matrix4d xform = new Matrix4d();
    xform.setIdentity();
    xform.setTranslation(d_animOffset);

    // animation rotation
    Matrix4d rotMat = new Matrix4d();
    rotMat.setIdentity();
    rotMat.setRotation(d_animRot);
    xform.mul(rotMat);

    return xform;
  }

  //------------------------------------------------------------------------------------------------
  public double getArea() { return d_area; }

  public void setArea(double area)
  { d_area = area;
  }

  public void setMaxOccDensity(double dmax, boolean definedByUser)
  { setMaxOccupants(Density.calcMaxOccupants(dmax, d_area),definedByUser);
  }

  public void setMaxOccupants(int numOccs, boolean definedByUser)
  { assert 0 <= numOccs;
    d_maxOccupants = numOccs;
    d_maxOccupantsDefinedByUser |= definedByUser;
  }

  //------------------------------------------------------------------------------------------------
  public boolean hasOccLimit() { return d_maxOccupants < Integer.MAX_VALUE; }
  
  //------------------------------------------------------------------------------------------------
  public int getMaxOccupants() { return d_maxOccupants; }

  //------------------------------------------------------------------------------------------------
  /**
   * Accounting for who is entering and who is in the node, determines if this node has at least room for one more.
   * @param kb
   * @return
   */
  public boolean hasRoomForOneMore(KB kb)
  { if (!hasOccLimit())
      return true;
    // Uses the corresponding count plus agents committed to enter, so room is held back for agents
    // already heading in.
    int contains = getCorrespondingNumOccupants() + d_enteringCount;
    return (getMaxOccupants() - contains) > 0;
  }

  //------------------------------------------------------------------------------------------------
  /**
   * Accounting for who is entering and who is in the node, determines if this node has space for the specified agent.
   * @param agent
   * @return
   */
  public boolean hasRoomFor(OccAgent agent, KB kb)
  { if (!hasOccLimit())
      return true;
    // An agent that has already committed to enter was counted when it committed, so it is always
    // let in.
    if (d_enteringAgents.contains(agent))
      return true;
    boolean reactiveSteering = kb.getParams().reactive_steering;
    boolean isUserDefinedLimitedNode = d_maxOccupantsDefinedByUser && getMaxOccupants() != Integer.MAX_VALUE;
    
    // nodes that have a user defined capacity or are a part of an elevator level always use corresponding
    // numbers for capacity constraints. For all others the flag reactive_steering determines which capacity measure to use.
    boolean correspondingCount = reactiveSteering || isUserDefinedLimitedNode || getElevatorLevel() != null;
    int contains = getCorrespondingTotalNumOccupants(correspondingCount);
    int formationSize = correspondingCount ? agent.getFormationCorrespondingOccCount() : agent.getFormationSize();
    return getMaxOccupants() - contains - formationSize >= 0;
  }

  //------------------------------------------------------------------------------------------------
  private int getCorrespondingTotalNumOccupants(boolean correspondingCount)
  { Set<OccAgent> agents = new HashSet<OccAgent>();
    Set<OccAgent> enteringAndInside = new HashSet<OccAgent>();
    enteringAndInside.addAll(getEnteringAgents());
    enteringAndInside.addAll(getCurrentUsage());

    for (OccAgent a : enteringAndInside)
    {
      if (a.getOcc().formationLeader != null)
        agents.addAll(a.getOcc().formationLeader.getFormation());
      else
        agents.add(a);
    }

    if (!correspondingCount) return agents.size();

    int count = 0;
    for (OccAgent a : agents) count += a.getCorrespondingOccCount();
    return count;
  }

  //------------------------------------------------------------------------------------------------
  public void updateOccupantCounts(KB kb)
  { d_numOccupants += d_tsEntered;
    d_correspondingNumOccupants += d_tsCorrespondingEntered;
    d_tsEntered = 0;
    d_tsCorrespondingEntered = 0;
    d_peakOccupants = Math.max(d_peakOccupants, d_numOccupants);
    // Commitments to enter are counted fresh each step from d_enteringAgents, which is not
    // cleared here.
    d_enteringCount = 0;
    for (OccAgent a : d_enteringAgents)
      d_enteringCount += a.getCorrespondingOccCount();

    // Capacity doors are re-evaluated at most once per step, and only after something entered,
    // exited or regrouped.
    if (d_updateMaxCapacity)
    { d_updateMaxCapacity = false;
      updateMaxCapacityReached(kb);
    }
  }

  //------------------------------------------------------------------------------------------------
  /**
   * Indicates that an agent has decided that they will enter this node. Nodes that have a maximum
   * limit will look at who will enter the node when determining there is room for an agent to pass.
   * @param o
   */
  public void willEnter(OccAgent o)
  { if (d_enteringAgents.add(o))
    { d_enteringCount += o.getCorrespondingOccCount();
    }
  }

  //------------------------------------------------------------------------------------------------
  /**
   * Indicates that an agent who was designated to enter (was passed to willEnter) has decided to no longer enter this node.
   */
  public void willExit(OccAgent o)
  { if (d_enteringAgents.remove(o))
    { d_enteringCount -= o.getCorrespondingOccCount();
    }
  }

  //------------------------------------------------------------------------------------------------
  /** Returns the number of occupants. */
  public int getNumOccupants() { return d_numOccupants; }
  public int getCorrespondingNumOccupants() { return d_correspondingNumOccupants; }
  
  //------------------------------------------------------------------------------------------------
  /** Returns number of agents that have decided to enter this node but have yet to. */
  public int getEnteringCount() { return d_enteringCount; }

  //------------------------------------------------------------------------------------------------
  /** Returns list of agents that have decided to enter this node but have yet to. */
  public HashSet<OccAgent> getEnteringAgents() { return d_enteringAgents; }

  //------------------------------------------------------------------------------------------------
  /** Gets max number of occupants in the node. */
  public int getPeakNumberOfOccupants() { return d_peakOccupants; }

  //------------------------------------------------------------------------------------------------
  /** Gets the set of usage for the output results. */
  public Set<Occupant> getTotalUsageSet() {  return d_totalUsage; }

  //------------------------------------------------------------------------------------------------
  /** Returns number of times this location has been occupied. */
  public int getTotalUsage() { return d_totalUsage.size(); }

  //------------------------------------------------------------------------------------------------
  /**
   * Gets the time when the first agent entered this node.
   */
  public double getTimeFirstPersonEntered()
  { return d_tForFirstPersonEntering == Double.MAX_VALUE ? 0 : d_tForFirstPersonEntering;
  }

  //------------------------------------------------------------------------------------------------
  /**
   * Gets the time when the last agent entered this node.
   */
  public double getTimeLastPersonEntered()
  { return d_tForLastPersonEntering == Double.MAX_VALUE ? 0 : d_tForLastPersonEntering;
  }

  //------------------------------------------------------------------------------------------------
  /**
   * Gets the time when the last agent exited this node.
   */
  public double getTimeLastPersonExited() { return d_tForLastPersonExiting; }

  //------------------------------------------------------------------------------------------------
  /**
   * Gets the name of the last agent to exit from this node.
   */
  public String getNameLastPersonExited() { return d_lastPersonExiting != null ? d_lastPersonExiting.getName() : null; }

  //--------------------------------------------------------------------------------------------------
  public synchronized void enter(KB kb, OccAgent agent, DoorQueue door, double t)
  { d_tsEntered++;
    d_tsCorrespondingEntered += agent.getCorrespondingOccCount();
    d_enteringAgents.remove(agent);
    d_currentUsage.add(agent);
    // Entry through a door renews the active time of that door's edges, which keeps those doors in
    // the distance map for T_DOOR_ACTIVE_MEMORY seconds.
    if (door != null && !isDoor())
    { Double td = t;
      synchronized (d_distMapLock)
      { for (WingedEdge edge : door.getNode().getDoorEdges())
          d_doorTLastObservedActive.put(edge,td);
      }
    }
    d_updateMaxCapacity = true;
    
    //-----------------------
    // Updating model time state

    if (t < d_tForFirstPersonEntering)
      d_tForFirstPersonEntering = t;
    d_tForLastPersonEntering = t;
    
    // Entering applies this node's radius modifier to the occupant, and exit resets it to 1.
    if (d_occRadMod != null) agent.getOcc().nodeSqueezeFactor = d_occRadMod.floatValue();
  }
  
  //------------------------------------------------------------------------------------------------
  /*+++If this node has finite occupancy, then determine if it is at or above max capacity and close or reopen appropriate doors.+++*/
  private synchronized void updateMaxCapacityReached(KB kb)
  { if (!d_maxOccupantsDefinedByUser || isDoor() || !hasOccLimit()) return;

    boolean changed = false;
    int contains = getCorrespondingTotalNumOccupants(true);
    boolean reachedMax = getMaxOccupants() - contains <= 0;
    if (!d_maxCapacityReached && reachedMax)
    { // close doors
      // Each door gets a one-way override pointing out of this room, so no one can enter while
      // occupants can still leave.
      for (WingedEdge door : getDoorEdges())
      { DoorDir outDir = door.getDir(door.getAdjNode(this));
        // A reroute is needed only if the override actually changes the door's effective
        // direction.
        boolean change = door.data.node.getOnewayDir() != outDir;
        boolean added = door.data.node.addDoorDirOverride(outDir);
        changed |= (change && added);
      }
      d_maxCapacityReached = true;
    } else if (d_maxCapacityReached && !reachedMax)
    { // open doors
      for (WingedEdge door : getDoorEdges())
      { DoorDir outDir = door.getDir(door.getAdjNode(this));
        // On reopening, a change counts only when the door had an effective direction before
        // removal.
        boolean change = door.data.node.getOnewayDir() != null;
        boolean removed = door.data.node.removeDoorDirOverride(outDir);
        changed |= (change && removed);
      }
      d_maxCapacityReached = false;
    }
    
    // Path estimates are reset only when a door's usable direction changed, because that reset is
    // costly for every agent.
    if (changed) kb.getPathEstimates().resetDoors();
  }
  
  //------------------------------------------------------------------------------------------------
  public synchronized void passThrough(KB kb, OccAgent agent, DoorQueue door, double t)
  { enter(kb,agent,door,t);
    exit(kb,agent,door,t);
  }

  //--------------------------------------------------------------------------------------------------
  public int getExitedVia() { return d_numExitedVia; }
  public synchronized void incrementExitCount() { d_numExitedVia++; }

  //--------------------------------------------------------------------------------------------------
  /**
   * Updates the state of this node when an occupant departs this location.
   */
  public synchronized void exit(KB kb, OccAgent agent, DoorQueue door, double t)
  { d_tsEntered--;
    d_tsCorrespondingEntered -= agent.getCorrespondingOccCount();
    d_totalUsage.add(agent.getOcc());
    d_currentUsage.remove(agent);
    // The whole formation withdraws its entry commitments together when one member leaves.
    if (agent.getOcc().formationLeader != null)
      for (OccAgent a : agent.getOcc().formationLeader.getFormation())
        willExit(a);
    d_updateMaxCapacity = true;
    
    //------------------------------
    // Updating model time state information

    if (d_lastPersonExiting == null || t > d_tForLastPersonExiting)
    { d_lastPersonExiting = agent;
      d_tForLastPersonExiting = t;
    } else
    {
      if (t == d_tForLastPersonExiting && theUtil.gt(agent.getPriority(kb),d_lastPersonExiting.getPriority(kb),1e-6))
      { d_lastPersonExiting = agent;
        d_tForLastPersonExiting = t;
      }
    }
    
    if (d_occRadMod != null) agent.getOcc().nodeSqueezeFactor = 1f;

    // Exits are counted on the door node itself when it is an exit door.
    if (doorQueue != null && doorQueue.isExitDoor())
      incrementExitCount();
  }

  //--------------------------------------------------------------------------------------------------
  public void addMeshElem(Tri mt)
  { assert !d_mesh.contains(mt);
    d_mesh.add(mt);
  }

  //--------------------------------------------------------------------------------------------------
  public List<Tri> getMesh() { return Collections.unmodifiableList(d_mesh); }

  //------------------------------------------------------------------------------------------------
  @Override
  public String toString() { return name; }

  public boolean isDoor() { return doorQueue != null; }
  /**
   * A door whose two sides are the same node is internal to that node.
   */
  public boolean isInternalDoor() { return doorQueue != null && doorQueue.getR1() == doorQueue.getR2(); }
  /**
   * A door missing one side is an exit.
   */
  public boolean isExitDoor() { return doorQueue != null && (doorQueue.getR1() == null || doorQueue.getR2() == null); }
  public Set<OccAgent> getCurrentUsage() { return d_currentUsage; }

  //------------------------------------------------------------------------------------------------
  /** Gets current density for this node. */
  public double getDensity() {  return d_numOccupants / d_area; }

  //--------------------------------------------------------------------------------------------------
  /**
   * @param delta if positive indicates that the given occupant is forming a group otherwise they are separating from a group.
   */
  public synchronized void changeCorrespondingOccCount(KB kb, OccAgent agent, int delta)
  { d_correspondingNumOccupants += delta;
    d_updateMaxCapacity = true;
  }

  //--------------------------------------------------------------------------------------------------
  public Set<WingedEdge> getActiveDistanceMapDoors()
  { return d_activeDistMapDoors;
  }

  //--------------------------------------------------------------------------------------------------
  public void addOccSource(OccSource occSource)
  { if (d_occSources == null)
      d_occSources = new ArrayList<>();
    d_occSources.add(occSource);
  }

  //--------------------------------------------------------------------------------------------------
  public List<OccSource> getOccSources() { return d_occSources; }

  //------------------------------------------------------------------------------------------------
  //------------------------------------------------------------------------------------------------
  public static class VertData implements Serializable
  { static final long serialVersionUID = 1L;

    public final Tri tri;
    public final boolean isBoundary;

    public VertData(Tri tri, boolean isBoundary)
    { this.tri = tri;
      this.isBoundary = isBoundary;
    }
  }
  
  //------------------------------------------------------------------------------------------------
  //------------------------------------------------------------------------------------------------
  public static class SubMesh implements Serializable
  { static final long serialVersionUID = 1L;
    
    public final ConnectedMesh mesh;
    public final Map<WingedEdge,List<ConnectedMesh.Vertex>> doorVerts; // vertices associated with doors
    public final EdgeData[] triEdgeData;
    public final RTree<ConnectedMesh.Vertex> positionSearch;
    public final VertData[] positionData;
    
    public SubMesh(NodeUtil.TriangulateResult trResult, RTree<ConnectedMesh.Vertex> positionSearch, VertData[] positionData)
    { this.mesh = trResult.mesh;
      this.doorVerts = trResult.doorVerts;
      this.triEdgeData = trResult.triEdgeData;
      this.positionSearch = positionSearch;
      this.positionData = positionData;
    }
    
    /**
     * pid is a sub-mesh vertex id and indexes positionData directly.
     */
    public boolean isBoundaryPosition(int pid) { return positionData[pid].isBoundary; }
    public Tri getPositionTri(int pid) { return positionData[pid].tri; }
  }

  public void calcElevatorRestrictions(ElevatorModel elevatorModel)
  { Map<IElevator,Set<WingedEdge>> curNodeElevators = null;
    
    // only needed if the node is not itself an elevator level
    if (getElevatorLevel() == null)
    {
      for (WingedEdge e : getDoorEdges())
      { if (!e.isDoor()) continue;
        Optional<ElevatorLevel> lvl = e.getElevatorLevel();
        if (!lvl.isPresent()) continue;
        if (curNodeElevators == null) curNodeElevators = new LinkedIdentityHashMap<>();
        // Elevator doors are grouped by the elevator found for the door's level, keeping the order
        // the doors appear.
        curNodeElevators.compute(elevatorModel.findElevator(lvl.get()),(key,set) -> { if (set == null) set = new LinkedHashSet<>(); set.add(e); return set; });
      }
    }

    // Null means there are no elevator restrictions, as for elevator levels themselves or nodes
    // with no elevator doors.
    d_elevatorRestrictions = curNodeElevators != null ? Collections.unmodifiableMap(curNodeElevators) : null;
  }

  //------------------------------------------------------------------------------------------------
  public Map<IElevator, Set<WingedEdge>> getElevatorRestrictions() { return d_elevatorRestrictions; }

  //------------------------------------------------------------------------------------------------
  public boolean isTransportNode()
  { if (getElevatorLevel() != null) return true;
    return false;
  }

  //------------------------------------------------------------------------------------------------
  public boolean shouldExitTransport()
  { ElevatorLevel level = getElevatorLevel();
    if (level != null) return level.isDischargeLevel;
    return false;
  }

  //------------------------------------------------------------------------------------------------
  //------------------------------------------------------------------------------------------------
  public static final class Count implements Capacity, Serializable
  { static final long serialVersionUID = 1L;

    private final int count;

    public Count(int count)
    { this.count = count;
    }

    @Override
    public int getMaxOccCount() { return count; }
  }

  //------------------------------------------------------------------------------------------------
  //------------------------------------------------------------------------------------------------
  public static final class Density implements Capacity, Serializable
  { static final long serialVersionUID = 1L;

    private final double density;
    private final ANode node;

    public Density(double density, ANode node)
    { this.density = density;
      this.node = node;
    }

    @Override
    public int getMaxOccCount() { return calcMaxOccupants(density,node.getArea()); }

    public double getDensity() { return density; }

    private static int calcMaxOccupants(double dmax, double area)
    { if (Double.isInfinite(dmax))
        return Integer.MAX_VALUE;
      // Any finite density allows at least one occupant, so small rooms never block everyone.
      return Math.max(1,KnownFuncs.maxPersons(area, dmax));
    }
  }

  //------------------------------------------------------------------------------------------------
  //------------------------------------------------------------------------------------------------
  public interface Capacity
  {
    int getMaxOccCount();
  }

  //------------------------------------------------------------------------------------------------
  public void setCapacity(Capacity capacity)
  { d_capacity = capacity;
  }

  //------------------------------------------------------------------------------------------------
  public Capacity getCapacity() { return d_capacity; }

  //------------------------------------------------------------------------------------------------
  public void updateMaxOccCount(boolean forceUpdate)
  { if (d_capacity == null) return;
    int maxOccs = d_capacity.getMaxOccCount();
    // Without forcing, the limit is only tightened, never loosened: it changes when the capacity
    // gives a count at or below the current maximum.
    if (forceUpdate || theUtil.le(maxOccs, getMaxOccupants(),0))
      setMaxOccupants(maxOccs, true);
  }
  
  //------------------------------------------------------------------------------------------------
  public Tri.Terrain getTerrain()
  { if (d_mesh.isEmpty()) return null;
    return d_mesh.get(0).terrain;
  }
  
  //------------------------------------------------------------------------------------------------
  /**
   * Gets the nearest point on one of this node's door edges.
   */
  public Point3d getNearestLocOnDoor(Point3d p)
  {
    Pair<WingedEdge,Point3d> info = getNearestInfoOnDoor(p);
    if (info == null) return null;
    return info.v2;
  }
  
  //------------------------------------------------------------------------------------------------
  private static Point2d to2d(Point3d p) { return new Point2d(p.x,p.y); }
  
  //------------------------------------------------------------------------------------------------
  /** Gets the nearest point on one of this node's door edges in 2D (_x,_y). */
  public Pair<WingedEdge,Point3d> getNearestInfoOnDoor(Point3d p)
  { if (d_doorEdges == null || d_doorEdges.isEmpty()) return null;
    WingedEdge edge = null;
    double et = Double.NaN;
    double nearestDistSq = Double.POSITIVE_INFINITY;
    Point2d p2d = to2d(p);
    for (WingedEdge e : d_doorEdges)
    {
      Point2d l1 = to2d(e.base.n1.p);
      Point2d l2 = to2d(e.base.n2.p);
      double neart = Inter2D.nearestTOnLineSeg(p2d,l1,l2);
      Point2d nearPt = Util2D.linePoint(l1,l2,neart);
      double distSq = nearPt.distanceSquared(p2d);
      if (distSq < nearestDistSq)
      { nearestDistSq = distSq;
        et = neart;
        edge = e;
      }
    }
    // The point comes from the edge's own 3D base segment at the same parameter, so its z is that
    // of the door rather than the query point.
    return new Pair<>(edge,edge.base.get(et));
  }
  
  //------------------------------------------------------------------------------------------------
  //------------------------------------------------------------------------------------------------
}

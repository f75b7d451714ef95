/*
 * Models one walkable egress room as a non-manifold face model, together with the blockage areas
 * marked inside it and the objects connected to it. Connections sit in a transient map bucketed by
 * the first s_topTypes entry each object matches; blockages are keyed by the face group id that
 * marks their faces in the model. Geometry edits (add, subtract, subdivide, addBoundary, cleanup)
 * work on a cloned model and then install the result and raise change events. Display and
 * self-overlap results are cached and invalidated through markDisplayDirty and markOverlapDirty.
 * After deserialization, readObject leaves the connections empty, and readTopology must run to
 * refill them.
 */
package merlin.data.egress.geom;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.data.AMerlinObj;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.agents.Occupancy;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.geom.Geometry;
import merlin.geom.IMerlinDispProps;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;
import merlin.io.inferno.InfernoGeom;
import merlin.io.inferno.InfernoType;
import merlin.unitsystem.SIUS;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;

import melvotra.geometry.IParametric3D;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.Util3D;
import melvotra.geometry.nmt.Edge;
import melvotra.geometry.nmt.EdgeUse;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.FaceLoop;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.objs.ICurve;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.Mesh;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.PropsBuilder;
import melvotra.units.UnitDouble;
import melvotra.util.Filters;
import melvotra.util.IFilteredCollection;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.ListMap;
import melvotra.util.Predicates;
import melvotra.util.Sets;
import melvotra.util.theTimer;
import melvotra.util.theUtil;

public class EgressRoom extends AEgressComp implements Serializable, IEgressOccupiable
{
    static final long serialVersionUID = 1;

    public static final int DEFAULT_CLEANUP_OPTIONS = 23;

    public static final Object AREA_ADDED = "CopPolyNavGeom.AREA_ADDED";
    public static final Object AREA_SUBTRACTED = "CopPolyNavGeom.AREA_SUBTRACTED";
    public static final Object CLEARED = "CopPolyNavGeom.CLEARED";

    /**
     * Order matters: getTopType picks the first entry that the object's class is assignable to, so
     * each connected object falls into exactly one bucket of d_topology. getTop asserts that its
     * type argument is one of these entries.
     */
    private static final Class<? extends IEgressObj>[] s_topTypes =
        new Class[]{EgressAgent.class, GotoWaypoint.class, IEgressConnector.class, EgressCorridor.class, EgressRoom.class};

    public static final Set<Object> PROP_TYPES = Sets.appendLHS(AEgressComp.PROP_TYPES, AREA, OCC_COUNT, SPEED_MODIFIER, TAGS);

    private static final Matrix4d s_identity = new Matrix4d();
    static
    {
        s_identity.setIdentity();
    }

    /**
     * Returns an interior point of the first face for which the model can find one, scanning faces
     * in model order. An empty model, or one where no face yields a point, gives the origin.
     */
    @Override
    public Point3d astarGetTestPoint()
    {
        for (Face face : d_geometry.getFaces())
        {
            Point3d p = d_geometry.findPointInFace(face);
            if (p != null)
                return p;
        }

        return new Point3d();
    }

    /**
     * For an object already connected, the shared point is the projection. Otherwise p snaps to
     * the nearest shared point among all current connections, stopping early once a squared
     * distance of 1e-12 or less (within 1e-6 of p) is found. With no connections it falls back to
     * astarGetTestPoint.
     */
    @Override
    public Point3d astarProject(IEgressObj obj, Point3d p)
    {
        if (isConnected(obj))
            return astarGetSharedPt(obj);

        Point3d projPt = null;
        double minDistSq = Double.POSITIVE_INFINITY;
        for (Set<IEgressObj> top : d_topology.values())
        {
            for (IEgressObj adj : top)
            {
                Point3d sharedPt = astarGetSharedPt(adj);
                double distsq = p.distanceSquared(sharedPt);
                if (distsq < minDistSq)
                {
                    minDistSq = distsq;
                    projPt = sharedPt;
                    if (distsq <= 1e-12)
                        return projPt;
                }
            }
        }

        return projPt == null ? astarGetTestPoint() : projPt;
    }

    /**
     * Delegates to the adjacent object's own implementation, so the shared point is always
     * computed from the neighbour's side.
     */
    @Override
    public Point3d astarGetSharedPt(IEgressObj adj)
    {
        return adj.astarGetSharedPt(this);
    }

    /**
     * Every bucket is an identity-based set, so connections are matched by reference rather than
     * equals; the class key is ignored.
     */
    private static Function<Class<? extends IEgressObj>, Set<IEgressObj>> newSet =
        type -> new LinkedIdentityHashSet<>();

    private Model d_geometry;
    private Map<Integer, EgressBlockage> d_blockages;
    private SpeedModifier d_speedModifier;
    /**
     * Cached result of overlapsSelf; null means not yet computed or cleared by markOverlapDirty.
     */
    private Boolean d_overlapsSelf = null;
    /**
     * Display model with door and corridor edges added. It is null after markDisplayDirty, and the
     * garbage collector may also clear the referent; either way getDisplayGeom rebuilds it.
     */
    private transient SoftReference<Model> d_displayGeom;
    private Set<String> d_tags;
    private IOccCount d_capacity = new ConstOccCount(50);
    private boolean d_capacityEnabled = false;
    /**
     * Connected objects bucketed by the s_topTypes entry they match. The field is transient, so
     * after deserialization it starts empty and only readTopology refills it.
     */
    private transient Map<Class<? extends IEgressObj>, Set<IEgressObj>> d_topology;

    /**
     * Field initializers do not run on deserialization, so the capacity defaults are set before
     * defaultReadObject. Values present in the stream overwrite them, while older streams that
     * lack the fields keep these defaults. The null checks below likewise fill fields missing from
     * older streams.
     */
    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        d_capacity = new ConstOccCount(50);
        d_capacityEnabled = false;

        in.defaultReadObject();

        // Must exist before readTopology, which either adds into it or replaces it.
        d_topology = new ListMap<>();

        if (d_blockages == null)
            d_blockages = new LinkedHashMap<>();

        if (d_speedModifier == null)
            d_speedModifier = SpeedModifier.DEFAULT;

        if (d_tags == null)
            d_tags = Collections.emptySet();
    }

    public EgressRoom(String name)
    {
        this(name, new Model(), 0);
    }

    public EgressRoom(String name, Model geometry)
    {
        this(name, geometry, DEFAULT_CLEANUP_OPTIONS);
    }

    /**
     * The model is run through RoomUtil.cleanup with the given options before being kept, so the
     * stored model may be a different object from the argument. The one-argument constructor
     * passes 0 as the options.
     */
    public EgressRoom(String name, Model geometry, int cleanupOptions)
    {
        super(name);

        d_geometry = geometry;
        d_geometry = RoomUtil.cleanup(d_geometry, cleanupOptions, Predicates.alwaysTrue());
        d_speedModifier = null;
        d_topology = new ListMap<>();
        d_blockages = new LinkedHashMap<>();

        d_speedModifier = SpeedModifier.DEFAULT;
        d_tags = Collections.emptySet();
    }

    @Override
    public Set<String> getTags()
    {
        return d_tags;
    }

    /**
     * Uses equals, so an equal set is a no-op and fires no TAGS event. The set is stored as given.
     */
    @Override
    public void setTags(Set<String> tags)
    {
        if (Objects.equals(tags, d_tags))
            return;
        d_tags = tags;
        changedEvt(TAGS);
    }

    /**
     * Writes the whole bucket map, then each blockage's topology in d_blockages iteration order.
     * readTopology reads in the same order, so the two methods must stay in step.
     */
    @Override
    public void writeTopology(ObjectOutputStream oos) throws IOException
    {
        oos.writeObject(d_topology);

        for (EgressBlockage blockage : d_blockages.values())
        {
            blockage.writeTopology(oos);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException
    {
        // Streams before VER_0018 hold three separate sets (agents, connectors, corridors).
        // Exactly VER_0006 adds a set of behaviour actions, of which only the IEgressObj members
        // are kept. No blockage topology is read for these versions.
        if (MerlinOIS.isPrior(ois, MerlinIO.Version.VER_0018))
        {
            d_topology.clear();

            ((Set<EgressAgent>) ois.readObject()).forEach(this::addTop);
            ((Set<IEgressConnector>) ois.readObject()).forEach(this::addTop);
            ((Set<EgressCorridor>) ois.readObject()).forEach(this::addTop);

            if (MerlinOIS.isVersion(ois, MerlinIO.Version.VER_0006))
            {
                Set<IBehaviorAction> actions = (Set<IBehaviorAction>) ois.readObject();
                theUtil.filter(actions, IEgressObj.class).forEach(this::addTop);
            }
        }
        else
        {
            // From VER_0018 up to VER_0108, connections come as one flat set and are rebucketed
            // through addTop. Later streams store the map itself, which replaces the empty one
            // made by readObject.
            if (MerlinOIS.isPrior(ois, MerlinIO.Version.VER_0108))
            {
                d_topology.clear();
                ((Set<IEgressObj>) ois.readObject()).forEach(this::addTop);
            }
            else
                d_topology = (Map<Class<? extends IEgressObj>, Set<IEgressObj>>) ois.readObject();

            for (EgressBlockage blockage : d_blockages.values())
            {
                blockage.readTopology(ois);
            }
        }
    }

    private void addTop(IEgressObj obj)
    {
        // computeIfAbsent creates the bucket on first use for that type.
        d_topology.computeIfAbsent(getTopType(obj), newSet).add(obj);
    }

    /**
     * Drops a bucket once it becomes empty, so an empty d_topology in getConnections means there
     * are no connections at all.
     */
    private void removeTop(IEgressObj obj)
    {
        Class<? extends IEgressObj> type = getTopType(obj);
        Set<? extends IMerlinObj> set = d_topology.get(type);
        if (set != null && set.remove(obj) && set.isEmpty())
            d_topology.remove(type);
    }

    /**
     * Returns the first s_topTypes entry that the object's runtime class is assignable to. An
     * unmatched class trips the assertion when assertions are enabled; otherwise it yields null,
     * which isConnected treats as not connected.
     */
    private static Class<? extends IEgressObj> getTopType(IEgressObj obj)
    {
        @SuppressWarnings("unchecked")
        Class<? extends IEgressObj> otype = (Class<? extends IEgressObj>) obj.getClass();

        for (Class<? extends IEgressObj> type : s_topTypes)
        {
            if (type.isAssignableFrom(otype))
                return type;
        }

        assert false;
        return null;
    }

    @Override
    public boolean getOccupantsAllowed()
    {
        return true;
    }

    /**
     * Clears the display and/or overlap caches first. It then raises the room's generic change and
     * the blockages' change events inside one pauseUpdates/resumeUpdates pair.
     */
    private void changedEvt(boolean updateDisplay, boolean updateOverlap)
    {
        if (updateDisplay)
        {
            markDisplayDirty();
        }

        if (updateOverlap)
        {
            markOverlapDirty();
        }

        pauseUpdates();
        super.changedEvt();
        changedEvt(d_blockages.values());
        resumeUpdates();
    }

    /**
     * A geometry change clears both caches; false clears neither.
     */
    private void changedEvt(boolean geomChanged)
    {
        changedEvt(geomChanged, geomChanged);
    }

    /**
     * Forwards the same change keys to every blockage between pauseUpdates and resumeUpdates, and
     * returns only the room's own result.
     */
    @Override
    public boolean changedEvt(Object... changes)
    {
        pauseUpdates();
        boolean changed = super.changedEvt(changes);
        changedEvt(d_blockages.values(), changes);
        resumeUpdates();
        return changed;
    }

    /**
     * The snapshot has its own copy of the geometry but shares the blockage objects and starts
     * with empty topology; restoreFrom reads it back.
     */
    @Override
    public Object getRestoreObj()
    {
        return clone(false, true, null);
    }

    @Override
    public void restoreFrom(Object obj)
    {
        pauseUpdates();

        super.restoreFrom(obj);

        // Raises a TOPOLOGY change before the state is overwritten; the snapshot carries no
        // connections of its own.
        markTopoDirty();

        EgressRoom rm = (EgressRoom) obj;
        d_geometry = (Model) rm.d_geometry.clone();
        d_overlapsSelf = rm.d_overlapsSelf;
        d_speedModifier = rm.d_speedModifier;
        d_tags = rm.d_tags;

        // Blockages are compared with containsValue (equals) to find which to detach and which to
        // attach. This happens before the map is replaced, so removeChildren and addChildren touch
        // only the difference and set or clear each blockage's room link.
        List<ICompElement> toRemove = new ArrayList<>();
        List<ICompElement> toAdd = new ArrayList<>();
        for (EgressBlockage o : d_blockages.values())
        {
            if (!rm.d_blockages.containsValue(o))
                toRemove.add(o);
        }
        for (ICompElement o : rm.d_blockages.values())
        {
            if (!d_blockages.containsValue(o))
                toAdd.add(o);
        }

        // Restore blockages by pointing to restore object implementations
        d_blockages.clear();
        d_blockages.putAll(rm.d_blockages);

        removeChildren(toRemove);
        addChildren(toAdd);

        // Capacity goes through the setters, so an event fires only where a value actually
        // differs.
        setCapacity(rm.getCapacity());
        setCapacityEnabled(rm.getCapacityEnabled());

        // Drops the display cache but keeps the overlap result copied from the snapshot.
        changedEvt(true, false);
        resumeUpdates();
    }

    private void markDisplayDirty()
    {
        d_displayGeom = null;
    }

    private void markOverlapDirty()
    {
        d_overlapsSelf = null;
    }

    /**
     * Compares inherited properties, the model, the occupant sets and the speed modifier; tags,
     * blockages and capacity take no part.
     */
    @Override
    public boolean propEquals(Object obj)
    {
        if (obj == this)
            return true;

        if (!(obj instanceof EgressRoom))
            return false;

        EgressRoom room = (EgressRoom) obj;

        return super.propEquals(room) &&
            d_geometry.equals(room.d_geometry) &&
            getOccupants().equals(room.getOccupants()) &&
            theUtil.equal(d_speedModifier, room.d_speedModifier);
    }

    /**
     * super.clone gives a shallow copy, so without cloneGeom the clone shares the same Model
     * object and edits to one model show in both. The clone always starts with no connections.
     * With deep, each blockage is cloned, re-pointed at the new room and recorded in cloneMap when
     * one is given; otherwise the same blockage objects are shared under the same ids.
     */
    public EgressRoom clone(boolean deep, boolean cloneGeom, Map<IMerlinObj, IMerlinObj> cloneMap)
    {
        try
        {
            EgressRoom clone = (EgressRoom) super.clone();

            if (cloneGeom)
                clone.d_geometry = (Model) d_geometry.clone();

            clone.d_topology = new ListMap<>();
            clone.d_blockages = new LinkedHashMap<>();

            for (Map.Entry<Integer, EgressBlockage> entry : d_blockages.entrySet())
            {
                EgressBlockage bclone = entry.getValue();
                if (deep)
                {
                    bclone = (EgressBlockage) bclone.clone();
                    bclone.setRoom(clone);
                    if (cloneMap != null)
                        cloneMap.put(entry.getValue(), bclone);
                }

                clone.d_blockages.put(entry.getKey(), bclone);
            }

            // The soft reference would otherwise be copied by reference, so this keeps the clone
            // from sharing the original's display cache.
            clone.markDisplayDirty();

            return clone;
        }
        catch (Throwable e)
        {
            // rethrow never returns. The throw here only satisfies the compiler's flow check; the
            // original throwable propagates unwrapped.
            throw rethrow(e);
        }
    }

    @Override
    public EgressRoom clone()
    {
        return clone(true, true, null);
    }

    @Override
    public boolean updateTopo()
    {
        // EgressRoom does not generate its own connections
        return false;
    }

    @Override
    public boolean hasOpenSpots(Class<? extends IEgressObj> type)
    {
        return true;
    }

    /**
     * Only raises a TOPOLOGY change; no local state is cleared.
     */
    private void markTopoDirty()
    {
        changedEvt(MerlinData.TOPOLOGY);
    }

    @Override
    public Class<? extends IEgressObj>[] getTopoTypes()
    {
        return s_topTypes;
    }

    /**
     * Looks only in the bucket for the object's type, and matches by identity.
     */
    public boolean isConnected(IEgressObj obj)
    {
        Class<? extends IEgressObj> type = getTopType(obj);
        if (type == null)
            return false;
        return d_topology.getOrDefault(type, Collections.emptySet()).contains(obj);
    }

    /**
     * Returns a fresh list each time (or the immutable empty list), so callers may keep it while
     * connections change. Order is bucket order, then insertion order within each bucket.
     */
    @Override
    public Collection<? extends IEgressObj> getConnections()
    {
        if (d_topology.isEmpty())
            return Collections.emptyList();

        if (d_topology.size() == 1)
            return new ArrayList<>(d_topology.values().iterator().next());

        List<IEgressObj> top = new ArrayList<>();
        for (Set<IEgressObj> set : d_topology.values())
        {
            top.addAll(set);
        }

        return top;
    }

    @Override
    public void connectTo(IEgressObj obj)
    {
        // Connectors and corridors add shared edges to the display model, so they trigger a
        // geometry-level change that clears the display and overlap caches. Other objects, such as
        // agents or waypoints, only raise CONNECTION.
        boolean geomChanged = (obj instanceof IEgressConnector || obj instanceof EgressCorridor);

        addTop(obj);

        if (geomChanged)
            changedEvt(geomChanged);
        else
            changedEvt(MerlinData.CONNECTION);
    }

    @Override
    public void disconnectFrom(IEgressObj obj)
    {
        boolean geomChanged = (obj instanceof IEgressConnector || obj instanceof EgressCorridor);

        removeTop(obj);

        if (geomChanged)
            changedEvt(geomChanged);
        else
            changedEvt(MerlinData.CONNECTION);
    }

    @Override
    public void getConnectors(Collection<? super IEgressConnector> connectors)
    {
    }

    public SpeedModifier getSpeedModifier()
    {
        return d_speedModifier;
    }

    /**
     * The geometry is unchanged, so changedEvt(false) clears neither cache.
     */
    public void setSpeedModifier(SpeedModifier mod)
    {
        if (theUtil.equal(d_speedModifier, mod))
            return;
        d_speedModifier = mod;
        changedEvt(false);
    }

    @Override
    public Model getModel()
    {
        return d_geometry;
    }

    /**
     * The model is stored as given, without the cleanup the constructor applies.
     */
    public void setModel(Model geometry)
    {
        d_geometry = geometry;
        markTopoDirty();
        changedEvt(true);
    }

    public boolean getModificationsAllowed()
    {
        return true;
    }

    /**
     * Merges comp2's area into this room only when the two models share at least one edge. On
     * false, this room is untouched, because all work is done on clones. Blockages of comp2 are
     * matched to this room's blockages by name: a match keeps this room's blockage and relabels
     * comp2's faces to its id, while an unmatched blockage is cloned under a fresh id.
     */
    public boolean add(EgressRoom comp2)
    {
        try
        {
            Model model1 = (Model) d_geometry.clone();
            Model model2 = (Model) comp2.d_geometry.clone();

            // Resolve group IDs to prevent duplicate IDs across rooms.
            // Each EgressBlockage needs to have its own unique ID within its room.
            Set<Integer> closedIds = new LinkedHashSet<>(d_blockages.keySet());
            List<EgressBlockage> newBlockages = new ArrayList<>();
            Map<Face, int[]> faceRemaps = new LinkedIdentityHashMap<>();
            // Example: this room holds ids 100 and 101. A comp2 blockage with an unknown name and
            // id 100 gets id 102, and its faces are remapped from 100 to 102. One named like the
            // id-101 blockage but stored under 105 is remapped from 105 to 101. One with both the
            // same name and the same id needs no remap.
            for (Map.Entry<Integer, EgressBlockage> entry2 : comp2.d_blockages.entrySet())
            {
                EgressBlockage blockage2 = entry2.getValue();
                String blockage2Name = blockage2.getName();
                int remapId = -1;

                boolean equivFound = false;
                for (EgressBlockage blockage1 : d_blockages.values())
                {
                    if (!blockage1.getName().equals(blockage2Name))
                        continue;

                    equivFound = true;
                    if (blockage1.getFaceId() != blockage2.getFaceId())
                    {
                        remapId = blockage1.getFaceId();
                        break;
                    }
                }

                if (!equivFound)
                {
                    int cid = getNextCustomId(closedIds);
                    closedIds.add(cid);

                    EgressBlockage newBlockage = (EgressBlockage) blockage2.clone();
                    newBlockage.setFaceId(cid);
                    newBlockages.add(newBlockage);

                    remapId = cid;
                }

                if (remapId != -1)
                {
                    int[] remap = new int[]
                    {blockage2.getFaceId(), remapId};
                    for (Face face : model2.getFaces(blockage2.getFaceId()))
                    {
                        faceRemaps.put(face, remap);
                    }
                }
            }

            // Remaps run on model2's faces before the merge, so comp2's old ids never mix with
            // this room's groups.
            for (Map.Entry<Face, int[]> entry : faceRemaps.entrySet())
            {
                Face face = entry.getKey();
                int[] remap = entry.getValue();
                int[] remId = new int[]
                {remap[0]};
                face.removeGroups(remId);
                face.addGroup(remap[1]);
            }

            // Two temporary group ids tag which source model each face came from, so shared edges
            // can still be found after the merge.
            int t1 = Integer.MAX_VALUE;
            int t2 = Integer.MAX_VALUE - 1;

            for (Face face : model2.getFaces())
            {
                face.addGroup(t2);
            }

            for (Face face : model1.getFaces())
            {
                face.addGroup(t1);
            }

            model1.merge(model2);

            // An edge counts as shared when its faces include at least one from each source model.
            List<Edge> sharedEdges = new ArrayList<>();
            for (Edge edge : model1.getEdges())
            {
                if (edge.faces.size() > 1)
                {
                    boolean m1Found = false;
                    boolean m2Found = false;

                    for (Face face : edge.faces)
                    {
                        if (face.partOfGroup(t1))
                        {
                            m1Found = true;
                        }

                        if (face.partOfGroup(t2))
                        {
                            m2Found = true;
                        }
                    }

                    if (m1Found && m2Found)
                    {
                        sharedEdges.add(edge);
                    }
                }
            }

            if (sharedEdges.isEmpty())
                return false;

            // Shared edges that pass the test get their groups replaced by group 0. The seam
            // between the two areas then no longer carries group 1, which BoundaryEdgeFilter looks
            // for.
            int[] nonBoundGroup = new int[]
            {0};
            for (Edge edge : sharedEdges)
            {
                if (edge.partOfGroup(1) || edge.partOfGroup(t2))
                    edge.groups = nonBoundGroup;
            }

            // Temporary tags are stripped before the merged model becomes the room's geometry.
            int[] remGroups = new int[]
            {t1, t2};
            for (Face face : model1.getFaces())
            {
                face.removeGroups(remGroups);
            }

            d_geometry = model1;

            // New blockages are added only after the geometry swap, so their face ids already
            // exist in the installed model.
            pauseUpdates();

            for (EgressBlockage blockage : newBlockages)
            {
                addBlockage(blockage);
            }

            markTopoDirty();
            changedEvt(true);

            resumeUpdates();

            return true;
        }
        catch (Throwable e)
        {
            throw rethrow(e);
        }
    }

    /**
     * Subtracts another room's area face by face, without the point-in-volume test.
     */
    public boolean sub(EgressRoom comp2)
    {
        return subtract(comp2.getModel(), false);
    }

    /**
     * Subtracts everything inside a 3D volume. Faces not tagged as coming from the volume are
     * tested by point containment.
     */
    public boolean subVolume(Model volume)
    {
        return subtract(volume, true);
    }

    /**
     * Faces tagged Integer.MAX_VALUE came from the subtracted model and are always deleted. In
     * volume mode, a face is also deleted when its interior point lies inside subModel or when no
     * interior point can be found.
     */
    private static boolean delFace(Model model1, Model subModel, Face face, boolean isVolume)
    {
        if (face.partOfGroup(Integer.MAX_VALUE))
            return true;

        if (!isVolume)
            return false;

        Point3d testP = model1.findPointInFace(face);
        return testP == null || subModel.contains(testP);
    }

    /**
     * Used by subdivide2 to decide whether a flood-filled region of faces receives the new id.
     */
    public interface IFaceClassifier
    {
        /**
         * Returns true if a group formed by the collection of faces is part
         * of a blockage area
         * @param model the model
         * @param faces the collection of faces to consider
         * @return true if a group formed by the collection of faces is part
         * of a blockage area
         */
        boolean test(Model model, Collection<Face> faces);
    }

    /**
     * A dry run of subtract: it works on clones, leaves the room unchanged, and returns the faces
     * subtract would delete that also belong to group 0.
     */
    public List<Face> haveCommonFaces(Model subModel, boolean isVolume)
    {
        Model model2 = (Model) subModel.clone();

        int[] tempGroup = new int[]
        {Integer.MAX_VALUE};

        for (Face face : model2.getFaces())
        {
            face.groups = tempGroup;
        }

        Model model1 = (Model) d_geometry.clone();
        model1.merge(model2);

        return haveCommonFaces(model1, model2, isVolume, new ArrayList<>());
    }

    /**
     * Fills delFaces with every face to delete and returns the subset in group 0. subtract treats
     * an empty result as its no-op signal.
     */
    private List<Face> haveCommonFaces(Model mergeModel, Model subModel, boolean isVolume, List<Face> delFaces)
    {
        List<Face> commonFaces = new ArrayList<>();

        for (Face face : mergeModel.getFaces())
        {
            if (delFace(mergeModel, subModel, face, isVolume))
            {
                delFaces.add(face);

                if (face.partOfGroup(0))
                    commonFaces.add(face);
            }
        }

        return commonFaces;
    }

    /**
     * Merges a tagged clone of subModel into a clone of this geometry and deletes the chosen
     * faces. It then re-marks every edge left with a single face as boundary group 1, unless that
     * face reports the edge as internal. Returns false with the room unchanged when no deleted
     * face is in group 0.
     */
    public boolean subtract(Model subModel, boolean isVolume)
    {
        Model model2 = (Model) subModel.clone();

        int[] tempGroup = new int[]
        {Integer.MAX_VALUE};

        for (Face face : model2.getFaces())
        {
            face.groups = tempGroup;
        }

        Model model1 = (Model) d_geometry.clone();
        model1.merge(model2);

        List<Face> delFaces = new ArrayList<>();

        if (haveCommonFaces(model1, subModel, isVolume, delFaces).isEmpty())
        {
            return false;
        }

        for (Face delFace : delFaces)
        {
            model1.deleteFace(delFace, true, true);
        }

        int[] boundGroup = new int[]
        {1};

        for (Edge edge : model1.getEdges())
        {
            if (edge.faces.size() == 1)
            {
                Face face = (Face) edge.faces.get(0);

                if (!face.isInternalEdge(edge))
                    edge.groups = boundGroup;
            }
        }

        pauseUpdates();

        // Blockages whose face group vanished are detached without touching markings. Their ids
        // are collected so removeMarkings can strip them from all remaining faces in one pass.
        List<Integer> depMarkings = new ArrayList<>();

        for (EgressBlockage blockage : new ArrayList<>(d_blockages.values()))
        {
            // Drop blockages whose faces no longer exist in the result
            if (model1.getGroup(blockage.getFaceId(), true, false, false).faces.isEmpty())
            {
                removeBlockage(blockage, false);
                depMarkings.add(blockage.getFaceId());
            }
        }

        removeMarkings(model1, theUtil.toIntArray(depMarkings));

        d_geometry = model1;
        markTopoDirty();

        changedEvt(true);

        resumeUpdates();

        return true;
    }

    private static LineSeg3D toLineSeg3D(LineSeg ls)
    {
        return new LineSeg3D(ls.p1, ls.p2);
    }

    /**
     * Builds a predicate matching the edges that attached doors and corridors use on this room.
     * Endpoints are rounded to 9 decimal places on both sides, so coordinates that differ only
     * beyond that still match; for example, 1.0000000001 and 1.0 both become 1.0. With no such
     * edges, the predicate rejects every edge.
     */
    public Predicate<Edge> getInUseEdgeFilter()
    {
        Set<LineSeg3D> inUseEdges = new LinkedHashSet<>();
        BiFunction<Point3d, Point3d, LineSeg3D> round =
            (ep1, ep2) -> new LineSeg3D(Util3D.round(ep1, 9), Util3D.round(ep2, 9));
        Consumer<LineSeg3D> addEdge = e -> inUseEdges.add(round.apply(e.p1, e.p2));

        for (EgressDoor door : theUtil.filter(getDoors(), EgressDoor.class))
        {
            if (door.getRoom1() == this)
                addEdge.accept(door.getEdge1());
            if (door.getRoom2() == this)
                addEdge.accept(door.getEdge2());
        }

        for (EgressCorridor corr : getCorridors())
        {
            EgressCorridor.DoorInfo d1 = corr.getDoor1();
            EgressCorridor.DoorInfo d2 = corr.getDoor2();

            if (d1.getRoom() == this)
                addEdge.accept(toLineSeg3D(d1.getEdge()));
            if (d2.getRoom() == this)
                addEdge.accept(toLineSeg3D(d2.getEdge()));
        }

        if (inUseEdges.isEmpty())
            return Predicates.alwaysFalse();

        return new Predicate<Edge>()
        {
            @Override
            public boolean test(Edge o)
            {
                if (!o.curve.isLinear())
                    return false;
                return inUseEdges.contains(round.apply(o.v1.loc, o.v2.loc)) ||
                    inUseEdges.contains(round.apply(o.curve.get(0.0), o.curve.get(1.0)));
            }
        };
    }

    /**
     * Unlike the constructor, passes 31 and the in-use edge filter instead of
     * DEFAULT_CLEANUP_OPTIONS and an accept-all predicate.
     */
    public Model cleanup(Model model)
    {
        return RoomUtil.cleanup(model, 31, getInUseEdgeFilter());
    }

    public void cleanupModel()
    {
        setModel(cleanup(getModel()));
    }

    /**
     * Topology is updated first, so each room's in-use edge filter reflects current doors and
     * corridors. An empty collection skips both steps.
     */
    public static void cleanup(MerlinData md, Collection<? extends EgressRoom> rooms)
    {
        if (!rooms.isEmpty())
        {
            md.updateTopology();
            rooms.forEach(EgressRoom::cleanupModel);
        }
    }

    @Override
    public boolean isWalkable(Point3d p)
    {
        // A point is walkable when it falls in some face, blockage faces included.
        return d_geometry.findFace(p) != null;
    }

    /**
     * Inserts the curves as edges tagged Integer.MAX_VALUE. New edges that end up bounding no face
     * are deleted, and the rest become boundary edges in group 1. The room is then split into
     * connected pieces: if it stays whole, the list holds only this room; otherwise it holds new
     * rooms, largest first, while this room keeps the full edited model.
     */
    public List<EgressRoom> addBoundary(Collection<? extends ICurve> boundary, double edgeError)
    {
        d_geometry.addEdges(Integer.MAX_VALUE, toParms(boundary, edgeError));

        List<Edge> toDelete = new ArrayList<>();
        int[] boundaryid = new int[]
        {1};

        for (Edge edge : d_geometry.getEdges())
        {
            boolean newEdge = edge.partOfGroup(Integer.MAX_VALUE);

            if (newEdge && edge.faces.isEmpty())
            {
                toDelete.add(edge);
            }
            else if (newEdge)
            {
                edge.groups = boundaryid;
            }
        }

        for (Edge delEdge : toDelete)
        {
            d_geometry.deleteEdge(delEdge, true);
        }

        markTopoDirty();
        changedEvt(true);

        List<EgressRoom> separated = separate();

        return separated;
    }

    /**
     * Accepts edges that bound at least one face and carry group 1.
     */
    public static class BoundaryEdgeFilter implements Predicate<Edge>
    {
        @Override
        public boolean test(Edge edge)
        {
            return !edge.faces.isEmpty() && edge.partOfGroup(1);
        }
    }

    @Override
    public IGeomNode getGeom()
    {
        return GeomNodeUtil.newNode(getRoomGeom());
    }

    public EgressModelGeom getRoomGeom()
    {
        return getGeom(true);
    }

    /**
     * Without blockages, faces in any blockage group are filtered out. In-use door and corridor
     * edges are passed as the edge filter.
     */
    public EgressModelGeom getGeom(boolean includeBlockages)
    {
        Predicate<Face> fFilter = includeBlockages ?
            Filters.acceptAll(Face.class) :
            getFaceFilter();

        int options = 1;
        if (getModificationsAllowed())
            options |= 2;

        return new EgressModelGeom(d_geometry, getInUseEdgeFilter(), fFilter, new BoundaryEdgeFilter(), options);
    }

    @Override
    public void setGeom(IGeomNode node)
    {
        IGeom geom = node.flatten().getLocalGeom();
        setGeom(geom);
    }

    /**
     * Anything other than an EgressModelGeom is silently ignored. The model is taken by reference,
     * without cleanup.
     */
    public void setGeom(IGeom geom)
    {
        if (!(geom instanceof EgressModelGeom))
            return;

        EgressModelGeom mg = (EgressModelGeom) geom;
        d_geometry = mg.model;

        markTopoDirty();
        changedEvt(true);
    }

    /**
     * Display props that are not IMerlinDispProps produce nothing. The display model is rebuilt
     * only when the cached reference is missing or cleared. It copies the geometry and adds the
     * shared edges of enabled doors and corridors, regrouping them from the temporary id to group
     * 0.
     */
    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps dprops)
    {
        if (!(dprops instanceof IMerlinDispProps))
            return DisplayGeom.EMPTY;

        IMerlinDispProps props = (IMerlinDispProps) dprops;

        Model dispModel = null;
        if (d_displayGeom != null)
            dispModel = d_displayGeom.get();

        if (dispModel == null)
        {
            dispModel = (Model) d_geometry.clone();

        	List<IParametric3D> sharedEdges = new ArrayList<>();

        	for (IEgressConnector conn : getDoors(true))
        	{
        		sharedEdges.addAll(conn.getSharedEdges(this));
        	}

        	for (EgressCorridor corr : getCorridors(true))
        	{
        		sharedEdges.addAll(corr.getSharedEdges(this));
        	}

        	if (!sharedEdges.isEmpty())
        	{
        		dispModel.addEdges(Integer.MAX_VALUE, sharedEdges);

        		int[] group = new int[] { 0 };
            	for (Edge edge : dispModel.getEdges())
            	{
        		    if (edge.partOfGroup(Integer.MAX_VALUE))
        		        edge.groups = group;
            	}
        	}

            d_displayGeom = new SoftReference<>(dispModel);
        }

        int options = 5;
        if (getModificationsAllowed())
            options |= 2;

        EgressModelGeom geom = new EgressModelGeom(dispModel, Filters.rejectAll(Edge.class),
            getFaceFilter(), new BoundaryEdgeFilter(),
            options);

        // Props are built in primitive order: one face entry covering every face, then one
        // boundary entry covering every boundary edge. The counts come from the same geometry, so
        // they match what it draws.
        int numFaces = geom.getNumPrims(1);
        int numBEdges = geom.getNumPrims(2);

        IPrimProps fprops = props.getFaceProps(this, IMerlinDispProps.EgressType.ROOM, getColor(), getOpacity());
        IPrimProps bprops = props.getEdgeProps(this, IMerlinDispProps.EgressType.BOUNDARY, null, getOpacity());

        PropsBuilder propsSrc = new PropsBuilder();
        propsSrc.add(fprops, numFaces);
        propsSrc.add(bprops, numBEdges);

        return new DisplayGeom(GeomNodeUtil.newNode(geom), propsSrc);
    }

    /**
     * The returned predicate reads d_blockages at test time, so blockages added or removed later
     * change its result.
     */
    protected Predicate<Face> getFaceFilter()
    {
        if (d_blockages.isEmpty())
            return Filters.acceptAll();

        return new Predicate<Face>()
        {
            @Override
            public boolean test(Face o)
            {
                for (Integer i : d_blockages.keySet())
                    if (o.partOfGroup(i))
                        return false;
                return true;
            }
        };
    }

    /**
     * Works on a deep clone, so the room itself is not altered. For each door that contributes
     * extra geometry, the overlap is cut from the copy, the room is cut from the extra area, and
     * the remainder is merged back in; add merges only when the two share an edge. The result is
     * cleaned up and emitted as both OPEN and BOUNDARY, followed by each blockage's own entries.
     */
    @Override
    public void getInfernoGeom(List<InfernoGeom> geoms)
    {
        ArrayList<EgressRoom> areas = new ArrayList<>(1);
        EgressRoom shape1 = this.clone();
        for (IEgressConnector conn : getDoors())
        {
            EgressRoom extraGeom = conn.getExtraGeom(this);
            if (extraGeom != null)
                areas.add(extraGeom);
        }
        for (EgressRoom shape2 : areas)
        {
            shape1.sub(shape2);
            shape2.sub(this);
            shape1.add(shape2);
        }

        shape1.setModel(RoomUtil.cleanup(shape1.getModel(), DEFAULT_CLEANUP_OPTIONS, Predicates.alwaysTrue(), true));
        IGeom roomGeom = shape1.getGeom(true);

        geoms.add(new InfernoGeom(this, InfernoType.OPEN, roomGeom));
        geoms.add(new InfernoGeom(this, InfernoType.BOUNDARY, roomGeom));
        for (EgressBlockage blockage : d_blockages.values())
            blockage.getInfernoGeom(geoms);
    }

    /**
     * Returns this room alone when the model has at most one piece. Otherwise each piece gets a
     * shallow clone whose model is replaced by that piece, with the same display settings and
     * tags. Each clone also gets copies of only those blockages whose face group exists in its
     * piece. This room is left as it was.
     */
    public List<EgressRoom> separate()
    {
        try
        {
            List<Model> separatedModels = RoomUtil.separate(d_geometry);
            if (separatedModels.size() <= 1)
                return Arrays.asList(this);

            List<EgressRoom> separatedRooms = new ArrayList<>(separatedModels.size());

            for (Model model : separatedModels)
            {
                EgressRoom newRoom = clone(false, false, null);
                newRoom.d_geometry = model;
                newRoom.setVisible(isVisible());
                newRoom.setColor(getColor());
                newRoom.setOpacity(getOpacity());
                newRoom.setTags(getTags());

                newRoom.d_blockages.clear();
                for (EgressBlockage blockage : d_blockages.values())
                {
                    if (!newRoom.d_geometry.getGroup(blockage.getFaceId(), true, false, false).faces.isEmpty())
                        newRoom.addBlockage((EgressBlockage) blockage.clone());
                }

                separatedRooms.add(newRoom);
            }

            // Put the largest room first
            int biggestRoomIx = getBiggestRoom(separatedRooms);
            EgressRoom biggestRoom = separatedRooms.get(biggestRoomIx);
            separatedRooms.remove(biggestRoomIx);
            separatedRooms.add(0, biggestRoom);

            return separatedRooms;
        }
        catch (Throwable e)
        {
            throw rethrow(e);
        }
    }

    /**
     * Starts below any real area, so index 0 wins even when every area is zero; an empty list also
     * returns 0.
     */
    private static int getBiggestRoom(List<EgressRoom> rooms)
    {
        UnitDouble biggestRoomArea = new UnitDouble(-1, SIUS.unit(4));
        int biggestRoom = 0;

        for (int m = 0; m < rooms.size(); m++)
        {
            UnitDouble area = rooms.get(m).getArea();
            if (area.compareTo(biggestRoomArea) > 0)
            {
                biggestRoomArea = area;
                biggestRoom = m;
            }
        }

        return biggestRoom;
    }

    /**
     * Computed lazily and cached until markOverlapDirty; each recomputation prints its duration to
     * standard output.
     */
    public boolean overlapsSelf()
    {
        if (d_overlapsSelf == null)
        {
            theTimer timer = new theTimer();
            d_overlapsSelf = RoomUtil.overlapsSelf(d_geometry);
            double time = timer.curr();
            System.out.printf("Recalculated overlap for %s: %g sec%n", getName(), time);
        }

        return d_overlapsSelf;
    }

    /**
     * Connectors that are not AEgressComp have no enabled flag and are always kept.
     */
    public Set<IEgressConnector> getDoors(boolean excludeDisabled)
    {
        if (excludeDisabled)
            return theUtil.filter(getDoors(), d -> !(d instanceof AEgressComp) || ((AEgressComp) d).isEnabled());
        return getDoors();
    }

    public Set<IEgressConnector> getDoors()
    {
        return getTop(IEgressConnector.class);
    }

    public Set<EgressCorridor> getCorridors(boolean excludeDisabled)
    {
        if (excludeDisabled)
            return theUtil.filter(getCorridors(), d -> d.isEnabled());
        return getCorridors();
    }

    public Set<EgressCorridor> getCorridors()
    {
        return getTop(EgressCorridor.class);
    }

    @Override
    public Set<EgressAgent> getOccupants()
    {
        return getTop(EgressAgent.class);
    }

    @Override
    public Set<GotoWaypoint> getWaypoints()
    {
        return getTop(GotoWaypoint.class);
    }

    /**
     * Returns a read-only live view of the bucket, so it reflects later connects and disconnects.
     * The assertion guards against types that never get a bucket.
     */
    @SuppressWarnings("unchecked")
    private <T extends IEgressObj> Set<T> getTop(Class<T> type)
    {
        assert Arrays.asList(s_topTypes).contains(type);
        return Collections.unmodifiableSet((Set<T>) d_topology.getOrDefault(type, Collections.emptySet()));
    }

    @Override
    public Occupancy getOccupancy()
    {
        return new Occupancy(this);
    }

    /**
     * Sums every face, including faces marked as blockages.
     */
    @Override
    public UnitDouble getArea()
    {
        double area = 0;

        for (Face face : d_geometry.getFaces())
        {
            area += face.getArea();
        }

        UnitDouble areau = new UnitDouble(area, Geometry.AREA_UNIT);

        return areau;
    }

    public double getRoomArea()
    {
        return getArea().getRawValue();
    }

    public int getNextCustomId()
    {
        return getNextCustomId(d_blockages.keySet());
    }

    /**
     * Returns the lowest id from 100 upward that is not in closedIds; for example, {100, 101, 103}
     * gives 102.
     */
    private static int getNextCustomId(Set<Integer> closedIds)
    {
        int nextId = 100;
        while (closedIds.contains(nextId))
            nextId++;
        return nextId;
    }

    public int subdivide(IFaceClassifier classifier, Collection<? extends ICurve> boundary, double edgeError)
        throws Exception
    {
        return subdivide2(classifier, toParms(boundary, edgeError));
    }

    /**
     * Each curve is sampled within edgeError, and its mesh indices are read in pairs, each pair
     * giving one straight segment.
     */
    protected static List<IParametric3D> toParms(Collection<? extends ICurve> curves,
        double edgeError)
    {
        List<IParametric3D> parms = new ArrayList<>(curves.size());
        for (ICurve curve : curves)
        {
            Mesh segments = curve.getSegments(edgeError);

            for (int m = 0; m < segments.indices.length; m += 2)
            {
                parms.add(new LineSeg3D(segments.vertices[segments.indices[m]],
                    segments.vertices[segments.indices[m + 1]]));
            }
        }
        return parms;
    }

    /**
     * Working on a clone, marks with a new custom id each region cut out by the boundary that the
     * classifier accepts. Returns -1 with the room unchanged when no region is accepted. The new
     * id is not entered into d_blockages here.
     */
    public int subdivide2(IFaceClassifier classifier, Collection<? extends IParametric3D> boundary)
        throws Exception
    {
        int newId = getNextCustomId();
        int tempEdgeId = Integer.MAX_VALUE;
        Model newGeom = (Model) d_geometry.clone();
        newGeom.addEdges(tempEdgeId, boundary);
        List<Edge> newEdges = new ArrayList<>(
            newGeom.getGroup(tempEdgeId, false, true, false).edges);

        Set<Face> closedFaces = new LinkedIdentityHashSet<>();
        // Each face beside a new edge seeds a flood fill unless an earlier region already covered
        // it, so each region is classified once.
        for (Edge edge : newEdges)
        {
            for (Face f : edge.faces)
            {
                if (closedFaces.contains(f))
                    continue;

                Set<Face> touching = findTouchingFaces(f, tempEdgeId);
                closedFaces.addAll(touching);

                if (!classifier.test(newGeom, touching))
                    continue;

                // A region on both sides of the same boundary edge means the boundary is not closed
                int adjCount = 0;
                for (Face eface : edge.faces)
                    if (touching.contains(eface))
                        adjCount++;
                if (adjCount > 1)
                    throw new Exception(String.format(
                        Intl.intl("Boundary does not completely enclose a region in room %s."), getName()));

                for (Face touchingFace : touching)
                {
                    touchingFace.addGroup(newId);
                }
            }
        }

        if (newGeom.getGroup(newId, true, false, false).faces.isEmpty())
            return -1; // Nothing new was formed. Do not create markings.

        // The temporary tag is stripped, so the inserted edges stay in the model as ordinary
        // edges.
        for (Edge edge : newEdges)
        {
            edge.removeGroups(new int[]
            {tempEdgeId});
        }

        setGeom(new EgressModelGeom(newGeom));

        return newId;
    }

    /**
     * Depth-first fill from seed across every edge not in boundaryId. The seed is included, and
     * the identity set ensures each face is visited only once.
     */
    private static Set<Face> findTouchingFaces(Face seed, int boundaryId)
    {
        Set<Face> closed = new LinkedIdentityHashSet<>();
        Deque<Face> open = new ArrayDeque<>();
        open.addLast(seed);
        closed.add(seed);

        while (!open.isEmpty())
        {
            Face face = open.pollLast();
            for (FaceLoop loop : face.edgeLoops)
            {
                for (EdgeUse eu : loop.edges)
                {
                    if (eu.edge.partOfGroup(boundaryId))
                        continue;

                    for (Face adjFace : eu.edge.faces)
                    {
                        if (closed.add(adjFace))
                            open.addLast(adjFace);
                    }
                }
            }
        }

        return closed;
    }

    /**
     * Keeps each blockage's room link pointing at its parent; removeChild clears the link again.
     */
    @Override
    protected <T extends IMerlinObj> void addChild(T child)
    {
        if (child instanceof EgressBlockage)
            ((EgressBlockage) child).setRoom(this);
        super.addChild(child);
    }

    @Override
    protected <T extends IMerlinObj> void removeChild(T child)
    {
        if (child instanceof EgressBlockage)
            ((EgressBlockage) child).setRoom(null);
        super.removeChild(child);
    }

    /**
     * Blockages are keyed by face id, so a second blockage with an id already present is rejected
     * with false.
     */
    public boolean addBlockage(EgressBlockage blockage)
    {
        if (d_blockages.containsKey(blockage.getFaceId()))
            return false;

        d_blockages.put(blockage.getFaceId(), blockage);

        addChild(blockage);
        changedEvt(false);

        return true;
    }

    /**
     * Returns false when no blockage is stored under its id. With removeBlockageMarkings, the id
     * is stripped from all faces and the model is re-cleaned. setGeom runs only if cleanup
     * returned a different object, which also raises topology and geometry events.
     */
    public boolean removeBlockage(EgressBlockage blockage, boolean removeBlockageMarkings)
    {
        int fid = blockage.getFaceId();
        if (d_blockages.remove(fid) == null)
            return false;

        pauseUpdates();

        if (removeBlockageMarkings)
        {
            removeMarkings(d_geometry, fid);

            Model newGeom = cleanup(d_geometry);
            if (newGeom != d_geometry)
                setGeom(new EgressModelGeom(newGeom));
        }

        removeChild(blockage);
        changedEvt(false);
        resumeUpdates();

        return true;
    }

    private static void removeMarkings(Model model, int... markings)
    {
        for (Face face : model.getFaces())
        {
            face.removeGroups(markings);
        }
    }

    public Collection<EgressBlockage> getBlockages()
    {
        return d_blockages.values();
    }

    @Override
    public Collection<? extends IMerlinObj> getChildren()
    {
        return getBlockages();
    }

    /**
     * Option bit 1 asks for the room's own types only. Otherwise the blockages' types are merged
     * with the room's into a new ordered set.
     */
    @Override
    public Set<Object> getPropTypes(int options)
    {
        if (MerlinUtil.test(options, 1))
            return PROP_TYPES;

        Set<Object> propTypes = Composite.getPropTypes(options, d_blockages.values());
        propTypes = new LinkedHashSet<>(propTypes);
        propTypes.addAll(getPropTypes(1));
        return propTypes;
    }

    @Override
    public Object getProperty(Object property)
    {
        // Properties the room does not own are resolved across its blockages through Composite.
        if (!getPropTypes(1).contains(property))
            return Composite.getProperty(property, d_blockages.values());

        if (property == AREA)
            return getArea();
        else if (property == OCC_COUNT)
            return getOccupants().size();
        else if (property == SPEED_MODIFIER)
            return getSpeedModifier();
        else if (property == TAGS)
            return getTags();
        else if (property == PROP_CAPACITY)
            return getCapacity();
        else if (property == PROP_CAPACITY_ENABLED)
            return getCapacityEnabled();
        else
            return super.getProperty(property);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setProperty(Object property, Object value)
    {
        if (!getPropTypes(1).contains(property))
            Composite.setProperty(property, value, d_blockages.values());
        else if (property == SPEED_MODIFIER)
            setSpeedModifier((SpeedModifier) value);
        else if (property == TAGS)
            setTags((Set<String>) value);
        else if (property == PROP_CAPACITY)
            setCapacity((IOccCount) value);
        else if (property == PROP_CAPACITY_ENABLED)
            setCapacityEnabled((Boolean) value);
        else
            super.setProperty(property, value);
    }

    @Override
    public IOccCount getCapacity()
    {
        return d_capacity;
    }

    /**
     * Compared by reference, so an equal but distinct count object still replaces the current one
     * and fires a change.
     */
    @Override
    public void setCapacity(IOccCount capacity)
    {
        if (d_capacity != capacity)
        {
            d_capacity = capacity;

            changedEvt();
        }
    }

    @Override
    public boolean getCapacityEnabled()
    {
        return d_capacityEnabled;
    }

    @Override
    public void setCapacityEnabled(boolean capacityEnabled)
    {
        if (d_capacityEnabled != capacityEnabled)
        {
            d_capacityEnabled = capacityEnabled;
            changedEvt();
        }
    }

    /**
     * Gathers objects tied to this room: its occupants, connected components, the further objects
     * reported by connected corridors and doors, and occupancy sources that reference this room.
     */
    @Override
    public Collection<AMerlinObj> getConnObjectsForEnable(MerlinData md)
    {
        Collection<AMerlinObj> connObjects = new ArrayList<>();

        // Occupants of this room
        connObjects.addAll(getOccupants());

        // Doors connected
        for (IEgressObj obj : getConnections())
        {
            if (obj instanceof IEgressComp)
                connObjects.add((AEgressComp) obj);

            if (obj instanceof EgressCorridor || obj instanceof EgressDoor)
                connObjects.addAll(((AEgressComp) obj).getConnObjectsForEnable(md));
        }

        // Occupancies from sources
        final Collection<AMerlinObj> allReferences = new ArrayList<>();
        Dependencies.getObjReferences(md,
            o -> o == this,
            (source, target) ->
            {
                allReferences.add(((AMerlinObj) source));
            });

        IFilteredCollection<OccSourceObj> occSources = theUtil.filter(allReferences, OccSourceObj.class);
        connObjects.addAll(occSources);

        return connObjects;
    }

    // Rethrows any throwable without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}

/*
 * Turns imported BIM geometry into egress model components: rooms, stairs and doors. run checks
 * the picked objects, asks for settings in a dialog and hands off to extractFloor, which builds
 * everything under a read lock and then adds it to the data under a write lock inside one undo
 * step. Extraction builds a face-edge-vertex Model from the near-horizontal faces of floor-type
 * objects and cuts away whatever lies within head height above them. It then prunes small regions
 * and regions inside solids, closes gaps, carves out stairs and door openings, and splits the rest
 * into named rooms. The steps pass information through the integer groups on model faces and
 * edges: per-object ids from 100 up, 0 for plain entities, 1 for boundary edges, and values near
 * Integer.MAX_VALUE for walls and temporary pieces. Progress and cancellation go through the
 * shared d_progress, which worker threads also poll.
 */
package merlin.actions.floorextract;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.ToDoubleFunction;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.JOptionPane;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.CloseGapsAction;
import merlin.actions.SelectionObserver;
import merlin.actions.SubtractAction;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.builders.NewCompUtil;
import merlin.data.INameGenerator;
import merlin.data.ImportType;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.RestorableProperties;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.EgressStair;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.RoomUtil;
import merlin.geom.StrutUtil;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import results.nativebuffered.Geometry;

import melvotra.geometry.AABox;
import melvotra.geometry.AABoxTest;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.GeomConstants;
import melvotra.geometry.IParametric3D;
import melvotra.geometry.Inter2D;
import melvotra.geometry.Inter3D;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.RTree;
import melvotra.geometry.Util;
import melvotra.geometry.Util2D;
import melvotra.geometry.Util3D;
import melvotra.geometry.nmt.Edge;
import melvotra.geometry.nmt.EdgeUse;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.FaceLoop;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.nmt.Vertex;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.ICurve;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.Mesh;
import melvotra.geometry.objs.Point;
import melvotra.geometry.objs.PolyUtil;
import melvotra.geometry.objs.Triangle;
import melvotra.geometry.objs.elem.Elements;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.geometry.search.CollResult;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.gui.guiProgressMonitor;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.picking.DefaultFilter;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IBoxCollector;
import melvotra.units.UnitDouble;
import melvotra.util.AEventRec;
import melvotra.util.CancelledException;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IPropertySet;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.NameGenerator;
import melvotra.util.Pair;
import melvotra.util.Predicates;
import melvotra.util.QuadConsumer;
import melvotra.util.TaskProgress;
import melvotra.util.TieBreaker;
import melvotra.util.TriConsumer;
import melvotra.util.mtproc.MTListProcessorPool;
import melvotra.util.mtproc.MTProcessor;
import melvotra.util.theTimer;
import melvotra.util.theUtil;

public class GenerateModelFromBIM extends AMerlinOp implements IEventObserver {

    
    /**
     * Context-menu entry, built with context true: it is enabled from the current selection and
     * acts only on selected objects.
     */
    public static UIHook UI_HOOK_CONTEXT = new UIHook(new GenerateModelFromBIM(true),
            Intl.intl("Generate Model from BIM Selection...")); //$NON-NLS-1$
    /**
     * Whole-scene menu entry, built with context false: it listens to data events and acts on
     * every imported object in the scene.
     */
    public static UIHook UI_HOOK_GLOBAL = new UIHook(new GenerateModelFromBIM(false),
            Intl.intl("Generate Model from BIM...")); //$NON-NLS-1$
    static {
        UI_HOOK_CONTEXT.setShortDesc(Intl.intl("Generates model elements from selected BIM objects (e.g. rooms, doors, stairs)")); //$NON-NLS-1$
        UI_HOOK_GLOBAL.setShortDesc(Intl.intl("Generates model elements from all imported BIM objects (e.g. rooms, doors, stairs)")); //$NON-NLS-1$
    }
    
    /**
     * Largest tilt from horizontal that a face may have to count as floor. findFloorFaces accepts
     * both upward and downward normals that lie within this angle of vertical.
     */
    public static final IPropertySet.Prop<UnitDouble> MAX_SLOPE =
            new IPropertySet.Prop<>("MAX_SLOPE", new UnitDouble(45.0, NonSI.DEGREE_ANGLE)); //$NON-NLS-1$
    public static final IPropertySet.Prop<Boolean> SLOPE_INCLUSIVE =
            new IPropertySet.Prop<>("SLOPE_INCLUSIVE", false); //$NON-NLS-1$
    /**
     * Options passed unchanged to every spatial-locator search in this class.
     */
    public static final IPropertySet.Prop<Integer> SEARCH_OPTIONS =
            new IPropertySet.Prop<>("SEARCH_OPTIONS", 3); //$NON-NLS-1$
    /**
     * Height above each floor face that is searched for obstructions. It is also the top of the
     * clearance volumes that canReach builds.
     */
    public static final IPropertySet.Prop<UnitDouble> HEAD_HEIGHT =
            new IPropertySet.Prop<>("HEAD_HEIGHT", new UnitDouble(1.8, SI.METER)); //$NON-NLS-1$
    /**
     * Shortest horizontal length a stair-step edge may have. It is also the overlap that two edges
     * must exceed before they are linked into a stair.
     */
    public static final IPropertySet.Prop<UnitDouble> MIN_COMP_WIDTH =
            new IPropertySet.Prop<>("MIN_COMP_WIDTH", new UnitDouble(0.5, SI.METER)); //$NON-NLS-1$
    /**
     * When true, removeInvalidRooms closes gaps using CLOSE_GAP_TOLERANCE as the size.
     */
    public static final IPropertySet.Prop<Boolean> CLOSE_GAPS =
            new IPropertySet.Prop<>("CLOSE_GAPS", true); //$NON-NLS-1$
    public static final IPropertySet.Prop<UnitDouble> CLOSE_GAP_TOLERANCE =
            new IPropertySet.Prop<>("CLOSE_GAP_TOLERANCE", new UnitDouble(0.15, SI.METER)); //$NON-NLS-1$
    
    /**
     * When true, each room takes the name of the imported object that contributes the most floor
     * area to it.
     */
    public static final IPropertySet.Prop<Boolean> NAME_FROM_IMPORTED_GEOM =
            new IPropertySet.Prop<>("NAME_FROM_IMPORTED_GEOM", true); //$NON-NLS-1$
    
    /**
     * When false, stair and escalator objects are left out of the floor faces and no stairs are
     * generated.
     */
    public static final IPropertySet.Prop<Boolean> EXTRACT_STAIRS =
            new IPropertySet.Prop<>("EXTRACT_STAIRS", true); //$NON-NLS-1$
    /**
     * Largest height difference between neighbouring step edges that still links them. It also
     * bounds the raised floor offset in canReach.
     */
    public static final IPropertySet.Prop<UnitDouble> MAX_STAIR_RISER =
            new IPropertySet.Prop<>("MAX_STAIR_RISER", new UnitDouble(0.4, SI.METER)); //$NON-NLS-1$
    /**
     * Largest horizontal distance, measured along the step direction, between the edge of one step
     * and the edge of the next.
     */
    public static final IPropertySet.Prop<UnitDouble> MAX_STAIR_TREAD_GAP =
            new IPropertySet.Prop<>("MAX_STAIR_TREAD_GAP", new UnitDouble(0.1, SI.METER)); //$NON-NLS-1$    
    
    /**
     * When false, door objects produce neither openings nor door components.
     */
    public static final IPropertySet.Prop<Boolean> EXTRACT_DOORS =
            new IPropertySet.Prop<>("EXTRACT_DOORS", true); //$NON-NLS-1$
    
    /**
     * When true, connected regions whose total area is at most MIN_ROOM_AREA are deleted. This
     * happens both after obstruction subtraction and after gap closing.
     */
    public static final IPropertySet.Prop<Boolean> DEL_SMALL_ROOMS =
            new IPropertySet.Prop<>("DEL_SMALL_ROOMS", true); //$NON-NLS-1$
    /**
     * When true, floor faces that lie inside solid objects are removed after obstructions are
     * subtracted.
     */
    public static final IPropertySet.Prop<Boolean> DEL_ROOMS_IN_SOLIDS =
            new IPropertySet.Prop<>("DEL_ROOMS_IN_SOLIDS", true); //$NON-NLS-1$
    /**
     * The default is the square of the default gap tolerance: 0.15 m times 0.15 m gives 0.0225
     * square metres.
     */
    public static final IPropertySet.Prop<UnitDouble> MIN_ROOM_AREA =
            new IPropertySet.Prop<>("MIN_ROOM_AREA", CLOSE_GAP_TOLERANCE.defVal.multiply(CLOSE_GAP_TOLERANCE.defVal));
    
    /**
     * When true, the near-horizontal faces of a solid object are kept only if
     * polyTouchingTopOfSolid reports them positive or cannot decide.
     */
    public static final IPropertySet.Prop<Boolean> EXTRACT_ONLY_TOPS_OF_SOLIDS =
            new IPropertySet.Prop<>("EXTRACT_ONLY_TOPS_OF_SOLIDS", true); //$NON-NLS-1$

    /**
     * True for the selection-driven instance, false for the whole-scene one. It is fixed at
     * construction and checked by sync, update and run.
     */
    private final boolean d_context;
    
    /**
     * One progress tracker per instance. run resets it before each extraction, and worker threads
     * report to it and poll it for cancellation.
     */
    private final Progress d_progress = new Progress();
    
    /**
     * Registers for selection changes or for data events, depending on the mode, and then sets the
     * initial enabled state.
     */
    public GenerateModelFromBIM(boolean context) {
        d_context = context;
        if (d_context) {
            SelectionObserver.add(this, ImportedGeom.class);
        } else {
            MerlinApp.getApp().getData().getEvents().addObserver(this);
        }
        sync();
    }

    /**
     * In context mode any event may mean a new selection, so the state is always resynced. In
     * global mode only a modified ImportedGeom record can change whether any imported object
     * exists.
     */
    @Override
    public void update(Events events) {
        if (d_context) {
            sync();
            return;
        }

        if (events.getAffectedChannels(ImportedGeom.class).stream().anyMatch(AEventRec::isModified)) {
            sync();
        }
    }

    /**
     * Enables the action when at least one imported object is present, whatever its import type.
     * run does the stricter floor-type check and explains a failure to the user.
     */
    private void sync() {
        MerlinData md = MerlinApp.getApp().getData();
        
        if (!d_context) {
            setEnabled(!md.sceneGeom.flatten(ImportedGeom.class).isEmpty());
        } else {
            setEnabled(!md.selection.flatten(ImportedGeom.class).isEmpty());
        }
    }
    
    /**
     * Import types that can give walkable surfaces: floors, stairs, escalators, ramps and moving
     * walkways. Every other type falls through to false.
     */
    private static Predicate<ImportType> getFloorTypeFilter() {
        return ig -> {
            switch (ig) {
                case FLOOR:
                case STAIR:
                case ESCALATOR:
                case RAMP:
                case MOVING_WALKWAY:
                    return true;
            }
            return false;
        };
    }
    
    /**
     * Wraps the type filter so that it can be applied to imported objects directly.
     */
    private static Predicate<ImportedGeom> getFloorFilter() {
        Predicate<ImportType> typeFilter = getFloorTypeFilter();
        return ig -> typeFilter.test(ig.getImportedType());
    }
    
    protected TaskProgress getProgress() {
        return d_progress.d_progress;
    }

    /**
     * Delegates to the tracker's check. It is called between steps and inside worker loops.
     */
    protected void checkCancelled() throws CancellationException {
        d_progress.d_progress.check();
    }

    /**
     * Runs in three phases. Under the read lock it validates the pick and shows the settings
     * dialog. It then collects the floor objects plus any doors. Finally, with the lock released,
     * it shows a progress monitor and calls extractFloor, which takes its own locks. Cancelling
     * either the dialog or the monitor ends the action without a message, while an
     * ExtractException is shown as an error.
     */
    @Override
    public void run(MerlinApp app, MerlinData md) {
        RestorableProperties newProps;
        Collection<? extends ImportedGeom> pickGeom = Collections.emptyList();
        
        // The read lock stays held while the settings dialog is open, so validation and collection
        // see the same data.
        md.beginRead();
        try {            
            Predicate<ImportedGeom> objFilter = getFloorFilter();
            
            boolean valid;
            if (!d_context) {
                valid = !md.sceneGeom.flatten(ImportedGeom.class, objFilter).isEmpty();
            } else {
                valid = !md.selection.flatten(ImportedGeom.class, objFilter).isEmpty();
            }
            
            if (!valid) {
                // Builds the list of accepted type names for the warning as HTML, one per line,
                // sorted case-insensitively and indented with non-breaking spaces.
                String validTypes = String.join("<br>", Stream.of(ImportType.values())
                        .filter(getFloorTypeFilter())
                        .sorted((t1,t2) -> t1.name.compareToIgnoreCase(t2.name))
                        .map(t -> "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + t.name) //$NON-NLS-1$
                        .toArray(n -> new String[n]));
                assert !validTypes.isEmpty();
                
                String msg;
                if (!d_context) {
                    msg = String.format("<html>" + //$NON-NLS-1$
                            Intl.intl("Cannot generate model elements. There must be imported objects with<br><b>Import Type</b> set to any of the following:<br>%s"), //$NON-NLS-1$
                            validTypes);
                } else {
                    msg = String.format("<html>" + //$NON-NLS-1$
                            Intl.intl("Cannot generate model elements. The selected objects must have<br><b>Import Type</b> set to any of the following:<br>%s"), //$NON-NLS-1$
                            validTypes);
                }
                
                // The warning is shown on the UI thread, and the action then returns without
                // asking for settings.
                md.ui(() -> {
                    JOptionPane.showMessageDialog(app.getActiveFrame(),
                        msg,
                        Intl.intl("Cannot Generate Model"), JOptionPane.WARNING_MESSAGE); //$NON-NLS-1$
                });
                return;
            }
            
            // Any result other than OK throws CancellationException out of the UI callback. When
            // it reaches here, the catch below turns it into a quiet return.
            newProps = md.ui(() -> {
                GenerateModelPropsDlg dlg = new GenerateModelPropsDlg(app.getActiveFrame());
                dlg.load(md.actionProps);
                if (dlg.doModal() != 1) {
                    throw new CancellationException();
                }
                // Edits go into a clone of the stored action properties. extractFloor writes them
                // back into md.actionProps only after generation succeeds.
                RestorableProperties result = md.actionProps.clone();
                dlg.save(result);
                return result;
            });
            
            // Doors are added only after validation. A pick made of doors alone is therefore
            // rejected, but doors picked together with floors reach generateDoors.
            objFilter = Predicates.or(objFilter, ig -> ig.isA(ImportType.DOOR));
            
            if (!d_context) {
                pickGeom = md.sceneGeom.flatten(ImportedGeom.class, objFilter);                
            } else {
                // Copying the selection into a new list keeps the pick fixed after the read lock
                // is released.
                pickGeom = new ArrayList<>(md.selection.flatten(ImportedGeom.class, objFilter));
            }
            
            if (pickGeom.isEmpty()) {
                return;
            }
        } catch (CancellationException e) {
            return;
        } finally {
            md.endRead();
        }
        
        theTimer timer = new theTimer();
        
        // Clears the step counter so that the step messages start again at 1 for this run.
        d_progress.reset();
        final guiProgressMonitor pm = new guiProgressMonitor(app.getMainFrame(), Intl.intl("Generating Model"), true, d_progress.d_progress);
        pm.begin();
        try {
            extractFloor(app, md, pickGeom, newProps);
        } catch (CancellationException e1) {
            //do nothing
        } catch (ExtractException e1) {
            // The monitor is closed before the modal error box so that it does not stay open
            // behind the box.
            pm.end();
            JOptionPane.showMessageDialog(app.getActiveFrame(), e1.getLocalizedMessage(), Intl.intl("Error Generating Model"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
        } finally {
            pm.end();
        }
        
        System.out.println("Elapsed: " + timer.curr()); //$NON-NLS-1$
        System.out.println("Test time: " + time); //$NON-NLS-1$
    }
    
    /**
     * Does the heavy work under the read lock, producing components that are not yet in the data.
     * Then, under the write lock and inside one undo step, it names them, adds them, runs
     * SubtractAction.subtract over the new rooms, selects the results and stores the settings. A
     * CancellationException or ExtractException from extract leaves nothing written.
     */
    public void extractFloor(MerlinApp app, MerlinData md, Collection<? extends ImportedGeom> pickGeom, RestorableProperties eprops) throws CancellationException, ExtractException {
        Collection<? extends IEgressComp> newObjs;
        
        md.beginRead();
        try {
            ExtractProps props = new ExtractProps(eprops);

            newObjs = extract(md, pickGeom, props);
        } finally {
            md.endRead();
        }
        
        md.beginWrite();
        try {
            Undo.begin(Intl.intl("Generate Model")); //$NON-NLS-1$
        
            // Gives a name only to components that are still unnamed. It takes the current name
            // from the data's generator for that kind and then advances the generator.
            BiConsumer<Class<? extends IEgressComp>, INameGenerator> generateNames = (clazz, nameGen) -> {
                for (IEgressComp comp : MerlinUtil.flatten(newObjs, clazz)) {
                    if (comp.getName().isEmpty()) {
                        comp.setName(nameGen.getCurrentName());
                        nameGen.nextName();
                    }
                }
            };
            
            generateNames.accept(EgressRoom.class, md.roomNameGen);
            generateNames.accept(EgressStair.class, md.stairNameGen);
            generateNames.accept(EgressCorridor.class, md.rampNameGen);
            generateNames.accept(EgressDoor.class, md.doorNameGen);
            
            List<EgressRoom> toClean = new ArrayList<>();
            // Starts with every new component in generation order, compared by identity.
            // selectFunc later swaps in the rooms that subtraction produces.
            Set<IEgressComp> toSelect = new LinkedIdentityHashSet<>((Collection<IEgressComp>) newObjs);
            
            Set<EgressRoom> newRoomSet = new IdentityHashSet<>(MerlinUtil.flatten(newObjs, EgressRoom.class));
            // Called by the subtraction with a room and a room produced from it. Only rooms made
            // by this run are swapped in the selection, so children of other rooms are not
            // selected.
            BiConsumer<EgressRoom, EgressRoom> selectFunc = (originalRoom, child) -> {
                if (newRoomSet.contains(originalRoom)) {
                    toSelect.remove(originalRoom);
                    toSelect.add(child);
                }
            };
            
            // Components must be in the data before the subtraction runs over the new rooms. Rooms
            // it marks are collected in toClean and passed to EgressRoom.cleanup after the
            // selection is set.
            NewCompUtil.addEgressComps(md, false, newObjs);
            SubtractAction.subtract(app, md, 0, toClean::add, selectFunc, MerlinUtil.flatten(newObjs, EgressRoom.class));
            
            md.selection.set(toSelect);
            EgressRoom.cleanup(md, toClean);
            
            // The dialog's settings replace the stored ones only here, after generation, and
            // inside the same undo step.
            md.actionProps.replace(eprops);
            Undo.end(md);
        } finally {
            md.endWrite();
        }
    }
    
    /**
     * An edge is a boundary if it is a wall edge (group Integer.MAX_VALUE, set by
     * projectAndSubtract) used by any face, or any other edge used by exactly one face. For
     * example, an ordinary edge shared by two floor faces is not a boundary, but a wall edge
     * between the same two faces is.
     */
    private static boolean isBoundaryEdge(Edge edge) {
        return edge.partOfGroup(Integer.MAX_VALUE) && !edge.faces.isEmpty()
                || !edge.partOfGroup(Integer.MAX_VALUE) && edge.faces.size() == 1;
    }
    
    /**
     * Angle in radians between the normal and +Z, in the range 0 to pi. For example, (0,0,1) gives
     * 0, a horizontal normal gives pi/2 and (0,0,-1) gives pi.
     */
    private static double getSlopeRad(Vector3d normal) {
        double slope = (Math.PI/2.0) - Math.atan2(normal.z, Math.sqrt(normal.x*normal.x + normal.y*normal.y));
        return slope;
    }
    
    /**
     * Collects the candidate floor polygons of the given objects: faces tilted less than MAX_SLOPE
     * from horizontal, facing either up or down. When only tops of solids are wanted, faces of
     * solid objects must also pass polyTouchingTopOfSolid. Each kept face is numbered per object
     * starting at 0, and that number together with the object gives GeomFace its identity.
     */
    private static Collection<GeomFace> findFloorFaces(ExtractInfo einfo, Collection<? extends ImportedGeom> geoms) {
        // With stair extraction off, stair and escalator objects drop out here and add no floor at
        // all.
        if (!einfo.getProp(EXTRACT_STAIRS)) {
            geoms = theUtil.filter(geoms, g -> !isAStair(g));
        }
        
        boolean topsOfSolids = einfo.getProp(EXTRACT_ONLY_TOPS_OF_SOLIDS);
        
        List<GeomFace> result = new ArrayList<>();
        for (ImportedGeom geom : geoms) {
            // Faces come from the shared cache, so later steps reuse the same polygon objects.
            Collection<Pair<IPolygon, Elements.Orient>> faces = einfo.faceCache.getFaces(geom);
            RTree<IPolygon> solidSearch = null;
            // All faces of the solid go into an R-tree so that the ray tests can find candidate
            // polygons quickly.
            if (topsOfSolids && isSolid(geom)) {
                solidSearch = new RTree<>();
                for (Pair<IPolygon, Elements.Orient> face : faces) {
                    solidSearch.insert(face.v1.getBoundingBox(new AABox()), face.v1);
                }
            }
            
            Iterator<Pair<IPolygon, Elements.Orient>> fit = faces.iterator();
            // ix advances only for kept faces, so the indices are dense among the kept faces of
            // one object.
            for (int ix=0; fit.hasNext(); ) {
                Pair<IPolygon, Elements.Orient> face = fit.next();
                // The plane is oriented by the stored winding, so its normal follows the face's
                // outward side.
                Plane3d plane = face.v1.getPlane(face.v2 == Elements.Orient.CCW);

                double slope = getSlopeRad(plane.getNormal()); //[0, pi]

                // Near-up and near-down normals are accepted alike. With the default 45 degrees, a
                // slope of 10 degrees passes, and so does 170 degrees because pi minus 170 degrees
                // is 10 degrees. A wall at 90 degrees fails both tests.
                if (slope < einfo.eprops.maxSlopeRad
                        || Math.PI - slope < einfo.eprops.maxSlopeRad) {
                    if (solidSearch != null) {
                        // A null result means that no point or no clear ray was found. Such faces
                        // are kept rather than dropped.
                        Boolean onTop = polyTouchingTopOfSolid(face.v1, solidSearch);
                        if (onTop == null || onTop) {
                            result.add(new GeomFace(geom, face.v1, face.v2, ix));
                            ix++;
                        }
                    } else {
                        result.add(new GeomFace(geom, face.v1, face.v2, ix));
                        ix++;
                    }
                }
            }
        }
        
        System.out.println("Floor face count: " + result.size()); //$NON-NLS-1$
        return result;
    }
    
    /**
     * Main pipeline, run under the read lock. It builds and prunes the floor model, tags faces,
     * edges and vertices with base groups, then closes gaps and removes invalid regions. Next it
     * carves out stairs and then doors, resets each edge to boundary or plain, and splits the
     * model into named rooms. The returned list holds stairs and doors first and rooms last.
     */
    private Collection<? extends IEgressComp> extract(MerlinData md, Collection<? extends ImportedGeom> pickGeom, ExtractProps eprops)
            throws ExtractException, CancellationException {
        ExtractInfo einfo = new ExtractInfo(md, eprops);
        
        // Only floor-type objects give floor faces. The doors in pickGeom are used later by
        // generateDoors.
        Collection<? extends ImportedGeom> floorGeom = theUtil.filter(pickGeom, getFloorFilter());
        
        Pair<Model, LinkedHashMap<Integer, ImportedGeom>> result = generateFloor(einfo, floorGeom);
        
        //extract stairs and doors (if enabled) and add as separate components,
        //separate and close gaps of remaining areas and treat as rooms

        NameGenerator roomNames = new NameGenerator(""); //$NON-NLS-1$
        NameGenerator doorNames = new NameGenerator(""); //$NON-NLS-1$
        
        // One array shared by reference as the group list of every vertex and, later, of plain
        // edges and room faces. Modifying it in place would change all of them at once.
        final int[] nonBoundGroup = {0};
        final Model floorModel = result.v1;
        
        // Every floor face also joins group 0, alongside the id of its source object.
        for (Face f : floorModel.getFaces()) {
            f.addGroup(0);
        }
        
        // Group 1 marks boundary edges. Connectivity walks such as getConnectedFaces stop at these
        // edges.
        for (Edge e : floorModel.getEdges()) {
            e.addGroup(isBoundaryEdge(e) ? 1 : 0);
        }
        
        for (Vertex v : floorModel.getVerts()) {
            v.groups = nonBoundGroup;
        }
        
        Model resultModel = removeInvalidRooms(einfo, floorModel);
        
        // Stairs and doors are gathered in this list. The edge consumer does nothing, and cleanup
        // receives an always-false predicate for every edge.
        List<IEgressComp> newObjs = new ArrayList<>(); //stairs and doors
        Consumer<Edge> addUsedEdge = u -> {};
        Predicate<Edge> keepEdges = Predicates.alwaysFalse();
        
        // Stairs are cut first, so the door search runs on the model that is left after stair
        // faces are removed.
        resultModel = generateStairs(einfo, doorNames, resultModel, result.v2, newObjs, addUsedEdge, Predicates.alwaysFalse());
        
        // generateDoors can return a different model after its cleanup, so the returned model
        // replaces the current one.
        resultModel = generateDoors(einfo, doorNames, pickGeom, resultModel, newObjs, addUsedEdge, keepEdges);
        
        //rebuild groups in all model entities
        d_progress.nextStep(Intl.intl("Finishing up"), -1); //$NON-NLS-1$
        
        // Boundary edges, including the door edges tagged 1 in generateDoors, end up with exactly
        // group 1. All other edges are reset to group 0, which drops wall and door ids.
        final int[] boundary = {1};
        for (Edge e : resultModel.getEdges()) {
            if (e.partOfGroup(1)) {
                e.groups = boundary;
            } else {
                e.groups = nonBoundGroup;
            }
        }
        
        // The whole remaining model is wrapped in one room, and separate() gives the rooms it
        // splits into.
        final EgressRoom room = new EgressRoom("", resultModel); //$NON-NLS-1$
        
        checkCancelled();
        
        Set<EgressRoom> newRooms = new LinkedIdentityHashSet<>(room.separate());
        for (EgressRoom newRoom : newRooms) {
            checkCancelled();
            
            Optional<ImportedGeom> largestGeom = Optional.empty();
            // Sums face area per source object across each face's groups. Ids with no object, such
            // as 0 and door ids, are skipped. If one object contributes 12 square metres and
            // another 3, the room takes the name of the first.
            if (eprops.nameFromImportedGeom) {
                Map<ImportedGeom, Double> geomAreas = new IdentityHashMap<>();
                for (Face f : newRoom.getModel().getFaces()) {
                    for (int gid : f.groups) {
                        ImportedGeom ig = result.v2.get(gid);
                        if (ig != null) {
                            geomAreas.merge(ig, f.getArea(), (v1, v2) -> v1 + v2);
                        }
                    }
                }
                
                largestGeom = geomAreas.entrySet().stream().max((e1, e2) -> Double.compare(e1.getValue(), e2.getValue())).map(e -> e.getKey());
            }
            
            String name;
            if (largestGeom.isPresent()) {
                // The name is made valid and registered with this extraction's own generator
                // before the next room asks for one.
                String n = roomNames.generateValidName(largestGeom.get().getName());
                roomNames.registerName(n);
                
                name = n;
            } else {
                name = ""; //$NON-NLS-1$
            }
            
            // Source ids are no longer needed once the name is chosen, so every room face is reset
            // to the shared group 0 array.
            for (Face f : newRoom.getModel().getFaces()) {
                f.groups = nonBoundGroup;
            }
            
            newRoom.setName(name);
            newRoom.setColor(theUtil.newRandomColor());
        }
        
        checkCancelled();
        
        // Each room's model is cleaned separately, after the split.
        for (EgressRoom newRoom : newRooms) {
            newRoom.setModel(cleanup(newRoom.getModel(), keepEdges));
        }
        
        checkCancelled();
        newObjs.addAll(newRooms);
        
        return newObjs;
    }
    
    /**
     * Gap closing can return a different model, so the returned model must be used in place of the
     * argument. Small regions are pruned again after gap closing, although generateFloor already
     * pruned them once.
     */
    private Model removeInvalidRooms(ExtractInfo einfo, Model floorModel) {
        //close gaps and attempt to remove areas that have area <= min room area
        d_progress.nextStep(Intl.intl("Closing gaps and removing invalid rooms"), -1); //$NON-NLS-1$
        
        ExtractProps eprops = einfo.eprops;
        
        if (eprops.get(CLOSE_GAPS)) {
            theTimer timer = new theTimer();
            
            floorModel = CloseGapsAction.closeGaps(floorModel, eprops.closeGapSize);
            
            System.out.printf("gaps closed: %g%n", timer.curr()); //$NON-NLS-1$
        }
        
        checkCancelled();
        
        if (eprops.get(DEL_SMALL_ROOMS)) {
            removeSmallRooms(einfo, floorModel);
        }
        
        return floorModel;
    }
    
    /**
     * Deletes every connected region whose total area is at most MIN_ROOM_AREA. Regions are grown
     * by getConnectedFaces, so only group 1 edges separate them. With the default 0.0225 square
     * metres, a region of two faces of 0.01 each (0.02 in total) is deleted, while a region of
     * 0.03 stays.
     */
    private void removeSmallRooms(ExtractInfo einfo, Model floorModel) {
        ExtractProps eprops = einfo.eprops;
        
        //collect connected face groups whose total area is too small
        List<Face> toDelete = new ArrayList<>();
        // Faces already counted in a region are skipped, so each region is summed only once.
        Set<Face> closed = new IdentityHashSet<>();
        for (Face face : floorModel.getFaces()) {
            checkCancelled();
            
            if (closed.contains(face)) {
                continue;
            }
            
            List<Face> connected = new ArrayList<>();
            getConnectedFaces(face, connected::add);
            
            double totArea = 0;
            for (Face cface : connected) {
                totArea += cface.getArea();
            }
            
            if (totArea <= eprops.minRoomArea) {
                toDelete.addAll(connected);
            }
            
            closed.addAll(connected);
        }
        
        // Deletion waits until every region has been measured, so no deletion changes a region
        // that is still being walked.
        for (Face f : toDelete) {
            checkCancelled();
            
            floorModel.deleteFace(f, true, true);
        }
    }
    
    /**
     * A node is not solid if its local geometry has primitives counted by getNumPrims(1) and is a
     * shell. Otherwise every child must pass the same test. A node with no children passes,
     * because allMatch over nothing is true.
     */
    private static boolean isSolid(IGeomNode node) {
        IGeom geom = node.getLocalGeom();
        if (geom.getNumPrims(1) > 0 && geom.isShell()) {
            return false;
        }
        
        return node.getChildren().stream().allMatch(GenerateModelFromBIM::isSolid);
    }
    
    /**
     * The whole object must have at least one primitive counted by getNumPrims(1) and must then
     * pass the node test.
     */
    private static boolean isSolid(ImportedGeom ig) {
        IGeomNode node = ig.getGeom();
        return node.getNumPrims(1) > 0 && isSolid(node);
    }
    
    /**
     * Removes floor faces that sit inside solid obstruction objects. It collects solid objects of
     * measurable size and pairs each floor face with the solids whose bounds reach it. It then
     * builds one polygon R-tree per solid in parallel, ray-tests the pairs in parallel, and
     * deletes the marked faces at the end on the calling thread.
     */
    private void removeFacesInSolids(ExtractInfo einfo, Model floorModel) throws CancellationException {
        checkCancelled();
        
        Set<ImportedGeom> solidObjs = new LinkedIdentityHashSet<>();
        Predicate<ImportedGeom> obstFilter = getObstFilter(einfo);
        
        for (ImportedGeom ig : einfo.md.sceneGeom.flatten(ImportedGeom.class, obstFilter)) {
            IGeomNode node = ig.getGeom();
            if (isSolid(ig)) {
                AABox bounds = node.getBoundingBox(new AABox());
                // Solids thinner than 3e-6 along any axis are skipped, since they enclose no
                // volume to test against.
                if (bounds.getWidth() < 3.0e-6 || bounds.getDepth() < 3.0e-6 || bounds.getHeight() < 3.0e-6) {
                    continue;
                }
                solidObjs.add(ig);
            }
        }
        
        if (solidObjs.isEmpty()) {
            return;
        }
        
        List<Pair<Face,ImportedGeom>> facesToTest = new ArrayList<>();
        
        BiConsumer<Face, ImportedGeom> addFace = (face, ig) -> facesToTest.add(new Pair<>(face, ig));
        
        //get candidate face/solid pairs
        if (solidObjs.size() < floorModel.getFaces().size()) {
            //for each solid, find faces within its bounds
            for (ImportedGeom ig : solidObjs) {
                // With fewer solids than faces, one model query is made per solid over its bounds.
                AABox bounds = ig.getBounds();
                
                for (Face f : floorModel.findFaces(bounds)) {
                    addFace.accept(f, ig);
                }
            }
        } else {
            //for each face in model, query geoms from spatial locator that intersect face aabox
            
            for (Face face : floorModel.getFaces()) {
                // Otherwise one locator query is made per face, and hits that are not among the
                // solids are ignored.
                AABox bounds = face.getBounds();

                IResult<IDisplayableGeomSrc> result = (disp, containment) -> {
                    if (!(disp instanceof ImportedGeom)) {
                        return;
                    }
                    
                    ImportedGeom ig = (ImportedGeom) disp;
                    
                    if (!solidObjs.contains(ig)) {
                        return;
                    }
                    
                    addFace.accept(face, ig);
                };
                
                einfo.md.geomLocation.getLocator().find(new AABoxTest(bounds, 1e-6), result, einfo.eprops.searchOptions);
            }
        }
        
        // Distinct solids that have at least one candidate face, in first-seen order. Only these
        // get an R-tree.
        Set<ImportedGeom> foundGeomsSet = facesToTest.stream().map(l -> l.v2).collect(Collectors.toCollection(() -> new LinkedIdentityHashSet<ImportedGeom>()));
        
        List<ImportedGeom> foundGeomsList = new ArrayList<>(foundGeomsSet);
        
        // The map is written from worker threads, hence the synchronized wrapper.
        Map<ImportedGeom, RTree<IPolygon>> igSearches = Collections.synchronizedMap(new IdentityHashMap<>());
        
        MTProcessor mtproc = new MTProcessor(Runtime.getRuntime().availableProcessors(), MTProcessor.Schedule.GUIDED, new MTListProcessorPool());
        mtproc(mtproc, foundGeomsList, (ig, threadIx, itemIx) -> {
            RTree<IPolygon> search = new RTree<>();
            for (Pair<IPolygon, Elements.Orient> face : einfo.faceCache.getFaces(ig)) {
                search.insert(face.v1.getBoundingBox(new AABox()), face.v1);
            }
            igSearches.put(ig, search);
        });
        
        //remove faces for which a sample point lies inside a solid, casting
        //rays from random points in the face until one gives a clear result
        Set<Face> facesToRemove = Collections.synchronizedSet(new LinkedIdentityHashSet<>());
        // The fixed seed makes the shuffled order, and so the test order, the same on every run.
        Collections.shuffle(facesToTest, new Random(11512195));
        mtproc(mtproc, facesToTest, (pair, threadIx, itemIx) -> {
            checkCancelled();
            
            Face face = pair.v1;
            // A face already marked through another solid needs no further test.
            if (facesToRemove.contains(face)) {
                return;
            }
            
            ImportedGeom ig = pair.v2;
            
            RTree<IPolygon> solidPolys = igSearches.get(ig);
            if (faceInSolidNotTouchingTop(floorModel, face, solidPolys)) {
                facesToRemove.add(face);
            }
        });
        
        // Deletion happens only after all workers finish. The shared model is not modified from
        // worker threads.
        for (Face f : facesToRemove) {
            floorModel.deleteFace(f, true, true);
        }
    }
    
    /**
     * Samples up to 10 random points on the polygon and casts a ray straight down from each
     * through the solid's polygons. It returns the positive flag of the first clear
     * classification, and false at once for a point outside the solid's bounds. It returns null
     * when no point can be generated or no ray gives a clear result. A new generator with a fixed
     * seed in each call makes the result repeat for the same input.
     */
    private static Boolean polyTouchingTopOfSolid(IPolygon poly, RTree<IPolygon> solid) {
        final Random rand = new Random(11512195);
        
        Supplier<Point3d> pointGen = poly.getPointGenerator(rand, false, 1e-6);

        final int nattempts = 10;
        for (int m=0; m<nattempts; ++m) {
            Point3d p = pointGen.get();
            if (p == null) {
                System.err.printf(GenerateModelFromBIM.class.getSimpleName() + ".polyInSolidNotTouchingTop failed to find a point in face%n"); //$NON-NLS-1$
                return null;
            }
            
            AABox solidBounds = solid.getBoundingBox();
            
            if (!solidBounds.contains(p, 1e-6)) {
                return false;
            }
            
            Inter3D.PointClassify pc = Inter3D.testPointInSolid(solid, true, p, GeomConstants.VEC3D_ZNEG, 1e-6);
            // A null classification means the ray was ambiguous, so another point is tried.
            if (pc == null) {
                continue;
            }
            
            //found clear point
            return pc.positive;
        }
        
        
        System.err.printf(GenerateModelFromBIM.class.getSimpleName() + ".polyInSolidNotTouchingTop failed to find valid intersection ray after %d attempts%n", nattempts);
        return null;
    }
    
    /**
     * Uses the same sampling as polyTouchingTopOfSolid, but on a model face and with upward rays.
     * Any failure returns false, so the face is kept.
     */
    private static boolean faceInSolidNotTouchingTop(Model model, Face face, RTree<IPolygon> solid) {
        final Random rand = new Random(11512195);

        final int nattempts = 10;
        for (int m=0; m<nattempts; ++m) {
            Point3d p = model.findRandomPointInFace(face, rand);
            if (p == null) {
                System.err.printf(GenerateModelFromBIM.class.getSimpleName() + ".faceInSolidNotTouchingTop failed to find a point in face%n"); //$NON-NLS-1$
                return false;
            }
            
            AABox solidBounds = solid.getBoundingBox();
            if (!solidBounds.contains(p, 1e-6)) {
                return false;
            }
            
            Inter3D.PointClassify pc = Inter3D.testPointInSolid(solid, true, p, GeomConstants.VEC3D_ZPOS, 1e-6);
            if (pc == null) {
                continue;
            }
            
            //found clear point
            return pc.positive;
        }
        
        System.err.printf(GenerateModelFromBIM.class.getSimpleName() + ".faceInSolidNotTouchingTop failed to find valid intersection ray after %d attempts%n", nattempts);
        return false;
    }
    
    /**
     * Returns a horizontal unit vector at right angles to the edge use, built from its tangent at
     * parameter 0 and the normal of the edge's first face. For a tangent of (1,0,0) on an upward
     * face (0,0,1), tangent cross normal is (0,-1,0); that is returned when out is true, and
     * (0,1,0) when it is false. The z part is dropped before normalizing, and null is returned
     * when nothing is left, as for a horizontal edge of a vertical face.
     */
    private static Vector3d getEdgeNormal(EdgeUse eu, boolean out) {
        Vector3d eudir = eu.getTangent(0);
        Vector3d fnormal = eu.edge.faces.get(0).plane.getNormal();
        Vector3d stairDir;
        if (out) {
            stairDir = Util3D.cross(eudir, fnormal);
        } else {
            stairDir = Util3D.cross(fnormal, eudir);
        }
        stairDir.z = 0.0;
        if (Util3D.safeNormalize(stairDir, 1e-9) == 0.0) {
            return null;
        }
        return stairDir;
    }
    
    /**
     * Works only for an edge with a single face that uses it once. Any other edge gives null,
     * since its side would be ambiguous.
     */
    private static Vector3d getEdgeNormal(Edge edge, boolean out) {
        if (edge.faces.size() != 1) {
            return null;
        }
        
        Face face = edge.faces.get(0);
        List<EdgeUse> eus = face.getUses(edge);
        if (eus.size() != 1) {
            return null;
        }
        
        return getEdgeNormal(eus.get(0), out);
    }
    
    /**
     * Fraction of e1's parameter range covered by e2 when both are seen from above. With e1 from
     * (0,0) to (4,0) and e2 from (1,1) to (3,1), e2's ends project to 0.25 and 0.75, giving 0.5.
     * The result is a fraction of e1, not a length.
     */
    private static double getOverlapAmount2d(Edge e1, Edge e2) {
        double[] overlap = getOverlap2dE1(e1, 0, 1, e2, 0, 1);
        return Math.abs(overlap[0]-overlap[1]);
    }
    
    /**
     * Overlap ranges on both edges. e2's range comes from projecting the already clamped e1 range
     * back onto e2, so both ranges describe the same strip.
     */
    private static double[][] getOverlap2d(Edge e1, double e1t1, double e1t2, Edge e2, double e2t1, double e2t2) {
        double[] e1t = getOverlap2dE1(e1, e1t1, e1t2, e2, e2t1, e2t2);
        double[] e2t = getOverlap2dE1(e2, e2t1, e2t2, e1, e1t[0], e1t[1]);
        return new double[][]{e1t, e2t};
    }
    
    /**
     * Projects e2's points at e2t1 and e2t2 onto e1 in XY, using e1's end vertices, and clamps the
     * results into e1's given range. The returned pair follows e2's order and may be descending.
     */
    private static double[] getOverlap2dE1(Edge e1, double e1t1, double e1t2, Edge e2, double e2t1, double e2t2) {
        // Sorted so that clampT gets a low bound and a high bound.
        double[] e1range = Util.rectify(new double[]{e1t1, e1t2});
        
        Point3d e2p1 = e2.curve.get(e2t1);
        Point3d e2p2 = e2.curve.get(e2t2);
        
        e1t1 = Inter2D.nearestTOnLineSeg(e2p1.x, e2p1.y, e1.v1.loc.x, e1.v1.loc.y, e1.v2.loc.x, e1.v2.loc.y);
        e1t1 = Util.clampT(e1t1, e1range[0], e1range[1]);
        e1t2 = Inter2D.nearestTOnLineSeg(e2p2.x, e2p2.y, e1.v1.loc.x, e1.v1.loc.y, e1.v2.loc.x, e1.v2.loc.y);
        e1t2 = Util.clampT(e1t2, e1range[0], e1range[1]);
        
        return new double[]{e1t1, e1t2};
    }
    
    /**
     * Depth-first search from f1 across edges not in group 1. It returns true as soon as f2 is
     * reached, and at once when both are the same face.
     */
    private static boolean isConnected(Face f1, Face f2) {
        if (f1 == f2) {
            return true;
        }
        
        Deque<Face> open = new ArrayDeque<>();
        open.push(f1);
        Set<Face> closed = new IdentityHashSet<>();
        closed.add(f1);
        
        while (!open.isEmpty()) {
            Face f = open.pop();
            
            for (FaceLoop loop : f.edgeLoops) {
                for (EdgeUse eu : loop.edges) {
                    if (eu.edge.partOfGroup(1)) {
                        continue;
                    }
                    
                    for (Face aface : eu.edge.faces) {
                        if (aface == f) {
                            continue;
                        }
                        
                        if (!closed.add(aface)) {
                            continue;
                        }
                        
                        if (aface == f2) {
                            return true;
                        }
                        
                        open.push(aface);
                    }
                }
            }
        }
        
        return false;
    }
    
    /**
     * Reports the seed and every face reachable from it without crossing a group 1 edge, each
     * exactly once.
     */
    private static void getConnectedFaces(Face seed, Consumer<Face> result) {
        Deque<Face> open = new ArrayDeque<>();
        open.push(seed);
        Set<Face> closed = new IdentityHashSet<>();
        closed.add(seed);
        
        while (!open.isEmpty()) {
            Face f = open.pop();
            result.accept(f);
            
            for (FaceLoop loop : f.edgeLoops) {
                for (EdgeUse eu : loop.edges) {
                    if (eu.edge.partOfGroup(1)) {
                        continue;
                    }
                    
                    for (Face aface : eu.edge.faces) {                        
                        if (!closed.add(aface)) {
                            continue;
                        }
                        
                        open.push(aface);
                    }
                }
            }
        }
    }
    
    /**
     * Groups edges by direction. Each unclaimed edge starts a set and claims every later edge
     * parallel to it within 1e-6. Membership is tested only against the set's first edge, and
     * edges with a zero-length tangent never appear in any set.
     */
    private static List<List<Edge>> getParallelSets(List<Edge> edges) {
        List<List<Edge>> result = new ArrayList<>();
        
        BitSet closed = new BitSet();

        for (int m=0; m<edges.size(); ++m) {
            if (closed.get(m)) {
                continue;
            }
            
            closed.set(m);

            Edge e1 = edges.get(m);
            Vector3d e1dir = e1.curve.getTangent(0);
            if (Util3D.safeNormalize(e1dir, 1e-9) == 0.0) {
                continue;
            }
            List<Edge> edgeSet = new ArrayList<>();
            edgeSet.add(e1);
            
            for (int n=m+1; n<edges.size(); ++n) {
                if (closed.get(n)) {
                    continue;
                }

                Edge e2 = edges.get(n);

                Vector3d e2dir = e2.curve.getTangent(0);
                if (Util3D.safeNormalize(e2dir, 1e-9) == 0.0) {
                    closed.set(n);
                    continue;
                }

                if (Util3D.testParallel(e1dir, e2dir, 1e-6)) {
                    edgeSet.add(e2);
                    closed.set(n);
                }
            }
            
            result.add(edgeSet);
        }

        return result;
    }
    
    /**
     * Average height of the two end vertices.
     */
    private static double getZ(Edge edge) {
        return (edge.v1.loc.z + edge.v2.loc.z)*0.5;
    }
    
    /**
     * Walks a flight of stairs from a seed edge, using only edges parallel to it, sorted along
     * stairDir. It alternates two searches: across the current step to its far edge, then up or
     * down to the near edge of the next step. The result lists the edges reached, and a step whose
     * far edge has no next step loses that last edge. With posDir, the seed and the first
     * next-step edge are added before the loop starts.
     */
    private static List<Edge> findNextStairEnd(ExtractProps eprops, List<List<Edge>> edgeSets, EdgeUse seedEdgeUse, Vector3d stairDir, boolean posDir) {
        Optional<List<Edge>> oedgeSet = edgeSets.stream().filter(eset -> eset.contains(seedEdgeUse.edge)).findFirst();
        if (!oedgeSet.isPresent()) {
            return Collections.emptyList();
        }
        
        Edge seedEdge = seedEdgeUse.edge;
        
        // Position of an edge along the stair direction, taken from its first vertex.
        ToDoubleFunction<Edge> getT = (e) -> Util3D.dot(stairDir, e.v1.loc);
        
        // Keys within 0.001 compare as equal, so edges at almost the same position share one list.
        NavigableMap<Double, List<Edge>> sortedEdges = new TreeMap<>((e1, e2) -> theUtil.compare(e1, e2, 0.001));
        
        for (Edge edge : oedgeSet.get()) {
            sortedEdges.computeIfAbsent(getT.applyAsDouble(edge), e -> new ArrayList<>()).add(edge);
        }
        
        List<Map.Entry<Double, List<Edge>>> edgeSet = new ArrayList<>(sortedEdges.entrySet());
        Set<Edge> visitedEdges = new IdentityHashSet<>();
        
        // Scans positions at or beyond the current edge's own and stops past the tread gap. It
        // accepts an edge that is on another face, not yet used, at a different height within the
        // riser limit, overlapping the current edge, and with its inward normal along stairDir.
        // The edge with the most overlap wins. When nothing qualifies, the argument itself is
        // returned, and callers detect that by identity.
        Function<Pair<Edge, Integer>, Pair<Edge, Integer>> findEdgeOnNextStep = (fromInfo) -> {
            final Edge fromEdge = fromInfo.v1;
            final double fromZ = getZ(fromEdge);
            final int fromIx = fromInfo.v2;
            final double fromT = edgeSet.get(fromIx).getKey();
            final Face fromFace = fromEdge.faces.get(0);
            
            for (int m=fromIx; m<edgeSet.size(); ++m) {
                Map.Entry<Double, List<Edge>> eentry = edgeSet.get(m);
                double t = eentry.getKey();
                if (Math.abs(t - fromT) > eprops.maxStairTreadGap) {
                    return fromInfo;
                }
                
                Edge bestEdge = null;
                double bestEdgeOverlap = 0.0;
                
                for (Edge e : eentry.getValue()) {
                    if (e == fromEdge) {
                        continue;
                    }
                    if (visitedEdges.contains(e)) {
                        continue;
                    }
                    if (e.faces.get(0) == fromFace) {
                        continue;
                    }
                    
                    double z = getZ(e);
                    
                    // A height level with the current edge within 0.001 means the same step. A
                    // jump above the riser limit is too steep to link.
                    if (theUtil.eq(fromZ, z, 0.001) || Math.abs(z - fromZ) > eprops.maxStairRiser) {
                        continue;
                    }
                
                    List<EdgeUse> eus = e.faces.get(0).getUses(e);
                    if (eus.size() != 1) {
                        continue;
                    }
                    EdgeUse eeu = eus.get(0);
                    
                    Vector3d inDir = getEdgeNormal(eeu, false);
                    if (inDir == null) {
                        continue;
                    }

                    if (inDir.dot(stairDir) <= 0) {
                        continue;
                    }
                    
                    double overlapAmount = getOverlapAmount2d(fromEdge, e);
                    if (theUtil.le0(overlapAmount, 1e-6)) {
                        continue;
                    }
                    
                    if (bestEdge == null || overlapAmount > bestEdgeOverlap) {
                        bestEdge = e;
                        bestEdgeOverlap = overlapAmount;
                    }
                }
                
                if (bestEdge != null) {
                    return new Pair<>(bestEdge, m);
                }
            }
            
            return fromInfo;
        };
        
        // Looks further along for the far side of the same step: an edge on a face connected to
        // the current one, with its outward normal along stairDir. The best overlap wins, and the
        // argument is returned when none is found.
        Function<Pair<Edge, Integer>, Pair<Edge, Integer>> findNextEdgeOnCurrStep = (fromInfo) -> {
            final int fromIx = fromInfo.v2;
            
            final Edge fromEdge = fromInfo.v1;
            final Face fromFace = fromEdge.faces.get(0);
            
            for (int m=fromIx+1; m<edgeSet.size(); ++m) {
                Map.Entry<Double, List<Edge>> eentry = edgeSet.get(m);
                Edge bestEdge = null;
                double bestEdgeOverlap = 0.0;

                for (Edge e : eentry.getValue()) {
                    assert e != fromEdge;
                    if (visitedEdges.contains(e)) {
                        continue;
                    }
                    
                    Face f = e.faces.get(0);
                    
                    // The far edge must belong to the same connected step, not merely lie further
                    // along.
                    if (!isConnected(fromFace, f)) {
                        continue;
                    }
                    
                    List<EdgeUse> eus = f.getUses(e);
                    if (eus.size() != 1) {
                        continue;
                    }
                    EdgeUse eeu = eus.get(0);
                    
                    Vector3d outDir = getEdgeNormal(eeu, true);
                    if (outDir == null) {
                        continue;
                    }

                    if (outDir.dot(stairDir) <= 0) {
                        continue;
                    }
                    
                    
                    double overlapAmount = getOverlapAmount2d(fromEdge, e);
                    if (theUtil.le0(overlapAmount, 1e-6)) {
                        continue;
                    }
                    
                    if (bestEdge == null || overlapAmount > bestEdgeOverlap) {
                        bestEdge = e;
                        bestEdgeOverlap = overlapAmount;
                    }
                }
                
                if (bestEdge != null) {
                    return new Pair<>(bestEdge, m);
                }
            }
            
            return fromInfo;
        };
        
        List<Edge> result = new ArrayList<>();
        Consumer<Pair<Edge, Integer>> addEdge = e -> {
            result.add(e.v1);
            visitedEdges.add(e.v1);
        };
        
        // Finds the seed's position list. The result is empty if the seed's key cannot be found.
        int seedListIx = -1;
        for (int m=0; m<edgeSet.size(); ++m) {
            if (edgeSet.get(m).getValue().contains(seedEdge)) {
                seedListIx = m;
                break;
            }
        }
        if (seedListIx == -1) {
            return Collections.emptyList();
        }
        
        Pair<Edge, Integer> seedIx = new Pair<>(seedEdge, seedListIx);
        
        if (posDir) {
            addEdge.accept(seedIx);
        
            Pair<Edge, Integer> nextStepEdgeIx = findEdgeOnNextStep.apply(seedIx);
            // No next step from the seed means there is no flight in this direction, so the result
            // is emptied.
            if (nextStepEdgeIx == seedIx) {
                result.clear();
                return result;
            }
    
            seedIx = nextStepEdgeIx;
            addEdge.accept(seedIx);
        }
        
        Pair<Edge, Integer> edgeIx = seedIx;
        
        // Each round adds the far edge of the current step, then the near edge of the next step.
        // The loop ends when either search fails.
        while (true) {
            Pair<Edge, Integer> nextStepEdgeIx = findNextEdgeOnCurrStep.apply(edgeIx);
            if (nextStepEdgeIx == edgeIx) {
                break;
            }
            
            edgeIx = nextStepEdgeIx;
            addEdge.accept(edgeIx);
            
            nextStepEdgeIx = findEdgeOnNextStep.apply(edgeIx);
            if (nextStepEdgeIx == edgeIx) {
                // A far edge with no step after it is not kept, so the list always ends on a near
                // edge.
                assert result.size() > 0;
                result.remove(result.size()-1);
                break;
            }
            
            edgeIx = nextStepEdgeIx;
            addEdge.accept(edgeIx);
        }
        
        return result;
    }
    
    /**
     * Measures the distance between the edges along fromEdge's outward normal, using their first
     * vertices, and tests the path with that distance.
     */
    private boolean canReach(ExtractInfo einfo, Edge fromEdge, Edge toEdge, Predicate<? super ImportedGeom> obstFilter) {
        Vector3d normal = getEdgeNormal(fromEdge, true);

        ToDoubleFunction<Edge> getT = (e) -> Util3D.dot(normal, e.v1.loc);

        double t1 = getT.applyAsDouble(fromEdge);
        double t2 = getT.applyAsDouble(toEdge);
        
        return canReach(einfo, fromEdge, toEdge, Math.abs(t2-t1), obstFilter);
    }
    
    /**
     * Checks whether the path from one edge to another is clear. It builds a clearance volume over
     * the overlapping parts of the two edges, from a raised floor offset up to head height, and
     * returns false if any obstruction object has a face inside it. When the edges sit at the same
     * position along the normal, the volume collapses to one vertical quad over the higher edge.
     */
    private boolean canReach(ExtractInfo einfo,
            Edge fromEdge, Edge toEdge, double dist,
            Predicate<? super ImportedGeom> obstFilter) {
        final ExtractProps eprops = einfo.eprops;
        
        double[][] overlap = getOverlap2d(fromEdge, 0, 1, toEdge, 0, 1);
        double maxShrinkDist = 0.1;
        
        // Narrows a parameter range around its middle by 0.1 model units of edge length in total,
        // keeping at least 0.001. On an edge of length 2 with range 0.2 to 0.8, the shrink is 0.05
        // in parameter, so the width becomes 0.55 and the range 0.225 to 0.775. If even 0.001
        // exceeds the range, the range is returned unchanged.
        BiFunction<Edge, double[], double[]> shrinkEdge = (edge, ts) -> {
            double length = edge.curve.length();
            double tlength = Math.abs(ts[0]-ts[1]);
            double edgeShrinkT = maxShrinkDist / length;
            
            double middleT = (ts[0] + ts[1]) * 0.5;
            double newWidthT = tlength - edgeShrinkT;
            if (newWidthT < 0.001) {
                newWidthT = 0.001;
                if (newWidthT > tlength) {
                    return ts;
                }
            }
            
            double halfWidthT = newWidthT * 0.5;
            
            return new double[]{middleT - halfWidthT, middleT + halfWidthT};
        };
        
        //shorten edges to fudge
        overlap[0] = shrinkEdge.apply(fromEdge, overlap[0]);
        overlap[1] = shrinkEdge.apply(toEdge, overlap[1]);
        
        double fromz = getZ(fromEdge);
        double toz = getZ(toEdge);
        
        // The clearance starts above the floor at whatever is left of the riser limit after the
        // height difference, clamped between 0.001 and head height. With a 0.4 limit and edges at
        // 0.0 and 0.15, the offset is 0.25, so anything lower than that above an edge is outside
        // the volume.
        double offsetz = Util.clampT(eprops.maxStairRiser - Math.abs(fromz - toz), 0.001, eprops.headHeight);
        
        BiFunction<Point3d, Double, Point3d> offsetUp = (p, z) -> {
            return new Point3d(p.x, p.y, p.z + z);
        };
        
        // Builds the quad over an edge segment: both points raised by the offset, then both raised
        // to head height, in the order p1, p2, p2 high, p1 high.
        BiFunction<Point3d, Point3d, Point3d[]> extrudeEdgeUp = (ehp1, ehp2) -> {
            Point3d p1 = offsetUp.apply(ehp1, offsetz);
            Point3d p2 = offsetUp.apply(ehp2, offsetz);
            
            Point3d p3 = offsetUp.apply(ehp2, eprops.headHeight);
            Point3d p4 = offsetUp.apply(ehp1, eprops.headHeight);
            
            return new Point3d[]{p1, p2, p3, p4};
        };
        
        // A distance near zero means the two edges lie at the same position along the normal, one
        // above the other.
        if (theUtil.eq0(dist, 1e-6)) {
            //only check for overlap between min and max offsets of overlap region
        
            Edge higherEdge = (fromz > toz ? fromEdge : toEdge);
            double[] higherOverlap = (fromz > toz ? overlap[0] : overlap[1]);

            Point3d ehp1 = higherEdge.curve.get(higherOverlap[0]);
            Point3d ehp2 = higherEdge.curve.get(higherOverlap[1]);
            
            Point3d[] quad = extrudeEdgeUp.apply(ehp1, ehp2);
            Plane3d quadPlane = Util3D.simplePolygonPlane(Arrays.asList(quad), true);
            
            if (quadPlane == null) {
                //empty region
                return true;
            }
            
            AABox searchBox = new AABox(quad);
            
            CollResult<IDisplayableGeomSrc, ImportedGeom> foundObjs = new CollResult<>(
                    ImportedGeom.class, obstFilter);
            
            einfo.md.geomLocation.getLocator().find(searchBox,
                    foundObjs, eprops.searchOptions);
            
            // One reused array backs the triangle's point list and is refilled for each triangle.
            final Point3d[] triPoints = new Point3d[3];
            final List<Point3d> triList = Arrays.asList(triPoints);
            
            for (ImportedGeom ig : foundObjs.coll) {
                checkCancelled();
                
                Collection<Pair<Triangle, Elements.Orient>> tris = einfo.faceCache.getTris(einfo.md, ig);
                for (Pair<Triangle, Elements.Orient> tri : tris) {
                    checkCancelled();
                    
                    triPoints[0] = tri.v1.p1;
                    triPoints[1] = tri.v1.p2;
                    triPoints[2] = tri.v1.p3;
                    
                    Plane3d triPlane = Util3D.simplePolygonPlane(triList, true);
                    if (triPlane == null) {
                        continue;
                    }
                    
                    // Any obstruction triangle crossing the quad blocks the path.
                    if (Inter3D.testConvexPolyConvexPoly(quad, quadPlane, triPoints, triPlane, 1e-6)) {
                        return false;
                    }
                }
            }
            
            return true;
        } 
        
        Point3d e1p1 = fromEdge.curve.get(overlap[0][0]);
        Point3d e1p2 = fromEdge.curve.get(overlap[0][1]);
        
        Point3d e2p1 = toEdge.curve.get(overlap[1][0]);
        Point3d e2p2 = toEdge.curve.get(overlap[1][1]);

        //ensure vertices are in same order between edge 1 and edge 2
        {
            // Orders the four points so that the two quads form a box. e1 is flipped when e2 lies
            // to its right seen from above (cross z below 0). e2 is then flipped when it runs the
            // same way as e1, so the two edges end up running opposite ways.
            Vector3d fromDir = Util3D.vector(e1p1, e1p2);
            Vector3d cross = Util3D.cross(fromDir, Util3D.vector(e1p1, e2p1));
            
            if (cross.z < 0) {
                Point3d t = e1p1;
                e1p1 = e1p2;
                e1p2 = t;
                
                fromDir.negate();
            }
            
            Vector3d toDir = Util3D.vector(e2p1, e2p2);
            
            if (toDir.dot(fromDir) > 0) {
                Point3d t = e2p1;
                e2p1 = e2p2;
                e2p2 = t;
            }
        }
        

        
        // The two end quads stand over the two edges. The four quads added next close the box with
        // two sides, a bottom and a top, giving the six planes of a convex hull.
        Point3d[] fromQuad = extrudeEdgeUp.apply(e1p1, e1p2);
        Point3d[] toQuad = extrudeEdgeUp.apply(e2p1, e2p2);
        
        List<Point3d[]> quads = new ArrayList<>();
        quads.add(fromQuad);
        quads.add(toQuad);
        QuadConsumer<Point3d, Point3d, Point3d, Point3d> addQuad = (p1, p2, p3, p4) ->
            quads.add(new Point3d[]{p1, p2, p3, p4});
        
        //add sides
        addQuad.accept(fromQuad[0], fromQuad[3], toQuad[2], toQuad[1]);
        
        addQuad.accept(fromQuad[1], toQuad[0], toQuad[3], fromQuad[2]);
        
        // Bottom of the box, followed by the top.
        addQuad.accept(fromQuad[0], toQuad[1], toQuad[0], fromQuad[1]);
        addQuad.accept(fromQuad[3], fromQuad[2], toQuad[3], toQuad[2]);
        
        // Degenerate quads give no plane and are left out of the hull.
        List<Plane3d> planes = new ArrayList<>(6);
        for (Point3d[] quad : quads) {
            Plane3d plane = Util3D.simplePolygonPlane(Arrays.asList(quad), true);
            if (plane == null) {
                continue;
            }
            planes.add(plane);
        }
        ConvexHull ch = new ConvexHull(planes);
        
        AABox searchBox = new AABox();
        searchBox.add(fromQuad);
        searchBox.add(toQuad);
        
        CollResult<IDisplayableGeomSrc, ImportedGeom> foundObjs = new CollResult<>(
                ImportedGeom.class, obstFilter);
        
        // Prunes by the bounding box first and tests against the hull only after that.
        ITest<AABox> test = (box) -> {
            Containment c = searchBox.test(box, 1e-6);
            if (c == Containment.OUTSIDE) {
                return c;
            }
            
            return ch.test(box, 1e-6);
        };
                
        einfo.md.geomLocation.getLocator().find(test, foundObjs, eprops.searchOptions);
        
        //the path is blocked if any face of a found object lies in the hull
        DefaultFilter pickFilter = new DefaultFilter(GeomType.FACE);
        boolean[] intersected = {false};
        for (ImportedGeom ig : foundObjs.coll) {
            checkCancelled();
            
            // The first face reported inside the hull sets the flag and throws to cut the pick
            // short.
            IBoxCollector pickResult = new IBoxCollector() {
                public void addNonFace(Object obj) throws CancelledException {
                }
                
                @Override
                public void addFace(Object obj, Supplier<Pair<Point3d, Vector3d>> getPointAndNormal,
                        IPrimProps faceProps) throws CancelledException {
                    intersected[0] = true;
                    throw new CancelledException();
                }
            };
            
            ig.pickBox(pickResult, pickFilter, ch);
            
            if (intersected[0]) {
                return false;
            }
        }
        
        return true;
    }
    
    private static enum PlaneCat {
        /** Projected poly is fully above plane */
        PLANE_ABOVE,
        
        /** Projected poly is fully below plane */
        PLANE_BELOW, 
        
        /** Projected poly is partially below, above, or on the plane */
        PLANE_INTERSECTING,
        
        /** Projected poly is entirely on the plane */
        PLANE_ALIGNED
    }
    
    /**
     * Classifies points by the sign of the plane equation, treating values within 1e-6 as on the
     * plane. The checks run in a fixed order: all above, then all on, then below-or-on. So four
     * points on and four above give PLANE_INTERSECTING, while four on and four below give
     * PLANE_BELOW.
     */
    private static PlaneCat categorizePointsForSubtract(Plane3d plane, Point3d... points) {
        int aboveCount = 0;
        int belowCount = 0;
        int onCount = 0;
        for (Point3d p : points) {
            double dot = plane.dot(p);
            if (theUtil.eq0(dot, 1e-6)) {
                onCount++;
            } else if (dot > 0) {
                aboveCount++;
            } else {
                belowCount++;
            }
        }
        if (aboveCount == points.length) {
            return PlaneCat.PLANE_ABOVE;
        }
        if (onCount == points.length) {
            return PlaneCat.PLANE_ALIGNED;
        }
        if (belowCount + onCount == points.length) { 
            return PlaneCat.PLANE_BELOW;
        } 
        return PlaneCat.PLANE_INTERSECTING;

    }
    
    /**
     * Cuts the vertical shadow of an obstruction polygon out of the floor model. A non-vertical
     * polygon is projected onto the floor plane and added as a temporary face. Pieces that overlap
     * floor carry more than one group and their area is counted; then all temporary pieces are
     * deleted, taking the floor beneath with them. A vertical polygon, or one whose projection has
     * no area, adds its projected outline as edges instead: those lying on faces become wall edges
     * and loose ones are removed. Returns whether the floor changed.
     */
    private static boolean projectAndSubtract(Model floorModel, Point3d[] projectionFace, Plane3d projectionFacePlane,
            Plane3d projectionPlane, Matrix4d projectToPlaneXform, int wallGroup) {
        List<IParametric3D> curves = new ArrayList<>();
        
        // The last segment joins the final point back to the first.
        for (int m=0; m<projectionFace.length; ++m) {
            Point3d p1 = projectionFace[m];
            Point3d p2 = projectionFace[(m + 1)%projectionFace.length];
            
            LineSeg3D ls = new LineSeg3D(Util3D.xform(projectToPlaneXform, p1),
                    Util3D.xform(projectToPlaneXform, p2));
            
            curves.add(ls);
        }
        
        // A polygon whose plane has a zero z component is vertical and projects to a line, so it
        // skips the face route.
        if (!theUtil.eq0(projectionFacePlane.z, 1e-6)) {
            // This temporary face group is kept apart from the wall group Integer.MAX_VALUE and
            // from the edge group just below it.
            int id = Integer.MAX_VALUE - 1;
            // addFaceToModel reports whether the projected face had area. If it did not, the
            // outline route below is used.
            boolean hasArea = addFaceToModel(floorModel, id, projectionPlane, curves);
            if (hasArea) {
                double areaSubtracted = 0;

                // Copied first, because deleting faces changes the model's list.
                List<Face> wallGroupa = new ArrayList<>(floorModel.getFaces(id));
                for (Face subFace : wallGroupa) {
                    // More than one group means the piece also belongs to a floor face.
                    if (subFace.groups.length > 1) {
                        areaSubtracted += subFace.getArea();
                    }
                    floorModel.deleteFace(subFace, true, true);
                }

                // Returns here whenever the projected face had area. The result is true only when
                // more than 1e-6 of floor was cut.
                return theUtil.gt0(areaSubtracted, 1e-6);
            }
        }

        // Temporary edge group.
        Integer id = Integer.MAX_VALUE - 2;
        addEdgesToModel(floorModel, id, curves);

        boolean modified = false;
        List<Edge> delEdges = new ArrayList<>();
        // Edges that touch a face now split it along a wall. They move to the wall group, which
        // isBoundaryEdge treats as a boundary.
        for (Edge e : floorModel.getEdges(id)) {
            if (!e.faces.isEmpty()) {
                e.removeGroup(id);
                e.addGroup(wallGroup);
                modified = true;
            } else {
                delEdges.add(e);
            }
        }
        for (Edge e : delEdges) {
            floorModel.deleteEdge(e, true);
        }
        
        return modified;
    }
    
    /**
     * Adds a geometry face to the model under groupid, using tolerances from the simulation
     * parameters.
     */
    private static boolean addFaceToModel(MerlinData md, IFace face, boolean ccw, Model model, int groupid) {
        return merlin.geom.GeomUtil.addFaceToModel(face, ccw, model, groupid, md.simParams.edgeError, md.simParams.faceError);
    }
    
    private static boolean addFaceToModel(Model model, int groupid, Plane3d plane, Collection<? extends IParametric3D> curves) {
        return merlin.geom.GeomUtil.addFaceToModel(model, groupid, plane, curves);
    }
    
    private static void addEdgesToModel(Model model, int groupid, Collection<? extends IParametric3D> curves) {
        model.addEdges(groupid, curves);
    }
    
    /**
     * One face of one imported object. Equality and hash use the object's identity and the face
     * index, not the polygon.
     */
    private static class GeomFace {
        public final ImportedGeom geom;
        public final int faceix;
        public final IPolygon face;
        public final Elements.Orient orient;

        public GeomFace(ImportedGeom geom, IPolygon face, Elements.Orient orient, int faceix) {
            this.geom = geom;
            this.face = face;
            this.orient = orient;
            this.faceix = faceix;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(geom) + faceix;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof GeomFace)) {
                return false;
            }

            GeomFace gf = (GeomFace) obj;
            return geom == gf.geom && faceix == gf.faceix;
        }
    }
    
    /**
     * Per-object caches of polygon faces and of triangles, filled on first request. They are
     * shared across worker threads, hence the synchronized getters, and both maps key by identity.
     */
    private static class FaceCache {
        private final MerlinData md;
        private final Map<ImportedGeom, Collection<Pair<IPolygon, Elements.Orient>>> cache;
        private final Map<ImportedGeom, Collection<Pair<Triangle, Elements.Orient>>> triCache;
        
        public FaceCache(MerlinData md) {
            this.md = md;

            cache = new IdentityHashMap<>();
            triCache = new IdentityHashMap<>();
        }
        
        public synchronized Collection<Pair<IPolygon, Elements.Orient>> getFaces(ImportedGeom ig) {
            return cache.computeIfAbsent(ig, geom -> {
                IGeomNode fnode = geom.getGeom().flatten();
                // Orientation is stored per primitive and indexed by position in the flattened
                // geometry.
                IElemSource<Elements.Orient> orients = (IElemSource<Elements.Orient>) fnode.getLocalElements().get(Elements.ORIENT);

                List<IFace> faces = GeomUtil.explode(fnode.getLocalGeom(), IFace.class);
                
                List<Pair<IPolygon, Elements.Orient>> polys = new ArrayList<>(faces.size());
                int ix=0;
                for (IFace face : faces) {
                    // ix must advance for every face, including non-polygons, to stay in step with
                    // the orientation list.
                    Elements.Orient orient = orients.getPrimElement(ix++);

                    if (face instanceof IPolygon) {
                        polys.add(new Pair<>((IPolygon) face, orient));
                        continue;
                    }

                    // Non-polygon faces are split into triangles at the face error tolerance, and
                    // each triangle inherits the face's orientation.
                    for (Triangle tri : GeomUtil.convertToTriangles(md.simParams.faceError, face)) {
                        polys.add(new Pair<>(tri, orient));
                    }
                }
                
                return polys;
            });
        }
        
        /**
         * Triangulates every cached polygon, where each group of three mesh indices forms one
         * triangle. It calls getFaces inside computeIfAbsent on the other map, which Java's
         * reentrant monitor allows.
         */
        public synchronized Collection<Pair<Triangle, Elements.Orient>> getTris(MerlinData md, ImportedGeom ig) {
            return triCache.computeIfAbsent(ig, geom -> {
                Collection<Pair<IPolygon, Elements.Orient>> polys = getFaces(geom);
                if (polys.isEmpty()) {
                    return Collections.emptyList();
                }

                List<Pair<Triangle, Elements.Orient>> tris = new ArrayList<>();
                for (Pair<IPolygon, Elements.Orient> poly : polys) {
                    Mesh mesh = poly.v1.triangulate(md.simParams.faceError);
                    for (int m = 0; m < mesh.indices.length;) {
                        Point3d p1 = mesh.vertices[mesh.indices[m++]];
                        Point3d p2 = mesh.vertices[mesh.indices[m++]];
                        Point3d p3 = mesh.vertices[mesh.indices[m++]];

                        tris.add(new Pair<>(new Triangle(p1, p2, p3), poly.v2));
                    }
                }

                return tris;
            });
        }
    }
    
    /**
     * Raised when extraction cannot start. The type carries the localized message shown to the
     * user.
     */
    private static class ExtractException extends Exception {
        public final Type type;
        
        public static enum Type {
            NO_VALID_FACES(Intl.intl("There was no geometry matching the specified criteria."));
            
            public final String msg;
            
            private Type(String msg) {
                this.msg = msg;
            }
        }
        
        public ExtractException(Type type) {
            super(type.msg);
            this.type = type;
        }
    }

    /**
     * State shared by one extraction: the data, the settings, the face cache and the id counter.
     */
    private static class ExtractInfo {
        public final MerlinData md;
        public final ExtractProps eprops;
        public final FaceCache faceCache;
        /**
         * Ids for source objects and door boxes start at 100, clear of groups 0 and 1 and of the
         * fixed ids near Integer.MAX_VALUE.
         */
        public int nextid = 100;
        
        public ExtractInfo(MerlinData md, ExtractProps eprops) {
            this.md = md;
            this.eprops = eprops;
            faceCache = new FaceCache(md);
        }
        
        public int nextId() {
            return nextid++;
        }
        
        public <T> T getProp(IPropertySet.Prop<T> prop) {
            return eprops.get(prop);
        }
    }
    
    /**
     * Settings converted once, into radians and model length units.
     */
    public static class ExtractProps {
        public final IPropertySet props;
        public final double maxSlopeRad;
        public final boolean slopeInclusive;
        public final int searchOptions;
        public final double headHeight;
        public final double minCompWidth;
        public final double closeGapSize;
        public final boolean nameFromImportedGeom;
        public final double maxStairRiser;
        public final double maxStairTreadGap;
        public final double minRoomArea;

        ExtractProps(IPropertySet props) {
            this.props = props;

            maxSlopeRad = get(MAX_SLOPE).get(SI.RADIAN);
            slopeInclusive = get(SLOPE_INCLUSIVE);
            searchOptions = get(SEARCH_OPTIONS);
            headHeight = get(HEAD_HEIGHT).get(Geometry.LU);
            minCompWidth = get(MIN_COMP_WIDTH).get(Geometry.LU);
            closeGapSize = get(CLOSE_GAP_TOLERANCE).get(Geometry.LU);
            nameFromImportedGeom = get(NAME_FROM_IMPORTED_GEOM);
            
            maxStairRiser = get(MAX_STAIR_RISER).get(Geometry.LU);
            maxStairTreadGap = get(MAX_STAIR_TREAD_GAP).get(Geometry.LU);
            
            // An area, so it is read in the square of the length unit.
            minRoomArea = get(MIN_ROOM_AREA).get(Geometry.LU.pow(2));
        }
        
        public <T> T get(IPropertySet.Prop<T> prop) {
            return (T) props.get(prop);
        }
    }
    
    /**
     * Builds the floor model. It finds candidate faces and adds each with its source object's id
     * as a group, then subtracts overhead obstructions. It can then remove small regions and faces
     * inside solids. Returns the model and the id-to-object map in id order, and throws
     * ExtractException when no face qualifies.
     */
    private Pair<Model, LinkedHashMap<Integer, ImportedGeom>> generateFloor(ExtractInfo einfo, Collection<? extends ImportedGeom> geom)
            throws ExtractException, CancellationException {
        final ExtractProps eprops = einfo.eprops;
            
        final double headHeight = eprops.headHeight;
        
        Collection<GeomFace> pickFaces = findFloorFaces(einfo, geom);
        if (pickFaces.isEmpty()) {
            throw new ExtractException(ExtractException.Type.NO_VALID_FACES);
        }
        
        // Vertical offset of head height. It extends search boxes upward and places the top
        // clipping plane.
        Vector3d extrudeDir = new Vector3d(0, 0, headHeight);
        
        // Group given to the wall edges that projectAndSubtract creates.
        final int wallGroup = Integer.MAX_VALUE;
        Map<ImportedGeom, Integer> geomIds = new IdentityHashMap<>();
        final LinkedHashMap<Integer, ImportedGeom> idGeoms = new LinkedHashMap<>();
        
        d_progress.nextStep(Intl.intl("Adding floor faces"), pickFaces.size()); //$NON-NLS-1$
        
        Model floorModel = new Model();
        for (GeomFace face : pickFaces) {
            d_progress.increment();
            // Each source object gets one id on first use, and idGeoms records the reverse lookup
            // in insertion order.
            Integer id = geomIds.computeIfAbsent(face.geom, g -> {
                int result = einfo.nextId();
                idGeoms.put(result, g);
                return result;
            });
            
            addFaceToModel(einfo.md, face.face, (face.orient == Elements.Orient.CCW), floorModel, id);
        }

        subtractObstructions(einfo, floorModel, extrudeDir, wallGroup);
        
        if (eprops.get(DEL_SMALL_ROOMS)) {
            removeSmallRooms(einfo, floorModel);
        }
        if (eprops.get(DEL_ROOMS_IN_SOLIDS)) {
            removeFacesInSolids(einfo, floorModel);
        }
        
        return new Pair<>(floorModel, idGeoms);
    }
    
    /**
     * Runs the work on the pool and unwraps failures. A cancellation from a worker is rethrown as
     * it is, so callers see a plain CancellationException; any other cause is wrapped in a
     * RuntimeException.
     */
    private <T> void mtproc(MTProcessor mtproc, List<T> items, MTProcessor.IProc<T> proc) throws CancellationException {
        try {
            mtproc.process(items, proc);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof CancellationException) {
                throw (CancellationException) e.getCause();
            }
            throw new RuntimeException(e.getCause());
        }
    }

    //subtract the obstructions found within head height above each floor face
    private void subtractObstructions(ExtractInfo einfo, Model floorModel, Vector3d extrudeDir, int wallGroup) throws CancellationException {
        // Subtracts obstructions in two parallel passes. The first finds, for each floor face, the
        // obstruction objects whose boxes meet the column above it up to head height, ordered by
        // footprint area. The second cuts each face in its own copy model. Deletions and additions
        // are collected and applied to the shared model afterwards, on the calling thread.
        d_progress.nextStep(Intl.intl("Finding overhead obstructions"), floorModel.getFaces().size()); //$NON-NLS-1$
        
        MTProcessor mtproc = new MTProcessor(Runtime.getRuntime().availableProcessors(), MTProcessor.Schedule.GUIDED, new MTListProcessorPool());
        
        MerlinData md = einfo.md;
        
        final FaceCache faceCache = einfo.faceCache;
        final int options = einfo.eprops.searchOptions;
        
        // Refreshes the locator so that searches see the current geometry.
        md.geomLocation.updateDirty();
        
        Predicate<ImportedGeom> obstFilter = getObstFilter(einfo);
        
        // One Locator per worker thread, indexed by thread number, because reset changes it.
        Locator<ImportedGeom>[] geomFinders = new Locator[mtproc.getNumThreads()];
        for (int m = 0; m < mtproc.getNumThreads(); ++m) {
            geomFinders[m] = new Locator<>(ImportedGeom.class, obstFilter);
        }

        List<Pair<Pair<Face, AABox>, Collection<Pair<ImportedGeom, AABox>>>> obstructions = new ArrayList<>();

        mtproc(mtproc, new ArrayList<>(floorModel.getFaces()), (face, threadIx, itemIx) -> {
            d_progress.increment();
            AABox extrudedBounds = face.getBounds();
            // The face bounds are extended upward by the head-height offset.
            extrudedBounds = new AABox(extrudedBounds.getMin(), Util3D.add(extrudedBounds.getMax(), extrudeDir));

            Locator<ImportedGeom> geomFinder = geomFinders[threadIx];
            geomFinder.reset(extrudedBounds);

            md.geomLocation.getLocator().find(geomFinder.test, geomFinder.result, options);
            if (geomFinder.getResult().isEmpty()) {
                return;
            }

            // Keyed by footprint area, which is width times depth.
            NavigableMap<Double, Pair<ImportedGeom, AABox>> overhangFaces = new TreeMap<>(s_areaComp);
            for (ImportedGeom potGeom : geomFinder.getResult()) {
                checkCancelled();
                
                AABox bb = potGeom.getBounds();
                double area = bb.getWidth() * bb.getDepth();
                overhangFaces.put(area, new Pair<>(potGeom, bb));
            }
            
            // Largest footprints first, so large obstructions are subtracted first. Once the copy
            // is empty, the remaining obstructions are skipped.
            overhangFaces = overhangFaces.descendingMap();
            
            // The list is shared by the workers.
            synchronized (obstructions) {
                obstructions.add(new Pair<>(new Pair<>(face, extrudedBounds), overhangFaces.values()));
            }
        });
        
        // Total progress units: the face count of every obstruction, summed over every floor face
        // it was paired with.
        int totalFacePairs = 0;
        for (Pair<Pair<Face, AABox>, Collection<Pair<ImportedGeom, AABox>>> entry : obstructions) {
            for (Pair<ImportedGeom, AABox> obstruction : entry.v2) {
                totalFacePairs += faceCache.getFaces(obstruction.v1).size();
            }
        }
        
        d_progress.nextStep(Intl.intl("Subtractring obstructions"), totalFacePairs);
        
        List<Face> toDelete = new ArrayList<>();
        List<Collection<Face>> toAdd = new ArrayList<>();
        
        mtproc(mtproc, obstructions, (entry, threadIx, itemIx) -> {
            checkCancelled();
            
            Face face = entry.v1.v1;
            AABox extrudedBounds = entry.v1.v2;
            Collection<Pair<ImportedGeom, AABox>> overhangFaces = entry.v2;
            
            // The bottom plane is turned to face up, so above means higher. The top plane is the
            // same plane moved up by head height.
            Plane3d bplane = face.plane;
            if (bplane.z < 0) {
                bplane = bplane.negate();
            }
            Matrix4d xform = Util.translateMat(extrudeDir.x, extrudeDir.y, extrudeDir.z);
            Plane3d tplane = bplane.transformBy(xform);
            
            Model newFaceModel = new Model();
            // Each worker edits only this private copy of its face. The shared model is not
            // touched here.
            newFaceModel.addFace(face, new int[0]);

            Plane3d floorPlane = face.plane;
            // With the slope filter below 90 degrees, floor planes are not vertical, so z is not
            // zero.
            double iz = 1.0 / floorPlane.z;
            // Projects straight down onto the floor plane: x and y are kept and z is solved from
            // ax + by + cz + d = 0. For the plane z = 2, stored as (0,0,1,-2), every point gets z
            // = 2.
            Matrix4d projectionXform = new Matrix4d(
                    1, 0, 0, 0, 
                    0, 1, 0, 0, 
                    -floorPlane.x * iz, -floorPlane.y * iz, 0, -floorPlane.w * iz, 
                    0, 0, 0, 1);
            
            boolean modified = false;
            
            // A reused bounding box, reset for each obstruction face.
            final AABox facebb = new AABox();
            
            Iterator<Pair<ImportedGeom, AABox>> potGeomIt = overhangFaces.iterator();
            while (potGeomIt.hasNext()) {
                Pair<ImportedGeom, AABox> potGeom = potGeomIt.next();
                checkCancelled();
                
                AABox bb = potGeom.v2;
                Point3d[] points = bb.getVerts();
                
                // Obstruction boxes lying wholly at or under the floor, or wholly at or above head
                // height, are skipped.
                PlaneCat bcat = categorizePointsForSubtract(bplane, points);
                
                if (bcat.equals(PlaneCat.PLANE_BELOW) ||
                        bcat.equals(PlaneCat.PLANE_ALIGNED)) {
                    continue;
                }
                                
                PlaneCat tcat = categorizePointsForSubtract(tplane, points);
                
                if (tcat.equals(PlaneCat.PLANE_ABOVE) ||
                        tcat.equals(PlaneCat.PLANE_ALIGNED)) {
                    continue;
                }

                Collection<Pair<IPolygon, Elements.Orient>> gfaces = faceCache.getFaces(potGeom.v1);
                
                //if the object lies entirely between the planes, subtract all faces as they are,
                //otherwise clip faces crossing the bottom or top plane first

                if (bcat.equals(PlaneCat.PLANE_ABOVE) && tcat.equals(PlaneCat.PLANE_BELOW)) {
                    // fix counts the obstruction faces handled so far, for the progress catch-up
                    // below.
                    int fix = 0;
                    for (Pair<IPolygon, Elements.Orient> gfaceInfo : gfaces) {
                        d_progress.increment();
                        
                        IPolygon gface = gfaceInfo.v1;
                        
                        facebb.reset();
                        gface.getBoundingBox(facebb);
                        
                        // Faces whose own box misses the column cannot affect this floor face.
                        if (!extrudedBounds.intersects(facebb, 1e-6)) {
                            continue;
                        }
                        
                        Point3d[] verts = getVerts(gface, false);
                        
                        modified |= projectAndSubtract(newFaceModel, verts, gface.getPlane(true), face.plane, projectionXform, wallGroup);
                        // Once the copy holds no face, the rest of this object's faces are added
                        // to progress without being processed. With 10 faces and a break while
                        // handling the fourth (fix 3), 10 - 3 - 1 = 6 units are added.
                        if (newFaceModel.getFaces().isEmpty()) {
                            //face is entirely obstructed
                            d_progress.increment(gfaces.size() - fix - 1);
                            break;
                        }
                        ++fix;
                    }
                } else {
                    // Two lists swapped back and forth, so that clipping against each plane reuses
                    // them.
                    List<IPolygon> activeFaces = new ArrayList<>(2);
                    List<IPolygon> clipFaces = new ArrayList<>(2);
                    int fix = 0;
                    for (Pair<IPolygon, Elements.Orient> gfaceInfo : gfaces) {
                        d_progress.increment();
                        
                        IPolygon gface = gfaceInfo.v1;
                        
                        facebb.reset();
                        gface.getBoundingBox(facebb);
                        
                        if (!extrudedBounds.intersects(facebb, 1e-6)) {
                            continue;
                        }
                        
                        Point3d[] verts = getVerts(gface, false);
                        
                        // Each obstruction face is classified by its own vertices, and faces
                        // wholly outside the column are skipped.
                        PlaneCat fbcat = categorizePointsForSubtract(bplane, verts);
                        if (fbcat.equals(PlaneCat.PLANE_BELOW) || fbcat.equals(PlaneCat.PLANE_ALIGNED)) {
                            continue;
                        }
                        
                        PlaneCat ftcat = categorizePointsForSubtract(tplane, verts);
                        if (ftcat.equals(PlaneCat.PLANE_ABOVE) || ftcat.equals(PlaneCat.PLANE_ALIGNED)) {
                            continue;
                        }
                        
                        activeFaces.clear();
                        activeFaces.add(gface);
                        
                        // Keeps the part at or above the floor plane.
                        if (fbcat.equals(PlaneCat.PLANE_INTERSECTING)) {
                            clipFaces.clear();
                            for (IPolygon poly : activeFaces) {
                                clipFace(poly, bplane, true, clipFaces);
                            }
                            
                            List<IPolygon> temp = activeFaces;
                            activeFaces = clipFaces;
                            clipFaces = temp;
                        }
                        
                        // Then keeps the part at or below the head-height plane.
                        if (ftcat.equals(PlaneCat.PLANE_INTERSECTING)) {
                            clipFaces.clear();
                            for (IPolygon poly : activeFaces) {
                                clipFace(poly, tplane, false, clipFaces);
                            }
                            
                            List<IPolygon> temp = activeFaces;
                            activeFaces = clipFaces;
                            clipFaces = temp;
                        }
                        
                        // The clipped pieces lie in the original face's plane, so that plane
                        // decides which projection route is taken.
                        Plane3d gfacePlane = gface.getPlane(true);
                        for (IPolygon poly : activeFaces) {
                            modified |= projectAndSubtract(newFaceModel, getVerts(poly, false), gfacePlane,
                                    face.plane, projectionXform, wallGroup);
                        }
                        
                        if (newFaceModel.getFaces().isEmpty()) {
                            //face is entirely obstructed
                            d_progress.increment(gfaces.size() - fix - 1);
                            break;
                        }
                        ++fix;
                    }
                }
                
                // A face copy that is still present keeps the loop going. An empty copy means the
                // floor face is gone.
                if (!newFaceModel.getFaces().isEmpty()) {
                    continue;
                }
                
                //increment progress for skipped steps
                int skipCount = 0;
                // The face counts of the skipped objects are added to progress so that the bar
                // still reaches its total.
                while (potGeomIt.hasNext()) {
                    skipCount += faceCache.getFaces(potGeomIt.next().v1).size();
                }
                
                d_progress.increment(skipCount);
                            
                break;
            }
            
            // Only changed faces are replaced. The replacement may be empty when the face was
            // entirely covered.
            if (modified) {
                synchronized (toDelete) {
                    toDelete.add(face);
                }
                synchronized (toAdd) {
                    toAdd.add(newFaceModel.getFaces());
                }
            }
        });

        // Applied after the workers finish: deletions first, then the new pieces.
        for (Face face : toDelete) {
            floorModel.deleteFace(face, true, true);
        }
        for (Collection<Face> newFaces : toAdd) {
            floorModel.add(newFaces, Collections.emptyList(), Collections.emptyList());
        }
    }
    
    /**
     * Start vertex of each edge use on the outer loop. The array is empty when the face has no
     * outer loop.
     */
    private static Point3d[] getOuterVerts(Face face) {
        FaceLoop outerLoop = face.outerLoop();
        if (outerLoop == null) {
            return new Point3d[0];
        }

        List<Point3d> verts = new ArrayList<>(outerLoop.edges.size());
        for (EdgeUse eu : outerLoop.edges) {
            verts.add(eu.v1().loc);
        }
        
        return verts.toArray(new Point3d[verts.size()]);
    }
    
    private static Point3d[] getVerts(IPolygon face, boolean copy) {
        return PolyUtil.getAllVerts(face, copy);
    }
    
    /**
     * Clips a polygon by a plane, Sutherland–Hodgman style, and adds the kept part to resultPolys.
     * Non-convex polygons are triangulated and each triangle is clipped. Points within 1e-6 of the
     * plane count as on its positive side. For a triangle with A and B above and C below, keeping
     * the upper side gives A, B, the crossing on BC and the crossing on CA: a quadrilateral.
     */
    private static void clipFace(IPolygon poly, Plane3d plane, boolean keepAbove,
            Collection<IPolygon> resultPolys) {
        if (!isConvex(poly)) {
            List<Triangle> tris = GeomUtil.convertToTriangles(0, poly);
            for (Triangle tri : tris) {
                clipFace(tri, plane, keepAbove, resultPolys);
            }
            return;
        }
        
        assert poly.getNumLoops() == 1;
        
        //return clipped poly
        //only supports convex poly/outer loop
        
        int numPoints = poly.getNumPoints(0);
        List<Point3d> tempList = new ArrayList<>(numPoints);
        for (int m=0; m<numPoints; ++m) {
            Point3d p1 = poly.getPoint(0, m);
            Point3d p2 = poly.getPoint(0, (m + 1)%numPoints);

            final boolean p1Pos = theUtil.ge0(plane.dot(p1), 1e-6);
            final boolean p2Pos = theUtil.ge0(plane.dot(p2), 1e-6);

            // A start point on the kept side is kept, and a crossing point is added whenever the
            // segment changes side.
            if (p1Pos == keepAbove) {
                tempList.add(p1);
            }
            
            if (p1Pos != p2Pos) {
                Point3d intersection = Inter3D.lineSegPlaneIntersection(p1, p2, plane, 0);
                if (intersection != null) {
                    tempList.add(intersection);
                }
            }
        }
        // Fewer than three points leave nothing with area.
        if (tempList.size() > 2) {
            resultPolys.add(PolyUtil.newPoly(tempList.toArray(new Point3d[tempList.size()])));
        }
    }
    
    /**
     * Only single-loop polygons can be convex, and triangles always are.
     */
    private static boolean isConvex(IPolygon poly) {
        if (poly.getNumLoops() > 1) {
            return false;
        }
        
        Point3d[] verts = PolyUtil.getAllVerts(poly, false);
        return (verts.length == 3 || Util3D.isConvex(1e-6, verts));
    }
    
    /**
     * A node in the stair graph: one connected set of faces, linked to neighbouring steps through
     * a pair of edges per link.
     */
    private static class StairStep {
        public final Set<Face> faces;
        /**
         * An insertion-ordered set that uses the connection's symmetric equality, so a link found
         * from both sides is stored once.
         */
        public final Set<StairStepConnection> connections = new LinkedHashSet<>();
        
        /**
         * Cached height, null until getZLoc first computes it. The cache is never cleared.
         */
        private Double d_z;
        
        public StairStep(Set<Face> faces) {
            d_z = null;
            this.faces = faces;
        }
        
        public boolean canConnect(StairStepConnection conn) {
            return true;
        }
        
        public void connect(StairStepConnection conn) {
            connections.add(conn);
        }
        
        private Collection<StairStepConnection> getConnections() {
            return connections;
        }
        
        public double getZLoc() {
            if (d_z == null) {
                d_z = calcZLoc();
            }
            
            return d_z;
        }
        
        /**
         * Height of the step. It uses the highest horizontal face if there is one, else the mean
         * of face centroid heights weighted by the XY area of each face's first loop. Failing that
         * it uses the z of the first vertex found, and finally 0. With XY areas 2 and 6 and
         * centroid heights 1.0 and 1.4, the result is (2 + 8.4) / 8 = 1.3. Vertical faces add no
         * XY area.
         */
        private double calcZLoc() {
            //use the highest horizontal face if there is one, otherwise
            //the area weighted average z of the face centroids
            
            OptionalDouble z = faces.stream()
                    .filter(f -> theUtil.eq(Math.abs(f.plane.getNormal().z), 1.0, 1e-6))
                    .mapToDouble(f -> f.plane.getPointOnPlane().z)
                    .max();
            if (z.isPresent()) {
                return z.getAsDouble();
            }
            
            double totalArea = 0;
            double totalWeightedZ = 0;
            
            List<Point2d> vertsList = new ArrayList<>();
            List<Point3d> vertsList3d = new ArrayList<>();
            
            for (Face face : faces) {
                if (face.edgeLoops.isEmpty()) {
                    continue;
                }
                Collection<Vertex> verts = face.edgeLoops.get(0).getVerts();
                if (verts.isEmpty()) {
                    continue;
                }
                
                vertsList.clear();
                vertsList3d.clear();
                for (Vertex vert : verts) {
                    vertsList.add(new Point2d(vert.loc.x, vert.loc.y));
                    vertsList3d.add(vert.loc);
                }
                
                Point3d centroid = Util3D.simplePolygonCentroid(theUtil.toArray(vertsList3d));
                if (centroid == null) {
                    continue;
                }
                double area = Math.abs(Util2D.simplePolygonArea(theUtil.toArray(vertsList)));
                totalArea += area;
                
                totalWeightedZ += (area * centroid.z);
            }
            
            if (totalArea != 0) {
                return totalWeightedZ / totalArea;
            }
            
            //no area: use the z of the first vertex found
            for (Face f : faces) {
                for (FaceLoop loop : f.edgeLoops) {
                    for (EdgeUse eu : loop.edges) {
                        return eu.v1().loc.z;
                    }
                }
            }
            
            return 0;
        }
        
        /**
         * Turns the step graph into stairs, starting from the links of the highest step. A run is
         * extended while the next step has exactly two links and stays parallel. It must also
         * overlap the narrowing first edge by more than MIN_COMP_WIDTH and repeat the first riser
         * and tread within 25%. Each run becomes one stair through createStair, and the unvisited
         * links leaving its last step are queued as further runs.
         */
        public void createStairs(ExtractProps eprops, Supplier<String> generateName, Consumer<EgressStair> stairs, Consumer<Face> keepFaces,
                Consumer<Face> closedFaces, Consumer<Edge> usedEdges) {
            StairStep seedStep = findTopStep();
        
            Deque<StairStepConnection> open = new ArrayDeque<>(seedStep.getConnections());
            Set<StairStepConnection> closed = new HashSet<>();
        
            final double overlapLenTol = eprops.minCompWidth;
            
            List<StairStep> stairSteps = new ArrayList<>();
            List<Edge> stairEdges = new ArrayList<>();
        
            while (!open.isEmpty()) {
                StairStepConnection step = open.pop();
                
                if (!closed.add(step)) {
                    continue;
                }
                
                stairSteps.clear();
                stairSteps.add(step.from);
                
                stairEdges.clear();
                stairEdges.add(step.fromEdge);
                stairEdges.add(step.toEdge);

                Vector3d stairDir = getEdgeNormal(step.toEdge, true);
                
                ToDoubleFunction<Edge> getT = (e) -> Util3D.dot(stairDir, e.v1.loc);

                double treadDepth = Double.NaN;
                double riser = getZ(step.toEdge) - getZ(step.fromEdge);
                
                Edge firstEdge = step.fromEdge;
                double[] firstEdgeTrim = {0, 1};
                // MIN_COMP_WIDTH as a fraction of the first edge's width: 0.5 over a 2-unit edge
                // gives 0.25.
                double overlapTol = overlapLenTol / getWidth(firstEdge);
                
                // Two links mean one back and one forward. A step with any other count ends the
                // run.
                while (step.to.connections.size() == 2) {
                    Iterator<StairStepConnection> connit = step.to.getConnections().iterator();
                    
                    StairStepConnection child1 = connit.next();
                    StairStepConnection child2 = connit.next();
                    // Since equality is symmetric, the link back equals step, so the other link is
                    // the one that leads on.
                    StairStepConnection child = child1.equals(step) ? child2 : child1;
                    
                    if (closed.contains(child)) {
                        break;
                    }
                    
                    if (!testParallel(stairEdges.get(0), child.fromEdge)) {
                        break;
                    }
                    
                    Edge prevEdge = stairEdges.get(stairEdges.size()-1);
                    
                    // The first edge's range is narrowed by every step added, so the stair is only
                    // as wide as the part shared by all of its steps.
                    double[] overlap = getOverlap2dE1(firstEdge, firstEdgeTrim[0], firstEdgeTrim[1], child.fromEdge, 0, 1);
                    if (Math.abs(overlap[0] - overlap[1]) <= overlapTol) {
                        break;
                    }
                    
                    double rise = getZ(child.toEdge) - getZ(child.fromEdge);
                    // The rise must match the first riser within 25% of the smaller value. With
                    // 0.18 and 0.20 the tolerance is 0.045 and the step passes; with 0.18 and 0.25
                    // it fails.
                    if (!theUtil.eq(rise, riser, Math.abs(Math.min(rise, riser)) * 0.25)) {
                        break;
                    }
                    
                    double prevT = getT.applyAsDouble(prevEdge);
                    double currT = getT.applyAsDouble(child.fromEdge);
                    
                    double run = currT - prevT;
                    
                    // The tread depth is set by the first extension and then checked with the same
                    // 25% rule.
                    if (!Double.isNaN(treadDepth)) {
                        if (!theUtil.eq(run, treadDepth, Math.abs(Math.min(run, treadDepth)) * 0.25)) {
                            break;
                        }
                    }

                    //success
                    firstEdgeTrim = overlap;
                    
                    if (Double.isNaN(treadDepth)) {
                        treadDepth = run;
                    }
                    
                    step = child;
                    closed.add(step);
                    stairSteps.add(step.from);
                    
                    stairEdges.add(step.fromEdge);
                    stairEdges.add(step.toEdge);
                }
                
                // The last step reached closes the run.
                stairSteps.add(step.to);
                
                createStair(stairSteps, stairEdges, stairs, keepFaces, closedFaces, generateName, usedEdges);
            
                // Unvisited links from the run's last step start new runs.
                for (StairStepConnection child : step.to.getConnections()) {
                    if (!closed.contains(child)) {
                        open.push(child);
                    }
                }
            }
        }
        
        /**
         * Finds the highest step reachable through links, using an area-weighted face height. A
         * horizontal face uses its plane height; any other face uses the mean height of its loop
         * vertices. When the total area is 0 the plain sum, which is then 0, is used.
         */
        private StairStep findTopStep() {
            ToDoubleFunction<Face> getFaceZ = (f) -> {
                if (theUtil.eq(Math.abs(f.plane.getNormal().dot(GeomConstants.VEC3D_ZPOS)), 1, 1e-9)) {
                    return f.plane.getPointOnPlane().z;
                } else {
                    int totVerts = 0;
                    double z = 0.0;
                    for (FaceLoop loop : f.edgeLoops) {
                        for (EdgeUse eu : loop.edges) {
                            z += eu.v1().loc.z;
                            totVerts++;
                        }
                    }
                    
                    return z / totVerts;
                }
            };
            
            ToDoubleFunction<StairStep> getStepZ = (step) -> {
                double zsum = 0.0;
                double weightsum = 0.0;
                
                for (Face face : step.faces) {
                    double weight = face.getArea();
                    weightsum += weight;
                    
                    zsum += (getFaceZ.applyAsDouble(face) * weight);
                }
                
                if (weightsum == 0) {
                    return zsum;
                }
                
                return zsum / weightsum;
            };
            
            Deque<StairStep> open = new ArrayDeque<>();
            open.push(this);
            Set<StairStep> closed = new IdentityHashSet<>();
            closed.add(this);
            
            double topz = -Double.MAX_VALUE;
            StairStep topStep = null;
            
            while (!open.isEmpty()) {
                StairStep step = open.pop();
                double z = getStepZ.applyAsDouble(step);
                if (z > topz) {
                    topz = z;
                    topStep = step;
                }
                
                for (StairStepConnection conn : step.getConnections()) {
                    if (closed.add(conn.to)) {
                        open.push(conn.to);
                    }
                }
            }
            
            return topStep;
        }
        
        /**
         * Builds one EgressStair from a run. The rise is the total height range divided by the
         * number of distinct heights minus one. The run is the range along the first edge's
         * outward normal divided by one less than that, or 1.6 times the rise when there is a
         * single rise. Heights 0, 0.18, 0.36 and 0.54 give a rise of 0.18, and a range of 0.56
         * then gives a run of 0.28. Nothing is made with fewer than two heights or without an
         * outline.
         */
        private void createStair(List<StairStep> steps, List<Edge> edges, Consumer<EgressStair> stairs,
                Consumer<Face> keepFaces, Consumer<Face> closedFaces, Supplier<String> generateName,
                Consumer<Edge> usedEdges) {
            double[] zrange = {Double.MAX_VALUE, -Double.MAX_VALUE};
            double[] trange = {Double.MAX_VALUE, -Double.MAX_VALUE};
            
            List<Double> zlocs = new ArrayList<>();
            // Tracks the height range and keeps only heights more than 0.001 apart.
            DoubleConsumer addZ = (z) -> {
                if (z < zrange[0]) {
                    zrange[0] = z;
                }

                if (z> zrange[1]) {
                    zrange[1] = z;
                }

                for (double zloc : zlocs) {
                    if (theUtil.eq(z, zloc, 0.001)) {
                        return;
                    }
                }
                zlocs.add(z);
            };

            Edge firstEdge = edges.get(0);
            double[] e1trim = {0, 1};
            

            addZ.accept(getZ(firstEdge));
            addZ.accept(getZ(edges.get(edges.size()-1)));

            // Intermediate steps contribute their own height, while the end steps are represented
            // by the end edges.
            for (int m=1; m<steps.size()-1; ++m) {
                addZ.accept(steps.get(m).getZLoc());
            }
            
            Vector3d stairDir = getEdgeNormal(edges.get(0), true);
            
            ToDoubleFunction<Edge> getT = (e) -> Util3D.dot(stairDir, e.v1.loc);

            // Narrows the first edge's range to what every edge overlaps, and tracks each edge's
            // position along the stair.
            for (Edge e : edges) {
                if (e != firstEdge) {
                    e1trim = getOverlap2dE1(firstEdge, e1trim[0], e1trim[1], e, 0, 1);
                }
                
                double t = getT.applyAsDouble(e);
                if (t < trange[0]) {
                    trange[0] = t;
                }
                if (t > trange[1]) {
                    trange[1] = t;
                }
            }
            
            if (zlocs.size() <= 1) {
                return;
            }
            
            double totalRun = trange[1]-trange[0];
            double totalRise = zrange[1]-zrange[0];
            
            int nrises = zlocs.size()-1;
            double rise = ((nrises == 0) ? 0 : totalRise / nrises);
            double run = (nrises <= 1 ? (rise * 1.6) : (totalRun / (nrises-1)));

            Edge stairEdge1 = edges.get(0);
            Edge stairEdge2 = edges.get(edges.size()-1);
            
            // The last edge's range is the projection of the trimmed first range onto that edge.
            double[] e2trim = getOverlap2dE1(stairEdge2, 0, 1, stairEdge1, e1trim[0], e1trim[1]);
            
            LineSeg e1ls = toLineSeg(stairEdge1);
            LineSeg e2ls = toLineSeg(stairEdge2);
            
            Point3d[] boundary = StrutUtil.calcStrutBoundaryFull(e1ls, e2ls, e1trim[0], e1trim[1], e2trim[0], e2trim[1]);
            if (boundary == null) {
                return;
            }

            // End-step faces go to keepFaces, so generateStairs does not delete them. All faces of
            // the run go to closedFaces, so none of them seeds another search.
            steps.get(0).faces.forEach(keepFaces);
            steps.get(steps.size()-1).faces.forEach(keepFaces);
            
            steps.stream().flatMap(step -> step.faces.stream()).forEach(closedFaces);
            
            String name = generateName.get();
            EgressStair estair = new EgressStair(name, null, null, 
                    e1ls, e2ls, 
                    new UnitDouble(rise, Geometry.LU), 
                    new UnitDouble(run, Geometry.LU), 
                    boundary);
            stairs.accept(estair);
            
            usedEdges.accept(stairEdge1);
            usedEdges.accept(stairEdge2);
        }
    }
    
    /**
     * An undirected link between two steps, through the edge on each side.
     */
    private static class StairStepConnection {
        public final StairStep from;
        public final StairStep to;
        public final Edge fromEdge;
        public final Edge toEdge;
        
        public StairStepConnection(StairStep from, StairStep to, Edge fromEdge, Edge toEdge) {
            this.from = from;
            this.to = to;
            this.fromEdge = fromEdge;
            this.toEdge = toEdge;
        }
        
        /**
         * A link equals its reverse, which matches the order-free hash below.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            
            if (!(obj instanceof StairStepConnection)) {
                return false;
            }
            
            StairStepConnection conn = (StairStepConnection) obj;

            return (conn.from == from && conn.to == to 
                        && conn.fromEdge == fromEdge && conn.toEdge == toEdge)
                    || (conn.from == to && conn.to == from
                        && conn.fromEdge == toEdge && conn.toEdge == fromEdge);
        }

        /**
         * Built from a sum of its parts, so swapping from and to gives the same hash.
         */
        @Override
        public int hashCode() {
            return 0xafa983 ^ (from.hashCode() + to.hashCode() 
                    + System.identityHashCode(fromEdge) + System.identityHashCode(toEdge));
        }
        
        public StairStepConnection reverse() {
            return new StairStepConnection(to, from, toEdge, fromEdge);
        }
    }
    
    /**
     * Stairs and escalators. Used by the EXTRACT_STAIRS filter and to decide which faces are
     * stair-only.
     */
    private static boolean isAStair(ImportedGeom ig) {
        switch (ig.getImportedType()) {
            case ESCALATOR:
            case STAIR:
                return true;
        }
        return false;
    }
    
    /**
     * Squared edge length in XY, ignoring height.
     */
    private static double getWidthSq(Edge edge) {
        return Util2D.distanceSq(edge.v1.loc.x, edge.v1.loc.y, edge.v2.loc.x, edge.v2.loc.y);
    }
    
    private static double getWidth(Edge edge) {
        return Math.sqrt(getWidthSq(edge));
    }
    
    /**
     * Uses a tighter tolerance (1e-9) than the 1e-6 used elsewhere in the stair search.
     */
    private static boolean testParallel(Edge e1, Edge e2) {
        Vector3d dir1 = e1.curve.getTangent(0);
        Vector3d dir2 = e2.curve.getTangent(0);
        
        return Util3D.testParallel(dir1, dir2, 1e-9);
    }
    
    /**
     * Builds the step graph around seedFace. Steps are sets of faces joined across non-boundary
     * edges, computed once and shared by every face in the set. For each face of this stair
     * object, getExtraStairEdges matches each suitable boundary edge with edges of nearby steps,
     * and links are made both ways. Only steps reached through an edge of this stair object are
     * explored further. Returns the seed's step.
     */
    private StairStep findStairStep(ExtractInfo einfo, Model floorModel, int stairid, Face seedFace) {
        Map<Face, Set<Face>> connectedFaces = new IdentityHashMap<>();
        Function<Face, Set<Face>> getConnected = (f) -> { 
            Set<Face> faces = connectedFaces.get(f);
            if (faces == null) {
                faces = new LinkedIdentityHashSet<>();
                getConnectedFaces(f, faces::add);
                
                for (Face face : faces) {
                    connectedFaces.put(face, faces);
                }
            }
            
            return faces;
        };
        
        
        Deque<Set<Face>> open = new ArrayDeque<>();
        Set<Face> seedFaces = getConnected.apply(seedFace);
        open.push(seedFaces);

        Set<Set<Face>> closed = new IdentityHashSet<>();
        closed.add(seedFaces);

        final double widthTolSq = einfo.eprops.minCompWidth * einfo.eprops.minCompWidth;
        
        Predicate<Edge> tooSmall = (e) -> getWidthSq(e) < widthTolSq;
        Predicate<Edge> sameZ = (e) -> theUtil.eq(e.v1.loc.z, e.v2.loc.z, 0.01);
        // A suitable edge is a boundary with one face that uses it once, is at least
        // MIN_COMP_WIDTH long in XY, and is level within 0.01.
        Predicate<Edge> edgeFilter = (e) -> e.partOfGroup(1) && e.faces.size() == 1
                 && e.faces.get(0).getUses(e).size() == 1 && !tooSmall.test(e) && sameZ.test(e);

        // Step objects are keyed by the identity of the face set, so each set maps to exactly one
        // step.
        Map<Set<Face>, StairStep> steps = new IdentityHashMap<>();
        Function<Set<Face>, StairStep> getStep = (f) -> steps.computeIfAbsent(f, (face) -> new StairStep(face));
        
        while (!open.isEmpty()) {
            Set<Face> faces = open.pop();
            StairStep step = getStep.apply(faces);
            
            for (Face face : faces) {
                if (!face.partOfGroup(stairid)) {
                    continue;
                }

                for (FaceLoop loop : face.edgeLoops) {
                    for (EdgeUse eu : loop.edges) {
                        if (!edgeFilter.test(eu.edge)) {
                            continue;
                        }

                        List<Edge> extraEdges = getExtraStairEdges(einfo, floorModel, eu.edge, edgeFilter);
                        for (Edge extraEdge : extraEdges) {
                            Set<Face> adjFaces = getConnected.apply(extraEdge.faces.get(0));
                            
                            StairStep adjStep = getStep.apply(adjFaces);
                            
                            StairStepConnection conn = new StairStepConnection(step, adjStep, eu.edge, extraEdge);
                            
                            StairStepConnection revConn = conn.reverse();
                            
                            if (step.canConnect(conn) && adjStep.canConnect(revConn)) {
                                step.connect(conn);
                                adjStep.connect(revConn);
                                
                                // Edges from other objects still make links but do not extend the
                                // search.
                                if (closed.add(adjFaces)
                                            && extraEdge.partOfGroup(stairid)) {
                                    //connection successful
                                    open.push(adjFaces);
                                }
                            }
                        }
                    }
                }
            }
        }
        
        return steps.get(seedFaces);
    }
    
    /**
     * Carves stairs out of the floor model when stairs are enabled and stair objects exist. After
     * cleanup, it seeds searches from each stair object's faces, builds step graphs and creates
     * stairs into resultStairs. It then deletes every face whose groups all map to stair objects
     * or to no object, except faces kept as stair ends. A face in {0, id of a floor object} stays,
     * while one in {0, id of a stair} is deleted.
     */
    private Model generateStairs(ExtractInfo einfo, NameGenerator stairNames, Model floorModel, LinkedHashMap<Integer, ImportedGeom> idGeomMap, List<? super EgressStair> resultStairs,
            Consumer<Edge> usedEdges, Predicate<Edge> keepEdges) {
        d_progress.nextStep(Intl.intl("Adding stairs"), -1); //$NON-NLS-1$
        
        // skipStep fills the bar, so the step still counts toward the seven steps shown.
        if (!einfo.getProp(EXTRACT_STAIRS)) {
            d_progress.skipStep();
            return floorModel;
        }
        
        List<Map.Entry<Integer, ImportedGeom>> stairs = idGeomMap.entrySet().stream()
                .filter(entry -> isAStair(entry.getValue())).collect(Collectors.toList());
        if (stairs.isEmpty()) {
            d_progress.skipStep();
            return floorModel;
        }
        
        // The stair search runs on the cleaned model.
        floorModel = cleanup(floorModel, keepEdges);
        
        d_progress.resetStep(stairs.size());
        
        Set<Face> stairKeepFaces = new LinkedIdentityHashSet<>();
        for (Map.Entry<Integer, ImportedGeom> entry : stairs) {
            d_progress.increment();
            ImportedGeom stair = entry.getValue();
            int stairid = entry.getKey();
            
            List<Face> stairFaces = floorModel.getFaces(stairid).stream().collect(Collectors.toCollection(() -> new ArrayList<>()));
            Deque<Face> openFaces = new ArrayDeque<>(stairFaces);
            Set<Face> closedFaces = new IdentityHashSet<>();
            while (!openFaces.isEmpty()) {
                Face seedFace = openFaces.pop();
                // Faces consumed by an earlier stair, or already used as seeds, are skipped.
                if (!closedFaces.add(seedFace)) {
                    continue;
                }
                
                StairStep step = findStairStep(einfo, floorModel, stairid, seedFace);
                // A step with no links is not part of any stair.
                if (step.connections.isEmpty()) {
                    continue;
                }
                
                // Stair names start from the stair object's name and are made valid by the
                // generator passed in.
                Supplier<String> generateName = () -> {
                    String name = stairNames.generateValidName(stair.getName());
                    stairNames.registerName(name);
                    return name;
                };
                
                step.createStairs(einfo.eprops, generateName, resultStairs::add, stairKeepFaces::add, closedFaces::add, usedEdges);
            }
        }

        Predicate<Face> isDelFace = f -> {
            boolean stairOnly = IntStream.of(f.groups).allMatch(g -> {
                ImportedGeom ig = idGeomMap.get(g);
                return ig == null || isAStair(ig);
            });
            if (!stairOnly) {
                return false;
            }
            
            return !stairKeepFaces.contains(f);
        };
        
        List<Face> delFaces = floorModel.getFaces().stream().filter(isDelFace).collect(Collectors.toList());
        
        for (Face f : delFaces) {
            floorModel.deleteFace(f, true, true);
        }
        
        return floorModel;
    }
    
    /**
     * Finds the edges of the next step beyond stairEdge. A candidate is parallel, overlaps by a
     * fraction above MIN_COMP_WIDTH, lies ahead along the outward normal by at most the tread gap,
     * sits at a different height within the riser limit, and faces back. Among candidates that
     * overlap each other, only the nearest reachable one is kept. The list is empty early when
     * stairEdge lacks a single face use or a horizontal normal.
     */
    private List<Edge> getExtraStairEdges(ExtractInfo einfo, Model floorModel, Edge stairEdge, Predicate<Edge> edgeFilter) {
        if (stairEdge.faces.size() != 1) {
            return Collections.emptyList();
        }
        
        final ExtractProps eprops = einfo.eprops;
        
        Face f = stairEdge.faces.get(0);
        List<EdgeUse> eus = f.getUses(stairEdge);
        if (eus.size() != 1) {
            return Collections.emptyList();
        }
        
        EdgeUse eu = eus.get(0);
        
        Vector3d normal = getEdgeNormal(eu, true);
        if (normal == null) {
            return Collections.emptyList();
        }

        Vector3d e1dir = stairEdge.curve.getTangent(0);
        double e1len = Util3D.safeNormalize(e1dir, 1e-9);
        if (e1len == 0) {
            return Collections.emptyList();
        }
        
        double xydist = eprops.maxStairTreadGap;
        double zdist = eprops.maxStairRiser;
        
        LineSeg ls = toLineSeg(stairEdge);
        
        // Copies of the edge moved out by the tread gap and up or down by the riser limit.
        // Together with the edge itself, their bounds form the search box.
        LineSeg lsa = (LineSeg) ls.transform(TransformUtil.translate(normal.x * xydist, normal.y * xydist, zdist).getInfo(), 0);
        LineSeg lsb = (LineSeg) ls.transform(TransformUtil.translate(normal.x * xydist, normal.y * xydist, -zdist).getInfo(), 0);
        
        AABox searchBox = new AABox();
        ls.getBoundingBox(searchBox);
        lsa.getBoundingBox(searchBox);
        lsb.getBoundingBox(searchBox);
        
        List<Edge> nearEdges = floorModel.findEdges(searchBox);
        
        if (nearEdges.isEmpty()) {
            return Collections.emptyList();
        }
        
        ToDoubleFunction<Edge> getT = (e) -> Util3D.dot(normal, e.v1.loc);
        
        final double stairEdgeT = getT.applyAsDouble(stairEdge);
        final double stairEdgeZ = getZ(stairEdge);
        
        // MIN_COMP_WIDTH as a fraction of the edge length, to match getOverlapAmount2d's fraction:
        // 0.5 over 2 gives 0.25.
        double overlapTol = eprops.minCompWidth / e1len;
        
        List<Edge> nearestEdges = new ArrayList<>();
        Predicate<ImportedGeom> obstFilter = getObstFilter(einfo);
        
        // Keeps the nearest candidate for each overlapping range. A candidate farther away than an
        // overlapping kept edge is dropped, and a nearer one replaces those edges, but only if
        // canReach finds nothing in between.
        TriConsumer<Edge, Double, Double> tryAdd = (candidate, candidateT, candidateDist) -> {
            double[] edgeOverlap = null;
            List<Edge> toRemove = new ArrayList<>();
            
            for (Edge nearestEdge : nearestEdges) {
                if (edgeOverlap == null) {
                    edgeOverlap = getOverlap2dE1(stairEdge, 0, 1, candidate, 0, 1);
                    edgeOverlap = Util.rectify(edgeOverlap);
                }
                
                double[] nearestOverlap = getOverlap2dE1(stairEdge, 0, 1, nearestEdge, 0, 1);
                nearestOverlap = Util.rectify(nearestOverlap);
                
                if (theUtil.lt(edgeOverlap[0], nearestOverlap[1], 0.001)
                        && theUtil.gt(edgeOverlap[1], nearestOverlap[0], 0.001)) {
                    double nearestT = getT.applyAsDouble(nearestEdge);
                    if (theUtil.gt(candidateT, nearestT, 0.001)) {
                        return;
                    }
                    
                    toRemove.add(nearestEdge);
                }
            }
            
            if (!canReach(einfo, stairEdge, candidate, candidateDist, obstFilter)) {
                return;
            }
            
            nearestEdges.removeAll(toRemove);
            nearestEdges.add(candidate);
        };
        
        for (Edge edge : nearEdges) {
            if (edge == stairEdge) {
                continue;
            }
            
            if (!edgeFilter.test(edge)) {
                continue;
            }
            
            Vector3d e2dir = edge.curve.getTangent(0);
            if (Util3D.safeNormalize(e2dir, 1e-9) == 0.0) {
                continue;
            }
            if (!Util3D.testParallel(e1dir, e2dir, 1e-6)) {
                continue;
            }
            
            double overlap = getOverlapAmount2d(stairEdge, edge);
            if (overlap <= overlapTol) {
                continue;
            }
            
            double edget = getT.applyAsDouble(edge);
            // Edges more than 0.001 behind the stair edge are ignored.
            if (theUtil.lt(edget, stairEdgeT, 0.001)) {
                continue;
            }
            
            double tdist = Math.abs(edget-stairEdgeT);
            if (tdist > eprops.maxStairTreadGap) {
                continue;
            }
            
            double edgez = getZ(edge);
            
            // The same height means the same step, and too high a jump means no link.
            if (theUtil.eq(edgez, stairEdgeZ, 1e-6) || Math.abs(edgez - stairEdgeZ) > eprops.maxStairRiser) {
                continue;
            }
            
            Face f2 = edge.faces.get(0);
            List<EdgeUse> eus2 = f2.getUses(edge);
            if (eus2.size() != 1) {
                continue;
            }
            
            EdgeUse eu2 = eus2.get(0);
            Vector3d normal2 = getEdgeNormal(eu2, false);
            // The candidate's inward normal must not point against stairEdge's outward normal.
            if (normal2 == null || normal2.dot(normal) < 0) {
                continue;
            }

            tryAdd.accept(edge, edget, tdist);
        }
        
        return nearestEdges;
    }
    
    private static LineSeg toLineSeg(Edge e) {
        return new LineSeg(e.v1.loc, e.v2.loc);
    }

    /**
     * Carves door openings and creates EgressDoor components. In a first pass, each door's plan
     * footprint is reduced to its minimum bounding rectangle, and a box over it is added to the
     * model under a fresh id. The box edges become boundaries, and floor faces inside the box are
     * deleted. After cleanup, a second pass picks each opening's edges, pairs facing ones, and
     * makes a door across the best pair, or an exit door on a single edge.
     */
    private Model generateDoors(ExtractInfo einfo, NameGenerator doorNames, Collection<? extends ImportedGeom> pickGeom, Model floorModel,
            List<? super EgressDoor> resultDoors, Consumer<Edge> usedEdges, Predicate<Edge> keepEdges) {
        d_progress.nextStep(Intl.intl("Adding doors"), -1); //$NON-NLS-1$
        
        if (!einfo.getProp(EXTRACT_DOORS)) {
            d_progress.skipStep();
            return floorModel;
        }
        
        Predicate<ImportedGeom> doorFilter = (ig) -> ig.isA(ImportType.DOOR);
        
        
        MerlinData md = einfo.md;
        
        Collection<ImportedGeom> doors = theUtil.filter(pickGeom, doorFilter);
        if (doors.isEmpty()) {
            d_progress.skipStep();
            return floorModel;
        }
        
        d_progress.resetStep(doors.size());
        
        Map<ImportedGeom, DoorInfo> doorInfo = new IdentityHashMap<>();
        
        // Uses the door's void geometry when it has primitives counted by getNumPrims(1), and
        // otherwise the whole door. The flag records which one was used.
        Function<ImportedGeom, Pair<IGeom, Boolean>> getDoorGeom = (door) -> {
            IGeomNode openingGeom = door.get(ImportedGeom.PROP_DOOR_VOID);
            if (openingGeom != null) {
                IGeom fgeom = openingGeom.flatten().getLocalGeom();
                if (fgeom.getNumPrims(1) != 0) {
                    return new Pair<>(fgeom, true);
                }
            }
            
            return new Pair<>(door.getGeom().flatten().getLocalGeom(), false);
        };
        
        for (ImportedGeom door : doors) {
            d_progress.increment();
            
            //compute the minimum bounding box of the door projected onto the xy plane
            
            Set<Point2d> projectedPoints = new LinkedHashSet<>();
            // A set of plan points, so repeated points are counted once.
            Consumer<Point3d> addPoint = p -> projectedPoints.add(new Point2d(p.x, p.y));
            Consumer<Point3d[]> addPoints = points -> {
                for (Point3d p : points) {
                    addPoint.accept(p);
                }
            };
            
            Pair<IGeom, Boolean>  fgeom = getDoorGeom.apply(door);
            
            for (IPrimitive prim : (List<IPrimitive>) (List) GeomUtil.explode(fgeom.v1, IPrimitive.class)) {
                if (prim instanceof IFace) {
                    Mesh mesh = ((IFace) prim).triangulate(md.simParams.faceError);
                    addPoints.accept(mesh.vertices);
                } else if (prim instanceof ICurve) {
                    Mesh mesh = ((ICurve) prim).getSegments(md.simParams.edgeError);
                    addPoints.accept(mesh.vertices);
                } else if (prim instanceof Point) {
                    addPoint.accept(((Point) prim).loc);
                }
            }
            
            // A single point, or none, gives no footprint.
            if (projectedPoints.size() <= 1) {
                continue;
            }
            
            Point2d[] mbb = Util2D.getMinimumBoundingBox(projectedPoints);
            assert mbb.length == 4;
            if (mbb.length != 4) {
                continue;
            }
            
            AABox bounds = door.getBounds();
            // The box bottom is 0.1 below the door's lowest point, and its top is just above its
            // highest.
            double zmin = bounds.getMinZ() - 0.1;
            double zmax = bounds.getMaxZ() + 1e-6;
            
            Point2d prev;
            
            // A fresh id for this door's box faces and edges.
            int doorEdgeId = einfo.nextId();
            
            List<Plane3d> sides = new ArrayList<>(6);

            // Adds a box face and records its plane for the hull. Faces with a zero normal are
            // skipped.
            BiConsumer<IPolygon, Boolean> addFace = (poly, ccw) -> {
                Vector3d normal = poly.getNormal(ccw);
                if (normal.lengthSquared() == 0) {
                    return;
                }
                
                addFaceToModel(md, poly, ccw, floorModel, doorEdgeId);

                sides.add(new Plane3d(normal, poly.getPoint(0, 0)));
            };
            
            //find min/max z of door, and 4 side faces from mbb
            prev = mbb[3];
            for (int m=0; m<4; ++m) {
                Point2d curr = mbb[m];
                
                IPolygon poly = newPoly(
                    prev.x, prev.y, zmin,
                    curr.x, curr.y, zmin,
                    curr.x, curr.y, zmax,
                    prev.x, prev.y, zmax
                );
                addFace.accept(poly, true);
                
                prev = curr;
            }
            
            IPolygon top = newPoly(
                mbb[0].x, mbb[0].y, zmax,
                mbb[1].x, mbb[1].y, zmax,
                mbb[2].x, mbb[2].y, zmax,
                mbb[3].x, mbb[3].y, zmax
            );
            addFace.accept(top, true);

            IPolygon bottom = newPoly(
                mbb[0].x, mbb[0].y, zmin,
                mbb[1].x, mbb[1].y, zmin,
                mbb[2].x, mbb[2].y, zmin,
                mbb[3].x, mbb[3].y, zmin
            );
            // The bottom uses the opposite winding from the top, so its normal points the other
            // way.
            addFace.accept(bottom, false);
            
            // Box faces that carry only the door id did not merge with floor, and they are
            // removed.
            for (Face face: new ArrayList<>(floorModel.getFaces(doorEdgeId))) {
                if (face.groups.length == 1) {
                    floorModel.deleteFace(face, true, true);
                }
            }
            
            boolean modelModified = false;
            
            // Remaining door edges become boundaries. modelModified is set if any door-id edge or
            // face remains; otherwise the door is skipped.
            for (Edge edge : floorModel.getEdges(doorEdgeId)) {
                modelModified = true;
                edge.addGroup(1);
            }
            // Faces shared with the floor drop the door id.
            final int[] remGroups = {doorEdgeId};
            for (Face f : floorModel.getFaces(doorEdgeId)) {
                modelModified = true;
                f.removeGroups(remGroups);
            }
            
            if (!modelModified) {
                continue;
            }
            
            // Hull built from the box planes. Floor faces with an interior point inside it form
            // the opening and are deleted.
            ConvexHull ch = new ConvexHull(sides);
            
            List<Face> testFaces = floorModel.findFaces((ITest<AABox>) aabox -> 
                ch.test(aabox, 1e-6));
            
            checkCancelled();
            
            boolean facesFound = false;
            for (Face face : testFaces) {
                Point3d testpoint = floorModel.findPointInFace(face);
                if (testpoint == null) {
                    continue;
                }
                
                if (ch.classify(testpoint, 1e-6) != ConvexHull.PointClassify.INSIDE) {
                    continue;
                }
                
                facesFound = true;
                floorModel.deleteFace(face, true, true);
            }
            
            doorInfo.put(door, new DoorInfo(doorEdgeId, facesFound, fgeom.v2));
        }
        
        Model resultModel = cleanup(floorModel, keepEdges);
        
        Function<Edge, Vector3d> getEdgeDir = (edge) -> {
            Vector3d edir = Util3D.vector(edge.v1.loc, edge.v2.loc);
            edir.z = 0.0;
            
            if (Util3D.safeNormalize(edir, 0.0) == 0.0) {
                return null;
            }
            return edir;
        };
        
        for (ImportedGeom door : doors) {
            checkCancelled();
            
            DoorInfo di = doorInfo.get(door);
            if (di == null) {
                continue;
            }
            int doorid = di.edgeId;
            
            // Door edges with horizontal extent, taken from the model after cleanup.
            List<Edge> edges = new ArrayList<>(theUtil.filter(resultModel.getEdges(doorid),
                    e -> getEdgeDir.apply(e) != null));
            if (edges.isEmpty()) {
                continue;
            }
            
            Consumer<Edge> addExitDoor = edge -> {
                String name = doorNames.generateValidName(door.getName());
                doorNames.registerName(name);
                LineSeg3D line = new LineSeg3D(edge.v1.loc, edge.v2.loc);
                usedEdges.accept(edge);
                resultDoors.add(new EgressDoor(name, false, 
                        null, null,
                        line, line,
                        new Point3d[]{edge.v1.loc, edge.v2.loc}));
            };
            
            // With a door direction, alignment is the absolute dot product with each edge's plan
            // direction. Without one, all edges tie at 0.
            Vector3d doorDir = door.get(ImportedGeom.PROP_DOOR_DIR);
            ToDoubleFunction<Edge> getDirAlign;
            if (doorDir != null) {
                getDirAlign = (e) -> Math.abs(doorDir.dot(getEdgeDir.apply(e)));
            } else {
                getDirAlign = (e) -> 0.0;
            }
            
            // Least aligned edges come first, then longer ones. With door direction (1,0,0), an
            // edge along y scores 0 and sorts before an edge along x, which scores 1.
            Comparator<Edge> edgeCompare = (e1, e2) -> {
                int comp = theUtil.compare(getDirAlign.applyAsDouble(e1), getDirAlign.applyAsDouble(e2), 1e-6);
                if (comp != 0) {
                    return comp;
                }
                
                return Double.compare(e2.curve.length(), e1.curve.length());
            };
            
            Collections.sort(edges, edgeCompare);
            
            double minDot = getDirAlign.applyAsDouble(edges.get(0));
            
            // Keeps edges that have one face, are not internal to it and have a horizontal normal,
            // and whose alignment is within 0.001 of the best.
            edges = edges.stream()
                    .filter(e -> e.faces.size() == 1
                                    && !e.faces.get(0).isInternalEdge(e)
                                    && getEdgeNormal(e, true) != null
                                    && theUtil.le(getDirAlign.applyAsDouble(e), minDot, 0.001))
                    .collect(Collectors.toCollection(() -> new ArrayList<>()));
            
            if (edges.isEmpty()) {
                continue;
            }
            
            // A single edge becomes an exit door, with the same line on both sides.
            if (edges.size() == 1) {
                addExitDoor.accept(edges.get(0));
                continue;
            }
            
            //pair each edge with the facing edge of greatest overlap
            List<Edge[]> edgePairs = new ArrayList<>();
            Set<Edge> closedEdges = new IdentityHashSet<>();
            
            // Pairs each unpaired edge with the facing edge of most overlap. Its outward normal
            // must match the other edge's inward normal within 0.001.
            for (Edge e1 : edges) {
                if (!closedEdges.add(e1)) {
                    continue;
                }
                
                Vector3d enormal = getEdgeNormal(e1, true);
                assert enormal != null;
                Edge bestE2 = null;
                double bestE2Overlap = -Double.MAX_VALUE;
                
                for (int m=1; m<edges.size(); ++m) {
                    Edge e2 = edges.get(m);
                    
                    Vector3d e2normal = getEdgeNormal(e2, false);
                    assert e2normal != null;
                    
                    if (theUtil.eq(enormal.dot(e2normal), 1, 0.001)) {        
                        double overlap = getOverlapAmount2d(e1, e2);
                        
                        if (theUtil.le0(overlap, 0.001)) {
                            continue;
                        }
                        
                        if (overlap > bestE2Overlap) {
                            bestE2 = e2;
                            bestE2Overlap = overlap;
                        }
                    }
                }
                
                if (bestE2 != null) {
                    closedEdges.add(bestE2);
                    edgePairs.add(new Edge[] {e1, bestE2});
                } else {
                    edgePairs.add(new Edge[] {e1});
                }
            }
            
            Predicate<ImportedGeom> obstFilter = getObstFilter(einfo);
            
            // A pair is obstructed if canReach fails across it. A lone edge is tested against
            // itself.
            Predicate<Edge[]> isObstructed = (epair) -> {
                Edge e1 = epair[0];
                Edge e2 = epair.length > 1 ? epair[1] : e1;
                return !canReach(einfo, e1, e2, obstFilter);
            };
            
            // Overlap as a length on the first edge: a fraction of 0.4 on a 2-unit edge gives 0.8.
            // A lone edge counts its full length.
            ToDoubleFunction<Edge[]> getOverlapLength = (epair) -> {
                double e1len = epair[0].v1.loc.distance(epair[0].v2.loc);
                
                if (epair.length == 1) {
                    return e1len;
                }
                
                final double overlap = getOverlapAmount2d(epair[0], epair[1]);
                return overlap * e1len;
            };
            
            // Unobstructed pairs come first, then the pair with the longest overlap.
            Edge[] bestEdges = edgePairs.stream().min((epair1, epair2) -> {
                boolean obstructed1 = isObstructed.test(epair1);
                boolean obstructed2 = isObstructed.test(epair2);
                
                if (obstructed1 != obstructed2) {
                    return obstructed1 ? 1 : -1;
                }
                
                double overlap1 = getOverlapLength.applyAsDouble(epair1);
                double overlap2 = getOverlapLength.applyAsDouble(epair2);
                return Double.compare(overlap2, overlap1);
            }).get();
            
            if (bestEdges.length == 1) {
                addExitDoor.accept(bestEdges[0]);
                continue;
            }
            
            Edge e1 = bestEdges[0];
            Edge e2 = bestEdges[1];

            double[][] overlap = getOverlap2d(e1, 0, 1, e2, 0, 1);
            
            // Unless the shape came from the opening, the overlap is trimmed to the door width
            // around its middle. A width of 0.9 on a 3-unit edge gives 0.3, so a range of 0.2 to
            // 0.8 becomes 0.35 to 0.65.
            if (!di.geomFromOpening) {
                UnitDouble doorWidth = door.get(ImportedGeom.PROP_DOOR_WIDTH);
                if (doorWidth != null) {
                    final double maxWidth = doorWidth.get(Geometry.LU);

                    BiConsumer<Edge, double[]> shrinkToWidth = (edge, ts) -> {
                        double ewidth = edge.v1.loc.distance(edge.v2.loc);
                        double maxWidthT = maxWidth / ewidth;

                        if (Math.abs(ts[1] - ts[0]) > maxWidthT) {
                            double midt = (ts[1] + ts[0]) * 0.5;
                            
                            ts[0] = midt - maxWidthT * 0.5;
                            ts[1] = midt + maxWidthT * 0.5;
                        }
                    };
                    
                    shrinkToWidth.accept(e1, overlap[0]);
                    shrinkToWidth.accept(e2, overlap[1]);
                }
            }
            
            // Door outline between the two trimmed edges. No door is made when no outline can be
            // formed.
            Point3d[] boundary = StrutUtil.calcStrutBoundaryFull(new LineSeg(e1.v1.loc, e1.v2.loc), new LineSeg(e2.v1.loc, e2.v2.loc), overlap[0][0], overlap[0][1], overlap[1][0], overlap[1][1]);
            if (boundary == null) {
                continue;
            }
            
            String name = doorNames.generateValidName(door.getName());
            doorNames.registerName(name);

            usedEdges.accept(e1);
            usedEdges.accept(e2);
            resultDoors.add(new EgressDoor(name, false,
                    null, null,
                    new LineSeg3D(e1.v1.loc, e1.v2.loc), new LineSeg3D(e2.v1.loc, e2.v2.loc),
                    boundary));
        }
        
        return resultModel;
    }
    
    /**
     * Runs RoomUtil.cleanup and reports its time. The returned model replaces the argument.
     */
    private static Model cleanup(Model floorModel, Predicate<Edge> usedEdges) {
        theTimer timer = new theTimer();
        Model resultModel = RoomUtil.cleanup(floorModel, 63, usedEdges, true);
        System.out.printf("room cleanup complete: %g s%n", timer.curr()); //$NON-NLS-1$
        return resultModel;
    }
    
    /**
     * Builds a polygon from flat x, y, z triples, one point per triple.
     */
    private static IPolygon newPoly(double... vals) {
        int count = vals.length / 3;
        Point3d[] points = new Point3d[count];
        
        for (int m=0, pix=0; m<vals.length;) {
            double x = vals[m++];
            double y = vals[m++];
            double z = vals[m++];
            
            points[pix++] = new Point3d(x, y, z);
        }
        
        return PolyUtil.newPoly(points);
    }
    
    /**
     * Per-door results of the first pass in generateDoors, read by the second pass.
     */
    private static class DoorInfo {
        public final int edgeId;
        public final boolean facesFound;
        public final boolean geomFromOpening;
        
        public DoorInfo(int edgeId, boolean facesFound, boolean geomFromOpening) {
            this.edgeId = edgeId;
            this.facesFound = facesFound;
            this.geomFromOpening = geomFromOpening;
        }
    }
    
    /**
     * Anything that is neither ignored nor a door counts as an obstruction, including other floor
     * objects.
     */
    private static Predicate<ImportedGeom> getObstFilter(ExtractInfo einfo) {
        Predicate<ImportedGeom> obstFilter = o -> {
            return !o.isA(ImportType.IGNORED) && !o.isA(ImportType.DOOR);
        };
        
        return obstFilter;
    }
    
    /**
     * Seven-step progress tracker over TaskProgress. The seven nextStep calls in one extraction
     * match d_totalSteps. nextStep, increment and set lock on the TaskProgress, because workers
     * report from several threads.
     */
    private static class Progress {
        private final TaskProgress d_progress;
        private final int d_totalSteps = 7;
        private int d_step = 0;
        private int d_progressIx = 0;

        public Progress() {
            d_progress = new TaskProgress();
        }

        public void reset() {
            d_step = 0;
            d_progress.reset();
        }

        /**
         * A max of -1 shows an indeterminate bar. Otherwise the range is reset to max, and the
         * counter is reset to 0 either way.
         */
        public void resetStep(int max) {
            d_progress.setIndeterminate(max == -1);
            if (max != -1) {
                d_progress.reset(max);
            }
            d_progressIx = 0;
        }

        /**
         * Shows the step as complete.
         */
        public void skipStep() {
            d_progress.setIndeterminate(false);
            d_progress.reset(100);
            d_progress.setProgress(100);
        }

        public void nextStep(String msg, int max) {
            synchronized (d_progress) {
                ++d_step;

                d_progress.setMessage(String.format(Intl.intl("Step %d/%d: %s"), d_step, d_totalSteps, msg)); //$NON-NLS-1$
                resetStep(max);
            }
        }

        public void increment() throws CancellationException {
            increment(1);
        }

        public void increment(int count) throws CancellationException {
            synchronized (d_progress) {
                d_progressIx += count;
                set(d_progressIx);
            }
        }

        /**
         * Calls check, the same call that checkCancelled makes, so workers that report progress
         * also pass the cancellation check.
         */
        public void set(int progress) throws CancellationException {
            synchronized (d_progress) {
                if (progress == -1) {
                    d_progress.setIndeterminate(true);
                } else {
                    d_progress.setIndeterminate(false);
                    d_progress.setProgress(progress);

                    d_progress.check();
                }
            }
        }
    }
    
    /**
     * Per-thread search state: a box test and a collecting result filtered by type and predicate.
     */
    private static class Locator<T extends IDisplayableGeomSrc> {
        public AABoxTest test = new AABoxTest(new AABox(), 1e-6);
        public final CollResult<IDisplayableGeomSrc, T> result;
        
        public Locator(Class<T> clazz, Predicate<T> filter) {
            this.result = new CollResult<>(clazz, filter);
        }
        
        //not thread safe
        private void reset(AABox testBox) {
            // A new test for each face, with the result collection emptied for reuse.
            test = new AABoxTest(testBox, 1e-6);
            result.coll.clear();
        }
        
        public Collection<T> getResult() {
            return result.coll;
        }
    }
    
    /**
     * Orders the footprint areas for the obstruction map in subtractObstructions.
     */
    private static final Comparator<Double> s_areaComp = new TieBreaker<>(
            (o1,o2) -> o1.compareTo(o2));
    
    /**
     * A shared static timer, and the test time value that run prints.
     */
    static theTimer timer = new theTimer();
    static double time = 0;
}

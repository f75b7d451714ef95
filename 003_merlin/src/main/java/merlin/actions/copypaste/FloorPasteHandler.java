/*
 * Handles pasting objects whose tree root is a FloorComposite. getPasteHints measures the bounding
 * box of the pasted geometry and asks the geometry locator for egress components that meet it, and
 * sets geomTransformShouldPrompt when any are found. pasteApply then, under the write lock and
 * inside one undo group, adds materials the model lacks, applies hints.geomTransform to every
 * geometry source, runs room subtraction, and groups the moved objects by the floor chosen from
 * each object's lowest z. It then adds them to those floors with undoable add operations. A pasted
 * GeomComposite is cloned once per floor it spans; other objects are added to floors directly.
 */
package merlin.actions.copypaste;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.FloorSortActions;
import merlin.actions.SubtractAction;
import merlin.actions.TransformAction;
import merlin.actions.Undo;
import merlin.actions.importgeom.ImportUtil;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorComposite;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.material.Material;
import merlin.geom.IMerlinGeomSrc;

import org.jscience.physics.units.SI;

import melvotra.geometry.AABox;
import melvotra.geometry.AABoxTest;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.gui.IDomainObject;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.units.UnitDouble;
import melvotra.util.IdentityHashSet;
import melvotra.util.Warning;

/**
 * Handler for paste into a {@link FloorComposite}. Pasted geometry is
 * transformed and placed on the {@link Floor} matching its lowest elevation; a
 * pasted {@link GeomComposite} is recreated on each floor it spans. This also
 * checks whether the pasted geometry overlaps existing objects.
 * 
 */
public class FloorPasteHandler implements PasteHandler {
    public FloorPasteHandler() {
        super();
    }

    @Override
    public boolean isHandlerFor(IDomainObject obj, String mdRootClassName) {
        // The choice depends only on the root class name recorded in the paste map; obj itself is
        // not inspected.
        return FloorComposite.class.getName().equals(mdRootClassName);
    }

    @Override
    public PasteHints getPasteHints(MerlinData md, Map<IDomainObject, String> pasteObjMap, IDomainObject pasteObj) {
        PasteHints hints = new PasteHints();

        // we don't currently collect paste obstruction details, so just check if any
        // obstructions exist.
        ITest<AABox> test = new AABoxTest(getBounds(pasteObj), 1e-6);
        List<IEgressComp> hitComps = new ArrayList<>();
        // Only hits that are IEgressComp are kept, so other geometry the locator finds does not
        // count as an obstruction.
        IResult<IDisplayableGeomSrc> result = new IResult<IDisplayableGeomSrc>() {
            @Override
            public void mark(IDisplayableGeomSrc src, Containment ctmt) {
                if (src instanceof IEgressComp) {
                    hitComps.add((IEgressComp) src);
                }
            }
        };
        md.geomLocation.getLocator().find(test, result, 3);
        // Only presence matters: a single hit is enough to request a prompt, and the collected
        // components are not used otherwise.
        hints.geomTransformShouldPrompt = !hitComps.isEmpty();

        return hints;
    }

    /**
     * Unions the bounds of every geometry source inside obj; if obj holds none, the empty AABox
     * from the constructor is returned.
     */
    private static AABox getBounds(IDomainObject<MerlinData> obj) {
        Collection<IMerlinGeomSrc> elems = flattenToType(obj, IMerlinGeomSrc.class);
        AABox bounds = new AABox();
        for (IMerlinGeomSrc elem : elems) {
            bounds.add(elem.getBounds());
        }
        return bounds;
    }

    @SuppressWarnings("unchecked")
    private static <T> Collection<T> flattenToType(IDomainObject<MerlinData> obj, Class<T> type) {
        if (obj instanceof Composite<?>) {
            return ((Composite<?>) obj).flatten(type);
        } else if (obj != null && type.isAssignableFrom(obj.getClass())) {
            return Arrays.asList((T) obj);
        } else {
            assert (false) : "Unknown geom element: " + obj.getClass();
            return Collections.emptyList();
        }
    }

    private boolean isFloor(IDomainObject<MerlinData> pasteObj) {
        // The class must match exactly, so a subclass of Floor does not count; isGeomComposite
        // below works the same way.
        return (pasteObj.getClass().equals(Floor.class));
    }

    private boolean isGeomComposite(IDomainObject<MerlinData> pasteObj) {
        return (pasteObj.getClass().equals(GeomComposite.class));
    }

    /**
     * Transforms the objects in place and returns them keyed by target floor; pasteApply relies on
     * the map holding every geometry source exactly once.
     */
    private HashMap<Floor, List<IMerlinGeomSrc>> transformPasteObjs(MerlinApp app, MerlinData md,
            Collection<IMerlinObj> geomObjs, TransformInfo xform) {
        List<EgressRoom> subtractors = new ArrayList<>();
        HashMap<Floor, List<IMerlinGeomSrc>> floorMap = new HashMap<>();
        for (IMerlinGeomSrc obj : TransformAction.getGeom(geomObjs)) {
            obj.transform(xform);

            // Rooms are only collected here; subtraction runs after the loop, once every object is
            // in its final position.
            if (obj instanceof EgressRoom) {
                // check for possible subtractions
                subtractors.add((EgressRoom) obj);
            }
            // choose floor from obj's lowest elevation
            double minZ = obj.getBounds().getMinZ();
            // The floor is chosen by the object's lowest point; for example an object spanning z
            // 3.0 m to 6.0 m is placed by its 3.0 m base.
            Floor floor = FloorSortActions.chooseFloor(md, new UnitDouble(minZ, SI.METER));
            // The first object mapped to a floor creates that floor's list.
            if (floorMap.get(floor) == null) {
                floorMap.put(floor, new ArrayList<>());
            }
            floorMap.get(floor).add(obj);
        }

        // subtract options depend on the applied transform
        int subtractOptions = TransformAction.getSubtractOptions(xform);
        List<EgressRoom> toClean = new ArrayList<>();
        // Rooms that the subtraction reports through toClean::add are then passed to
        // EgressRoom.cleanup.
        SubtractAction.subtract(app, md, subtractOptions, toClean::add, subtractors);
        EgressRoom.cleanup(md, toClean);
        return floorMap;
    }

    /**
     * Adds each of the floor's objects to the group and then the group to the floor, each as its
     * own undo entry; only the group is selected, not its members.
     */
    private void geomGroupPaste(MerlinData md, GeomComposite geomGroup,
            HashMap<Floor, List<IMerlinGeomSrc>> floorMap, Floor floor, Collection<IDomainObject> selectAccum) {
        for (IMerlinGeomSrc obj : floorMap.get(floor)) {
            Undo.UndoOp op = new Undo.AddOp(geomGroup, Arrays.asList(obj));
            Undo.insertEntry(md, op.perform(md.selection));
        }

        Undo.UndoOp op = new Undo.AddOp(floor, Arrays.asList(geomGroup));
        Undo.insertEntry(md, op.perform(md.selection));
        selectAccum.add(geomGroup);
    }

    private void floorPaste(MerlinData md, HashMap<Floor, List<IMerlinGeomSrc>> floorMap, Floor floor,
            IDomainObject<MerlinData> pasteObj, Collection<IDomainObject> selectAccum) {
        // Each object is added to the floor separately and selected on its own.
        for (IMerlinGeomSrc obj : floorMap.get(floor)) {
            Undo.UndoOp op = new Undo.AddOp(floor, Arrays.asList(obj));
            Undo.insertEntry(md, op.perform(md.selection));
            selectAccum.add((IDomainObject) obj);
        }

        // when a whole floor was pasted, also add the floor to the selection
        if (isFloor(pasteObj)) {
            selectAccum.add(floor);
        }
    }

    private void floorMapPasteApply(MerlinData md, HashMap<Floor, List<IMerlinGeomSrc>> floorMap,
            IDomainObject<MerlinData> pasteObj, Collection<IDomainObject> selectAccum) {
        // HashMap key order is unspecified, so floors are handled in no fixed order.
        for (Floor floor : floorMap.keySet()) {
            if (isGeomComposite(pasteObj)) {
                // A fresh clone is taken for each floor, so a group spanning two floors is pasted
                // as two groups, each given that floor's objects.
                GeomComposite geomGroup = (GeomComposite) ((GeomComposite) pasteObj).clone();
                geomGroupPaste(md, geomGroup, floorMap, floor, selectAccum);
            } else {
                floorPaste(md, floorMap, floor, pasteObj, selectAccum);
            }
        }
    }

    @Override
    public void pasteApply(MerlinData md, MerlinApp app, Map<IDomainObject, String> pasteObjMap,
            Map.Entry<IDomainObject, String> pasteEntry, PasteHints hints, Collection<IDomainObject> selectAccum,
            Collection<Composite<ICompElement>> selectedComposites, Collection<IMerlinObj> selectedLeaves,
            Collection<Warning> warnings) {
        IDomainObject<MerlinData> pasteObj = pasteEntry.getKey();
        // The pasted object is flattened to its IMerlinObj members; these objects themselves are
        // transformed and inserted.
        Collection<IMerlinObj> geomObjs = flattenToType(pasteObj, IMerlinObj.class);

        // collect materials used
        Set<Material> usedMats = new IdentityHashSet<>();
        // Materials are gathered before the write lock is taken; the identity set counts each
        // material instance once.
        ImportUtil.getUsedMaterials(geomObjs, usedMats);

        md.beginWrite();
        try {
            // All add operations below share one undo group labelled "Set Offset", so a single
            // undo reverts the whole paste.
            Undo.begin(Intl.intl("Set Offset"));

            // copy materials as necessary
            for (Material mat : usedMats) {
                // Materials already local to this model are not added again.
                if (!md.materials.isLocal(mat)) {
                    md.materials.add(mat);
                }
            }

            // transform objects and sort them by floor
            HashMap<Floor, List<IMerlinGeomSrc>> floorMap = transformPasteObjs(app, md, geomObjs, hints.geomTransform);

            // place objects on best matching floor
            floorMapPasteApply(md, floorMap, pasteObj, selectAccum);

            Undo.end(md);
        } finally {
            md.endWrite();
        }
    }
}

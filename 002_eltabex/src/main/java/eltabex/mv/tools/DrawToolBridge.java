/*
 * Connects the current drawing tool to the model. It listens to the active ADrawTool and turns
 * each preview geometry id into a displayed object kept in d_geomMap. On a committed finish, it
 * adds clones of those objects to the domain through tasks run by the domain task manager. A tool
 * change moves the listener from the old drawing tool to the new one and drops all previews. The
 * type of domain object to create comes from the ToolMeta in the tool manager's properties for the
 * current tool, which getMeta reads afresh on each use.
 */
package eltabex.mv.tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Composite;
import eltabex.domain.Grid;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.geom.GenericGeomSrc;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.output.PlanarSlice;
import eltabex.domain.output.VolumeSlice;
import eltabex.domain.tasks.AddAutoRenameTask;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.gui.actions.ActionsMesh;
import eltabex.mv.ModelView;
import eltabex.mv.displays.DisplayManager;
import eltabex.treeview.TVEntryPoints;
import eltabex.util.Util;

import melvotra.geometry.Plane3d;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.gui.tool.Tool;
import melvotra.gui.tool.ToolManager;
import melvotra.scene3d.geom.IPropsSrc;
import melvotra.util.CompositeTask;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.Task;

public class DrawToolBridge implements ADrawTool.Listener, ToolManager.ToolChangeListener {
    private final PyroMod d_domain;
    private final ModelView d_mv;
    private final DisplayManager d_dispMgr;
    private final ToolManager d_toolMgr;
    /**
     * Preview objects keyed by tool-assigned id; every value is also registered with d_dispMgr,
     * and the two are changed together.
     */
    private final Map<Integer, IPyroGeomSrc> d_geomMap;

    public DrawToolBridge(PyroMod domain, ModelView mv, DisplayManager dispMgr, ToolManager tools) {
        d_domain = domain;
        d_mv = mv;
        d_dispMgr = dispMgr;
        d_toolMgr = tools;
        d_geomMap = new HashMap<>();
        // A drawing tool that is already active at construction raises no tool change, so it is
        // attached here.
        Tool currTool = tools.getCurrentTool();
        if (currTool instanceof ADrawTool)
            ((ADrawTool) currTool).addListener(this);
        tools.addToolChangeListener(this);
    }

    /**
     * True when obj is one of the current preview objects; the check goes through
     * values().contains, which uses equals.
     */
    public boolean isInteractive(Object obj) {
        return d_geomMap.values().contains(obj);
    }

    @Override
    public void toolWillChanged(Tool oldTool, Tool newTool) {
        // Previews belong to the old tool, so they are taken off the display and forgotten before
        // its listener is removed.
        if (oldTool instanceof ADrawTool) {
            d_dispMgr.remove(d_geomMap.values());
            d_geomMap.clear();
            ((ADrawTool) oldTool).removeListener(this);
        }
        if (newTool instanceof ADrawTool)
            ((ADrawTool) newTool).addListener(this);
    }

    @Override
    public void updateProps() {
        Tool tool = d_toolMgr.getCurrentTool();
        if (!(tool instanceof ADrawTool))
            return;
        DrawProps props = ((ADrawTool) d_toolMgr.getCurrentTool()).getProps();
        ToolMeta meta = getMeta();
        if (meta == null || meta.objCreateType == null)
            return;
        // GenericGeomSrc previews carry their own display properties and are left alone. Other
        // previews may be replaced by a new object built from the changed props, keeping the same
        // id in the map.
        for (Map.Entry<Integer, IPyroGeomSrc> entry: d_geomMap.entrySet()) {
            IPyroGeomSrc oldObj = entry.getValue();
            if (oldObj instanceof GenericGeomSrc)
                continue;
            IPyroGeomSrc newObj = props.updateObject(oldObj, meta.objCreateType);
            if (newObj != oldObj) {
                entry.setValue(newObj);
                d_dispMgr.remove(oldObj);
                d_dispMgr.add(newObj);
            }
        }
    }

    @Override
    public void updateGeom(int id, IGeomNode geom, IPropsSrc displayProps) {
        IPyroGeomSrc geomSrc = d_geomMap.get(id);
        // A cached preview is kept only if its kind still matches the call: a GenericGeomSrc when
        // displayProps is given, a domain object when it is null. On a mismatch the preview is
        // removed and rebuilt below.
        if (geomSrc != null && ((!(geomSrc instanceof GenericGeomSrc) && displayProps != null)
            || (geomSrc instanceof GenericGeomSrc && displayProps == null))) {
            remove(id);
            geomSrc = null;
        }
        if (geomSrc == null) {
            geomSrc = newGeomSrc(geom, displayProps);
            // With no create type in the meta, no object can be built, so the id stays unmapped
            // and nothing is shown.
            if (geomSrc == null) return;
            d_geomMap.put(id, geomSrc);
            d_dispMgr.add(geomSrc);
        } else {
            updateGeomSrc(geomSrc, geom, displayProps);
            d_dispMgr.updateDisplays(geomSrc);
        }
    }

    private IPyroGeomSrc newGeomSrc(IGeomNode geom, IPropsSrc displayProps) {
        // Display properties mean a plain geometry preview with an empty name; otherwise the
        // object type comes from the tool's meta.
        if (displayProps != null) {
            GenericGeomSrc src = new GenericGeomSrc("", geom, displayProps);
            return src;
        }
        ToolMeta meta = getMeta();
        if (meta == null || meta.objCreateType == null)
            return null;
        DrawProps props = ((ADrawTool) d_toolMgr.getCurrentTool()).getProps();
        return props.newObject(meta.objCreateType, geom);
    }

    private void updateGeomSrc(IPyroGeomSrc geomSrc, IGeomNode geom, IPropsSrc displayProps) {
        if (geomSrc instanceof GenericGeomSrc && displayProps != null) {
            // Geometry is baked, when the node recommends it, before it is stored.
            geomSrc.setGeom(geom.bakeIfRecommended());
            ((GenericGeomSrc) geomSrc).setDisplayProps(displayProps);
        } else {
            ToolMeta meta = getMeta();
            if (meta == null || meta.objCreateType == null)
                return;
            DrawProps props = ((ADrawTool) d_toolMgr.getCurrentTool()).getProps();
            // The props may adjust the geometry for the object type; a null result leaves the
            // object's current geometry unchanged.
            geom = props.finalizeGeom(geomSrc, meta.objCreateType, geom);
            if (geom != null)
                geomSrc.setGeom(geom.bakeIfRecommended());
        }
    }

    @Override
    public void remove(int id) {
        IPyroGeomSrc geomSrc = d_geomMap.remove(id);
        if (geomSrc != null)
            d_dispMgr.remove(geomSrc);
    }

    @Override
    @SneakyThrows
    public void finish(boolean commit) {
        // Nothing is added when there are no previews or the tool ended without a commit.
        if (d_geomMap.isEmpty() || !commit)
            return;
        // Mesh splitting changes existing grids instead of adding the drawn planes as objects.
        if (getMeta().objCreateType == DrawProps.ObjType.MESH_SPLIT) {
            finishMeshSplit();
            return;
        }
        List<IPyroGeomSrc> finalGeoms = new ArrayList<>(d_geomMap.size());
        Map<Composite,List<IPyroGeomSrc>> rootMap = new LinkedIdentityHashMap<>();
        for (IPyroGeomSrc geom : d_geomMap.values()) {
            // Clones are added, so the committed objects are separate from the preview objects
            // still on display.
            geom = (IPyroGeomSrc) geom.clone();
            // A slice that is not unique in its list cancels the whole commit: no task is run and
            // no object is added.
            if (geom instanceof PlanarSlice && !d_domain.getSlcfList().isUnique((PlanarSlice) geom))
                return;
            if (geom instanceof VolumeSlice && !d_domain.getSlcf3dList().isUnique((VolumeSlice) geom))
                return;
            finalGeoms.add(geom);
            Object root = TVEntryPoints.ep(geom).getCategoryRoot(d_domain, geom);
            // Objects whose category root is the model composite go into the group that the model
            // view supplies for new obstructions.
            if (root instanceof ModelComposite)
                root = d_mv.getNewObstructionGroup();
            // Only roots that are composites get an add task; the clones are grouped per parent,
            // so each parent receives one object.
            if (root instanceof Composite) {
                List<IPyroGeomSrc> list = rootMap.get((Composite) root);
                if (list == null) {
                    list = new ArrayList<>();
                    rootMap.put((Composite) root, list);
                }
                list.add(geom);
            }
        }
        List<Task> tasks = new ArrayList<>();
        for (Map.Entry<Composite,List<IPyroGeomSrc>> entry : rootMap.entrySet()) {
            List<IPyroGeomSrc> geoms = entry.getValue();
            IPyroObject obj = null;
            // A single clone is added as it is; several are wrapped in a new group under the
            // parent, named after the first clone.
            if (geoms.size() == 1) {
                obj = geoms.get(0);
            } else if (geoms.size() > 1) {
                Composite group = entry.getKey().newGroup(Util.getName(geoms.get(0)));
                group.addAll(geoms);
                obj = group;
            }
            assert obj != null;
            // The view filter is switched on for every class found in the added object's flattened
            // hierarchy, so the new objects are visible.
            Hierarchy.flattenComposites(Collections.singleton(obj))
                .stream().map(o -> o.getClass()).distinct()
                .forEach(c -> showAllEntitiesOfObjectType(c));
            Composite parent = entry.getKey();
            if (Util.isKeyedByName(d_domain, obj))
                tasks.add(new AddAutoRenameTask(parent, obj));
            else
                tasks.add(new AddTask(entry.getKey(), obj));
        }
        Task t = null;
        // A single task is run directly; zero or several tasks are bundled into one CompositeTask.
        if (tasks.size() == 1) {
            t = tasks.get(0);
        } else {
            CompositeTask<PyroMod> ct = new CompositeTask<>(d_domain);
            for (Task subTask : tasks)
                ct.addTask(subTask);
            t = ct;
        }
        // The add work runs inside a select task over all clones, executed by the domain task
        // manager under the label Add Object.
        SelectTask selTask = new SelectTask(d_domain, finalGeoms);
        selTask.addTask(t);
        d_domain.getTaskManager().exec(selTask, Intl.intl("Add Object"), 1);
    }

    @SuppressWarnings("rawtypes")
    private void showAllEntitiesOfObjectType(Class<?> objClass) {
        d_mv.setViewFilterState((Class) objClass, true);
    }

    /**
     * Returns null when the current tool's properties hold no ToolMeta.
     */
    private ToolMeta getMeta() {
        Tool tool = d_toolMgr.getCurrentTool();
        Object meta = d_toolMgr.getProps(tool).meta;
        return meta instanceof ToolMeta ? (ToolMeta) meta : null;
    }

    /**
     * Splits the grids currently selected in the application's mediator along the planes drawn by
     * the current tool, which the cast requires to be a DrawPlaneGeomTool. A null task means
     * nothing is run.
     */
    @SuppressWarnings("unchecked")
    private void finishMeshSplit() {
        PyroMod pyMod = EltaBex.getApp().getMediator();
        DrawPlaneGeomTool tool = (DrawPlaneGeomTool) d_toolMgr.getCurrentTool();
        List<Plane3d> planes = tool.getPlanes();
        List<Grid> grids = new ArrayList<>(pyMod.getSelectionModel().flatten(Grid.class));
        Task task = ActionsMesh.SplitMeshAction.taskSplit(grids, planes, pyMod.getDependencies(grids));
        if (task != null)
            pyMod.getTaskManager().exec(task, Intl.intl("Split Meshes"), 1);
    }

}

/*
 * Keeps one ModelGridSnapper per mesh in an identity map and forwards point and cell picks to
 * those whose mesh is enabled at pick time. addAll fills the map from the model, and processEvents
 * adds and drops entries as meshes come and go. setActiveFloor pushes the floor's elevation into
 * every existing snapper, and applyFloor gives each newly added snapper the same height.
 */
package eltabex.mv.snappers;

import java.util.IdentityHashMap;
import java.util.Map;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.PyroMod;
import eltabex.domain.Floor;
import eltabex.domain.Grid;
import eltabex.geom.Geometry;
import eltabex.mv.displays.GridDisplayManager;
import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.picking.IBoxCollector;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.util.EventChannel;
import melvotra.util.Events;

/**
 * Snaps to the cell lines of all the model's meshes: one {@link ModelGridSnapper}
 * per enabled mesh, kept in step with the mesh events. With a floor active, the
 * horizontal snapping plane is the floor's elevation.
 */
public class CompositeModelGridSnapper implements IGridSnapper {
    private final GridDisplayManager d_gridDisplays;
    /**
     * Keyed by object identity, so a mesh counts as present only if that very object was added;
     * add skips one already present, so a mesh reached through both addAll and an add event gets a
     * single snapper.
     */
    private final Map<Grid, ModelGridSnapper> d_snappers = new IdentityHashMap<>();
    private boolean d_visible = true;
    /**
     * Null means no active floor; the snappers then get NaN and snap on their own mesh's bottom.
     */
    private Floor d_activeFloor;

    public CompositeModelGridSnapper(GridDisplayManager gridDisplays) {
        d_gridDisplays = gridDisplays;
    }

    public void setVisible(boolean visible) {
        d_visible = visible;
        // Refreshes every grid display after the flag changes; the flag gates pickPoints only, and
        // pickCells ignores it.
        d_gridDisplays.updateAll();
    }

    public boolean isVisible() { return d_visible; }

    public void setActiveFloor(Floor floor) {
        d_activeFloor = floor;
        for (ModelGridSnapper s : d_snappers.values())
            applyFloor(s);
    }

    private void applyFloor(ModelGridSnapper s) {
        // The elevation is read in the model length unit; with no floor, NaN makes each snapper
        // fall back to its mesh's low Z.
        s.setWorkingZ(d_activeFloor == null ? Double.NaN : d_activeFloor.getElevation().getValue(Geometry.LU));
    }

    private void add(Grid g) {
        if (d_snappers.containsKey(g))
            return;
        ModelGridSnapper s = new ModelGridSnapper(g);
        // The current floor is applied before storing, so a mesh added after setActiveFloor still
        // snaps at the floor height.
        applyFloor(s);
        d_snappers.put(g, s);
    }

    public void addAll(PyroMod domain) {
        for (Grid g : domain.getGridManager().flatten())
            add(g);
    }

    public void removeAll() {
        // Drops the snappers but keeps the active floor, so a later addAll gives the new snappers
        // that floor again.
        d_snappers.clear();
    }

    /** Follows meshes being added and removed. */
    public void processEvents(Events events) {
        // Added meshes go through add, so duplicates are ignored; removal uses the same identity
        // key.
        for (EventChannel<? extends Grid> channel : events.getAffectedChannels(Grid.class)) {
            for (Grid g : channel.getAddedObjs())
                add(g);
            for (Grid g : channel.getRemovedObjs())
                d_snappers.remove(g);
        }
    }

    @Override
    public AABox getBounds() {
        // Union of the bounds of all tracked meshes, enabled or not; with no meshes the box stays
        // empty.
        AABox box = new AABox();
        for (Grid g : d_snappers.keySet())
            box.add(g.getBounds());
        return box;
    }

    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps props) { return DisplayGeom.EMPTY; }

    @Override
    public void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull box) { }

    @Override
    public void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayStart, Point3d rayEnd,
            Vector3d rayDir, ITest<AABox> test) {
        // A hidden grid gives no snap points, but pickCells below still runs whatever the
        // visibility.
        if (!d_visible)
            return;
        for (Map.Entry<Grid, ModelGridSnapper> e : d_snappers.entrySet())
            if (e.getKey().isEnabled())
                e.getValue().pickPoints(isects, filter, rayStart, rayEnd, rayDir, test);
    }

    @Override
    public void pickCells(IIsectCollector isects, Point3d rayStart, Vector3d rayDir, ITest<AABox> test) {
        for (Map.Entry<Grid, ModelGridSnapper> e : d_snappers.entrySet())
            if (e.getKey().isEnabled())
                e.getValue().pickCells(isects, rayStart, rayDir, test);
    }
}

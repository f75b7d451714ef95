/*
 * Manages one triangle-mesh display that is not tied to individual objects. It owns a single
 * NavMeshTriDisplay, adds it to the scene at construction, and rebuilds it from the whole model
 * when needed. A dirty flag records that the mesh may be out of date. Event handling sets it on
 * mesh changes and on topology or non-selection changes to egress components. update rebuilds only
 * while the display is visible. The per-object display methods do nothing, and the filter rejects
 * every object.
 */
package merlin.mv.displays;

import java.util.Collection;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;

import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressComp;

import melvotra.scene3d.nativebuffered.IRenderable;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.Filters;
import melvotra.util.Sets;

// Just shows the triangulation that is used by Inferno for creating a NavMesh
public class NavMeshTriDispMgr implements IMerlinDispMgr<Object> {
    private final MerlinData d_data;
    private final NavMeshTriDisplay d_display;

    private boolean d_visible;
    /**
     * Starts true, and only a rebuild while visible clears it. A hidden update empties the
     * geometry but leaves the flag set, so showing the display again forces a rebuild.
     */
    private boolean d_dirty;
    
    public NavMeshTriDispMgr(MerlinData data, ModelScene scene) {
        d_visible = false;
        d_dirty = true;

        d_data = data;
        
        d_display = new NavMeshTriDisplay();
        d_display.setVisible(d_visible);
        
        // The display is added to the scene once; after that, only its visibility is switched.
        scene.addRenderableObjects(new IRenderable[]{d_display});
    }
    
    public void setVisible(boolean visible) {
        // Setting the same value again returns at once and triggers no rebuild.
        if (visible == d_visible) { return; }
        
        d_visible = visible;

        // update runs before the display is shown, so a newly shown display already holds current
        // triangles.
        update();
        
        d_display.setVisible(d_visible);

    }

    public void setSelected(boolean selected) {
    }
    
    @Override
    public void update(Events events) {
        boolean changeModel = false;

        // Mesh changed
        for (EventChannel<? extends MerlinData> channel : events.getAffectedChannels(MerlinData.class)) {
            if (channel.containsChange(MerlinData.MESH_CHANGED)) {
                changeModel = true;
                break;
            }
        }
        
        // Topology changes
        for (EventChannel<? extends IEgressComp> channel : events.getAffectedChannels(IEgressComp.class)) {
            // Any added or removed component counts as a mesh change.
            if (!channel.getAddedObjs().isEmpty() || !channel.getRemovedObjs().isEmpty()) {
                changeModel = true;
            } else {
                // Selection-only changes don't affect the mesh
                Set<Object> irrChanges = Sets.fromArrayIHS(MerlinData.SELECTION_CHANGED);
                if (!channel.areChangesExclusiveTo(irrChanges)) {
                    changeModel = true;
                }
            }
        }
        
        if (changeModel) {
            d_dirty = true;
        }
        
        // update is called even when nothing changed, but it does no work unless the flag is
        // dirty.
        update();
    }
    
    @Override
    public void updateAll() {
        // Forces a full rebuild on the next update, whatever events arrived.
        d_dirty = true;
        update();
    }
    
    public void update() {
        // If it's not dirty, everything is up-to-date!
        if (d_dirty) { 

            if (d_visible) {
                regenerateDisplay();
            } else {
                // While hidden, the geometry is dropped and the dirty flag stays set.
                d_display.resetData();
            }
        }
    }
    
    private void regenerateDisplay() {
        d_display.regenerateDisplay(d_data);
        
        d_dirty = false;
    }
    
    public Object getSelectionObj() {
        return null;
    }

    @Override
    public Predicate<Object> getFilter() {
        // Rejecting every object keeps this manager out of per-object display handling.
        return Filters.rejectAll();
    }
    
    @Override
    public Class<Object> getType() {
        return Object.class;
    }
    
    /*****  Unsupported Methods  *****/
    
    @Override
    public void removeAll() {
        // Unsupported
    }

    @Override
    public void addDisplays(Collection<? extends Object> objs) {
        // Unsupported
    }

    @Override
    public void updateDisplays(Collection<? extends Object> objs) {
        // Unsupported
    }

    @Override
    public void removeDisplays(Collection<? extends Object> objs) {
        // Unsupported
    }

    @Override
    public void removeFromScene(Collection<? extends Object> objs) {
        // Unsupported
    }

    @Override
    public void addToScene(Collection<? extends Object> objs) {
        // Unsupported
    }

    @Override
    public void setTransform(Matrix4d xform) {
        // Unsupported
    }
}

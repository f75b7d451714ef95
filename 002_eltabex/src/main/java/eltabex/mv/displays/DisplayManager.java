/*
 * Coordinates seven sub-managers (grid, floor, geometry, patch, clip, exclude-clip and label) as
 * one display manager, and forwards lifecycle, event, clipping and transform calls to them in a
 * fixed order. Geometry sources are split by type. Vent and FlowMeasurer go to the patch scene,
 * SectionBox to the clip scene, CameraState to the exclude-clip scene, and everything else to the
 * main scene. Bulk calls give each sub-manager only the objects its own filter accepts. Removal
 * walks the managers in reverse of the add order. The per-object addDisplays and removeDisplays
 * route each object to just the first accepting manager.
 */
package eltabex.mv.displays;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;

import eltabex.PyroMod;
import eltabex.domain.GridMergeUtil;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.hvac.HvacDevice;
import eltabex.domain.devices.measurers.FlowMeasurer;
import eltabex.domain.devices.sprayers.DryPipe;
import eltabex.domain.geom.Vent;
import eltabex.domain.hvac.HvacDuct;
import eltabex.domain.hvac.HvacNode;
import eltabex.domain.view.CameraState;
import eltabex.domain.view.SectionBox;
import eltabex.mv.ModelView;

import melvotra.geometry.RTreef;
import melvotra.scene3d.nativebuffered.IDisplayable;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.scene3d.picking.IPickable;
import melvotra.util.Events;
import melvotra.util.Filters;
import melvotra.util.TypeFilter;
import melvotra.util.theUtil;

public class DisplayManager implements IPyroDisplayMgr<Object>
{
    private final PyroMod d_domain;
    private final ModelView d_mv;
    /**
     * d_backgroundScene and d_gridScene are read only by updateMode. d_scene is also the sole
     * scene exposed by getScenes.
     */
    private final ModelScene d_scene, d_capsScene, d_patchScene, d_backgroundScene, d_gridScene;
    
    /**Filters which objects should be displayed and which hidden. */
    public final DisplayFilter d_dispFilter;
    
    public final GridDisplayManager d_gridDispMan;
    public final FloorDisplayManager d_floorDispMan;
    public final GeomDisplayMgr d_geomDispMan;
    public final LabelMgr d_labelMan;
    public final GeomDisplayMgr d_patchDispMan, d_clipDispMan, d_exClipDispMan;
    
    /**
     * Filled once in the constructor in the order grid, floor, geometry, patch, clip,
     * exclude-clip, label. Every forward loop and every first-match lookup depends on this order.
     */
    private IPyroDisplayMgr<?>[] d_allManagers;
    
    public DisplayManager(PyroMod domain, ModelView mv, ModelScene mainScene, 
            ModelScene capsScene, ModelScene patchScene, ModelScene backgroundScene,
            ModelScene gridScene, ModelScene clipScene, ModelScene excludeClipScene)
    {
        this.d_domain = domain;
        this.d_mv = mv;
        this.d_scene = mainScene;
        this.d_capsScene = capsScene;
        this.d_patchScene = patchScene;
        this.d_backgroundScene = backgroundScene;
        this.d_gridScene = gridScene;
        
        // Make the display filter
        this.d_dispFilter = new DisplayFilter();
        
        // Make the grid and floor background image managers
        this.d_gridDispMan = new GridDisplayManager(domain, mainScene,  mv,  this.d_dispFilter);
        this.d_floorDispMan = new FloorDisplayManager(domain, patchScene, mv, this.d_dispFilter);
        
        // Make the geometry display manager. This takes care of most things.
        Predicate<IPyroGeomSrc> patchFilter = new TypeFilter<>(Vent.class, FlowMeasurer.class);
        Predicate<IPyroGeomSrc> noclipFilter = new TypeFilter<>(SectionBox.class);
        Predicate<IPyroGeomSrc> exNoclipFilter = new TypeFilter<>(CameraState.class);
        // The main geometry filter is the complement of the other three. A source accepted by the
        // patch, clip or exclude-clip filter is therefore never also drawn by the main geometry
        // manager.
        Predicate<IPyroGeomSrc> geomFilter = patchFilter.or(noclipFilter).or(exNoclipFilter).negate();
        
        // NORMAL maps to the main scene. CLIP_CAPS maps to capsScene, which may be null and then
        // yields empty. Any other target gets no scene, so those displays are not placed anywhere.
        GeomDisplayMgr.TargetSceneMap geomSceneMap = t -> {
            switch(t)
            {
            case NORMAL:
                return Optional.of(mainScene);
            case CLIP_CAPS:
                return Optional.ofNullable(capsScene);
            default:
                return Optional.empty();
            }};
        
        this.d_geomDispMan = new GeomDisplayMgr(domain, mv, geomSceneMap, 
                mv.getDrawProps(), this.d_dispFilter, geomFilter);
        
        this.d_patchDispMan = new GeomDisplayMgr(domain, mv, GeomDisplayMgr.newSceneMap(patchScene), 
                mv.getDrawProps(), this.d_dispFilter, patchFilter);
        
        this.d_clipDispMan = new GeomDisplayMgr(domain, mv, GeomDisplayMgr.newSceneMap(clipScene), 
                mv.getDrawProps(), this.d_dispFilter, noclipFilter);
        
        this.d_exClipDispMan = new GeomDisplayMgr(domain, mv, GeomDisplayMgr.newSceneMap(excludeClipScene), 
                mv.getDrawProps(), this.d_dispFilter, exNoclipFilter);
        
        // Make the label display manager. It is given the displays drawn by geomDispMan and patchDispMan.
        ObjFilter<IPyroGeomSrc> labelFilter = new ObjFilter<>(IPyroGeomSrc.class, 
                new TypeFilter(IDevice.class, HvacNode.class, HvacDuct.class), HvacDevice.class, DryPipe.class);
        
        this.d_labelMan = new LabelMgr(domain, mv, mainScene, this.d_dispFilter, labelFilter, d_geomDispMan, d_patchDispMan);
        
        List<IPyroDisplayMgr> mgrs = new ArrayList<>();
        mgrs.addAll(Arrays.asList(
                this.d_gridDispMan,
                this.d_floorDispMan,
                this.d_geomDispMan,
                this.d_patchDispMan,
                this.d_clipDispMan,
                this.d_exClipDispMan,
                this.d_labelMan));
        
        // Converting to an array fixes the manager order for the lifetime of this object.
        d_allManagers = theUtil.toArray(mgrs, IPyroDisplayMgr.class);
    }
    
    @Override
    public Optional<RTreef<Object>> getSearchTree()
    {
        // No spatial index is kept at this level, so this always returns empty.
        return Optional.empty();
    }
    
    public GridMergeUtil.MergeResult getMergedGrids()
    {
        return d_geomDispMan.getGridBoundaries();
    }
    
    /**
     * In 2D view mode, floor images move to the background scene and grids to the dedicated grid
     * scene. Any other mode puts floor images back in the patch scene and grids in the main scene.
     */
    public void updateMode(ModelView.IViewMode mode)
    {
        if(mode instanceof ModelView.ViewMode2D)
        {
            this.d_floorDispMan.setScene(FloorDisplayManager.newSceneMap(d_backgroundScene));
            this.d_gridDispMan.setScene(GridDisplayManager.newSceneMap(d_gridScene));
        }
        else
        {
            this.d_floorDispMan.setScene(FloorDisplayManager.newSceneMap(d_patchScene));
            this.d_gridDispMan.setScene(GridDisplayManager.newSceneMap(d_scene));
        }
    }
    
    @Override
    public ObjFilter<Object> getObjFilter()
    {
        // Accepts every object, so a parent that filters by this manager hands it everything and
        // the sorting happens in the sub-managers' filters.
        return new ObjFilter<>(Object.class, Filters.acceptAll());
    }
    
    @Override
    public void removeAll()
    {
        // Materials are removed from the native draw properties before the sub-managers drop their
        // displays.
        d_mv.getNativeDrawProps().removeAllMats(d_domain);
        
        for(IPyroDisplayMgr mgr : this.getDispManagers())
        {
            mgr.removeAll();
        }
    }
    
    @Override
    public void addAll()
    {
        // Materials are registered before any sub-manager adds displays, so they exist by the time
        // those displays are built.
        d_mv.getNativeDrawProps().addAllMats(d_domain);
        
        for(IPyroDisplayMgr mgr : this.getDispManagers())
        {
            mgr.addAll();
        }
    }
    
    @Override
    public void processEvents(Events events, EventResult result)
    {
        // Draw properties are updated from the events first, so every sub-manager handles the same
        // events against the already updated properties.
        d_mv.getNativeDrawProps().update(events);
        
        for(IPyroDisplayMgr mgr : this.getDispManagers())
        {
            mgr.processEvents(events, result);
        }
    }
    
    @Override
    public void updateClipping(ClippingManager clipMgr)
    {
        for(IPyroDisplayMgr mgr : this.getDispManagers())
        {
            mgr.updateClipping(clipMgr);
        }
    }
    
    
    public IPyroDisplayMgr[] getDispManagers()
    {
        return this.d_allManagers;
    }
    
    public void add(Object... objs)
    {
        this.add(Arrays.asList(objs));
    }
    
    /**
     * Each manager gets the subset its own filter accepts. An object matching several filters is
     * therefore added to each of those managers, not only the first.
     */
    public void add(Collection<?> objs)
    {
        for(IPyroDisplayMgr mgr : this.d_allManagers)
        {
            mgr.addDisplays(theUtil.filter(objs, mgr.getObjFilter().toArbitraryPredicate()));
        }
    }
    
    public void remove(Object... objs)
    {
        this.remove(Arrays.asList(objs));
    }
    
    public void remove(Collection<?> objs)
    {
        // Iterates from the last manager to the first, so the label manager, built on the geometry
        // and patch managers, drops its displays before them.
        for(int m = this.d_allManagers.length - 1; m >= 0; --m)
        {
            IPyroDisplayMgr mgr = this.d_allManagers[m];
            
            mgr.removeDisplays(theUtil.filter(objs, mgr.getObjFilter().toArbitraryPredicate()));
        }
    }
    
    @Override
    public void removeFromScene(Collection<?> objs)
    {
        // Same reverse order as remove, here only detaching displays from scenes.
        for(int m = this.d_allManagers.length - 1; m >= 0; --m)
        {
            IPyroDisplayMgr mgr = this.d_allManagers[m];
            
            mgr.removeFromScene(theUtil.filter(objs, mgr.getObjFilter().toArbitraryPredicate()));
        }
    }
    
    @Override
    public void addToScene(Collection<?> objs)
    {
        for(IPyroDisplayMgr mgr : this.d_allManagers)
        {
            mgr.addToScene(theUtil.filter(objs, mgr.getObjFilter().toArbitraryPredicate()));
        }
    }
    
    public Collection<IDisplayable> getDisplayObjs(Object... objs)
    {
        return this.getDisplayObjs(Arrays.asList(objs));
    }
    
    /**
     * The outer loop over render targets groups the result by target. With objects A and B, all
     * NORMAL displays of A then B come first, followed by the next target's. Each object uses only
     * the display from the first manager that has one, and objects without a display are skipped.
     */
    public Collection<IDisplayable> getDisplayObjs(Collection<?> objs)
    {
        Collection<IDisplayable> displays = new ArrayList<>(objs.size());
        
        for(RenderTarget target : RenderTarget.values())
        {
            for(Object o : objs)
            {
                final IPyroDisplay disp = this.getDisplay(o);
                
                if(disp != null)
                {
                    disp.getDisplayObjs(target, displays);
                }
            }
        }
        
        return displays;
    }
    
    @Override
    public IPyroDisplay getDisplay(Object obj)
    {
        // Returns the display from the earliest manager in array order that has one, or null when
        // no manager has one.
        for(IPyroDisplayMgr mgr : this.d_allManagers)
        {
            IPyroDisplay disp = mgr.getDisplay(obj);
            
            if(disp != null)
            {
                return disp;
            }
        }
        
        return null;
    }
    
    @Override
    public IPickable getPicker(Object obj)
    {
        // Only managers claiming the object are asked, and the first non-null picker wins. If none
        // supplies one, the object itself is used when it implements IPickable; otherwise the
        // result is null.
        for(IPyroDisplayMgr mgr : this.d_allManagers)
        {
            if(mgr.isManagerOf(obj))
            {
                IPickable picker = mgr.getPicker(obj);
                
                if(picker != null)
                {
                    return picker;
                }
            }
        }
        
        return obj instanceof IPickable ? (IPickable) obj : null;
    }
    
    @Override
    public boolean isManagerOf(Object obj)
    {
        for(IPyroDisplayMgr mgr : this.d_allManagers)
        {
            if(mgr.isManagerOf(obj))
            {
                return true;
            }
        }
        
        return false;
    }
    
    public void updateDisplays(Object... objs)
    {
        this.updateDisplays(Arrays.asList(objs));
    }
    
    @Override
    public void updateDisplays(Collection<?> objs)
    {
        for(IPyroDisplayMgr mgr : this.d_allManagers)
        {
            mgr.updateDisplays(theUtil.filter(objs, mgr.getObjFilter().toArbitraryPredicate()));
        }
    }
    
    @Override
    public Function<RenderTarget, Optional<ModelScene>> getScenes()
    {
        // Only NORMAL resolves, to the main scene. The caps, patch, clip and other scenes are not
        // exposed through this function.
        return t -> {
            switch(t)
            {
            case NORMAL:
                return Optional.of(d_scene);
            default:
                return Optional.empty();
            }};
    }
    
    /**
     * Chooses by filter acceptance in array order, not by isManagerOf, and returns null if no
     * filter accepts the object.
     */
    private IPyroDisplayMgr getFirstMgr(final Object o)
    {
        for(IPyroDisplayMgr mgr : this.d_allManagers)
        {
            if(mgr.getObjFilter().toArbitraryPredicate().test(o))
            {
                return mgr;
            }
        }
        
        return null;
    }
    
    @Override
    public void addDisplays(Collection<? extends Object> objs)
    {
        // Unlike add, each object reaches only the first accepting manager, through one
        // single-element call per object. Objects no filter accepts are silently skipped.
        for(Object o : objs)
        {
            IPyroDisplayMgr mgr = this.getFirstMgr(o);
            
            if(mgr != null)
            {
                mgr.addDisplays(Arrays.asList(o));
            }
        }
    }

    @Override
    public void removeDisplays(Collection<? extends Object> objs)
    {
        // Uses the same first-match routing as addDisplays, in forward order, rather than the
        // reverse fan-out of remove.
        for(Object o : objs)
        {
            IPyroDisplayMgr mgr = this.getFirstMgr(o);
            
            if(mgr != null)
            {
                mgr.removeDisplays(Arrays.asList(o));
            }
        }
    }

    @Override
    public void updateAll()
    {
        for(IPyroDisplayMgr mgr : this.getDispManagers())
        {
            mgr.updateAll();
        }
    }
    
    @Override
    public void setTransform(Matrix4d xform)
    {
        // The same matrix instance is handed to every sub-manager.
        for(IPyroDisplayMgr mgr : this.getDispManagers())
        {
            mgr.setTransform(xform);
        }
    }
}

/*
 * Builds and maintains the displays for geometry sources drawn from obstructions, zones, devices,
 * measurement stats, planar and volume slices and views, giving each a CapDisplay. A CapDisplay
 * draws the object's normal geometry and, when the scene map has a CLIP_CAPS target, also the cap
 * geometry generated where the clip region cuts it. Event processing picks which displays to
 * rebuild: appearance and general changes, and, on any grid addition, removal or change, every
 * planar slice, volume slice and vent, while the cached merged grid boundaries are dropped.
 * Geometry caching in each CapDisplay follows whether the search tree is enabled.
 */
package eltabex.mv.displays;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.GeomUtil;
import eltabex.domain.Grid;
import eltabex.domain.GridMergeUtil;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.PyroDisplayGeom;
import eltabex.domain.geom.Vent;
import eltabex.domain.output.PlanarSlice;
import eltabex.domain.output.VolumeSlice;
import eltabex.geom.TexCoordGenerator;
import eltabex.io.fds.EnabledFilter;
import eltabex.mv.ModelView;
import eltabex.mv.PyroDrawProps;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.scene3d.geom.IPropsSrc;
import melvotra.scene3d.nativebuffered.GeomDisplay;
import melvotra.scene3d.nativebuffered.IDisplayable;
import melvotra.scene3d.nativebuffered.INativeDisplayProps;
import melvotra.scene3d.picking.IBoxCollector;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.IPickable;
import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.IEventRecord;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.theTimer;

public class GeomDisplayMgr extends APyroDisplayMgr<IPyroGeomSrc, GeomDisplayMgr.CapDisplay>
{
    private final PyroDrawProps d_drawProps;
    /**
     * Lazily built merge of the enabled grids; null means it must be rebuilt, and it is reset by
     * removeAll and by processEvents when grids are added, removed or changed.
     */
    private GridMergeUtil.MergeResult d_gridBoundaries;
    private final Predicate<IPyroGeomSrc> d_filter;
    /**
     * Fixed at construction and true only when the scene map yields a CLIP_CAPS target. It decides
     * whether each CapDisplay gets a capped GeomDisplay and whether updateClipping does any work.
     */
    private final boolean d_capsEnabled;

    public GeomDisplayMgr(PyroMod mod,
                          ModelView mv,
                          TargetSceneMap scenes,
                          PyroDrawProps drawProps,
                          DisplayFilter df,
                          Predicate<IPyroGeomSrc> filter)
    {
        // The ObjFilter built here is later reused through getObjFilter() by addAll and
        // getUpdateObjs, so objects added and objects refreshed pass the same test.
        super(mod,
              mv,
              scenes,
              df,
              new ObjFilter(IPyroGeomSrc.class,
                            filter,
                            Grid.class));

        d_drawProps = drawProps;
        d_filter = filter;

        d_capsEnabled = scenes.apply(RenderTarget.CLIP_CAPS).isPresent();
    }

    protected Composite<? extends IPyroObject>[] getManagers(PyroMod domain)
    {
        Composite<? extends IPyroObject>[] managers;
        // addAll walks these composites in this order and flattens each one to its IPyroGeomSrc
        // members.
        managers = new Composite[] {
            domain.getObstructions(),
            domain.getZoneMgr(),
            domain.getDevices(),
            domain.getMsrStatMgr(),
            domain.getSlcfList(),
            domain.getSlcf3dList(),
            domain.getViews()
        };

        return managers;
    }

    @Override
    public void setSearchTreeEnabled(boolean enabled,
                                     boolean updateAllObjsOnEnable)
    {
        // getSearchTree() still reports the old state here because super is called afterwards, so
        // caches change only on a real toggle; disabling also discards any geometry already
        // cached.
        if (enabled != getSearchTree().isPresent())
        {
            for (CapDisplay disp : getDisplayMap().values())
            {
                disp.setCacheEnabled(enabled);
            }
        }

        super.setSearchTreeEnabled(enabled,
                                   updateAllObjsOnEnable);
    }

    @Override
    public void addAll()
    {
        for (Composite<? extends IPyroObject> manager : getManagers(getMediator()))
        {
            this.addDisplays(manager.flatten(IPyroGeomSrc.class,
                                             getObjFilter().toTypedPredicate()));
        }
    }

    @Override
    protected CapDisplay createDisplay(IPyroGeomSrc obj,
                                       boolean visible,
                                       boolean selected)
    {
        PyroDrawProps dispProps = getDrawProps();
        // Caching is on for a new display only if the search tree exists at creation time; later
        // toggles reach it through setSearchTreeEnabled.
        CapDisplay disp = new CapDisplay(dispProps,
                                         obj,
                                         d_capsEnabled,
                                         getSearchTree().isPresent());

        // Both setters go through CapDisplay.apply, so the uncapped and the capped GeomDisplay
        // always share selection and visibility.
        disp.setSelected(selected);
        disp.setVisible(visible);

        return disp;
    }

    @Override
    public void updateDisplay(IPyroGeomSrc obj,
                              CapDisplay display)
    {
        updateSelection(obj,
                        display);

        updateVisibility(obj,
                         display);

        // setSource calls update(), which regenerates the cached geometry and refreshes both
        // GeomDisplays; selection and visibility are set before that.
        display.setSource(obj);
        updateSearch(obj,
                     display);
    }

    @Override
    protected boolean isVisible(IPyroGeomSrc obj)
    {
        // An object is shown only when it is enabled, its own visible flag is set and the display
        // filter does not exclude it.
        return (obj.isEnabled() &&
                obj.isVisible() &&
                !isFiltered(obj));
    }

    @Override
    public void removeAll()
    {
        super.removeAll();

        d_gridBoundaries = null;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Set<? extends IPyroGeomSrc> getUpdateObjs(Events events,
                                                        IEventRecord<IPyroGeomSrc> evts)
    {
        Set<IPyroGeomSrc> updateObjs;
        // The base set holds objects with general-channel or appearance events.
        updateObjs = evts.getChangedObjs(EventChannel.EVT_GENERAL,
                                         PyroMod.EVT_APPEARANCE);

        // grid changes require slices and vents to be updated as well
        Set<IPyroGeomSrc> additionalUpdateObjs = new IdentityHashSet<>();
        IEventRecord<Grid> gridEvts = events.getEvents(Grid.class);

        // Selection, visibility and parent-change events on grids are ignored, so selecting a grid
        // does not force the slices and vents to rebuild.
        Set<Grid> changedGrids = getChangedDependedOn(events,
                                                      Grid.class);

        if (gridEvts.hasAddedObjs() || gridEvts.hasRemovedObjs() || !changedGrids.isEmpty())
        {
            // Slices and vents are added because their geometry depends on the grids.
            additionalUpdateObjs.addAll(getMediator().getSlcfList()
                                                     .flatten(PlanarSlice.class,
                                                              getObjFilter().toTypedPredicate()));

            additionalUpdateObjs.addAll(getMediator().getSlcf3dList()
                                                     .flatten(VolumeSlice.class,
                                                              getObjFilter().toTypedPredicate()));

            additionalUpdateObjs.addAll(getMediator().getObstructions()
                                                     .flatten(Vent.class,
                                                              getObjFilter().toTypedPredicate()));
        }

        if (!additionalUpdateObjs.isEmpty())
        {
            // The event record's set is copied instead of modified; when nothing extra is needed,
            // that set is returned as is.
            updateObjs = new IdentityHashSet<>(updateObjs);
            updateObjs.addAll(additionalUpdateObjs);
        }

        return updateObjs;
    }

    private static <T extends IPyroObject> Set<T> getChangedDependedOn(Events events,
                                                                       Class<T> depOnType,
                                                                       Object... includeEvts)
    {
        IEventRecord<T> objEvents = events.getEvents(depOnType);

        Set<T> changedObjs;
        // With no explicit event types the same exclusion as in processEvents applies (selection,
        // visibility, parent change); with types given, only those event types count.
        changedObjs = (includeEvts.length > 0) ? objEvents.getChangedObjs(includeEvts)
                                               : objEvents.getChangedNotOfType(PyroMod.EVT_SEL,
                                                                               PyroMod.EVT_VISIBILITY_CHANGED,
                                                                               PyroMod.EVT_PARENT_CHANGED);

        return changedObjs;
    }

    @Override
    public void processEvents(Events events,
                              EventResult result)
    {
        // invalidate cached grid boundary information when grids change

        IEventRecord<Grid> gridEvts = events.getEvents(Grid.class);

        // This runs before super.processEvents, so any getGridBoundaries call made while displays
        // update rebuilds the merge from the current grids.
        Set<Grid> changedGrids = gridEvts.getChangedNotOfType(PyroMod.EVT_SEL,
                                                              PyroMod.EVT_VISIBILITY_CHANGED,
                                                              PyroMod.EVT_PARENT_CHANGED);

        if (gridEvts.hasAddedObjs() || gridEvts.hasRemovedObjs() || !changedGrids.isEmpty())
        {
            d_gridBoundaries = null;
        }

        super.processEvents(events,
                            result);
    }

    @Override
    public void updateClipping(ClippingManager clipMgr)
    {
        if (!d_capsEnabled)
        {
            // Without a caps target no CapDisplay has a capped display, so there is nothing to
            // update.
            return;
        }

        theTimer timer = new theTimer();

        // The linked identity set drops duplicates and keeps insertion order. Displays that
        // already hold caps are included first, so their old caps are regenerated even when the
        // new region no longer cuts them.
        Set<CapDisplay> displays = new LinkedIdentityHashSet<>();

        for (CapDisplay disp : getDisplayMap().values())
        {
            if (disp.containsCaps)
            {
                displays.add(disp);
            }
        }

        ConvexHull region = clipMgr.getClipRegion();
        IResult<? super IDisplayableGeomSrc> result;
        // Only objects the clip region cuts through are collected, and only when a display exists
        // for them.
        result = (obj,
                  ctmt) ->
        {
            if (ctmt == Containment.INTERSECTS && obj instanceof IPyroGeomSrc)
            {
                CapDisplay disp = getDisplay((IPyroGeomSrc) obj);
                if (disp != null)
                {
                    displays.add(disp);
                }
            }
        };

        getMediator().getGeomLocator()
                     .find(region,
                           result,
                           true);

        // Prints how many displays are updated out of the total, then the elapsed time once the
        // loop ends.
        System.out.printf("Updating clip caps for %d/%d displays...",
                          displays.size(),
                          getDisplayMap().size());
        System.out.flush();

        for (CapDisplay disp : displays)
        {
            // update() regenerates caps against the current clip region and pushes the result to
            // both GeomDisplays.
            disp.update();
        }

        System.out.printf("done (%g s)%n",
                          timer.curr());
    }

    public GridMergeUtil.MergeResult getGridBoundaries()
    {
        if (d_gridBoundaries == null)
        {
            // Only enabled grids are merged; the second argument is an empty list.
            Collection<Grid> grids = getMediator().getGridManager().flatten(new EnabledFilter());
            d_gridBoundaries = GridMergeUtil.mergeGrids(grids,
                                                        Collections.EMPTY_LIST);
        }

        return d_gridBoundaries;
    }

    protected PyroDrawProps getDrawProps()
    {
        return d_drawProps;
    }

    @Override
    public IPickable getPicker(IPyroGeomSrc obj)
    {
        // A vent picks through its CapDisplay, so picking also sees its cap geometry; other
        // objects use the base picker.
        if (obj instanceof Vent)
        {
            return getDisplay(obj);
        }

        return super.getPicker(obj);
    }

    /**
     * Pairs one source with an uncapped GeomDisplay and an optional capped one. Both read geometry
     * through GeomSource adapters that call getGeom, which serves it from a per-kind cache.
     */
    public static class CapDisplay implements IPyroDisplay
    {
        private IDisplayableGeomSrc d_src;

        /**
         * d_cappedDisp is null when caps are disabled, and every method checks this before
         * touching it.
         */
        private final GeomDisplay d_uncappedDisp, d_cappedDisp;

        /**
         * Set only when caps are generated, and true when the cap geometry contains primitives of
         * mode 7; updateClipping uses it to pick displays for refresh.
         */
        public boolean containsCaps = false;

        // when false, cached geometry is dropped after each use
        private boolean d_retainCache = false;

        /**
         * These caches are filled by updateCache; while d_retainCache is false, getGeom clears
         * each one after handing it out.
         */
        private DisplayGeom d_cachedUncapped;
        private DisplayGeom d_cachedCapped;

        public CapDisplay(INativeDisplayProps dispProps,
                          IDisplayableGeomSrc source,
                          boolean capsEnabled,
                          boolean cachingEnabled)
        {
            d_retainCache = cachingEnabled;

            d_src = source;

            // updateCache runs before the GeomDisplays exist, so capsEnabled is passed explicitly;
            // the one-argument overload would read d_cappedDisp, which is still null here.
            updateCache(dispProps,
                        capsEnabled);

            GeomSource d_uncappedSrc = new GeomSource(true);
            GeomSource d_cappedSrc = (capsEnabled) ? new GeomSource(false) : null;

            this.d_uncappedDisp = new GeomDisplay(dispProps,
                                                  d_uncappedSrc);

            this.d_cappedDisp = (capsEnabled) ? new GeomDisplay(dispProps,
                                                                d_cappedSrc) : null;
        }

        public void setSource(IDisplayableGeomSrc newSrc)
        {
            d_src = newSrc;

            update();
        }

        public void setCacheEnabled(boolean enabled)
        {
            d_retainCache = enabled;

            if (!enabled)
            {
                d_cachedUncapped = null;
                d_cachedCapped = null;
            }
        }

        @Override
        public AABox getBounds()
        {
            // Bounds come from the uncapped display only.
            return d_uncappedDisp.getBoundingBox();
        }

        @Override
        public void getAll(Consumer<Object> result,
                           IIsectFilter filter)
        {
            if (filter.acceptPickObject(d_src))
            {
                result.accept(d_src);
            }
        }

        @Override
        public void pickBox(IBoxCollector result,
                            IIsectFilter filter,
                            ConvexHull region)
        {
            if (!filter.acceptPickObject(d_src))
            {
                return;
            }

            // Both passes use the uncapped display's props. The suppliers defer fetching geometry
            // to getGeom, so the capped pass reads the caps cache.
            IDisplayProps props = d_uncappedDisp.getDisplayProps();
            IPickable.pickBox(d_src,
                              () -> getGeom(props,
                                            true),
                              result,
                              filter,
                              region);

            if (d_cappedDisp != null)
            {
                IPickable.pickBox(d_src,
                                  () -> getGeom(props,
                                                false),
                                  result,
                                  filter,
                                  region);
            }
        }

        @Override
        public void pickPoints(IIsectCollector isects,
                               IIsectFilter filter,
                               Point3d rayBegin,
                               Point3d rayEnd,
                               Vector3d rayDirN,
                               ITest<AABox> tester)
        {
            if (!filter.acceptPickObject(d_src))
            {
                return;
            }

            IDisplayProps props = d_uncappedDisp.getDisplayProps();
            IPickable.pickPoints(d_src,
                                 () -> getGeom(props,
                                               true),
                                 isects,
                                 filter,
                                 rayBegin,
                                 rayEnd,
                                 rayDirN,
                                 tester);

            if (d_cappedDisp != null)
            {
                IPickable.pickPoints(d_src,
                                     () -> getGeom(props,
                                                   false),
                                     isects,
                                     filter,
                                     rayBegin,
                                     rayEnd,
                                     rayDirN,
                                     tester);
            }
        }

        @Override
        public void getDisplayObjs(RenderTarget target,
                                   Collection<? super IDisplayable> displays)
        {
            // Other render targets receive nothing from this display.
            switch (target)
            {
            case NORMAL:
                displays.add(d_uncappedDisp);
                break;
            case CLIP_CAPS:
                if (d_cappedDisp != null)
                {
                    displays.add(d_cappedDisp);
                }
                break;
            }
        }

        private void apply(Consumer<GeomDisplay> disp)
        {
            disp.accept(d_uncappedDisp);

            if (d_cappedDisp != null)
            {
                disp.accept(d_cappedDisp);
            }
        }

        @Override
        public void setSelected(boolean selected)
        {
            apply(disp -> disp.setSelected(selected));
        }

        @Override
        public void setVisible(boolean visible)
        {
            apply(disp -> disp.setVisible(visible));
        }

        private void updateCache(IDisplayProps props)
        {
            // Caps are requested only when a capped display was created.
            updateCache(props,
                        d_cappedDisp != null);
        }

        private void updateCache(IDisplayProps props,
                                 boolean capsEnabled)
        {
            // The uncapped geometry is always rebuilt from the source; caps stay EMPTY unless the
            // conditions below hold.
            DisplayGeom uncapped = d_src.getDisplayGeom(props);
            DisplayGeom caps = DisplayGeom.EMPTY;

            // Caps need PyroDrawProps with a clipping manager whose region does not accept
            // everything; otherwise nothing clips the object.
            if (capsEnabled && props instanceof PyroDrawProps)
            {
                PyroDrawProps pprops = (PyroDrawProps) props;
                ClippingManager cmgr = pprops.getClippingManager();

                if (cmgr != null && !cmgr.getClipRegion().acceptsAll())
                {
                    IElemSource<Point2d> defPrimUV = TexCoordGenerator.DEFAULT_OBJ;
                    IPropsSrc psrc = null;
                    boolean autoOpacity = false;

                    // Caps take their appearance from the clip manager's props, with auto opacity
                    // on and the default texture coordinates.
                    psrc = cmgr.getClipProps();
                    autoOpacity = true;

                    caps = GeomUtil.generateClipCaps(pprops,
                                                     uncapped,
                                                     cmgr.getClipRegion(),
                                                     psrc,
                                                     autoOpacity,
                                                     defPrimUV);

                    // primitive mode 7
                    containsCaps = (caps.node.getNumPrims(7) != 0);
                }
            }

            if (uncapped instanceof PyroDisplayGeom)
            {
                PyroDisplayGeom dispGeom = (PyroDisplayGeom) uncapped;

                // option bit 1: draw as outline only
                if ((dispGeom.options & 1) != 0)
                {
                    // The caps are converted too, so they match the outline style; an EMPTY caps
                    // value is left as it is.
                    uncapped = GeomUtil.convertToOutline(uncapped);

                    if (caps != DisplayGeom.EMPTY)
                    {
                        caps = GeomUtil.convertToOutline(caps);
                    }
                }
            }

            // Both caches are replaced together, even when getGeom needed only one of them.
            d_cachedUncapped = uncapped;
            d_cachedCapped = caps;
        }

        @Override
        public void update()
        {
            // The cache is rebuilt with the uncapped display's props, and both GeomDisplays then
            // pull their geometry through getGeom.
            updateCache(d_uncappedDisp.getDisplayProps());

            apply(disp -> disp.update());
        }

        private DisplayGeom getGeom(IDisplayProps props,
                                    boolean uncapped)
        {
            DisplayGeom result;

            // && binds tighter than ||, so a rebuild happens only when the requested kind is
            // missing; the rebuild refills both kinds.
            if (uncapped && d_cachedUncapped == null || !uncapped && d_cachedCapped == null)
            {
                updateCache(props);
            }

            if (uncapped)
            {
                result = d_cachedUncapped;

                // With retention off each fetch takes the cache: if the uncapped display draws and
                // then pickBox asks again, updateCache runs a second time, and the caps built with
                // it stay cached until read.
                if (!d_retainCache)
                {
                    d_cachedUncapped = null;
                }
            }
            else
            {
                result = d_cachedCapped;

                if (!d_retainCache)
                {
                    d_cachedCapped = null;
                }
            }

            return result;
        }


        /**
         * Adapter handed to a GeomDisplay. It forwards geometry requests to the enclosing
         * CapDisplay's getGeom for one fixed kind, capped or uncapped.
         */
        private class GeomSource implements IDisplayableGeomSrc
        {
            private boolean d_uncapped;

            public GeomSource(boolean uncapped)
            {
                d_uncapped = uncapped;
            }

            @Override
            public AABox getBounds()
            {
                // Returns null; CapDisplay.getBounds reads the box from the uncapped GeomDisplay
                // instead.
                return null;
            }

            @Override
            public boolean isVisible()
            {
                // Always reports visible and ignores setVisible; visibility is set on the
                // GeomDisplays through apply.
                return true;
            }

            @Override
            public void setVisible(boolean visible)
            {
            }

            @Override
            public DisplayGeom getDisplayGeom(IDisplayProps props)
            {
                // Goes through the shared cache, so drawing and picking both trigger its rebuild
                // and clearing rules.
                return getGeom(props,
                               d_uncapped);
            }
        }
    }
}

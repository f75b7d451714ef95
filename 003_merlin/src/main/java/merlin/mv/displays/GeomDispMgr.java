/*
 * Generic display manager that shows objects of one geometry-source type, creating one GeomDisplay
 * per object with the view's display properties. On top of the base event handling, it rebuilds
 * everything when the edge-error or face-error display preference changes. Otherwise it redraws
 * only the managed objects that reference a changed material.
 */
package merlin.mv.displays;

import java.util.Set;

import merlin.MerlinPrefs;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.material.Material;
import merlin.geom.IMerlinGeomSrc;
import merlin.mv.ModelView;
import merlin.mv.displays.scenefinders.ISceneFinder;
import merlin.util.Dependencies;

import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.scene3d.nativebuffered.GeomDisplay;
import melvotra.scene3d.nativebuffered.INativeDisplayProps;
import melvotra.util.Events;
import melvotra.util.Filters;
import melvotra.util.IEventRecord;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.theUtil;

public class GeomDispMgr<T extends IMerlinGeomSrc> extends AMerlinDispMgr<T, GeomDispMgr.Display>
{
    /**
     * Adapts the library GeomDisplay to IMerlinDisplay without adding behaviour; GotoDisplay also
     * uses it for waypoint geometry.
     */
    public static class Display extends GeomDisplay implements IMerlinDisplay
    {
        public Display(INativeDisplayProps dispProps, IDisplayableGeomSrc source)
        {
            super(dispProps, source);
        }
    }

    private final ModelView d_mv;

    public GeomDispMgr(MerlinData data, ModelView mv, Class<T> type, ISceneFinder<T> sceneFinder)
    {
        super(data, type, sceneFinder);
        d_mv = mv;
    }

    public ModelView getMV()
    {
        return d_mv;
    }

    @Override
    protected Display createDisplay(T obj, boolean visible, boolean selected)
    {
        Display disp = new Display(d_mv.getDisplayProps(), obj);
        disp.setVisible(visible);
        disp.setSelected(selected);
        return disp;
    }

    @Override
    public void update(Events events)
    {
        super.update(events);

        boolean updateAll = false;

        IEventRecord<MerlinData> mdevts = events.getEvents(MerlinData.class);
        // These preferences arrive as changes on the MerlinData events and affect how every object
        // is drawn, hence the full rebuild.
        if (mdevts.containsChange(MerlinPrefs.DISPLAY_EDGE_ERROR)
         || mdevts.containsChange(MerlinPrefs.DISPLAY_FACE_ERROR))
            updateAll = true;

        if (updateAll)
            updateAll();
        else
        {
            IEventRecord<Material> texEvts = events.getEvents(Material.class);
            Set<Material> changedMats = texEvts.getChangedObjs();
            if (!changedMats.isEmpty())
            {
                Set<IMerlinObj> referencingObjs = new LinkedIdentityHashSet<>();
                // Searches only this manager's objects that are IMerlinObj and collects each
                // source that references one of the changed materials. The result is then narrowed
                // to this manager's type and filter, so updateDisplays receives only objects it
                // manages.
                Dependencies.getObjReferences(changedMats, Material.class, Filters.accept(theUtil.filter(getObjs(), IMerlinObj.class)), (src, target) -> referencingObjs.add(src));
                updateDisplays(theUtil.filter(referencingObjs, getType(), getFilter()));
            }
        }
    }
}

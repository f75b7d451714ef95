/*
 * Uses floors to clip the model scenes passed to the constructor rather than drawing floors
 * itself. Each floor's clipping region, a ConvexHull, is registered as a cull box in every scene
 * while the floor is visible and removed while it is hidden. A floor-to-hull map is filled in the
 * constructor and rebuilt by updateAll. update chooses between that full rebuild and a cheaper
 * pass that only reapplies visibility, depending on what changed. The per-object display methods
 * do nothing because all work is driven by events.
 */
package merlin.mv.displays;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;

import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorComposite;

import melvotra.geometry.ConvexHull;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.Filters;
import melvotra.util.LinkedIdentityHashMap;

public class FloorDispMgr implements IMerlinDispMgr<Floor>
{
    private final MerlinData d_data;
    private final ModelScene[] d_importScenes;
    /**
     * Maps each floor to its clipping hull, keyed by identity; only floors present here have cull
     * boxes toggled by updateClipVisibility.
     */
    private final Map<Floor, ConvexHull> d_floorCRMap = new LinkedIdentityHashMap<>();

    public FloorDispMgr(MerlinData data, ModelScene... importScenes)
    {
        d_data = data;
        d_importScenes = importScenes;

        // Filling the map at construction clips the scenes before the first event arrives.
        addFloorClipRegions(getAllFloors());
    }

    private Collection<Floor> getAllFloors()
    {
        return d_data.floors.getMembers(Floor.class);
    }

    @Override
    public Predicate<Floor> getFilter()
    {
        return Filters.acceptAll();
    }

    @Override
    public Class<Floor> getType()
    {
        return Floor.class;
    }

    @Override
    public void removeAll()
    {
        //noop - floor regions are removed by updateAll
    }

    @Override
    public void addDisplays(Collection<? extends Floor> objs)
    {
        //noop - handled by update(Events)
    }

    @Override
    public void updateDisplays(Collection<? extends Floor> objs)
    {
        //noop - handled by update(Events)
    }

    @Override
    public void removeDisplays(Collection<? extends Floor> objs)
    {
        //noop - handled by update(Events)
    }

    @Override
    public void setTransform(Matrix4d xform)
    {
        //TODO: transform subtraction regions to same coordinate frame
    }

    @Override
    public void removeFromScene(Collection<? extends Floor> obj)
    {
        //noop - handled by update(Events)
    }

    @Override
    public void addToScene(Collection<? extends Floor> obj)
    {
        //noop - handled by update(Events)
    }

    @Override
    public void update(Events events)
    {
        for (EventChannel<? extends Floor> channel : events.getAffectedChannels(Floor.class))
        {
            // Added or removed floors, or any change other than visibility or active floor, can
            // alter hull shapes, so all regions are rebuilt. Otherwise only visibility is
            // reapplied; for example, hiding one floor passes just that floor to
            // updateClipVisibility.
            if (channel.hasAddedObjs() || channel.hasRemovedObjs() || !channel.getChangedNotOfType(MerlinData.VISIBILITY, FloorComposite.ACTIVE_FLOOR_CHANGED).isEmpty())
            {
                updateAll(); //full update when any floor is added or removed, or changes other than visibility / active floor happen
            }
            else
                updateClipVisibility(channel.getChangedObjs(MerlinData.VISIBILITY));
        }
    }

    @Override
    public void updateAll()
    {
        // The keys are copied first because removeFloorClipRegions removes entries from
        // d_floorCRMap while it walks the collection it is given.
        removeFloorClipRegions(new ArrayList<>(d_floorCRMap.keySet()));
        addFloorClipRegions(getAllFloors());
        updateClipVisibility(getAllFloors());
    }

    private void addFloorClipRegions(Collection<? extends Floor> floorsSet)
    {
        Floor[] floors = floorsSet.toArray(new Floor[floorsSet.size()]);
        // The loop below pairs hulls[m] with floors[m], so it relies on the result matching the
        // input array in order and length.
        ConvexHull[] hulls = d_data.floors.getClippingRegions(floors);

        for (int m = 0; m < floors.length; m++)
            d_floorCRMap.put(floors[m], hulls[m]);

        updateClipVisibility(floorsSet);
    }

    private void removeFloorClipRegions(Collection<? extends Floor> floors)
    {
        for (Floor floor : floors)
        {
            ConvexHull ch = d_floorCRMap.remove(floor);
            // A floor that was never registered has no hull and is skipped.
            if (ch == null)
                continue;
            removeCullBox(ch);
        }
    }

    private void updateFloorClipRegions(Collection<? extends Floor> floors)
    {
        removeFloorClipRegions(floors);
        addFloorClipRegions(floors);
    }

    private void updateClipVisibility(Collection<? extends Floor> floors)
    {
        for (Floor floor : floors)
        {
            ConvexHull ch = d_floorCRMap.get(floor);
            if (ch == null)
                continue;
            if (floor.isVisible())
                addCullBox(ch);
            else
                removeCullBox(ch);
        }

        //if no floors visible, make grid not show
        boolean anyVis = false;
        // Scans all floors, not only the ones passed in, because hiding one floor can leave none
        // visible. ACCEPT_NONE is then added as a cull box, and it is removed again as soon as any
        // floor is visible.
        for (Floor floor : d_data.floors.getMembers(Floor.class))
            if (floor.isVisible())
            {
                anyVis = true;
                break;
            }

        if (!anyVis)
            addCullBox(ConvexHull.ACCEPT_NONE);
        else
            removeCullBox(ConvexHull.ACCEPT_NONE);
    }

    /**
     * Applies the same cull box to each scene given to the constructor, so they all clip alike.
     */
    private void addCullBox(final ConvexHull ch)
    {
        for (ModelScene ms : d_importScenes)
            ms.addCullBox(ch);
    }

    private void removeCullBox(final ConvexHull ch)
    {
        for (ModelScene ms : d_importScenes)
            ms.removeCullBox(ch);
    }
}

/*
 * Previews the door a DoorBuilder is about to place: when its depth, force-exit, location or width
 * changes, the shown geometry is the door found by the builder's current search, or nothing when
 * the search has no result.
 */
package merlin.mv.displays;

import merlin.builders.DoorBuilder;
import merlin.data.egress.geom.EgressDoor;
import merlin.geom.IMerlinGeomSrc;
import merlin.mv.ModelView;

public class DoorBuilderDisplay extends APropsDisplay<DoorBuilder>
{
    public DoorBuilderDisplay(ModelView mv)
    {
        super(mv);
    }

    @Override
    protected Object[] getInterestingChanges()
    {
        return new Object[] { DoorBuilder.DEPTH_CHANGED, DoorBuilder.FORCEEXIT_CHANGED, DoorBuilder.LOC_CHANGED, DoorBuilder.WIDTH_CHANGED };
    }

    @Override
    protected IMerlinGeomSrc constructGeom(DoorBuilder builder)
    {
        EgressDoor.SearchResult doorSearch = builder.getSearchResult();
        return doorSearch != null ? doorSearch.door : null;
    }
}

/*
 * Previews the waypoint a GotoActionBuilder would create. When the destination, arrival radius or
 * validity changes, it builds a temporary unnamed GotoWaypoint from the builder's destination,
 * room, room normal and arrival radius. Only a valid builder of WAYPOINT type yields geometry; in
 * any other case nothing is drawn.
 */
package merlin.mv.displays;

import merlin.builders.GotoActionBuilder;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;
import merlin.mv.ModelView;

public class GotoBuilderDisplay extends APropsDisplay<GotoActionBuilder>
{
    public GotoBuilderDisplay(ModelView mv)
    {
        super(mv);
    }

    @Override
    protected Object[] getInterestingChanges()
    {
        return new Object[] { GotoActionBuilder.DEST_CHANGED, GotoActionBuilder.ARRIVE_RADIUS_CHANGED, GotoActionBuilder.VALIDITY };
    }

    @Override
    protected IMerlinGeomSrc constructGeom(GotoActionBuilder builder)
    {
        if (builder.getType() == GotoActionBuilder.Type.WAYPOINT && builder.isValid())
            return new GotoWaypoint("", builder.getDestLoc().getPoint3dValue(Geometry.LENGTH_UNIT), builder.getRoom(), builder.getRoomNormal(), builder.getArriveRadius());

        return null;
    }
}

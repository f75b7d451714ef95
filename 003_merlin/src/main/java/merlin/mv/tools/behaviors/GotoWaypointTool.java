/*
 * Places a waypoint destination on the goto builder at a point on an occupiable room face.
 * Dragging then sets the arrive radius. While the mouse moves, updateLocation maps the current
 * snap to a room location and stores it in the builder. A left press fixes that location and
 * widens snapping to anything. A drag measures the radius on the room's plane. A left release
 * commits and finishes when the builder is valid. The d_p0Set flag and the snap mode carry state
 * between these events; a left release with a location set resets both, and a right release
 * cancels.
 */
package merlin.mv.tools.behaviors;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.MerlinApp;
import merlin.builders.GotoActionBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.geom.Geometry;
import merlin.mv.ModelView;

import melvotra.geometry.GeomConstants;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Plane3d;
import melvotra.scene3d.navtools.AToolFunction;
import melvotra.scene3d.navtools.CursorTool;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.DefaultFilter;
import melvotra.scene3d.picking.GeomType;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

/**
 * Tool for choosing a waypoint location for agent.
 */
public class GotoWaypointTool extends BehaviorActionTool<GotoActionBuilder>
{
    /**
     * Set once updateLocation has found a room; drag and left release act only while it is true,
     * and a left release clears it.
     */
    private boolean d_p0Set = false;

    public GotoWaypointTool(ModelView mv)
    {
        super(mv, new Func());
        resetSnap();
    }

    /**
     * Restores the starting snap setup: filtered two-pass snapping restricted to faces of
     * occupiable objects.
     */
    private void resetSnap()
    {
        setSnapInfo(SnapMode.FILTERED_TWO_PASS,
                new DefaultFilter(IEgressOccupiable.class, GeomType.FACE));
    }

    /**
     * Applied on left press, so snapping during the drag that follows is no longer restricted to
     * room faces.
     */
    private void setSnapToAny()
    {
        setSnapInfo(SnapMode.ANY, null);
    }

    private void updateLocation()
    {
        // only applies to waypoint destinations
        if (!isWaypoint())
            return;

        // p1 is the snapped world point and p2 is the world point under the same screen position
        // at depth 1.0; both points go to GotoWaypoint.findRoom.
        Point3d p1 = getP1().referenceSnap;
        Point3d p2 = getView().screenToWorld(getP1().referenceSnapSc, 1.0);
        GotoWaypoint.FindResult room = null;
        MerlinData md = MerlinApp.getApp().getData();
        // The read lock covers only the room lookup, and finally releases it even if findRoom
        // throws.
        md.beginRead();
        try
        {
            room = GotoWaypoint.findRoom(MerlinApp.getApp().getData(),
                p1, p2, 0);
        }
        finally
        {
            md.endRead();
        }

        // With a room found, the destination takes the room's face normal and the point findRoom
        // returned, and the flag is set. Outside any room, the snapped point is stored with no
        // room and a +z normal, and the flag keeps its previous value.
        if (room != null)
        {
            props().setWaypointDest(room.room, room.faceNormal,
                    new UnitPoint3D(room.p, Geometry.LENGTH_UNIT));
            d_p0Set = true;
        }
        else
            // outside of room
            props().setWaypointDest(null, GeomConstants.VEC3D_ZPOS,
                    new UnitPoint3D(p1, Geometry.LENGTH_UNIT));
    }

    private boolean isWaypoint()
    {
        return props().getType() == GotoActionBuilder.Type.WAYPOINT;
    }

    private static class Func extends AToolFunction<GotoWaypointTool>
    {
        @Override
        public Cursor getCursor(GotoWaypointTool tool)
        {
            return null;
        }

        @Override
        public void mouseMoved(GotoWaypointTool tool, MouseEvent e)
        {
            // Hovering keeps the builder's destination following the cursor before any click.
            tool.updateLocation();
        }

        @Override
        public void mousePressed(GotoWaypointTool tool, MouseEvent e)
        {
            if (e.getButton() != MouseEvent.BUTTON1)
                return;
            // ensure loc is set if there's no movement during drag
            tool.updateLocation();
            tool.setSnapToAny();
        }

        @Override
        public void mouseReleased(GotoWaypointTool tool, MouseEvent e)
        {
            if (e.getButton() == MouseEvent.BUTTON3)
                tool.cancel();
            else
                if (tool.d_p0Set && e.getButton() == MouseEvent.BUTTON1)
                {
                    // An invalid builder is not committed, but the flag and the snap mode are
                    // still reset, so the user can place the point again.
                    if (tool.isWaypoint() && tool.props().isValid())
                    {
                        tool.props().commit(e.getComponent());
                        tool.finish();
                    }
                    tool.d_p0Set = false;
                    tool.resetSnap();
                }
        }

        @Override
        public void mouseDragged(GotoWaypointTool tool, MouseEvent e)
        {
            if (!tool.isDragging(MouseEvent.BUTTON1))
                return;
            if (!tool.isWaypoint())
                return;

            // Nothing happens until a room location has been fixed and the drag passes the
            // tolerance check with argument 0.
            if (!tool.d_p0Set || !tool.dragAboveTolerance(0))
                return;

            // set arrive radius
            Point3d p0 = tool.props().getDestLoc().getPoint3dValue(Geometry.LENGTH_UNIT);
            Vector3d roomNorm = tool.props().getRoomNormal();
            // The plane passes through the stored destination point and is oriented by the room
            // normal; outside a room that normal is +z, which gives a horizontal plane.
            Plane3d plane = new Plane3d(roomNorm, p0);

            // do plane intersection for radius (helps account for foreshortening)
            CursorTool.Ray ray = tool.getPickRay();
            Point3d isect = Inter3D.rayPlaneIntersection(ray.begin, ray.dir, plane, 1e-6);
            // When no intersection comes back, the radius keeps its last value.
            if (isect != null)
            {
                // The radius is the straight-line distance from the destination to the hit point;
                // for example, destination (0,0,0) and hit (3,4,0) give 5, stored in the geometry
                // length unit.
                double dist = p0.distance(isect);
                tool.props().setArriveRadius(new UnitDouble(dist, Geometry.LENGTH_UNIT));
            }
        }
    }
}

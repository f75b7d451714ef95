/*
 * A drag handle for one point of a geometry. It shows a marker at the starting location, and each
 * modify call asks the mover to build a new geometry for the new location. The latest geometry is
 * kept and returned by modify and by end. The handle has no pick filter, no snap constraint and no
 * setup in begin. Handles are told apart only by their id.
 */
package melvotra.geometry.objs;

import javax.vecmath.Point3d;

import melvotra.geometry.manip.IHandle;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.util.Pair;

/**
 * A handle that moves one point of a geometry freely; the change is made by a function of the
 * new location.
 */
class PointHandle implements IHandle
{
    interface Mover
    {
        /**
         * Returns the whole geometry rebuilt with the point at newLoc.
         */
        IGeom move(Point3d newLoc);
    }

    private final Point3d d_loc;
    private final Mover d_mover;
    private final int d_id;
    private IGeom d_geom;

    /**
     * For a lone Point, the mover is the constructor, and the id is 0.
     */
    PointHandle(Point point)
    {
        this(point, point.loc, 0, Point::new);
    }

    PointHandle(IGeom geom, Point3d loc, int id, Mover mover)
    {
        d_geom = geom;
        d_loc = loc;
        d_id = id;
        d_mover = mover;
    }

    @Override
    public Pair<SnapMode, IIsectFilter> getPickFilter()
    {
        return null;
    }

    @Override
    public IGeomNode getGeom()
    {
        // The marker stays at the starting location. modify never updates d_loc.
        return GeomNodeUtil.newNode(new Point(d_loc));
    }

    @Override
    public ISnapConstraint getConstraint(Point3d handleLoc)
    {
        return null;
    }

    @Override
    public void begin(Point3d handleLoc, ISnapConstraint constraint)
    {
    }

    @Override
    public Object modify(Point3d newLoc)
    {
        // The location is copied first, so a caller that reuses its Point3d does not shift the new
        // geometry afterwards.
        d_geom = d_mover.move(new Point3d(newLoc));
        return d_geom;
    }

    @Override
    public Object end()
    {
        // Without any modify call, this is the geometry the handle was created with.
        return d_geom;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Handles are equal whenever their ids match, whatever geometry they belong to.
        return obj instanceof PointHandle && ((PointHandle) obj).d_id == d_id;
    }

    @Override
    public int hashCode()
    {
        return d_id;
    }
}

package melvotra.geometry.manip;

import javax.vecmath.Point3d;

import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.util.Pair;

/**
 * A handle that the user drags to change a geometry. A drag is begin, any number of modify calls,
 * then end.
 */
public interface IHandle
{
    /** @return the snapping used while dragging, or null for the default */
    Pair<SnapMode, IIsectFilter> getPickFilter();

    /** @return the geometry drawn for the handle */
    IGeomNode getGeom();

    /** @return the constraint the dragged location follows */
    ISnapConstraint getConstraint(Point3d handleLoc);

    /**
     * Starts a drag at handleLoc. Each modify is measured from this point, following the given
     * constraint.
     */
    void begin(Point3d handleLoc, ISnapConstraint constraint);

    /** @return the geometry with the handle moved to newLoc */
    Object modify(Point3d newLoc) throws ManipException;

    /** @return the final geometry */
    Object end();
}

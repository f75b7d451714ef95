/*
 * Drags a planar geometry along its normal. getConstraint holds the drag to the normal line
 * through the handle, begin records the start point, and each modify rebuilds the original
 * geometry at the projected offset, so offsets never pile up; end returns the last result.
 */
package melvotra.geometry.manip;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Util3D;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.scene3d.picking.LineConstraint;
import melvotra.util.Pair;

/**
 * A handle that moves a planar geometry along its plane's normal.
 *
 * @param <T> the geometry type
 */
public abstract class APlaneHandle<T> implements IHandle
{
    /**
     * Every offset is applied to this, never to the last modified geometry.
     */
    private final T d_origGeom;
    private T d_geom;
    private Point3d d_start;

    public APlaneHandle(T geom)
    {
        d_origGeom = geom;
        d_geom = geom;
    }

    /** @return the geometry as last modified */
    protected T getManipGeom()
    {
        return d_geom;
    }

    protected abstract Vector3d getPlaneNormal(T geom);

    /** @return the geometry moved by offset along its normal */
    protected abstract T modify(T origGeom, double offset);

    @Override
    public Pair<SnapMode, IIsectFilter> getPickFilter()
    {
        return null;
    }

    @Override
    public ISnapConstraint getConstraint(Point3d handleLoc)
    {
        return new LineConstraint(new Point3d(handleLoc), getPlaneNormal(d_origGeom));
    }

    @Override
    public void begin(Point3d handleLoc, ISnapConstraint constraint)
    {
        d_start = new Point3d(handleLoc);
        // Resets the result, so end after no modify returns the original geometry.
        d_geom = d_origGeom;
    }

    @Override
    public Object modify(Point3d newLoc) throws ManipException
    {
        final Vector3d n = getPlaneNormal(d_origGeom);
        // Calling modify before begin leaves d_start null and throws.
        if (n == null || d_start == null) {
            throw new ManipException();
        }
        // Projects the drag onto the unit normal: start (0,0,0), newLoc (1,2,3), normal (0,0,2)
        // gives offset 3.
        final double offset = Util3D.dot(Util3D.vector(d_start, newLoc), Util3D.normalize(n));
        d_geom = modify(d_origGeom, offset);
        return d_geom;
    }

    @Override
    public Object end()
    {
        return d_geom;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Handles on the same original geometry are equal, whatever their subclass.
        return obj instanceof APlaneHandle && ((APlaneHandle<?>) obj).d_origGeom.equals(d_origGeom);
    }

    @Override
    public int hashCode()
    {
        return d_origGeom.hashCode();
    }
}

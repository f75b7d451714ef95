/*
 * Snaps everything to one fixed point. For a ray, it pairs the foot of the perpendicular on the
 * ray's line with the point itself. Each result is a new copy, so a caller can change it without
 * moving the constraint.
 */
package melvotra.scene3d.picking;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.util.Pair;

/**
 * Keeps points at one point.
 */
public class PointConstraint
    implements ISnapConstraint
{
    public final Point3d p;

    public PointConstraint( Point3d p ) {
        this.p = new Point3d( p );
    }

    @Override
    public Point3d snapPoint( Point3d q ) {
        // The input is ignored; every point snaps to p.
        return new Point3d( p );
    }

    /**
     * The point of the ray line closest to the point, and the point.
     */
    @Override
    public Pair<Point3d, Point3d> snapRay( Point3d rayBegin, Vector3d rayDir ) {
        Vector3d d = new Vector3d( rayDir );
        d.normalize();
        Vector3d w = new Vector3d();
        w.sub( p, rayBegin );
        Point3d onRay = new Point3d( d );
        // w·d is the signed distance along the unit direction to the foot, and it may be negative;
        // e.g. begin (0,0,0), dir (0,0,5), p=(1,0,3) gives (0,0,3).
        onRay.scaleAdd( w.dot( d ), rayBegin );
        return new Pair<>( onRay, new Point3d( p ) );
    }

    @Override
    public PointConstraint transform( Matrix4d xform ) {
        Point3d q = new Point3d( p );
        xform.transform( q );
        return new PointConstraint( q );
    }
}

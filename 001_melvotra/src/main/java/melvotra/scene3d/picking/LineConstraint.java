/*
 * Projects points onto an infinite line and finds the closest pair of points between a pick ray's
 * line and this line. The constructor copies both inputs and normalizes the direction, and both
 * computations rely on that, since they read dot products with dir as lengths along the line.
 */
package melvotra.scene3d.picking;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.util.Pair;

/**
 * Keeps points on the line through p along dir.
 */
public class LineConstraint
    implements ISnapConstraint
{
    public final Point3d p;
    public final Vector3d dir;

    public LineConstraint( Point3d p, Vector3d dir ) {
        this.p = new Point3d( p );
        this.dir = new Vector3d( dir );
        this.dir.normalize();
    }

    @Override
    public Point3d snapPoint( Point3d q ) {
        Vector3d v = new Vector3d();
        v.sub( q, p );
        Point3d r = new Point3d( dir );
        // v·dir is q's signed distance along the line from p; e.g. p=(0,0,0), dir=(1,0,0),
        // q=(2,3,0) gives v·dir=2 and r=(2,0,0).
        r.scaleAdd( v.dot( dir ), p );
        return r;
    }

    /**
     * The closest points of the ray line and this line; null when they are parallel.
     */
    @Override
    public Pair<Point3d, Point3d> snapRay( Point3d rayBegin, Vector3d rayDir ) {
        Vector3d d1 = new Vector3d( rayDir );
        d1.normalize();
        Vector3d w = new Vector3d();
        w.sub( rayBegin, p );
        double b = d1.dot( dir );
        // With unit directions, denom equals the squared sine of the angle between the lines, so a
        // value near zero means they are parallel and have no single closest pair.
        double denom = 1.0 - b*b;
        if( denom < 1e-12 )
            return null;
        double d = d1.dot( w ), e = dir.dot( w );
        // Both unknowns come from requiring the connecting segment to be perpendicular to both
        // directions; s is not clamped, so the point on the ray may lie behind rayBegin.
        double s = (b*e - d) / denom;
        double t = (e - b*d) / denom;
        Point3d onRay = new Point3d( d1 );
        onRay.scaleAdd( s, rayBegin );
        Point3d onLine = new Point3d( dir );
        onLine.scaleAdd( t, p );
        return new Pair<>( onRay, onLine );
    }

    @Override
    public LineConstraint transform( Matrix4d xform ) {
        Point3d q = new Point3d( p );
        xform.transform( q );
        Vector3d v = new Vector3d( dir );
        // A vecmath vector transform ignores translation, and the constructor renormalizes, so a
        // scaling xform does not change lengths along the line.
        xform.transform( v );
        return new LineConstraint( q, v );
    }
}

package melvotra.scene3d.picking;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Plane3d;
import melvotra.util.Pair;

/**
 * Combining snap constraints of the plane, line and point kinds.
 */
public final class ConstraintUtil
{
    private static final double EPS = 1e-9;

    private ConstraintUtil() {}

    public static class NoIntersectionException
        extends Exception
    {
        private static final long serialVersionUID = -3125808290591541316L;
    }

    /**
     * True when a point kept by one constraint cannot move freely in the other: a line along the
     * normal of a plane. A missing constraint conflicts with nothing.
     */
    public static boolean conflict( ISnapConstraint c1, ISnapConstraint c2 ) {
        // A null constraint does not constrain, so it cannot conflict.
        if( c1 == null || c2 == null )
            return false;
        // Arguments are swapped so only the plane-then-line order needs handling.
        if( c1 instanceof LineConstraint && c2 instanceof PlanarConstraint )
            return conflict( c2, c1 );
        if( c1 instanceof PlanarConstraint && c2 instanceof LineConstraint ) {
            Vector3d n = ((PlanarConstraint) c1).plane.getNormal();
            n.normalize();
            // The result is true when the line runs along the plane normal. The test needs dir of
            // unit length, because only n is normalized here.
            return Math.abs( Math.abs( n.dot( ((LineConstraint) c2).dir ) ) - 1.0 ) < EPS;
        }
        return false;
    }

    /**
     * The constraint keeping points in both: planes meet in a line, a line meets a plane or a line
     * in a point.
     *
     * @throws NoIntersectionException when the two have no point in common
     */
    public static ISnapConstraint intersect( ISnapConstraint c1, ISnapConstraint c2 ) throws NoIntersectionException {
        // A null constraint leaves the other constraint unchanged.
        if( c1 == null )
            return c2;
        if( c2 == null )
            return c1;
        // A point survives only if the other constraint snaps it to itself within EPS, and the
        // result is the point itself.
        if( c1 instanceof PointConstraint || c2 instanceof PointConstraint ) {
            PointConstraint pc = (PointConstraint) (c1 instanceof PointConstraint ? c1 : c2);
            ISnapConstraint other = pc == c1 ? c2 : c1;
            Point3d q = other.snapPoint( pc.p );
            if( q == null || q.distance( pc.p ) > EPS )
                throw new NoIntersectionException();
            return pc;
        }
        if( c1 instanceof PlanarConstraint && c2 instanceof PlanarConstraint ) {
            Plane3d a = ((PlanarConstraint) c1).plane, b = ((PlanarConstraint) c2).plane;
            Vector3d dir = new Vector3d();
            dir.cross( a.getNormal(), b.getNormal() );
            // Parallel planes, including coincident ones, throw.
            if( dir.length() < EPS )
                throw new NoIntersectionException();
            // the point of both planes closest to the origin
            Vector3d na = a.getNormal(), nb = b.getNormal();
            Vector3d t1 = new Vector3d(), t2 = new Vector3d();
            // Example, taking a plane as n·p + w = 0: planes z = 0 and x = 2 give dir (0,1,0) and
            // the point (2,0,0). The line direction is not normalized.
            t1.cross( nb, dir );
            t1.scale( -a.w );
            t2.cross( dir, na );
            t2.scale( -b.w );
            t1.add( t2 );
            t1.scale( 1.0 / dir.lengthSquared() );
            return new LineConstraint( new Point3d( t1 ), dir );
        }
        if( c1 instanceof LineConstraint && c2 instanceof PlanarConstraint )
            return intersect( c2, c1 );
        if( c1 instanceof PlanarConstraint && c2 instanceof LineConstraint ) {
            LineConstraint lc = (LineConstraint) c2;
            // A null result means the line misses the plane; otherwise v2 is used as the meeting
            // point.
            Pair<Point3d, Point3d> r = c1.snapRay( lc.p, lc.dir );
            if( r == null )
                throw new NoIntersectionException();
            return new PointConstraint( r.v2 );
        }
        if( c1 instanceof LineConstraint && c2 instanceof LineConstraint ) {
            LineConstraint l1 = (LineConstraint) c1;
            Pair<Point3d, Point3d> r = c2.snapRay( l1.p, l1.dir );
            // The two points of the pair must coincide within EPS, so skew or parallel lines
            // throw.
            if( r == null || r.v1.distance( r.v2 ) > EPS )
                throw new NoIntersectionException();
            return new PointConstraint( r.v2 );
        }
        // Any other combination of kinds has no defined intersection.
        throw new NoIntersectionException();
    }
}

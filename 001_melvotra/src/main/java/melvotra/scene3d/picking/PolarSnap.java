package melvotra.scene3d.picking;

import java.util.function.Consumer;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.search.ITest;
import melvotra.util.Pair;

/**
 * Snapping to the lines through a base point, in the plane across an axis, every step radians
 * from a reference direction: a pick hits the line at the nearest such angle.
 */
public class PolarSnap
    implements IPickable, ISnapConstraint
{
    private final Point3d d_basis;
    private final Vector3d d_axis;
    private final Vector3d d_ref;
    private final Vector3d d_ref2;
    private final double d_step;

    public PolarSnap( Point3d basis, Vector3d axis, Vector3d ref, double step ) {
        d_basis = new Point3d( basis );
        d_axis = new Vector3d( axis );
        d_axis.normalize();
        // reference made perpendicular to the axis
        d_ref = new Vector3d( d_axis );
        d_ref.scale( -d_axis.dot( ref ) );
        d_ref.add( ref );
        d_ref.normalize();
        // ref2 = axis × ref, so angles run from d_ref toward d_ref2, counter-clockwise about the
        // axis.
        d_ref2 = new Vector3d();
        d_ref2.cross( d_axis, d_ref );
        d_step = step;
    }

    /**
     * The snap line at the angle nearest to that of p about the axis, or null at the base point.
     */
    private LineConstraint lineFor( Point3d p ) {
        Vector3d v = new Vector3d();
        v.sub( p, d_basis );
        // Only the components across the axis count; the height along the axis is ignored.
        double x = v.dot( d_ref ), y = v.dot( d_ref2 );
        // Null for any point on the axis line through the base, not only at the base point itself.
        if( Math.abs( x ) < 1e-12 && Math.abs( y ) < 1e-12 )
            return null;
        // atan2 gives a value in (−π, π], and rint rounds a half step to the even multiple. For
        // example, with step π/4 and an angle of 0.5 rad, 0.5/0.785 ≈ 0.64 rounds to 1, so a =
        // π/4.
        double a = Math.rint( Math.atan2( y, x ) / d_step ) * d_step;
        Vector3d dir = new Vector3d( d_ref );
        dir.scale( Math.cos( a ) );
        Vector3d d2 = new Vector3d( d_ref2 );
        d2.scale( Math.sin( a ) );
        dir.add( d2 );
        return new LineConstraint( d_basis, dir );
    }

    /**
     * Where the ray (as a line) meets the plane across the axis, or null when parallel.
     */
    private Point3d onPlane( Point3d rayBegin, Vector3d rayDir ) {
        double denom = d_axis.dot( rayDir );
        // Unlike in PlanarConstraint, this tolerance is not scaled by the length of rayDir.
        if( Math.abs( denom ) < 1e-12 )
            return null;
        Vector3d w = new Vector3d();
        w.sub( d_basis, rayBegin );
        Point3d p = new Point3d( rayDir );
        p.scaleAdd( w.dot( d_axis ) / denom, rayBegin );
        return p;
    }

    @Override
    public void pickPoints( IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Point3d rayEnd,
                            Vector3d rayDirN, ITest<AABox> tester ) {
        if( !filter.acceptPickObject( this ) || !filter.acceptGeomType( this, GeomType.EDGE ) )
            return;
        Pair<Point3d, Point3d> r = snapRay( rayBegin, rayDirN );
        if( r != null )
            isects.addInfinite( this, r.v2, GeomType.EDGE, null );
    }

    /** Snap lines are not selected by boxes. */
    @Override
    public void pickBox( IBoxCollector result, IIsectFilter filter, ConvexHull region ) {}

    @Override
    public void getAll( Consumer<Object> result, IIsectFilter filter ) {}

    @Override
    public Point3d snapPoint( Point3d p ) {
        LineConstraint line = lineFor( p );
        return line == null ? new Point3d( d_basis ) : line.snapPoint( p );
    }

    @Override
    public Pair<Point3d, Point3d> snapRay( Point3d rayBegin, Vector3d rayDir ) {
        Point3d q = onPlane( rayBegin, rayDir );
        if( q == null )
            return null;
        LineConstraint line = lineFor( q );
        // The line's own snapRay can still give null when the ray is nearly parallel to that line.
        return line == null ? new Pair<>( q, new Point3d( d_basis ) ) : line.snapRay( rayBegin, rayDir );
    }

    @Override
    public PolarSnap transform( Matrix4d xform ) {
        Point3d b = new Point3d( d_basis );
        xform.transform( b );
        Vector3d a = new Vector3d( d_axis );
        xform.transform( a );
        Vector3d r = new Vector3d( d_ref );
        xform.transform( r );
        // The axis and reference are moved as directions. The constructor normalizes them and
        // makes the reference perpendicular to the axis again.
        return new PolarSnap( b, a, r, d_step );
    }
}

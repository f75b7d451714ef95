package melvotra.scene3d.picking;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Plane3d;
import melvotra.util.Pair;

/**
 * Keeps points on a plane: points are projected onto it, rays meet it.
 */
public class PlanarConstraint
    implements ISnapConstraint
{
    public final Plane3d plane;

    public PlanarConstraint( Plane3d plane ) {
        this.plane = plane;
    }

    @Override
    public Point3d snapPoint( Point3d p ) {
        return plane.projectOntoPlane( p );
    }

    /**
     * The point where the ray (as a line) meets the plane; null when it is parallel.
     */
    @Override
    public Pair<Point3d, Point3d> snapRay( Point3d rayBegin, Vector3d rayDir ) {
        double denom = plane.dotNormal( rayDir );
        // The tolerance is scaled by the length of rayDir, so the test does not depend on that
        // length.
        if( Math.abs( denom ) < 1e-12 * rayDir.length() )
            return null;
        // t may be negative, so a plane behind rayBegin still gives a point.
        double t = -plane.dot( rayBegin ) / denom;
        Point3d p = new Point3d( rayDir );
        p.scaleAdd( t, rayBegin );
        // Both entries hold the same point, as separate copies.
        return new Pair<>( p, new Point3d( p ) );
    }

    @Override
    public PlanarConstraint transform( Matrix4d xform ) {
        return new PlanarConstraint( plane.transformBy( xform ) );
    }
}

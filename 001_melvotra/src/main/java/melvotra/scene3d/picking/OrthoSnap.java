/*
 * Offers the three axis-parallel lines through a base point both as pick targets and as a snap
 * constraint, delegating all geometry to one LineConstraint per axis. Picking reports an infinite
 * EDGE hit for each line not parallel to the ray. Snapping keeps only the single line nearest to
 * the point or the ray. Transforming moves the base point alone, so the lines stay axis-parallel.
 */
package melvotra.scene3d.picking;

import java.util.function.Consumer;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.GeomConstants;
import melvotra.geometry.search.ITest;
import melvotra.util.Pair;

/**
 * Snapping to the axis-parallel lines through a base point: a pick near one of them hits it, and
 * as a constraint it keeps points on the nearest of them.
 */
public class OrthoSnap
    implements IPickable, ISnapConstraint
{
    /**
     * Kept so that transform can rebuild the lines from the moved base point.
     */
    private final Point3d d_basis;
    private final LineConstraint[] d_lines;

    public OrthoSnap( Point3d basis ) {
        d_basis = new Point3d( basis );
        d_lines = new LineConstraint[] {
            new LineConstraint( basis, GeomConstants.VEC3D_XPOS ),
            new LineConstraint( basis, GeomConstants.VEC3D_YPOS ),
            new LineConstraint( basis, GeomConstants.VEC3D_ZPOS ) };
    }

    @Override
    public void pickPoints( IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Point3d rayEnd,
                            Vector3d rayDirN, ITest<AABox> tester ) {
        // Both filter checks must pass, or the pick adds nothing.
        if( !filter.acceptPickObject( this ) || !filter.acceptGeomType( this, GeomType.EDGE ) )
            return;
        for( LineConstraint line : d_lines ) {
            Pair<Point3d, Point3d> r = line.snapRay( rayBegin, rayDirN );
            // r.v2 is the point on the snap line, not on the ray, so a pick can add up to three
            // hits.
            if( r != null )
                isects.addInfinite( this, r.v2, GeomType.EDGE, null );
        }
    }

    /** Snap lines are not selected by boxes. */
    @Override
    public void pickBox( IBoxCollector result, IIsectFilter filter, ConvexHull region ) {}

    @Override
    public void getAll( Consumer<Object> result, IIsectFilter filter ) {}

    @Override
    public Point3d snapPoint( Point3d p ) {
        Point3d best = null;
        for( LineConstraint line : d_lines ) {
            Point3d q = line.snapPoint( p );
            // A strict less-than keeps the earlier line on a tie, so ties resolve in x, y, z
            // order; e.g. base (0,0,0), p=(1,2,0): the distances are 2, 1 and √5, so the y-line's
            // (0,2,0) wins.
            if( best == null || q.distance( p ) < best.distance( p ) )
                best = q;
        }
        return best;
    }

    @Override
    public Pair<Point3d, Point3d> snapRay( Point3d rayBegin, Vector3d rayDir ) {
        Pair<Point3d, Point3d> best = null;
        for( LineConstraint line : d_lines ) {
            Pair<Point3d, Point3d> r = line.snapRay( rayBegin, rayDir );
            // Closeness is the gap between the ray's point and the line's point; parallel lines
            // yield null and are skipped.
            if( r != null && (best == null || r.v1.distance( r.v2 ) < best.v1.distance( best.v2 )) )
                best = r;
        }
        return best;
    }

    @Override
    public OrthoSnap transform( Matrix4d xform ) {
        // Only the base point is transformed, so any rotation in xform does not turn the lines.
        Point3d b = new Point3d( d_basis );
        xform.transform( b );
        return new OrthoSnap( b );
    }
}

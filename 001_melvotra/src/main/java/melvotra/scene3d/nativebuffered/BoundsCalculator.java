package melvotra.scene3d.nativebuffered;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import melvotra.geometry.AABox;

/**
 * Adds up the bounds of displayed objects, from the Java data they were built from.
 */
public class BoundsCalculator
{
    private final AABox d_bounds = new AABox();

    public BoundsCalculator() {}

    /**
     * Adds the objects of the scene, under the scene's transform.
     */
    public void add( ModelScene scene ) {
        Matrix4d xform = scene.getTransform();
        for( IDisplayable obj : scene.getObjects() ) {
            // Only Object3D objects have bounds; other displayables are skipped.
            if( !(obj instanceof Object3D) )
                continue;
            AABox b = ((Object3D) obj).getBoundingBox();
            // Invalid (empty) boxes are skipped so they do not widen the bounds.
            if( !b.isValid() )
                continue;
            if( xform == null ) {
                d_bounds.add( b );
            } else {
                // Every corner is transformed, because after a rotation any of them may be
                // extreme. The result is the axis-aligned box around the turned box.
                for( Point3d p : b.getVerts() ) {
                    // Transforms a copy, so the object's own box is left unchanged.
                    Point3d q = new Point3d( p );
                    xform.transform( q );
                    d_bounds.add( q );
                }
            }
        }
    }

    public void add( Object3D... objs ) {
        for( Object3D obj : objs ) {
            AABox b = obj.getBoundingBox();
            if( b.isValid() )
                d_bounds.add( b );
        }
    }

    /**
     * The bounds so far (not valid when nothing with bounds was added).
     */
    public AABox getBounds() {
        // A copy is returned so callers cannot change the running total.
        return new AABox( d_bounds );
    }
}

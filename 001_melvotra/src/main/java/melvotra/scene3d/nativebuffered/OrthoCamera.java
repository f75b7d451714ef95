/*
 * Orthographic camera whose frustum is a single world height; the width follows from the aspect
 * ratio passed to getProjection. setWorldHeight changes the field and marks the peer dirty, and
 * writeNativeData appends the height after the base camera data. The height can be captured in a
 * FrustumRecord and applied back later. fitRadius sets the height and the eye position so that a
 * sphere fits the view.
 */
package melvotra.scene3d.nativebuffered;

import java.util.function.Function;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.io.nativexfer.INativeStream;

/**
 * A parallel projection showing worldHeight world units from bottom to top.
 */
public class OrthoCamera
    extends Camera
{
    public static class FrustumRecord
        implements CameraRecord.IFrustumRecord
    {
        private static final long serialVersionUID = -2215437911946853781L;

        public final double worldHeight;

        public FrustumRecord( double worldHeight ) {
            this.worldHeight = worldHeight;
        }
    }

    private double d_worldHeight;

    public OrthoCamera( Point3d loc, Point3d ref, Vector3d up,
                        double near, double far, double worldHeight ) {
        super( loc, ref, up, near, far );
        d_worldHeight = worldHeight;
        nativeConstructed( OrthoCamera.class );
    }

    @Override
    public Class<?> resolveNativeClass() {
        return OrthoCamera.class;
    }

    public double getWorldHeight() {
        return d_worldHeight;
    }

    public void setWorldHeight( double worldHeight ) {
        d_worldHeight = worldHeight;
        markNativeDirty();
    }

    @Override
    public OrthoCamera createCopyCam() {
        OrthoCamera cam = new OrthoCamera( d_loc, d_ref, d_up, d_near, d_far, d_worldHeight );
        copyTo( cam );
        return cam;
    }

    @Override
    protected Matrix4d getProjection( double aspect ) {
        // t is the half-height and r = t*aspect the half-width. For example, worldHeight 10 and
        // aspect 2 give t = 5 and r = 10, so x from -10 to 10 maps to -1 to 1.
        double t = 0.5 * d_worldHeight;
        double r = t * aspect;
        double n = d_near, f = d_far;
        // Symmetric orthographic matrix: z = -near maps to -1 and z = -far maps to 1, since (2n -
        // f - n)/(f - n) = -1.
        return new Matrix4d( 1/r, 0, 0, 0,
                             0, 1/t, 0, 0,
                             0, 0, -2/(f - n), -(f + n)/(f - n),
                             0, 0, 0, 1 );
    }

    @Override
    public Vector3d getViewVector( Point3d p ) {
        // Every ray is parallel, so the point is ignored.
        return getViewVector();
    }

    @Override
    public Function<Point3d, Vector3d> getViewVectorFunction() {
        // The vector is computed once, and each call of the function returns a fresh copy, so
        // callers cannot change the captured vector.
        Vector3d v = getViewVector();
        return p -> new Vector3d( v );
    }

    /**
     * The view height takes the sphere's diameter, or more when the view is narrower than tall;
     * the eye is set back by the radius.
     */
    @Override
    protected void fitRadius( double radius, double aspect ) {
        // Example: radius 5 and aspect 0.5 give a height of 2*5*2 = 20, so the width of 10 still
        // spans the diameter; with aspect 2 the height stays 10.
        d_worldHeight = 2 * radius * Math.max( 1.0, 1.0 / aspect );
        Vector3d dir = getViewVector();
        dir.normalize();
        dir.scale( radius );
        // d_loc = d_ref - dir, which moves the eye back along the view direction by the radius
        // while d_ref stays put.
        d_loc.sub( d_ref, dir );
    }

    @Override
    protected CameraRecord.IFrustumRecord captureFrustum() {
        return new FrustumRecord( d_worldHeight );
    }

    @Override
    protected void applyFrustum( CameraRecord.IFrustumRecord frustum ) {
        // A record from another camera type is ignored, and the height is left as it was.
        if( frustum instanceof FrustumRecord )
            d_worldHeight = ((FrustumRecord) frustum).worldHeight;
    }

    @Override
    public void writeNativeData( INativeStream writer ) {
        super.writeNativeData( writer );
        writer.writeDouble( d_worldHeight );
    }
}

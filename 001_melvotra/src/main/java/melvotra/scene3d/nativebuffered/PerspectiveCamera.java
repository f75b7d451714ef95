package melvotra.scene3d.nativebuffered;

import java.util.function.Function;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.io.nativexfer.INativeStream;

/**
 * A perspective projection with a vertical field of view (given in degrees, kept in radians).
 */
public class PerspectiveCamera
    extends Camera
{
    public static class FrustumRecord
        implements CameraRecord.IFrustumRecord
    {
        /**
         * Fixed so that saved records stay readable. Changing it breaks reading records saved
         * earlier.
         */
        private static final long serialVersionUID = 6402387711902873518L;

        /** Vertical field of view, radians. */
        public final double fov;

        public FrustumRecord( double fov ) {
            this.fov = fov;
        }
    }

    private double d_fov;

    /**
     * @param fovDegrees vertical field of view in degrees
     */
    public PerspectiveCamera( Point3d loc, Point3d ref, Vector3d up,
                              double near, double far, double fovDegrees ) {
        super( loc, ref, up, near, far );
        // Kept in radians. createCopyCam converts back to degrees because the constructor takes
        // degrees.
        d_fov = Math.toRadians( fovDegrees );
        nativeConstructed( PerspectiveCamera.class );
    }

    @Override
    public Class<?> resolveNativeClass() {
        return PerspectiveCamera.class;
    }

    @Override
    public PerspectiveCamera createCopyCam() {
        PerspectiveCamera cam = new PerspectiveCamera( d_loc, d_ref, d_up, d_near, d_far, Math.toDegrees( d_fov ) );
        copyTo( cam );
        return cam;
    }

    @Override
    protected Matrix4d getProjection( double aspect ) {
        // f is the cotangent of half the field of view. For example, 60 degrees gives f of about
        // 1.732.
        double f = 1.0 / Math.tan( 0.5 * d_fov );
        double n = d_near, fr = d_far;
        // an infinite far plane gives the limit of the matrix
        double a = Double.isInfinite( fr ) ? -1 : -(fr + n)/(fr - n);
        double b = Double.isInfinite( fr ) ? -2*n : -2*fr*n/(fr - n);
        return new Matrix4d( f/aspect, 0, 0, 0,
                             0, f, 0, 0,
                             0, 0, a, b,
                             0, 0, -1, 0 );
    }

    @Override
    public Vector3d getViewVector( Point3d p ) {
        // Not normalised: its length is the distance from the eye to p.
        Vector3d v = new Vector3d();
        v.sub( p, d_loc );
        return v;
    }

    @Override
    public Function<Point3d, Vector3d> getViewVectorFunction() {
        Point3d loc = getLocation();
        return p -> {
            // Each call returns a new vector from the eye to p, not normalised.
            Vector3d v = new Vector3d();
            v.sub( p, loc );
            return v;
        };
    }

    /**
     * Sets the eye back from the reference point far enough for the sphere to fit the narrower
     * of the two fields of view.
     */
    @Override
    protected void fitRadius( double radius, double aspect ) {
        double half = 0.5 * d_fov;
        // When the view is narrower than tall, the horizontal half angle is smaller and governs.
        // Example: 90 degrees and aspect 0.5 give about 26.6 degrees.
        if( aspect < 1.0 )
            half = Math.atan( Math.tan( half ) * aspect );
        // Sine rather than tangent, so the sphere touches the sides of the view cone. Radius 1 at
        // a 30 degree half angle gives distance 2.
        double dist = radius / Math.sin( half );
        Vector3d dir = getViewVector();
        dir.normalize();
        dir.scale( dist );
        d_loc.sub( d_ref, dir );
    }

    @Override
    protected CameraRecord.IFrustumRecord captureFrustum() {
        return new FrustumRecord( d_fov );
    }

    @Override
    protected void applyFrustum( CameraRecord.IFrustumRecord frustum ) {
        // Records from another camera type are ignored and the field of view stays as it is.
        if( frustum instanceof FrustumRecord )
            d_fov = ((FrustumRecord) frustum).fov;
    }

    @Override
    public void writeNativeData( INativeStream writer ) {
        super.writeNativeData( writer );
        // Sent in radians, after the superclass data.
        writer.writeDouble( d_fov );
    }
}

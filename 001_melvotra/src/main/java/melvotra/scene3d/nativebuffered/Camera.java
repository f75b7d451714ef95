/*
 * Holds a camera's view state and derives its transforms, leaving projection, fitting and frustum
 * capture to each kind of camera. World to clip is the look-at matrix, then the kind's projection
 * for an aspect ratio, then a 2D zoom in clip space; getTransform combines these to map between
 * any two of the three spaces. Fitting through reset and fillView puts the reference point at a
 * box's centre and passes the bounding radius to fitRadius. Methods that change state sent by
 * writeNativeData call markNativeDirty afterwards, and capture and apply save and restore that
 * state as a CameraRecord.
 */
package melvotra.scene3d.nativebuffered;

import java.util.function.Function;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.Plane3d;
import melvotra.io.nativexfer.ANativelyMirrored;
import melvotra.io.nativexfer.INativeStream;

/**
 * A camera: eye location, reference point and up vector, clip distances, a 2D zoom and the
 * projection of its kind. The transforms are computed here; the native peer gets a copy of the
 * state for drawing.
 * <p>
 * Spaces of {@link #getTransform(int, int)}: {@link #WORLD}, {@link #EYE} (right-handed, looking
 * down -z) and {@link #CLIP} (homogeneous clip coordinates, -1..1 after the divide, z -1 at the
 * near plane).
 */
public abstract class Camera
    extends ANativelyMirrored
{
    public static final int WORLD = 1;
    public static final int EYE = 2;
    public static final int CLIP = 4;

    protected final Point3d d_loc = new Point3d();
    protected final Point3d d_ref = new Point3d();
    protected final Vector3d d_up = new Vector3d();
    protected double d_near;
    protected double d_far;
    /**
     * Scale of the 2D zoom, where 1 means none; d_zoomLoc is the clip-space point the zoom is
     * centred on.
     */
    protected double d_zoom = 1.0;
    protected final Point2d d_zoomLoc = new Point2d();
    /** Width over height of the surface the camera was last fitted to. */
    protected double d_aspect = 1.0;

    protected Camera( Point3d loc, Point3d ref, Vector3d up, double near, double far ) {
        d_loc.set( loc );
        d_ref.set( ref );
        d_up.set( up );
        d_near = near;
        d_far = far;
    }

    /**
     * A camera of the same kind with the same state and a peer of its own.
     */
    public abstract Camera createCopyCam();

    /**
     * Eye to clip transform for the given aspect ratio (width / height), zoom excluded.
     */
    protected abstract Matrix4d getProjection( double aspect );

    /**
     * Direction of the view ray through the given world point (normalized is not guaranteed).
     */
    public abstract Vector3d getViewVector( Point3d p );

    /**
     * Moves the camera along its view direction (perspective) or sizes it (ortho) so that a
     * sphere of the given radius about the reference point fills the view.
     */
    protected abstract void fitRadius( double radius, double aspect );

    protected abstract CameraRecord.IFrustumRecord captureFrustum();

    protected abstract void applyFrustum( CameraRecord.IFrustumRecord frustum );

    public Point3d getLocation() {
        // Getters return copies, so changing the result does not move the camera.
        return new Point3d( d_loc );
    }

    public Point3d getReference() {
        return new Point3d( d_ref );
    }

    public void setLocation( Point3d loc, Point3d ref, Vector3d up ) {
        d_loc.set( loc );
        d_ref.set( ref );
        d_up.set( up );
        // The given up may lean toward the view direction; it is made perpendicular here before
        // the peer is marked.
        orthonormalizeUp();
        markNativeDirty();
    }

    public void setClip( double near, double far ) {
        d_near = near;
        d_far = far;
        markNativeDirty();
    }

    /**
     * From the eye to the reference point.
     */
    public Vector3d getViewVector() {
        Vector3d v = new Vector3d();
        // Not normalized: its length is the distance from the eye to the reference point.
        v.sub( d_ref, d_loc );
        return v;
    }

    /**
     * getViewVector(Point3d) of the camera as it is now.
     */
    public abstract Function<Point3d, Vector3d> getViewVectorFunction();

    public Vector3d getUpVector() {
        return new Vector3d( d_up );
    }

    /**
     * View vector cross up, normalized.
     */
    public Vector3d getRightVector() {
        Vector3d r = new Vector3d();
        r.cross( getViewVector(), d_up );
        r.normalize();
        return r;
    }

    /**
     * The plane through the eye across the view direction, facing the eye's side.
     */
    public Plane3d getViewPlane() {
        Vector3d n = getViewVector();
        n.normalize();
        n.negate();
        return new Plane3d( n, d_loc );
    }

    /**
     * The plane through the reference point across the view direction, facing the eye.
     */
    public Plane3d getRefPlane() {
        Vector3d n = getViewVector();
        n.normalize();
        n.negate();
        return new Plane3d( n, d_ref );
    }

    /**
     * Makes up perpendicular to the view and of unit length.
     */
    protected void orthonormalizeUp() {
        Vector3d view = getViewVector();
        view.normalize();
        Vector3d right = new Vector3d();
        right.cross( view, d_up );
        // If up is parallel to the view there is no right vector, and up is kept as given rather
        // than built from a zero vector.
        if( right.lengthSquared() < 1e-24 )
            return;
        // right × view is perpendicular to both, so up ends at a right angle to the view and on
        // the same side as the given up.
        d_up.cross( right, view );
        d_up.normalize();
    }

    /**
     * World to eye (look-at) transform.
     */
    public Matrix4d getViewMatrix() {
        Vector3d f = getViewVector();
        f.normalize();
        Vector3d s = new Vector3d();
        s.cross( f, d_up );
        s.normalize();
        Vector3d u = new Vector3d();
        u.cross( s, f );
        // The rows are right, true up and minus forward, each with the eye's offset, so the eye
        // sits at the origin looking down -z. Example: eye (0,0,5), reference at the origin and up
        // (0,1,0) give right (1,0,0), and the world origin lands at eye z = -5.
        return new Matrix4d( s.x, s.y, s.z, -(s.x*d_loc.x + s.y*d_loc.y + s.z*d_loc.z),
                             u.x, u.y, u.z, -(u.x*d_loc.x + u.y*d_loc.y + u.z*d_loc.z),
                             -f.x, -f.y, -f.z, (f.x*d_loc.x + f.y*d_loc.y + f.z*d_loc.z),
                             0, 0, 0, 1 );
    }

    /**
     * The 2D zoom about the zoom location, applied in clip space.
     */
    private Matrix4d getZoomMatrix() {
        // Maps clip x to zoom·(x − zoomLoc.x), and y alike. With zoom 2 and zoomLoc.x 0.5, x 0.5
        // goes to 0 and x 1 goes to 1, so the zoom point moves to the centre.
        return new Matrix4d( d_zoom, 0, 0, -d_zoom*d_zoomLoc.x,
                             0, d_zoom, 0, -d_zoom*d_zoomLoc.y,
                             0, 0, 1, 0,
                             0, 0, 0, 1 );
    }

    /**
     * The transform from space {@code from} to space {@code to} for the camera's last aspect.
     */
    public Matrix4d getTransform( int to, int from ) {
        return getTransform( to, from, d_aspect );
    }

    public Matrix4d getTransform( int to, int from, double aspect ) {
        Matrix4d toClip = new Matrix4d();
        toClip.mul( getProjection( aspect ), getViewMatrix() );
        // The zoom is multiplied on the left, so it acts after the projection, on clip
        // coordinates.
        toClip.mul( getZoomMatrix(), toClip );
        Matrix4d m = new Matrix4d();
        m.setIdentity();
        if( from == to )
            return m;
        // from -> world (the inverse of world -> from), then world -> to
        Matrix4d fromWorld = toSpace( from, toClip, aspect );
        // Example: CLIP to EYE is the view matrix times the inverse of the full world-to-clip
        // matrix; from WORLD the inverse is the identity, so the result is just the target's
        // matrix.
        Matrix4d toWorld = new Matrix4d( fromWorld );
        toWorld.invert();
        m.mul( toSpace( to, toClip, aspect ), toWorld );
        return m;
    }

    private Matrix4d toSpace( int space, Matrix4d toClip, double aspect ) {
        switch( space ) {
        case WORLD: {
            Matrix4d m = new Matrix4d();
            m.setIdentity();
            return m;
        }
        case EYE:
            return getViewMatrix();
        case CLIP:
            return toClip;
        default:
            // Only WORLD, EYE and CLIP are accepted; combined flags such as WORLD | EYE throw.
            throw new IllegalArgumentException( "space " + space );
        }
    }

    /**
     * Turns the camera to look along viewDir with the given up vector and fits the box.
     */
    public void reset( Vector3d viewDir, Vector3d up, AABox box, int width, int height ) {
        Point3d c = box.getCenter();
        Vector3d dir = new Vector3d( viewDir );
        dir.normalize();
        d_ref.set( c );
        // The eye is placed one unit back along the direction; fillView repeats the placement, and
        // fitRadius sets the final distance or size.
        d_loc.sub( c, dir );
        d_up.set( up );
        orthonormalizeUp();
        // The zoom is cleared so that the fit is made on the plain projection.
        d_zoom = 1.0;
        d_zoomLoc.set( 0, 0 );
        fillView( box, width, height );
    }

    /**
     * Fits the box keeping the current view direction and up vector.
     */
    public void reset( AABox box, int width, int height ) {
        reset( getViewVector(), getUpVector(), box, width, height );
    }

    /**
     * Centres the box in the view and fits its bounding sphere, keeping the direction.
     */
    public void fillView( AABox box, int width, int height ) {
        // A zero or negative size falls back to an aspect of 1, and the value is kept for later
        // getTransform calls.
        d_aspect = (height > 0 && width > 0) ? (double) width / height : 1.0;
        Point3d c = box.getCenter();
        Vector3d dir = getViewVector();
        dir.normalize();
        d_ref.set( c );
        d_loc.sub( c, dir );
        // Half the box diagonal bounds the whole box: a 2 × 2 × 2 box gives a radius of about
        // 1.73.
        double radius = 0.5 * box.getMin().distance( box.getMax() );
        fitRadius( radius, d_aspect );
        markNativeDirty();
    }

    /**
     * A box that can be fitted: an empty or flat box is grown by defSize.
     */
    public AABox ensureValidForReset( AABox box, double defSize ) {
        return box.ensureValidSize( defSize, defSize );
    }

    public CameraRecord capture() {
        return new CameraRecord( new Point3d( d_loc ), new Point3d( d_ref ), new Vector3d( d_up ),
                                 d_zoom, new Point2d( d_zoomLoc ), d_near, d_far,
                                 captureFrustum() );
    }

    public void apply( CameraRecord rec ) {
        d_loc.set( rec.loc );
        d_ref.set( rec.ref );
        d_up.set( rec.up );
        d_zoom = rec.zoom;
        d_zoomLoc.set( rec.zoomLoc );
        d_near = rec.near;
        d_far = rec.far;
        // Up is taken as recorded, without being orthonormalized, and d_aspect is left unchanged.
        applyFrustum( rec.frustum );
        markNativeDirty();
    }

    protected void copyTo( Camera cam ) {
        // Only the zoom, zoom location and aspect are copied, and the target is not marked dirty.
        cam.d_zoom = d_zoom;
        cam.d_zoomLoc.set( d_zoomLoc );
        cam.d_aspect = d_aspect;
    }

    /**
     * loc, ref, up, near, far, zoom, zoom location, then the kind's own values.
     */
    @Override
    public void writeNativeData( INativeStream writer ) {
        writer.writeDoubles( d_loc.x, d_loc.y, d_loc.z );
        writer.writeDoubles( d_ref.x, d_ref.y, d_ref.z );
        writer.writeDoubles( d_up.x, d_up.y, d_up.z );
        writer.writeDoubles( d_near, d_far, d_zoom, d_zoomLoc.x, d_zoomLoc.y );
    }
}

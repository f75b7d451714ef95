package melvotra.scene3d.nativebuffered;

import java.awt.Point;
import java.util.function.Supplier;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Point4d;

import melvotra.geometry.Box3d;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Plane3d;

/**
 * A camera seen through a render surface: the transforms between world, eye, clip and view
 * screen space and the frusta of screen regions.
 * <p>
 * View screen coordinates are pixels with the origin at the bottom left of the surface (as GL has
 * them) and depth 0 at the near plane, 1 at the far plane. Spaces of
 * {@link #getTransform(int, int)}: {@link #WORLD}, {@link #EYE}, {@link #CLIP}, {@link #SCREEN};
 * points mapped by these matrices must be divided by their w.
 */
public class View
{
    public static final int WORLD = 0;
    public static final int EYE = 1;
    public static final int CLIP = 2;
    public static final int SCREEN = 3;

    private final IRenderSurface d_surface;
    private final Supplier<Camera> d_camera;

    public View( IRenderSurface surface, Scene scene ) {
        this( surface, scene::getCamera );
    }

    public View( IRenderSurface surface, Supplier<Camera> camera ) {
        d_surface = surface;
        d_camera = camera;
    }

    public IRenderSurface getSurface() {
        return d_surface;
    }

    public Camera getCamera() {
        return d_camera.get();
    }

    /**
     * Width and height are at least 1, so the aspect ratio never divides by zero and the viewport
     * matrix stays invertible on a surface of size 0.
     */
    private int width() {
        return Math.max( 1, d_surface.getWidth() );
    }

    private int height() {
        return Math.max( 1, d_surface.getHeight() );
    }

    /**
     * SCREEN maps to the camera's clip space; getTransform adds the viewport step on top of it.
     */
    private static int camSpace( int space ) {
        switch( space ) {
        case WORLD: return Camera.WORLD;
        case EYE:   return Camera.EYE;
        default:    return Camera.CLIP;
        }
    }

    /**
     * Clip coordinates to view screen coordinates (before the divide by w).
     */
    private Matrix4d getViewportMatrix() {
        // Example on 800 x 600: clip (-1, -1, -1) goes to (0, 0, 0) and clip (1, 1, 1) to (800,
        // 600, 1).
        double w = width(), h = height();
        return new Matrix4d( w/2, 0, 0, w/2,
                             0, h/2, 0, h/2,
                             0, 0, 0.5, 0.5,
                             0, 0, 0, 1 );
    }

    /**
     * The transform from space {@code from} to space {@code to}.
     */
    public Matrix4d getTransform( int to, int from ) {
        double aspect = (double) width() / height();
        Camera cam = getCamera();
        Matrix4d m = cam.getTransform( camSpace( to ), camSpace( from ), aspect );
        if( to == SCREEN && from != SCREEN ) {
            // vp * m: the camera transform is applied first, then the viewport.
            m.mul( getViewportMatrix(), m );
        } else if( from == SCREEN && to != SCREEN ) {
            Matrix4d inv = getViewportMatrix();
            inv.invert();
            // m * vp⁻¹: the viewport is undone first, then the camera transform applies.
            m.mul( inv );
        } else if( to == SCREEN && from == SCREEN ) {
            // Screen to screen: the camera's clip-to-clip result is replaced by identity.
            m.setIdentity();
        }
        return m;
    }

    private static Point3d xform( Matrix4d m, Point3d p ) {
        Point4d q = new Point4d( p.x, p.y, p.z, 1.0 );
        m.transform( q );
        // A w of 0 gives infinite or NaN coordinates.
        return new Point3d( q.x/q.w, q.y/q.w, q.z/q.w );
    }

    /**
     * View screen (x, y pixels, z depth 0..1) to world.
     */
    public Point3d screenToWorld( Point3d screen ) {
        return xform( getTransform( WORLD, SCREEN ), screen );
    }

    /**
     * The world point under the screen point (x, y pixels) at depth z (0 near, 1 far).
     */
    public Point3d screenToWorld( Point2d screen, double z ) {
        return screenToWorld( new Point3d( screen.x, screen.y, z ) );
    }

    public Point3d worldToScreen( Point3d world ) {
        return xform( getTransform( SCREEN, WORLD ), world );
    }

    /**
     * The world length of the given number of pixels at the camera's reference point.
     */
    public double screenToWorld( double pixels ) {
        return screenToWorld( pixels, getCamera().getReference() );
    }

    /**
     * The world length of the given number of pixels at the depth of the given world point.
     */
    public double screenToWorld( double pixels, Point3d base ) {
        // Both points lie at the screen depth of base; the pixel offset is along screen x.
        Point3d sc = worldToScreen( base );
        Point3d p1 = screenToWorld( sc );
        Point3d p2 = screenToWorld( new Point3d( sc.x + pixels, sc.y, sc.z ) );
        return p1.distance( p2 );
    }

    /**
     * AWT component coordinates (origin top left) to view screen coordinates.
     */
    public Point2d windowScreenToViewScreen( Point p ) {
        // Uses the unclamped height. Example: with height 600, AWT y 100 gives view y 500, and AWT
        // y 0 gives 600.
        return new Point2d( p.x, d_surface.getHeight() - p.y );
    }

    /**
     * The frustum of the screen rectangle spanned by two corners: near face p1..p4 (depth 0), far
     * face p5..p8 (depth 1), each counter-clockwise from the bottom left.
     */
    public Box3d toFrustum( Point2d c1, Point2d c2 ) {
        // Corners may be given in any order; min and max sort them.
        double x0 = Math.min( c1.x, c2.x ), x1 = Math.max( c1.x, c2.x );
        double y0 = Math.min( c1.y, c2.y ), y1 = Math.max( c1.y, c2.y );
        Matrix4d sw = getTransform( WORLD, SCREEN );
        Point3d[] pts = new Point3d[8];
        double[][] xy = { {x0, y0}, {x1, y0}, {x1, y1}, {x0, y1} };
        for( int i = 0; i < 4; i++ ) {
            // Entries i and i+4 are the same screen corner at depth 0 and at depth 1.
            pts[i] = xform( sw, new Point3d( xy[i][0], xy[i][1], 0 ) );
            pts[i+4] = xform( sw, new Point3d( xy[i][0], xy[i][1], 1 ) );
        }
        return new Box3d( pts );
    }

    /**
     * The frustum of the square of half size tol pixels about the given screen point.
     */
    public Box3d toFrustum( Point2d center, double tol ) {
        return toFrustum( new Point2d( center.x - tol, center.y - tol ),
                          new Point2d( center.x + tol, center.y + tol ) );
    }

    /**
     * As toFrustum(center, tol) without near and far planes.
     */
    public ConvexHull toInfiniteFrustum( Point2d center, double tol ) {
        Plane3d[] planes = toFrustum( center, tol ).getPlanes();
        // Takes planes 0 and 1 of the box as near and far and keeps the side planes 2 to 5; this
        // rests on the plane order of Box3d.
        return new ConvexHull( planes[2], planes[3], planes[4], planes[5] );
    }

    /**
     * The frustum of the whole surface.
     */
    public Box3d getFrustum() {
        return toFrustum( new Point2d( 0, 0 ), new Point2d( d_surface.getWidth(), d_surface.getHeight() ) );
    }
}

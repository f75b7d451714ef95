package melvotra.scene3d.navtools;

import java.awt.event.MouseEvent;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.OrthoCamera;
import melvotra.scene3d.nativebuffered.View;

/**
 * Camera moves shared by the navigation functions, and the standard 3D navigation tool.
 */
public final class NavtoolUtil
{
    /** Radians of orbit per pixel dragged. */
    public static final double ORBIT_RATE = 0.01;

    /**
     * Only static helpers, so no instances.
     */
    private NavtoolUtil() {}

    /**
     * The standard 3D navigation: left drag orbits, middle drag (or shift-left) pans, right drag
     * (or ctrl-left) and the wheel zoom, shift- or ctrl-right select.
     */
    public static <T extends CursorTool> CompositeFunc<T> newCompositeNav3DTool(
        IToolFunction<? super T> orbit, IToolFunction<? super T> zoom,
        IToolFunction<? super T> drag, IToolFunction<? super T> select ) {
        // Each function gets its own set of mouse events, built by adding the button and modifier
        // constants.
        CompositeFunc<T> f = new CompositeFunc<>();
        f.setToolEvents( orbit, CompositeFunc.LEFT );
        f.setToolEvents( drag, CompositeFunc.MIDDLE, CompositeFunc.LEFT + CompositeFunc.SHIFT );
        f.setToolEvents( zoom, CompositeFunc.RIGHT, CompositeFunc.LEFT + CompositeFunc.CTRL, CompositeFunc.WHEEL );
        f.setToolEvents( select, CompositeFunc.RIGHT + CompositeFunc.SHIFT, CompositeFunc.RIGHT + CompositeFunc.CTRL );
        return f;
    }

    /**
     * The view screen point of a mouse event.
     */
    public static Point2d toViewScreen( CursorTool tool, MouseEvent e ) {
        return tool.getView().windowScreenToViewScreen( e.getPoint() );
    }

    /**
     * The world point under the view screen point at the depth of the camera's reference point.
     */
    public static Point3d atRefDepth( View view, Point2d sc ) {
        // The screen depth of the reference point, so pan and zoom act on the plane through it.
        double z = view.worldToScreen( view.getCamera().getReference() ).z;
        return view.screenToWorld( new Point3d( sc.x, sc.y, z ) );
    }

    /**
     * Moves the camera so that the world point under {@code from} comes under {@code to}.
     */
    public static void pan( View view, Point2d from, Point2d to ) {
        Camera cam = view.getCamera();
        Vector3d d = new Vector3d();
        // Moving the camera by from minus to brings the world point that was under from to the
        // screen point to.
        d.sub( atRefDepth( view, from ), atRefDepth( view, to ) );
        Point3d loc = cam.getLocation(), ref = cam.getReference();
        // Location and reference shift by the same amount, so view direction and distance stay the
        // same.
        loc.add( d );
        ref.add( d );
        cam.setLocation( loc, ref, cam.getUpVector() );
    }

    /**
     * Turns the eye about the reference point: dx about the world z axis, dy about the camera's
     * right vector (radians).
     */
    public static void orbit( Camera cam, double dx, double dy ) {
        Point3d ref = cam.getReference();
        Vector3d toLoc = new Vector3d();
        toLoc.sub( cam.getLocation(), ref );
        Vector3d up = cam.getUpVector();
        Matrix3d rot = new Matrix3d();
        // The eye offset and the up vector turn together, so up stays in step with the view.
        rot.set( new AxisAngle4d( 0, 0, 1, -dx ) );
        rot.transform( toLoc );
        rot.transform( up );
        Vector3d right = new Vector3d();
        // The right vector is zero when up lies along the eye offset, and then the tilt step is
        // skipped. The threshold 1e-24 on the squared length is a length of 1e-12.
        right.cross( up, toLoc );
        if( right.lengthSquared() > 1e-24 ) {
            right.normalize();
            // The axis is normalized first because the angle is taken about a unit vector.
            rot.set( new AxisAngle4d( right, -dy ) );
            rot.transform( toLoc );
            rot.transform( up );
        }
        Point3d loc = new Point3d();
        loc.add( ref, toLoc );
        cam.setLocation( loc, ref, up );
    }

    /**
     * Scales the view by factor (below 1 zooms in) about the world point under the view screen
     * point, which stays in place.
     */
    public static void zoom( View view, double factor, Point2d about ) {
        Camera cam = view.getCamera();
        Point3d p = atRefDepth( view, about );
        Point3d ref = cam.getReference();
        Point3d loc = cam.getLocation();
        Point3d newRef = new Point3d();
        // newRef = p + factor * (ref - p), so p stays fixed. For example, a factor of 0.5 puts the
        // reference halfway to p.
        newRef.interpolate( p, ref, factor );
        if( cam instanceof OrthoCamera ) {
            OrthoCamera oc = (OrthoCamera) cam;
            // An ortho view zooms by world height. The location takes the same shift as the
            // reference, so the eye distance does not change.
            oc.setWorldHeight( oc.getWorldHeight() * factor );
            loc.add( newRef );
            loc.sub( ref );
        } else {
            Point3d newLoc = new Point3d();
            // A perspective view zooms by moving the eye toward p. A factor of 0.5 halves its
            // distance to p, and a factor of 1 leaves it where it is.
            newLoc.interpolate( p, loc, factor );
            loc = newLoc;
        }
        cam.setLocation( loc, newRef, cam.getUpVector() );
    }
}

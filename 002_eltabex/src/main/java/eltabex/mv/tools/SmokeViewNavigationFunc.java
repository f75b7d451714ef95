package eltabex.mv.tools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.navtools.AToolFunction;
import melvotra.scene3d.navtools.CursorTool;

/**
 * Smokeview-style navigation: dragging left and right turns the model about
 * the vertical axis through the view's centre, dragging up and down tilts it;
 * with the right button (or Ctrl) dragging up and down moves toward or away
 * from the centre.
 */
public class SmokeViewNavigationFunc extends AToolFunction<CursorTool> {
    /** radians per pixel */
    private static final double TURN_RATE = 0.01;
    /** fraction of the distance to the centre per pixel */
    private static final double ZOOM_RATE = 0.005;
    /** the tilt stops this far (radians) from straight up or down */
    private static final double TILT_LIMIT = 0.05;

    /**
     * The mouse position at the last event. Each drag turns or zooms by the step since then, not
     * since the press.
     */
    private int d_lastX, d_lastY;

    @Override
    public Cursor getCursor(CursorTool tool) {
        return Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
    }

    @Override
    public void mousePressed(CursorTool tool, MouseEvent e) {
        d_lastX = e.getX();
        d_lastY = e.getY();
    }

    @Override
    public void mouseDragged(CursorTool tool, MouseEvent e) {
        int dx = e.getX() - d_lastX, dy = e.getY() - d_lastY;
        d_lastX = e.getX();
        d_lastY = e.getY();
        Camera cam = tool.getView().getCamera();
        // Right button or Ctrl zooms, and only vertical movement counts. Otherwise the drag turns
        // and tilts.
        if (SwingUtilities.isRightMouseButton(e) || e.isControlDown())
            zoom(cam, dy);
        else
            turn(cam, dx, dy);
        tool.getAttachedComponent().repaint();
    }

    private static void zoom(Camera cam, int dy) {
        Point3d loc = new Point3d(cam.getLocation());
        Point3d ref = cam.getReference();
        Vector3d toLoc = new Vector3d();
        toLoc.sub(loc, ref);
        // Dragging down 20 pixels gives 1.1, 10% farther from the centre. The 0.05 floor, reached
        // from 190 pixels up, keeps the camera from reaching or passing the centre.
        double scale = Math.max(0.05, 1.0 + dy * ZOOM_RATE);
        toLoc.scale(scale);
        loc.add(ref, toLoc);
        cam.setLocation(loc, ref, cam.getUpVector());
    }

    private static void turn(Camera cam, int dx, int dy) {
        Point3d ref = cam.getReference();
        Vector3d toLoc = new Vector3d();
        toLoc.sub(cam.getLocation(), ref);

        // turn about the vertical axis through the centre
        Matrix3d rot = new Matrix3d();
        // A positive dx gives a negative angle about +z, so dragging right turns the camera
        // clockwise as seen from above.
        rot.set(new AxisAngle4d(0, 0, 1, -dx * TURN_RATE));
        rot.transform(toLoc);

        // tilt about the horizontal axis across the view, kept short of vertical
        Vector3d right = new Vector3d();
        right.cross(toLoc, new Vector3d(0, 0, 1));
        // Looking straight along z, the cross product is zero and no tilt axis exists, so the tilt
        // is skipped.
        if (right.lengthSquared() > 1e-12) {
            // The sine is clamped to [-1, 1] so that rounding cannot make asin return NaN.
            double elev = Math.asin(Math.max(-1, Math.min(1, toLoc.z / toLoc.length())));
            // Elevation stays within about ±1.52 rad (π/2 − 0.05), so the view never lines up with
            // the +z up vector set below.
            double newElev = Math.max(-Math.PI / 2 + TILT_LIMIT, Math.min(Math.PI / 2 - TILT_LIMIT, elev + dy * TURN_RATE));
            right.normalize();
            // Rotating by the difference of the two angles makes the clamped elevation the result.
            rot.set(new AxisAngle4d(right, newElev - elev));
            rot.transform(toLoc);
        }

        Point3d loc = new Point3d();
        loc.add(ref, toLoc);
        cam.setLocation(loc, ref, new Vector3d(0, 0, 1));
    }
}

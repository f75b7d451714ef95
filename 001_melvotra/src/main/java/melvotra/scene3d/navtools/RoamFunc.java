/*
 * Moves the camera to walk through a model, using drag deltas measured from the previous event. A
 * left drag moves the location and the reference together along the view direction flattened to
 * the horizontal, and turns the view about world z. A right drag shifts both sideways and
 * vertically. A press and release with no drag in between is passed on to the selection function
 * as a click.
 */
package melvotra.scene3d.navtools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.SwingUtilities;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.gui.guiUtil;
import melvotra.scene3d.nativebuffered.Camera;

/**
 * Walks through the model: dragging up and down moves the eye forward and back along the
 * horizontal view direction, left and right turns it; with the right button the eye moves
 * sideways and up. Speed follows the model size. A click selects.
 */
public class RoamFunc<T extends CursorTool>
    extends AToolFunction<T>
{
    public static final Icon ICON = guiUtil.loadTeciIcon( "roam16.gif" );

    /** Fraction of the model size moved per pixel. */
    private static final double MOVE_RATE = 0.002;
    /**
     * Radians of turn per pixel dragged sideways; unlike the move step, it does not depend on
     * model size.
     */
    private static final double TURN_RATE = 0.005;

    private final SelectionFunc d_select;
    /**
     * World units per pixel; it stays at MOVE_RATE until setModelBounds is called.
     */
    private double d_speed = MOVE_RATE;
    private int d_lastX, d_lastY;
    /**
     * Tells a click from a drag: any drag event, even one of zero pixels, stops the selection on
     * release.
     */
    private boolean d_moved;

    public RoamFunc( SelectionFunc select ) {
        d_select = select;
    }

    /**
     * Sets the walking speed from the model size.
     */
    public void setModelBounds( AABox bounds ) {
        double size = bounds.isValid() ? bounds.getMin().distance( bounds.getMax() ) : 0.0;
        // Example: a box from (0,0,0) to (30,40,0) has a diagonal of 50, which gives 0.1 units per
        // pixel; an invalid or zero-size box falls back to a size of 1.
        d_speed = MOVE_RATE * (size > 0 ? size : 1.0);
    }

    @Override
    public Cursor getCursor( T tool ) {
        return Cursor.getPredefinedCursor( Cursor.MOVE_CURSOR );
    }

    @Override
    public void mousePressed( T tool, MouseEvent e ) {
        d_lastX = e.getX();
        d_lastY = e.getY();
        d_moved = false;
    }

    @Override
    public void mouseDragged( T tool, MouseEvent e ) {
        int dx = e.getX() - d_lastX, dy = e.getY() - d_lastY;
        d_lastX = e.getX();
        d_lastY = e.getY();
        d_moved = true;
        Camera cam = tool.getView().getCamera();
        Point3d loc = cam.getLocation(), ref = cam.getReference();
        Vector3d view = cam.getViewVector();
        Vector3d fwd = new Vector3d( view.x, view.y, 0 );
        // Looking straight up or down leaves no horizontal view component, so the up vector,
        // flattened, gives the forward direction instead.
        if( fwd.lengthSquared() < 1e-24 )
            fwd = cam.getUpVector();
        fwd.z = 0;
        fwd.normalize();
        if( SwingUtilities.isRightMouseButton( e ) ) {
            // Forward turned a quarter clockwise about z: forward (0,1,0) gives side (1,0,0), so
            // dragging right moves the eye right.
            Vector3d side = new Vector3d( fwd.y, -fwd.x, 0 );
            side.scale( dx * d_speed );
            // Screen y grows downward, so the sign flip makes an upward drag raise the eye.
            Vector3d up = new Vector3d( 0, 0, -dy * d_speed );
            loc.add( side );
            loc.add( up );
            ref.add( side );
            ref.add( up );
        } else {
            // Dragging up (negative dy) moves forward.
            fwd.scale( -dy * d_speed );
            loc.add( fwd );
            ref.add( fwd );
            Matrix3d rot = new Matrix3d();
            // The negative angle makes a drag to the right turn the view clockwise as seen from
            // above.
            rot.set( new AxisAngle4d( 0, 0, 1, -dx * TURN_RATE ) );
            rot.transform( view );
            // The reference becomes the moved location plus the turned view vector, so the turn is
            // about the eye rather than about the old reference.
            ref.add( loc, view );
        }
        cam.setLocation( loc, ref, cam.getUpVector() );
        tool.repaintSurface();
    }

    @Override
    public void mouseReleased( T tool, MouseEvent e ) {
        if( !d_moved && d_select != null ) {
            // The click is replayed as a press and release at one point, so the selection sees no
            // distance and selects a single item.
            d_select.mousePressed( tool, e );
            d_select.mouseReleased( tool, e );
        }
    }
}

/*
 * Zooms the camera through NavtoolUtil.zoom, which scales the view about a view-screen point. A
 * drag keeps the point chosen at press and turns each vertical step into an exponential factor.
 * The wheel uses the point of each wheel event. The point is the cursor when enableZoomAboutPoint
 * allows it, otherwise the surface centre.
 */
package melvotra.scene3d.navtools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.Icon;
import javax.vecmath.Point2d;

import melvotra.gui.guiUtil;

/**
 * Zooms the view: dragging down zooms out, up zooms in, about the pressed point; the wheel zooms
 * about the cursor.
 */
public class ZoomFunc
    extends AToolFunction<CursorTool>
{
    public static final Icon ICON = guiUtil.loadTeciIcon( "Zoom16.gif" );

    /** Zoom factor per pixel dragged (as exponent). */
    private static final double DRAG_RATE = 0.01;
    /** Zoom factor per wheel notch. */
    private static final double WHEEL_FACTOR = 1.15;

    /**
     * Null outside a drag, so drag events that come without a press are ignored.
     */
    private Point2d d_about;
    private int d_lastY;

    public ZoomFunc() {}

    @Override
    public Cursor getCursor( CursorTool tool ) {
        return Cursor.getPredefinedCursor( Cursor.N_RESIZE_CURSOR );
    }

    private Point2d about( CursorTool tool, MouseEvent e ) {
        if( enableZoomAboutPoint( tool ) )
            return NavtoolUtil.toViewScreen( tool, e );
        // Fallback point: the middle of the drawing surface, for example (400, 300) on an 800 by
        // 600 surface.
        return new Point2d( tool.getView().getSurface().getWidth() / 2.0,
                            tool.getView().getSurface().getHeight() / 2.0 );
    }

    @Override
    public void mousePressed( CursorTool tool, MouseEvent e ) {
        d_about = about( tool, e );
        d_lastY = e.getY();
    }

    @Override
    public void mouseDragged( CursorTool tool, MouseEvent e ) {
        if( d_about == null )
            return;
        // Example: 10 pixels down gives exp(0.1) ≈ 1.105, a factor above 1 that zooms out, and 10
        // pixels up gives about 0.905. Exponentials multiply, so two 5-pixel steps equal one
        // 10-pixel step.
        NavtoolUtil.zoom( tool.getView(), Math.exp( (e.getY() - d_lastY) * DRAG_RATE ), d_about );
        d_lastY = e.getY();
        tool.repaintSurface();
    }

    @Override
    public void mouseReleased( CursorTool tool, MouseEvent e ) {
        d_about = null;
    }

    @Override
    public void mouseWheelMoved( CursorTool tool, MouseWheelEvent e ) {
        // A rotation of +1 gives a factor of 1.15 and zooms out, and -1 gives about 0.87;
        // fractional rotations from precise wheels scale smoothly between these.
        NavtoolUtil.zoom( tool.getView(), Math.pow( WHEEL_FACTOR, e.getPreciseWheelRotation() ), about( tool, e ) );
        tool.repaintSurface();
    }
}

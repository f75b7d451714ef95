/*
 * Pans the view by the mouse movement between successive drag events. A press records the start
 * point. Each drag pans from the last point to the new one, stores the new one and repaints, and a
 * release clears it.
 */
package melvotra.scene3d.navtools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.vecmath.Point2d;

import melvotra.gui.guiUtil;

/**
 * Pans the view with the mouse.
 */
public class DragFunc
    extends AToolFunction<CursorTool>
{
    public static final Icon ICON = guiUtil.loadTeciIcon( "drag16.gif" );

    private Point2d d_last;

    public DragFunc() {}

    @Override
    public Cursor getCursor( CursorTool tool ) {
        return Cursor.getPredefinedCursor( Cursor.MOVE_CURSOR );
    }

    @Override
    public void mousePressed( CursorTool tool, MouseEvent e ) {
        d_last = NavtoolUtil.toViewScreen( tool, e );
    }

    @Override
    public void mouseDragged( CursorTool tool, MouseEvent e ) {
        Point2d p = NavtoolUtil.toViewScreen( tool, e );
        // A drag without a recorded press only sets the start point.
        if( d_last != null )
            NavtoolUtil.pan( tool.getView(), d_last, p );
        // Storing the new point makes each pan cover just the movement since the previous event.
        d_last = p;
        tool.repaintSurface();
    }

    @Override
    public void mouseReleased( CursorTool tool, MouseEvent e ) {
        d_last = null;
    }
}

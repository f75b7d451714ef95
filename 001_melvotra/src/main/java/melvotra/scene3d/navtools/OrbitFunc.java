/*
 * Orbits the camera during a drag, turning the eye 0.01 radians per pixel moved since the previous
 * event: horizontal motion turns it about the world z axis and vertical motion about the camera's
 * right vector, and then the view repaints.
 */
package melvotra.scene3d.navtools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import javax.swing.Icon;

import melvotra.gui.guiUtil;

/**
 * Turns the view about the camera's reference point with the mouse.
 */
public class OrbitFunc
    extends AToolFunction<CursorTool>
{
    public static final Icon ICON = guiUtil.loadTeciIcon( "orbit16.gif" );

    /**
     * Set on press; a drag event with no press before it uses whatever values remain.
     */
    private int d_lastX, d_lastY;

    public OrbitFunc() {}

    @Override
    public Cursor getCursor( CursorTool tool ) {
        return Cursor.getPredefinedCursor( Cursor.HAND_CURSOR );
    }

    @Override
    public void mousePressed( CursorTool tool, MouseEvent e ) {
        d_lastX = e.getX();
        d_lastY = e.getY();
    }

    @Override
    public void mouseDragged( CursorTool tool, MouseEvent e ) {
        // Deltas are measured from the last event rather than from the press. For example, three
        // steps of 10 pixels to the right orbit 0.3 radians in total, and resetting the last
        // position below keeps the steps from adding up twice.
        NavtoolUtil.orbit( tool.getView().getCamera(),
                           (e.getX() - d_lastX) * NavtoolUtil.ORBIT_RATE,
                           (e.getY() - d_lastY) * NavtoolUtil.ORBIT_RATE );
        d_lastX = e.getX();
        d_lastY = e.getY();
        tool.repaintSurface();
    }
}

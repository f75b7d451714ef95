/*
 * Turns a mouse drag into a pan and a zoom. The press records the start point in view screen
 * coordinates. The release, if the box is large enough, brings the box centre to the view centre
 * and zooms about it.
 */
package melvotra.scene3d.navtools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.vecmath.Point2d;

import melvotra.gui.guiUtil;

/**
 * Zooms the view to a box dragged on the screen.
 */
public class ZoomBoxFunc
    extends AToolFunction<CursorTool>
{
    public static final Icon ICON = guiUtil.loadTeciIcon( "zoombox16.gif" );

    private Point2d d_start;

    public ZoomBoxFunc() {}

    @Override
    public Cursor getCursor( CursorTool tool ) {
        return Cursor.getPredefinedCursor( Cursor.CROSSHAIR_CURSOR );
    }

    @Override
    public boolean showDragGuides( CursorTool tool ) {
        return true;
    }

    @Override
    public void mousePressed( CursorTool tool, MouseEvent e ) {
        d_start = NavtoolUtil.toViewScreen( tool, e );
    }

    /**
     * The box centre comes to the centre of the view, and the box fills it.
     */
    @Override
    public void mouseReleased( CursorTool tool, MouseEvent e ) {
        if( d_start == null )
            return;
        Point2d end = NavtoolUtil.toViewScreen( tool, e );
        double w = tool.getView().getSurface().getWidth(), h = tool.getView().getSurface().getHeight();
        double bw = Math.abs( end.x - d_start.x ), bh = Math.abs( end.y - d_start.y );
        // Each side must reach PIXEL_TOL, so a click or a thin drag changes nothing; a surface of
        // zero size is also skipped.
        if( bw >= CursorTool.PIXEL_TOL && bh >= CursorTool.PIXEL_TOL && w > 0 && h > 0 ) {
            Point2d c = new Point2d( (end.x + d_start.x) / 2, (end.y + d_start.y) / 2 );
            Point2d vc = new Point2d( w / 2, h / 2 );
            NavtoolUtil.pan( tool.getView(), c, vc );
            // Panning first keeps the box centre fixed while zooming about the view centre.
            // Example: a 200 × 100 box in an 800 × 600 view gives max(0.25, 0.17) = 0.25.
            NavtoolUtil.zoom( tool.getView(), Math.max( bw / w, bh / h ), vc );
            tool.repaintSurface();
        }
        d_start = null;
    }
}

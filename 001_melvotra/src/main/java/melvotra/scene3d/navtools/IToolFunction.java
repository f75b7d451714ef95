package melvotra.scene3d.navtools;

import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import melvotra.animate.IAnimSession;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.util.Pair;

/**
 * The behaviour of a CursorTool: what its mouse and key events do.
 */
public interface IToolFunction<T extends CursorTool>
{
    /**
     * CompositeFunc and MultiFunc pass activate and deactivate to all of their parts, but events
     * only to the part handling the gesture.
     */
    void activate( T tool );

    void deactivate( T tool );

    /**
     * Drops an unfinished gesture; both composites clear their active function after it.
     */
    void cancel( T tool );

    void mousePressed( T tool, MouseEvent e );

    void mouseReleased( T tool, MouseEvent e );

    void mouseDragged( T tool, MouseEvent e );

    void mouseMoved( T tool, MouseEvent e );

    void mouseEntered( T tool, MouseEvent e );

    void mouseExited( T tool, MouseEvent e );

    void mouseWheelMoved( T tool, MouseWheelEvent e );

    void keyPressed( T tool, KeyEvent e );

    void keyReleased( T tool, KeyEvent e );

    /** One animation frame; true when no more are needed. */
    boolean animate( T tool, IAnimSession session );

    /** The cursor, or null for the tool's own. */
    Cursor getCursor( T tool );

    String getStatusMessage( T tool );

    boolean showDragGuides( T tool );

    boolean enableZoomAboutPoint( T tool );

    boolean isDrawable( T tool );

    boolean isAltMenuAccessEnabled();

    /**
     * The snap mode and an optional filter; AToolFunction gives NONE with a null filter.
     */
    Pair<SnapMode, IIsectFilter> getSnapInfo( T tool );

    ISnapConstraint getSnapConstraint( T tool );

    ISnapConstraint getDefaultConstraint( T tool );
}

/*
 * Gives every IToolFunction method a do-nothing or neutral default, so a concrete function
 * overrides only the events it handles. By default there is no snapping or constraint, the cursor
 * and status message are left to the tool, and drawing, zoom about a point and alt-menu access are
 * allowed.
 */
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
 * A tool function that does nothing: no snapping, no constraint, the tool's cursor.
 */
public abstract class AToolFunction<T extends CursorTool>
    implements IToolFunction<T>
{
    @Override public void activate( T tool ) {}
    @Override public void deactivate( T tool ) {}
    /**
     * Forwards to the no-argument cancel, so subclasses can override that one when they don't need
     * the tool.
     */
    @Override public void cancel( T tool ) { cancel(); }

    /** Drops what the function has begun; cancel(tool) calls it. */
    public void cancel() {}

    @Override public void mousePressed( T tool, MouseEvent e ) {}
    @Override public void mouseReleased( T tool, MouseEvent e ) {}
    @Override public void mouseDragged( T tool, MouseEvent e ) {}
    @Override public void mouseMoved( T tool, MouseEvent e ) {}
    @Override public void mouseEntered( T tool, MouseEvent e ) {}
    @Override public void mouseExited( T tool, MouseEvent e ) {}
    @Override public void mouseWheelMoved( T tool, MouseWheelEvent e ) {}
    @Override public void keyPressed( T tool, KeyEvent e ) {}
    @Override public void keyReleased( T tool, KeyEvent e ) {}

    @Override
    public boolean animate( T tool, IAnimSession session ) {
        // True means the function needs no further animation frames.
        return true;
    }

    @Override
    public Cursor getCursor( T tool ) {
        // Null leaves the cursor to the tool.
        return null;
    }

    @Override
    public String getStatusMessage( T tool ) {
        return null;
    }

    @Override
    public boolean showDragGuides( T tool ) {
        return false;
    }

    @Override
    public boolean enableZoomAboutPoint( T tool ) {
        return true;
    }

    @Override
    public boolean isDrawable( T tool ) {
        return true;
    }

    @Override
    public boolean isAltMenuAccessEnabled() {
        return true;
    }

    @Override
    public Pair<SnapMode, IIsectFilter> getSnapInfo( T tool ) {
        // A new pair each time; snapping is off, so no intersection filter is given.
        return new Pair<>( SnapMode.NONE, null );
    }

    @Override
    public ISnapConstraint getSnapConstraint( T tool ) {
        // Null means no constraint, both while snapping and as the default.
        return null;
    }

    @Override
    public ISnapConstraint getDefaultConstraint( T tool ) {
        return null;
    }
}

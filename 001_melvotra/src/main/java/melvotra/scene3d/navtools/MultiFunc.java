/*
 * Routes the mouse and key events of a cursor tool to one of four functions. A press picks the
 * function that owns the gesture and stores it in d_active. Drags, the release, the cursor and the
 * drag guides go to that owner alone. Moves, keys, drawing and snapping go to the owner, or
 * between gestures to the manipulation function or else the selection function. A left press
 * reaches the manipulation function first, and the gesture stays with it only when it then reports
 * an angled snap basis; otherwise selection takes over.
 */
package melvotra.scene3d.navtools;

import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.SwingUtilities;

import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.util.Pair;

/**
 * The select tool of the views: the left button manipulates a handle under the cursor (when a
 * manipulation function is given) or selects; the middle and right buttons drive two navigation
 * functions (e.g. orbit and pan); the wheel zooms through the right one.
 */
public class MultiFunc
    extends AToolFunction<CursorTool>
{
    /**
     * Optional: null turns manipulation off, and every use checks for it; d_select has no such
     * check and must be set.
     */
    private final ManipFunc d_manip;
    private final SelectionFunc d_select;
    private final IToolFunction<CursorTool> d_middle;
    private final IToolFunction<CursorTool> d_right;
    /**
     * Owner of the current gesture, set on press and cleared on release, cancel and deactivate,
     * except that it stays on d_manip while a manipulation is open.
     */
    private IToolFunction<CursorTool> d_active;

    public MultiFunc( ManipFunc manip, SelectionFunc select,
                      IToolFunction<CursorTool> middle, IToolFunction<CursorTool> right ) {
        d_manip = manip;
        d_select = select;
        d_middle = middle;
        d_right = right;
    }

    /**
     * The function handling the current press, or the one that would handle a left press.
     */
    public IToolFunction<CursorTool> getActiveFunc( CursorTool tool ) {
        if( d_active != null )
            return d_active;
        // With no gesture open the left-button choice is reported, preferring the manipulation
        // function even though a left press may still hand over to selection.
        return d_manip != null ? d_manip : d_select;
    }

    private boolean manipulating( CursorTool tool ) {
        // A non-null angled snap basis is the only sign used here that a manipulation is under
        // way.
        return d_manip != null && d_manip.getAngledSnapBasis( tool ) != null;
    }

    @Override
    public void activate( CursorTool tool ) {
        if( d_manip != null )
            d_manip.activate( tool );
        d_select.activate( tool );
    }

    @Override
    public void deactivate( CursorTool tool ) {
        if( d_manip != null )
            d_manip.deactivate( tool );
        d_select.deactivate( tool );
        // Clearing the owner here means a later activation starts with no gesture open.
        d_active = null;
    }

    @Override
    public void cancel( CursorTool tool ) {
        if( d_active != null )
            d_active.cancel( tool );
        d_active = null;
    }

    @Override
    public void mousePressed( CursorTool tool, MouseEvent e ) {
        if( SwingUtilities.isMiddleMouseButton( e ) ) {
            d_active = d_middle;
        } else if( SwingUtilities.isRightMouseButton( e ) ) {
            d_active = d_right;
            // The manipulation function also sees right presses, before the right function does,
            // but it does not become their owner.
            if( d_manip != null )
                d_manip.mousePressed( tool, e );
        } else {
            if( d_manip != null )
                d_manip.mousePressed( tool, e );
            // Whether the manipulation function reports a snap basis after seeing the press
            // decides who owns the rest of the gesture.
            d_active = manipulating( tool ) ? d_manip : d_select;
            // The manipulation function already received this press, so forwarding it below would
            // deliver it twice.
            if( d_active == d_manip )
                return;
        }
        d_active.mousePressed( tool, e );
    }

    @Override
    public void mouseDragged( CursorTool tool, MouseEvent e ) {
        if( d_active != null )
            d_active.mouseDragged( tool, e );
    }

    @Override
    public void mouseReleased( CursorTool tool, MouseEvent e ) {
        if( d_active != null )
            d_active.mouseReleased( tool, e );
        // a manipulation stays active until it is committed or cancelled
        d_active = manipulating( tool ) ? d_manip : null;
    }

    @Override
    public void mouseMoved( CursorTool tool, MouseEvent e ) {
        getActiveFunc( tool ).mouseMoved( tool, e );
    }

    @Override
    public void mouseWheelMoved( CursorTool tool, MouseWheelEvent e ) {
        // The wheel ignores d_active, so it reaches the right function even during a drag with
        // another button.
        if( d_right != null )
            d_right.mouseWheelMoved( tool, e );
    }

    @Override
    public void keyPressed( CursorTool tool, KeyEvent e ) {
        getActiveFunc( tool ).keyPressed( tool, e );
    }

    @Override
    public void keyReleased( CursorTool tool, KeyEvent e ) {
        getActiveFunc( tool ).keyReleased( tool, e );
    }

    @Override
    public Cursor getCursor( CursorTool tool ) {
        // Between gestures no function is asked and null is returned.
        return d_active != null ? d_active.getCursor( tool ) : null;
    }

    @Override
    public boolean showDragGuides( CursorTool tool ) {
        return d_active != null && d_active.showDragGuides( tool );
    }

    @Override
    public boolean isDrawable( CursorTool tool ) {
        return getActiveFunc( tool ).isDrawable( tool );
    }

    @Override
    public boolean isAltMenuAccessEnabled() {
        // Without a manipulation function, Alt menu access stays enabled.
        return d_manip == null || d_manip.isAltMenuAccessEnabled();
    }

    @Override
    public Pair<SnapMode, IIsectFilter> getSnapInfo( CursorTool tool ) {
        return getActiveFunc( tool ).getSnapInfo( tool );
    }

    @Override
    public ISnapConstraint getSnapConstraint( CursorTool tool ) {
        return getActiveFunc( tool ).getSnapConstraint( tool );
    }

    @Override
    public ISnapConstraint getDefaultConstraint( CursorTool tool ) {
        return getActiveFunc( tool ).getDefaultConstraint( tool );
    }
}

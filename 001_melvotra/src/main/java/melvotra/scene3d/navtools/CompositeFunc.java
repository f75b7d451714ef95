/*
 * Routes a tool's events to the sub-function mapped to each gesture. A press computes the gesture
 * code, which picks the active function for the drag and release that follow. Between gestures,
 * moves, keys, cursor and snap queries go to the LEFT function. Activation and deactivation reach
 * every registered function, and the wheel goes only to the WHEEL mapping.
 */
package melvotra.scene3d.navtools;

import java.awt.Cursor;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.util.Pair;

/**
 * Hands each mouse gesture to the function set for it. A gesture is a button plus a modifier:
 * {@link #LEFT}, {@link #MIDDLE} or {@link #RIGHT}, plus nothing, {@link #SHIFT} or
 * {@link #CTRL} (e.g. RIGHT + SHIFT = 5); the wheel is {@link #WHEEL}. A press picks the function
 * that gets the drag and release.
 */
public class CompositeFunc<T extends CursorTool>
    extends AToolFunction<T>
{
    /**
     * Buttons take 0..2 and the modifiers add 0, 3 or 6, so the nine sums 0..8 are distinct; for
     * example, MIDDLE + CTRL = 7. WHEEL = 9 lies outside that range.
     */
    public static final int LEFT = 0;
    public static final int MIDDLE = 1;
    public static final int RIGHT = 2;
    public static final int SHIFT = 3;
    public static final int CTRL = 6;
    public static final int WHEEL = 9;

    /**
     * Gesture code to function; a later setToolEvents call for the same code replaces the earlier
     * one.
     */
    private final Map<Integer, IToolFunction<? super T>> d_funcs = new HashMap<>();
    /**
     * Each function appears once, however many gestures map to it, so activate and deactivate
     * reach it once. A function whose gestures were all remapped stays here.
     */
    private final List<IToolFunction<? super T>> d_all = new ArrayList<>();
    /**
     * The function that took the current press; null between gestures.
     */
    private IToolFunction<? super T> d_active;

    public CompositeFunc() {}

    public void setToolEvents( IToolFunction<? super T> func, int... events ) {
        for( int ev : events )
            d_funcs.put( ev, func );
        if( !d_all.contains( func ) )
            d_all.add( func );
    }

    private static int modifier( InputEvent e ) {
        // Control wins when both keys are held, so Ctrl+Shift counts as CTRL.
        return e.isControlDown() ? CTRL : e.isShiftDown() ? SHIFT : 0;
    }

    private static int event( MouseEvent e ) {
        // Right is tested before middle; any other button counts as LEFT.
        int button = SwingUtilities.isRightMouseButton( e ) ? RIGHT
            : SwingUtilities.isMiddleMouseButton( e ) ? MIDDLE : LEFT;
        return button + modifier( e );
    }

    private IToolFunction<? super T> current() {
        // Without a gesture in progress, the LEFT function stands in, and it may be null if LEFT
        // is unmapped.
        return d_active != null ? d_active : d_funcs.get( LEFT );
    }

    @Override
    public void activate( T tool ) {
        for( IToolFunction<? super T> f : d_all )
            f.activate( tool );
    }

    @Override
    public void deactivate( T tool ) {
        for( IToolFunction<? super T> f : d_all )
            f.deactivate( tool );
        // Clears the gesture so a later drag or release is not routed to a function from before.
        d_active = null;
    }

    @Override
    public void cancel( T tool ) {
        // Only the function of the gesture in progress is cancelled.
        if( d_active != null )
            d_active.cancel( tool );
        d_active = null;
    }

    @Override
    public void mousePressed( T tool, MouseEvent e ) {
        // An unmapped gesture leaves d_active null, so its drag and release are ignored.
        d_active = d_funcs.get( event( e ) );
        if( d_active != null )
            d_active.mousePressed( tool, e );
    }

    @Override
    public void mouseDragged( T tool, MouseEvent e ) {
        if( d_active != null )
            d_active.mouseDragged( tool, e );
    }

    @Override
    public void mouseReleased( T tool, MouseEvent e ) {
        if( d_active != null )
            d_active.mouseReleased( tool, e );
        // Ends the gesture; later moves and keys go back to the LEFT function.
        d_active = null;
    }

    @Override
    public void mouseMoved( T tool, MouseEvent e ) {
        IToolFunction<? super T> f = current();
        if( f != null )
            f.mouseMoved( tool, e );
    }

    @Override
    public void mouseWheelMoved( T tool, MouseWheelEvent e ) {
        // Wheel events ignore modifiers and go only to the WHEEL mapping.
        IToolFunction<? super T> f = d_funcs.get( WHEEL );
        if( f != null )
            f.mouseWheelMoved( tool, e );
    }

    @Override
    public void keyPressed( T tool, KeyEvent e ) {
        IToolFunction<? super T> f = current();
        if( f != null )
            f.keyPressed( tool, e );
    }

    @Override
    public void keyReleased( T tool, KeyEvent e ) {
        IToolFunction<? super T> f = current();
        if( f != null )
            f.keyReleased( tool, e );
    }

    @Override
    public Cursor getCursor( T tool ) {
        IToolFunction<? super T> f = current();
        return f != null ? f.getCursor( tool ) : null;
    }

    @Override
    public boolean showDragGuides( T tool ) {
        // Guides show only while a gesture is in progress, never between gestures.
        return d_active != null && d_active.showDragGuides( tool );
    }

    @Override
    public Pair<SnapMode, IIsectFilter> getSnapInfo( T tool ) {
        IToolFunction<? super T> f = current();
        // With no function at all, falls back to no snapping.
        return f != null ? f.getSnapInfo( tool ) : super.getSnapInfo( tool );
    }

    @Override
    public ISnapConstraint getSnapConstraint( T tool ) {
        IToolFunction<? super T> f = current();
        return f != null ? f.getSnapConstraint( tool ) : null;
    }
}

/*
 * Records the view-screen point of a press and, on release, chooses between a click and a box.
 * When the release is beyond the tool's tolerance from the press, the selection logic gets both
 * corners; otherwise it gets only the release point. d_start also serves as the in-progress flag
 * that turns the drag guides on, and release and cancel clear it.
 */
package melvotra.scene3d.navtools;

import java.awt.event.MouseEvent;

import javax.vecmath.Point2d;

import melvotra.scene3d.picking.GeomPicker;

/**
 * Selects with the mouse: a click selects what is under it, a drag selects what is in the box.
 */
public class SelectionFunc
    extends AToolFunction<CursorTool>
{
    private final GeomPicker d_picker;
    private final ISelectionLogic d_logic;
    /**
     * Null when no press is pending; a release without a press before it does nothing.
     */
    private Point2d d_start;

    public SelectionFunc( GeomPicker picker, ISelectionLogic logic ) {
        d_picker = picker;
        d_logic = logic;
    }

    @Override
    public boolean showDragGuides( CursorTool tool ) {
        return d_start != null;
    }

    @Override
    public void mousePressed( CursorTool tool, MouseEvent e ) {
        d_start = NavtoolUtil.toViewScreen( tool, e );
    }

    @Override
    public void mouseReleased( CursorTool tool, MouseEvent e ) {
        if( d_start == null )
            return;
        Point2d end = NavtoolUtil.toViewScreen( tool, e );
        if( CursorTool.aboveTolerance( CursorTool.TOLMODE_X_AND_Y, d_start, end ) )
            d_logic.selectMultiple( tool, e, d_start, end, d_picker );
        else
            d_logic.selectSingle( tool, e, end, d_picker );
        d_start = null;
        // The repaint removes the drag guides, which turned off when d_start was cleared.
        tool.repaintSurface();
    }

    @Override
    public void cancel( CursorTool tool ) {
        d_start = null;
    }
}

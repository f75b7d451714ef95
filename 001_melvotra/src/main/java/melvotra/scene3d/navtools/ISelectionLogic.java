package melvotra.scene3d.navtools;

import java.awt.event.MouseEvent;
import java.util.Collection;

import javax.vecmath.Point2d;

import melvotra.scene3d.picking.GeomPicker;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.IsectInfo;
import melvotra.util.TaskProgress;

/**
 * What a click or a dragged box selects in a view.
 */
public interface ISelectionLogic
{
    /** A click at the view screen point. */
    void selectSingle( CursorTool tool, MouseEvent e, Point2d viewPoint, GeomPicker picker );

    /** A box between two view screen corners. */
    void selectMultiple( CursorTool tool, MouseEvent e, Point2d viewPoint1, Point2d viewPoint2, GeomPicker picker );

    /**
     * What a click at the view screen point hits, best first.
     */
    static Collection<IsectInfo> find( CursorTool tool, GeomPicker picker, Point2d viewPoint, IIsectFilter filter ) {
        // A click uses CursorTool.SNAP_PIXEL_TOL as the pick tolerance in pixels and a fresh
        // TaskProgress per call.
        return picker.pick( new TaskProgress(), GeomPicker.Mode.PICK, viewPoint, CursorTool.SNAP_PIXEL_TOL, filter );
    }

    /**
     * The objects in the box between two view screen corners.
     */
    static Collection<Object> find( CursorTool tool, GeomPicker picker, Point2d viewPoint1, Point2d viewPoint2,
                                    IIsectFilter filter ) {
        // Box picking takes just the two corners and the filter.
        return picker.pickBox( viewPoint1, viewPoint2, filter );
    }
}

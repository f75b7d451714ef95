package melvotra.scene3d.navtools;

import java.awt.event.MouseEvent;

import javax.vecmath.Point2d;

import melvotra.scene3d.picking.GeomPicker;

/**
 * What a click or a dragged box selects in a view.
 */
public interface ISelectionLogic
{
    /** A click at the view screen point. */
    void selectSingle( CursorTool tool, MouseEvent e, Point2d viewPoint, GeomPicker picker );

    /** A box between two view screen corners. */
    void selectMultiple( CursorTool tool, MouseEvent e, Point2d viewPoint1, Point2d viewPoint2, GeomPicker picker );
}

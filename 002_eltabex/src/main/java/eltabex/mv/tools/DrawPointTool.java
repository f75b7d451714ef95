/*
 * Shows a Point at the latest history point in preview slot 0 on each move, and finishes when a
 * point is committed. finish reports whether a point exists, and reset removes the preview and
 * forgets the point.
 */
package eltabex.mv.tools;

import java.util.List;

import javax.vecmath.Point3d;

import eltabex.Intl;
import eltabex.mv.gui.ValueEditorUtil;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.Point;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.gui.ValueEditor;
import melvotra.scene3d.navtools.IToolController;
import melvotra.scene3d.tools.MouseHistory;

/**
 * Places a point object (device, HVAC node, particle location) with one click;
 * before the click the point follows the snapped cursor.
 */
public class DrawPointTool extends ADrawTool {
    private Point d_point = null;

    public DrawPointTool(IToolController controller, DrawProps toolProps) {
        super(controller, toolProps, DrawProps.GeomSpace.S3D);
    }

    @Override
    public Class<? extends IGeom> getGeomType() {
        return Point.class;
    }

    @Override
    protected void initValueEditor(ValueEditor editor) {
        ValueEditorUtil.configureLocation(editor, Intl.intl("Location (x,y,z)"));
    }

    @Override
    public void pointAdded(MouseHistory history, MouseHistory.Point p) {
        List<Point3d> points = history.getAllPoints();
        // With no history points the preview is removed, and the method returns without
        // repainting, unlike the path below.
        if (points.isEmpty()) {
            d_point = null;
            fireRemove(0);
            return;
        }
        // Only the last point counts, so each move replaces the previous preview; the copy keeps
        // the history's point from being shared.
        d_point = new Point(new Point3d(points.get(points.size() - 1)));
        fireUpdate(0, GeomNodeUtil.newNode(d_point), null);
        if (p.committed)
            finish();
        repaintSurface();
    }

    @Override
    public void finish() {
        // After a committed click d_point is still set, so success is reported; reset afterwards
        // clears it.
        fireFinish(d_point != null);
        super.finish();
    }

    @Override
    public void reset() {
        fireRemove(0);
        d_point = null;
        super.reset();
    }
}

/*
 * Builds the duct from the first two points in the mouse history and sends it as preview geometry
 * in slot 0 on each new point. It finishes when a point is committed. finish reports success only
 * when a duct exists, and reset clears slot 0 and the duct.
 */
package eltabex.mv.tools;

import java.util.List;

import javax.vecmath.Point3d;

import eltabex.Intl;
import eltabex.mv.gui.ValueEditorUtil;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.gui.ValueEditor;
import melvotra.scene3d.navtools.IToolController;
import melvotra.scene3d.tools.MouseHistory;

/**
 * Draws an HVAC duct as a straight segment between two clicked points; the
 * second end follows the cursor until it is clicked.
 */
public class DrawHvacDuctTool extends ADrawTool {
    private LineSeg d_duct = null;

    public DrawHvacDuctTool(IToolController controller, DrawProps toolProps) {
        super(controller, toolProps, DrawProps.GeomSpace.S3D);
    }

    @Override
    public Class<? extends IGeom> getGeomType() {
        return LineSeg.class;
    }

    @Override
    protected void initValueEditor(ValueEditor editor) {
        ValueEditorUtil.configureLocation(editor, Intl.intl("First Point (x,y,z)"));
        ValueEditorUtil.configureOffset(editor, null, Intl.intl("Offset (x,y,z)"), Intl.intl("Second Point (x,y,z)"));
    }

    @Override
    public void pointAdded(MouseHistory history, MouseHistory.Point p) {
        List<Point3d> points = history.getAllPoints();
        // Fewer than two points, or two equal points, give no segment; for example, a second click
        // on the first point clears the preview instead of making a zero-length duct.
        if (points.size() < 2 || points.get(0).equals(points.get(1))) {
            d_duct = null;
            fireRemove(0);
            repaintSurface();
            return;
        }
        // The ends are copied, so a later change to the history's points does not move the
        // segment.
        d_duct = new LineSeg(new Point3d(points.get(0)), new Point3d(points.get(1)));
        fireUpdate(0, GeomNodeUtil.newNode(d_duct), null);
        if (p.committed)
            finish();
        repaintSurface();
    }

    @Override
    public void finish() {
        fireFinish(d_duct != null);
        super.finish();
    }

    @Override
    public void reset() {
        fireRemove(0);
        d_duct = null;
        super.reset();
    }
}

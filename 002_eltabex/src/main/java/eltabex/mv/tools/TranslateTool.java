/*
 * Turns a two-click gesture in the model view into a translation. The first recorded click is the
 * anchor, and the current mouse point is the far end. Each new point redraws a red line and anchor
 * marker in the tool scene and pushes the anchor-to-pointer offset into the TransformMgr. Once two
 * points are committed, the tool finishes if the manager reports a valid transform.
 */
package eltabex.mv.tools;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.mv.ModelView;
import eltabex.mv.gui.ValueEditorUtil;
import eltabex.mv.manip.TransformMgr;

import melvotra.geometry.Util3D;
import melvotra.geometry.objs.GeomGroup;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.Point;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.gui.ValueEditor;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.UniformProps;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.scene3d.tools.MouseHistory;

/**
 * The TranslateTool allows a click-drag operation to occur to specify
 * a translation.
 */
public class TranslateTool extends ATransformTool implements ValueEditor.IListener {
    public TranslateTool(ModelView mv,
            TransformMgr xformMgr,
            ModelScene toolScene,
            DrawProps props) {
        super(mv, xformMgr, toolScene, props);
    }

    protected void initValueEditor(ValueEditor editor) {
        super.initValueEditor(editor);

        // After the base setup, the value editor shows the two fields LOCATION and OFFSET.
        ValueEditorUtil.configure(editor, new String[] {
                "LOCATION",
                "OFFSET"});
    }

    public void pointAdded(MouseHistory history, MouseHistory.Point p) {
        List<Point3d> points = getClickHistory().getAllPoints();

        Point3d p0 = points.size() >= 1 ? points.get(0) : null;
        // The far end is the incoming point p, not the second stored point, so the preview follows
        // the pointer while dragging.
        Point3d p1 = points.size() >= 2 ? p.p : null;

        update(p0, p1);

        // Committing a second point ends the tool, but only if finishIfValid finds the transform
        // valid.
        if (history.committedSize() >= 2)
            finishIfValid();
    }

    /** Finishes the tool if the current transform is valid. */
    public void finishIfValid() {
        if (getXformMgr().isTransformValid()) // see if we can get a valid transform
            super.finish();
    }

    private void update(Point3d p0, Point3d p1) {
        // update the tool display
        IPrimProps dprops = new IPrimProps.GenericProps(Color.RED,
                null,
                3.0,
                IPrimProps.DEF_STIPPLE,
                10.0,
                0);

        List<IGeom> geoms = new ArrayList<IGeom>();

        // With no points the group is empty; with only an anchor just the point marker is drawn.
        if (p1 != null)
            geoms.add(new LineSeg(p0, p1));
        if (p0 != null)
            geoms.add(new Point(p0));

        updateToolDisplay(GeomNodeUtil.newNode(new GeomGroup(geoms)),
                new UniformProps(dprops));

        // update the transform
        if (p1 != null) {
            // The offset is p1 minus p0: anchor (1,0,0) and pointer (4,2,0) give translate(3,2,0).
            // Without a far end the transform is reset to identity, so no stale offset remains.
            Vector3d dir = Util3D.vector(p0, p1);
            ITransform xform = TransformUtil.translate(dir.x, dir.y, dir.z);
            
            getXformMgr().modify(xform);
        }
        else
            getXformMgr().modify(TransformUtil.IDENTITY);

        // Repaints so the new preview geometry and transform show at once.
        repaintSurface();
    }

    /**
     * Answers false to the base class's working-plane snapping query.
     */
    protected boolean getSnapToWorkingPlane() {
        return false;
    }
}

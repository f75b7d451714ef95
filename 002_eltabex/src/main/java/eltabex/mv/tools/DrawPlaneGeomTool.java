package eltabex.mv.tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point3d;

import eltabex.Intl;
import eltabex.geom.Geometry;
import eltabex.gui.MenuBuilder;
import eltabex.mv.gui.ValueEditorUtil;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.GeomGroup;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.PlanarSurface;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.gui.ValueEditor;
import melvotra.gui.guiAction;
import melvotra.scene3d.navtools.IToolController;
import melvotra.scene3d.tools.MouseHistory;

/**
 * Draws axis planes (2D slices, mesh split planes) through clicked points. The
 * plane's axis is the tool's AXIS property, or, when that is automatic, the
 * chooser's pick (e.g. the axis of the mesh edge nearest the cursor).
 */
public class DrawPlaneGeomTool extends ADrawTool {

    /** Chooses the axis of the plane through a point when the axis is automatic. */
    public interface IAutoAxisChooser {
        /** @return the axis, or null when none fits */
        Geometry.Axis chooseAxis(DrawPlaneGeomTool tool, Point3d p);
    }

    /** whether several planes are drawn before the tool finishes */
    private final boolean d_multiPlane;
    private final IAutoAxisChooser d_chooser;
    private final List<Plane3d> d_planes = new ArrayList<>();
    private Plane3d d_preview;

    /**
     * @param multiPlane  whether several planes are drawn before finishing (finished from the
     *                    context menu); otherwise a click finishes
     * @param showPreview whether the plane follows the cursor before the click
     */
    public DrawPlaneGeomTool(IToolController controller, DrawProps toolProps, boolean multiPlane,
            boolean showPreview, IAutoAxisChooser chooser) {
        super(controller, toolProps, DrawProps.GeomSpace.S3D);
        d_multiPlane = multiPlane;
        d_chooser = chooser;
    }

    @Override
    public Class<? extends IGeom> getGeomType() {
        return PlanarSurface.class;
    }

    @Override
    protected void initValueEditor(ValueEditor editor) {
        ValueEditorUtil.configureLocation(editor, Intl.intl("Plane Location (x,y,z)"));
    }

    /** @return the axes a plane may be across: the AXIS property, or all when automatic */
    public List<Geometry.Axis> getAllowableAxes() {
        Geometry.Axis axis = getProps().get(DrawProps.AXIS);
        // A set AXIS gives one axis; a null AXIS means automatic, allowing all.
        return axis != null ? Collections.singletonList(axis) : Arrays.asList(Geometry.Axis.values());
    }

    /** @return the planes drawn so far */
    public List<Plane3d> getPlanes() {
        // A copy, so callers cannot change the tool's planes.
        return new ArrayList<>(d_planes);
    }

    private Plane3d planeThrough(Point3d p) {
        List<Geometry.Axis> axes = getAllowableAxes();
        // A single allowed axis wins, then the chooser; with no chooser, or a null choice, the
        // axis nearest the camera's view direction is used.
        Geometry.Axis axis = axes.size() == 1 ? axes.get(0) : d_chooser != null ? d_chooser.chooseAxis(this, p) : null;
        // Axis ordinals are used as coordinate indices: 0 is X, 1 is Y, 2 is Z.
        int ix = axis != null ? axis.ordinal() : Util3D.getClosestAxis(getView().getCamera().getViewVector());
        double[] n = new double[3];
        n[ix] = 1.0;
        double val = ix == 0 ? p.x : ix == 1 ? p.y : p.z;
        // Plane ax+by+cz+d=0 with a unit normal on the axis; e.g. axis Y through y=3 gives (0, 1,
        // 0, -3).
        return new Plane3d(n[0], n[1], n[2], -val);
    }

    private void updateDisplay() {
        List<IGeom> geoms = new ArrayList<>();
        for (Plane3d plane : d_planes)
            geoms.add(new PlanarSurface(plane));
        if (d_preview != null)
            geoms.add(new PlanarSurface(d_preview));
        // With nothing to show the display is removed rather than given an empty node.
        if (geoms.isEmpty())
            fireRemove(0);
        else
            fireUpdate(0, GeomNodeUtil.newNode(geoms.size() == 1 ? geoms.get(0) : new GeomGroup(geoms)), null);
        repaintSurface();
    }

    @Override
    public void pointAdded(MouseHistory history, MouseHistory.Point p) {
        List<Point3d> points = history.getAllPoints();
        // The preview follows the latest point; with no points it is cleared.
        d_preview = points.isEmpty() ? null : planeThrough(points.get(points.size() - 1));
        // A committed point keeps its plane and clears the preview so the plane is not shown
        // twice.
        if (p.committed && d_preview != null) {
            d_planes.add(d_preview);
            d_preview = null;
        }
        updateDisplay();
        // Single-plane mode finishes on the first click; multi-plane mode waits for the Finish
        // menu item.
        if (p.committed && !d_multiPlane)
            finish();
    }

    @Override
    protected void addContextMenuActions(MenuBuilder builder) {
        // Finish is offered only once at least one plane exists.
        if (d_multiPlane && !d_planes.isEmpty()) {
            builder.add(new guiAction(Intl.intl("Finish")) {
                private static final long serialVersionUID = 1L;

                @Override
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    finish();
                }
            });
            builder.addSeparator();
        }
        super.addContextMenuActions(builder);
    }

    @Override
    public void finish() {
        // The preview is dropped first so only committed planes stay shown when finishing.
        d_preview = null;
        updateDisplay();
        // The drawing succeeds only with at least one plane.
        fireFinish(!d_planes.isEmpty());
        super.finish();
    }

    @Override
    public void reset() {
        fireRemove(0);
        d_planes.clear();
        d_preview = null;
        super.reset();
    }
}

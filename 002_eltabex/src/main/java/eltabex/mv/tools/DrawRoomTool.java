/*
 * Builds a rectangular room outline as a WallGeom from two clicked points and previews it to the
 * tool's listeners under the single id 0. Each added point calls updateRoom, which rebuilds the
 * wall from the first two history points. Once two points are committed, the tool finishes and
 * reports whether a wall exists. The alignment field is shared by the toggle listener, the context
 * menu actions and constructGeom, and every alignment change rebuilds the preview.
 */
package eltabex.mv.tools;

import java.util.List;

import javax.vecmath.Point3d;

import eltabex.Intl;
import eltabex.geom.Geometry;
import eltabex.gui.MenuBuilder;
import eltabex.mv.gui.ValueEditorUtil;

import melvotra.geometry.Util3D;
import melvotra.geometry.objs.ICurve;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.PolyLine;
import melvotra.geometry.objs.WallGeom;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.gui.BooleanAction;
import melvotra.gui.ValueEditor;
import melvotra.scene3d.navtools.IToolController;
import melvotra.scene3d.tools.MouseHistory;

public class DrawRoomTool extends ADrawTool {
    /**
     * Last built wall, or null while fewer than two points exist or they share an x or a y; finish
     * uses it to decide whether to commit.
     */
    private WallGeom d_wall = null;
    private WallGeom.Alignment d_alignment = WallGeom.Alignment.LEFT;

    public DrawRoomTool(IToolController mv, DrawProps toolProps) {
        super(mv, toolProps, DrawProps.GeomSpace.S3D);
        // Toggling the tool cycles the wall alignment and repaints, so the rebuilt preview shows
        // at once.
        addToggleListener(new IToggleListener() {
            @Override
            public void toolToggled(IPyroTool tool) {
                incrementAlignment();
                repaintSurface();
            }
        });
    }

    @Override
    public Class getGeomType() {
        return WallGeom.class;
    }

    @Override
    protected void initValueEditor(ValueEditor editor) {
        ValueEditorUtil.configureLocation(editor, Intl.intl("First Point (x,y,z)"));
        ValueEditorUtil.configureOffset(editor, null,
            Intl.intl("Dimensions (L,W,H)"), Intl.intl("Second Point (x,y,z)"));
    }

    @Override
    protected void addContextMenuActions(MenuBuilder builder) {
        // The three entries form one exclusive group; each starts selected only if it matches the
        // alignment current when the menu is built.
        builder.addMutuallyExclusive(
            new AlignmentAction(Intl.intl("Align wall to left"), WallGeom.Alignment.LEFT),
            new AlignmentAction(Intl.intl("Align wall to right"), WallGeom.Alignment.RIGHT),
            new AlignmentAction(Intl.intl("Align wall to center"), WallGeom.Alignment.CENTER));
        super.addContextMenuActions(builder);
    }

    protected class AlignmentAction extends BooleanAction {
        private static final long serialVersionUID = 2354631256275798741L;
        private final WallGeom.Alignment d_alignment;

        public AlignmentAction(String desc, WallGeom.Alignment alignment) {
            super(desc, alignment == DrawRoomTool.this.d_alignment);
            d_alignment = alignment;
        }

        /**
         * Deselection of the other group entries also reaches this method and is ignored, so only
         * the newly chosen alignment is applied.
         */
        @Override
        protected void stateChanged() {
            if (isSelected())
                setAlignment(d_alignment);
        }
    }

    /**
     * Cycles LEFT to RIGHT to CENTER and back to LEFT; any other value also goes to LEFT.
     */
    protected void incrementAlignment() {
        WallGeom.Alignment newAlign;
        switch (d_alignment) {
        case LEFT:
            newAlign = WallGeom.Alignment.RIGHT;
            break;
        case RIGHT:
            newAlign = WallGeom.Alignment.CENTER;
            break;
        default:
            newAlign = WallGeom.Alignment.LEFT;
            break;
        }
        setAlignment(newAlign);
    }

    protected void setAlignment(WallGeom.Alignment alignment) {
        d_alignment = alignment;
        updateRoom();
    }

    @Override
    public void pointAdded(MouseHistory history, MouseHistory.Point p) {
        updateRoom();
        // Two committed points fully define the rectangle, so the second commit ends the tool.
        if (history.committedSize() >= 2)
            finish();
        repaintSurface();
    }

    private void updateRoom() {
        List<Point3d> points = getClickHistory().getAllPoints();
        // Points beyond the second are ignored.
        d_wall = points.size() < 2 ? null : constructGeom(points.get(0), points.get(1));
        // Slot 0 is the only preview id used here; a null wall withdraws any earlier preview.
        if (d_wall != null)
            fireUpdate(0, GeomNodeUtil.newNode(d_wall), null);
        else
            fireRemove(0);
    }

    private WallGeom constructGeom(Point3d p1, Point3d p2) {
        // If the points share an x or a y, the rectangle would have zero area, so null is returned
        // and nothing is previewed. Example: p1 (0,0,2) and p2 (4,3,7) give corners (0,0,2),
        // (4,0,2), (4,3,2), (0,3,2) and back to (0,0,2); the z of p2 is not used.
        if (p1.x != p2.x && p1.y != p2.y) {
            DrawProps props = getProps();
            double z = p1.z;
            // closed rectangle at the height of the first point
            Point3d[] points = new Point3d[] {
                new Point3d(p1.x, p1.y, z),
                new Point3d(p2.x, p1.y, z),
                new Point3d(p2.x, p2.y, z),
                new Point3d(p1.x, p2.y, z),
                new Point3d(p1.x, p1.y, z),
            };
            ICurve curve = newCurve(points);
            // The thickness is taken as an absolute value, so a negative setting gives the same
            // width; the height is passed as it is.
            return new WallGeom(curve, d_alignment,
                Math.abs(props.get(DrawProps.THICKNESS).getValue(Geometry.LU)),
                props.get(DrawProps.HEIGHT).getValue(Geometry.LU));
        }
        return null;
    }

    private static ICurve newCurve(Point3d... verts) {
        // After duplicate removal, exactly two vertices become a LineSeg and any other count
        // becomes a PolyLine.
        verts = Util3D.deleteDupPoints(0, false, verts);
        return verts.length == 2 ? new LineSeg(verts[0], verts[1]) : new PolyLine(verts);
    }

    @Override
    public void finish() {
        // Commit is requested only when a wall was built.
        fireFinish(d_wall != null);
        super.finish();
    }

    @Override
    public void reset() {
        // Withdraws the preview in slot 0 before the base reset.
        fireRemove(0);
        d_wall = null;
        super.reset();
    }
}

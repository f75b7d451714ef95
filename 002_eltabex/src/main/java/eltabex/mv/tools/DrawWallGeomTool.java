/*
 * Draws a wall as a WallGeom along the clicked points, previews it under id 0 and rebuilds it
 * after every point, alignment change or finish. A drag that commits a second point ends the wall
 * as one segment. Otherwise drawing continues until the path closes on its first point, or until
 * the Finish action or Enter is used. finish finalizes the click history, rebuilds once more and
 * commits only if a wall exists. The alignment field is shared by the toggle listener, the context
 * menu and newWall.
 */
package eltabex.mv.tools;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;

import javax.vecmath.Point3d;

import eltabex.Intl;
import eltabex.geom.Geometry;
import eltabex.gui.MenuBuilder;

import melvotra.geometry.objs.ICurve;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.PolyLine;
import melvotra.geometry.objs.WallGeom;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.gui.BooleanAction;
import melvotra.gui.guiAction;
import melvotra.scene3d.navtools.IToolController;
import melvotra.scene3d.tools.MouseHistory;

public class DrawWallGeomTool extends ADrawTool
        implements MouseHistory.IListener {
    /**
     * Current preview wall, or null while fewer than two points exist.
     */
    private WallGeom d_wall;
    private WallGeom.Alignment d_alignment = WallGeom.Alignment.LEFT;

    public DrawWallGeomTool(IToolController mv, DrawProps toolProps) {
        super(mv, toolProps, DrawProps.GeomSpace.S3D);
        addToggleListener(new IToggleListener() {
            @Override
            public void toolToggled(IPyroTool tool) {
                incrementAlignment();
            }
        });
    }

    @Override
    public Class getGeomType() {
        return WallGeom.class;
    }

    @Override
    public void pointAdded(MouseHistory history, MouseHistory.Point p) {
        update();
        // A committed drag that leaves exactly two history points yields a single straight wall
        // and ends the tool; any other commit ends it only if the path is closed.
        if (p.committed && p.dragged && history.getHistory().size() == 2 && d_wall != null)
            finish();
        else if (p.committed)
            finishIfClosed();
    }

    @Override
    protected void addContextMenuActions(MenuBuilder builder) {
        // Finish is offered once one committed segment exists; Close needs three committed points,
        // matching the three-point minimum in finishIfClosed.
        if (getClickHistory().committedSize() >= 2)
            builder.add(new FinishAction());
        if (getClickHistory().committedSize() >= 3)
            builder.add(new CloseAction());
        builder.addSeparator();
        builder.addMutuallyExclusive(
            new AlignmentAction(Intl.intl("Align wall to left"), WallGeom.Alignment.LEFT),
            new AlignmentAction(Intl.intl("Align wall to right"), WallGeom.Alignment.RIGHT),
            new AlignmentAction(Intl.intl("Align wall to center"), WallGeom.Alignment.CENTER));
        super.addContextMenuActions(builder);
    }

    protected class CloseAction extends guiAction {
        private static final long serialVersionUID = -1783748032522181284L;

        public CloseAction() {
            super(Intl.intl("&Close"));
        }

        public void actionPerformed(ActionEvent e) {
            // Appends the first history point's snapped position as a committed point, repeating
            // the start of the path to close it.
            getClickHistory().addPoint(getClickHistory().getHistory().getFirst().snap, true);
        }
    }

    protected class AlignmentAction extends BooleanAction {
        private static final long serialVersionUID = 1071723952695168321L;
        private final WallGeom.Alignment d_alignment;

        public AlignmentAction(String desc, WallGeom.Alignment alignment) {
            super(desc, alignment == DrawWallGeomTool.this.d_alignment);
            d_alignment = alignment;
        }

        @Override
        protected void stateChanged() {
            // Only the newly selected entry applies its alignment; deselection of the other
            // entries is ignored.
            if (isSelected())
                setAlignment(d_alignment);
        }
    }

    protected class FinishAction extends guiAction {
        private static final long serialVersionUID = -7182806987253734853L;

        public FinishAction() {
            super(Intl.intl("&Finish"));
        }

        public void actionPerformed(ActionEvent e) {
            finish();
        }
    }

    private void finishIfClosed() {
        Deque<MouseHistory.Point> refPoints = getClickHistory().getHistory();
        // The path counts as closed when it has at least three history points and the first equals
        // the last.
        if (refPoints.size() >= 3
            && refPoints.peekFirst().equals(refPoints.peekLast()))
            finish();
    }

    @Override
    public void finish() {
        // Points are finalized before the last rebuild, so the committed wall uses the final
        // history.
        getClickHistory().finalizePoints();
        update();
        // Commit is requested only if a wall was built.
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

    @Override
    protected boolean getSnapToWorkingPlane() {
        // Points are not snapped to the working plane while walls are drawn.
        return false;
    }

    @Override
    public void keyPressed(KeyEvent e) {
        // Repainting is paused, so the base key handling and a possible finish repaint only once
        // at the end.
        pauseRepaint();
        super.keyPressed(e);
        switch (e.getKeyCode()) {
        case KeyEvent.VK_ENTER:
            finish();
            break;
        }
        resumeRepaint(true);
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
        update();
    }

    private void update() {
        // The old preview is withdrawn before a new one is built, so slot 0 never holds a stale
        // wall.
        if (d_wall != null) {
            fireRemove(0);
            d_wall = null;
        }
        // With fewer than two history points no wall is built and the preview stays cleared.
        if (getClickHistory().size() >= 2) {
            WallGeom geom = newWall(getClickHistory().getAllPoints());
            d_wall = geom;
            fireUpdate(0, GeomNodeUtil.newNode(geom), null);
        }
        updateStatusMessage();
        repaintSurface();
    }

    private WallGeom newWall(Collection<Point3d> points) {
        DrawProps props = getProps();
        Iterator<Point3d> pit = points.iterator();
        ICurve curve;
        // Two points give a LineSeg; more points give a PolyLine through all of them in iteration
        // order. The thickness is made absolute and the height is passed as it is.
        if (points.size() == 2)
            curve = new LineSeg(pit.next(), pit.next());
        else
            curve = new PolyLine(points.toArray(new Point3d[points.size()]));
        WallGeom geom = new WallGeom(curve, d_alignment,
            Math.abs(props.get(DrawProps.THICKNESS).getValue(Geometry.LU)),
            props.get(DrawProps.HEIGHT).getValue(Geometry.LU));
        return geom;
    }
}

/*
 * Moves the selection by the vector between two picks. The first pick is the base and the second
 * the destination, and their difference is stored as the TranslateManip move vector. The Func
 * handlers preview each point on mouse move, commit it on a left press, and on a left release also
 * commit a dragged second point before transforming. update keeps the second point in step when
 * the manip's move vector changes elsewhere, and TranslateDisp draws the base and move line.
 */
package merlin.mv.tools;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.util.Observable;

import javax.vecmath.Point3d;

import merlin.geom.Geometry;
import merlin.manip.TranslateManip;
import merlin.mv.ModelView;

import melvotra.scene3d.nativebuffered.GenericActor;
import melvotra.scene3d.nativebuffered.IDisplayable;
import melvotra.units.UnitPoint3D;

public class TranslateTool extends ATransformTool<TranslateManip> {
    private UnitPoint3D d_p1;
    private UnitPoint3D d_p2;
    private boolean   d_p1Committed;
    private boolean   d_p2Committed;

    private final TranslateDisp d_disp;

    public TranslateTool(ModelView mv) {
        super(mv, new Func());
        d_disp = new TranslateDisp();
    }

    public IDisplayable getDisplay() {
        return d_disp;
    }

    @Override
    public void update(Observable arg0, Object arg1) {
        if (props().aPropChanged(TranslateManip.TRANSFORM_CHANGED)) {
            // When the move vector changes and a base is committed, the second point is rebuilt as
            // base plus vector, keeping its committed flag.
            if (d_p1Committed) {
                UnitPoint3D moveVec = props().getMoveVec();
                if (moveVec != null) {
                    UnitPoint3D p2 = d_p1.add(moveVec);
                    setP2(p2, d_p2Committed);
                }
            }
        }
        super.update(arg0, arg1);
    }

    public class TranslateDisp extends GenericActor {
        public TranslateDisp() {
            setPointSize(10);
            setLineWidth(2);
        }

        public void update() {
            resetData();
            if (d_p1 != null) {
                Point3d p1 = d_p1.getPoint3dValue(Geometry.LENGTH_UNIT);
                addPoint(p1, Color.RED);
                if (d_p2 != null) {
                    addLine(p1, d_p2.getPoint3dValue(Geometry.LENGTH_UNIT),
                            Color.RED);
                }
            }
            finalizeData();

            repaintSurface();
        }
    }

    @Override
    public void reset() {
        d_p2 = null;
        d_p1 = null;
        d_p2Committed = false;
        d_p1Committed = false;
        d_disp.update();
    }

    private void setP1(UnitPoint3D base, boolean commit) {
        d_p1 = base;
        d_p1Committed = commit;
        d_disp.update();
    }

    private void setP2(UnitPoint3D base, boolean commit) {
        d_p2 = base;
        d_p2Committed = commit;
        // The move vector is p2 minus p1; for example, p1 (1,2,0) and p2 (4,6,0) give (3,4,0).
        // Both points must be non-null here.
        UnitPoint3D move = d_p2.sub(d_p1);
        props().setMoveVec(move);
        d_disp.update();
    }


    protected static class Func extends ATransformTool.Func<TranslateManip, TranslateTool> {

        Func() {
            super();
        }

        @Override
        public void mouseExited(TranslateTool tool, MouseEvent e) {
            // Leaving the view clears only a previewed base, so a committed base survives.
            if (!tool.d_p1Committed) {
                tool.setP1(null, false);
            }
        }

        @Override
        public void mouseMoved(TranslateTool tool, MouseEvent e) {
            if (!tool.d_p1Committed) {
                tool.setP1(tool.getFirstPoint(false), false);
            }
            else {
                // The destination preview comes from the current cursor pick and whether it
                // snapped, relative to the committed base.
                UnitPoint3D nextPoint = tool.getNextPoint(tool.d_p1,
                        tool.getP1().referenceSnap, tool.getP1().isSnapped());
                tool.setP2(nextPoint, false);
            }
        }

        @Override
        public void mousePressed(TranslateTool tool, MouseEvent e) {
            if (e.getButton() == MouseEvent.BUTTON1) { // Left mouse
                if (!tool.d_p1Committed) {
                    tool.setP1(tool.getFirstPoint(true), true);
                }
                else {
                    // Uses the press position (P0), whereas mouseMoved uses the current cursor
                    // (P1).
                    UnitPoint3D nextPoint = tool.getNextPoint(tool.d_p1,
                            tool.getP0().referenceSnap, tool.getP0().isSnapped());
                    tool.setP2(nextPoint, true);
                }
            }
        }

        @Override
        public void mouseReleased(TranslateTool tool, MouseEvent e) {
            final int pressedButton = e.getButton();
            if (pressedButton == MouseEvent.BUTTON1) { // Left mouse
                // Manip notifications are paused so the commit and transform are reported together
                // on resume.
                tool.props().pause();
                // Dragging past tolerance after pressing commits the destination at the release
                // point, so base and move can be set in one press-drag-release.
                if (tool.dragAboveTolerance(0)) {
                    UnitPoint3D nextPoint = tool.getNextPoint(tool.d_p1,
                            tool.getP1().referenceSnap, tool.getP1().isSnapped());
                    tool.setP2(nextPoint, true);
                }
                if (tool.props().canTransform()) {
                    tool.props().transform(e.getComponent());
                }
                tool.props().resume();
            }
        }
    }

}

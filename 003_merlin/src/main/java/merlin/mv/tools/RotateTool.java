/*
 * Builds a rotation from three picks: a base point, a reference direction and a target direction.
 * Both directions lie in the plane through the base that is normal to the rotation axis. The
 * signed angle between them becomes the angle on the RotateManip. The Func handlers move through
 * the steps recorded in d_step and the three committed flags, and uncommitted steps follow the
 * cursor as a preview. RotateDisp redraws the base, both rays and an angle arc from that shared
 * state, and a left-button release runs the transform once the manip reports it can.
 */
package merlin.mv.tools;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.geom.Arc2D;
import java.util.Arrays;
import java.util.Observable;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.geom.Geometry;
import merlin.manip.RotateManip;
import merlin.manip.TranslateManip;
import merlin.mv.ModelView;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import melvotra.geometry.Box3d;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.ShapeUtil;
import melvotra.geometry.Util;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.ShapeGeom;
import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.GenericActor;
import melvotra.scene3d.nativebuffered.IDisplayable;
import melvotra.scene3d.nativebuffered.View;
import melvotra.scene3d.navtools.CursorTool;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.theUtil;

public class RotateTool extends ATransformTool<RotateManip> {
    private final RotateDisp d_display;

    public RotateTool(ModelView mv) {
        super(mv, new Func());
        d_display = new RotateDisp();
    }

    public IDisplayable getDisplay() {
        return d_display;
    }

    @Override
    public void activate() {
        super.activate();
        Camera cam = getView().getCamera();
        // The camera view vector is negated so the rotation axis points back toward the viewer,
        // which makes the rotation plane parallel to the screen. It is normalized once here before
        // being stored.
        Vector3d axis = cam.getViewVector();
        axis.negate();
        axis.normalize();
        props().setRotateAxis(axis);
    }

    @Override
    public void update(Observable arg0, Object arg1) {
        // The overlay is rebuilt only when the manip reports a transform change, not on every
        // observed property.
        if (props().aPropChanged(TranslateManip.TRANSFORM_CHANGED)) {
            d_display.update();
        }
        super.update(arg0, arg1);
    }

    /**
     * RotateDisp draws with "greater than" comparisons on these steps, so their numeric order must
     * follow the order of the picks.
     */
    private static final int STEP_SETBASE        = 0;
    private static final int STEP_SETANGLEBASE   = 1;
    private static final int STEP_SETANGLE       = 2;
    private static final int STEP_TRANSFORM      = 3;

    /**
     * Direction from the base to the picked reference point, lying in the axis plane; null until
     * that point has been picked.
     */
    private Vector3d      d_angleBase = null;
    private int  d_step = STEP_SETBASE;
    private boolean d_angleBaseCommitted = false;

    /**
     * A committed flag means the value came from a click and is no longer replaced by the
     * mouse-move preview.
     */
    private boolean d_baseCommitted = false;
    private boolean d_angleCommitted = false;

    public class RotateDisp extends GenericActor {
        public RotateDisp() {
            setPointSize(10);
            setLineWidth(2);
        }

        @SuppressWarnings("boxing")
        private Point3d getInfP2(Point3d p1, Vector3d dir) {
            // Compute infinite p2
            View v = getView();
            Box3d frustum = v.getFrustum();
            for(Point3d[] face : frustum.getFaces()) {
                Plane3d plane = Util3D.simplePolygonPlane(Arrays.asList(face), true);
                if (plane == null) {
                    continue;
                }
                double t = Inter3D.linePlaneIntersectionT(p1, dir, plane, 0.000001);
                // Parallel faces (NaN) and hits at or behind the start point (t <= 1e-6) cannot be
                // the exit point.
                if (Double.isNaN(t) || theUtil.le0(t, 0.000001)) {
                    continue;
                }
                Point3d isect = Util3D.linePoint(p1, dir, t);
                if (Inter3D.pointInPoly(1e-6, isect, face)) {
                    return isect;
                }
            }
            Vector3d dirn = Util3D.normalize(dir);
            dirn.scale(1e20);
            return Util3D.add(p1, dirn);
        }

        public void update() {
            resetData();
            // Each nested step adds more: the red base point, then the red reference ray, then the
            // green rotated ray and the blue arc.
            if (d_step > STEP_SETBASE) {
                Point3d base = props().getBase()
                        .getPoint3dValue(Geometry.LENGTH_UNIT);
                addPoint(base, Color.RED);
                if (d_step > STEP_SETANGLEBASE) {
                    Vector3d dir = new Vector3d(d_angleBase);
                    dir.normalize();
                    Point3d p2 = getInfP2(base, dir);
                    addLine(base, p2, Color.RED);
                    if (d_step > STEP_SETANGLE) {
                        Vector3d axis = props().getAxis();
                        assert(axis != null);
                        double angle = props().getAngle()
                                .getValue(Geometry.ANGLE_UNIT);
                        AxisAngle4d aa = new AxisAngle4d(axis, angle);
                        Matrix4d mat = new Matrix4d();
                        mat.set(aa);
                        // The reference direction is rotated in place by the current angle about
                        // the axis, so the green ray shows where the reference ends up.
                        mat.transform(dir);
                        p2 = getInfP2(base, dir);
                        addLine(base, p2, Color.GREEN);

                        // determine drawing scale
                        double angleRadius = 1;
                        View view = getView();
                        // The arc radius is the world length of 25 screen pixels at the base, so
                        // the arc keeps the same on-screen size at any zoom.
                        angleRadius = view.screenToWorld(25, base);

                        // draw angle measurement
                        Vector3d localX = d_angleBase;
                        Vector3d localZ = props().getAxis();
                        Vector3d localY = Util3D.cross(localZ, localX);

                        Matrix4d xform = Util.translateMat(
                                base.x, base.y, base.z);
                        // The matrix columns are the local axes, so an arc drawn in the XY plane
                        // from angle 0 starts along the reference direction and sweeps within the
                        // rotation plane.
                        Matrix4d arcXform = new Matrix4d(
                                localX.x, localY.x, localZ.x, 0,
                                localX.y, localY.y, localZ.y, 0,
                                localX.z, localY.z, localZ.z, 0,
                                0, 0, 0, 1);
                        // The product is translation times frame, so arc points are first oriented
                        // and then moved to the base.
                        xform.mul(arcXform);

                        // The arc runs from 0 to the current angle, with the final flag chosen by
                        // the angle's sign.
                        final Arc2D.Double arc = ShapeUtil.newCircularArc(0, 0,
                                angleRadius, 0, angle, angle >= 0);
                        IGeom geom = new ShapeGeom(arc, xform);
                        // The shape is flattened into line segments with tolerance 0.1 and drawn
                        // in blue.
                        for(LineSeg seg : GeomUtil.convertToLineSegs(0.1, geom)) {
                            addLine(seg.p1, seg.p2, Color.BLUE);
                        }
                    }
                }
            }
            finalizeData();

            repaintSurface();
        }
    }

    @Override
    public void reset() {
        d_angleBase = null;
        d_angleCommitted = false;
        d_baseCommitted = false;
        d_angleBaseCommitted = false;
        d_step = STEP_SETBASE;
        d_display.update();
    }

    /**
     * A null base returns the manip to its default centre and the tool to the first step. Only a
     * non-null base can be committed.
     */
    private void setBase(UnitPoint3D base, boolean commit) {
        d_baseCommitted = (base != null) && commit;
        d_step = base != null ? STEP_SETANGLEBASE : STEP_SETBASE;
        if (base == null) {
            props().setBaseToCenter();
        }
        else {
            props().setBase(base);
        }
    }

    /**
     * A null direction, as when the pick misses the plane, keeps the tool waiting for the
     * reference pick and redraws without a ray.
     */
    private void setAngleBase(Vector3d angleBase, boolean commit) {
        d_angleBase = angleBase;
        d_angleBaseCommitted = commit && (angleBase != null);
        d_step = d_angleBase != null ? STEP_SETANGLE : STEP_SETANGLEBASE;
        d_display.update();
    }

    @SuppressWarnings("cast")
    private void setAngle(UnitDouble angle, boolean commit) {
        d_angleCommitted = angle != null && commit;
        d_step = angle == null ? STEP_SETANGLE : STEP_TRANSFORM;
        if (angle == null) {
            angle = new UnitDouble(0.0, NonSI.DEGREE_ANGLE);
        }
        props().setAngle(angle);
    }

    /**
     * The pick ray is intersected with the plane through the base normal to the axis. It returns
     * null when there is no intersection or when the hit is within 1e-6 of the base, since no
     * direction is defined there.
     */
    private Vector3d getAngleBase(UnitPoint3D p1, Point3d p2) {
        Vector3d axis = props().getAxis();
        Point3d p1a = p1.getPoint3dValue(Geometry.LENGTH_UNIT);
        Plane3d plane = new Plane3d(axis, p1a);
        CursorTool.Ray pickRay = getPickRay(p2);
        Point3d isect = Inter3D.linePlaneIntersection(pickRay.begin, pickRay.dir,
                plane, 1.e-6);
        if ((isect != null) && !p1a.epsilonEquals(isect, 1.e-6)) {
            return Util3D.vectorN(p1a, isect);
        }
        else {
            return null;
        }
    }

    /**
     * Uses the current cursor pick (P1), whereas mousePressed uses the press position (P0).
     */
    private void updateAngleBase(boolean commit) {
        setAngleBase(getAngleBase(props().getBase(), getP1().referenceSnap),
                commit);
    }

    /**
     * Uses the same plane as getAngleBase and measures, about the axis, the angle from the stored
     * reference direction to the base-to-hit direction, returned in radians. It requires
     * d_angleBase to be set and returns null on the same miss conditions.
     */
    private UnitDouble getAngle(UnitPoint3D p1, Point3d p2) {
        Vector3d axis = props().getAxis();
        Vector3d angleBase = d_angleBase;
        Point3d p1a = p1.getPoint3dValue(Geometry.LENGTH_UNIT);
        Plane3d plane = new Plane3d(axis, p1a);
        CursorTool.Ray pickRay = getPickRay(p2);
        Point3d isect = Inter3D.linePlaneIntersection(pickRay.begin, pickRay.dir,
                plane, 1.e-6);
        if ((isect != null) && !p1a.epsilonEquals(isect, 1.e-6)) {
            double angle = Util3D.angle(angleBase, Util3D.vectorN(p1a, isect),
                    axis);
            return new UnitDouble(angle, SI.RADIAN);
        }
        else {
            return null;
        }
    }

    private void updateAngle(boolean commit) {
        UnitDouble angle = getAngle(props().getBase(), getP1().referenceSnap);
        setAngle(angle, commit);
    }

    protected static class Func extends ATransformTool.Func<RotateManip, RotateTool>  {

        Func() {
            super();
        }

        @Override
        public void mouseExited(RotateTool tool, MouseEvent e) {
            // Leaving the view clears only a previewed base; a clicked base stays.
            if (!tool.d_baseCommitted) {
                tool.setBase(null, false);
            }
        }

        @Override
        public void mouseMoved(RotateTool tool, MouseEvent e) {
            if (!tool.d_baseCommitted) {
                tool.setBase(tool.getFirstPoint(false), false);
            }
            else {
                if (!tool.d_angleBaseCommitted) {
                    tool.updateAngleBase(false);
                }
                else {
                    // The existing commit flag is passed through, so hovering after the angle is
                    // committed keeps it committed.
                    tool.updateAngle(tool.d_angleCommitted);
                }
            }
        }

        @Override
        public void mousePressed(RotateTool tool, MouseEvent e) {
            if (e.getButton() == MouseEvent.BUTTON1) { // Left mouse
                if (!tool.d_baseCommitted) {
                    // A left press moves to the next uncommitted step and commits it using the
                    // press position.
                    tool.setBase(tool.getFirstPoint(true), true);
                }
                else {
                    if (!tool.d_angleBaseCommitted) {
                        tool.setAngleBase(tool.getAngleBase(tool.props().getBase(),
                                tool.getP0().referenceSnap), true);
                    }
                    else {
                        UnitDouble angle = tool.getAngle(tool.props().getBase(),
                                tool.getP0().referenceSnap);
                        tool.setAngle(angle, true);
                    }
                }
            }
        }

        @Override
        public void mouseReleased(RotateTool tool, MouseEvent e) {
            final int pressedButton = e.getButton();
            if (pressedButton == MouseEvent.BUTTON1) { // Left mouse
                // Manip notifications are paused so the commit and transform below are reported
                // together on resume.
                tool.props().pause();
                // A press that commits the base and then drags past tolerance commits the
                // reference direction at the release point, so base and direction can be set in
                // one gesture.
                if (tool.d_baseCommitted && !tool.d_angleBaseCommitted &&
                        tool.dragAboveTolerance(0)) {
                    tool.updateAngleBase(true);
                }
                if (tool.props().canTransform()) {
                    tool.props().transform(e.getComponent());
                }
                tool.props().resume();
            }
        }
    }
}

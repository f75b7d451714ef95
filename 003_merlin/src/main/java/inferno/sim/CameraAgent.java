package inferno.sim;

import inferno.data2.Camera;
import inferno.geom.Util;

import java.io.Serializable;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Quat4d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.util.theUtil;

public class CameraAgent implements Serializable, IAgent {

    static final long serialVersionUID = 1l;

    private final Camera d_cam;
    private IModifier d_modifier;
    private UpdatePacket d_update;
    private final PTZInit d_ptzInit;
    
    public CameraAgent(Camera cam) {
        d_cam = cam;
        d_modifier = null;
        d_update = null;
        d_ptzInit = new PTZInit(cam);
    }

    public Camera getCamera() {
        return d_cam;
    }
    

    // END INITIALIZERS

    @Override
    public boolean init(KB kb, Param p) {
        return false;
    }

    @Override
    public boolean isDone() {
        return false;
    }

    // MODIFIERS

    public synchronized void setModifier(IModifier modifier) {
        d_modifier = modifier;
    }

    public synchronized IModifier getModifier() {
        return d_modifier;
    }

    @Override
    public void preMove(KB kb, Param p, double dt) {
        IModifier modifier = getModifier();
        // The packet is computed here and applied in update, so every agent can read the state
        // from before this step.
        d_update = (modifier != null) ? modifier.modify(kb, dt, this) : null;
    }

    public static interface IModifier {

        public UpdatePacket modify(KB kb, double dt, CameraAgent cam);
    }

    @Override
    public void update(KB kb, Param p, double dt) {
        // The packet is used at most once and then cleared, so a step with no preMove changes
        // nothing.
        if (d_update != null) {
            update(kb, p, dt, d_update);
            d_update = null;
        }
    }
    
    protected void update(KB kb, Param p, double dt, UpdatePacket update) {
        d_cam.set(Camera.PROP_LOC, update.loc);
        d_cam.set(Camera.PROP_REF, update.ref);
        d_cam.set(Camera.PROP_UP, update.up);
        d_cam.set(Camera.PROP_ZOOM, update.zoom);
    }

    private static class UpdatePacket implements Serializable {

        static final long serialVersionUID = 1l;

        public final Point3d loc;
        public final Point3d ref;
        public final Vector3d up;
        public final double zoom;

        public UpdatePacket(Point3d loc, Point3d ref, Vector3d up, double zoom) {
            this.loc = loc;
            this.ref = ref;
            this.up = up;
            this.zoom = zoom;
        }
    }
    
    // MODIFIER IMPLEMENTATIONS //

    /** A modifier which changes the camera's pan, tilt, and zoom values at the given rate weights
     *  (fractions of each spec's maximum speed). */
    public static class PTZModifier implements Serializable, IModifier {

        public final double panWt;
        public final double tiltWt;
        public final double zoomWt;
        
        /** Creates the PTZ modifier with the given rate weights. */
        public PTZModifier(double panWt, double tiltWt, double zoomWt) {
            this.panWt = panWt;
            this.tiltWt = tiltWt;
            this.zoomWt = zoomWt;
        }
        
        @Override
        public UpdatePacket modify(KB kb, double dt, CameraAgent cam) {
            // Find the current pan/tilt angles, advance them by the weighted speeds,
            // and rotate the view about the camera location accordingly.
            Camera c = cam.getCamera();
            Camera.PTZSpec panSpec = c.get(Camera.PROP_PAN_INFO);
            Camera.PTZSpec tiltSpec = c.get(Camera.PROP_TILT_INFO);
            Camera.PTZSpec zoomSpec = c.get(Camera.PROP_ZOOM_INFO);

            Point3d currLoc = c.get(Camera.PROP_LOC);
            Point3d currRef = c.get(Camera.PROP_REF);
            // Grab the current pan/tilt angles
            double[] currPanTilt = cam.d_ptzInit.getPanTiltAngles(c, currRef);
            double currPan = currPanTilt[0];
            double pan = newVal(dt, currPan, panWt, panSpec);
            double currTilt = currPanTilt[1];
            double tilt = newVal(dt, currTilt, tiltWt, tiltSpec);
            // Zoom is scaled relative to the initial zoom
            double currZoom = c.get(Camera.PROP_ZOOM).doubleValue() / cam.d_ptzInit.initZoom;
            double newZoom = newVal(dt, currZoom, zoomWt, zoomSpec) * cam.d_ptzInit.initZoom;
            // Now do the camera updating
            Vector3d[] newVecs = cam.d_ptzInit.rotate(pan, tilt);
            // Scale the view vec proportional to the current distance, always assuming equal dist
            // to the reference
            double refDist = currLoc.distance(currRef);
            // The location stays fixed; only the direction to the reference turns, at the same
            // distance.
            Point3d newRef = Util3D.add(currLoc, Util3D.scale(newVecs[0], refDist));
            Vector3d newUp = newVecs[1];
            return new UpdatePacket(currLoc, newRef , newUp, newZoom);
        }

        private static boolean isNan(double... vals) {
            for (double v : vals) {
                if (Double.isNaN(v)) return true;
            }
            return false;
        }
        
        /** Returns the value advanced by dt at the given rate weight, clamped to the spec's range. */
        private static double newVal(double dt, double currVal, double valWt, Camera.PTZSpec spec) {
            // Example: current 0.2, weight 0.5, max speed 1.0 and dt 0.1 give 0.25 before clamping
            // to the spec's range.
            double newVal = currVal + valWt * spec.maxSpeed * dt;
            if (newVal > spec.rangeMax) newVal = spec.rangeMax;
            else if (newVal < spec.rangeMin) newVal = spec.rangeMin;
            return newVal;
        }
    }

    /** Initialization/conversion class for rotating a camera about its pan and tilt axes. */
    private static class PTZInit implements Serializable {

        /** The plane through the camera location, normal to the pan axis. */
        public final Plane3d tiltPlane0;
        /** The initial view vector projected onto the tilt plane (zero pan). */
        public final Vector3d panRef0;
        public final Vector3d tiltRef0;

        public final double initZoom;

        public PTZInit(Camera cam) {
            // Set up the initial pan, tilt, and zoom
            initZoom = cam.get(Camera.PROP_ZOOM).doubleValue();
            Vector3d viewVec = Util3D.vectorN(cam.get(Camera.PROP_LOC), cam.get(Camera.PROP_REF));
            // The camera's pan/tilt orientation gives the pan axis, which is the normal of the
            // tilt plane.
            Vector3d panAxis = new Vector3d(cam.get(Camera.PROP_PTZ_ORIENT));
            Util3D.safeNormalize(panAxis, 1e-9);
            tiltPlane0 = new Plane3d(panAxis, cam.get(Camera.PROP_LOC));

            // Fall back to the up vector if the view is parallel to the pan axis
            Vector3d panRef0 = Util.project(viewVec, tiltPlane0, true);
            // A null projection means the view lies along the pan axis, so the up vector serves as
            // the zero-pan reference.
            if (panRef0 == null) {
                panRef0 = cam.get(Camera.PROP_UP);
            }
            this.panRef0 = panRef0;
            // The tilt axis is perpendicular to both the zero-pan direction and the pan axis.
            tiltRef0 = Util3D.cross(panRef0, panAxis);
            Util3D.safeNormalize(tiltRef0, 1e-9);
        }

        /**
         * Returns {pan, tilt} in radians, measured against the references taken at construction,
         * for a view from the camera location toward ref.
         */
        public double[] getPanTiltAngles(Camera c, Point3d ref) {
            Point3d currLoc = c.get(Camera.PROP_LOC);
            Vector3d currView = Util3D.vectorN(currLoc, ref);
            Vector3d projectedVec = Util.project(currView, tiltPlane0, true);
            double tiltAngle;
            if (projectedVec == null) {
                projectedVec = c.get(Camera.PROP_UP);
                // Looking along the pan axis: 90 degrees of tilt
                tiltAngle = Math.PI / 2;
            } else {
                tiltAngle =  projectedVec.angle(currView);
            }
            Vector3d panAxis = tiltPlane0.getNormal();
            // Above or below the tilt plane?
            if (currView.dot(panAxis) < 0) tiltAngle = -tiltAngle;
            // The pan angle is signed about the pan axis.
            double panAngle = Util3D.angle(panRef0, projectedVec, panAxis);
            return new double[] { panAngle, tiltAngle };
        }

        public Vector3d[] rotate(double panAngle, double tiltAngle) {
            Vector3d up = tiltPlane0.getNormal();
            AxisAngle4d aa = new AxisAngle4d();
            aa.set(up, panAngle);
            Quat4d pan = new Quat4d();
            pan.set(aa);
            aa.set(tiltRef0, tiltAngle);
            Quat4d tilt = new Quat4d();
            tilt.set(aa);
            // rot is the pan quaternion itself; after the multiply it holds the pan applied on top
            // of the tilt.
            Quat4d rot = pan;
            rot.mul(tilt);
            Matrix4d rotMat = new Matrix4d();
            rotMat.set(rot);

            // Returns {view, up}; the view is a unit vector that the caller scales by the
            // reference distance.
            Vector3d newUp = Util3D.xform(rotMat, up);
            Vector3d newView = Util3D.xform(rotMat, panRef0);
            return new Vector3d[] { newView, newUp };
        }
    }

    /** A modifier implementation which aims the camera at the given target. */
    public static class AimAt implements Serializable, IModifier {

        private Point3d d_target;

        private double d_lastPan;
        private double d_lastTilt;

        /** Constructs an aim at modifier with the given target point in global coords. */
        public AimAt(Point3d target) {
            d_target = target;
            // NaN never equals a value, so the "unchanged since last step" check can't end the aim
            // on the first call.
            d_lastPan = Double.NaN;
            d_lastTilt = Double.NaN;
        }

        private double clamp(double x, double xmin, double xmax) {
            return Math.min(Math.max(xmin, x), xmax);
        }

        private double getNewValue(double current, double target, Camera.PTZSpec spec, double slowFactor, double dt) {
            // The step is limited to the spec's maximum speed times slowFactor times dt, then
            // clamped to the range.
            double panMax = spec.maxSpeed * slowFactor * dt;
            double dPan = target - current;
            dPan = clamp(dPan, -panMax, panMax);
            double pan = current + dPan;
            return clamp(pan, spec.rangeMin, spec.rangeMax);
        }

        @Override
        public UpdatePacket modify(KB kb, double dt, CameraAgent camAgent) {
            Camera c = camAgent.getCamera();
            Point3d currLoc = c.get(Camera.PROP_LOC);
            Point3d currRef = c.get(Camera.PROP_REF);
            double[] currPanTilt = camAgent.d_ptzInit.getPanTiltAngles(c, currRef);
            double[] targetPanTilt = camAgent.d_ptzInit.getPanTiltAngles(c, d_target);
            Camera.PTZSpec panSpec = c.get(Camera.PROP_PAN_INFO);
            Camera.PTZSpec tiltSpec = c.get(Camera.PROP_TILT_INFO);
            // Slow the pan/tilt speeds to ensure that they arrive in the same time.
            double tPan = Math.abs(targetPanTilt[0] - currPanTilt[0]) / panSpec.maxSpeed;
            double tTilt = Math.abs(targetPanTilt[1] - currPanTilt[1]) / tiltSpec.maxSpeed;
            double pan = currPanTilt[0];
            double tilt = currPanTilt[1];
            // Each axis is slowed by the ratio of travel times so both reach the target together.
            // Example: tPan 2 and tTilt 4 give a tilt factor of 1 and a pan factor of 0.5. If
            // either time is 0, the ratio would divide by zero, so both axes run at full speed.
            if (0.0 < tPan && 0.0 < tTilt) {
                double panSlowFactor = Math.min(1.0, tPan / tTilt);
                double tiltSlowFactor = Math.min(1.0, tTilt / tPan);
                pan = getNewValue(currPanTilt[0], targetPanTilt[0], panSpec, panSlowFactor, dt);
                tilt = getNewValue(currPanTilt[1], targetPanTilt[1], tiltSpec, tiltSlowFactor, dt);
            } else {
                pan = getNewValue(currPanTilt[0], targetPanTilt[0], panSpec, 1.0, dt);
                tilt = getNewValue(currPanTilt[1], targetPanTilt[1], tiltSpec, 1.0, dt);
            }
            Vector3d[] newVecs = camAgent.d_ptzInit.rotate(pan, tilt);
            // Scale the view vec proportional to the current distance, always assuming equal dist
            // to the reference
            double refDist = currLoc.distance(currRef);
            Point3d newRef = Util3D.add(currLoc, Util3D.scale(newVecs[0], refDist));
            Vector3d newUp = newVecs[1];
            // Removes itself once pan and tilt are both near the target, or once they no longer change
            // (target reached or held by the range limit).
            if ((theUtil.eq(pan, targetPanTilt[0], 1e-3) && theUtil.eq(tilt, targetPanTilt[1], 1e-3)) ||
                (theUtil.eq(pan, d_lastPan, 1e-12) && theUtil.eq(tilt, d_lastTilt, 1e-12))) {
                // we're done, remove ourselves.
                camAgent.setModifier(null);
            }
            d_lastPan = pan;
            d_lastTilt = tilt;
            // Location and zoom are kept as they are; only the aim changes.
            return new UpdatePacket(c.get(Camera.PROP_LOC), newRef , newUp, c.get(Camera.PROP_ZOOM).doubleValue());
        }
    }
}

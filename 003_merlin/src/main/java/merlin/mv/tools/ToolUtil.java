/*
 * Builds a world-space Box3d for the view volume under a screen rectangle. It takes either a
 * centre with a radius, giving a square of side 2·radius, or min and max corners. Both public
 * overloads reduce to a centre and half-sizes, and the private overload unprojects the rectangle's
 * four corners at depth 0 and depth 1.
 */
package merlin.mv.tools;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import melvotra.geometry.Box3d;
import melvotra.scene3d.nativebuffered.View;

public class ToolUtil {

    public static Box3d getCamFrustum(View view, Point2d center, double radius) {
        return getCamFrustum(view, center, radius, radius);
    }

    public static Box3d getCamFrustum(View view, Point2d min,
            Point2d max) {
        // For example, min (10,20) and max (30,60) give half-sizes 10 and 20 and centre (20,40).
        double halfWidth = (max.x - min.x) * 0.5;
        double halfHeight = (max.y - min.y) * 0.5;
        Point2d center = new Point2d(min.x + halfWidth, min.y + halfHeight);
        return getCamFrustum(view, center, halfWidth, halfHeight);
    }
    private static Box3d getCamFrustum(View view, Point2d center,
            double halfWidth, double halfHeight) {
        // Screen rectangle corners at depth 0 and depth 1, mapped to world space
        Point3d p1 = new Point3d(center.x - halfWidth, center.y - halfHeight, 0);
        Point3d p2 = new Point3d(center.x + halfWidth, center.y - halfHeight, 0);
        Point3d p3 = new Point3d(center.x + halfWidth, center.y + halfHeight, 0);
        Point3d p4 = new Point3d(center.x - halfWidth, center.y + halfHeight, 0);

        // The same four corners repeated at depth 1, in the same order as at depth 0.
        Point3d p5 = new Point3d(p1.x, p1.y, 1);
        Point3d p6 = new Point3d(p2.x, p2.y, 1);
        Point3d p7 = new Point3d(p3.x, p3.y, 1);
        Point3d p8 = new Point3d(p4.x, p4.y, 1);

        p1 = view.screenToWorld(p1);
        p2 = view.screenToWorld(p2);
        p3 = view.screenToWorld(p3);
        p4 = view.screenToWorld(p4);
        p5 = view.screenToWorld(p5);
        p6 = view.screenToWorld(p6);
        p7 = view.screenToWorld(p7);
        p8 = view.screenToWorld(p8);

        return new Box3d(new Point3d[] { p1, p2, p3, p4, p5, p6, p7, p8 });
    }

}

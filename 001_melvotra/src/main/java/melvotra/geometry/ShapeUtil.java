/*
 * Builds and converts java.awt shapes in a plane's local coordinates, where y points up and angles
 * run counter-clockwise. PolyLineBuilder accumulates straight and bulged segments into one Path2D,
 * turning each bulge into an Arc2D through newCircularArc and newArc, which convert y-up radians
 * into the y-down degrees Arc2D expects. The other helpers close point arrays or parametric curves
 * into paths, flatten shapes, move points through a Matrix4d via Util3D, and stream a shape's path
 * out and back in as an Area.
 */
package melvotra.geometry;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.FlatteningPathIterator;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

/**
 * Helpers for java.awt shapes in a plane's local coordinates (y up, angles counter-clockwise in
 * radians).
 */
public class ShapeUtil
{
    /**
     * Builds a path of straight and bulged (circular arc) segments, as in CAD polylines.
     */
    public static class PolyLineBuilder
    {
        /**
         * getPath returns this object itself, not a copy, so later calls keep adding to a path the
         * caller already holds.
         */
        private final Path2D.Double d_path = new Path2D.Double();
        /**
         * End of the last segment; it is null until the first moveTo or lineTo, and while it is
         * null bulgeTo falls back to a straight line because it has no start point.
         */
        private Point2d d_last;

        public void moveTo(Point2d p)
        {
            d_path.moveTo(p.x, p.y);
            d_last = new Point2d(p);
        }

        public void lineTo(Point2d p)
        {
            d_path.lineTo(p.x, p.y);
            d_last = new Point2d(p);
        }

        /**
         * An arc to p; bulge is the tangent of a quarter of the arc's angle, positive for
         * counter-clockwise arcs and 0 for a straight line.
         */
        public void bulgeTo(Point2d p, double bulge)
        {
            // A zero bulge, no start point or a zero chord gives a straight segment; the
            // zero-chord case also keeps the divisions by chord below from producing NaN.
            if (bulge == 0 || d_last == null || d_last.equals(p)) {
                lineTo(p);
                return;
            }
            // Worked case: bulge 1 gives angle 4·atan(1) = PI, a half circle; with chord 2, radius
            // = 2·2/4 = 1 and s = 0, so the center is the chord's midpoint.
            final double angle = 4 * Math.atan(bulge);
            final double chord = d_last.distance(p);
            final double radius = chord * (1 + bulge * bulge) / (4 * Math.abs(bulge));
            // the center lies on the chord's perpendicular bisector, left of the chord for a
            // counter-clockwise arc of less than half a circle
            final double s = chord * (1 - bulge * bulge) / (4 * bulge);
            // (dx, dy) is the unit chord direction and (-dy, dx) its left normal, along which the
            // center is moved by s from the chord's midpoint.
            final double dx = (p.x - d_last.x) / chord;
            final double dy = (p.y - d_last.y) / chord;
            final double cx = (d_last.x + p.x) / 2 - dy * s;
            final double cy = (d_last.y + p.y) / 2 + dx * s;
            // The arc starts at the angle of the previous end seen from the center and sweeps by
            // angle, whose sign chooses the direction.
            final double a1 = Math.atan2(d_last.y - cy, d_last.x - cx);
            final Arc2D.Double arc = newCircularArc(cx, cy, radius, a1, a1 + angle, angle > 0);
            // Appending with connect true joins the arc to the current point by a line; the lineTo
            // after it lands exactly on p, so rounding at the arc's end does not shift the next
            // segment's start.
            d_path.append(arc, true);
            d_path.lineTo(p.x, p.y);
            d_last = new Point2d(p);
        }

        public void closePath()
        {
            d_path.closePath();
        }

        public Path2D.Double getPath()
        {
            return d_path;
        }
    }

    public static Ellipse2D.Double newCircle(double radius)
    {
        return new Ellipse2D.Double(-radius, -radius, 2 * radius, 2 * radius);
    }

    /**
     * An open circular arc about (cx, cy) from angle a1 to a2 (radians, counter-clockwise from
     * +x with y up), running counter-clockwise when ccw is true.
     */
    public static Arc2D.Double newCircularArc(double cx, double cy, double radius, double a1,
            double a2, boolean ccw)
    {
        return newArc(cx, cy, 2 * radius, 2 * radius, a1, a2, ccw);
    }

    /**
     * An open elliptical arc about (cx, cy) of the given width and height, from angle a1 to a2.
     */
    public static Arc2D.Double newArc(double cx, double cy, double width, double height,
            double a1, double a2, boolean ccw)
    {
        // The sweep is moved onto the requested side: a1 = 0, a2 = -PI/2 with ccw true gives -PI/2
        // + 2PI = 3PI/2, three quarters of a circle. Equal angles give a zero sweep either way.
        double sweep = a2 - a1;
        if (ccw && sweep < 0) {
            sweep += 2 * Math.PI;
        } else if (!ccw && sweep > 0) {
            sweep -= 2 * Math.PI;
        }
        // Arc2D measures angles with y down, so y-up angles are negated
        return new Arc2D.Double(cx - width / 2, cy - height / 2, width, height,
                -Math.toDegrees(a1), -Math.toDegrees(sweep), Arc2D.OPEN);
    }

    /** @return the point moved by the transform, without z */
    public static Point2d invXform2d(Matrix4d xform, Point3d p)
    {
        final Point3d r = Util3D.xform(xform, p);
        return new Point2d(r.x, r.y);
    }

    public static Point3d invXform(Matrix4d xform, Point3d p)
    {
        return Util3D.xform(xform, p);
    }

    /** @return the closed polygon through the points */
    public static Path2D.Double toPath(Point2d[] pts)
    {
        final Path2D.Double path = new Path2D.Double();
        for (int i = 0; i < pts.length; i++) {
            if (i == 0) {
                path.moveTo(pts[i].x, pts[i].y);
            } else {
                path.lineTo(pts[i].x, pts[i].y);
            }
        }
        path.closePath();
        return path;
    }

    /**
     * Adds the curves, end to end, to the path as one closed sub-path.
     */
    public static void appendAsSubPath(Path2D path, List<? extends IParametric2D> curves)
    {
        // first stays true for an empty list, so nothing is added and no closePath is issued.
        boolean first = true;
        for (IParametric2D c : curves) {
            final Point2d p0 = c.get(0);
            if (first) {
                path.moveTo(p0.x, p0.y);
                first = false;
            }
            // Only LineSeg2D is drawn as one line; any other curve is sampled at 16 equal steps of
            // t from 1/16 to 1. The start of each curve after the first is not added, so a gap
            // between curves becomes a straight line to its first sample.
            if (c instanceof LineSeg2D) {
                final Point2d p1 = c.get(1);
                path.lineTo(p1.x, p1.y);
            } else {
                for (int i = 1; i <= 16; i++) {
                    final Point2d p = c.get(i / 16.0);
                    path.lineTo(p.x, p.y);
                }
            }
        }
        if (!first) {
            path.closePath();
        }
    }

    /** @return the shape's path with curves flattened to lines within error */
    public static PathIterator getPathIterator(Shape shape, AffineTransform at, double error)
    {
        // A null transform leaves coordinates as they are; error is the flatness limit for the
        // straight pieces that replace curves.
        return new FlatteningPathIterator(shape.getPathIterator(at), error);
    }

    public static void writeShape(ObjectOutputStream oos, Shape shape) throws IOException
    {
        // Only the path iterator is written, so readShape gives back an Area whatever class of
        // shape was written.
        oos.writeObject(new SerPathIterator(shape.getPathIterator(null)));
    }

    /** @return the shape read back, as an Area */
    public static Shape readShape(ObjectInputStream ois) throws IOException, ClassNotFoundException
    {
        final SerPathIterator it = (SerPathIterator) ois.readObject();
        return new Area(it.toPath());
    }
}

/*
 * Builds a wall as quads by sampling its reference curve into a polyline, offsetting that polyline
 * to a left and a right edge according to the alignment, and lifting both edges by the height.
 * Faces come out in a fixed order: all bottoms, all tops, all left sides, all right sides, then
 * two end caps for an open wall, and getFaceRange depends on that order to locate each kind.
 * Transforms are limited by DOF to upright motions and only move the reference curve.
 */
package melvotra.geometry.objs;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.GeomConstants;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.transform.TransformInfo;

/**
 * A wall of a thickness and height standing on a reference curve (in a plane of constant z).
 * Its faces are ordered bottom, top, side 1 (left), side 2 (right), then the end caps of an open
 * wall.
 */
public class WallGeom extends ACompositeGeom
{
    static final long serialVersionUID = 1L;

    /** Which side of the reference curve the wall stands on, looking along the curve. */
    public enum Alignment
    {
        LEFT,
        CENTER,
        RIGHT
    }

    public enum Face
    {
        BOTTOM,
        TOP,
        SIDE1,
        SIDE2,
        ENDCAP_START,
        ENDCAP_END
    }

    /** Walls stand upright: only rotations about the z axis are allowed. */
    public static final IDOF DOF = new IDOF() {
        @Override
        public boolean accept(TransformInfo ti)
        {
            final javax.vecmath.Matrix4d m = ti.getMatrix();
            // The z axis must map onto +z with a positive factor and x, y must not mix with z, so
            // the wall stays upright; the translation part is not checked.
            return Math.abs(m.m02) < 1e-9 && Math.abs(m.m12) < 1e-9 && Math.abs(m.m20) < 1e-9
                    && Math.abs(m.m21) < 1e-9 && m.m22 > 0;
        }

        @Override
        public void describeRules(java.util.Set<String> rules)
        {
            rules.add(melvotra.Intl.intl("Rotation may only be about the Z axis."));
        }
    };

    public final ICurve refCurve;
    public final Alignment alignment;
    public final double thickness;
    public final double height;

    public WallGeom(ICurve refCurve, Alignment alignment, double thickness, double height)
    {
        this.refCurve = refCurve;
        this.alignment = alignment;
        this.thickness = thickness;
        this.height = height;
    }

    private Point3d[] refPoints()
    {
        final Mesh segs = refCurve.getSegments(1e-3);
        final List<Point3d> pts = new ArrayList<>();
        // The segment mesh holds index pairs; the start of the first pair is taken once and then
        // each pair's end, chaining the segments into one polyline.
        for (int i = 0; i < segs.indices.length; i += 2) {
            if (pts.isEmpty()) {
                pts.add(segs.vertices[segs.indices[i]]);
            }
            pts.add(segs.vertices[segs.indices[i + 1]]);
        }
        return Util3D.deleteDupPoints(1e-9, false, pts.toArray(new Point3d[0]));
    }

    /** @return the points offset by d to the left of the path (mitred at the corners) */
    private static Point3d[] offset(Point3d[] pts, double d, boolean closed)
    {
        final Point3d[] r = new Point3d[pts.length];
        final int n = pts.length;
        for (int i = 0; i < n; i++) {
            final boolean hasPrev = closed || i > 0;
            final boolean hasNext = closed || i < n - 1;
            final Vector3d prev = hasPrev ? left(pts[(i - 1 + n) % n], pts[i]) : null;
            final Vector3d next = hasNext ? left(pts[i], pts[(i + 1) % n]) : null;
            Vector3d dir;
            if (prev != null && next != null) {
                // At an inner point the two left normals are summed to the bisector, then divided
                // by its cosine to the next normal so the point lies d from both offset lines; for
                // (0,0), (1,0), (1,1) with d = 0.1 the corner goes to (0.9, 0.1). A reversal, with
                // cosine near zero, keeps unit length.
                dir = Util3D.add(prev, next);
                final double cos = Util3D.dot(Util3D.normalize(dir), next);
                Util3D.safeNormalize(dir, 0);
                dir.scale(cos > 1e-6 ? 1 / cos : 1);
            } else {
                // Open ends use the normal of their only segment.
                dir = prev != null ? prev : next;
            }
            r[i] = Util3D.add(pts[i], Util3D.scale(dir, d));
        }
        return r;
    }

    private static Vector3d left(Point3d a, Point3d b)
    {
        // Crossing +z with the segment direction gives its left perpendicular, e.g. (0,1,0) for a
        // segment along +x.
        final Vector3d v = Util3D.cross(GeomConstants.VEC3D_ZPOS, Util3D.vector(a, b));
        v.z = 0;
        Util3D.safeNormalize(v, 0);
        return v;
    }

    @Override
    protected List<? extends IGeom> makeParts()
    {
        Point3d[] pts = refPoints();
        // A closed curve of two or fewer points is treated as open, and a repeated closing point
        // is dropped so the wrap-around segment is not zero length.
        final boolean closed = refCurve.isClosed() && pts.length > 2;
        if (closed && pts[0].equals(pts[pts.length - 1])) {
            pts = java.util.Arrays.copyOf(pts, pts.length - 1);
        }
        // l is the offset of the left edge: LEFT puts the wall wholly left of the curve, CENTER
        // straddles it (for thickness 0.2 at +0.1 and -0.1), and RIGHT puts it wholly right.
        final double l = alignment == Alignment.LEFT ? thickness
                : alignment == Alignment.CENTER ? thickness / 2 : 0;
        final Point3d[] lp = offset(pts, l, closed);
        final Point3d[] rp = offset(pts, l - thickness, closed);
        final Vector3d up = new Vector3d(0, 0, height);
        final int n = pts.length;
        // A closed polyline of n points has n segments, the last wrapping from n - 1 to 0; an open
        // one has n - 1.
        final int segs = closed ? n : n - 1;
        final List<IGeom> faces = new ArrayList<>();
        for (int i = 0; i < segs; i++) {
            final int j = (i + 1) % n;
            faces.add(new Quad(lp[i], rp[i], rp[j], lp[j]));
        }
        for (int i = 0; i < segs; i++) {
            final int j = (i + 1) % n;
            faces.add(new Quad(Util3D.add(lp[i], up), Util3D.add(lp[j], up), Util3D.add(rp[j], up), Util3D.add(rp[i], up)));
        }
        for (int i = 0; i < segs; i++) {
            final int j = (i + 1) % n;
            faces.add(new Quad(lp[j], Util3D.add(lp[j], up), Util3D.add(lp[i], up), lp[i]));
        }
        for (int i = 0; i < segs; i++) {
            final int j = (i + 1) % n;
            faces.add(new Quad(rp[i], Util3D.add(rp[i], up), Util3D.add(rp[j], up), rp[j]));
        }
        // The caps close the two ends of an open wall and come after the 4 * segs other faces.
        if (!closed && n > 1) {
            faces.add(new Quad(lp[0], Util3D.add(lp[0], up), Util3D.add(rp[0], up), rp[0]));
            faces.add(new Quad(rp[n - 1], Util3D.add(rp[n - 1], up), Util3D.add(lp[n - 1], up), lp[n - 1]));
        }
        return faces;
    }

    /** @return {index of the first primitive, number of primitives} of the faces of the kind */
    public int[] getFaceRange(Face face)
    {
        // Counts follow makeParts: an open curve of 3 segments has 14 faces, so per is 3, the top
        // is {3, 3} and the caps are at 12 and 13.
        final int nseg = getNumPrims(IGeom.PRIM_FACE);
        final boolean caps = !refCurve.isClosed();
        final int per = caps ? (nseg - 2) / 4 : nseg / 4;
        switch (face) {
            case BOTTOM:
                return new int[] {0, per};
            case TOP:
                return new int[] {per, per};
            case SIDE1:
                return new int[] {2 * per, per};
            case SIDE2:
                return new int[] {3 * per, per};
            case ENDCAP_START:
                return new int[] {4 * per, caps ? 1 : 0};
            default:
                return new int[] {4 * per + 1, caps ? 1 : 0};
        }
    }

    @Override
    public IDOF getDOF()
    {
        return DOF;
    }

    @Override
    public boolean isShell()
    {
        return false;
    }

    @Override
    public IGeom transform(TransformInfo ti, int options)
    {
        if (ti.isIdentity()) {
            return this;
        }
        // Thickness and height are kept; only the reference curve moves.
        return new WallGeom(refCurve.transform(ti, options), alignment, thickness, height);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof WallGeom)) {
            return false;
        }
        final WallGeom w = (WallGeom) obj;
        return w.refCurve.equals(refCurve) && w.alignment == alignment && w.thickness == thickness
                && w.height == height;
    }

    @Override
    public int hashCode()
    {
        return refCurve.hashCode() + alignment.hashCode() + Double.hashCode(thickness) + Double.hashCode(height);
    }
}

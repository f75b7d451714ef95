/*
 * Static helpers that pick points, polylines, face outlines and triangle meshes, either with a ray
 * segment or with a convex region, and pass each hit to a collector. Box picks clip each triangle
 * (clip) or each segment (clipSegment) against the hull's planes, and they report a source once,
 * at its first part found inside. Ray picks report a hit for each segment, vertex or triangle the
 * ray reaches. When a bounding-box tester is given, a primitive whose box tests OUTSIDE is skipped
 * before the exact test. When a filter is given, it is asked about each geometry type first, and a
 * rejected type is never reported.
 */
package melvotra.geometry.objs;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.util.CancelledException;
import melvotra.util.Pair;

/**
 * Picking of the basic shapes: points, segments and triangles, against a ray segment or a convex
 * region.
 */
class PickUtil
{
    /**
     * @return the part of the convex polygon inside the hull (Sutherland-Hodgman), or null if none
     */
    static Point3d[] clip(Point3d[] poly, ConvexHull region)
    {
        // A hull that accepts nothing cannot hold any part of the polygon, so the clipping is
        // skipped.
        if (region.acceptsNone()) {
            return null;
        }
        // The points are copied into a list of their own, so the caller's array is never changed
        // when each pass replaces the list.
        List<Point3d> pts = new ArrayList<>(java.util.Arrays.asList(poly));
        // Each plane cuts the polygon in turn. A point with a signed value of zero or less counts
        // as inside, so the hull is the negative side of all of its planes.
        for (Plane3d plane : region.getPlanes()) {
            final List<Point3d> out = new ArrayList<>();
            for (int i = 0; i < pts.size(); i++) {
                final Point3d a = pts.get(i);
                // The modulo wraps the last point back to the first, so the closing edge is also
                // clipped.
                final Point3d b = pts.get((i + 1) % pts.size());
                final double da = plane.dot(a);
                final double db = plane.dot(b);
                if (da <= 0) {
                    out.add(a);
                }
                // A crossing point is added only when the two ends lie strictly on opposite sides.
                // An end with a value of exactly zero was already kept above, so it is not added
                // twice.
                if ((da < 0 && db > 0) || (da > 0 && db < 0)) {
                    // da / (da - db) is the fraction from a to b at which the signed value reaches
                    // zero. For example, da = 2 and db = -2 give 0.5, the midpoint.
                    out.add(Util3D.linesegPoint(a, b, da / (da - db)));
                }
            }
            pts = out;
            // An empty list means the polygon lies wholly on the outer side of this plane, so no
            // later plane can bring any of it back.
            if (pts.isEmpty()) {
                return null;
            }
        }
        return pts.toArray(new Point3d[0]);
    }

    /** @return the centroid of the points */
    static Point3d mean(Point3d[] pts)
    {
        // Point3d.add sums in place. The sum is then scaled by 1/n, so pts must be non-empty, as
        // it is for the non-null result of clip.
        final Point3d c = new Point3d();
        for (Point3d p : pts) {
            c.add(p);
        }
        c.scale(1.0 / pts.length);
        return c;
    }

    /**
     * Box pick of the triangles of a face; reports the face once if any part is in the region.
     */
    static void pickBoxTris(Object source, IIsectFilter filter, ConvexHull region,
            IBoxCollector isects, Mesh tris, int primIx) throws CancelledException
    {
        if (filter != null && !filter.acceptGeomType(source, GeomType.FACE)) {
            return;
        }
        // Triangles are read as consecutive triples of indices. Any leftover index after the last
        // full triple is ignored.
        for (int i = 0; i + 2 < tris.indices.length; i += 3) {
            final Point3d[] tri = {tris.vertices[tris.indices[i]], tris.vertices[tris.indices[i + 1]],
                tris.vertices[tris.indices[i + 2]]};
            final Point3d[] in = clip(tri, region);
            if (in != null) {
                // The normal is the cross product of the triangle's two edges from its first
                // vertex, so the winding of the indices sets its direction.
                final Vector3d n = Util3D.cross(Util3D.vector(tri[0], tri[1]), Util3D.vector(tri[0], tri[2]));
                Util3D.safeNormalize(n, 0);
                // The centroid and normal are computed only when the collector asks for them. They
                // belong to the first triangle that is partly inside.
                isects.addFace(source, primIx, () -> new Pair<>(mean(in), n));
                // The face is reported only once, so the remaining triangles need no test.
                return;
            }
        }
    }

    /**
     * Box pick of a polyline or points (a single point when pts has one entry).
     */
    static void pickBoxLines(Object source, IIsectFilter filter, ConvexHull region,
            IBoxCollector isects, Point3d... pts) throws CancelledException
    {
        // A lone point is picked as a VERTEX. Any longer chain is picked as an EDGE, so the filter
        // is asked about that type.
        final GeomType type = pts.length == 1 ? GeomType.VERTEX : GeomType.EDGE;
        if (filter != null && !filter.acceptGeomType(source, type)) {
            return;
        }
        if (pts.length == 1) {
            if (region.contains(pts[0])) {
                isects.addNonFace(source);
            }
            return;
        }
        // Each consecutive pair of points is one segment. The search stops at the first segment
        // with any part inside.
        for (int i = 0; i + 1 < pts.length; i++) {
            if (clipSegment(pts[i], pts[i + 1], region)) {
                isects.addNonFace(source);
                return;
            }
        }
    }

    /** @return true if some part of the segment is in the hull */
    static boolean clipSegment(Point3d a, Point3d b, ConvexHull region)
    {
        if (region.acceptsNone()) {
            return false;
        }
        // t0 and t1 bound the part of the segment, from a (0) to b (1), that is still inside after
        // each plane.
        double t0 = 0, t1 = 1;
        for (Plane3d plane : region.getPlanes()) {
            final double da = plane.dot(a);
            final double db = plane.dot(b);
            // With both ends on the outer side of one plane, the whole segment is outside the
            // hull.
            if (da > 0 && db > 0) {
                return false;
            }
            // When a is outside, the segment enters the hull where it crosses the plane, so t0 can
            // only rise. For example, da = 3 and db = -1 give 0.75. When only b is outside, t1
            // drops the same way. Ends that are both inside leave the range unchanged.
            if (da > 0) {
                t0 = Math.max(t0, da / (da - db));
            } else if (db > 0) {
                t1 = Math.min(t1, da / (da - db));
            }
            // An empty range means no point of the segment is inside all the planes seen so far.
            if (t0 > t1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Culls only on a definite OUTSIDE for the box of the points. A null tester, or any other
     * answer, lets the exact test run.
     */
    static boolean outside(ITest<AABox> tester, Point3d... pts)
    {
        return tester != null && tester.test(new AABox(pts)) == Containment.OUTSIDE;
    }

    /**
     * Ray pick of a polyline: reports the point of each segment nearest the ray (EDGE) and its
     * vertices (EDGE_VERTEX); a single point is a VERTEX.
     */
    static void pickPointsLines(IIsectCollector isects, IIsectFilter filter, Object source,
            Point3d rayBegin, Point3d rayEnd, Vector3d rayDirN, ITest<AABox> tester,
            Point3d... pts)
    {
        if (pts.length == 1) {
            // The location is copied, so the collector never holds the geometry's own point.
            if (accepts(filter, source, GeomType.VERTEX) && !outside(tester, pts[0])) {
                isects.addNonFace(source, new Point3d(pts[0]), GeomType.VERTEX);
            }
            return;
        }
        pickEdges(isects, filter, source, rayBegin, rayDirN, tester, GeomType.EDGE,
                GeomType.EDGE_VERTEX, pts);
    }

    /**
     * A null filter accepts every type.
     */
    private static boolean accepts(IIsectFilter filter, Object source, GeomType type)
    {
        return filter == null || filter.acceptGeomType(source, type);
    }

    /**
     * Reports the point of each segment of the chain nearest the ray as edgeType, and the chain's
     * points as vertType.
     */
    private static void pickEdges(IIsectCollector isects, IIsectFilter filter, Object source,
            Point3d rayBegin, Vector3d rayDirN, ITest<AABox> tester, GeomType edgeType,
            GeomType vertType, Point3d... pts)
    {
        if (accepts(filter, source, edgeType)) {
            for (int i = 0; i + 1 < pts.length; i++) {
                // Each segment is culled by its own box, so one far segment does not hide the rest
                // of the chain.
                if (outside(tester, pts[i], pts[i + 1])) {
                    continue;
                }
                final Point3d onSeg = new Point3d();
                // onSeg is filled in by the proximity call. It is reported only when that call
                // returns true.
                if (Inter3D.lineLineSegProximity(null, onSeg, rayBegin, rayDirN, pts[i], pts[i + 1])) {
                    isects.addNonFace(source, onSeg, edgeType);
                }
            }
        }
        if (accepts(filter, source, vertType)) {
            for (Point3d p : pts) {
                // Each vertex is culled by itself and reported as a copy.
                if (!outside(tester, p)) {
                    isects.addNonFace(source, new Point3d(p), vertType);
                }
            }
        }
    }

    /**
     * Ray pick of the outline of a face: its edges as FACE_EDGE and its corners as FACE_VERTEX.
     */
    static void pickFaceOutline(IIsectCollector isects, IIsectFilter filter, Object source,
            Point3d rayBegin, Vector3d rayDirN, ITest<AABox> tester, IFace face)
    {
        // Returns before the boundary is built when neither outline type is wanted.
        if (!accepts(filter, source, GeomType.FACE_EDGE) && !accepts(filter, source, GeomType.FACE_VERTEX)) {
            return;
        }
        final List<ICurve> boundary = new ArrayList<>();
        face.getBoundary(boundary);
        for (ICurve c : boundary) {
            // Each boundary curve is turned into segments with a tolerance of 1e-3. The segment
            // mesh lists its indices in pairs, one pair per segment.
            final Mesh segs = c.getSegments(1e-3);
            for (int i = 0; i + 1 < segs.indices.length; i += 2) {
                final Point3d a = segs.vertices[segs.indices[i]];
                final Point3d b = segs.vertices[segs.indices[i + 1]];
                // each segment's start only: the next segment starts where this one ends
                if (accepts(filter, source, GeomType.FACE_EDGE) && !outside(tester, a, b)) {
                    final Point3d onSeg = new Point3d();
                    if (Inter3D.lineLineSegProximity(null, onSeg, rayBegin, rayDirN, a, b)) {
                        isects.addNonFace(source, onSeg, GeomType.FACE_EDGE);
                    }
                }
                if (accepts(filter, source, GeomType.FACE_VERTEX) && !outside(tester, a)) {
                    isects.addNonFace(source, new Point3d(a), GeomType.FACE_VERTEX);
                }
            }
        }
    }

    /**
     * Ray pick of triangles: reports where the ray segment passes through each.
     */
    static void pickPointsTris(IIsectCollector isects, IIsectFilter filter, Object source,
            Point3d rayBegin, Point3d rayEnd, Vector3d rayDirN, ITest<AABox> tester, Mesh tris,
            int primIx, IFace face)
    {
        if (filter != null && !filter.acceptGeomType(source, GeomType.FACE)) {
            return;
        }
        // rayDirN is taken as a unit vector, so the t from rayTriangle is a distance along it.
        // Keeping 0 <= t <= len keeps hits between rayBegin and rayEnd.
        final double len = rayBegin.distance(rayEnd);
        for (int i = 0; i + 2 < tris.indices.length; i += 3) {
            final Point3d a = tris.vertices[tris.indices[i]];
            final Point3d b = tris.vertices[tris.indices[i + 1]];
            final Point3d c = tris.vertices[tris.indices[i + 2]];
            if (outside(tester, a, b, c)) {
                continue;
            }
            final double t = rayTriangle(rayBegin, rayDirN, a, b, c);
            if (!Double.isNaN(t) && t >= 0 && t <= len) {
                final Vector3d n = Util3D.cross(Util3D.vector(a, b), Util3D.vector(a, c));
                Util3D.safeNormalize(n, 0);
                // The face and a fresh copy of the normal are supplied on demand, so a collector
                // that changes the vector it gets leaves n untouched.
                isects.addFace(source, Util3D.linePoint(rayBegin, rayDirN, t), primIx,
                        () -> face, () -> new Vector3d(n));
            }
        }
    }

    /**
     * Moller-Trumbore ray and triangle intersection.
     *
     * @return t along the ray, or NaN if it misses
     */
    static double rayTriangle(Point3d o, Vector3d d, Point3d a, Point3d b, Point3d c)
    {
        final Vector3d e1 = Util3D.vector(a, b);
        final Vector3d e2 = Util3D.vector(a, c);
        // A determinant near zero means the ray runs parallel to the triangle's plane, so there is
        // no single crossing.
        final Vector3d p = Util3D.cross(d, e2);
        final double det = e1.dot(p);
        if (Math.abs(det) < 1e-15) {
            return Double.NaN;
        }
        final double inv = 1 / det;
        final Vector3d s = Util3D.vector(a, o);
        // u and v are barycentric coordinates of the hit along e1 and e2. The 1e-12 margins let a
        // hit exactly on an edge or corner count.
        final double u = s.dot(p) * inv;
        if (u < -1e-12 || u > 1 + 1e-12) {
            return Double.NaN;
        }
        final Vector3d q = Util3D.cross(s, e1);
        final double v = d.dot(q) * inv;
        if (v < -1e-12 || u + v > 1 + 1e-12) {
            return Double.NaN;
        }
        // Example: o = (0.25, 0.25, 1), d = (0, 0, -1) and a triangle (0,0,0), (1,0,0), (0,1,0)
        // give p = (1,0,0), det = 1, u = 0.25, q = (0,1,-0.25), v = 0.25 and t = 1, a hit at
        // (0.25, 0.25, 0). A negative t lies behind o, and the callers reject it.
        return e2.dot(q) * inv;
    }
}

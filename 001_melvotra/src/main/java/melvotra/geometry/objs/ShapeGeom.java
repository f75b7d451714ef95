/*
 * Turns a java.awt Shape drawn in a local z = 0 plane into 3D parts. makeParts walks the shape's
 * path, splits it into runs at each move, and maps each point through lwXform. Filled shapes
 * become polygons with their holes, and other shapes become line segments or polylines. The Shape
 * itself is not serialized: a copy of its path is kept instead, and readResolve or getShape
 * rebuild it after reading. AreaFace adds face queries over those polygons, and ShapeCurve keeps
 * the outline form. Both also store the inverse transform.
 */
package melvotra.geometry.objs;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Inter2D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.SerPathIterator;
import melvotra.geometry.ShapeUtil;
import melvotra.geometry.Util2D;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.util.Pair;

/**
 * A java.awt shape in the local plane z = 0 of lwXform (local to world). An Area gives filled
 * faces (its inner outlines as holes); other shapes give their outlines as curves.
 */
public class ShapeGeom extends ACompositeGeom
{
    static final long serialVersionUID = 1L;

    // flattening error of curved outlines, in local units
    private static final double FLATNESS = 1e-2;

    /**
     * Transient, so it is null after reading from a file. Code should go through getShape, not
     * this field.
     */
    public final transient Shape shape;
    public final Matrix4d lwXform;
    private final SerPathIterator d_path;

    // whether the shape is filled: null to fill Areas only
    private final Boolean d_filled;

    public ShapeGeom(Shape shape, Matrix4d lwXform)
    {
        this(shape, lwXform, null);
    }

    /** A shape in the plane, in the plane's local frame (see Util.getLocalToWorldXform). */
    public ShapeGeom(Shape shape, melvotra.geometry.Plane3d plane)
    {
        this(shape, melvotra.geometry.Util.getLocalToWorldXform(plane), null);
    }

    protected ShapeGeom(Shape shape, Matrix4d lwXform, Boolean filled)
    {
        this.shape = shape;
        // The matrix is copied, so later changes to the caller's matrix do not move this shape.
        this.lwXform = new Matrix4d(lwXform);
        // The path is captured once, here, so it can be serialized in place of the shape.
        d_path = new SerPathIterator(shape.getPathIterator(null));
        d_filled = filled;
    }

    /** A filled area; wlXform is the inverse of lwXform. */
    public static class AreaFace extends ShapeGeom implements IPlanarFace
    {
        static final long serialVersionUID = 1L;

        public final Matrix4d wlXform;

        public AreaFace(Area area, Matrix4d lwXform, Matrix4d wlXform, boolean flipped)
        {
            // Always filled, so makeParts builds polygons even when the Area is stored again as a
            // plain path after reading.
            super(area, lwXform, true);
            this.wlXform = new Matrix4d(wlXform);
            this.flipped = flipped;
        }

        // whether the faces face the local -z side
        public final boolean flipped;

        @Override
        protected List<? extends IGeom> makeParts()
        {
            // Orientation is flipped per polygon. Parts that are not polygons pass through
            // unchanged.
            final List<? extends IGeom> parts = super.makeParts();
            if (!flipped) {
                return parts;
            }
            final List<IGeom> r = new ArrayList<>();
            for (IGeom g : parts) {
                r.add(g instanceof IPolygon ? ((IPolygon) g).flipOrient() : g);
            }
            return r;
        }

        /** @return the polygons of the area, each an outline with its holes */
        @SuppressWarnings("unchecked")
        private List<IPolygon> getPolys()
        {
            // With filled set, makeParts adds only PolyUtil.newPoly results, and this cast takes
            // them to be polygons.
            return (List<IPolygon>) (List<?>) getParts().children;
        }

        @Override
        public Plane3d getPlaneIfValid(boolean ccw)
        {
            // The plane and normal come from the first polygon alone. An area with no polygons has
            // neither.
            return getPolys().isEmpty() ? null : getPolys().get(0).getPlaneIfValid(ccw);
        }

        @Override
        public Vector3d getNormalIfValid(boolean ccw)
        {
            return getPolys().isEmpty() ? null : getPolys().get(0).getNormalIfValid(ccw);
        }

        @Override
        public void getBoundary(List<ICurve> boundary)
        {
            for (IPolygon p : getPolys()) {
                p.getBoundary(boundary);
            }
        }

        /** @return the one polygon, or of several a polygon of all their loops */
        @Override
        public IPolygon toPoly(double errorTol)
        {
            // A single polygon is returned as it is. Several polygons have all their loops merged
            // into one polygon.
            if (getPolys().size() == 1) {
                return getPolys().get(0);
            }
            final List<Point3d[]> loops = new ArrayList<>();
            for (IPolygon p : getPolys()) {
                loops.addAll(java.util.Arrays.asList(PolyUtil.getLoops(p, false)));
            }
            return PolyUtil.newPoly(loops.toArray(new Point3d[0][]));
        }

        @Override
        public Pair<Mesh, Boolean> triangulate(double errorTol, boolean ccw)
        {
            final List<Point3d> verts = new ArrayList<>();
            final List<Integer> indices = new ArrayList<>();
            for (IPolygon p : getPolys()) {
                final Mesh m = p.triangulate(errorTol, ccw).v1;
                for (int i : m.indices) {
                    // Indices are shifted by the number of vertices already collected before this
                    // mesh's vertices are added. For example, after a first mesh of 4 vertices,
                    // the second mesh's index 0 becomes 4.
                    indices.add(verts.size() + i);
                }
                verts.addAll(java.util.Arrays.asList(m.vertices));
            }
            return new Pair<>(new Mesh(verts.toArray(new Point3d[0]),
                    indices.stream().mapToInt(Integer::intValue).toArray(), (byte) 2), ccw);
        }

        @Override
        public PointClassify classify(Point3d p, double tol)
        {
            // inside one part wins over on a boundary, which wins over outside
            PointClassify r = PointClassify.OUTSIDE;
            for (IPolygon poly : getPolys()) {
                final PointClassify c = poly.classify(p, tol);
                // Comparing by ordinal relies on the declaration order INSIDE, ON_BOUNDARY,
                // OUTSIDE.
                r = c.ordinal() < r.ordinal() ? c : r;
            }
            return r;
        }

        @Override
        public AreaFace flipOrient()
        {
            // The area is rebuilt from getShape, and the flag is flipped in the copy. This
            // instance is left as it is.
            return new AreaFace(new Area(getShape()), lwXform, wlXform, !flipped);
        }

        @Override
        public AreaFace optimize(IPointOptimizer pool)
        {
            return this;
        }

        @Override
        public AreaFace transform(TransformInfo ti, int options)
        {
            if (ti.isIdentity()) {
                return this;
            }
            final Matrix4d m = ti.getMatrix();
            // m becomes the transform times lwXform, so local points are placed in the world first
            // and then transformed. The inverse is recomputed from the product.
            m.mul(lwXform);
            final Matrix4d inv = new Matrix4d(m);
            inv.invert();
            return new AreaFace(new Area(getShape()), m, inv, flipped);
        }
    }

    /** The outline of a shape, as curves; wlXform is the inverse of lwXform. */
    public static class ShapeCurve extends ShapeGeom
    {
        static final long serialVersionUID = 1L;

        public final Matrix4d wlXform;

        public ShapeCurve(Shape shape, Matrix4d lwXform, Matrix4d wlXform)
        {
            // Never filled, so each run of the path becomes a curve even when the shape is an
            // Area.
            super(shape, lwXform, false);
            this.wlXform = new Matrix4d(wlXform);
        }
    }

    /** A shape read from a file is rebuilt from its stored path. */
    private Object readResolve()
    {
        // Only an exact ShapeGeom is rebuilt with a fresh shape. Subclasses keep a null shape and
        // rebuild it through getShape on every call.
        return getClass() == ShapeGeom.class && shape == null
                ? new ShapeGeom(d_path.toPath(), lwXform, d_filled) : this;
    }

    /** @return the shape (rebuilt as a path after reading from a file) */
    public Shape getShape()
    {
        return shape != null ? shape : d_path.toPath();
    }

    @Override
    protected List<? extends IGeom> makeParts()
    {
        final Shape s = getShape();
        final List<Point2d[]> loops = new ArrayList<>();
        final List<Boolean> closedFlags = new ArrayList<>();
        // c holds up to three coordinate pairs per segment. Only the first pair of each segment is
        // used.
        final PathIterator it = ShapeUtil.getPathIterator(s, null, FLATNESS);
        final double[] c = new double[6];
        List<Point2d> cur = null;
        for (; !it.isDone(); it.next()) {
            final int type = it.currentSegment(c);
            if (type == PathIterator.SEG_MOVETO) {
                // A move ends the previous run, which is kept as an open loop when it has at least
                // two points. A run of one point is dropped.
                if (cur != null && cur.size() > 1) {
                    loops.add(cur.toArray(new Point2d[0]));
                    closedFlags.add(false);
                }
                cur = new ArrayList<>();
                cur.add(new Point2d(c[0], c[1]));
            } else if (type == PathIterator.SEG_CLOSE) {
                // A close keeps the run as a closed loop. The null stops later points from joining
                // it until the next move.
                if (cur != null && cur.size() > 1) {
                    loops.add(cur.toArray(new Point2d[0]));
                    closedFlags.add(true);
                }
                cur = null;
            } else if (cur != null) {
                cur.add(new Point2d(c[0], c[1]));
            }
        }
        // A run that is still open when the path ends is kept as an open loop.
        if (cur != null && cur.size() > 1) {
            loops.add(cur.toArray(new Point2d[0]));
            closedFlags.add(false);
        }
        final List<IGeom> parts = new ArrayList<>();
        // An explicit flag wins. Without one, only an Area is filled.
        if (d_filled != null ? d_filled : s instanceof Area) {
            // an Area's outlines run clockwise (with y up) and its holes counter-clockwise; both
            // are reversed so the faces face local +z. Holes go with the outline that holds them.
            final List<Point2d[]> outers = new ArrayList<>();
            final List<Point2d[]> holes = new ArrayList<>();
            for (Point2d[] loop : loops) {
                (Util2D.simplePolygonArea(loop) <= 0 ? outers : holes).add(reverse(loop));
            }
            for (Point2d[] outer : outers) {
                final List<Point3d[]> polyLoops = new ArrayList<>();
                polyLoops.add(to3d(outer));
                for (Point2d[] hole : holes) {
                    // A hole goes to the smallest outline that holds its first point. A hole held
                    // by no outline is left out.
                    if (innermost(outers, hole[0]) == outer) {
                        polyLoops.add(to3d(hole));
                    }
                }
                parts.add(PolyUtil.newPoly(polyLoops.toArray(new Point3d[0][])));
            }
        } else {
            for (int i = 0; i < loops.size(); i++) {
                Point3d[] pts = to3d(loops.get(i));
                if (closedFlags.get(i)) {
                    // A closed run repeats its first point at the end, so the polyline returns to
                    // where it started.
                    pts = java.util.Arrays.copyOf(pts, pts.length + 1);
                    pts[pts.length - 1] = pts[0];
                }
                // Two points make a single segment. Longer runs make a polyline.
                parts.add(pts.length == 2 ? new LineSeg(pts[0], pts[1]) : new PolyLine(pts));
            }
        }
        return parts;
    }

    private static Point2d[] innermost(List<Point2d[]> outers, Point2d p)
    {
        Point2d[] best = null;
        for (Point2d[] o : outers) {
            // Of the outlines that contain p, the one with the smallest absolute area is the
            // tightest, so nested islands take their own holes.
            if (Inter2D.pointInSimplePoly(0, p, o) && (best == null
                    || Math.abs(Util2D.simplePolygonArea(o)) < Math.abs(Util2D.simplePolygonArea(best)))) {
                best = o;
            }
        }
        return best;
    }

    private static Point2d[] reverse(Point2d[] loop)
    {
        final Point2d[] r = new Point2d[loop.length];
        for (int i = 0; i < loop.length; i++) {
            r[i] = loop[loop.length - 1 - i];
        }
        return r;
    }

    private Point3d[] to3d(Point2d[] loop)
    {
        final Point3d[] r = new Point3d[loop.length];
        for (int i = 0; i < loop.length; i++) {
            // Each 2D point is set at local z = 0 and mapped through lwXform.
            r[i] = Util3D.xform(lwXform, new Point3d(loop[i].x, loop[i].y, 0));
        }
        return r;
    }

    @Override
    public IDOF getRetainingDOF()
    {
        // The shape is kept under invertible transforms only.
        return IDOF.INVERTIBLE;
    }

    @Override
    public IGeom transform(TransformInfo ti, int options)
    {
        if (ti.isIdentity()) {
            return this;
        }
        final Matrix4d m = ti.getMatrix();
        // The new shape keeps the same local outline with the combined matrix, and its fill flag
        // is carried over.
        m.mul(lwXform);
        return new ShapeGeom(getShape(), m, d_filled);
    }
}

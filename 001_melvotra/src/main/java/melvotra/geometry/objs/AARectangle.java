/*
 * An axis-aligned rectangle face lying in one of the planes x, y or z = constant, stored as a
 * plane index, that plane's coordinate, and min/max bounds in the two remaining axes (y,z for the
 * x-plane, x,z for the y-plane, x,y for the z-plane). Corner points are generated on demand by
 * getPoint in a fixed winding that flipped reverses, and quad conversion, boundary and
 * triangulation all build on that order. Transforms keep it a rectangle only when the aligned
 * option is requested and the transform accepts the ALIGNED degree of freedom, otherwise it
 * becomes a Quad. Instances never change: corner and plane handles produce new rectangles from
 * dragged locations.
 */
package melvotra.geometry.objs;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.manip.APlaneHandle;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.manip.IManipulatable;
import melvotra.geometry.manip.ManipException;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.scene3d.picking.PlanarConstraint;
import melvotra.util.Pair;
import melvotra.util.theUtil;

/**
 * A rectangle aligned to one of the three planes with all edges axis aligned.
 *
 */
public class AARectangle extends AFace implements IPolygon, IManipulatable
{
    static final long serialVersionUID = 1L;

    /**
     * These values match the plane indices 0, 1 and 2 used by every switch on d_plane and by
     * construct.
     */
    public static final byte X = 0;
    public static final byte Y = 1;
    public static final byte Z = 2;

    // normal plane - x, y or z
    public final byte d_plane;
    // the constant value in the appropriate d_plane. 
    public final double d_planeVal;
    // minx, maxx, miny are the reamining 2 dimensions after slicing the 
    // appropriate plane - i.e. for x-plane, these are min/max of other 2 dims.
    public final double d_minx;
    public final double d_miny;
    public final double d_maxx;
    public final double d_maxy;

    /**
     * When set, getPoint returns the corners in reverse order and getNormalIfValid and
     * getPlaneIfValid swap which ccw argument gives the positive axis.
     */
    public final boolean flipped;

    /**
     * Unit square from (0,0) to (1,1) in the z = 0 plane, not flipped.
     */
    public AARectangle()
    {
        this(Z, 0, 0, 0, 1, 1, false);
    }

    /**
     * constructs a 2D rectangle aligned to a plane.
     * <p>
     * @param plane
     * @param planeVal
     * @param minx
     * @param miny
     * @param maxx
     * @param maxy
     * @param flipped
     */
    public AARectangle(byte plane, double planeVal, double minx, double miny,
            double maxx, double maxy, boolean flipped)
    {
        // Values are stored as given with no min/max reordering; construct is the path that sorts
        // the corners.
        d_minx = minx;
        d_miny = miny;
        d_maxx = maxx;
        d_maxy = maxy;
        d_plane = plane;
        d_planeVal = planeVal;
        this.flipped = flipped;
    }

    @Override
    public IPolygon optimize(IPointOptimizer pool)
    {
        // Points are computed from the bounds on each call, so there is nothing to share with the
        // optimizer.
        return this;
    }

    /**
     * constructs an aligned rectangle from two opposite corner points. the
     * min &amp; max of the corners give the values of d_minx, d_miny, d_maxx
     * &amp; d_maxy.
     * <p>
     * @param p1
     * @param p2
     * @param tol
     * @param flipped the flipped value of the rectangle
     * @return the rectangle, or null if the points do not share an axis plane
     */
    public static AARectangle construct(Point3d p1, Point3d p2, double tol,
            boolean flipped)
    {
        byte plane;
        double planeVal;
        double minx;
        double maxx;
        double miny;
        double maxy;

        // Axes are tested in x, y, z order, so points sharing more than one coordinate pick the
        // first match, e.g. (2,0,0) and (2,0,5) give the x-plane. For (2,0,0) and (2,3,5) this
        // gives plane 0, planeVal 2, y range 0..3 and z range 0..5. The plane value is taken from
        // p1 alone, so p2's coordinate within tol is discarded.
        if (theUtil.eq(p1.x, p2.x, tol)) {
            // near x-plane
            plane = (byte) 0;
            planeVal = p1.x;
            minx = Math.min(p1.y, p2.y);
            maxx = Math.max(p1.y, p2.y);
            miny = Math.min(p1.z, p2.z);
            maxy = Math.max(p1.z, p2.z);
        } else if (theUtil.eq(p1.y, p2.y, tol)) {
            // near y-plane
            plane = (byte) 1;
            planeVal = p1.y;
            minx = Math.min(p1.x, p2.x);
            maxx = Math.max(p1.x, p2.x);
            miny = Math.min(p1.z, p2.z);
            maxy = Math.max(p1.z, p2.z);
        } else if (theUtil.eq(p1.z, p2.z, tol)) {
            // near z-plane
            plane = (byte) 2;
            planeVal = p1.z;
            minx = Math.min(p1.x, p2.x);
            maxx = Math.max(p1.x, p2.x);
            miny = Math.min(p1.y, p2.y);
            maxy = Math.max(p1.y, p2.y);
        } else {
            // degenerate
            return null;
        }
        return new AARectangle(plane, planeVal, minx, miny, maxx, maxy, flipped);
    }

    @Override
    public AARectangle flipOrient()
    {
        // Same geometry with the winding reversed; the bounds are untouched.
        return new AARectangle(d_plane, d_planeVal, d_minx, d_miny, d_maxx, d_maxy, !this.flipped);
    }

    @Override
    public AABox getBoundingBox(AABox bb)
    {
        // Two opposite corners are enough because the rectangle is axis aligned; an unrecognised
        // plane index adds no points.
        switch (d_plane) {
            case 0:
                bb.addPoint(d_planeVal, d_minx, d_miny);
                bb.addPoint(d_planeVal, d_maxx, d_maxy);
                break;
            case 1:
                bb.addPoint(d_minx, d_planeVal, d_miny);
                bb.addPoint(d_maxx, d_planeVal, d_maxy);
                break;
            case 2:
                bb.addPoint(d_minx, d_miny, d_planeVal);
                bb.addPoint(d_maxx, d_maxy, d_planeVal);
                break;
        }
        return bb;
    }

    @Override
    public void getBoundary(List<ICurve> boundary)
    {
        PolyUtil.getBoundary(boundary, this);
    }

    public Point2d getMin()
    {
        return new Point2d(d_minx, d_miny);
    }

    public Point2d getMax()
    {
        return new Point2d(d_maxx, d_maxy);
    }

    @Override
    public IDOF getDOF()
    {
        return IDOF.FREE;
    }

    @Override
    public IDOF getRetainingDOF()
    {
        return IDOF.ALIGNED;
    }

    /**
     * Only the bounding box corners are transformed and construct rebuilds the rectangle from
     * them, re-sorting min and max so a mirroring transform still yields ordered bounds. If the
     * transformed corners share no coordinate within 1e-9, construct returns null and so does this
     * method.
     */
    private AARectangle transformAligned(TransformInfo xform)
    {
        final Matrix4d mat = xform.getMatrix();
        final AABox bb = this.getBoundingBox(new AABox());
        final Point3d min = Util3D.xform(mat, bb.getMin());
        final Point3d max = Util3D.xform(mat, bb.getMax());

        return AARectangle.construct(min, max, 1e-9, this.flipped);
    }

    @Override
    public IPolygon transform(TransformInfo ti, int options)
    {
        // The identity returns this same instance rather than a copy.
        if (ti.isIdentity()) {
            return this;
        } else if (GeomUtil.test(options, 1)
                && ti.isAccepted(IDOF.ALIGNED)) {
            return transformAligned(ti);
        } else {
            // results in quad
            return this.toQuad(ti.getMatrix());
        }
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof AARectangle)) {
            return false;
        } else {
            final AARectangle rect = (AARectangle) obj;
            // Coordinates are compared exactly with no tolerance; hashCode sums the same fields,
            // so equal rectangles hash equally.
            return rect.d_plane == this.d_plane
                    && rect.d_planeVal == this.d_planeVal
                    && getMin().equals(rect.getMin())
                    && getMax().equals(rect.getMax())
                    && this.flipped == rect.flipped;
        }
    }

    @Override
    public int hashCode()
    {
        return d_plane + theUtil.hashCode(d_planeVal) + getMin().hashCode()
                + getMax().hashCode() + Boolean.hashCode(flipped);
    }

    /**
     * converts the rectangle to a quad, optionally transformed.
     *
     * @param parentXform the transform to apply, or null for none
     * @return the quad
     */
    public Quad toQuad(Matrix4d parentXform)
    {
        // Corners come from getPoint, so a flipped rectangle gives a quad with reversed winding;
        // each point is freshly created, which lets the transform act on them in place.
        final Point3d p1 = this.getPoint(0, 0);
        final Point3d p2 = this.getPoint(0, 1);
        final Point3d p3 = this.getPoint(0, 2);
        final Point3d p4 = this.getPoint(0, 3);
        if (parentXform != null) {
            parentXform.transform(p1);
            parentXform.transform(p2);
            parentXform.transform(p3);
            parentXform.transform(p4);
        }
        return new Quad(p1, p2, p3, p4);
    }

    @Override
    public Vector3d getNormalIfValid(boolean ccw)
    {
        Vector3d norm;
        // Any index other than 0 or 1 falls to the z axis here, whereas getPlaneIfValid returns
        // null for an unknown index.
        switch (d_plane) {
            case 0:
                norm = new Vector3d(1, 0, 0);
                break;
            case 1:
                norm = new Vector3d(0, 1, 0);
                break;
            default:
                norm = new Vector3d(0, 0, 1);
                break;
        }
        // Negated when ccw equals flipped: an unflipped z-plane rectangle with ccw true gives
        // (0,0,1), and with ccw false gives (0,0,-1).
        if (ccw == this.flipped) {
            norm.negate();
        }
        return norm;
    }

    @Override
    public Plane3d getPlaneIfValid(boolean ccw)
    {
        Plane3d result;
        switch (d_plane) {
            case 0:
                // Coefficients describe axis - planeVal = 0; a z-plane rectangle at z = 5 gives
                // (0,0,1,-5).
                result = new Plane3d(1, 0, 0, -d_planeVal);
                break;
            case 1:
                result = new Plane3d(0, 1, 0, -d_planeVal);
                break;
            case 2:
                result = new Plane3d(0, 0, 1, -d_planeVal);
                break;
            default:
                return null;
        }
        if (ccw == this.flipped) {
            result.negateEq();
        }
        return result;
    }

    @Override
    public int getNumLoops()
    {
        return 1;
    }

    @Override
    public int getNumPoints(int loop)
    {
        // There is one loop only, checked solely when assertions are enabled.
        assert (loop == 0);
        return 4;
    }

    @Override
    public Point3d getPoint(int loop, int ix)
    {
        assert (ix < 4 && loop == 0);
        if (this.flipped) {
            // Maps index 0..3 onto 3..0, e.g. index 1 returns the corner that index 2 would give
            // unflipped, reversing the winding.
            ix = 3 - ix;
        }
        switch (d_plane) {
            case 0:
                // For the x-plane, (y,z) corners run (min,min), (max,min), (max,max), (min,max),
                // counterclockwise seen from +x.
                switch (ix) {
                    case 0:
                        return new Point3d(d_planeVal, d_minx, d_miny);
                    case 1:
                        return new Point3d(d_planeVal, d_maxx, d_miny);
                    case 2:
                        return new Point3d(d_planeVal, d_maxx, d_maxy);
                    default:
                        return new Point3d(d_planeVal, d_minx, d_maxy);
                }
            // The y-plane visits minz before maxx because the in-plane axes x then z form a
            // left-handed pair about +y; this order keeps the winding counterclockwise seen from
            // +y, matching the positive normal.
            case 1:
                switch (ix) {
                    case 0:
                        return new Point3d(d_minx, d_planeVal, d_miny);
                    case 1:
                        return new Point3d(d_minx, d_planeVal, d_maxy);
                    case 2:
                        return new Point3d(d_maxx, d_planeVal, d_maxy);
                    default:
                        return new Point3d(d_maxx, d_planeVal, d_miny);
                }
            default:
                switch (ix) {
                    case 0:
                        return new Point3d(d_minx, d_miny, d_planeVal);
                    case 1:
                        return new Point3d(d_maxx, d_miny, d_planeVal);
                    case 2:
                        return new Point3d(d_maxx, d_maxy, d_planeVal);
                    default:
                        return new Point3d(d_minx, d_maxy, d_planeVal);
                }
        }
    }

    @Override
    public Pair<Mesh, Boolean> triangulate(double errorTol, boolean ccw)
    {
        // Uses the untransformed quad, so winding and flipping follow getPoint.
        return toQuad(null).triangulate(errorTol, ccw);
    }

    @Override
    public PointClassify classify(Point3d p, double tol)
    {
        // p is projected onto the two in-plane axes; its distance from the plane is never
        // examined, so a point far off the plane but over the rectangle still classifies as
        // INSIDE.
        switch (d_plane) {
            case 0:
                return classify(p.y, p.z, d_minx, d_maxx, d_miny, d_maxy, tol);
            case 1:
                return classify(p.x, p.z, d_minx, d_maxx, d_miny, d_maxy, tol);
            default:
                return classify(p.x, p.y, d_minx, d_maxx, d_miny, d_maxy, tol);
        }
    }

    private static PointClassify classify(double lx, double ly, double minx,
            double maxx, double miny, double maxy, double tol)
    {
        // The point must lie within the bounds widened by tol on both axes; it is ON_BOUNDARY if
        // either coordinate is within tol of any edge line. For bounds 0..1 in both axes, (1, 0.5)
        // is ON_BOUNDARY, (0.5, 0.5) INSIDE and (2, 0.5) OUTSIDE.
        if (theUtil.ge(lx, minx, tol) && theUtil.le(lx, maxx, tol)
                && theUtil.ge(ly, miny, tol) && theUtil.le(ly, maxy, tol)) {

            // ok inside or on boundary
            if (theUtil.eq(lx, minx, tol) || theUtil.eq(lx, maxx, tol)
                    || theUtil.eq(ly, miny, tol) || theUtil.eq(ly, maxy, tol)) {
                return PointClassify.ON_BOUNDARY;
            }
            return PointClassify.INSIDE;
        } else {
            return PointClassify.OUTSIDE;
        }
    }

    @Override
    public Collection<? extends IHandle> generateManipHandles()
    {
        // The index pairs select entries of the [minx, miny, maxx, maxy] array, so the four
        // handles move the (min,min), (min,max), (max,min) and (max,max) corners.
        return Arrays.asList(
                new VertHandle(this, 0, 1), new VertHandle(this, 0, 3),
                new VertHandle(this, 2, 1), new VertHandle(this, 2, 3),
                new PlaneHandle(this)
        );
    }

    // handle that offsets the rectangle along its plane normal
    public static class PlaneHandle extends APlaneHandle<AARectangle>
    {
        public PlaneHandle(AARectangle geom)
        {
            super(geom);
        }

        @Override
        public boolean equals(Object obj)
        {
            return super.equals(obj) && obj instanceof PlaneHandle;
        }

        @Override
        public IGeomNode getGeom()
        {
            return GeomNodeUtil.newNode(getManipGeom());
        }

        @Override
        protected Vector3d getPlaneNormal(AARectangle geom)
        {
            return geom.getPlane(true).getNormal();
        }

        @Override
        protected AARectangle modify(AARectangle origGeom, double offset)
        {
            // Only the plane coordinate moves by the offset; the in-plane bounds and winding are
            // kept.
            return new AARectangle(origGeom.d_plane, origGeom.d_planeVal + offset,
                    origGeom.d_minx, origGeom.d_miny, origGeom.d_maxx, origGeom.d_maxy,
                    origGeom.flipped);
        }
    }

    // handle that moves a corner of the rectangle within its plane
    public static class VertHandle implements IHandle
    {
        public static final int MIN_X = 0;
        public static final int MIN_Y = 1;
        public static final int MAX_X = 2;
        public static final int MAX_Y = 3;

        /**
         * Replaced on each modify, so the handle tracks the latest rectangle and end returns it.
         */
        private AARectangle geom;
        private final double[] bounds; // these bounds include limits for other dims
        private final int[] coords; // coords in which free to move and parallel plane is not moving

        public VertHandle(AARectangle geom, int coordx, int coordy)
        {
            this.geom = geom;
            final double[] maxBounds = new double[]
            {
                -Double.MAX_VALUE,
                -Double.MAX_VALUE,
                Double.MAX_VALUE,
                Double.MAX_VALUE
            };

            // Bounds start as the rectangle's own extents with the two moved coordinates opened to
            // ±MAX_VALUE, so the fixed opposite sides become limits. For handle (0,1) on x 0..4, y
            // 0..2 the bounds are [-MAX, -MAX, 4, 2].
            bounds = getCoords(geom);
            bounds[coordx] = maxBounds[coordx];
            bounds[coordy] = maxBounds[coordy];
            coords = new int[]
            {
                coordx,
                coordy
            };
        }

        @Override
        public boolean equals(Object obj)
        {
            // Handles are equal when they move the same coordinate pair, whatever rectangle they
            // hold.
            return obj == this
                    || obj instanceof VertHandle
                    && Arrays.equals(((VertHandle) obj).coords, this.coords);
        }

        @Override
        public Pair<SnapMode, IIsectFilter> getPickFilter()
        {
            return null;
        }

        private static double[] getCoords(AARectangle geom)
        {
            return new double[]
            {
                geom.d_minx,
                geom.d_miny,
                geom.d_maxx,
                geom.d_maxy
            };
        }

        @Override
        public IGeomNode getGeom()
        {
            return GeomNodeUtil.newNode(new Point(getLocation()));
        }

        /**
         * The moved corner's in-plane coordinates are placed back into 3D by the plane index, with
         * planeVal as the fixed axis.
         */
        protected Point3d getLocation()
        {
            final double[] verts = getCoords(geom);
            final double lx = verts[coords[0]];
            final double ly = verts[coords[1]];
            final double lz = geom.d_planeVal;
            switch (geom.d_plane) {
                case 0:
                    return new Point3d(lz, lx, ly);
                case 1:
                    return new Point3d(lx, lz, ly);
                case 2:
                    return new Point3d(lx, ly, lz);
                default:
                    assert (false);
                    return null;
            }
        }

        @Override
        public ISnapConstraint getConstraint(Point3d handleLoc)
        {
            // Keeps the dragged location within the rectangle's plane.
            return new PlanarConstraint(geom.getPlane(true));
        }

        @Override
        public void begin(Point3d handleLoc, ISnapConstraint constraint)
        {

        }

        @Override
        public AARectangle modify(Point3d newLoc) throws ManipException
        {
            final double lx;
            final double ly;

            // The drag location is projected onto the in-plane axes; its plane-normal component is
            // dropped.
            switch (geom.d_plane) {
                case 0:
                    lx = newLoc.y;
                    ly = newLoc.z;
                    break;
                case 1:
                    lx = newLoc.x;
                    ly = newLoc.z;
                    break;
                case 2:
                    lx = newLoc.x;
                    ly = newLoc.y;
                    break;
                default:
                    throw new ManipException();
            }
            // clamp to bounds
            double nx = lx;
            double ny = ly;
            // Clamping stops a corner from crossing the opposite side: with bounds [-MAX, -MAX, 4,
            // 2], dragging to (5,-1) gives nx 4 and ny -1, a rectangle x 4..4, y -1..2 of zero
            // width.
            if (nx < bounds[0]) {
                nx = bounds[0];
            } else if (nx > bounds[2]) {
                nx = bounds[2];
            }
            if (ny < bounds[1]) {
                ny = bounds[1];
            } else if (ny > bounds[3]) {
                ny = bounds[3];
            }
            // The fixed sides come from the current rectangle; only the two moved coordinates are
            // replaced.
            final double[] verts = getCoords(geom);
            verts[coords[0]] = nx;
            verts[coords[1]] = ny;
            geom = new AARectangle(geom.d_plane, geom.d_planeVal, verts[0],
                    verts[1], verts[2], verts[3], geom.flipped);
            return geom;
        }

        @Override
        public Object end()
        {
            return geom;
        }

    }
}

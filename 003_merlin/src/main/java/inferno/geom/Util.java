package inferno.geom;

import inferno.data2.Edge;
import inferno.data2.Mesh;
import inferno.data2.Occupant;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.Vertex;
import inferno.data2.WingedEdge;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.PathChange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.GeomConstants;
import melvotra.geometry.IParametric3D;
import melvotra.geometry.Inter3D;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.Spline3D;
import melvotra.geometry.Util2D;
import melvotra.geometry.Util3D;
import melvotra.util.Filters;
import melvotra.util.Pair;
import melvotra.util.theUtil;

public class Util {

    private final static Logger LOGGER = Logger.getLogger(Util.class.getName());

    public enum CopLineLine {

        COLINEAR,
        INTERSECT,
        NO_INTERSECT
    };

    /**
     *
     * @param l1
     * @return true if the x, y and z coordinates of l1 are not NaN
     */
    public static boolean isValid(Tuple3d l1) {
        return !Double.isNaN(l1.x) && !Double.isNaN(l1.y) && !Double.isNaN(l1.z);
    }

    /**
     *
     * @param l1
     * @param l2
     * @return the midpoint of l1 and l2
     */
    public static Point3d edgeCenter(Point3d l1, Point3d l2) {
        return new Point3d((l1.x + l2.x) * .5, (l1.y + l2.y) * .5, (l1.z + l2.z) * .5);
    }

    /**
     * Traverse the given part of the velocity from the starting location along a
     * single triangle, no wall sliding.
     *
     * @param start
     * @param velocity
     * @param t
     * @return the point resulting from starting at start and traversing velocity
     * multiplied by t
     */
    public static TriPoint traverseSingleTriangle(TriPoint start, Vector3d velocity, double t) {
        Point3d p = Util3D.linePoint(start.p, velocity, t);
        return new TriPoint(start.tri, p);
    }

    /**
     * @param ldir
     * @param t
     * @return the distance for traversing the line at ldir * t projected along
     * the Z-axis <pre>
     * Here's the derivation:
     * We want to find some xy-length and z-length such that pythagorean's theorem holds
     * but we also want preserve the traversal direction
     * so length of xy-vector along x = xSign * sqrt(lenXY^2 / (dx^2 + dy^2))
     *                               = xSign * sqrt(lenXY^2 / dx2dy2)
     * also, this means that by Pythagorean's th:
     * lenZ  = sqrt(lenXY^2 + dz^2)
     *       = lenXY * sqrt(1 + dz^2 / lenXY^2)
     *       = lenXY * sqrt(1 + dz^2 / (dx^2 + dy^2))
     *       = lenXY * sqrt(1 + dz^2 / dx2dy2)
     *       = sqrt(lenXY^2 * (1 + dz^2 / dx2dy2))
     *       = sqrt(lenXY^2 + lenXY^2 * dz^2 / dx2dy2)
     *       = sqrt(lenXY^2 + (dx^2 + dy^2) * dz^2 / dx2dy2)
     *       = sqrt(lenXY^2 + dz^2)
     * (Note that because of the square roots, we we don't need to use zSign)</pre>
     */
    public static double projectTAlongZ(Vector3d ldir, double t) {
        double dx2dy2 = Util.lengthSquared2d(ldir);
        // The xy travel t is stretched by the slope of ldir so the result is the 3D length along
        // ldir. For ldir (3,4,5) and t 1, this gives sqrt(1 + 25/25) ≈ 1.414. A purely vertical
        // ldir gives dx2dy2 of 0 and an infinite result.
        return t * Math.sqrt(1 + ldir.z * ldir.z / dx2dy2);
    }

    public static Vector3d projectAlongZ(Plane3d plane, Vector3d dir) {
        return projectAlongZ(new Vector3d(), plane, dir, true);
    }

    public static Vector3d projectAlongZEq(Plane3d plane, Vector3d dir) {
        return projectAlongZ(dir, plane, dir, true);
    }

    public static Vector3d projectAlongZ(Vector3d result, Plane3d plane, Vector3d dir, boolean reLengthen) {
        final double tol = 1.0e-12;

        // Is the direction vertical?
        if (theUtil.eq0(dir.x, tol) && theUtil.eq0(dir.y, tol)
                || theUtil.eq0(plane.z, tol)                             // Can't project onto a plane parallel to the Z-axis
                || theUtil.eq0(plane.x * dir.x + plane.y * dir.y + plane.z * dir.z, tol)) // Is this plane parallel to this direction?
        {
            result.set(dir);
            return result;
        }

        // Sets z so the vector satisfies plane.x*dx + plane.y*dy + plane.z*dz = 0, which puts it
        // in the plane; the xy components are kept as they are.
        double dirz = (-plane.x * dir.x - plane.y * dir.y) / plane.z;
        // With reLengthen the result keeps the input's 3D length rather than its xy length.
        if (reLengthen) {
            double len = dir.length();
            result.set(dir.x, dir.y, dirz);
            Util3D.safeNormalize(result, tol);
            result.scale(len);
        } else {
            result.set(dir.x, dir.y, dirz);
        }
        return result;
    }

    /**
     * Derivation:
     * <pre>
     * A*x + B*y + C*z + D = 0
     * z + (A*x + B*y + D) / C = 0
     * z = -(A*x + B*y + D) / C</pre>
     *
     * @param pOut
     * @param pIn
     * @param plane
     */
    public static Point3d projectAlongZ(Point3d pOut, Point3d pIn, Plane3d plane) {
        // A plane parallel to the Z axis has no unique z for a given x and y, so the point is left
        // as it is.
        if (plane.z == 0) {
            pOut.set(pIn);
        } else {
            double newz = -(plane.w + plane.x * pIn.x + plane.y * pIn.y) / plane.z;
            pOut.set(pIn.x, pIn.y, newz);
        }
        return pOut;
    }

    public static TriPoint traceInTri(Tri tri, Point3d source, Vector3d dir, double t) {
        return new TriPoint(tri, projectAlongZEq(Util3D.linePoint(source, dir, t), tri.plane));
    }

    public static Point3d projectAlongZEq(Point3d p, Plane3d plane) {
        projectAlongZ(p, p, plane);
        return p;
    }

    public static Point3d projectAlongZ(Point3d p, Plane3d plane) {
        Point3d pOut = new Point3d();
        projectAlongZ(pOut, p, plane);
        return pOut;
    }

    /**
     * Returns the angle that the given vector makes wrt the given plane. The
     * angle is negative when the vector points against the plane's normal. The
     * plane must be normalized.
     *
     * @param vec
     * @param plane
     * @return
     */
    public static double getAngle(Vector3d vec, melvotra.geometry.Plane3d plane) {
        Vector3d normal = plane.getNormal();
        Vector3d projectedVec = reject(vec, normal);
        // When the vector is almost along the normal, its rejection has near-zero length and the
        // angle would be undefined, so 90 degrees is used.
        double angle = theUtil.eq0(projectedVec.lengthSquared(), 1e-9) ? Math.PI / 2 : projectedVec.angle(vec);
        if (vec.dot(normal) < 0) {
            angle = -angle;
        }
        return angle;
    }

    /**
     * The given plane must be normalized.
     *
     * @param vec
     * @param plane
     * @param reLengthen
     * @return
     */
    public static Vector3d project(Vector3d vec, melvotra.geometry.Plane3d plane, boolean reLengthen) {
        Vector3d normal = plane.getNormal();
        Vector3d rejection = reject(vec, normal);

        if (reLengthen) {
            double len = Util3D.safeNormalize(rejection, 1e-9);
            // A zero-length rejection means the vector is along the normal; callers must handle
            // the null.
            if (len == 0.0) {
                // The plane's normal and this vector are parallel. The result is undefined
                return null;
            }
            rejection.scale(vec.length());
        }
        return rejection;
    }

    /**
     * The vector b must be normalized.
     *
     * @param a
     * @param b
     * @return
     */
    public static Vector3d reject(Vector3d a, Vector3d b) {
        assert theUtil.eq(b.length(), 1.0, 1e-6);   //'b' must be normalized.
        double dot = a.dot(b);
        return new Vector3d(a.x - b.x * dot,
                a.y - b.y * dot,
                a.z - b.z * dot);
    }

    public static Pair<Vector3d, Point3d> getWallNorm(WingedEdge edge, Point3d relLoc) {
        Edge wall = edge.base;
        double wdx = wall.n2.p.x - wall.n1.p.x;
        double wdy = wall.n2.p.y - wall.n1.p.y;
        Point3d pOnWall;
        // A wall that is vertical, or has no xy extent, has no line to project onto, so its first
        // vertex stands in as the nearest point.
        if (theUtil.eq0(wdx * wdx + wdy * wdy, 1e-9)) {
            pOnWall = wall.n1.p;
        } else {
            double t = melvotra.geometry.Inter2D.nearestTOnLine(wall.n1.p.x, wall.n1.p.y, wdx, wdy, relLoc.x, relLoc.y);
            // t is clamped to [0,1] so the nearest point stays on the wall segment and never on
            // its extension.
            if (t < 0) {
                t = 0;
            } else if (t > 1) {
                t = 1;
            }
            pOnWall = Util3D.linesegPoint(wall.n1.p, wall.n2.p, t);
        }
        Vector3d wallNorm = Util.vector2d(pOnWall, relLoc);
        // A zero length means relLoc lies on the wall in xy, and no direction can be defined; null
        // lets the caller fall back.
        double len = Util.safeNormalize(wallNorm, 1e-12);
        if (len == 0.0) {
            return null;
        } else {
            return new Pair<>(wallNorm, pOnWall);
        }
    }

    public static Vector3d getWallNorm(WingedEdge edge, java.util.function.Predicate<PathChange> pathFilter) {
        Vertex v1, v2;
        Tri t;
        if (edge.t1 == null) {
            t = edge.t2;
        } else if (edge.t2 == null) {
            t = edge.t1;
        } else {
            // When both sides have triangles, the side whose crossing the filter rejects is the
            // one the normal is built from.
            PathChange pc = new PathChange(edge.t1, edge);
            if (!pathFilter.test(pc)) {
                t = edge.t2;
            } else {
                t = edge.t1;
            }
        }

        // Endpoint order is swapped per side, so (-dy, dx) points toward the chosen triangle's
        // interior side.
        if (t == edge.t1) {
            v1 = edge.base.n1;
            v2 = edge.base.n2;
        } else {
            v1 = edge.base.n2;
            v2 = edge.base.n1;
        }
        double dx = v2.p.x - v1.p.x;
        double dy = v2.p.y - v1.p.y;
        Vector3d wallNorm = new Vector3d(-dy, dx, 0);
        if (Util.safeNormalize(wallNorm, 1e-9) == 0.0) {
            //Invalid direction.
            return null;
        }
        return wallNorm;
    }

    public static Pair<Vector3d, Point3d> getWallNorm(WingedEdge edge, java.util.function.Predicate<PathChange> pathFilter, Point3d relLoc) {
        // The location-based normal is preferred; the side-based normal, and then +X, are only
        // fallbacks.
        Pair<Vector3d, Point3d> wallNorm = getWallNorm(edge, relLoc);
        if (wallNorm == null) {
            Vector3d vec = getWallNorm(edge, pathFilter);
            if (vec == null) {
                vec = new Vector3d(1, 0, 0);     // default normal
            }

            // failed to find the wall norm, at least get the point
            Point3d e1 = edge.p1();
            Point3d e2 = edge.p2();
            double t = Util.tOnLineSeg2d(e1, e2, relLoc);
            // NaN comes from tOnLineSeg2d when the edge has no xy length; the 3D nearest parameter
            // is used instead.
            if (Double.isNaN(t)) {
                // edge has no length in the x-y plane
                t = Inter3D.nearestTOnLineSeg(e1, e2, relLoc);
            } else if (t > 1.0) {
                t = 1.0;
            } else if (t < 0.0) {
                t = 0.0;
            }
            Point3d p = Util3D.linesegPoint(e1, e2, t);
            wallNorm = new Pair<>(vec, p);
        }
        return wallNorm;
    }

    /**
     * Returns a slide direction along the walls for the given agent proposing to
     * go in the given direction, optionally projected along the agent's mesh
     * location.
     *
     * @param agent
     * @param proposedDir
     * @param slider
     * @param normalize
     * @param alignWithTri
     * @return the best direction which attempts to 'slide' around any nearby
     * walls
     */
    public static Vector3d getSlideDir(OccAgent agent, Vector3d proposedDir, WallSlider slider, boolean normalize, boolean alignWithTri) {
        Vector3d result = slider.slide(proposedDir, normalize);
        if (alignWithTri) {
            Util.projectAlongZEq(agent.getOcc().tri.plane, result);
        }
        return result;
    }

    public static WallSlider getWallSlider(KB kb, OccAgent agent, java.util.function.Predicate<PathChange> pathSlideFilter) {
        Occupant occ = agent.getOcc();

        // The 0.001 margin is added beyond the cached radius so that walls right at the agent's
        // radius are still picked up.
        double nearRadius = kb.getMesh().getCachedRadius(agent.getGeometryRadius()) + 0.001;
        double searchRadius = nearRadius;

        // on flagged triangles, extend the search out to the distance the agent can travel in one time step
        if (agent.getOcc().tri.testAnyFlags(1)) {
            double maxVel = OccAgent.getTotalMaxVel(kb, occ);
            searchRadius += maxVel * kb.getDt();
        }

        List<Mesh.EdgeDist> closeBoundaries = kb.getMesh().getCloseBoundaries(occ.tri, occ.loc, occ.curNode,
                nearRadius, searchRadius, pathSlideFilter);

        return new WallSlider(agent.getPos(), pathSlideFilter,
                new ArrayList<>(theUtil.map(closeBoundaries, (Mesh.EdgeDist ed) -> ed.edge)));
    }

    /**
     * Creates a new path, returning a more specific type if possible.
     *
     * @param points start point, control points (0-2) and end point
     * @return new {@link IParametric3D} which takes the given points
     */
    public static IParametric3D newCurve(Point3d... points) {
        // Two points form a line; three points give one control point, which is reused as c2. Any
        // length other than 2, 3 or 4 is not handled.
        if (points.length == 2) {
            return new LineSeg3D(points[0], points[1]);
        }

        // quadratic or cubic
        Point3d p1 = points[0];
        Point3d p2 = points[points.length - 1];
        Point3d c1 = points[1];
        Point3d c2 = points.length == 4 ? points[2] : c1;

        boolean c1p1eq = c1.epsilonEquals(p1, 1e-6);
        boolean c2p2eq = c2.epsilonEquals(p2, 1e-6);

        // A control point equal to its endpoint adds no bend, so the curve is reduced to the
        // lowest order that still fits.
        if (c1p1eq && c2p2eq) {
            // control points are start and end
            return new LineSeg3D(p1, p2);
        } else if (c1p1eq) {
            return new Spline3D.Quadratic(p1, c2, p2);
        } else if (c2p2eq) {
            return new Spline3D.Quadratic(p1, c1, p2);
        } else if (c1.epsilonEquals(c2, 1e-6)) {
            // duplicate control point, so quadratic
            return new Spline3D.Quadratic(p1, c1, p2);
        } else {
            // four distinct points, so cubic
            return new Spline3D.Cubic(p1, c1, c2, p2);
        }
    }

    public static void rotate(Vector3d axis, double theta, Vector3d vOrig, Vector3d vDest) {
        // A null destination makes this a no-op rather than an error.
        if (vDest == null) {
            return;
        }
        Matrix3d rotate_xform = new Matrix3d();
        AxisAngle4d rotate_rot = new AxisAngle4d();
        rotate_rot.set(axis, theta);
        rotate_xform.set(rotate_rot);

        vDest.set(vOrig);
        rotate_xform.transform(vDest);
    }

    /**
     * Get the three interpolant parameters associated with the 3 values from
     * {@link #triInterp} when interpolating onto the given point.
     *
     * @param pt location to interpolate
     * @param a location of first value
     * @param b location of second value
     * @param c location of third value
     * @return the 3 interpolant parameters onto point pt when the three
     * after-the-fact values were taken at a, b and c respectively.
     */
    public static double[] getTriInterpParams(Point3d pt, Point3d a, Point3d b, Point3d c) {
        return getTriInterpParams(pt.distance(a), pt.distance(b), pt.distance(c));
    }

    public static double[] getTriInterpParams(Point2d pt, Point2d a, Point2d b, Point2d c) {
        return getTriInterpParams(pt.distance(a), pt.distance(b), pt.distance(c));
    }

    private static double[] getTriInterpParams(double d1, double d2, double d3) {
        // Each weight is half of 1 minus its share of the summed distances, so nearer points weigh
        // more. For distances 1, 2, 3 the sum is 6 and the weights are 5/12, 4/12, 3/12. These
        // always add to 1, so triInterp of a constant field returns that constant. If pt is at
        // all three points at once, the sum is 0 and the weights are NaN.
        double sumDiff = d1 + d2 + d3;
        double f1 = 1.0 - (d1 / sumDiff);
        double f2 = 1.0 - (d2 / sumDiff);
        double f3 = 1.0 - (d3 / sumDiff);
        double[] interpParams = new double[]{f1 / 2, f2 / 2, f3 / 2};
        return interpParams;
    }

    /**
     * Interpolate the approx. value at an interior point of the triangle created
     * by the difference points a, b and c.
     *
     * @param interpParams the interpolant parameters for a, b and c
     * @param aVal the value of a
     * @param bVal the value of b
     * @param cVal the value of c
     * @return approximate value at pt in triangle abc.
     */
    public static double triInterp(double[] interpParams, double aVal, double bVal, double cVal) {
        return interpParams[0] * aVal + interpParams[1] * bVal + interpParams[2] * cVal;
    }

    /**
     * Interpolate the approx. value at an interior point of the triangle created
     * by the difference points a, b and c.
     *
     * @param pt point to interpolate within triangle
     * @param a vertex of triangle
     * @param b vertex of triangle
     * @param c vertex of triangle
     * @param aVal value of first base point
     * @param bVal value of second base point
     * @param cVal value of third base point
     * @return approximate value at pt in triangle abc.
     */
    public static double triInterp(Point3d pt, Point3d a, Point3d b, Point3d c,
            double aVal, double bVal, double cVal) {
        double[] f = getTriInterpParams(pt, a, b, c);
        return triInterp(f, aVal, bVal, cVal);
    }

    public static Vector3d triInterp(Point3d pt, Point3d a, Point3d b, Point3d c,
            Vector3d aVal, Vector3d bVal, Vector3d cVal) {
        double[] f = getTriInterpParams(pt, a, b, c);
        return new Vector3d(triInterp(f, aVal.x, bVal.x, cVal.x),
                triInterp(f, aVal.y, bVal.y, cVal.y),
                triInterp(f, aVal.z, bVal.z, cVal.z));
    }

    /**
     * Return the center point of the triangle defined by the three difference
     * points.
     *
     * @param a difference point
     * @param b difference point
     * @param c difference point
     * @return the centroid of triangle abc.
     */
    public static Point3d triCenter(Point3d a, Point3d b, Point3d c) {
        return new Point3d((a.x + b.x + c.x) / 3,
                (a.y + b.y + c.y) / 3,
                (a.z + b.z + c.z) / 3);
    }

    /**
     * Get the normal of the triangle defined by 3 points a, b and c.
     *
     * @param p1 first point
     * @param p2 second point
     * @param p3 third point
     * @return the normalized vector of the normal of the triangle defined by
     * points a, b and c.
     */
    public static Vector3d triNormal(Point3d p1, Point3d p2, Point3d p3) {
        Vector3d v1 = new Vector3d();
        v1.sub(p2, p1);
        Vector3d v2 = new Vector3d();
        v2.sub(p3, p1);
        Vector3d normal = new Vector3d();
        normal.cross(v1, v2);
        normal.normalize();
        return normal;
    }

    /**
     * Return a normalized direction vector in the tangent plane of the triangle
     * abc that points to the largest increase in field value.
     *
     * @param p1 first vertex from triangle abc
     * @param p2 second vertex from triangle abc
     * @param p3 third vertex from triangle abc
     * @param v1 field value associated with p1
     * @param v2 field value associated with p2
     * @param v3 field value associated with p3
     * @return a normalized direction vector pointing up the field (e.g. a hill)
     */
    public static Vector3d dirToMax(Point3d p1, Point3d p2, Point3d p3, double v1, double v2, double v3) {
        Vector3d grad = Util.gradient(p1, p2, p3, v1, v2, v3);
        Vector3d dir = new Vector3d(grad.x, grad.y, grad.z);
        return dir;
    }

    /**
     * Return a normalized direction vector in the tangent plane of the triangle
     * abc that points to the fastest decrease in field value.
     *
     * @param p1 first vertex from triangle abc
     * @param p2 second vertex from triangle abc
     * @param p3 third vertex from triangle abc
     * @param v1 field value associated with first vertex
     * @param v2 field value associated with second vertex
     * @param v3 field value associated with third vertex
     * @return a normalized direction vector pointing down the field
     */
    public static Vector3d dirToMin(Point3d p1, Point3d p2, Point3d p3, double v1, double v2, double v3) {
        Vector3d grad = Util.gradient(p1, p2, p3, v1, v2, v3);
        return new Vector3d(-grad.x, -grad.y, -grad.z);
    }

    /**
     * Gradient of the plane defined by the scalar field values v1, v2, and v3
     * associated with the vertices p1, p2 and p3 in the R^3 plane. The gradient
     * vector is always only in the x and y planes because z is underdetermined by
     * the assumption that values interpolate plane-to-plane. The gradient will be
     * normalized to have a length of 1.
     *
     * Derivation: The idea is take define an affine map into the R^2 space that
     * distance and angles preserved from the R^3-to-R^2 plane. We can do this
     * mapping by using unit vectors for the p1-to-p2 and p1-to-p3 vectors and by
     * setting the p1 position at the origin. We then take the linear function
     * that can represent the 3 field values v1, v2 and v3 at the vertices in the
     * R^2 plane. Instead of R^3, the function now has two gradients, one for each
     * axis, u and v. Because 'u' is defined along the p1-to-p2 direction, the
     * u-axis spacial gradient is the rate of value change with respect to
     * movement along that axis. The function value at the origin is exactly v1.
     *
     * Since this is all R^2, we can still use Pythagorean's and trig to
     * relate between origin-relative distances and angles in the R^2 plane and in
     * the R^3 parent plane.
     *
     * @param p1 first vertex of triangle
     * @param p2 second vertex of triangle
     * @param p3 third vertex of triangle
     * @param v1 field value for first vertex
     * @param v2 field value for second vertex
     * @param v3 field value for third vertex
     * @return a normalized vector of the gradient direction of the scalar field
     * defined on the given triangle.
     */
    private static Vector3d gradient(Point3d p1, Point3d p2, Point3d p3, double v1, double v2, double v3) {
        //Rotation matrix from R^2 to R^3
        Matrix3d r = getR(p1, p2, p3);

        //inverse matrix to get from R^3 to R^2
        Matrix3d rInv = new Matrix3d();
        // r has orthonormal columns, so its inverse is its transpose; invert() is used here for
        // the same result.
        rInv.invert(r);

        //Transform R^3 triangle into R^2 for analysis
        Vector3d x1 = new Vector3d(0, 0, 0);
        Vector3d x2 = new Vector3d(p2.x - p1.x, p2.y - p1.y, p2.z - p1.z);
        Vector3d x3 = new Vector3d(p3.x - p1.x, p3.y - p1.y, p3.z - p1.z);
        rInv.transform(x1);
        rInv.transform(x2);
        rInv.transform(x3);

        Vector3d coef = fitPlane(x1, x2, x3, v1, v2, v3);

        //f(x, y) = coef(0) + coef(1)*X + coef(2)*Y
        //gradient of f is a vector whose elements are the partial derivatives of f with respect to x and y
        Vector3d grad = new Vector3d(coef.y, coef.z, 0);

        //Transform gradient back into R^3
        r.transform(grad);

        //Normalize
        grad.normalize();

        //assume that grad is good
        assert !Double.isNaN(grad.x);
        assert !Double.isNaN(grad.y);
        assert !Double.isNaN(grad.z);

        return grad;
    }

    private static Vector3d fitPlane(Vector3d x1, Vector3d x2, Vector3d x3, double v1, double v2, double v3) {
        //Determine coefficients for the mapping function
        Matrix3d m = new Matrix3d();
        m.m00 = 1;
        m.m01 = x1.x;
        m.m02 = x1.y;
        m.m10 = 1;
        m.m11 = x2.x;
        m.m12 = x2.y;
        m.m20 = 1;
        m.m21 = x3.x;
        m.m22 = x3.y;

        // This solves the values for an affine fit f = c0 + c1*u + c2*v at the three mapped
        // vertices. For collinear vertices the matrix is singular.
        m.invert();

        Vector3d coef = new Vector3d(v1, v2, v3);
        m.transform(coef);
        return coef;
    }

    public static Matrix3d getR(Point3d p1, Point3d p2, Point3d p3) {
        Matrix3d r = new Matrix3d();
        Vector3d e1 = new Vector3d();
        Vector3d e2 = new Vector3d();
        Vector3d e3 = new Vector3d();
        Util.basisVectors(p1, p2, p3, e1, e2, e3);

        //Rotation matrix from R^2 to R^3
        r.m00 = e1.x;
        r.m01 = e2.x;
        r.m02 = e3.x;
        r.m10 = e1.y;
        r.m11 = e2.y;
        r.m12 = e3.y;
        r.m20 = e1.z;
        r.m21 = e2.z;
        r.m22 = e3.z;
        return r;
    }

    /**
     * If this vector has a length larger than the given value, truncate it so
     * that it has the given length but still points in the same direction.
     * Otherwise, if it is not zero, scale its x and y components by the ratio of
     * the given value to its length.
     *
     * @param v
     * @param d
     */
    public static void constrain(Vector3d v, double d) {
        // When v is at most d long, only x and y are scaled by d/|v| while z is untouched, so the
        // resulting 3D length is not d.
        if (v.length() > d) {
            truncate(v, d);
        } else if (v.length() != 0) {
            double ratio = d / v.length();
            v.x *= ratio;
            v.y *= ratio;
        }
    }

    public static void makeVecParallel(Point3d loc, Vector3d vec, Plane3d plane) {
        Point3d pos = new Point3d();
        pos.add(loc, vec);
        // plane.dot is taken as the signed distance, which requires a normalized plane.
        double dist = plane.dot(pos);                           //get the distance between this point and the plane
        if (dist == 0) {
            //Point is already lying on the plane
            return;
        }
        //Get the opposite and equal distance from the plane to get our projective brothers
        Vector3d offset = new Vector3d();
        // The end point is moved onto the plane along the normal, and the vector is rebuilt from
        // loc to it. The original length is then restored.
        offset.scale(-dist, plane.getNormal());
        pos.add(offset);

        //Re-lengthen
        double vecLen = vec.length();
        vec.sub(pos, loc);
        vec.normalize();
        vec.scale(vecLen);
    }

    /**
     * Truncate the given 3D-vector by the given maximum length.
     *
     * @param v the vector to truncate <em>in place</em>.
     * @param maxlen the maximum length
     */
    public static void truncate(Vector3d v, double maxlen) {
        double vlen = v.length();
        if (vlen == 0) {
            return;
        }

        // The 0.99999 factor leaves a slight margin, so the assertion that the length is within
        // maxlen holds despite rounding.
        double ratio = 0.99999 * (maxlen / vlen);
        // Vectors already shorter than maxlen are left unscaled.
        if (ratio < 1) {
            v.scale((double) ratio);
        }
        assert v.length() <= maxlen;
    }

    /**
     * Get the basis 3-vectors for the plane defined by the given three points. We
     * define a basis with the following properties: (1) e1 points along edge from
     * p1 to p2, (2) e2 is perpendicular to e1 and in the trianglular plane, (3)
     * e3 is perpendicular to e1 and e2 and faces in the direction pulled out of
     * the plane by the right hand rule starting in the direction of e1.
     *
     * @param p1 first point
     * @param p2 second point
     * @param p3 third point
     * @param e1 first basis
     * @param e2 second basis
     * @param e3 third basis
     */
    public static void basisVectors(Point3d p1, Point3d p2, Point3d p3, Vector3d e1, Vector3d e2, Vector3d e3) {
        Vector3d v1 = new Vector3d(p2.x - p1.x, p2.y - p1.y, p2.z - p1.z);
        v1.normalize();
        e1.set(v1);

        Vector3d v2 = new Vector3d(p3.x - p1.x, p3.y - p1.y, p3.z - p1.z);

        //axis perpendicular to the face's plane
        e3.cross(v1, v2);
        e3.normalize();

        //Basis vector 2 points perpendicular to e1 and e3 in the face's plane
        e2.cross(e3, e1);
    }

    /**
     * Calculate the area of the triangle defined by the three points. Note that
     * the area of the triangle is half of the length of the cross product of two
     * of the edges.
     *
     * @param a first point of triangle
     * @param b second point of triangle
     * @param c third point of triangle
     * @return area of triangle abc.
     */
    public static double triArea(Point3d a, Point3d b, Point3d c) {
        Vector3d ab = new Vector3d(b.x - a.x, b.y - a.y, b.z - a.z);
        Vector3d ac = new Vector3d(c.x - a.x, c.y - a.y, c.z - a.z);
        return Inter.cross(ab, ac).length() / 2;
    }

    /**
     * Linear interpolation between v1 and v2 by t amount.
     *
     * @param v1 starting value
     * @param v2 ending value
     * @param t percent going from v1 towards v2, betwen 0 and 1.
     * @return linear interpolant between v1 and v2 by parametric t.
     */
    public static double lerp(double v1, double v2, double t) {
        return v1 + (v2 - v1) * t;
    }

    /**
     * Linear interpolation between v1 and v2 by t amount. The interpolant
     * replaces the start value in result. result may be either v1 or v2 or
     * another location.
     *
     * @param <T> the type of the values to interpolate
     * @param v1 the starting value
     * @param v2 the ending value
     * @param t percentage from starting value movine towards ending value,
     * between 0 and 1.
     * @param result location to store the interpolant. May be either v1 or v2 or
     * another location.
     * @return linear interpolant between v1 and v2 by t.
     */
    public static <T extends Tuple3d> T lerp(T v1, T v2, double t, T result) {
        result.set(lerp(v1.x, v2.x, t),
                lerp(v1.y, v2.y, t),
                lerp(v1.z, v2.z, t)
        );

        return result;
    }

    /**
     * Return the ratio of the horizontal length of the given normal to its z
     * component.
     *
     * @param normal a vector
     * @return positive infinity for a horizontal normal. Negative slope for -z
     * vectors.
     */
    public static double getSlope(Vector3d normal) {
        // A horizontal normal means a vertical surface; the slope is infinite by this convention.
        if (normal.z == 0) {
            return Double.POSITIVE_INFINITY;
        }
        return Math.sqrt(normal.x * normal.x + normal.y * normal.y) / normal.z;
    }

    /**
     * @param angle angle in radians
     * @return the secant of the given angle
     */
    public static double getSlope(double angle) {
        return 1 / Math.cos(angle);
    }

    public static WingedEdge getSharedEdge(Tri t1, Tri t2) {
        for (int m = 0; m < 3; m++) {
            WingedEdge edge1 = t1.eu[m].wedge;
            for (int n = 0; n < 3; n++) {
                WingedEdge edge2 = t2.eu[n].wedge;
                // Edges are compared by identity; only the same WingedEdge instance counts as
                // shared.
                if (edge1 == edge2) {
                    return edge1;
                }
            }
        }
        //no connecting edge found
        return null;
    }

    /**
     * Delegates to {@link Util3D#safeNormalize}.
     *
     * @param vec vector modified in place to be normalized
     * @param tol tolerance below which the length is treated as 0
     * @return the original length of the vector passed in.
     */
    public static double safeNormalize(Vector3d vec, double tol) {
        return Util3D.safeNormalize(vec, tol);
    }

    /**
     * Builds a wall slider for the agent and returns a seek curve adjusted so
     * that it starts in an acceptable slide direction.
     *
     * @param kb
     * @param agent
     * @param curve
     * @param seeking
     * @param transientEdgeFilter
     * @return
     */
    public static SeekCurve generateSeekCurve(KB kb, OccAgent agent, IParametric3D curve, boolean seeking,
            Predicate<WingedEdge> transientEdgeFilter) {
        java.util.function.Predicate<PathChange> transientPathFilter = agent.generatePathFilter(kb,
                Filters.acceptAll(Tri.class), transientEdgeFilter, OccAgent.PathFilterType.TRANSIENT);
        WallSlider slider = getWallSlider(kb, agent, transientPathFilter);
        IParametric3D acurve = adjustSeekCurve(curve, slider);
        return new SeekCurve(acurve, slider, transientPathFilter, seeking);
    }

    /**
     * Adjust a seek curve whose start tangent if facing the wrong way.
     *
     * @param seekCurve the curve in need of adjustment
     * @param slider slider along walls in consideration
     * @return a new curve, possibly the original, with its start control point
     * changed so as to cause the curve tangent to face into the acceptable slide
     * zone instead of into a wall.
     */
    public static IParametric3D adjustSeekCurve(IParametric3D seekCurve, WallSlider slider) {
        Vector3d dir = seekCurve.getTangent(0);
        Util.safeNormalize(dir, 1.0e-9);
        Vector3d slideDir = slider.slide(dir, true);
        // The curve is adjusted only when the slider changed the start direction and did not block
        // it entirely.
        if (!dir.equals(slideDir) && !slideDir.equals(GeomConstants.VEC3D_ZERO)) {
            if (seekCurve instanceof Spline3D.Quadratic) {
                Spline3D.Quadratic quad = (Spline3D.Quadratic) seekCurve;
                // The first control point is moved along the slide direction, keeping its distance
                // from the start, so the curve's shape is preserved.
                double c1Dist = quad.getP1().distance(quad.getC1());
                slideDir.scale(c1Dist);
                Point3d newC1 = Util3D.add(quad.getP1(), slideDir);
                return newCurve(quad.getP1(), newC1, quad.getP2());
            } else if (seekCurve instanceof Spline3D.Cubic) {
                Spline3D.Cubic cubic = (Spline3D.Cubic) seekCurve;
                double c1Dist = cubic.getP1().distance(cubic.getC1());
                slideDir.scale(c1Dist);
                Point3d newC1 = Util3D.add(cubic.getP1(), slideDir);
                return newCurve(cubic.getP1(), newC1, cubic.getC2(), cubic.getP2());
            } else {
                Point3d p1 = seekCurve.get(0), p2 = seekCurve.get(1);
                // A line has no control point to move, so it becomes a quadratic with a control
                // point 0.01 along the slide direction.
                slideDir.scale(0.01); // arbitrary short distance for line segs
                Point3d c = Util3D.add(p1, slideDir);
                return newCurve(p1, c, p2);
            }
        }
        return seekCurve;
    }

    /**
     * @param t1
     * @param t2
     * @return the dot product of just the first two elements of the two tuples
     */
    public static double dot2d(Tuple3d t1, Tuple3d t2) {
        return t1.x * t2.x + t1.y * t2.y;
    }

    /**
     * @param t
     * @return the squared length of the vector this tuple represents, using the
     * first two elements of the tuple in the x-y plane.
     */
    public static double lengthSquared2d(Tuple3d t) {
        return t.x * t.x + t.y * t.y;
    }

    /**
     * @param t
     * @return the length of the vector this tuple represents, using the first two
     * elements of the tuple in the x-y plane.
     */
    public static double length2d(Tuple3d t) {
        return Math.sqrt(t.x * t.x + t.y * t.y);
    }

    public static Vector3d vector2d(Tuple3d t1, Tuple3d t2) {
        return new Vector3d(t2.x - t1.x, t2.y - t1.y, 0);
    }

    /**
     * Get the squared distance between two points in the xy plane
     *
     * @param t1
     * @param t2
     * @return The squared 2D distance between t1 and t2
     */
    public static double distSquared2d(Tuple3d t1, Tuple3d t2) {
        double dx = t1.x - t2.x;
        double dy = t1.y - t2.y;
        return dx * dx + dy * dy;
    }

    /**
     * Get the distance between two points in the xy plane
     *
     * @param t1
     * @param t2
     * @return The 2D distance between t1 and t2
     */
    public static double dist2d(Tuple3d t1, Tuple3d t2) {
        double dx = t1.x - t2.x;
        double dy = t1.y - t2.y;
        return Math.sqrt(dx * dx + dy * dy);
    }

    public static double angle2d(Tuple3d v1, Tuple3d v2) {
        return Util2D.angle(v1.x, v1.y, v2.x, v2.y);
    }

    public static double sAngle2d(Tuple3d v1, Tuple3d v2) {
        return Util2D.sAngle(v1.x, v1.y, v2.x, v2.y);
    }

    /**
     * @param c1
     * @param c2
     * @return true if either collection contains an element of the other
     * collection. Note this is called 'containsAny' rather than 'containsAll'
     * because if either collection is empty, it returns false regardless of the
     * number of elements in the other collection, whereas containsAll would
     * return true.
     */
    public static boolean containsAny(Collection<?> c1, Collection<?> c2) {
        // If either collection is empty there is nothing to match, so the result is false.
        if (c1.isEmpty() || c2.isEmpty()) {
            return false;
        }

        // The lookup is done in the Set so that membership checks hash rather than scan.
        if (c1 instanceof Set && c2 instanceof Set) {
            // opt: can't avoid all the hashing, so check the smaller set.
            if (c1.size() <= c2.size()) {
                return c1.stream().anyMatch(Filters.accept(c2, Object.class));
            } else {
                return c2.stream().anyMatch(Filters.accept(c1, Object.class));
            }
        } else if (c1 instanceof Set) {
            return c2.stream().anyMatch(Filters.accept(c1, Object.class));
        } else if (c2 instanceof Set) {
            return c1.stream().anyMatch(Filters.accept(c2, Object.class));
        } else {
            // both are not sets so it's probably a bulk of hashing either way
            Collection<?> smaller, bigger;
            if (c1.size() <= c2.size()) {
                smaller = c1;
                bigger = c2;
            } else {
                smaller = c2;
                bigger = c1;
            }
            // The larger collection is hashed once, so each element of the smaller one costs a
            // single lookup.
            Set<Object> biggerSet = new HashSet<>(bigger);    // create a set only once

            // now iterate over the smaller for any match in bigger
            return smaller.stream().anyMatch(Filters.accept(biggerSet));
        }
    }

    /**
     * @param l1
     * @param l2
     * @param p
     * @return the parameter of the projection of p onto the line l1-l2 in the
     * x-y plane, or NaN if the line has no length in that plane
     */
    public static double tOnLineSeg2d(Point3d l1, Point3d l2, Point3d p) {
        double l1l2x = l2.x - l1.x;
        double l1l2y = l2.y - l1.y;
        double l1px = p.x - l1.x;
        double l1py = p.y - l1.y;
        double dot = l1l2x * l1px + l1l2y * l1py;
        double lensq = l1l2x * l1l2x + l1l2y * l1l2y;
        // NaN is returned to signal an edge with no xy length; callers test for it with
        // Double.isNaN.
        if (lensq == 0) {
            return Double.NaN;
        }
        return dot / lensq;
    }

    /**
     * @param p1
     * @param p2
     * @return the length squared of the distance between two points in the x-y plane.
     */
    public static double distSq2d(Point3d p1, Point3d p2) {
        double vx = p2.x - p1.x;
        double vy = p2.y - p1.y;
        return vx * vx + vy * vy;
    }

    /**
     * These give the next and previous index in a cycle of three, for example the corner after
     * corner 2 is 0.
     */
    public static final int[] PLUS1MOD3 = {1, 2, 0};
    public static final int[] MINUS1MOD3 = {2, 0, 1};

    /**
     * Exact test for the intersection of a line with a line segment in two
     * dimensions, using only the x and y values of the tuples. Assumes the two
     * lines are co-planar.
     * <p>
     * It is possible to determine the exact orientation of three 3d points on a line
     * if the plane is known, but this code is only correct within the plane.
     *
     * @param l1a
     * @param l1b
     * @param l2a
     * @param l2b
     * @param st output array of length 2, the first element of which will be filled in
     * with the parameter along the l1a-to-l1b direction, and the second element of which
     * will be filled in with the parameter along the l2a-to-l2b direction, clamped to
     * [0,1]. If it is 0 or 1, the intersection is one of the end points of that segment.
     * @return
     */
    public static CopLineLine copLineLineSegExact(Point3d l1a, Point3d l1b, Point3d l2a, Point3d l2b, double[] st) {
        // Only l2's endpoints are tested against l1's line, because l1 is treated as an unbounded
        // line; st[0] is therefore left unclamped.
        double side2a = PreciseGeom.orient2d(l1a.x, l1a.y, l1b.x, l1b.y, l2a.x, l2a.y);
        double side2b = PreciseGeom.orient2d(l1a.x, l1a.y, l1b.x, l1b.y, l2b.x, l2b.y);

        // Both endpoints strictly on one side means the segment cannot reach the line.
        if ((side2a < 0 && side2b < 0) || (side2a > 0 && side2b > 0)) {
            return CopLineLine.NO_INTERSECT;           // both segment points are on the same side of the line
        }

        if (side2a == 0 && side2b == 0) {   // both segment points lie on the line
            return CopLineLine.COLINEAR;
        }

        // The segment points are on opposite sides of the line or touch it, so there should be a single
        // line intersection
        if (!PreciseGeom.isectLineLine(l1a.x, l1a.y, l1b.x, l1b.y, l2a.x, l2a.y, l2b.x, l2b.y, st)) {
            return CopLineLine.NO_INTERSECT;
        } else {
            // fix sts to 0 or 1 if interpolation failed
            if (side2a == 0) {
                st[1] = 0;
            } else if (side2b == 0) {
                st[1] = 1;
            } else {
                // Otherwise st[1] is clamped to [0,1], since the orientation test already proved
                // the segment reaches the line.
                if (st[1] < 0) {
                    st[1] = 0;
                } else if (st[1] > 1) {
                    st[1] = 1;
                }
            }
            return CopLineLine.INTERSECT;
        }
    }

    /**
     * Exact test for the intersection of two line segments in two dimensions,
     * using only the x and y values of the tuples. Assumes the two lines are co-planar.
     * <p>
     * It is possible to determine the exact orientation of three 3d points on a line
     * if the plane is known, but this code is only correct within the plane.
     *
     * @param l1a
     * @param l1b
     * @param l2a
     * @param l2b
     * @param st output array of length 2, the first element of which will be filled in
     * with the parameter along the l1a-to-l1b direction, and the second element of which
     * will be filled in with the parameter along the l2a-to-l2b direction, both clamped
     * to [0,1]. If either component is 0 or 1, the intersection is one of the end
     * points of that segment.
     * @return
     */
    public static CopLineLine copLineSegLineSegExact(Point3d l1a, Point3d l1b, Point3d l2a, Point3d l2b, double[] st) {
        // Sides of l1's endpoints relative to l2's line; together with the l2-relative sides below
        // this is the standard two-sided orientation test for segment crossing.
        double side1a = PreciseGeom.orient2d(l2a.x, l2a.y, l2b.x, l2b.y, l1a.x, l1a.y);
        double side1b = PreciseGeom.orient2d(l2a.x, l2a.y, l2b.x, l2b.y, l1b.x, l1b.y);

        if ((side1a < 0 && side1b < 0) || (side1a > 0 && side1b > 0)) {
            return CopLineLine.NO_INTERSECT;           // both edge points on same side of the crossing edge
        }

        if (side1a == 0 && side1b == 0) {   // both end points lie on the crossing edge's line
            return CopLineLine.COLINEAR;
        }

        // there is a sufficiently significant intersection. Check if there is a crossing
        double side2a = PreciseGeom.orient2d(l1a.x, l1a.y, l1b.x, l1b.y, l2a.x, l2a.y);
        double side2b = PreciseGeom.orient2d(l1a.x, l1a.y, l1b.x, l1b.y, l2b.x, l2b.y);

        assert !(side2a == 0 && side2b == 0);   // colinear edges should be be impossible if 2/3 of the lines are not colinear

        // A zero on either side counts as touching, so segments meeting at an endpoint report
        // INTERSECT rather than NO_INTERSECT.
        if ((side2a >= 0 && side2b <= 0) || (side2a <= 0 && side2b >= 0)) {
            // the test says there's a crossing, so there must be a single intersection point
            if (!PreciseGeom.isectLineLine(l1a.x, l1a.y, l1b.x, l1b.y, l2a.x, l2a.y, l2b.x, l2b.y, st)) {
                // no intersection found despite the orientation test
                return CopLineLine.NO_INTERSECT;
            }

            // found intersection
            // fix sts to 0 or 1 if interpolation failed
            if (side1a == 0) {
                st[0] = 0;
            } else if (side1b == 0) {
                st[0] = 1;
            }            // otherwise interpolation was good

            // fix sts to 0 or 1 if interpolation failed
            if (side2a == 0) {
                st[1] = 0;
            } else if (side2b == 0) {
                st[1] = 1;
            }
            // enforce hard limits if appropirate
            for (int i = 0; i < 2; i++) {
                if (st[i] < 0) {
                    if (!theUtil.eq0(st[i], 1e-6)) {
                        Util.LOGGER.log(Level.WARNING, "Inconsistent edge crossing detected.");
                    }
                    st[i] = 0;
                } else if (st[i] > 1) {
                    if (!theUtil.eq(st[i], 1.0, 1e-6)) {
                        Util.LOGGER.log(Level.WARNING, "Inconsistent edge crossing detected.");
                    }
                    st[i] = 1;
                }
            }

            return CopLineLine.INTERSECT;
        } else {
            return CopLineLine.NO_INTERSECT; // no intersection
        }
    }
}

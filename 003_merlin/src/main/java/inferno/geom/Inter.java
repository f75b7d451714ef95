package inferno.geom;

import common.geom.Intersect;
import common.geom.Trig;

import inferno.data2.CylinderShape;
import inferno.data2.IAgentBodyShape;
import inferno.data2.Mesh;
import inferno.data2.PolygonShape;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.WingedEdgeUse;

import java.util.Arrays;
import java.util.List;
import java.util.PriorityQueue;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.function.ToDoubleFunction;

import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.GeomConstants;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Util3D;
import melvotra.util.theUtil;

/**
 * Oriented geometric intersection testing.<br/>
 * Uses vectors for directions and lines and points for positions.
 *
 */
public class Inter {
    public static final double DBL_EPSILON = 1e-9;
    public static final double DBL_POINT_EPSILON = 1e-6;

    public static final Vector3d VEC_ZERO = new Vector3d(0,0,0);
    private static final Vector3d VEC_RIGHT = new Vector3d(1,0,0);

    private static final int SHAPE_POLYGON = 1;
    private static final int SHAPE_SPHERE = 2;
    
    
    public static double dist(Point3d v1, Point3d v2) {
        return v1.distance(v2);
    }

    public static boolean radius(Point3d center, double r, Point3d pt) {
        return dist(center, pt) <= r;
    }

    public static boolean spheresIsect(Point3d p1, double r1,
            Point3d p2, double r2) {
        double r1pr2 = r1+r2;
        // A strict comparison means spheres that only touch do not count as intersecting.
        return p1.distanceSquared(p2) < r1pr2*r1pr2;
    }

    public static Point3d linePlane(Point3d a, Point3d b, Point3d p0, Point3d p1, Point3d p2) {
        Matrix3d m1 = new Matrix3d(
                a.x-b.x,p1.x-p0.x,p2.x-p0.x,
                a.y-b.y,p1.y-p0.y,p2.y-p0.y,
                a.z-b.z,p1.z-p0.z,p2.z-p0.z
                );
        // The unknowns are (t,u,v) in a = p0 + (b-a)t ... . x is the line parameter and y and z
        // are the triangle's barycentric weights for p1 and p2. A degenerate triangle or a line
        // parallel to it leaves the matrix singular.
        m1.invert();
        Point3d m2 = new Point3d(a.x-p0.x,a.y-p0.y,a.z-p0.z);
        m1.transform(m2);
        return m2;
    }

    /** Sets p to pOnLine+lineDir*t
     */
    public static void linePoint(Point3d p, Point3d pOnLine, Vector3d lineDir, double t) {
        p.set(pOnLine.x+lineDir.x*t, pOnLine.y+lineDir.y*t, pOnLine.z+lineDir.z*t);
    }
    public static Point3d linePoint(Point3d pOnLine, Vector3d lineDir, double t) {
        return new Point3d(pOnLine.x+lineDir.x*t, pOnLine.y+lineDir.y*t, pOnLine.z+lineDir.z*t);
    }
    
    public static Point3d lineSegPoint(Point3d p1, Point3d p2, Vector3d vec, double t) {
        // t is clamped to the segment, and the end points themselves are returned, not copies.
        if(t<=0) {
            return p1;
        }
        else if(t>=1) {
            return p2;
        }
        else {
            return linePoint(p1, vec, t);
        }
    }

    /** Sets p to be the point on the line segment from p1 to p2 at t%.
     */
    public static void lineSegPoint(Point3d p, Point3d p1, Point3d p2, double t) {
        if(t<=0) {
            p.set(p1);
        }
        else if(t>=1) {
            p.set(p2);
        }
        else {
            // t is a fraction along p1 to p2. For example, t=0.25 from (0,0,0) to (4,0,0) gives
            // (1,0,0). Values outside 0 to 1 snap to the ends.
            linePoint(p, p1, vector(p1, p2), t);
        }
    }

    public static Point3d linePlane(Point3d pOnLine, Vector3d lineDir, Plane3d plane, double tol) {
        double t = linePlaneT(pOnLine, lineDir, plane, tol);
        if (Double.isNaN(t)) {
            return null;
        } else {
            return linePoint(pOnLine, lineDir, t);
        }
    }
    public static double linePlaneT(Point3d pOnLine, Vector3d lineDir, Plane3d plane, double tol) {
        return linePlaneT(pOnLine, lineDir, plane.x, plane.y, plane.z, plane.w, tol);
    }
    public static double linePlaneT(Point3d pOnLine, Vector3d lineDir,
            double px, double py, double pz, double pw, double tol) {
        double dot = px*lineDir.x + py*lineDir.y + pz*lineDir.z;
        // A line parallel to the plane has no single crossing, so NaN is returned.
        if(theUtil.eq0(dot, tol)) {
            return Double.NaN;
        } else {
            // This solves n.(p + d*t) + w = 0 for t. For example, the plane z=2 (0,0,1,-2) with
            // p=(0,0,0) and d=(0,0,1) gives t=2.
            return -(px*pOnLine.x + py*pOnLine.y + pz*pOnLine.z + pw)/dot;
        }
    }

    /**
     * Returns distance between a line segment and a line.
     * @param p1L1 Line segment start.
     * @param p2L1 Line segment end.
     * @param pL2 Line point.
     * @param dirL2 Line direction.
     * @param parallelTol tolerance for treating the lines as parallel.
     */
    public static double lineSegLineDistance(Point3d p1L1, Point3d p2L1, Point3d pL2, Vector3d dirL2, double parallelTol) {
        Point3d cl1 = new Point3d();
        Point3d cl2 = new Point3d();
        if(!lineSegLineProximity(p1L1, p2L1, pL2, dirL2, cl1, cl2, parallelTol)) {
            // For parallel lines, every point of the segment is equally far from the line, so the
            // start point is enough.
            return nearDistToLine(p1L1, pL2, dirL2);
        } else {
            return cl1.distance(cl2);
        }
    }

    /**
     * Returns squared distance between a line segment and a line.
     * @param p1L1 Line segment start.
     * @param p2L1 Line segment end.
     * @param pL2 Line point.
     * @param dirL2 Line direction.
     * @param parallelTol tolerance for treating the lines as parallel.
     */
    public static double lineSegLineDistanceSq(Point3d p1L1, Point3d p2L1, Point3d pL2, Vector3d dirL2, double parallelTol) {
        Point3d cl1 = new Point3d();
        Point3d cl2 = new Point3d();
        if(!lineSegLineProximity(p1L1, p2L1, pL2, dirL2, cl1, cl2, parallelTol)) {
            return nearDistToLineSq(p1L1, pL2, dirL2);
        } else {
            return cl1.distanceSquared(cl2);
        }
    }

    /** Computes the closest positions of a line segment and an infinite line.
     * closestL1 will be the closest segment position and closestL2 will be the closest line position.
     * @return False if the lines are parallel.
     */
    public static boolean lineSegLineProximity(Point3d p1L1, Point3d p2L1,
            Point3d pL2, Vector3d dirL2,
            Point3d closestL1, Point3d closestL2, double parallelTol) {
        // -1 marks a time that is not needed, so a null output point skips its computation.
        double st[] = new double[] {(closestL1!=null) ? 0.0 : -1.0, (closestL2!=null) ? 0.0 : -1.0};
        if(!lineLineProximity(p1L1, vector(p1L1, p2L1), pL2, dirL2, st, parallelTol)) {
            return false;
        }
        else {
            if(closestL1!=null) {
                lineSegPoint(closestL1, p1L1, p2L1, st[0]);
            }
            if(closestL2!=null) {
                linePoint(closestL2, pL2, dirL2, st[1]);
            }
            return true;
        }
    }
    /** Computes the closest positions of two infinite lines.
     * closestL1 will be the closest position on L1 and closestL2 will be the closest position on L2
     * @return False if the lines are parallel.
     */
    public static boolean lineLineProximity(Point3d pL1, Vector3d dirL1,
            Point3d pL2, Vector3d dirL2,
            Point3d closestL1, Point3d closestL2, double parallelTol) {
        double st[] = new double[] {(closestL1!=null) ? 0.0 : -1.0, (closestL2!=null) ? 0.0 : -1.0};
        if(!lineLineProximity(pL1, dirL1, pL2, dirL2, st, parallelTol)) {
            return false;
        }
        else {
            if(closestL1!=null) {
                linePoint(closestL1, pL1, dirL1, st[0]);
            }
            if(closestL2!=null) {
                linePoint(closestL2, pL2, dirL2, st[1]);
            }
            return true;
        }
    }

    /** Implementation of the lineLine and lineSegLine proximity tests.
     * @param st Must be at least double[2]. An entry set to -1 is not computed.
     * @return False if the lines are parallel.
     */
    public static boolean lineLineProximity(Point3d pL1, Vector3d vecL1,
            Point3d pL2, Vector3d vecL2, double[] st, double tol) {
        assert(st.length>=2);
        Vector3d cross = new Vector3d();
        cross.cross(vecL1, vecL2);
        // A near-zero squared length of the cross product means the directions are parallel, and
        // then no unique closest pair exists.
        if(theUtil.eq0(cross.dot(cross), tol)) { //parallel
            return false;
        }
        Vector3d temp2;

        // Each time is the parameter where one line meets the plane that holds the other line and
        // the common normal. An entry preset to -1 is skipped and keeps -1.
        if(st[0]!=-1.0) {
            temp2 = new Vector3d();
            temp2.cross(cross, vecL2);
            double pw2 = Plane3d.calcD(temp2, pL2);
            st[0] = linePlaneT(pL1, vecL1, temp2.x, temp2.y, temp2.z, pw2, tol);
        }
        if(st[1]!=-1.0) {
            Vector3d temp1 = new Vector3d();
            temp1.cross(cross, vecL1);
            double pw1 = Plane3d.calcD(temp1, pL1);
            st[1] = linePlaneT(pL2, vecL2, temp1.x, temp1.y, temp1.z, pw1, tol);
        }
        return true;
    }

    /** Return an intersection between two infinite lines.
     * @return Intersection point on the first line or null if the lines don't intersect.
     */
    public static Point3d lineLine(Point3d pL1, Vector3d dirL1,
            Point3d pL2, Vector3d dirL2, double tolerance, double parallelTol) {
        Point3d cl1 = new Point3d();
        Point3d cl2 = new Point3d();
        if(!lineLineProximity(pL1, dirL1, pL2, dirL2, cl1, cl2, parallelTol)) {
            return null;
        }
        // The closest points must lie within tolerance for the lines to count as meeting, and the
        // point returned is on the first line.
        double dist = cl1.distance(cl2);
        return dist<=tolerance ? cl1 : null;
    }

    /**
     * Computes the closest positions of two line segments.
     * @param closestL1 Will be the closest position on l1 and closestL2 will be the closest position on l2
     * @param parallelTol Tolerance for treating the lines as parallel.
     * @return False if the lines are parallel.
     */
    public static boolean lineSegLineSegProximity(Point3d l1a, Point3d l1b, Point3d l2a, Point3d l2b,
            Point3d closestL1, Point3d closestL2, double parallelTol) {
        Vector3d dirL1 = vector(l1a, l1b);
        Vector3d dirL2 = vector(l2a, l2b);
        double st[] = new double[] {(closestL1!=null) ? 0.0 : -1.0, (closestL2!=null) ? 0.0 : -1.0};
        if(!lineLineProximity(l1a, dirL1, l2a, dirL2, st, parallelTol)) {
            return false;
        } else {
            if(closestL1!=null) {
                lineSegPoint(closestL1, l1a, l1b, st[0]);
            }
            if(closestL2!=null) {
                lineSegPoint(closestL2, l2a, l2b, st[1]);
            }
            return true;
        }
    }

    /**
     * Computes the intersection point of two line segments (if any). Z coordinate is important here.
     * @return Intersection point on the first segment or null if the segments don't intersect.
     */
    public static Point3d lineSegLineSeg(Point3d l1a, Point3d l1b, Point3d l2a, Point3d l2b,
            double tolerance, double parallelTol) {
        Point3d lslscl1 = new Point3d(), lslscl2 = new Point3d();
        if(!lineSegLineSegProximity(l1a, l1b, l2a, l2b, lslscl1, lslscl2, parallelTol)) {
            return null;
        }
        double dist = lslscl1.distance(lslscl2);
        return dist<=tolerance ? new Point3d(lslscl1) : null;
    }

    /** Returns the intersection of a ray and line segment.
     *
     * @param st must be at least double[2]; the intersection times are returned in it.
     * @return the intersection or null if there is none.
     */
    public static Point3d copRayLineSeg(Point3d rbegin, Vector3d rvec,
            Point3d l2a, Point3d l2b, double[] st, double tol) {
        Vector3d l2Vec = vector(l2a, l2b);
        // copLineLine also fails for collinear lines, so collinear overlap is handled separately.
        if(!copLineLine(rbegin, rvec, l2a, l2Vec, st, tol)) {
            //could be colinear. check intersection of line 2 endpoint with ray
            if(isOnLine(l2a, rbegin, rvec, tol)) {
                double t1 = Util3D.tOnLine(rbegin, rvec, l2a);
                double t2 = Util3D.tOnLine(rbegin, rvec, l2b);
                // If the segment ends lie on opposite sides of the ray start, the ray begins
                // inside the segment, at ray time 0.
                if((t1<0 && t2>0) || (t1>0 && t2<0)) {
                    st[0]=0;
                    st[1]=Util3D.tOnLineSeg(l2a, l2b, rbegin);
                    return new Point3d(rbegin);
                }
                else if(t1>=0 && t2>=0) {
                    // When the segment lies ahead, the ray meets the nearer endpoint first. st[1]
                    // is 0 or 1 for that endpoint.
                    if(t1<=t2) {
                        st[0]=t1;
                        st[1]=0;
                        return new Point3d(l2a);
                    }
                    else {
                        st[0]=t2;
                        st[1]=1;
                        return new Point3d(l2b);
                    }
                }
            }
            return null;
        }
        else {
            //check if the line falls outside of the line segment
            //(proximity assumes that the lines are infinite)
            Point3d p1 = Inter.linePoint(rbegin, rvec, st[0]);
            Point3d p2 = Inter.lineSegPoint(l2a, l2b, l2Vec, st[1]);
            // The line times were found for infinite lines. Clamping the segment point and
            // comparing distances rejects hits beyond the segment ends, while the ray time is not
            // clamped.
            return p1.distance(p2)<=tol ? p2 : null;
        }
    }

    /**
     * Computes the intersection point of two line segments (if any). Z coordinate is important here.
     * @return Intersection point on the first segment or null if the segments don't intersect.
     */
    public static Point3d copLineSegLineSeg(Point3d l1a, Point3d l1b, Point3d l2a, Point3d l2b,
            double tolerance) {
        Vector3d a = vector(l1a, l1b);
        Vector3d b = vector(l2a, l2b);
        double[] st = new double[2];
        if(!copLineLine(l1a, a, l2a, b, st, tolerance)) {
            return null;
        }

        //check if the lines fall outside of the line segments
        //(proximity assumes that the lines are infinite)
        Point3d pl1;
        {
            double s = st[0];
            if(s<=0) {
                // The ends are shared with the inputs, but the result below is always copied.
                pl1 = l1a;
            }
            else if(s>=1) {
                pl1 = l1b;
            }
            else {
                pl1 = new Point3d(l1a.x+a.x*s, l1a.y+a.y*s, l1a.z+a.z*s);
            }
        }
        Point3d pl2;
        {
            double t = st[1];
            if(t<=0) {
                pl2 = l2a;
            }
            else if(t>=1) {
                pl2 = l2b;
            }
            else {
                pl2 = new Point3d(l2a.x+b.x*t, l2a.y+b.y*t, l2a.z+b.z*t);
            }
        }

        double dist = pl1.distance(pl2);
        return dist<=tolerance ? new Point3d(pl1) : null;
    }

    /** Intersection parameters of two coplanar lines.
     * @param l1a Start of line segment 1
     * @param a Direction of line segment 1
     * @param l2a Start of line segment 2
     * @param b Direction of line segment 2
     * @return False if the lines are parallel.
     */
    public static boolean copLineLine(Point3d l1a, Vector3d a, Point3d l2a, Vector3d b, double[] st, double tol) {
        assert(st.length>=2);
        Vector3d acb = Inter.cross(a, b);
        double acbLenSq = acb.lengthSquared();
        // Unlike lineLineProximity, tol is compared with the squared cross length directly.
        if(acbLenSq<tol) {
            //parallel
            return false;
        }
        double invACBLenSq = 1/acbLenSq;
        Vector3d c = vector(l1a, l2a);

        Vector3d temp = new Vector3d();
        {
            temp.cross(c, b);
            // These are the standard coplanar parameters s=((c x b).(a x b))/|a x b|^2. For t,
            // both vectors are negated so the same formula applies from line 2.
            st[0] = Inter.dot(temp, acb) * invACBLenSq;
        }
        {
            acb.negate();
            c.negate();
            temp.cross(c, a);
            st[1] = Inter.dot(temp, acb) * invACBLenSq;
        }
        return true;
    }

    /**
     * y and z are the weights of the second and third triangle corners. They must be non-negative
     * and sum to at most one, with edges included.
     */
    public static boolean inTri(Tuple3d tuv) {
        return (0<=tuv.y&&tuv.y<=1 &&
                0<=tuv.z&&tuv.z<=1 &&
                tuv.y+tuv.z<=1);
    }

    public static boolean pointOnPoly(Point3d pt,
            Plane3d polyPlane, double tol,
            Point3d... polyPoints) {
        double dist = polyPlane.dot(pt);
        // A fixed DBL_EPSILON decides the distance from the plane, and tol applies only to the
        // in-polygon test.
        if(Math.abs(dist) > DBL_EPSILON) {
            return false;
        }
        else {
            return Inter3D.pointInPoly(tol, pt, polyPoints);
        }
    }

    /**
     * Gets the nearest point on triangle a b c to pt
     */
    public static Point3d nearPtTri(Point3d pt, Point3d a, Point3d b, Point3d c) {
        //make a line perpendicular to the triangle through the point, and check where it intersects with the triangle
        Vector3d n = Inter.cross(vector(a, b), vector(a, c));
        Point3d pt2 = new Point3d(pt);
        pt2.add(n);
        // Only tuv.x is a length along n. y and z locate the foot within the triangle for inTri.
        Point3d tuv = linePlane(pt, pt2, a, b, c);
        if(inTri(tuv)) {
            Point3d in = new Point3d(pt);
            n.scale(tuv.x);
            in.add(n);
            return in;
        }

        //if it doesn't, get the nearest point on an edge
        final Point3d np1 = nearPointOnLineSeg(pt, a, b);
        final Point3d np2 = nearPointOnLineSeg(pt, b, c);
        final Point3d np3 = nearPointOnLineSeg(pt, c, a);
        //choose the edge with the lowest distance
        double dist1 = dist(np1, pt);
        double dist2 = dist(np2, pt);
        double dist3 = dist(np3, pt);
        if(dist1<=dist2 && dist1<=dist3) {
            return np1;
        }
        else if(dist2<=dist1 && dist2<=dist3) {
            return np2;
        }
        else {
            return np3;
        }
    }

    /** Returns whether or not the point is on the specified line segment.
     * @param tolerance Maximum distance between point and the line for success.
     */
    public static boolean isPointOnLineSeg(Point3d pt, Point3d p1, Point3d p2, double tolerance) {
        Point3d pOnLine = nearPointOnLineSeg(pt, p1, p2);
        return pOnLine.distance(pt)<=tolerance;
    }

    public static double nearDistToLineSegSq(Point3d p, Point3d l1, Point3d l2) {
        return p.distanceSquared(nearPointOnLineSeg(p, l1, l2));
    }

    public static double nearDistToLineSeg(Point3d p, Point3d l1, Point3d l2) {
        return p.distance(nearPointOnLineSeg(p, l1, l2));
    }

    public static Point3d nearPointOnLineSeg(Point3d p, Point3d l1, Point3d l2) {
        return Inter3D.nearestPointOnLineSeg(l1, l2, p);
    }

    public static boolean isOnLine(Point3d p, Point3d l1, Vector3d ld, double distTol) {
        Point3d nearp = Inter.nearPointOnLine(p, l1, ld);
        return nearp.distance(p)<=distTol;
    }

    public static Point3d nearPointOnLine(Point3d p, Point3d l1, Vector3d ld) {
        double t = Inter.nearTOnLine(p, l1, ld);
        return Util3D.linePoint(l1, ld, t);
    }

    public static double nearTOnLine(Point3d p, Point3d l1, Vector3d ld) {
        // This is the projection of p onto the line, measured in multiples of ld, so ld need not
        // be unit length. A zero ld divides by zero.
        double t = ((p.x-l1.x)*ld.x + (p.y-l1.y)*ld.y + (p.z-l1.z)*ld.z)/ld.dot(ld);
        return t;
    }

    public static double nearDistToLine(Point3d p, Point3d pOnLine, Vector3d lineDirN) {
        return Math.sqrt(nearDistToLineSq(p, pOnLine, lineDirN));
    }

    /**
     * By Pythagoras, the result is correct only if lineDirN is unit length. For example,
     * vp=(3,4,0) on the x axis gives 25-9=16.
     */
    public static double nearDistToLineSq(Point3d p, Point3d pOnLine, Vector3d lineDirN) {
        final Vector3d vp = vector(pOnLine, p);
        double dot = lineDirN.dot(vp);
        double bSq = dot*dot;
        double hSq = vp.lengthSquared();
        return hSq - bSq;
    }

    /** Returns whether or not a point falls within an infinite cylinder.
     *
     * @param cRadiusSq must be squared.
     */
    public static boolean pointInInfCylinder(Point3d p, Point3d cAxisPt, Vector3d cAxis, double cRadiusSq) {
        return nearDistToLineSq(p, cAxisPt, cAxis)<=cRadiusSq;
    }

    /** Returns whether or not a line falls within an infinite cylinder.
     *
     * @param cRadiusSq must be squared.
     */
    public static boolean lineInInfCylinder(Point3d l1, Point3d l2, Point3d cAxisPt, Vector3d cAxis, double cRadiusSq) {
        Vector3d lDir = vector(l1, l2);
        Point3d closestPLine = new Point3d();
        // Only the segment's time is needed, so the axis time is marked -1.
        double[] st = new double[] {0, -1};
        if(!lineLineProximity(l1, lDir, cAxisPt, cAxis, st, DBL_EPSILON)) {
            //lines are parallel. check one point, then check the other
            return pointInInfCylinder(l1, cAxisPt, cAxis, cRadiusSq) ||
                    pointInInfCylinder(l2, cAxisPt, cAxis, cRadiusSq);
        }
        else {
            lineSegPoint(closestPLine, l1, l2, st[0]);
            return pointInInfCylinder(closestPLine, cAxisPt, cAxis, cRadiusSq);
        }
    }

    /** Returns whether or not a triangle falls within an infinite cylinder.
     *
     * @param t1-t3 Triangle corners
     * @param triPlane Triangle's plane
     * @param cRadiusSq must be squared.
     */
    public static boolean triangleInfCylinder(Point3d t1, Point3d t2, Point3d t3, Plane3d triPlane,
            Point3d cAxisPt, Vector3d cAxis, double cRadiusSq, double tol) {
        //check triangle points and edges
        if(pointInInfCylinder(t1, cAxisPt, cAxis, cRadiusSq) ||
                pointInInfCylinder(t2, cAxisPt, cAxis, cRadiusSq) ||
                pointInInfCylinder(t3, cAxisPt, cAxis, cRadiusSq) ||
                lineInInfCylinder(t1, t2, cAxisPt, cAxis, cRadiusSq) ||
                lineInInfCylinder(t2, t3, cAxisPt, cAxis, cRadiusSq) ||
                lineInInfCylinder(t3, t1, cAxisPt, cAxis, cRadiusSq)) {
            return true;
        }
        else //check if the line along the centre of the cylinder intersects the triangle
        {
            // This catches a triangle that the cylinder pierces with no corner or edge inside it.
            return linePolyIntersection(cAxisPt, cAxis, triPlane, tol,
                    t1, t2, t3)!=null;
        }
    }

    private static boolean isVecZero(Vector3d vec) {
        return vec.epsilonEquals(VEC_ZERO, DBL_EPSILON);
    }
    
    /** Returns the intersection between a ray and a convex polygon.
     * WARNING: Can have trouble with colinear edges and possibly shared-point tris
     * @param l1 Ray start
     * @param halfPlane Halfplane containing the ray and the direction of infinite extrusion
     * @return Intersection or null if it doesn't intersect.
     */
    public static Point3d rayPolyIntersection(Point3d l1, Plane3d halfPlane,
            double distEpsilon, double tol, Plane3d polyPlane,
            Point3d... polyPoints) {
        Point3d linePolyIsect = linePolyIntersection(l1, halfPlane.getNormal(), polyPlane, tol, polyPoints);
        if(linePolyIsect==null) {
            return null;
        }
        double d = halfPlane.dot(linePolyIsect);
        // The line hit counts only if it lies on the non-negative side of halfPlane, within
        // distEpsilon.
        if(d >= -distEpsilon) {
            return linePolyIsect;
        }
        else {
            return null;
        }
    }

    /** Returns the intersection between a line and a convex polygon.
     * UNSTABLE: Can have trouble with colinear edges and probably shared-point tris.
     * @return Intersection or null if it doesn't intersect.
     */
    public static Point3d linePolyIntersection(Point3d l1, Vector3d lineDir,
            Plane3d polyPlane, double tol, Point3d... polyPoints) {
        assert(polyPoints.length>=3);
        Point3d intersection = linePlane(l1, lineDir, polyPlane, tol);
        if(intersection!=null && Inter3D.pointInPoly(tol, intersection, polyPoints)) {
            return intersection;
        }
        else {
            return null;
        }
    }

    /**
     * Projects a view-aligned line onto a plane.
     * @param r1 target line point 1
     * @param r2 target line point 2
     * @param l1 source line point 1
     * @param l2 source line point 2
     * @param plane Plane to project on to
     */
    public static void projectLine(Point3d r1, Point3d r2, Point3d l1, Point3d l2, Plane3d plane) {
        plane.project(r1, l1);
        plane.project(r2, l2);
    }

    public static Vector3d normalize(Vector3d v) {
        Vector3d nv = new Vector3d(v);
        double lenSq = nv.lengthSquared();
        // A zero vector is returned as a zero copy instead of dividing by zero.
        if( lenSq == 0 ) {
            return nv;
        }
        nv.scale(1.0/Math.sqrt(lenSq));
        return nv;
    }
    public static Vector3d normalizeEq(Vector3d v) {
        v.normalize();
        return v;
    }
    public static Vector3d vector(Tuple3d a, Tuple3d b) {
        return new Vector3d(b.x - a.x, b.y - a.y, b.z - a.z);
    }
    public static <T extends Tuple3d> T vectorEq(T a, T b) {
        a.set(b.x - a.x, b.y - a.y, b.z - a.z);
        return a;
    }
    public static Vector3d add(Vector3d t1, Tuple3d t2) {
        return new Vector3d(t1.x + t2.x, t1.y + t2.y, t1.z + t2.z);
    }
    public static Point3d add(Point3d t1, Tuple3d t2) {
        return new Point3d(t1.x + t2.x, t1.y + t2.y, t1.z + t2.z);
    }
    public static <T extends Tuple3d> T addEq(T t1, Tuple3d t2) {
        t1.add(t1, t2);
        return t1;
    }
    public static Vector3d sub(Vector3d t1, Tuple3d t2) {
        return new Vector3d(t1.x - t2.x, t1.y - t2.y, t1.z - t2.z);
    }
    public static Point3d sub(Point3d t1, Tuple3d t2) {
        return new Point3d(t1.x - t2.x, t1.y - t2.y, t1.z - t2.z);
    }
    public static <T extends Tuple3d> T subEq(T t1, Tuple3d t2) {
        t1.sub(t1, t2);
        return t1;
    }
    public static Vector3d cross(Vector3d a, Vector3d b) {
        return new Vector3d(a.y * b.z - b.y * a.z,
                b.x * a.z - a.x * b.z,
                a.x * b.y - b.x * a.y);
    }
    public static Vector3d crossEq(Vector3d a, Vector3d b) {
        a.set(a.y * b.z - b.y * a.z,
                b.x * a.z - a.x * b.z,
                a.x * b.y - b.x * a.y);
        return a;
    }
    public static double dot(Tuple3d a, Tuple3d b) {
        return a.x*b.x + a.y*b.y + a.z*b.z;
    }
    public static Vector3d scale(Vector3d pt, double factor) {
        return new Vector3d(pt.x*factor, pt.y*factor, pt.z*factor);
    }
    public static <T extends Tuple3d> T scaleEq(T pt, double factor) {
        pt.scale(factor);
        return pt;
    }
    public static Vector3d negate(Vector3d vec) {
        return new Vector3d(-vec.x, -vec.y, -vec.z);
    }
    public static <T extends Tuple3d> T negateEq(T t) {
        t.negate();
        return t;
    }
    public static Point3d transform(Matrix4d xform, Point3d p) {
        p = new Point3d(p);
        xform.transform(p);
        return p;
    }
    public static Point3d transformEq(Matrix4d xform, Point3d p) {
        xform.transform(p);
        return p;
    }
    public static Vector3d transform(Matrix4d xform, Vector3d v) {
        v = new Vector3d(v);
        xform.transform(v);
        return v;
    }
    public static Vector3d transformEq(Matrix4d xform, Vector3d v) {
        xform.transform(v);
        return v;
    }
    public static double det(double a, double b, double c, double d) {
        return a*d-b*c;
    }


    /**
     * Tests intersection of an axis-aligned bounding box and a line.
     */
    public static boolean lineAABB(Point3d l1, Vector3d lineDirN, Point3d aabbMin, Point3d aabbMax) {
        // A degenerate box is a single point, so the line must pass within DBL_EPSILON of it.
        if(aabbMin.equals(aabbMax)) {
            return nearDistToLine(aabbMin, l1, lineDirN)<DBL_EPSILON;
        }
        else {
            Point3d min = aabbMin;
            Point3d max = aabbMax;
            // The line meets the box only if it crosses one of its six faces. A line parallel to
            // an axis skips those faces.
            if((lineXFace(l1, lineDirN, min.y, max.y, min.z, max.z, min.x) == null) &&
                    (lineXFace(l1, lineDirN, min.y, max.y, min.z, max.z, max.x) == null) &&
                    (lineYFace(l1, lineDirN, min.x, max.x, min.z, max.z, min.y) == null) &&
                    (lineYFace(l1, lineDirN, min.x, max.x, min.z, max.z, max.y) == null) &&
                    (lineZFace(l1, lineDirN, min.x, max.x, min.y, max.y, min.z) == null) &&
                    (lineZFace(l1, lineDirN, min.x, max.x, min.y, max.y, max.z) == null)) {
                return false;
            }
            else {
                return true;
            }
        }
    }
    public static Point3d lineXFace(Point3d pOnLine, Vector3d lineDirN, double ymin, double ymax, double zmin, double zmax, double x) {
        // Exact zero is tested, so a tiny direction component still divides and can give huge t.
        if (lineDirN.x == 0) {
            return null;
        }
        else {
            double t = (x - pOnLine.x)/lineDirN.x;
            double iy, iz;
            return (ymin <= (iy = pOnLine.y + lineDirN.y * t) && iy <= ymax) &&
                    (zmin <= (iz = pOnLine.z + lineDirN.z * t) && iz <= zmax) ?
                    new Point3d(x, iy, iz) : null;
        }
    }
    public static Point3d lineYFace(Point3d p, Vector3d dir, double xmin, double xmax, double zmin, double zmax, double y) {
        if (dir.y == 0) {
            return null;
        }
        else {
            double t = (y - p.y) / dir.y;
            double ix, iz;
            return (xmin <= (ix = p.x + dir.x * t) && ix <= xmax) &&
                    (zmin <= (iz = p.z + dir.z * t) && iz <= zmax) ?
                    new Point3d(ix, y, iz) : null;
        }
    }
    public static Point3d lineZFace(Point3d p, Vector3d dir, double xmin, double xmax, double ymin, double ymax, double z) {
        if (dir.z == 0) {
            return null;
        }
        else {
            double t = (z - p.z) / dir.z;
            double ix, iy;
            return (xmin <= (ix = p.x + dir.x * t) && ix <= xmax) &&
                    (ymin <= (iy = p.y + dir.y * t) && iy <= ymax) ?
                    new Point3d(ix, iy, z) : null;
        }
    }

    private static int getShapeId(IAgentBodyShape shape) {
        if(shape instanceof PolygonShape) {
            return SHAPE_POLYGON;
        }
        else if(shape instanceof CylinderShape) {
            return SHAPE_SPHERE;
        }
        else {
            return 0;
        }
    }

    /** Tests if two rectangles overlap.
     *
     * @param rect1
     * @param rect2
     * @param tol
     * @return
     */
    public static boolean testRectRect2d(Point3d[] rect1, Point3d[] rect2, double tol) {
        assert(rect1.length==4);
        assert(rect2.length==4);
        // This is a separating-axis test. Rectangles need only two edge normals each, because
        // opposite edges are parallel.
        for (int x=0;x<2;x++) {
            Point3d[] rect = x==0 ? rect1 : rect2;
            Point3d p1 = rect[rect.length-1];
            for (int m=0;m<2;m++) {
                Point3d p2 = rect[m];
                double normalx = p2.y - p1.y;
                double normaly = p1.x - p2.x;
                double minA = Double.MAX_VALUE;
                double maxA = -Double.MAX_VALUE;
                for (Point3d p : rect1) {
                    double projected = normalx * p.x + normaly * p.y;
                    if (projected < minA) minA = projected;
                    if (projected > maxA) maxA = projected;
                }

                double minB = Double.MAX_VALUE;
                double maxB = -Double.MAX_VALUE;
                for (Point3d p : rect2) {
                    double projected = normalx * p.x + normaly * p.y;
                    if (projected < minB) minB = projected;
                    if (projected > maxB) maxB = projected;
                }
                // Projections that fail to overlap on any axis prove separation.
                if (maxA < minB || maxB < minA) return false;
                p1=p2;
            }
        }
        return true;
    }
    /** Tests if a convex polygon and a rectangle overlap. (SAT)
     *
     * @param rect
     * @param cpoly
     * @param tol
     * @return
     */
    public static boolean testRectCPoly2d(Point3d[] rect, Point3d[] cpoly, double tol) {
        assert(rect.length==4);
        for (int x=0;x<2;x++) {
            Point3d[] polygon = x==0 ? rect : cpoly;
            // The rectangle contributes two axes, but the polygon needs a normal for every edge.
            int maxm = x==0 ? 2 : cpoly.length;
            Point3d p1 = polygon[polygon.length-1];
            for (int m=0;m<maxm;m++) {
                Point3d p2 = polygon[m];
                double normalx = p2.y - p1.y;
                double normaly = p1.x - p2.x;
                double minA = Double.MAX_VALUE;
                double maxA = -Double.MAX_VALUE;
                for (Point3d p : rect) {
                    double projected = normalx * p.x + normaly * p.y;
                    if (projected < minA) minA = projected;
                    if (projected > maxA) maxA = projected;
                }

                double minB = Double.MAX_VALUE;
                double maxB = -Double.MAX_VALUE;
                for (Point3d p : cpoly) {
                    double projected = normalx * p.x + normaly * p.y;
                    if (projected < minB) minB = projected;
                    if (projected > maxB) maxB = projected;
                }
                if (maxA < minB || maxB < minA) return false;
                p1=p2;
            }
        }
        return true;
    }
    
    private static final ToDoubleFunction<Point3d> s_getx=(Point3d p)->p.x;
    private static final ToDoubleFunction<Point3d> s_gety=(Point3d p)->p.y;
    /** Tests if two convex polygons overlap. (SAT)
     * @return false if any of the polygons are null.
     */
    public static boolean testCPolyCPoly2d(Point3d[] a, Point3d[] b, double tol) {
        // A null polygon is treated as not overlapping.
        if(a==null || b==null) {
            return false;
        }
        return melvotra.geometry.Inter2D.testCPolyCPoly(a, b, s_getx, s_gety, tol);
    }

    /** Returns the first collision time of two moving shapes.
     *
     * @return A collision time or Double.POSITIVE_INFINITY if it won't collide.
     */
    public static double getOccCollision(IAgentBodyShape shape1, Vector3d v1,
            IAgentBodyShape shape2, Vector3d v2,
            double tol) {
        return getOccCollisionFull(shape1, v1, shape2, v2, tol)[0];
    }
    
    /** Returns the first and last collision times of two moving shapes.
     *
     * @return (col time 1, col time 2), or both Double.POSITIVE_INFINITY if they won't collide.
     */
    public static double[] getOccCollisionFull(IAgentBodyShape shape1, Vector3d v1,
            IAgentBodyShape shape2, Vector3d v2,
            double tol) {
        Point3d p1 = shape1.getCenter();
        Point3d p2 = shape2.getCenter();
        double dx = p2.x-p1.x;
        double dy = p2.y-p1.y;
        boolean occ1Moving = !theUtil.eq0(v1.x, tol) || !theUtil.eq0(v1.y, tol);
        boolean occ2Moving = !theUtil.eq0(v2.x, tol) || !theUtil.eq0(v2.y, tol);
        int sid1 = getShapeId(shape1);
        int sid2 = getShapeId(shape2);
        // The shape ids are single bits, so OR-ing them gives one switch key per unordered pair.
        // For example, polygon with cylinder gives 1|2=3.
        int scombo = sid1 | sid2;
        
        //no collision if shape 1 isn't moving towards shape 2 relative to shape 2,
        //  or shape 1 isn't moving and shape 2 isn't moving towards shape 1
        if((occ1Moving && theUtil.le0((v1.x-v2.x)*dx + (v1.y-v2.y)*dy, tol)) //
                || (!occ1Moving && (occ2Moving || scombo!=SHAPE_POLYGON) &&
                theUtil.ge0(v2.x*dx + v2.y*dy, tol))) {
            return new double[] {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
        }
        
        double[] collt;
        switch (scombo) {
            case SHAPE_POLYGON:
                collt = movingShapeMovingShapeIsect(
                    (PolygonShape)shape1, v1, (PolygonShape)shape2, v2, tol);
                break;

            case SHAPE_SPHERE:
                collt = movingShapeMovingShapeIsect(
                    (CylinderShape)shape1, v1, (CylinderShape)shape2, v2, tol);
                break;
            case SHAPE_SPHERE | SHAPE_POLYGON:
                // The mixed case always passes the cylinder first, swapping the arguments and
                // their velocities when needed.
                if(sid1==SHAPE_POLYGON) {
                    collt = movingShapeMovingShapeIsect((CylinderShape)shape2, v2, (PolygonShape)shape1, v1, tol);
                }
                else {
                    collt = movingShapeMovingShapeIsect((CylinderShape)shape1, v1, (PolygonShape)shape2, v2, tol);
                }
                break;
            // Unknown shape pairs give a null result, which becomes infinity below.
            default:
                //not supported;
                collt = null;
                break;
        }
        
        // The negated comparison also lets a NaN exit time through. Contacts that end at or before
        // time zero lie in the past and count as none.
        if(collt!=null && !(collt[1]<=0)) {
            return collt;
        }
        else {
            return new double[] {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
        }
    }
    
    
    public static double[] movingShapeMovingShapeIsect(CylinderShape shape1, Vector3d v1, PolygonShape shape2, Vector3d v2, double tol) {
        return movingCylMovingECPolyIsect(shape1.getCenter(), shape1.getOccRadius(), shape1.getHeight(), v1,
                shape2.getPoints(), shape2.getHeight(), v2, tol);
    }
    
    public static double[] movingCylMovingECPolyIsect(Point3d bot1, double r1, double h1, Vector3d v1, 
            Point3d[] shape2, double h2, Vector3d v2, double tol) {
        Vector3d vel = Util3D.sub(v1, v2);
        return movingCylECPolyIsect(bot1, r1, h1, vel, shape2, h2, tol);
    }
    
    public static double[] movingCylECPolyIsect(Point3d bot1, double r1, double h1, Vector3d v1,
            Point3d[] points, double h2, double tol) {
        // An empty polygon cannot collide.
        if(points.length==0) {
            return null;
        }
        
        BooleanSupplier getOverlap2d = ()->testCircleCPoly2d(bot1, r1, points, tol);
        Supplier<double[]> getIsect2d = ()->movingCircleCPolyIsect2d(bot1, r1, v1, points, tol);
        return movingECShapeECShapeIsect(bot1, h1, v1, points[0], h2, getIsect2d, getOverlap2d, tol);
    }
    
    private static Point3d zeroZ(Point3d p, Point3d temp) {
        temp.set(p.x, p.y, 0);
        return temp;
    }
    
    /** Returns the time circle 1 travelling at velocity v1 
     * intersects the convex polygon for the first time and the last
     * (if any). Null indicates no intersection.
     */
    public static double[] movingCircleCPolyIsect2d(Point3d center1, double r1, Vector3d v1, 
            Point3d[] points2, double tol) {
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        
        Point3d temp1 = new Point3d();
        Point3d temp2 = new Point3d();
        Point3d center12d = new Point3d(center1.x,center1.y,0);
        Vector3d v12d = new Vector3d(v1.x,v1.y,0);
        double[] t = new double[2];
        // The loop walks edges from the last point to the first, so the polygon is treated as
        // closed.
        Point3d p1 = zeroZ(points2[points2.length-1], temp1);
        for(int i=0; i<points2.length; i++) {
            Point3d p2 = zeroZ(points2[i], temp2);
            boolean isect = Mesh.movingSphereLineSegIsect2d(center12d, r1, v12d, p1, p2, t, tol);

            // Only edges with two real times widen the interval. The union of the edge hits gives
            // the first and last contact.
            if(isect && !Double.isNaN(t[0]) && !Double.isNaN(t[1])) {
                if(t[0]<min) {
                    min = t[0];
                }
                if(t[1]>max) {
                    max = t[1];
                }
            }
            p1 = p2;
            //swap the buffers so p1 keeps its value
            Point3d temp = temp1;
            temp1 = temp2;
            temp2 = temp;
        }
        // If no edge was hit, min stays above max, which means no intersection.
        return min>max ? null : new double[] {min, max};
    }
    
    /** Returns whether a circle and a convex polygon intersect on the XY plane.
     */
    public static boolean testCircleCPoly2d(Point3d center1, double r1,
            Point3d[] points2, double tol) {
        // The centre inside the polygon counts as overlap even when no edge lies within r1.
        if(pointInCPoly2d(tol, center1, points2)) {
            return true;
        }
        double rsq = r1*r1;
        // The index starts at the last point so that the closing edge is checked.
        Point3d p1 = points2[points2.length-1];
        
        for(int i=0; i<points2.length; i++) {
            Point3d p2 = points2[i];
            double distsq = melvotra.geometry.Inter2D.distSqToNearestPtOnLineSeg(
                    p1.x,p1.y,p2.x,p2.y,center1.x,center1.y);
            if(theUtil.le(distsq, rsq, tol)) {
                return true;
            }
            p1 = p2;
        }
        return false;
    }
    
    /** Returns whether or not the point is in the specified CPoly2d
     * 
     * @param tol
     * @param cpoly 
     * @return True if contained or on border, false otherwise
     */
    public static boolean pointInCPoly2d(double tol, Point3d tp, Point3d... cpoly) {
        return melvotra.geometry.Inter2D.pointInConvexPoly(tol, s_getx, s_gety, tp.x, tp.y, cpoly);
    }
    
    public static double[] movingShapeMovingShapeIsect(PolygonShape shape1, Vector3d v1, PolygonShape shape2, Vector3d v2, double tol) {
        return movingECPolyMovingECPolyIsect(shape1.getPoints(), shape1.getHeight(), v1,
                shape2.getPoints(), shape2.getHeight(), v2, tol);
    }

    /**
     * Does moving expanded-3D-polygon to moving expanded-3D-polygon intersection.
     * @param shape1 Must be CCW winded convex.
     * @param shape2 Must be CCW winded convex.
     * @return
     */
    public static double[] movingECPolyMovingECPolyIsect(Point3d[] shape1, double h1, Vector3d v1,
            Point3d[] shape2, double h2, Vector3d v2, double tol) {
        Vector3d newVel1 = Util3D.sub(v1, v2);
        return movingECPolyECPolyIsect(shape1, h1, newVel1, shape2, h2, tol);
    }

    public static double[] movingECPolyECPolyIsect(Point3d[] shape1, double h1, Vector3d v1,
            Point3d[] shape2, double h2, double tol) {
        // An empty polygon on either side cannot collide.
        if(shape1.length==0 || shape2.length==0) {
            return null;
        }
        BooleanSupplier getOverlap2d = ()->testCPolyCPoly2d(shape1, shape2, tol); 
        Supplier<double[]> getIsect2d = ()->{
                double[] t = new double[2];
            return movingCPolyCPoly2d(shape1, v1, shape2, t, tol) ? t : null;
        };
        return movingECShapeECShapeIsect(shape1[0], h1, v1, shape2[0], h2, getIsect2d, getOverlap2d, tol);
    }
    
    public static boolean movingCPolyCPoly2d(Point3d[] shape1, Vector3d vel,
            Point3d[] shape2, double[] t, double tol) {
        // The shapes touch when the relative motion carries the origin into shape2 minus shape1.
        // Casting a ray from the origin along vel against that difference gives the entry and exit
        // times.
        Point3d[] md = minkowskiDifference(shape2, shape1);
        // An empty difference has no area to hit.
        if(md.length==0) {
            return false;
        }
        return rayCPoly2d(GeomConstants.PNT3D_ORIGIN, vel, md, t, tol);
    }
    
    private static final boolean eq02d(Tuple3d t, double tol) {
        return theUtil.eq0(t.x, tol) && theUtil.eq0(t.y, tol);
    }
    
    public static double[] movingShapeMovingShapeIsect(CylinderShape shape1, Vector3d v1, CylinderShape shape2, Vector3d v2, double tol) {
        return movingCylMovingCylIsect(shape1.getCenter(), shape1.getOccRadius(), shape1.getHeight(), v1,
                shape2.getCenter(), shape2.getOccRadius(), shape2.getHeight(), v2, tol);
    }

    public static double[] movingCylMovingCylIsect(Point3d p1, double r1, double h1, Vector3d v1,
            Point3d p2, double r2, double h2, Vector3d v2, double tol) {
        Vector3d newVel1 = Util3D.sub(v1, v2);
        return movingCylCylIsect(p1, r1, h1, newVel1, p2, r2, h2, tol);
    }
    
    public static double[] movingCylCylIsect(Point3d p1, double r1, double h1, Vector3d v1,
            Point3d p2, double r2, double h2, double tol) {
        // Growing the second radius by r1 turns the cylinder-cylinder test into a moving axis
        // segment against one fat cylinder.
        return movingLinesegCylIsect(p1, h1, v1, p2, r2+r1, h2, tol);
    }
    
    /** Moving linesegment to cylinder intersection algorithm.
     * 
     * @param p1
     * @param h1
     * @param v1
     * @param bot2
     * @param r2
     * @param h2
     * @return
     */
    public static double[] movingLinesegCylIsect(Point3d p1, double h1, Vector3d v1,
            Point3d bot2, double r2, double h2, double tol) {
        // A zero radius has no 2d interior, so it counts as no collision.
        if(theUtil.eq0(r2, tol)) {
            return null;
        }
        
        Supplier<double[]> isect2d = ()->melvotra.geometry.Inter2D.lineCircleIsect(p1.x,p1.y,v1.x,v1.y,
                bot2.x,bot2.y, r2, tol);
        
        BooleanSupplier getOverlap2d = ()->{
            double dx=bot2.x-p1.x;
            double dy=bot2.y-p1.y;
            double distsq = dx*dx+dy*dy;
            // Distances are compared squared, so the tolerance is squared as well.
            return theUtil.le(distsq, r2*r2, tol*tol);
        };
        // The same half-height shift as the private overload is applied here directly. Note that
        // the second shape's bottom is offset by h1, not h2.
        return movingECShapeECShapeIsect(new Point3d(p1.x,p1.y,p1.z+h1*0.5),
                v1, new Point3d(bot2.x,bot2.y,bot2.z-h1*0.5), h2+h1,
                isect2d, getOverlap2d, tol);
    }
    
    private static double[] movingECShapeECShapeIsect(Point3d bot1, double h1, Vector3d v1,
            Point3d bot2, double h2, 
            Supplier<double[]> getIsect2d, BooleanSupplier getOverlap2d,
            double tol) {
        // The first shape is reduced to a point by lifting bot1 by half of h1, while the second
        // shape's bottom drops by half of h1 and its height grows by h1. For example, with h1=2
        // and h2=3 on a floor at z=0, the point sits at z=1 and the slab spans z=-1 to 4.
        return movingECShapeECShapeIsect(new Point3d(bot1.x,bot1.y,bot1.z+h1*0.5), 
                v1, new Point3d(bot2.x,bot2.y,bot2.z-h1*0.5), h2+h1,
                getIsect2d, getOverlap2d, tol);
    }
    
    /** Algorithm for intersecting two arbitrary expanded convex shapes.
     * @param r1 Start point of the first shape.
     * @param v1 Speed of the first shape.
     * @param bot2 Bottom of the second shape.
     * @param h2 Extrusion of the second shape.
     * @param getIsect2d Supplier of the 2d intersection times of the shapes.
     * @param getOverlap2d Supplier of whether the shapes overlap in 2d.
     * @return An array(t1,t2) where where t1 is the time of the initial
     *   collision and t2 it's the last collision. (null signifies no collision)
     */
    private static double[] movingECShapeECShapeIsect(Point3d r1, Vector3d v1,
            Point3d bot2, double h2, 
            Supplier<double[]> getIsect2d, BooleanSupplier getOverlap2d,
            double tol) {
        // A zero relative velocity or a zero combined height has no entry or exit times, so both
        // count as no collision.
        if(theUtil.eq0(v1.lengthSquared(), tol*tol) || theUtil.eq0(h2, tol)) {
            return null;
        }
         
        double z1 = bot2.z;
        double z2 = bot2.z+h2;
        // With no vertical motion the point's height never changes. The 2d times alone decide the
        // result, and only if the point already lies inside the z slab.
        if(theUtil.eq0(v1.z, tol)) {
            return theUtil.ge(r1.z,z1,tol) && theUtil.le(r1.z, z2,tol) ? getIsect2d.get() : null;
        }
        else if(theUtil.eq0(v1.x,tol) && theUtil.eq0(v1.y,tol)) {
            //moving only along z
            if(getOverlap2d.getAsBoolean()) {
                // With motion only along z, the 2d overlap is fixed for all time, so the times
                // come from crossing the two slab faces alone. A negative v1.z swaps them, which
                // is why they are ordered before returning.
                double iz = 1/v1.z;
                double t1 = (z1-r1.z)*iz;
                double t2 = (z2-r1.z)*iz;
                return t1<=t2 ? new double[] {t1, t2} : new double[] {t2, t1};
            }
            return null;
        }
        else {
            double[] isect2d = getIsect2d.get();
            if(isect2d==null) {
                return null;
            }
            double iz = 1/v1.z;
            //times at which the z1-z2 slice is entered and left
            double t1ec = (z1-r1.z)*iz;
            double t2ec = (z2-r1.z)*iz;
            // A negative v1.z makes the exit time smaller than the entry time, so the two are
            // swapped to keep t1ec <= t2ec.
            if(t2ec<t1ec) {
                double temp = t2ec;
                t2ec = t1ec;
                t1ec = temp;
            }
            // The interval of 2d contact and the interval inside the slab must overlap within tol,
            // or the shapes never meet in 3d.
            if(theUtil.gt(isect2d[0], t2ec, tol)
                    || theUtil.lt(isect2d[1], t1ec, tol)) {
                return null;
            }
            // A single touching instant is returned as it is. The sort below would otherwise pair
            // it with a slab time.
            if(isect2d[0] == isect2d[1]) {
                return isect2d;
            }
            //the overlap of both intervals is formed by the middle two times
            double[] isects = new double[] {isect2d[0], isect2d[1], t1ec, t2ec};
            // After sorting, the middle two values bound the overlap of the two intervals. For
            // example, 2d times [1,5] and slab times [3,8] sort to 1,3,5,8, which gives [3,5].
            Arrays.sort(isects);
            isect2d[0] = isects[1];
            isect2d[1] = isects[2];
            return isect2d;
        }
    }
    
    /** Tests the intersection of a ray against a cylinder.
     * 
     * @param r1
     * @param v1
     * @param bot2
     * @param r2
     * @param h2
     * @param tol
     * @return An array(t1,t2) where where t1 is the time of the initial
     *   collision and t2 it's the last collision. (null signifies no collision)
     */
    public static double[] rayCylIsect(Point3d r1, Vector3d v1,
            Point3d bot2, double r2, double h2, double tol) {
        if(theUtil.eq0(v1.lengthSquared(), tol*tol) || theUtil.eq0(r2, tol) || theUtil.eq0(h2, tol)) {
            return null;
        }
         
        double z1 = bot2.z;
        double z2 = bot2.z+h2;
        if(theUtil.eq0(v1.z, tol)) {
            return theUtil.ge(r1.z,z1,tol) && theUtil.le(r1.z, z2,tol) ? melvotra.geometry.Inter2D.lineCircleIsect(r1.x,r1.y,v1.x,v1.y,
                bot2.x,bot2.y, r2, tol) : null;
        }
        else if(theUtil.eq0(v1.x,tol) && theUtil.eq0(v1.y,tol)) {
            //moving only along z
            double dx=bot2.x-r1.x;
            double dy=bot2.y-r1.y;
            double distsq = dx*dx+dy*dy;
            if(theUtil.le(distsq, r2*r2, tol*tol)) {
                double iz = 1/v1.z;
                double t1 = (z1-r1.z)*iz;
                double t2 = (z2-r1.z)*iz;
                return t1<=t2 ? new double[] {t1, t2} : new double[] {t2, t1};
            }
            return null;
        }
        else {
            double[] isect2d = melvotra.geometry.Inter2D.lineCircleIsect(r1.x,r1.y,v1.x,v1.y,
                bot2.x,bot2.y, r2, tol);
            if(isect2d==null) {
                return null;
            }
            double iz = 1/v1.z;
            //times at which the z1-z2 slice is entered and left
            double t1ec = (z1-r1.z)*iz;
            double t2ec = (z2-r1.z)*iz;
            if(t2ec<t1ec) {
                double temp = t2ec;
                t2ec = t1ec;
                t1ec = temp;
            }
            if(theUtil.gt(isect2d[0], t2ec, tol)
                    || theUtil.lt(isect2d[1], t1ec, tol)) {
                return null;
            }
            if(isect2d[0] == isect2d[1]) {
                return isect2d;
            }
            //the overlap of both intervals is formed by the middle two times
            double[] isects = new double[] {isect2d[0], isect2d[1], t1ec, t2ec};
            Arrays.sort(isects);
            isect2d[0] = isects[1];
            isect2d[1] = isects[2];
            return isect2d;
        }
    }
    
    /** Returns the interval along the line segment that is inside the capsule.
     *
     * @param l1 line segment point
     * @param l2 line segment point
     * @param c1 capsule axis point
     * @param c2 capsule axis point
     * @param r capsule radius
     * @return (t1, t2) clamped to [0, 1], or null if there is no such interval.
     */
    public static double[] lineSegCapsuleIsect2d(Point3d l1, Point3d l2, Point3d c1, Point3d c2, double r, double epsilon) {
        Vector3d ldir = vector(l1, l2);
        double[] t = new double[2];
        boolean result = movingSphereLineSegIsect2d(l1, r, ldir, c1, c2, t, epsilon);
        if(!result) {
            return null;
        }
        
        // The times are clamped to the segment's own range. An interval that shrinks to a point
        // afterwards means it lay outside.
        melvotra.geometry.Util.clampTs(t,0,1);
        if(theUtil.eq(t[0], t[1], epsilon)) {
            return null;
        }
        // After the equality check, the clamped interval must be strictly increasing.
        assert(t[0]<t[1]);
        return t;
    }
    
    /** Returns the two instances where the moving sphere collides with the line segment.
     *
     * @param sphereCenter Center point of the sphere at time 0.
     * @param sphereRadius Radius of sphere.
     * @param sphereVel Velocity of sphere.
     * @param l1 Line segment's start point.
     * @param l2 Line segment's end point.
     * @param t an array of doubles. May not be null. The times of intersection 
     *  will be loaded into it.
     * @return True if the sphere in motion overlaps the line segment.
     */
    public static boolean movingSphereLineSegIsect2d(Point3d sphereCenter, double sphereRadius, Vector3d sphereVel,
            Point3d l1, Point3d l2, double[] t, double epsilon) {
        // A zero radius becomes a ray against segment test in the XY plane. The single hit time is
        // copied to both entries.
        if(sphereRadius==0) {
            Point3d isect = Inter.copRayLineSeg(new Point3d(sphereCenter.x,sphereCenter.y,0),
                    new Vector3d(sphereVel.x,sphereVel.y,0), new Point3d(l1.x,l1.y,0),
                    new Point3d(l2.x,l2.y,0), t, epsilon);
            if(isect!=null) {
                t[1]=t[0];
            }
            return isect!=null;
        }
        
        double cx = (l1.x+l2.x)*0.5;
        double cy = (l1.y+l2.y)*0.5;
        
        double ax = l2.x - l1.x;
        double ay = l2.y - l1.y;
        double az = 0;
        double capLen = Math.sqrt(ax*ax + ay*ay);
        if(capLen!=0) {
            double icaplen = 1.0/capLen;
            ax *= icaplen;
            ay *= icaplen;
        }
        else {
            //degenerate segment: use a unit capsule along z
            ax = ay = 0;
            az = 1;
            capLen = 1;
        }
        
        boolean isected = Inter3D.rayCapsuleIsect(sphereCenter.x, sphereCenter.y, 0,
                sphereVel.x, sphereVel.y, 0, 
                cx, cy, 0, 
                ax, ay, az, capLen,
                sphereRadius, t, epsilon);
        if(!isected) {
            return false;
        }
        // Equal entry and exit times within epsilon count as a graze, not an overlap.
        return !theUtil.eq(t[0], t[1], epsilon);
    }

    /**
     * Returns the minkowskiSum of two polygons.
     */
    public static Point3d[] minkowskiSum(Point3d[] pol1, Point3d[] pol2) {
        // Edges from both polygons are merged in the order of their angle. Both inputs must share
        // a winding for this to trace a convex outline.
        PriorityQueue<MinkowskiEdge> q = new PriorityQueue<>(pol1.length+pol2.length);
        Point3d[] result = new Point3d[pol1.length+pol2.length];
        double min1x = Double.MAX_VALUE;
        double min1y = Double.MAX_VALUE;
        double min2x = Double.MAX_VALUE;
        double min2y = Double.MAX_VALUE;
        for(int i = 0; i < pol1.length; ++i) {
            if(pol1[i].x < min1x) {
                min1x = pol1[i].x;
            }
            if(pol1[i].y < min1y) {
                min1y = pol1[i].y;
            }
            q.add(new MinkowskiEdge(pol1[i], pol1[(i+1)%pol1.length]));
        }
        for(int i = 0; i < pol2.length; ++i) {
            if(pol2[i].x < min2x) {
                min2x = pol2[i].x;
            }
            if(pol2[i].y < min2y) {
                min2y = pol2[i].y;
            }
            q.add(new MinkowskiEdge(pol2[i], pol2[(i+1)%pol2.length]));
        }
        double minx = min1x + min2x;
        double miny = min1y + min2y;

        double minMinkowskiSumx = Double.MAX_VALUE;
        double minMinkowskiSumy = Double.MAX_VALUE;

        int index = 0;
        while(!q.isEmpty()) {
            //Remove min angle vector
            MinkowskiEdge me = q.poll();

            //Shift the edge to start at the previous point
            if(index != 0) {
                // Each edge after the first is moved so that it starts at the previous output
                // point, which chains the edge vectors into one closed outline.
                me.shift(result[index-1]);
            }

            if(me.p2.x < minMinkowskiSumx) {
                minMinkowskiSumx = me.p2.x;
            }
            if(me.p2.y < minMinkowskiSumy) {
                minMinkowskiSumy = me.p2.y;
            }

            //new point is sum of last point + vector
            result[index++] = me.p2;
        }
        // The chained outline starts at an arbitrary spot. Moving it so that its lowest x and y
        // equal the sums of the inputs' lowest x and y puts it where the sum belongs. For example,
        // minima of (0,0) and (2,1) place the result's lower bound at (2,1).
        for(Point3d p : result) {
            p.x += minx - minMinkowskiSumx;
            p.y += miny - minMinkowskiSumy;
        }

        return result;
    }

    /**
     * Calculates minkowskiDifference(pol1, pol2) = minkowskiSum(pol1, -pol2)
     */
    public static Point3d[] minkowskiDifference(Point3d[] pol1, Point3d[] pol2) {
        //Negate pol2
        Point3d[] neg=new Point3d[pol2.length];
        for(int i=0; i<pol2.length; i++) {
            // Only x and y are negated and z is kept, so the difference is meant for 2d use.
            neg[i]=new Point3d(-pol2[i].x, -pol2[i].y, pol2[i].z);
        }
        return minkowskiSum(pol1, neg);
    }

    public static class MinkowskiEdge implements Comparable<MinkowskiEdge> {

        private Point3d p1, p2;
        /**
         * The angle is boxed so that compareTo can use Double.compareTo, which orders NaN and
         * signed zeros consistently.
         */
        private Double angle;
        
        public MinkowskiEdge(Point3d p1, Point3d p2) {
            this.p1 = new Point3d(p1);
            this.p2 = new Point3d(p2);
            Vector3d dir = new Vector3d(p2);
            dir.sub(this.p1);
            // This is the negated signed angle of the edge from +x, between -pi and pi. It is the
            // sort key for the queue.
            angle = -Math.atan2(dir.x * VEC_RIGHT.y - dir.y * VEC_RIGHT.x, dir.x * VEC_RIGHT.x + dir.y * VEC_RIGHT.y);
        }

        public void shift(Point3d shiftPoint) {
            Vector3d shiftDir = new Vector3d(shiftPoint);
            shiftDir.sub(p1);
            p1.add(shiftDir);
            p2.add(shiftDir);
            
            // After shifting, the edge must start at shiftPoint up to rounding.
            assert(p1.epsilonEquals(shiftPoint, 0.0001));
        }

        @Override
        public int compareTo(MinkowskiEdge other) {
            return this.angle.compareTo(other.angle);
        }
    }
    
    /** Tests the query ray against all edges of the convex polygon.
     *
     * @param rayOrigin
     * @param rayDir
     * @param points
     * @param st ray times will be returned in st array, unchanged if the method returns false.
     * @return True if the ray intersects the polygon
     */
    public static boolean rayCPoly2d(Point3d rayOrigin, Vector3d rayDir, Point3d[] points, double st[], double tol) {
        double[] linest = new double[2];
        double minT = Double.MAX_VALUE;
        // With no crossing, min stays above max, so false is returned and st is left unchanged.
        double maxT = -Double.MAX_VALUE;
        // Edges run from the last point to the first, so the polygon is closed.
        Point3d p1 = points[points.length-1];
        for(int i=0; i<points.length; i++) {
            Point3d p2 = points[i];
            if(melvotra.geometry.Inter2D.isectLineLine(rayOrigin.x, rayOrigin.y,
                    rayDir.x, rayDir.y,
                    p1.x, p1.y,
                    p2.x-p1.x, p2.y-p1.y, tol, linest)) {
                // Only crossings within the edge's own parameter range of 0 to 1 count.
                if(theUtil.ge0(linest[1], tol) && theUtil.le(linest[1], 1.0,tol)) {
                    double t = linest[0];
                    if(t<minT) {
                        minT = t;
                    }
                    if(t>maxT) {
                        maxT = t;
                    }
                }
            }
            p1=p2;
        }
        if(maxT<minT) {
            return false;
        }
        else {
            st[0] = minT;
            st[1] = maxT;
            return true;
        }
    }
    
    /**
     * Tests for overlap of two shapes. (Not the same as "touching").
     */
    public static boolean shapesOverlap(IAgentBodyShape shape1, IAgentBodyShape shape2) {
        int sid1 = getShapeId(shape1);
        int sid2 = getShapeId(shape2);
        int scombo = sid1 | sid2;        
        switch (scombo) {
            case SHAPE_POLYGON:
                return (Inter3D.testCoplanarCPolyCPoly(
                    ((PolygonShape)shape1).getPoints(),
                    ((PolygonShape)shape2).getPoints(),
                    DBL_POINT_EPSILON));

            case SHAPE_SPHERE: 
                return Inter3D.sphereSphereIsect(shape1.getCenter(), shape1.getEnclosingRadius(),
                        shape2.getCenter(), shape2.getEnclosingRadius(),
                        DBL_POINT_EPSILON);
            case SHAPE_SPHERE | SHAPE_POLYGON:
                if(sid1==SHAPE_SPHERE) {
                    return Intersect.circlePoly(shape1.getCenter(), shape1.getEnclosingRadius(), 
                        ((PolygonShape)shape2).getPoints());
                }
                else {
                    return Intersect.circlePoly(shape2.getCenter(), shape2.getEnclosingRadius(), 
                        ((PolygonShape)shape1).getPoints());
                }

            // Unknown shape types are not supported and report no overlap.
            default:
                //not supported;
                assert(false);
                return false;
        }
    }
    public static double pointToLineDistance(Point3d point, Point3d l1, Point3d l2) {
        double normalLength = Math.sqrt((l2.x - l1.x)*(l2.x - l1.x) + (l2.y - l1.y)*(l2.y - l1.y));
        // This is the distance to the infinite XY line through l1 and l2, not the segment, and z
        // is ignored.
        double shortestDist = Math.abs((point.x - l1.x) * (l2.y - l1.y) - (point.y - l1.y) * (l2.x - l1.x)) / normalLength;
        return shortestDist;
    }
    public static boolean sphereLineSegIsect(Point3d sphereCenter, double sphereRadius, 
            Point3d p1, Point3d p2) {
        double shortestDistSq = melvotra.geometry.Inter2D.distSqToNearestPtOnLineSeg(
                p1.x, p1.y, p2.x, p2.y, sphereCenter.x, sphereCenter.y);
        return (shortestDistSq < sphereRadius*sphereRadius);
    }
    private static double pointToPolygonBoundaryMinDistance(Point3d p, Point3d[] points) {
        double minDist = Double.MAX_VALUE;
        for(int i=0; i<points.length; i++) {
            Point3d p1=points[i];
            // The index wraps so that the closing edge is included.
            Point3d p2=points[(i+1) % points.length];
            double d = pointToLineDistance(p, p1, p2);
            if(d < minDist) {
                minDist = d;
            }
        }
        return minDist;
    }
    /** Returns whether a line segment crosses an edge of a polygon.
     * 
     * @param l1 Line segment point 1
     * @param l2 Line segment point 2
     * @param polyPoints Polygon points
     * @return 
     */
    public static boolean isectLineSegPoly(Point3d l1, Point3d l2, 
            Point3d[] polyPoints) {
        return isectLineSegPoly(l1, l2, polyPoints, 0);
    }
    /** Returns whether a line segment crosses an edge of a polygon.
     * 
     * @param l1 Line segment point 1
     * @param l2 Line segment point 2
     * @param polyPoints Polygon points
     * @return 
     */
    public static boolean isectLineSegPoly(Point3d l1, Point3d l2, 
            Point3d[] polyPoints, double tol) {
        Vector3d lineDir = new Vector3d(l2);
        lineDir.sub(l1);
        for(int i=0; i<polyPoints.length; i++) {
            Point3d pp1=polyPoints[i];
            // The index wraps so that the closing edge from the last point to the first is tested.
            // Only x and y are used.
            Point3d pp2=polyPoints[(i+1) % polyPoints.length];
            double[] isect = melvotra.geometry.Inter2D.isectLineSegLineSeg(pp1.x, pp1.y, pp2.x, pp2.y, 
                    l1.x, l1.y, l2.x, l2.y, tol);
            if(isect!=null) {
                return true;
            }
        }
        return false;
    }
    /**
     * Rotates a point around any other point in the XY co-ords.
     * @param p point
     * @param angle in radians
     * @param around reference point
     */
    public static void rotateTuple2D(Tuple3d p, double angle, Tuple3d around) {
        double cosAngle = Math.cos(angle);
        double sinAngle = Math.sin(angle);
        double dx = p.x - around.x;
        double dy = p.y - around.y;
        // This is a standard 2d rotation about around. z is left unchanged.
        p.x = around.x + (dx*cosAngle - dy*sinAngle);
        p.y = around.y + (dx*sinAngle + dy*cosAngle);
    }
    /** As Math.abs(Trig.angle(Vector3d ref, Vector3d dir)).  If either of the vectors is null zero is returned.
     */
    public static double angleAbs(Vector3d ref, Vector3d dir) {
        // A null vector gives angle zero instead of throwing.
        if(ref==null || dir==null) {
            return 0;
        }
        else {
            return Math.abs(Trig.angle(ref, dir));
        }
    }
    public static double getDistToMoveFromPath(IAgentBodyShape shape1, IAgentBodyShape shape2) {
        // This is the sum of both enclosing radii, the centre distance at which the enclosing
        // circles touch.
        return shape1.getEnclosingRadius()+shape2.getEnclosingRadius();
    }
    public static double getOccGap(IAgentBodyShape shape1, IAgentBodyShape shape2) {
        int type1 = getShapeId(shape1);
        int type2 = getShapeId(shape2);
        int ctype = type1 | type2;
        //two cylinders: gap between the enclosing circles
        if(ctype==2) {
            return Util.dist2d(shape1.getCenter(), shape2.getCenter()) - shape1.getEnclosingRadius() - shape2.getEnclosingRadius();
        }
        // The gap is found as the time for shape1 to reach shape2 at unit speed along the line of
        // centres, so the time equals the distance.
        Vector3d v1 = Util3D.vector(shape1.getCenter(), shape2.getCenter());
        Util3D.safeNormalize(v1, 0);
        Vector3d v2=GeomConstants.VEC3D_ZERO;
        
        double[] collt;
        switch (ctype) {
            case SHAPE_POLYGON:
                collt = movingShapeMovingShapeIsect(
                    (PolygonShape)shape1, v1, (PolygonShape)shape2, v2, DBL_POINT_EPSILON);
                break;
            case SHAPE_SPHERE | SHAPE_POLYGON:
                if(type1==SHAPE_POLYGON) {
                    collt = movingShapeMovingShapeIsect((CylinderShape)shape2, v2, (PolygonShape)shape1, v1, DBL_POINT_EPSILON);
                }
                else {
                    collt = movingShapeMovingShapeIsect((CylinderShape)shape1, v1, (PolygonShape)shape2, v2, DBL_POINT_EPSILON);
                }
                break;
            default:
                //not supported;
                assert(false);
                return Double.POSITIVE_INFINITY;
        }

        if(collt!=null && !(collt[1]<=0)) {
            return collt[0];
        }
        else {
            return Double.POSITIVE_INFINITY;
        }
    }
    
    /** Checks if a polygon is convex by comparing the signs of the z cross products of consecutive edges.
     * @param points winding order does not matter.
     * @return 
     */
    public static boolean isConvex(List<Point3d> points) { 
        // Fewer than four points are always reported as convex.
        if (points.size() < 4) {
            return true;
        }
        boolean sign = false;
        int n = points.size();
        for (int i = 0; i < n; i++) {
            double dx1 = points.get((i + 2) % n).x - points.get((i + 1) % n).x;
            double dy1 = points.get((i + 2) % n).y - points.get((i + 1) % n).y;
            double dx2 = points.get((i) % n).x - points.get((i + 1) % n).x;
            double dy2 = points.get((i) % n).y - points.get((i + 1) % n).y;
            double zcrossproduct = dx1 * dy2 - dy1 * dx2;
            // The first corner fixes the expected turn sign, and any later corner turning the
            // other way means concave. A zero cross product counts as negative.
            if (i == 0) {
               sign = zcrossproduct > 0;
            }
            else if (sign != (zcrossproduct > 0)) {
               return false;
            }
        }
        return true;
    }
    
    public static double pointLineSegDistance(Point3d p, Point3d l1, Point3d l2) {
        return p.distance(nearPointOnLineSeg(p, l1, l2));
    }
    
    public static WingedEdge getEdgeForTriPoint(TriPoint tp) {
        for(WingedEdgeUse eu : tp.tri.eu) {
            // This returns the first edge of the triangle whose segment holds the point within
            // DBL_POINT_EPSILON. If none does, it returns null.
            if(isPointOnLineSeg(tp.p, eu.wedge.p1(), eu.wedge.p2(), DBL_POINT_EPSILON)) {
                return eu.wedge;
            }
        }
        return null;
    }

}

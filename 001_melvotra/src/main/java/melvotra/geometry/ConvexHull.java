package melvotra.geometry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import melvotra.geometry.search.Containment;
import melvotra.geometry.search.ITest;

/**
 * A convex region: the intersection of the half-spaces behind its planes. A point p is inside
 * when plane.dot(p) &lt;= 0 for every plane (normals point out). With no planes the hull is all
 * of space, except ACCEPT_NONE, which holds nothing.
 */
public class ConvexHull implements ITest<AABox>, Serializable
{
    static final long serialVersionUID = 1L;

    public enum PointClassify
    {
        INSIDE,
        ON,
        OUTSIDE
    }

    /** The hull that holds no point. */
    public static final ConvexHull ACCEPT_NONE = new ConvexHull(true);

    private final Plane3d[] d_planes;
    /**
     * Tells ACCEPT_NONE from the all-space hull, as both have no planes; only ACCEPT_NONE has it
     * set.
     */
    private final boolean d_none;

    private ConvexHull(boolean none)
    {
        d_planes = new Plane3d[0];
        d_none = none;
    }

    public ConvexHull()
    {
        this(false);
    }

    public ConvexHull(Plane3d... planes)
    {
        // The array is copied; the Plane3d objects are shared with the caller.
        d_planes = planes.clone();
        d_none = false;
    }

    public ConvexHull(Collection<Plane3d> planes)
    {
        this(planes.toArray(new Plane3d[0]));
    }

    public Plane3d[] getPlanes()
    {
        // A copy of the array; the planes themselves are shared.
        return d_planes.clone();
    }

    public boolean acceptsAll()
    {
        return !d_none && d_planes.length == 0;
    }

    public boolean acceptsNone()
    {
        return d_none;
    }

    public boolean contains(Point3d p)
    {
        return contains(p, 0);
    }

    /** @return true if p is inside or within tol of the hull */
    public boolean contains(Point3d p, double tol)
    {
        return classify(p, tol) != PointClassify.OUTSIDE;
    }

    public PointClassify classify(Point3d p, double tol)
    {
        if (d_none) {
            return PointClassify.OUTSIDE;
        }
        boolean on = false;
        for (Plane3d plane : d_planes) {
            final double d = plane.dot(p);
            // More than tol in front of any plane is outside, whatever the other planes give.
            if (d > tol) {
                return PointClassify.OUTSIDE;
            }
            on |= d >= -tol;
        }
        // ON when within tol of at least one plane; with no planes every point is INSIDE.
        return on ? PointClassify.ON : PointClassify.INSIDE;
    }

    @Override
    public Containment test(AABox bb)
    {
        return test(bb, 0);
    }

    /**
     * OUTSIDE when the box lies wholly in front of a plane, INSIDE when it lies behind all planes,
     * and INTERSECTS otherwise (which can include boxes near a corner that miss the hull).
     */
    public Containment test(AABox bb, double tol)
    {
        // Boxes failing isValid are outside every hull.
        if (d_none || !bb.isValid()) {
            return Containment.OUTSIDE;
        }
        boolean inside = true;
        final Point3d[] verts = bb.getVerts();
        for (Plane3d plane : d_planes) {
            int out = 0;
            for (Point3d v : verts) {
                if (plane.dot(v) > tol) {
                    out++;
                }
            }
            // All eight corners in front of one plane puts the whole box outside that half-space.
            if (out == verts.length) {
                return Containment.OUTSIDE;
            }
            // INSIDE needs every corner behind or within tol of every plane; with no planes any
            // valid box is INSIDE.
            inside &= out == 0;
        }
        return inside ? Containment.INSIDE : Containment.INTERSECTS;
    }

    /**
     * @return true if some of the points are in the hull
     */
    public boolean containsAtLeastPart(Point3d... pts)
    {
        for (Point3d p : pts) {
            // Uses tol 0; no points gives false.
            if (contains(p)) {
                return true;
            }
        }
        return false;
    }

    /** @return true if some part of the box may be in the hull */
    public boolean containsAtLeastPart(AABox bb)
    {
        return test(bb) != Containment.OUTSIDE;
    }

    /** @return the hull without repeated planes */
    public ConvexHull optimize()
    {
        if (d_none) {
            return this;
        }
        final List<Plane3d> planes = new ArrayList<>();
        for (Plane3d p : d_planes) {
            // The first of each group of equal planes is kept; the check is quadratic in the plane
            // count.
            if (planes.stream().noneMatch(q -> q.epsilonEquals(p, 1e-12))) {
                planes.add(p);
            }
        }
        // Returns this when nothing was dropped.
        return planes.size() == d_planes.length ? this : new ConvexHull(planes);
    }

    /**
     * @param optimize if true, planes equal to one already present are dropped
     * @return the hull of the points in both hulls
     */
    public ConvexHull intersect(ConvexHull other, boolean optimize)
    {
        if (d_none || other.d_none) {
            return ACCEPT_NONE;
        }
        final List<Plane3d> planes = new ArrayList<>(Arrays.asList(d_planes));
        for (Plane3d p : other.d_planes) {
            // Without optimize, duplicates are kept.
            if (!optimize || planes.stream().noneMatch(q -> q.epsilonEquals(p, 1e-12))) {
                planes.add(p);
            }
        }
        return new ConvexHull(planes);
    }

    /**
     * @return the hull moved by the transform
     */
    public ConvexHull transform(Matrix4d xform)
    {
        if (d_none) {
            return this;
        }
        final Plane3d[] planes = new Plane3d[d_planes.length];
        for (int i = 0; i < planes.length; i++) {
            planes[i] = d_planes[i].transformBy(xform);
        }
        return new ConvexHull(planes);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof ConvexHull)) {
            return false;
        }
        final ConvexHull ch = (ConvexHull) obj;
        // Plane order matters: the same planes in another order are unequal.
        return d_none == ch.d_none && Arrays.equals(d_planes, ch.d_planes);
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode(d_planes) + (d_none ? 1 : 0);
    }

    private Object readResolve()
    {
        // Restores the single ACCEPT_NONE instance, so a deserialized empty hull is that same
        // object.
        return d_none ? ACCEPT_NONE : this;
    }
}

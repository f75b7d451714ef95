/*
 * Makes a plane into a face of unbounded extent. It has an infinite bounding box, no boundary
 * curves and an empty triangulation, so box picks and outline picks find nothing on it. A ray pick
 * intersects the ray segment with the plane and reports the point as an infinite FACE hit.
 * Transforms and flips create new instances, and the plane is only replaced, never changed.
 */
package melvotra.geometry.objs;

import java.util.Collections;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.util.Pair;

/**
 * A whole (unbounded) plane.
 */
public class PlanarSurface extends AFace
{
    static final long serialVersionUID = 1L;

    public final Plane3d plane;

    public PlanarSurface(Plane3d plane)
    {
        this.plane = plane;
    }

    @Override
    public AABox getBoundingBox(AABox bb)
    {
        // An unbounded plane cannot be boxed, so whatever box it is added to becomes infinite.
        bb.add(AABox.infinite());
        return bb;
    }

    @Override
    public PlanarSurface flipOrient()
    {
        // The negated plane gives the same surface facing the other way.
        return new PlanarSurface(plane.negate());
    }

    @Override
    public PlanarSurface transform(TransformInfo ti, int options)
    {
        // The identity transform returns this same instance, with no copy made.
        return ti.isIdentity() ? this : new PlanarSurface(plane.transformBy(ti.getMatrix()));
    }

    @Override
    public PlanarSurface optimize(IPointOptimizer pool)
    {
        return this;
    }

    @Override
    public void getBoundary(List<ICurve> boundary)
    {
    }

    @Override
    public Pair<Mesh, Boolean> triangulate(double errorTol, boolean ccw)
    {
        // A mesh with no vertices, of the kind code these files use for triangles (2, where
        // segment meshes use 1). The orientation is passed back as asked.
        return new Pair<>(new Mesh(new Point3d[0], new int[0], (byte) 2), ccw);
    }

    @Override
    public PointClassify classify(Point3d p, double tol)
    {
        // Any point within tol of the plane counts as INSIDE. This face never answers ON_BOUNDARY.
        return Math.abs(plane.distance(p)) <= tol ? PointClassify.INSIDE : PointClassify.OUTSIDE;
    }

    @Override
    public Point3d project(Point3d p)
    {
        return plane.projectOntoPlane(p);
    }

    @Override
    public void pickBox(Object source, IIsectFilter filter, ConvexHull region, IBoxCollector isects)
    {
    }

    @Override
    public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source,
            Point3d rayBegin, Point3d rayEnd, Vector3d rayDirN, ITest<AABox> tester)
    {
        if (filter != null && !filter.acceptGeomType(source, GeomType.FACE)) {
            return;
        }
        final Point3d p = Inter3D.lineSegPlaneIntersection(rayBegin, rayEnd, plane, 0);
        if (p != null) {
            isects.addInfinite(source, p, GeomType.FACE, this);
        }
    }

    @Override
    public boolean equals(Object obj)
    {
        // Two planar surfaces are equal when their planes are, which matches hashCode.
        return obj instanceof PlanarSurface && ((PlanarSurface) obj).plane.equals(plane);
    }

    @Override
    public int hashCode()
    {
        return plane.hashCode();
    }

}

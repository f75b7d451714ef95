/*
 * A sphere that counts boundary points as inside and answers box tests through Inter3D, so it can
 * serve as a search region.
 */
package melvotra.geometry;

import java.io.Serializable;

import javax.vecmath.Point3d;

import melvotra.geometry.search.Containment;
import melvotra.geometry.search.ITest;

/**
 * A sphere, usable as a search region.
 */
public class BoundingSphere implements ITest<AABox>, Serializable
{
    static final long serialVersionUID = 1L;

    public final Point3d center;
    public final double radius;

    public BoundingSphere(Point3d center, double radius)
    {
        // Copied so that later changes to the caller's point don't move the sphere.
        this.center = new Point3d(center);
        this.radius = radius;
    }

    public boolean contains(Point3d p)
    {
        // Squared distances avoid a square root.
        return p.distanceSquared(center) <= radius * radius;
    }

    @Override
    public Containment test(AABox bounds)
    {
        return Inter3D.testSphereAABB(center, radius, bounds.getMin(), bounds.getMax());
    }
}

/*
 * Describes a sphere by center and radius and builds its parts on demand as one triangle mesh over
 * a latitude-longitude grid; transforms map the center and scale the radius, and equality compares
 * center and radius exactly.
 */
package melvotra.geometry.objs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point3d;

import melvotra.geometry.Util3D;
import melvotra.geometry.objs.transform.TransformInfo;

/**
 * A sphere, as a mesh of triangles.
 */
public class Sphere extends ACompositeGeom
{
    static final long serialVersionUID = 1L;

    // rings and segments of the triangle mesh
    private static final int RINGS = 12;
    private static final int SEGS = 24;

    public final Point3d center;
    public final double radius;

    public Sphere(Point3d center, double radius)
    {
        this.center = center;
        this.radius = radius;
    }

    @Override
    protected List<? extends IGeom> makeParts()
    {
        final List<Point3d> verts = new ArrayList<>();
        // Rings run from phi 0 at the +z pole to phi pi at the -z pole, so 13 rings of 24 vertices
        // give 312 vertices, and rings 0 and 12 each repeat one pole point 24 times.
        for (int r = 0; r <= RINGS; r++) {
            final double phi = Math.PI * r / RINGS;
            for (int s = 0; s < SEGS; s++) {
                final double th = 2 * Math.PI * s / SEGS;
                verts.add(new Point3d(center.x + radius * Math.sin(phi) * Math.cos(th),
                        center.y + radius * Math.sin(phi) * Math.sin(th),
                        center.z + radius * Math.cos(phi)));
            }
        }
        final List<Integer> ix = new ArrayList<>();
        for (int r = 0; r < RINGS; r++) {
            for (int s = 0; s < SEGS; s++) {
                final int a = r * SEGS + s;
                final int b = r * SEGS + (s + 1) % SEGS;
                final int c = a + SEGS;
                final int d = b + SEGS;
                // In the first band a and b both sit on the top pole, so a, c, b would be
                // degenerate and is skipped; likewise b, c, d is skipped in the last band where c
                // and d sit on the bottom pole, leaving 576 - 48 = 528 triangles.
                if (r > 0) {
                    ix.add(a); ix.add(c); ix.add(b);
                }
                if (r < RINGS - 1) {
                    ix.add(b); ix.add(c); ix.add(d);
                }
            }
        }
        return Collections.singletonList(new Mesh(verts.toArray(new Point3d[0]),
                ix.stream().mapToInt(Integer::intValue).toArray(), (byte) 2));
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
        // The cube root of the absolute determinant of the linear part gives one radius factor,
        // e.g. a uniform scale by 2 has determinant 8 and gives 2; a non-uniform scale gives the
        // geometric mean of its factors.
        final double scale = Math.cbrt(Math.abs(new javax.vecmath.Matrix3d(
                ti.getMatrix().m00, ti.getMatrix().m01, ti.getMatrix().m02,
                ti.getMatrix().m10, ti.getMatrix().m11, ti.getMatrix().m12,
                ti.getMatrix().m20, ti.getMatrix().m21, ti.getMatrix().m22).determinant()));
        return new Sphere(Util3D.xform(ti.getMatrix(), center), radius * scale);
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof Sphere && ((Sphere) obj).center.equals(center) && ((Sphere) obj).radius == radius;
    }

    @Override
    public int hashCode()
    {
        return center.hashCode() + Double.hashCode(radius);
    }
}

package melvotra.geometry;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.search.Containment;
import melvotra.geometry.search.ITest;

/**
 * A convex hexahedron, such as a view frustum, given by its eight corners: the near face p0..p3
 * and the far face p4..p7, each in order around the face, p(i+4) behind p(i).
 * Faces and planes are ordered near, far, then the sides through the edges p0p1, p1p2, p2p3,
 * p3p0. Plane normals point out.
 */
public class Box3d implements ITest<AABox>, Serializable
{
    static final long serialVersionUID = 1L;

    private final Point3d[] d_verts;

    public Box3d(Point3d... verts)
    {
        // Eight corners are required; fewer throw ArrayIndexOutOfBoundsException, extras are
        // ignored, and each is copied.
        d_verts = new Point3d[8];
        for (int i = 0; i < 8; i++) {
            d_verts[i] = new Point3d(verts[i]);
        }
    }

    /**
     * The box's min z face is taken as the near face.
     */
    public Box3d(AABox bb)
    {
        this(bb.mmm(), bb.Mmm(), bb.MMm(), bb.mMm(), bb.mmM(), bb.MmM(), bb.MMM(), bb.mMM());
    }

    public Point3d[] getVerts()
    {
        // Copies, so the corners cannot be changed from outside.
        final Point3d[] r = new Point3d[8];
        for (int i = 0; i < 8; i++) {
            r[i] = new Point3d(d_verts[i]);
        }
        return r;
    }

    public Point3d[][] getFaces()
    {
        final Point3d[] v = getVerts();
        // The far face runs 4, 7, 6, 5, against the near face's order, since the two faces look
        // opposite ways.
        return new Point3d[][] {
            {v[0], v[1], v[2], v[3]},
            {v[4], v[7], v[6], v[5]},
            {v[0], v[4], v[5], v[1]},
            {v[1], v[5], v[6], v[2]},
            {v[2], v[6], v[7], v[3]},
            {v[3], v[7], v[4], v[0]}
        };
    }

    public Plane3d[] getPlanes()
    {
        // The mean of the corners lies inside a convex hexahedron, so it is what the normals are
        // oriented against.
        final Point3d c = new Point3d();
        for (Point3d v : d_verts) {
            c.add(v);
        }
        c.scale(1.0 / 8);
        final Point3d[][] faces = getFaces();
        final Plane3d[] planes = new Plane3d[6];
        for (int i = 0; i < 6; i++) {
            final Point3d[] f = faces[i];
            // Crossing the two diagonals gives the face normal even for a slightly non-planar
            // quad; its sign is fixed below.
            final Vector3d n = Util3D.cross(Util3D.vector(f[0], f[2]), Util3D.vector(f[1], f[3]));
            Util3D.safeNormalize(n, 0);
            final Plane3d plane = new Plane3d(n, Util3D.simplePolygonCentroid(f));
            // normals point away from the center
            if (plane.dot(c) > 0) {
                plane.negateEq();
            }
            planes[i] = plane;
        }
        return planes;
    }

    public ConvexHull toConvexHull()
    {
        return new ConvexHull(getPlanes());
    }

    public AABox getBoundingBox()
    {
        return new AABox(d_verts);
    }

    public boolean contains(Point3d p, double tol)
    {
        // A new hull is built on every call, as it is in test.
        return toConvexHull().contains(p, tol);
    }

    @Override
    public Containment test(AABox bounds)
    {
        return toConvexHull().test(bounds);
    }
}

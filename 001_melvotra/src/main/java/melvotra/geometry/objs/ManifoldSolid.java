/*
 * Classifies points against a closed surface. The constructor triangulates every face of the given
 * geometry once and keeps the triangles and their bounds. classify rejects points outside the
 * bounds, reports points near any triangle as ON, and otherwise counts crossings of a ray. The
 * inverted flag swaps inside and outside for surfaces that face inward.
 */
package melvotra.geometry.objs;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Util3D;

/**
 * The triangles of a closed surface, for telling whether points are inside the solid.
 */
public class ManifoldSolid
{
    public enum PointClassify
    {
        INSIDE,
        ON,
        OUTSIDE
    }

    private final List<Point3d[]> d_tris = new ArrayList<>();
    private final AABox d_bounds = new AABox();
    // whether the surface faces inward
    private final boolean d_inverted;

    public ManifoldSolid(IGeom solid, boolean inverted)
    {
        d_inverted = inverted;
        for (IFace face : GeomUtil.explode(solid, IFace.class)) {
            // Faces are triangulated with a fixed tolerance of 1e-3. The i + 2 bound skips
            // trailing indices that do not make a whole triangle.
            final Mesh m = face.triangulate(1e-3);
            for (int i = 0; i + 2 < m.indices.length; i += 3) {
                d_tris.add(new Point3d[] {m.vertices[m.indices[i]], m.vertices[m.indices[i + 1]],
                    m.vertices[m.indices[i + 2]]});
            }
        }
        for (Point3d[] t : d_tris) {
            d_bounds.add(t);
        }
    }

    /**
     * Points within tol of the surface are ON; others are classified by counting the crossings
     * of an oblique ray (even-odd).
     */
    public PointClassify classify(Point3d p, double tol)
    {
        if (!d_bounds.isValid() || !d_bounds.contains(p, tol)) {
            // A point beyond the grown bounds, or any point when there are no triangles, lies
            // outside the surface. For an inverted surface that means INSIDE.
            return d_inverted ? PointClassify.INSIDE : PointClassify.OUTSIDE;
        }
        for (Point3d[] t : d_tris) {
            if (Inter3D.nearestPointOnTri(t[0], t[1], t[2], p).distanceSquared(p) <= tol * tol) {
                return PointClassify.ON;
            }
        }
        final Vector3d dir = Util3D.normalize(new Vector3d(0.5773, 0.5774, 0.5775));
        int crossings = 0;
        for (Point3d[] t : d_tris) {
            final double s = PickUtil.rayTriangle(p, dir, t[0], t[1], t[2]);
            // NaN means the ray missed, and only hits ahead of p (s > 0) count. A ray from p that
            // meets exactly one triangle gives one crossing, an odd count, so the point is inside.
            if (!Double.isNaN(s) && s > 0) {
                crossings++;
            }
        }
        final boolean inside = crossings % 2 == 1;
        return inside != d_inverted ? PointClassify.INSIDE : PointClassify.OUTSIDE;
    }
}

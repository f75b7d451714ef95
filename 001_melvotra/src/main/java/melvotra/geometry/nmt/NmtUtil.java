package melvotra.geometry.nmt;

import java.util.Arrays;
import java.util.function.IntPredicate;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

/**
 * Helpers over models: groups and point tests.
 */
public class NmtUtil
{
    /** @return a filter accepting points inside faces and on their edges or vertices */
    public static Predicate<Model.FaceClassify> acceptPointsOnFace()
    {
        // Only points strictly outside are rejected, so points on an edge or a vertex count as on
        // the face.
        return fc -> !fc.outside;
    }

    /** @return true if the test accepts any of the group ids */
    public static boolean testGroups(int[] groups, IntPredicate test)
    {
        for (int g : groups) {
            if (test.test(g)) {
                return true;
            }
        }
        return false;
    }

    /** @return true if the ids hold id */
    public static boolean findGroup(int[] ids, int id)
    {
        for (int i : ids) {
            if (i == id) {
                return true;
            }
        }
        return false;
    }

    /** @return true if the arrays hold the same group ids, in any order */
    public static boolean equal(int[] a, int[] b)
    {
        // Duplicates and order are dropped before comparing, so {1, 2, 2} equals {2, 1}.
        final int[] sa = Arrays.stream(a).distinct().sorted().toArray();
        final int[] sb = Arrays.stream(b).distinct().sorted().toArray();
        return Arrays.equals(sa, sb);
    }

    /**
     * @return true if a point inside the face of mergeModel lies inside the closed solid
     * model (by counting the solid's faces crossed by a ray)
     */
    public static boolean faceInSolid(Model solid, Model mergeModel, Face face)
    {
        final Point3d p = mergeModel.findPointInFace(face);
        return p != null && pointInSolid(solid, p);
    }

    /** Even-odd ray test along an oblique direction. */
    public static boolean pointInSolid(Model solid, Point3d p)
    {
        final melvotra.geometry.AABox bb = solid.getBoundingBox();
        // An empty box, or a point outside it, cannot be inside the solid. The 1e-9 slack keeps
        // points lying on the box's surface.
        if (!bb.isValid() || !bb.contains(p, 1e-9)) {
            return false;
        }
        // This is longer than the box's diagonal, so the ray ends outside the solid from any start
        // in the box. For example, a diagonal of 10 gives far 21.
        final double far = bb.getMin().distance(bb.getMax()) * 2 + 1;
        // The components are nearly equal but distinct, which makes it less likely that the ray
        // runs along an edge or lies in an axis aligned face.
        final Point3d end = new Point3d(p.x + far * 0.5773, p.y + far * 0.5774, p.z + far * 0.5775);
        final melvotra.geometry.LineSeg3D ray = new melvotra.geometry.LineSeg3D(p, end);
        int crossings = 0;
        for (Face f : solid.getFaces()) {
            crossings += solid.isect(ray, f, fc -> true, 1e-12).length;
        }
        // An odd number of crossings means the point is inside.
        return crossings % 2 == 1;
    }
}

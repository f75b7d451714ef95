/*
 * Limits a direction of motion so it cannot pass through a set of walls near a point. The
 * constructor gets each wall's normal and contact point from Util.getWallNorm. It turns each
 * normal into a pair of opposite unit tangents in the x-y plane. Walls whose points match within
 * 1e-06 are merged into one pair that bounds the allowed wedge. slide runs the input through every
 * pair in turn, and tweak rebuilds the slider from a filtered subset of the same walls.
 */
package inferno.geom;

import inferno.data2.WingedEdge;
import inferno.sim.path.PathChange;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import melvotra.geometry.GeomConstants;
import melvotra.geometry.Util2D;
import melvotra.util.Pair;
import melvotra.util.theUtil;

public class WallSlider implements Serializable {
    static final long serialVersionUID = 1L;

    /**
     * Kept only so tweak can build a new slider at the same point.
     */
    private final Point3d d_point;
    private final Predicate<PathChange> d_filter;
    private final Collection<WingedEdge> d_slideWalls;
    /**
     * One tangent pair per distinct contact point, in Point3dComp order; slide only reads them.
     */
    private final Pair<Vector2d,Vector2d>[] d_vecs;

    public WallSlider(final Point3d pt, final Predicate<PathChange> edgeFilterConditions, final WingedEdge... slideWalls) {
        this(pt, edgeFilterConditions, Arrays.asList(slideWalls));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public WallSlider(final Point3d pt, final Predicate<PathChange> edgeFilterConditions, final Collection<WingedEdge> slideWalls) {
        d_point = pt;
        d_filter = edgeFilterConditions;
        d_slideWalls = slideWalls;
        final Map<Point3d, Pair<Vector2d,Vector2d>> vecs = new TreeMap<>(Point3dComp.INSTANCE);
        final Vector2d v1t = new Vector2d();
        final Vector2d v2t = new Vector2d();
        final Vector2d d_wallNorm = new Vector2d();
        for (final WingedEdge wall : slideWalls) {
            final Pair<Vector3d, Point3d> norm = Util.getWallNorm(wall, edgeFilterConditions, pt);
            final Vector3d wallNorm3d = norm.v1;
            d_wallNorm.set(wallNorm3d.x, wallNorm3d.y);
            // Rotating the normal (nx, ny) to (ny, -nx) gives a tangent, e.g. normal (0,1) yields
            // v1t (1,0) and v2t (-1,0).
            v1t.set(d_wallNorm.y, -d_wallNorm.x);
            v1t.normalize();
            v2t.set(-v1t.x, -v1t.y);
            Pair<Vector2d, Vector2d> v = vecs.get(norm.v2);
            if (v == null) {
                vecs.put(norm.v2, v = new Pair<>(new Vector2d(v1t), new Vector2d(v2t)));
            } else {
                // Another wall at the same point narrows the pair: a stored tangent whose dot with
                // the new normal is negative per theUtil.lt0 points into that wall, so it is
                // replaced by the new wall's matching tangent. E.g. stored (1,0),(-1,0) and new
                // normal (1,0) give the pair (1,0),(0,1).
                int numChanges = 0;
                final double dot1 = v.v1.dot(d_wallNorm);
                if (theUtil.lt0(dot1, 1e-06)) {
                    v.v1.set(v1t);
                    numChanges++;
                }
                final double dot2 = v.v2.dot(d_wallNorm);
                if (theUtil.lt0(dot2, 1e-06)) {
                    v.v2.set(v2t);
                    numChanges++;
                }
            }
        }
        d_vecs = theUtil.toArray(vecs.values(), Pair.class);
    }

    public Predicate<PathChange> getEdgeFilter() {
        return d_filter;
    }

    private static class Point3dComp implements Comparator<Point3d> {
        public static final Point3dComp INSTANCE = new Point3dComp();

        @Override
        public int compare(final Point3d o1, final Point3d o2) {
            // Compares x, then y, then z, each treated as equal when theUtil.compare finds them
            // within 1e-06.
            int comp = theUtil.compare(o1.x, o2.x, 1e-06);
            if (comp == 0)
            {
                comp = theUtil.compare(o1.y, o2.y, 1e-06);
                if (comp == 0)
                {
                    comp = theUtil.compare(o1.z, o2.z, 1e-06);
                }
            }
            return comp;
        }
    }

    public WallSlider tweak(final Predicate<WingedEdge> wallFilter) {
        final Collection<WingedEdge> edges = d_slideWalls.stream().filter(wallFilter).collect(Collectors.toList());
        return new WallSlider(d_point, d_filter, edges);
    }

    public Vector3d slide(final Vector3d dir, final boolean normalize) {
        return slide(dir, normalize, new Vector3d());
    }

    private static double dot2d(final Tuple3d t1, final Tuple3d t2) {
        return t1.x * t2.x + t1.y * t2.y;
    }

    @SuppressWarnings("unchecked")
    public Vector3d slide(Vector3d inDir, final boolean normalize, final Vector3d outDir) {
        final Vector3d inDir0 = inDir;
        // With no walls the input is copied unchanged.
        if (d_vecs.length == 0) {
            outDir.set(inDir0);
            return outDir;
        }
        Vector2d inDir2d = new Vector2d(inDir.x, inDir.y);
        for (final Pair<Vector2d,Vector2d> v : d_vecs) {
            final Vector2d d_v1 = v.v1;
            final Vector2d d_v2 = v.v2;

            final double cross1 = Util2D.cross(d_v1, inDir2d);
            final double cross2 = Util2D.cross(inDir2d, d_v2);

            // Both cross products non-negative within 1e-06 means the direction lies between v1
            // and v2 and passes as is, z included; for a single wall v2 is -v1, so both products
            // equal cross(v1, in).
            if (theUtil.ge0(cross1, 1e-06) && theUtil.ge0(cross2, 1e-06)) {
                outDir.set(inDir);
            } else {
                final double dot1 = inDir2d.dot(d_v1);
                final double dot2 = inDir2d.dot(d_v2);

                // slide along whichever tangent direction is closer to the input
                if (theUtil.eq(dot1, dot2, 1e-06)) {
                    // For a single wall dot1 is -dot2, so they match only when the input has no
                    // tangential part, e.g. straight into the wall, and motion stops.
                    outDir.set(GeomConstants.VEC3D_ZERO);
                } else if (dot1 >= dot2) {
                    // The result is a unit tangent with z 0, or with normalize false that tangent
                    // scaled by its dot, e.g. input (1,-1) against (1,0),(-1,0) gives (1,0,0).
                    outDir.set(d_v1.x, d_v1.y, 0);
                    if (!normalize) {
                        outDir.scale(dot1);
                    }
                } else {
                    outDir.set(d_v2.x, d_v2.y, 0);
                    if (!normalize) {
                        outDir.scale(dot2);
                    }
                }
            }
            // Each later pair acts on the already slid direction, so every constraint is applied
            // in sequence.
            inDir = outDir;
            inDir2d.set(inDir.x, inDir.y);
        }
        // If sliding turned the motion against the original in the x-y plane, a new zero vector is
        // returned and outDir keeps the slid value.
        if (dot2d(inDir0, outDir) < 0) {
            return new Vector3d(0.0,0.0,0.0);
        }
        return outDir;
    }
}

package melvotra.delaunay;

import javax.vecmath.Point2d;

/**
 * Voronoi cells: each polygon an index list into points.
 */
public class VoronoiInfo
{
    public final Point2d[] points;
    public final int[][] polys;

    public VoronoiInfo(Point2d[] points, int[][] polys)
    {
        // The arrays are kept, not copied, so the caller's later changes show through.
        this.points = points;
        this.polys = polys;
    }
}

package melvotra.delaunay;

import javax.vecmath.Point2d;

/**
 * The output of a triangulation. Triangles are index triples into points, counter-clockwise;
 * edges index pairs.
 */
public class TriangulatorInfo
{
    public final Point2d[] points;
    /**
     * Three indices per triangle, so triangle t uses entries 3 t to 3 t + 2.
     */
    public final int[] triangles;
    /** For each triangle edge (3 t + k, from vertex k to k + 1), the triangle across it or -1. */
    public final int[] adjTris;
    /** Boundary and constraint edges, as index pairs. */
    public final int[] edges;
    /** For each edge, the id of the input edge it lies on, or -1. */
    public final int[] edgeIds;

    public TriangulatorInfo(Point2d[] points, int[] triangles, int[] adjTris, int[] edges, int[] edgeIds)
    {
        // The arrays are kept, not copied.
        this.points = points;
        this.triangles = triangles;
        this.adjTris = adjTris;
        this.edges = edges;
        this.edgeIds = edgeIds;
    }
}

package melvotra.geometry.nmt;

import javax.vecmath.Point3d;

/**
 * Triangles of a face: index triples into verts.
 */
public class Triangulation
{
    public final Point3d[] verts;
    /**
     * Three entries a triangle, each an index into verts.
     */
    public final int[] tris;

    public Triangulation(Point3d[] verts, int[] tris)
    {
        this.verts = verts;
        this.tris = tris;
    }
}

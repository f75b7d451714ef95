package melvotra.geometry.nmt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

/**
 * A closed loop of edge uses bounding a face, or a single vertex.
 */
public class FaceLoop implements Serializable
{
    static final long serialVersionUID = 1L;

    public final List<EdgeUse> edges;
    // the vertex of a loop of one vertex, or null
    public Vertex vert;

    public FaceLoop(List<EdgeUse> edges)
    {
        // The list is copied, so later changes to the caller's list do not reach the loop.
        this.edges = new ArrayList<>(edges);
    }

    /** @return the vertices of the loop in order (each use's start) */
    public List<Vertex> getVerts()
    {
        final List<Vertex> verts = new ArrayList<>(edges.size());
        // A loop of one vertex yields just that vertex; a loop with edges ignores vert.
        if (edges.isEmpty() && vert != null) {
            verts.add(vert);
        }
        for (EdgeUse eu : edges) {
            verts.add(eu.v1());
        }
        return verts;
    }

    /** @return the points of the loop's curves, in order (curves split into segments) */
    public List<Point3d> getPoints()
    {
        final List<Point3d> pts = new ArrayList<>();
        for (EdgeUse eu : edges) {
            if (eu.edge.curve.isLinear()) {
                pts.add(eu.v1().loc);
            } else {
                // Takes t from 0 to 15/16; the curve's end is the next use's start.
                for (int i = 0; i < Face.CURVE_SEGS; i++) {
                    pts.add(eu.curve().get(i / (double) Face.CURVE_SEGS));
                }
            }
        }
        return pts;
    }
}

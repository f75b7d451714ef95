package melvotra.geometry.nmt;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

/**
 * A vertex of a model: a location and the edges that end at it. A vertex without edges may lie
 * in a face.
 */
public class Vertex extends AModelObj
{
    static final long serialVersionUID = 1L;

    public Point3d loc;
    public final List<Edge> edges = new ArrayList<>();
    // the face an isolated vertex lies in, or null
    public Face face;
    /**
     * Empty, not null, when the vertex is in no group.
     */
    public int[] groups = {};

    public Vertex(Point3d loc)
    {
        this.loc = loc;
    }

    @Override
    public String toString()
    {
        return "Vertex" + loc;
    }
}

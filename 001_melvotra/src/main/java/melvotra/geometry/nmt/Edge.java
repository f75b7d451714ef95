package melvotra.geometry.nmt;

import java.util.ArrayList;
import java.util.List;

import melvotra.geometry.IParametric3D;

/**
 * An edge of a model: a curve from v1 to v2, used by any number of faces.
 */
public class Edge extends AModelObj
{
    static final long serialVersionUID = 1L;

    public final Vertex v1;
    public final Vertex v2;
    public IParametric3D curve;
    public final List<Face> faces = new ArrayList<>();
    /**
     * Replaced by a new array rather than changed in place by the group methods below; addGroup
     * never adds an id twice.
     */
    public int[] groups = {};

    public Edge(Vertex v1, Vertex v2, IParametric3D curve)
    {
        this.v1 = v1;
        this.v2 = v2;
        this.curve = curve;
    }

    public boolean partOfGroup(int id)
    {
        return Model.partOfGroup(groups, id);
    }

    public void addGroup(int id)
    {
        groups = Model.addGroup(groups, id);
    }

    public void removeGroup(int id)
    {
        groups = Model.removeGroups(groups, id);
    }

    public void removeGroups(int... ids)
    {
        groups = Model.removeGroups(groups, ids);
    }

    /** @return the vertex at the other end from v */
    public Vertex other(Vertex v)
    {
        // Any v that is not v1 yields v1; for an edge whose two ends are one vertex it yields that
        // vertex.
        return v == v1 ? v2 : v1;
    }

    @Override
    public String toString()
    {
        return "Edge[" + v1.loc + " -> " + v2.loc + "]";
    }
}

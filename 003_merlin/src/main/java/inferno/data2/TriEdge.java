/*
 * Pairs a triangle with one of its winged edges as a value key, equal when both parts are equal or
 * both null.
 */
package inferno.data2;

import java.io.Serializable;
import java.util.Objects;

public class TriEdge implements Serializable
{
    static final long serialVersionUID = 1L;
    
    public final Tri tri;
    public final WingedEdge edge;
    
    public TriEdge(Tri tri_, WingedEdge edge_)
    {
        tri = tri_;
        edge = edge_;
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(tri) + Objects.hashCode(edge);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this) return true;
        if (!(obj instanceof TriEdge)) return false;
        TriEdge obe = (TriEdge)obj;
        return Objects.equals(tri, obe.tri) && Objects.equals(edge, obe.edge);
    }
    
    public Tri getValidTri()
    {
        // With no tri, edge.getAdjTri(null) returns t1 if it exists, else t2.
        return (tri == null) ? edge.getAdjTri(null) : tri;
    }//fun
}//class

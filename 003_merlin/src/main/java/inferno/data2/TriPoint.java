/*
 * Couples a position with the triangle it lies on, as a value compared by position.
 */
package inferno.data2;

import java.io.Serializable;

import javax.vecmath.Point3d;

public class TriPoint implements Serializable
{
    static final long serialVersionUID = 1L;
    
    public final Tri tri;
    public final Point3d p;

    public TriPoint(Tri tri, Point3d pos)
    {
        this.tri = tri;
        p = pos;
    }

    @Override
    public int hashCode()
    {
        // Hash and equals use only the point, so equal coordinates on different triangles compare
        // equal.
        return p.hashCode();
    }
    
    @Override
    public boolean equals(Object obj)
    {
        return (obj == this) || (obj instanceof TriPoint && ((TriPoint)obj).p.equals(p));
    }
    
    public boolean tolEquals(TriPoint tp, double maxDistSq)
    {
        if (tp == null) return false;
        // Needs the same triangle by identity and a squared gap within the limit; maxDistSq 0.01
        // allows a distance of 0.1.
        return (tri == tp.tri) && p.distanceSquared(tp.p) <= maxDistSq;
    }
    
    @Override
    public String toString()
    {
        return p.toString();
    }
}//class

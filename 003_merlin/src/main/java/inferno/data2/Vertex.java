/*
 * A mesh vertex with an id and a position, plus the triangles around it as transient adjacency
 * that is set after construction and saved and restored separately from the vertex.
 */
package inferno.data2;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.vecmath.Point3d;

public class Vertex implements Serializable, IIdentifiable
{
    static final long serialVersionUID = 1L;
    
    public final int id;
    public final Point3d p;
    /**
     * setAdjacency stores the caller's array reference; writeAdjacency and readAdjacency carry it
     * outside default serialization.
     */
    public transient Tri[] t = new Tri[0];

    public Vertex(int id_, Point3d pt)
    {
        id = id_;
        this.p = pt;
    }

    @Override
    public int getId()
    {
        return id;
    }

    public void setAdjacency(Tri[] adjTri)
    {
        t = adjTri;
    }//fun

    private WingedEdgeUse eu(WingedEdgeUse base)
    {
        return (base.n1() == this) ? base : null;
    }

    public void writeAdjacency(ObjectOutputStream oos) throws IOException
    {
        oos.writeObject(t);
    }//fun
    
    public void readAdjacency(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        t = (Tri[]) (Object) in.readObject();
    }
    
    @Override
    public String toString()
    {
        // Object's toString, class name and identity hash, followed by the position.
        return super.toString() + ": " + p.toString();
    }
}//class

package melvotra.geometry.nmt;

import java.io.Serializable;

import javax.vecmath.Vector3d;

import melvotra.geometry.IParametric3D;

/**
 * The EdgeUse class encapsulates an use of an edge with possibly flipping an
 * orientation and hence direction of the edge.
 * 
 */
public class EdgeUse implements Serializable
{
    static final long serialVersionUID = 1L;
    
    // the edge being used
    public final Edge edge;
    // the orientation - true means same as edge, false means opposite to edge
    public final boolean orient;

    public EdgeUse(Edge edge, boolean orient)
    {
        this.edge = edge;
        this.orient = orient;
    }

    // start vertex - which is start or end vertex depending on orientation
    public Vertex v1()
    {
        // With orient false the use runs from edge.v2 to edge.v1.
        return orient ? edge.v1 : edge.v2;
    }

    // end vertex - which is start or end vertex depending on orientation
    public Vertex v2()
    {
        return orient ? edge.v2 : edge.v1;
    }

    public synchronized IParametric3D curve()
    {
        // Reverses the curve on each call when orient is false.
        return orient ? edge.curve : edge.curve.reverse();
    }

    @Override
    public String toString()
    {
        return "[EdgeUse] " + orient + ": " + edge.v1 + " -> " + edge.v2;
    }

    /**
     * Gets the tangent on the edgeuse at t. For a reversed use the edge is
     * evaluated at 1 - t and the tangent negated.
     * 
     * @param t the t on the edgeuse
     * @return the tangent
     */
    public Vector3d getTangent(double t)
    {
        if (orient) {
            return edge.curve.getTangent(t);
        } else {
            // The use's t maps to the edge's 1 - t; negating makes the tangent point along the
            // use. Example: t=0.25 evaluates the edge at 0.75.
            final Vector3d tan = edge.curve.getTangent(1 - t);
            tan.negate();
            return tan;
        }
    }

    public EdgeUse reverse()
    {
        return new EdgeUse(this.edge, !this.orient);
    }

    /**
     * clones an edgeuse to another sheet, using the cloneMap to reference other
     * topology.
     * 
     * @param cloneMap the clone map.
     * @return the cloned edgeuse.
     */
    public EdgeUse clone(CloneMap cloneMap)
    {
        // The edge is taken from cloneMap, so it must already contain the target edge; orientation
        // is kept.
        return new EdgeUse(cloneMap.get(this.edge), this.orient);
    }
}

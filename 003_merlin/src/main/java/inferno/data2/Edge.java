/*
 * Joins two vertices and computes segment geometry from their positions on each call: midpoint,
 * length, a point at a parameter, and a point's parameter, the last two through Util3D.
 */
package inferno.data2;

import java.io.Serializable;

import javax.vecmath.Point3d;

import melvotra.geometry.Util3D;

/**
 * Edge only specifies connectivity between Vertex objects, not the Tri objects.
 */
public class Edge implements Serializable {

    static final long serialVersionUID = 1L;

    public final Vertex n1, n2;

    public Edge(Vertex n1, Vertex n2){
        this.n1 = n1;
        this.n2 = n2;
    }

    public Point3d midpoint(){ return Util3D.getMidPoint(n1.p, n2.p); }

    public Point3d get(double t){ return Util3D.linesegPoint(n1.p, n2.p, t); }

    public double get(Point3d p){ return Util3D.tOnLineSeg(n1.p, n2.p, p); }

    public double length(){ return n1.p.distance(n2.p); }

    @Override
    public String toString(){ return "EDGE[" + n1.p + " -> " + n2.p + "]"; }
}

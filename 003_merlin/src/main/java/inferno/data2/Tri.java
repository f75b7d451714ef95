/*
 * Represents one mesh triangle owned by an ANode, with center, bounding radius, normal, plane and
 * slope derived once from its three vertices at construction. Adjacency, meaning the edge uses and
 * neighbouring triangles, is filled in later by setAdjacency and is transient, so it is saved and
 * restored separately through writeAdjacency and readAdjacency. Point tests work in the xy plane,
 * either exactly through PreciseGeom or with a tolerance through the edge uses. A speed modifier
 * and flag bits can be changed after construction.
 */
package inferno.data2;

import inferno.geom.Inter;
import inferno.geom.Plane3d;
import inferno.geom.PreciseGeom;
import inferno.geom.Util;
import inferno.sim.KB;
import inferno.sim.path.PathGen;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;

public class Tri implements Serializable, IIdentifiable
{
    static final long serialVersionUID = 1L;
    
    /**
     * Bit flags: testAllFlags(3) needs both bits set, testAnyFlags(3) either one.
     */
    public static final int FLAG_NEAR_INVERSE_TRI = 1;
    public static final int FLAG_INVERSE_TRI = 2;

    public final int id;
    public final ANode node;
    public final Vertex[] v;
    public transient WingedEdgeUse[] eu = new WingedEdgeUse[3];
    /**
     * Empty until setAdjacency, then three entries, null where the edge is a boundary.
     */
    public transient Tri[] t = new Tri[0];
    public final double radius;
    public final Point3d center;
    public final Vector3d normal;
    public final Terrain terrain;
    public final Plane3d plane;
    /**
     * Geometric slope from the normal, used by project2dLength; getSlope(KB) reports the node's
     * stair slope instead.
     */
    public final double actualSlope;
    public int flags = 0;
    private SpeedModifier d_speedMod;
    public transient PathGen.SearchConnection[] searchConnections;

    public Tri(int id_, ANode parentNode, Terrain kind, Vertex a, Vertex b, Vertex c)
    {
        id = id_;
        this.node = parentNode;
        v = new Vertex[]{a,b,c};
        this.terrain = kind;
        center = calcCenter();
        // Must follow calcCenter, because calcRadius measures from center.
        radius = calcRadius();
        normal = calcNormal();
        plane = new Plane3d(a.p, b.p, c.p);
        actualSlope = Util.getSlope(normal);
        d_speedMod = SpeedModifier.IDENTITY;
        // The node receives this triangle while eu still holds nulls and t is empty.
        parentNode.addMeshElem(this);
    }//ctor

    @Override
    public int getId()
    {
        return id;
    }

    public void setAdjacency(WingedEdge flap1, WingedEdge flap2, WingedEdge flap3)
    {
        eu[0] = getEdgeUse(flap1, 0);
        eu[1] = getEdgeUse(flap2, 1);
        eu[2] = getEdgeUse(flap3, 2);
        // Must follow the eu assignments, since adjTri reads eu.
        t = new Tri[]{adjTri(0),adjTri(1),adjTri(2)};
    }

    public boolean testAllFlags(int flags_)
    {
        return (flags & flags_) == flags_;
    }

    public boolean testAnyFlags(int flags_)
    {
        return (flags & flags_) != 0;
    }

    private WingedEdgeUse getEdgeUse(WingedEdge flap, int ix)
    {
        // The sign records whether the edge runs from v[ix] (1) or the other way (-1).
        byte dir = (flap.base.n1 == v[ix]) ? (byte)1 : (byte)-1;
        return new WingedEdgeUse(flap, dir);
    }

    private Tri adjTri(int ix)
    {
        WingedEdge flap = eu[ix].wedge;
        if (flap.isBoundary()) return null;
        return (this == flap.t1) ? flap.t2 : flap.t1;
    }

    /**
     * Writes eu, t and searchConnections in the order readAdjacency reads them back.
     */
    public void writeAdjacency(ObjectOutputStream oos) throws IOException
    {
        oos.writeObject(eu);
        oos.writeObject(t);
        oos.writeObject(searchConnections);
    }//fun
    
    public void readAdjacency(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        eu = (WingedEdgeUse[]) (Object) in.readObject();
        t = (Tri[]) (Object) in.readObject();
        searchConnections = (PathGen.SearchConnection[]) (Object) in.readObject();
    }

    public enum Terrain
    {
        OPEN ("level"),
        STAIR ("stair"),
        RAMP ("ramp");
     
        private Terrain(String description_)
        {
             description = description_;
        }

        public boolean isOpen()
        {
            return equals(OPEN);
        }

        public boolean isStair()
        {
            return equals(STAIR);
        }

        public boolean isRamp()
        {
            return equals(RAMP);
        }
        
        public final String description;
    }//inner

    private double calcRadius()
    {
        final double d1,d2,d3;
        return Math.max(d1 = Inter.dist(center, v[0].p), Math.max(d2 = Inter.dist(center, v[1].p), d3 = Inter.dist(center, v[2].p)));
    }

    private Point3d calcCenter()
    {
        return Util.triCenter(v[0].p, v[1].p, v[2].p);
    }

    private Vector3d calcNormal()
    {
        return Util.triNormal(v[0].p, v[1].p, v[2].p);
    }

    public SpeedModifier getSpeedModifier()
    {
        return d_speedMod;
    }
    
    public void setSpeedModifier(SpeedModifier speedModifier)
    {
        d_speedMod = speedModifier;
    }
    
    /**
     * Stretches a horizontal length over the slope: len2d 3 with actualSlope 4/3 gives rise 4 and
     * length 5.
     */
    public double project2dLength(double len2d)
    {
        final double rise = actualSlope * len2d;
        return Math.sqrt(len2d * len2d + rise * rise);
    }
    
    public double getArea()
    {
        return Util.triArea(v[0].p, v[1].p, v[2].p);
    }
    
    public Point3d getCenter()
    {
        return center;
    }

    public Vector3d getNormal()
    {
        return normal;
    }

    public Plane3d getPlane()
    {
        return plane;
    }

    public double getSlope(KB kb)
    {
        // The KB argument is not used; triangles in nodes without stair data report 0.
        return (node.stairData != null) ? node.stairData.slope : 0;
    }

    public AABox getBoundingBox()
    {
        return new AABox(new Point3d[]{v[0].p, v[1].p, v[2].p});
    }
    
    public boolean hasVert(Vertex vert)
    {
        assert(vert != null);
        return (vert == v[0]) || (vert == v[1]) || (vert == v[2]);
    }

    public boolean containsExact(Point3d p)
    {
        Point3d t1 = v[0].p, t2 = v[1].p, t3 = v[2].p;
        // Accepts p only when it is on the non-negative side of all three directed edges, so the
        // result depends on vertex winding; z is ignored.
        return PreciseGeom.orient2d(t1.x, t1.y, t2.x, t2.y, p.x, p.y) >= 0 &&
               PreciseGeom.orient2d(t2.x, t2.y, t3.x, t3.y, p.x, p.y) >= 0 &&
               PreciseGeom.orient2d(t3.x, t3.y, t1.x, t1.y, p.x, p.y) >= 0;
    }

    //convenience method for calling our edge.whichSide test
    public PointTest test(Point3d p, double tol)
    {
        boolean onEdge = false;
        for (int m = 0; m < 3; m++)
        {
            // Needs setAdjacency first; any negative side returns OUTSIDE at once, otherwise any
            // zero side gives ON_EDGE.
            final double side = eu[m].whichSide(p, tol);
            if (side < 0) return PointTest.OUTSIDE;
            onEdge |= (side == 0);
        }//m
        return onEdge ? PointTest.ON_EDGE : PointTest.INSIDE;
    }//fun

    public enum PointTest
    {
        /**
         * positive is true for both INSIDE and ON_EDGE.
         */
        INSIDE(true), ON_EDGE(true), OUTSIDE(false);
        private PointTest(boolean truthy)
        {
            positive = truthy;
        }
        public final boolean positive;
    }

    @Override
    public String toString()
    {
        return "TRI[" + v[0].p + "," + v[1].p + "," + v[2].p + "]" + terrain;
    }

}//class

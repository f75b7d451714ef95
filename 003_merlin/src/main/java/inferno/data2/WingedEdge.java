/*
 * Joins two mesh vertices and the up to two triangles beside them, with EdgeData giving the edge's
 * kind and its door node. Side tests in the xy plane decide which triangle a point or direction
 * belongs to: a non-negative result maps to t1 and a negative one to t2, a convention shared by
 * triForPt, getTri, getDir(Vector3d) and isValid. Node queries derive nodes from the triangles, so
 * a missing triangle yields a null node. For doors, direction queries defer to DoorDir and the
 * door node's queue to find the destination side.
 */
package inferno.data2;

import inferno.geom.PreciseGeom;
import inferno.sim.DoorQueue;

import java.io.Serializable;
import java.util.Optional;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Util2D;
import melvotra.geometry.Util3D;
import melvotra.util.theUtil;

public class WingedEdge implements Serializable, IIdentifiable
{
    static final long serialVersionUID = 1L;
    
    public final int id;
    public final EdgeData data;
    public final Edge base;
    /**
     * Either may be null where the edge has only one side.
     */
    public final Tri t1, t2;

    public WingedEdge(int id_, EdgeData baseData, Edge e_, Tri t1_, Tri t2_)
    {
        id = id_;
        data = baseData;
        base = e_;
        t1 = t1_;
        t2 = t2_;
    }//ctor

    public Point3d p1()
    {
        return base.n1.p;
    }//fun

    public Vertex v1()
    {
        return base.n1;
    }//fun
    
    public Point3d p2()
    {
        return base.n2.p;
    }//fun

    public Vertex v2()
    {
        return base.n2;
    }//fun
    
    @Override
    public int getId()
    {
        return id;
    }

    public Tri triForPt(Point3d p)
    {
        final double side = whichSide(p, 0);
        // Exact orientation; points on the line go to t1.
        return (side >= 0) ? t1 : t2;
    }

    public double whichSide(Point3d p, double tol)
    {
        if ( tol == 0 )
            return PreciseGeom.orient2d(base.n1.p.x, base.n1.p.y, base.n2.p.x, base.n2.p.y, p.x, p.y);
        else
        {
            // The tolerance applies to the cross product, which scales with edge length: edge
            // (0,0) to (2,0) and p (1,0.001) give 0.002, treated as 0 with tol 0.01.
            final double cross = Util2D.cross(base.n2.p.x - base.n1.p.x, base.n2.p.y - base.n1.p.y, p.x - base.n1.p.x, p.y - base.n1.p.y);
            return theUtil.eq0(cross, tol) ? 0 : cross;
        }
    }

    public double whichSide(Vector3d dir, double tol)
    {
        // Same test for a direction, with no offset from n1.
        final double cross = Util2D.cross(base.n2.p.x - base.n1.p.x, base.n2.p.y - base.n1.p.y, dir.x, dir.y);
        return theUtil.eq0(cross, tol) ? 0 : cross;
    }

    public Tri getTri(double side)
    {
        return (side >= 0) ? t1 : t2;
    }
    
    //only valid if edge is not internal
    public Tri getTri(ANode node)
    {
        assert(!isInternal());
        ANode node1 = getNode1();
        // Any node other than t1's node, including null, yields t2.
        return (node == node1) ? t1 : t2;
    }
    
    public Point3d get(double t)
    {
        return base.get(t);
    }

    public boolean isBoundary()
    {
        return data.type == 4;
    }

    /**
     * Type 3 also has the low bit set, so exit edges also answer true to isDoor.
     */
    public boolean isExit()
    {
        return data.type == 3;
    }

    public boolean isDoor()
    {
        return (data.type & 1) > 0;
    }

    public boolean isOnewayDoor()
    {
        return isDoor() && (data.node.getOnewayDir() != null);
    }

    public boolean isInternal()
    {
        // Also true when both sides are missing, since both nodes are then null.
        return (getNode1() == getNode2());
    }

    public boolean isElevatorDoor()
    {
        if (!isDoor()) return false;
        // Null checks cover missing triangles; the result is true only when exactly one side has
        // an elevator level.
        boolean node1El = getNode1() != null && (getNode1().getElevatorLevel() != null);
        boolean node2El = getNode2() != null && (getNode2().getElevatorLevel() != null);
        //true when exactly one side belongs to an elevator level
        return node1El != node2El;
    }

    public Optional<ElevatorLevel> getElevatorLevel()
    {
        // When both sides have a level, node1's is returned.
        if (getNode1() != null && getNode1().getElevatorLevel() != null)
            return Optional.of(getNode1().getElevatorLevel());
        if (getNode2() != null && getNode2().getElevatorLevel() != null)
            return Optional.of(getNode2().getElevatorLevel());
        return Optional.empty();
    }

    public ANode getNode1()
    {
        return (t1 == null) ? null : t1.node;
    }//fun

    public ANode getNode2()
    {
        return (t2 == null) ? null : t2.node;
    }//fun

    public Tri getDestTri(DoorDir dir)
    {
        if ( isDoor() && !data.node.isInternalDoor() )
        {
            // For doors between nodes the queue picks the destination node, which is mapped back
            // to its triangle; other edges map POSITIVE to t1.
            ANode n = data.node.doorQueue.dest(dir);
            return (n == getNode1()) ? t1 : t2;
        }
        else
            return (dir == DoorDir.POSITIVE) ? t1 : t2;
    }//fun

    public Tri getSrcTri(DoorDir dir)
    {
        // The source is the other side; if the destination is null, getAdjTri returns t1, or t2
        // when t1 is also null.
        return getAdjTri(getDestTri(dir));
    }//fun
    
    public ANode getDestNode(DoorDir dir)
    {
        Tri tri = getDestTri(dir);
        return (tri != null) ? tri.node : null;
    }

    public ANode getAdjNode(ANode node)
    {
        ANode node1 = getNode1();
        // A node on neither side yields node1.
        return (node1 == node) ? getNode2() : node1;
    }

    public ANode getSrcNode(DoorDir dir)
    {
        Tri tri = getSrcTri(dir);
        return (tri != null) ? tri.node : null;
    }

    public DoorDir getDir(Tri destTri)
    {
        if ( isDoor() )
        {
            return DoorDir.get(data.node, destTri);
        }
        return (destTri == t1) ? DoorDir.POSITIVE : DoorDir.NEGATIVE;
    }

    public DoorDir getExitDir(Tri destTri)
    {
        if ( isExit() )
            return DoorDir.getExitDir(data.node);
        else
            return getDir(destTri);
    }

    public DoorDir getExitDir()
    {
        assert(isExit());
        return DoorDir.getExitDir(data.node);
    }
    
    public DoorDir getDir(ANode destNode)
    {
        // Only for edges joining two different nodes.
        assert(getNode1() != getNode2());
        return (destNode == getNode1()) ? getDir(t1) : getDir(t2);
    }//fun

    public DoorDir getDir(Vector3d v)
    {
        Vector3d eDir = Util3D.vectorN(base.n1.p, base.n2.p);
        eDir.cross(eDir, v);
        // The z sign of edge direction cross v follows the same side convention as whichSide, so z
        // >= 0 selects t1.
        Tri t = (eDir.z >= 0) ? t1 : t2;
        return getDir(t);
    }

    public DoorQueue getDoorQueue()
    {
        assert(isDoor());
        return data.node.doorQueue;
    }//fun

    public Tri getAdjTri(Tri t)
    {
        return ((t == t1) ? t2 : t1);
    }//fun

    public Tri[] getAdjTris()
    {
        // Returns zero to two triangles, listing a triangle only once when both sides are the
        // same.
        if (t1 != null && t2 != null && t1 != t2)
            return new Tri[]{t1, t2};
        else if (t1 != null)
            return new Tri[]{t1};
        else if (t2 != null)
            return new Tri[]{t2};
        else
            return new Tri[0];
    }//fun

    public boolean isValid()
    {
        //make sure it's valid
        if ( t1 != null )
        {
            Vector3d toT1 = Util3D.vector(base.midpoint(), t1.center);
            // Each triangle's center must lie on its own side of the edge as seen from the
            // midpoint; a zero result maps to t1, so a t2 center on the line fails.
            double dir = whichSide(toT1, 1e-9);
            if ( getTri(dir) != t1 )
                return false;
        }
        if ( t2 != null )
        {
            Vector3d toT2 = Util3D.vector(base.midpoint(), t2.center);
            double dir = whichSide(toT2, 1e-9);
            if ( getTri(dir) != t2 )
                return false;
        }
        return true;
    }

    @Override
    public String toString()
    {
        // Missing triangles print as id -1.
        return String.format("WingedEdge[node=%s, (%s) -> (%s)] : %d (%d, %d)", data.node != null ? data.node.name : null,
                base.n1.p.toString(), base.n2.p.toString(), data.type, t1 != null ? t1.id : -1, t2 != null ? t2.id : -1);
    }

    public boolean isTransportDoor()
    {
        // Only elevator doors count as transport doors.
        if (isElevatorDoor())
        {
            return true;
        }
        return false;
    }//fun
}//class

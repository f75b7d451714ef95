package inferno.data2;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Util3D;

/**
 * An immutable data object that represents a WingedEdge
 * in forward or reverse direction.  <b>Note</b> that if dir == POS, then
 * n1 of the wedge is mapped to n1 of this use; otherwise n1 and n2 are swapped.
 */
public class WingedEdgeUse implements Serializable {
	
static final long serialVersionUID = 1L;

	public final static byte POS = 1;
	public final static byte NEG = -1;
	
	/**
	 * The wrapped edge is shared, so two uses built from the same WingedEdge must compare by
	 * identity of that edge, as equals does.
	 */
	public final WingedEdge wedge;
	public final byte dir;
	
	public WingedEdgeUse(WingedEdge flap, byte dir) {
		this.wedge = flap;
		this.dir = dir;
	}
	
	public Vertex n1() {
		// A NEG use swaps the endpoints, so n1() of a reversed use is base.n2 and its edgeDir runs
		// from base.n2 to base.n1.
		return ((dir==POS) ? wedge.base.n1 : wedge.base.n2);
	}
	
	public Vertex n2() {
		return ((dir==POS) ? wedge.base.n2 : wedge.base.n1);
	}
	
	public Vector3d edgeDir() {
		return ((dir==POS) ? 
				Util3D.vector(wedge.base.n1.p, wedge.base.n2.p) : 
				Util3D.vector(wedge.base.n2.p, wedge.base.n1.p));
	}
	
	/**
	 * Side of the point relative to the wedge.
	 * Note that the same point tested with a negative 
	 * use will return the negation of the result
	 */
	public double whichSide(Point3d p, double eps) {
		final double side = wedge.whichSide(p, eps);
		// Reversing the direction flips which side is left, so the sign is negated rather than
		// recomputing against swapped endpoints.
		return (dir==POS) ? side : -side;
	}
	
	/**
	 * Side of the vector relative to the wedge.
	 * Note that the same vector tested with a negative 
	 * use will return the negation of the result
	 */
	public double whichSide(Vector3d v, double eps) {
		final double side = wedge.whichSide(v, eps);
		return (dir==POS) ? side : -side;
	}
	
	/**
	 * Use parameter 0 - 1 to obtain point along this use (0 = n1(), 1 = n2())
	 */
	public Point3d get(double t) {
		switch (dir) {
		case POS: return wedge.get(t);
		// Any dir other than POS is treated as reverse, so t = 0 gives base.n2 and t = 1 gives
		// base.n1.
		default: return Util3D.linesegPoint(wedge.base.n2.p, wedge.base.n1.p, t);
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (!(obj instanceof WingedEdgeUse)) return false;
		final WingedEdgeUse eu = (WingedEdgeUse)obj;
		// Direction is part of identity: the POS and NEG uses of one edge are never equal.
		return ((wedge == eu.wedge) && (eu.dir == dir));
	}

	@Override
	public int hashCode() {
		// POS and NEG uses of one edge hash to values one apart (h+1 and h-1), so they rarely
		// collide.
		return wedge.hashCode() + dir;
	}
}

package inferno.sim.path;

import inferno.data2.Tri;
import inferno.data2.WingedEdge;

import java.io.Serializable;

import melvotra.util.theUtil;

/*
 * This class represents a change along a path.  PathChange implements Serializable so we can store these in the sim data structure
 */
public class PathChange implements Serializable
{
   private static final long serialVersionUID = 1L;
   
   // the triangle which we have just entered (or which we span)
   public Tri tri;
   // the edge which we have just entered
   public WingedEdge edge;
   
   /**
    * Left null by the two-argument constructor and set overloads.
    */
   public PathGen.MTSearchNode node;
   
   public static enum Type
   {
      PATH_BEGIN,
      EDGE_ENTER,
      TRI_ENTER
   }

   public PathChange () {
	   
   }
   
   public PathChange (Tri tri, WingedEdge edge) {
	   this(tri, edge, null);
   }
   
   public PathChange (Tri tri, WingedEdge edge, PathGen.MTSearchNode node) {
	   this.tri = tri;
	   this.edge = edge;
	   this.node = node;
   }
	   
   // Use to create pooled instance
   public PathChange set (Tri tri, WingedEdge edge) {
	   return set(tri, edge, null);
   }
   
   // Use to create pooled instance
   public PathChange set (Tri tri, WingedEdge edge, PathGen.MTSearchNode node) {
	this.tri = tri;
	this.edge = edge;
	this.node = node;
	return this;
   }
   
   /**
    * Tri and edge together mean entering a tri across the edge; edge alone means on an edge;
    * neither means path start.
    */
   public Type getType() {
      if (edge != null && tri != null)
         return Type.TRI_ENTER;
      if (edge != null)
         return Type.EDGE_ENTER;
      return Type.PATH_BEGIN;
   }
   
   @Override
   public boolean equals(Object obj) {
	   // Identity comparison of tri and edge; node is ignored, matching hashCode.
	   return obj == this || obj instanceof PathChange && ((PathChange)obj).tri == tri && ((PathChange)obj).edge == edge;
   }
   
   @Override
   public int hashCode() {
	   // A null tri contributes zero, so every change type can be hashed.
	   return 0xfe342a ^ (tri == null ? 0 : tri.hashCode())+theUtil.hashCode(edge);
   }
}

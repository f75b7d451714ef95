/*
 * Stores a triangle mesh with vertex, edge and triangle adjacency, plus an R-tree of triangle
 * bounding boxes used for point location. getCrossedEdges walks a ray in XY from triangle to
 * triangle and records each edge it crosses as a chain of EdgeCrossing objects linked back to the
 * start. Adjacency links are transient, and the mesh writes them itself after the default fields.
 * The search tree and model bounds are rebuilt both in the constructor and after deserialization.
 */
package inferno.geom;

import inferno.data2.TriPoint;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.BoundingSphere;
import melvotra.geometry.Inter3D;
import melvotra.geometry.RTree;
import melvotra.geometry.Util2D;
import melvotra.geometry.Util3D;
import melvotra.util.IdentityHashSet;
import melvotra.util.theUtil;

public class ConnectedMesh implements Serializable {

	static final long serialVersionUID = 1L;
	
	public final Vertex[] verts;
	public final Tri[] tris;
	public final Edge[] edges;
	/**
	 * Derived from triSearch and never serialized, so every path that sets triSearch must also
	 * reset this field.
	 */
	private transient AABox modelBounds;
	private transient RTree<Tri> triSearch;
	
	public ConnectedMesh(Vertex[] verts, Edge[] edges, Tri[] tris) {
		this.verts = verts;
		this.edges = edges;
		this.tris = tris;
		triSearch = calcTriSearch(tris);
		modelBounds = triSearch.getBoundingBox();
	}

	/**
	 * Writes all vertex adjacency first, then all edge adjacency. readObject reads in exactly this
	 * order, so the two methods must change together.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		for (Vertex vert : verts)
			vert.writeAdjacency(out);
		
		for (Edge edge : edges)
			edge.writeAdjacency(out);
		
	}

	private void readObject(ObjectInputStream ois) throws IOException,ClassNotFoundException {
		ois.defaultReadObject();
		for (Vertex vert : verts)
			vert.readAdjacency(ois);
		
		for (Edge edge : edges)
			edge.readAdjacency(ois);
		
		triSearch = calcTriSearch(tris);
		modelBounds = triSearch.getBoundingBox();
	}
	
	private RTree<Tri> calcTriSearch(Tri[] tris) {
		RTree<Tri> result = new RTree<>();
		for (int m = 0; m < tris.length; m++) {
			Tri ctri = tris[m];
			AABox bounds = new AABox(new Point3d[] {
				ctri.verts[0].p, ctri.verts[1].p, ctri.verts[2].p
			});
			result.insert(bounds, ctri);
		}
		return result;
	}

	/**
	 * Looks at triangles whose boxes meet a sphere of radius 1e-6 around p. It keeps the last one
	 * with plane distance no greater than the best so far (starting at 1e-6) that also contains p
	 * within 1e-6. It returns null if none qualifies. The one-element arrays let the lambda update
	 * the result.
	 */
	public Tri find(Point3d p) {
		double nearestDist[] = new double[] {1e-6};
		Tri nearestTri[] = new Tri[] {null};
		triSearch.find(new BoundingSphere(p, 1e-6), (candidate, containment) -> {
			Tri tri = (Tri)candidate;
			double dist = tri.plane.distance(p);
			if (dist <= nearestDist[0] && Inter3D.classifyConvexPolyPoint(1e-6, p, new Point3d[] {
				tri.verts[0].p, tri.verts[1].p, tri.verts[2].p
			}).positive) {
				nearestTri[0] = tri;
				nearestDist[0] = dist;
			}
		});
		return nearestTri[0];
	}
	
	/**
	 * A pending walk step: the triangle to expand and the crossing that led into it, which is null
	 * for the starting triangle.
	 */
	private static class EdgeCrossNode {
		public final Tri tri;
		public final EdgeCrossing crossing;
		public EdgeCrossNode(Tri tri, EdgeCrossing crossing) {
			this.tri = tri;
			this.crossing = crossing;
		}
	}

	/**
	 * Searches depth-first with push/pop, and visits each triangle at most once. It returns the
	 * last crossing of a chain that ends either at a boundary hit or in a triangle containing
	 * dest. It returns null when dest already lies in the start triangle, and throws when the
	 * queue empties first.
	 */
	public EdgeCrossing getCrossedEdges(Tri tri, Point3d source, Vector3d dir, double maxT) throws CrossedEdgesException {
		if (maxT == Double.MAX_VALUE) {
			// A maximum of MAX_VALUE becomes 1.5 times the model diagonal divided by the speed.
			// Example: bounds (0,0,0) to (3,4,0) give a diagonal of 5 and an extent of 7.5, so
			// with |dir|=2, maxT is 3.75.
			double extent = modelBounds.getMin().distance(modelBounds.getMax()) * 1.5; 
			maxT = extent / dir.length();
		}
		Point3d dest = Util3D.linePoint(source, dir, maxT);
		if (tri.containsExact(dest))
			return null;

		double st[] = new double[2];
		Set<Tri> traversedTris = new IdentityHashSet<>();
		Deque<EdgeCrossNode> open = new ArrayDeque<>();
		open.add(new EdgeCrossNode(tri, null));
		while (!open.isEmpty()) {
			EdgeCrossNode node = open.pop();
			tri = node.tri;
			if (!traversedTris.add(tri))
				continue;
			
			for (int m = 0; m < 3; m++) {
				Tri adjTri = tri.adj(m);
				// A neighbour already in the set has been expanded, so its shared edge is not
				// tested again.
				if (adjTri != null && traversedTris.contains(adjTri))
					continue;
					
				Edge eu = tri.edges[m];
				Util.CopLineLine isectTest;
				if (node.crossing == null)
					// Use the 'seg' variant for the first intersection test
					isectTest = Util.copLineSegLineSegExact(source, dest, eu.n1.p, eu.n2.p, st);
				else
					isectTest = Util.copLineLineSegExact(source, dest, eu.n1.p, eu.n2.p, st);
				if (isectTest == Util.CopLineLine.INTERSECT) {
					// st[0] is the fraction along source→dest, so multiplying by maxT gives the
					// parameter along dir. For example, 0.4 × 3.75 = 1.5. Negative values from the
					// line test are clamped to the source.
					double dirCrossT = st[0] * maxT;
					if (dirCrossT < 0) {
						dirCrossT = 0;
					}
					double edgeCrossT = st[1];
					
					Point3d crossLoc = Util3D.linesegPoint(eu.n1.p, eu.n2.p, edgeCrossT);
					
					boolean boundary = isBoundaryHit(eu, adjTri, source, dir, dirCrossT);

					// Make a crossing giving the edge etc if it is either a boundary
					// or if it's an interior edge and we have a valid dest tri
					if (boundary || adjTri != null) {
						EdgeCrossing.Type ctype;
						if (boundary)
							ctype = EdgeCrossing.Type.BOUNDARY;
						else
							ctype = EdgeCrossing.Type.CROSS;
						
						// Fall back to the current triangle as the continuing triangle for boundary hits
						Tri crossedTri = adjTri == null ? tri : adjTri;
						EdgeCrossing crossing = new EdgeCrossing(node.crossing, eu, crossLoc, crossedTri, dest, new Vector3d(dir), dirCrossT, ctype);
						// BOUNDARY is checked first, so containsExact runs only for CROSS, where
						// adjTri is known to be non-null.
						if (ctype.terminal || adjTri.containsExact(dest)) {
							// Reached a terminal condition
							crossing.finalizeCrossings();
							return crossing;
						} else {
							// Not a terminal condition, queue the crossing with the adjacent triangle;
							// when starting exactly on the edge, skip it if the destination lies on this triangle's side
							if (node.crossing == null && st[0] == 0) {
								Point3d l1 = eu.n1.p;
								Point3d l2 = eu.n2.p;
								// The sign says which side of the edge dest lies on. It is
								// compared with whether this triangle uses the edge as stored or
								// reversed.
								double orient = PreciseGeom.orient2d(l1.x, l1.y, l2.x, l2.y, dest.x, dest.y);
								boolean eorient = tri.getEdgeOrient(m);
								if (eorient && orient > 0 || !eorient && orient < 0)
									continue;
							}
							EdgeCrossNode newNode = new EdgeCrossNode(adjTri, crossing);
							open.push(newNode);
						}
					}
				} else if (isectTest == Util.CopLineLine.COLINEAR) {
					// When the path runs along an edge, the triangle across that edge is marked
					// visited so the walk does not enter it.
					traversedTris.add(adjTri);
				}
			}
		}
		throw new CrossedEdgesException();
	}
	
	private static boolean isBoundaryHit(Edge edge, Tri enterTri, Point3d p, Vector3d dir, double edgeEnterT) {
		// Crossings behind the source are never boundary hits
		if (theUtil.lt0(edgeEnterT, 1e-6))
			return false;
		
		// When crossing a boundary edge right at the start, use the direction to pick the side;
		// it is only a boundary hit if there is no triangle on that side
		boolean boundary = edge.isBoundary();
		// At the very start of a boundary edge, the sign of the 2D cross product chooses t1 or t2
		// through getTri.
		if (boundary && theUtil.eq0(edgeEnterT, 1e-6)) {
			double side = edge.whichSide(dir, 1e-9); 
			if (side != 0) {
				enterTri = edge.getTri(side);
				return enterTri == null;
			}
		}
		return boundary;
	}
	
	public static class CrossedEdgesException extends Exception {
		@Override
		public String getLocalizedMessage() {
			return "Could not finish edge crossing";
		}
	}
	
	/**
	 * One edge crossing in a walk, linked to the previous crossing through parent. t is the
	 * parameter along the ray where the crossing occurs, and instances are ordered by it.
	 */
	public static class EdgeCrossing implements Comparable<EdgeCrossing>{
		public EdgeCrossing parent;
		public final Edge edge;
		public final Tri enterTri;
		public final Point3d enterLoc;
		public final Vector3d tangentVel;
		public final Point3d destPt;
		public final double t;
		public final Type type;

		public static enum Type {
			BOUNDARY(true),
			CROSS(false);
			
			public final boolean terminal;
			private Type(boolean terminal) {
				this.terminal = terminal;
			}
		}

		public EdgeCrossing(EdgeCrossing parent, Edge edge, Point3d loc, Tri dstTri, Point3d dstPt, 
			Vector3d tangentVel, double t, Type type) 
		{
			this.parent = parent;
			this.enterTri = dstTri;
			this.enterLoc = loc;
			this.destPt = dstPt;
			this.edge = edge;
			this.t = t;
			this.tangentVel = tangentVel;
			this.type = type;
		}
		
		@Override
		public int compareTo(EdgeCrossing o) {
			return Double.compare(this.t, o.t);
		}
		
		/**
		 * Assumes motion starts at enterLoc at time this.t and moves at tangentVel inside
		 * enterTri.
		 */
		public Point3d traverseInTriangle(double t) {
			return Util3D.linePoint(enterLoc, tangentVel, t - this.t);
		}
		
		/**
		 * Steps back from lastCrossing to the latest crossing whose t is no greater than the given
		 * t. It returns null when t comes before the first crossing. The result depends only on
		 * lastCrossing and t.
		 */
		public static EdgeCrossing find(TriPoint start, Vector3d startDir, EdgeCrossing lastCrossing, double t) {
			EdgeCrossing crossing = lastCrossing;
			while (crossing != null && t < crossing.t)
				crossing = crossing.parent;
			return crossing;
		}
		
		public List<EdgeCrossing> flatten() {
			Deque<EdgeCrossing> queue = new ArrayDeque<>();
			for (EdgeCrossing currcross = this; currcross != null; currcross = currcross.parent) {
				queue.addFirst(currcross);
			}
			return new ArrayList<>(queue);
		}
		
		/**
		 * Projects the endpoint and the final velocity onto the last triangle's plane along Z.
		 * Each earlier crossing's velocity becomes (next.enterLoc − enterLoc)/(next.t − t), or
		 * zero when the gap is at most 1e-6. Example: locations (0,0,0) and (2,0,0) at t=1 and t=3
		 * give (1,0,0). This overwrites each crossing's own vector in place.
		 */
		public void finalizeCrossings() {
			// Calculate the tangent velocity for the hit
			EdgeCrossing crossing = this;
			
			Util.projectAlongZ(crossing.destPt, crossing.destPt, crossing.enterTri.plane);
			Util.projectAlongZEq(crossing.enterTri.plane, crossing.tangentVel);

			EdgeCrossing nextCrossing = crossing;
			crossing = crossing.parent;
			while (crossing != null) {
				double tdiff = nextCrossing.t - crossing.t;
				if (theUtil.gt0(tdiff, 1e-6)) {
					crossing.tangentVel.sub(nextCrossing.enterLoc, crossing.enterLoc);
					crossing.tangentVel.scale(1/tdiff);
				} else {
					crossing.tangentVel.set(0,0,0);
				}
				
				nextCrossing = crossing;
				crossing = crossing.parent;
			}
		}
	}

	public static class Vertex implements Serializable {
		static final long serialVersionUID = 1L;
		public final int id;
		public final Point3d p;
		/**
		 * Transient: ConnectedMesh serializes this through writeAdjacency.
		 */
		public transient Tri[] tris;
		
		public Vertex(int id, Point3d p) {
			this.id = id;
			this.p = p;
		}

		@Override
		public String toString() {
			return p.toString();
		}
		
		public void writeAdjacency(ObjectOutputStream out) throws IOException {
			out.writeObject(tris);
		}
		
		public void readAdjacency(ObjectInputStream ois) throws IOException, ClassNotFoundException {
			tris = (Tri[])ois.readObject();
		}
	}
	
	public static class Edge implements Serializable {
		static final long serialVersionUID = 1L;
		public final int id;
		public Vertex n1;
		public Vertex n2;
		public transient Tri t1;
		public transient Tri t2;
		
		public Edge(int id, Vertex v1, Vertex v2) {
			this.id = id;
			this.n1 = v1;
			this.n2 = v2;
		}
		
		public void writeAdjacency(ObjectOutputStream out) throws IOException {
			out.writeObject(t1);
			out.writeObject(t2);
		}
		
		public void readAdjacency(ObjectInputStream ois) throws IOException, ClassNotFoundException {
			t1 = (Tri)ois.readObject();
			t2 = (Tri)ois.readObject();
		}
		
		/**
		 * Any triangle other than t1 gets t1 back, including one not on this edge.
		 */
		public Tri getAdjTri(Tri tri) {
			return tri == t1 ? t2 : t1;
		}
		
		/**
		 * 2D cross product of the edge vector n1→n2 with dir. Magnitudes within tol count as 0,
		 * meaning parallel.
		 */
		public double whichSide(Vector3d dir, double tol) {
			double cross = Util2D.cross(n2.p.x-n1.p.x, n2.p.y-n1.p.y, dir.x, dir.y);
			return theUtil.eq0(cross, tol) ? 0 : cross;
		}
		
		/**
		 * Side 0 maps to t1.
		 */
		public Tri getTri(double side) {
			return side >= 0 ? t1 : t2;
		}
		
		public boolean isBoundary() {
			return t1 == null || t2 == null;
		}
	}
	
	public static class Tri implements Serializable {
		static final long serialVersionUID = 1L;
		public final int id;
		public final Vertex[] verts;
		public final Plane3d plane;
		public final Edge[] edges;
		
		public Tri(int id, Vertex[] verts, Edge[] edges) {
			this.id = id;
			this.verts = verts;
			this.edges = edges;
			this.plane = new Plane3d(verts[0].p, verts[1].p, verts[2].p);
		}
		
		/**
		 * Inclusive of edges and vertices, and correct only for counterclockwise vertex order in
		 * XY. With clockwise order, no point satisfies all three tests.
		 */
		public boolean containsExact(Point3d p) {
			Point3d t1 = verts[0].p;
			Point3d t2 = verts[1].p;
			Point3d t3 = verts[2].p;
			return 
				PreciseGeom.orient2d(t1.x, t1.y, t2.x, t2.y, p.x, p.y) >= 0 &&
				PreciseGeom.orient2d(t2.x, t2.y, t3.x, t3.y, p.x, p.y) >= 0 &&
				PreciseGeom.orient2d(t3.x, t3.y, t1.x, t1.y, p.x, p.y) >= 0;
			
		}
		
		public Tri adj(int ix) {
			return edges[ix].getAdjTri(this);
		}
		
		/**
		 * True when edges[ix] starts at verts[ix].
		 */
		public boolean getEdgeOrient(int ix) {
			Edge e = edges[ix];
			return e.n1 == verts[ix];
		}
	}

}

package inferno.data2;

import inferno.geom.Util;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.geometry.GeomConstants;
import melvotra.geometry.Util3D;
import melvotra.units.IUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.Global;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.theUtil;

/**
 * This class knows how to turn a collection of tris and other stuff into a {@link Mesh}.
 */
public class MeshBuilder {
	private final List<Vertex> 			d_verts;
	private final Map<MEdge, EdgeData>	d_edgeData = new LinkedHashMap<MEdge, EdgeData>();

	// built by buildEdges. Used when building WingedEdges.
	private final Map<MEdge, Edge> d_edges = new HashMap<MEdge, Edge>();

	private final SortedMap<MTri, TriInfo> d_triInfo = new TreeMap<MTri, TriInfo>();

	private List<Tri> d_tris; // built by buildTris(); order determines triangle's id

	// built progressively by setTriAdjacency
	private final Map<WEdgeKey, WingedEdge> d_wingedEdges = new LinkedHashMap<WEdgeKey, WingedEdge>();
	
	// built by buildAdjacencyMaps. Key is a vertex index.
	private final Map<Integer, List<Tri>> d_vertTriAdj = new LinkedHashMap<Integer, List<Tri>>();

	// built by buildAdjacencyMaps. Key is an edge
	private final Map<MEdge, List<Tri>> d_edgeTriAdj = new LinkedHashMap<MEdge, List<Tri>>();

	private final EdgeData d_internalED = new EdgeData(null, 0);
	private final EdgeData d_boundaryED = new EdgeData(null, 4);

	// compares two points, first by x, then y, then z.
	private static int compare(Point3d p1, Point3d p2) {
		int comp = Double.compare(p1.x, p2.x);
		if (comp != 0)
			return comp;
		comp = Double.compare(p1.y, p2.y);
		if (comp != 0)
			return comp;
		return Double.compare(p1.z, p2.z);
	}

	private static int compare(int i1, int i2, List<Vertex> verts) {
		return compare(verts.get(i1).p, verts.get(i2).p);
	}

	private static class TriInfo {
		public final ANode node;
		public final Tri.Terrain terrain;

		public TriInfo(ANode node, Tri.Terrain terrain) {
			this.node = node;
			this.terrain = terrain;
		}
	}

	/*
	 * At any time during the mesh building process, that edge is referenced by
	 * keeping track of the vertex indexes. The point of <code>i1</code> compares
	 * lower than the point of <code>i2</code>.
	 * 
	 * This is not an actual part of the mesh. It's just a convenient edge that
	 * can be anybody's hashkey.
	 */
	public static class MEdge implements MObj {
		public final int i1;
		public final int i2;

		public MEdge(List<Vertex> verts, int i1, int i2) {
			// Orders the two indexes by their points, so (a,b) and (b,a) give the same key. If
			// both points are equal, the second index passed becomes i1.
			int comp = compare(i1, i2, verts);
			if (comp < 0) {
				this.i1 = i1;
				this.i2 = i2;
			}
			else {
				this.i1 = i2;
				this.i2 = i1;
			}
		}

		@Override
		@SuppressWarnings("all")
		public boolean equals(Object obj) {
			if (obj == this)
				return true;
			if (obj == null)
				return false;
			if (obj.getClass() != this.getClass())
				return false;
			MEdge edge = (MEdge)obj;

			return i1 == edge.i1 && i2 == edge.i2;
		}

		@Override
		public int hashCode() {
			// Symmetric in i1 and i2. This agrees with equals because the indexes are already
			// ordered in the constructor.
			return i1 + i2;
		}

	}

	/*
	 * At any time during the mesh building process, that tri is referenced by
	 * keeping track of vertex indexes. v[0] will be the vertex with the lowest
	 * point, and the vertex ordering is preserved.
	 * 
	 * This is not an actual part of the mesh. It's just a convenient tri that
	 * can be anybody's hashkey.
	 * 
	 * These are created using a vertex list. The vertex list is initially used
	 * to find the point with the lowest (x,y,z) value. It's used again to compare
	 * two MTris in lexicographical order.
	 */
	public static class MTri implements Comparable<MTri>, MObj {
		private final List<Vertex> d_verts; // needed for compareTo
		public final int[] v;

		public MTri(List<Vertex> verts, int i1, int i2, int i3) {
			d_verts = verts;
			// Rotates the vertex order so the lowest point comes first, keeping the winding. For
			// example, (5,2,7) with 2 lowest becomes {2,7,5}. On equal points the earlier index
			// wins.
			int min = (compare(i1, i2, verts) <= 0) ? i1 : i2;
			if (compare(i3, min, verts) < 0)
				min = i3;

			if (min == i1) {
				v = new int[] { i1, i2, i3 };
			}
			else if (min == i2) {
				v = new int[] { i2, i3, i1 };
			}
			else {
				v = new int[] { i3, i1, i2 };
			}
		}

		@Override
		@SuppressWarnings("all")
		public boolean equals(Object obj) {
			if (obj == this)
				return true;
			if (obj == null)
				return false;
			if (obj.getClass() != this.getClass())
				return false;
			MTri tri = (MTri)obj;

			return v[0] == tri.v[0] && v[1] == tri.v[1] && v[2] == tri.v[2];
		}

		@Override
		public int hashCode() {
			return Arrays.hashCode(v);
		}

		/**
		 * Compares tris lexicographically by their vertex points.
		 */
		@Override
		public int compareTo(MTri o) {
			// Equal tris return 0 here. Tris with different indexes but identical points also
			// compare as 0, so the TreeMap treats them as duplicates.
			if (equals(o)) {
				return 0;
			}
			// Compares points through this tri's vertex list. Both tris must come from the same
			// list.
			int comp = compare(v[0], o.v[0], d_verts);
			if (comp != 0)
				return comp;
			comp = compare(v[1], o.v[1], d_verts);
			if (comp != 0)
				return comp;
			return compare(v[2], o.v[2], d_verts);
		}

	}

	
	/**
	 * Map key that identifies a winged edge by its base edge, its data and its unordered pair of
	 * tris. A second request for the same edge from the other side then finds the first one.
	 */
	private static class WEdgeKey {
		public final WingedEdge wedge;
		
		public WEdgeKey(WingedEdge wedge) {
			this.wedge = wedge;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			}
			if (!(obj instanceof WEdgeKey))
				return false;
			WEdgeKey edge = (WEdgeKey)obj;
			// Tris are matched by identity and in either order, because the two sides of one edge
			// see tri and adjTri swapped.
			return wedge.base == edge.wedge.base 
					&& wedge.data.equals(edge.wedge.data)
					&& (wedge.t1 == edge.wedge.t1 && wedge.t2 == edge.wedge.t2
						|| wedge.t1 == edge.wedge.t2 && wedge.t2 == edge.wedge.t1);
		}

		@Override
		public int hashCode() {
			return wedge.base.hashCode() + wedge.data.hashCode() +
					theUtil.hashCode(wedge.t1) + theUtil.hashCode(wedge.t2);
		}
	}
	
	
	public MeshBuilder(List<Point3d> points) {
		d_verts = new ArrayList<Vertex>(points.size());
		for (Point3d p : points) {
			// A vertex's id equals its index in d_verts. The MEdge and MTri indexes depend on
			// this.
			d_verts.add(new Vertex(d_verts.size(), p));
		}
	}

	/**
	 * Adds a special boundary edge to the mesh.
	 * <p>
	 * WARNING: Don't use boundary edges to border two rooms. Otherwise you'll
	 * never know how which side of the boundary you're on, as you're navigating.
	 * Use a {@link #addDoorEdge} instead.
	 * 
	 * @param i1 Vertex index 1.
	 * @param i2 Vertex index 2.
	 * 
	 * @see #getEdgeData(MEdge)
	 */
	public MEdge addBoundaryEdge(int i1, int i2) {
		return addSpecialEdge(d_boundaryED, i1, i2);
	}

	/**
	 * Adds a special door edge to the mesh.
	 * 
	 * @param doorNode the door node to attach to this door edge.
	 * @param i1 Vertex index 1.
	 * @param i2 Vertex index 2.
	 * 
	 * @see #getEdgeData(MEdge)
	 */
	public MEdge addDoorEdge(ANode doorNode, int i1, int i2) {
		EdgeData data = new EdgeData(doorNode, 1);
		return addSpecialEdge(data, i1, i2);
	}

	/**
	 * Same as {@link #addDoorEdge}, except it's used for an exit door.
	 * 
	 * @param doorNode the door node to attach to this door edge.
	 */
	public MEdge addExitDoorEdge(ANode doorNode, int i1, int i2) {
		EdgeData data = new EdgeData(doorNode, 3);
		return addSpecialEdge(data, i1, i2);
	}

	/**
	 * Use {@link #addBoundaryEdge} or {@link #addDoorEdge}.
	 */
	private MEdge addSpecialEdge(EdgeData data, int i1, int i2) {
		// Out-of-range or degenerate edges are dropped silently with a null return. A second call
		// for the same edge replaces the earlier data.
		if (i1 < 0 || i1 >= d_verts.size() || i2 < 0 || i2 >= d_verts.size() || i1 == i2)
			return null;

		MEdge me = new MEdge(d_verts, i1, i2);
		d_edgeData.put(me, data);
		return me;
	}

	/**
	 * Returns the edge data previously set by {@link #addBoundaryEdge}
	 * or {@link #addDoorEdge}.
	 * 
	 * @return <code>null</code> if not found.
	 */
	public EdgeData getEdgeData(MEdge medge) {
		return d_edgeData.get(medge);
	}
	
	/**
	 * Adds a new MTri.
	 * 
	 * @param node the node to which the tri belongs (so we can set adjacent nodes).
	 * @param terrain the terrain type for this tri.
	 * @param i1 Vertex index 1.
	 * @param i2 Vertex index 2.
	 * @param i3 Vertex index 3.
	 * 
	 * @return <code>null</code> if any vertex indexes are out of range, if any
	 *         vertexes are the same, if <code>node</code> is <code>null</code>,
	 *         or if a tri with the same vertexes was already added.
	 */
	public MTri addTri(ANode node, Tri.Terrain terrain, int i1, int i2, int i3) {
		if (node == null || !checkRange(i1, i2, i3) || i1 == i2 || i1 == i3 || i2 == i3) {
			return null;
		}

		MTri t = new MTri(d_verts, i1, i2, i3);
		// Uses the TreeMap's compareTo, so a rotation of an existing tri (same winding) counts as
		// a duplicate. A tri with reversed winding is kept as a separate tri.
		if (d_triInfo.containsKey(t))
			return null; // the tri already exists

		TriInfo ti = new TriInfo(node, terrain);
		d_triInfo.put(t, ti);
		return t;
	}
	
	public int indexOf(MTri mt) {
		// The count of tris sorting before mt. This matches the Tri id assigned in buildTris
		// because both follow the TreeMap order.
		SortedMap<MTri, TriInfo> trisBefore = d_triInfo.headMap(mt);
		return trisBefore.size();
	}

	private boolean checkRange(int... ixes) {
		for (int ix : ixes) {
			if (ix < 0 || ix >= d_verts.size())
				return false;
		}
		return true;
	}

	public List<Vertex> getVerts() {
		return d_verts;
	}

	/**
	 * Completes the {@link Tri}s and their associated vertexes and edges.
	 * 
	 * @param lenUnit when formatting a problematic point, use this length unit. 
	 */
	public Mesh finish(List<Error> errors, IUnitSrc lenUnit) {
		// Must run before the tris are built, because it rewrites d_edgeData, and getWingedEdge
		// reads that data later.
		validateEdgeData(errors, lenUnit);
		buildTris();
		buildEdges();
		buildAdjacencyMaps();
		setAdjacency();
		validateEdgeAdjacency(errors, lenUnit);
		
		// Each later step uses the maps built by the earlier ones, so the order of these calls
		// must stay as it is.
		return new Mesh(d_wingedEdges.values(), d_tris);
	}

	private void validateEdgeAdjacency(List<Error> errors, IUnitSrc lenUnit) {
		for (MEdge me : d_edgeTriAdj.keySet()) {
			List<Tri> adjTris = d_edgeTriAdj.get(me);
			if (adjTris.size() > 2) {
				String msg = String.format(Intl.intl("Edge is adjacent to more than 2 triangles.\nLocation: %s - %s"),
	           			formatPoint3d(d_verts.get(me.i1).p, "0.0#", lenUnit),
						formatPoint3d(d_verts.get(me.i2).p, "0.0#", lenUnit));
				String fix = Intl.intl("Check for overlapping doors/stairways and stairway clearance.");
				errors.add(new Error(ErrorLevel.MODERATE, msg, fix, me));
			}
		}
	}
		
	private transient MTri[] t_orderedMTris = null;

	/**
	 * Gets the MTris that share the specified edge. Only valid after {@link #finish}.
	 */
	public List<MTri> getAdjTris(MEdge edge) {
		if (t_orderedMTris == null) {
			// Cached once. Array position matches Tri.id because both come from the same sorted
			// key order. Tris added after this call are not reflected.
			t_orderedMTris = d_triInfo.keySet().toArray(new MTri[d_triInfo.size()]);
		}
		// Returns null for an edge not used by any tri, which makes the next line throw.
		List<Tri> tris = d_edgeTriAdj.get(edge);
		List<MTri> adjTris = new ArrayList<MTri>(tris.size());
		for (Tri tri : tris) {
			adjTris.add(t_orderedMTris[tri.id]);
		}
		return adjTris;
	}

	/*
	 * Requires verts and tris. Builds d_tris.
	 */
	private void buildTris() {
		d_tris = new ArrayList<Tri>(d_triInfo.size());
		for (Map.Entry<MTri, TriInfo> entry : d_triInfo.entrySet()) {
			MTri mtri = entry.getKey();
			TriInfo ti = entry.getValue();

			Vertex v1 = d_verts.get(mtri.v[0]);
			Vertex v2 = d_verts.get(mtri.v[1]);
			Vertex v3 = d_verts.get(mtri.v[2]);

			// The id is the position in sorted MTri order. indexOf, getAdjTris and the triix
			// counters all rely on this.
			Tri tri = new Tri(d_tris.size(), ti.node, ti.terrain, v1, v2, v3);
			d_tris.add(tri);
		}
	}

	/*
	 * Requires d_triInfo. Builds d_edges.
	 */
	private void buildEdges() {
		for (MTri t : d_triInfo.keySet()) {
			for (int m = 0; m < 3; m++) {
				int ia = t.v[m];
				int ib = t.v[(m + 1) % 3];

				MEdge edge = new MEdge(d_verts, ia, ib);
				// Edges are shared by all tris using them. n1 is always the lower point of the
				// two.
				d_edges.put(edge, new Edge(d_verts.get(edge.i1), d_verts.get(edge.i2)));
			}
		}
	}
	
	private void buildAdjacencyMaps() {
		buildVertTriAdjMap();
		buildEdgeTriAdjMap();
	}

	/*
	 * Requires tri and verts
	 */
	private void buildVertTriAdjMap() {
		for (int m = 0; m < d_verts.size(); m++) {
			d_vertTriAdj.put(m, new ArrayList<Tri>());
		}
		
		//
		// set vert-tri adjacency
		int triix = 0; // need triix because there's no better simple way to match up mtri to tri
		// Iterates in the same sorted order used by buildTris, so triix indexes the matching Tri.
		for (MTri tri : d_triInfo.keySet()) {
			//
			// vert to tri adjacency
			for (int m = 0; m < 3; m++) {
				int ix = tri.v[m];
				List<Tri> adjTris = d_vertTriAdj.get(ix);
				adjTris.add(d_tris.get(triix));
			}
			triix++;
		}
	}

	/*
	 * Requires d_verts, d_triInfo and d_tris.
	 */
	private void buildEdgeTriAdjMap() {
		int triix = 0;
		for (MTri mtri : d_triInfo.keySet()) {
			Tri tri = d_tris.get(triix);

			for (int m = 0; m < 3; m++) {
				MEdge me = new MEdge(d_verts, mtri.v[m], mtri.v[(m + 1) % 3]);
				List<Tri> adjTris = d_edgeTriAdj.get(me);
				if (adjTris == null) { // first tri for this edge
					adjTris = new ArrayList<Tri>(2); // usually at most 2
					d_edgeTriAdj.put(me, adjTris);
				}
				adjTris.add(tri);
			}
			triix++;
		}
	}

	/*
	 * Finds the winged edge of a tri between the two given vertexes.
	 * Those edges are retrieved from d_wingedEdges, or 
	 * created by this method and stored there.
	 */
	private WingedEdge getWingedEdge(Tri tri, int i1, int i2) {
		MEdge medge = new MEdge(d_verts, i1, i2);
		Edge edge = d_edges.get(medge);
		Vertex v1 = d_verts.get(i1);
		Vertex v2 = d_verts.get(i2);
		EdgeData data = d_edgeData.get(medge);
		Tri adjTri = findAdjacentTri(tri, medge, v1, v2);

		// edges without an adjacent tri become boundaries, unless they're exit doors or boundaries already
		if (adjTri == null) {
			// A missing neighbour turns a plain or door edge (types 0 and 1) into a boundary. Exit
			// doors (type 3) and boundaries keep their data.
			if (data == null || data.type == 1 || data.type == 0) {
				data = d_boundaryED;
			}
		}
		else {
			if (data == null) {
				data = d_internalED;
			}
		}

		// Orients the flap so that tri lies on the side where the edge runs from n1 to n2. For
		// example, if i1 is the higher point, the two tris swap.
		if (v1 != edge.n1) {
			Tri temp = tri;
			tri = adjTri;
			adjTri = temp;
		}
		
		WingedEdge flap = new WingedEdge(d_wingedEdges.size(), data, edge, tri, adjTri);
		WEdgeKey key = new WEdgeKey(flap);
		// The neighbour builds an equal key with its tris swapped, so both sides get the same
		// WingedEdge. The id is the map size at the time the flap was created, so an id is used
		// only when the flap is stored.
		WingedEdge existing = d_wingedEdges.get(key);
		if (existing == null) {
			d_wingedEdges.put(key, flap);
			existing = flap;
		}
		
		return existing;
	}

	/**
	 * If there are multiple adjacent triangles, then find the adjacent triangle based on
	 * angle criteria.
	 * <p>
	 * Requires d_edgeTriAdj.
	 * 
	 * @see #findAdjEdge(Vertex, Vertex, Tri)
	 */
	private Tri findAdjacentTri(Tri tri, MEdge medge, Vertex v1, Vertex v2) {
		Vector3d edir = Util3D.vectorN(v1.p, v2.p); // edge vector

		Vector3d tangent = getTangent(tri, edir);
		double zAngle = getZAngle(tri, edir, edir);
		
		Tri closestTri = null;
		double closestAngle = Double.MAX_VALUE;
		Vector3d closestEdgeDir = null;
		
		List<Tri> adjTris = d_edgeTriAdj.get(medge);
		// Picks the neighbour with the smallest rotation about the edge from this tri's tangent.
		// This decides between more than two tris sharing the edge, such as stair and floor tris.
		for (Tri adjTri : adjTris) {
			if (adjTri == tri)
				continue;
			
			Vertex[] adjEdge = findAdjEdge(v1, v2, adjTri);
			assert adjEdge != null;
			
			Vector3d edir2 = Util3D.vectorN(adjEdge[0].p, adjEdge[1].p);

			Vector3d tan2 = getTangent(adjTri, edir2);
			double angle = Util3D.angle0To2PI(tangent, tan2, edir);
		
			if (angle < closestAngle) {
				closestAngle = angle;
				closestTri = adjTri;
				closestEdgeDir = edir2;
			}
		}

		if (closestTri == null)
			return null;

		double zAngle2 = getZAngle(closestTri, edir, closestEdgeDir);
		// Even the closest tri is rejected when both z-angles fall on the same side of PI, meaning
		// it folds back on the same side.
		if (!areAdjacentTris(zAngle, zAngle2))
			return null; // we found a tri but it's not adjacent

		return closestTri;
	}

	/**
	 * Takes the horizontal perpendicular of <code>edir</code>, projects it along the
	 * z-axis onto <code>tri</code>'s plane, and returns the angle (0 to 2PI) between
	 * the positive z-axis and that projection, measured around the horizontal part of
	 * <code>baseEDir</code>.
	 * <p>
	 * If <code>tri</code>'s normal has no z component, if <code>edir</code> has no x,y
	 * component, or if the projection is degenerate, then 0 is returned.
	 */
	private static double getZAngle(Tri tri, Vector3d baseEDir, Vector3d edir) {
		// Vertical tris and vertical edges give 0, and areAdjacentTris always accepts 0.
		if (theUtil.eq0(tri.normal.z, 1e-9) 
				|| theUtil.eq0(edir.x, 1e-9) && theUtil.eq0(edir.y, 1e-9)) {
			return 0;
		}

		Vector3d tangent = new Vector3d(-edir.y, edir.x, 0);
		Util.projectAlongZ(tangent, tri.plane, tangent, false);
		if (theUtil.eq0(tangent.dot(tangent), 1e-9))
			return 0;

		Vector3d axis = new Vector3d(baseEDir.x, baseEDir.y, 0);
		return Util3D.angle0To2PI(GeomConstants.VEC3D_ZPOS, tangent, axis);
	}

	/**
	 * The angles were measured along the edge that was first encountered. The triangles
	 * are considered adjacent if either angle is 0, PI or 2PI, or if the two angles are
	 * on opposite sides of PI.
	 */
	private static boolean areAdjacentTris(double zAngle1, double zAngle2) {
		// All comparisons use a tolerance of 1e-9 radians.
		return theUtil.eq0(zAngle1, 1e-9) || theUtil.eq0(zAngle2, 1e-9)
				|| theUtil.eq(zAngle1, PI2, 1e-9) || theUtil.eq(zAngle2, PI2, 1e-9)
				|| theUtil.eq(zAngle1, Math.PI, 1e-9) || theUtil.eq(zAngle2, Math.PI, 1e-9)
				|| zAngle1 < Math.PI && zAngle2 > Math.PI 
				|| zAngle1 > Math.PI && zAngle2 < Math.PI;
	}

	private static final double PI2 = 2 * Math.PI;

	/**
	 * Ensures that both vertexes exist in <code>tri</code>. The order of the vertexes returned
	 * will be defined by the vertex order of <code>tri</code>.
	 * 
	 * @return the edge found, or null if the edge could not be found.
	 */
	private Vertex[] findAdjEdge(Vertex v1, Vertex v2, Tri tri) {
		if ((tri.v[0] == v1 && tri.v[1] == v2) || (tri.v[0] == v2 && tri.v[1] == v1))
			return new Vertex[] { tri.v[0], tri.v[1] };

		if ((tri.v[1] == v1 && tri.v[2] == v2) || (tri.v[1] == v2 && tri.v[2] == v1))
			return new Vertex[] { tri.v[1], tri.v[2] };

		if ((tri.v[2] == v1 && tri.v[0] == v2) || (tri.v[2] == v2 && tri.v[0] == v1))
			return new Vertex[] { tri.v[2], tri.v[0] };

		return null;
	}

	private Vector3d getTangent(Tri tri, Vector3d edir) {
		return Util3D.cross(tri.normal, edir);
	}

	/*
	 * Requires tris, edges, vertTriAdjMap and edgeTriAdjMap.
	 */
	private void setAdjacency() {
		setVertAdjacency();
		setTriAdjacency();
		setNodeDoorAdj();
	}
	
	

	/*
	 * Requires tris, edges, vertTriAdjMap.
	 */
	private void setVertAdjacency() {
		for (Map.Entry<Integer, List<Tri>> entry : d_vertTriAdj.entrySet()) {
			List<Tri> adjTris = entry.getValue();
			Vertex v = d_verts.get(entry.getKey());
			v.setAdjacency(adjTris.toArray(new Tri[adjTris.size()]));
		}
	}

	/**
	 * Make sure there is at most one door edge for every door. If there are
	 * several edges for a single door then all but the longest one
	 * will be converted to boundary edges.
	 */
	private void validateEdgeData(List<Error> errors, IUnitSrc lenUnit) {
		// Keyed by node identity, so two distinct door nodes that are equal by equals still stay
		// separate.
		Map<ANode, List<MEdge>> doorEdges = new LinkedIdentityHashMap();
		for (Map.Entry<MEdge, EdgeData> entry : d_edgeData.entrySet()) {
			EdgeData ed = entry.getValue();
			MEdge edge = entry.getKey();
			
			// Only types 1 and 3 are grouped. Boundary edges are ignored.
			if (ed.type == 1 || ed.type == 3) { // door or exit door
				List<MEdge> edges = doorEdges.get(ed.node);
				if (edges == null) {
					edges = new ArrayList<MEdge>(1);
					doorEdges.put(ed.node, edges);
				}
				edges.add(edge);
			}
		}
		
		
		for (Map.Entry<ANode, List<MEdge>> entry : doorEdges.entrySet()) {
			List<MEdge> edges = entry.getValue();
			if (edges.size() <= 1)
				continue; // this is the normal case
			
			
			// validation problem!
			double totLen = 0;
			double longestLen = 0;
			MEdge longestEdge = null;
			for (MEdge edge : edges) {
				Vertex v1 = d_verts.get(edge.i1);
				Vertex v2 = d_verts.get(edge.i2);
				// Lengths are horizontal only, so the height difference between the ends is not
				// counted.
				double dist2d = Math.sqrt(dist2dSq(v1.p, v2.p));
				totLen += dist2d;
				
				// On a tie, the first edge in insertion order is kept.
				if (longestEdge == null || dist2d > longestLen) {
					longestEdge = edge;
					longestLen = dist2d;
				}
			}
			
			
			for (MEdge edge : edges) {
				if (edge != longestEdge) { // this loses the door but there will be an error
					// The extra edges are reported through lostLen. Only the longest edge still
					// attaches to the door node.
					d_edgeData.put(edge, d_boundaryED); // set to boundary edge
				}
			}
			
			// For example, edges of 2 and 0.5 give a lost length of 0.5, converted from meters to
			// lenUnit.
			double lostLen = totLen - longestLen;
			String msg = String.format(Intl.intl("Door, \"%s\", was split into multiple edges."), entry.getKey().name);
			String fix = String.format(Intl.intl("Only keeping longest edge for door. Lost length = %s."), 
					format(lostLen, SI.METER, lenUnit));
			errors.add(new Error(ErrorLevel.LIGHT, msg, fix, longestEdge));
		}
	}

	private static double dist2dSq(Point3d p1, Point3d p2) {
		double dx = p1.x - p2.x;
		double dy = p1.y - p2.y;
		return dx*dx + dy*dy;
	}
	
	/*
	 * Requires d_tris and d_edges. Builds d_wingedEdges and sets each tri's adjacency.
	 */
	private void setTriAdjacency() {
		int triix = 0;
		for (MTri mtri : d_triInfo.keySet()) {
			Tri tri = d_tris.get(triix);
			
			WingedEdge flap1 = getWingedEdge(tri, mtri.v[0], mtri.v[1]);
			WingedEdge flap2 = getWingedEdge(tri, mtri.v[1], mtri.v[2]);
			WingedEdge flap3 = getWingedEdge(tri, mtri.v[2], mtri.v[0]);
			tri.setAdjacency(flap1, flap2, flap3);
			triix++;
		}
	}
	

	/**
	 * Adds the door edges to the Nodes.
	 * <p>
	 * These are needed when path finding.
	 * We need to know when a neighboring room can be accessed from another.
	 * <p>
	 * Requires WingedEdge.adjTris.
	 */
	private void setNodeDoorAdj() {
		for (WingedEdge flap : d_wingedEdges.values()) {
			EdgeData ed = flap.data;
			
			// Bit 1 is set for types 1 and 3 (door, exit door). It is clear for 0 and 4.
			if ((ed.type & 1) > 0) { // it's a door!
				ed.node.addDoorEdge(flap); // add this door to the node
				// don't check is against all nodes. We don't need to match up A with C between A --(a)--> B --(b)--> C.
				// Instead we just need to see that b is associated with B.
				// We also don't want to match up A-C this way, because there may not be a passage in between.
				// But we don't need to know about A-C and we could even have a problem whereby 
				//   A near me won't match because it's far away.
				
				// need to add this wedge to all adjacent nodes
				// if both are in the null node, then that satisfies ==.
				for (Tri adjTri : flap.getAdjTris()) {
					// Only tris whose node is the door's node, or is adjacent to it, get the edge.
					// This keeps the door from linking unrelated rooms.
					if (ed.node == adjTri.node || ed.node.isAdjacent(adjTri.node)) {
						adjTri.node.addDoorEdge(flap);
					}
				}
			}
		}
	}
	
	public static class Error {
		public ErrorLevel level;
		public final String msg;
		public final String fix;
		public final Collection<? extends MObj> offendingObjs;
		
		
		public Error(ErrorLevel level, String msg, String fix, MObj... offendingObjs) {
			this(level, msg, fix, Arrays.asList(offendingObjs));
		}
		
		public Error(ErrorLevel level, String msg, String fix, Collection<? extends MObj> offendingObjs) {
			this.level = level;
			this.msg = msg;
			this.fix = fix;
			this.offendingObjs = offendingObjs;
		}
	}
	
	public static enum ErrorLevel {
		/**
		 * Not so big problem. Mesh is usable.
		 */
		LIGHT, 
		
		/**
		 * Moderate problem. Mesh is somewhat usable.
		 */
		MODERATE, 
		/**
		 * Big problem. Mesh is not fully usable.
		 */
		CRITICAL
	}
	
	public static interface MObj {
		
	}




	private static String formatPoint3d(Point3d pt, String pattern, IUnitSrc lenType) {
		UnitPoint3D cvtPt = getUPoint3D(pt, lenType);
		String uStr = cvtPt.getUnit().toString();
		DecimalFormat fmt = new DecimalFormat(pattern);
		return String.format("(%s %s, %s %s, %s %s)", fmt.format(cvtPt.x()), uStr, fmt.format(cvtPt.y()), uStr, fmt.format(cvtPt.z()), uStr);
	}

	private static UnitPoint3D getUPoint3D(Point3d p, IUnitSrc lenType) {
		Unit curlu = lenType.getUnit();
		return UnitPoint3D.convert(p, SI.METER, curlu);
	}

	private static String format(double v, Unit srcUnit, IUnitSrc dstUnit) {
		double v2 = UnitDouble.convert(v, srcUnit, dstUnit.getUnit());
		return Global.format(v2, dstUnit.getUnit());
	}
}

/*
 * Flattens the mesh's vertices, triangles and boundary edges into arrays for a native geodesic
 * pathfinder. It then turns the point path that pathfinder returns into a list of triangle points
 * and a list of crossed interior edges. The constructor builds and uploads the native mesh only
 * while GeodesicsJNI reports that none has been created yet. getPath delegates to findPath, which
 * runs the native search and walks the returned points from last to first, finding the triangle
 * each segment lies in. Where consecutive triangles share no edge, findPath fills the gap with a
 * breadth-first triangle search, and it records edges through addCheckLast.
 */
package inferno.sim.steering.geodesics;

import inferno.data2.DoorDir;
import inferno.data2.Mesh;
import inferno.data2.Tri;
import inferno.data2.TriEdge;
import inferno.data2.TriPoint;
import inferno.data2.Vertex;
import inferno.data2.WingedEdge;
import inferno.data2.WingedEdgeUse;
import inferno.sim.Engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import javax.vecmath.Point3d;

import melvotra.util.Pair;

public class GeodesicPlanner {
    public static final boolean isON = false; 
    private Mesh mesh;
    
    /** Mesh arrays handed to the native mesh creation call */
    private double[] points;
    /**
     * Three vertex ids per triangle, stored at the triangle's id times three.
     */
    private int[] faces;
    /**
     * One pair of vertex ids per mesh boundary edge, in the order getBoundaryEdges returns them.
     */
    private int[] forcedBoundaryEdges;
    
    /**
     * Raw points from the most recent native findPath call.
     */
    private Point3d[] debugPath;
    
	public GeodesicPlanner(Mesh mesh) {
	    	super();
		this.mesh = mesh;
		// The flag is static, so once any planner has uploaded a mesh, later planners skip the
		// upload.
		if(!GeodesicsJNI.isMeshCreated()) {
			init();
		}
	}

	/**
	 * Uploads regardless of the created flag.
	 */
	public void init() {
		createFacesAndPoints();
		GeodesicsJNI.createMesh(points, faces, forcedBoundaryEdges);
	}

	private void createFacesAndPoints() {
		Vertex[] verts = mesh.getVerts();
		Tri[] tris = mesh.getTris();
		WingedEdge[] boundaryEdges = mesh.getBoundaryEdges();
		// Sized for one more vertex than the mesh holds, because vertex ids index the array
		// directly: 4 vertices give 15 doubles, covering ids 0 to 4. Slots for ids that no vertex
		// uses stay zero.
		points = new double[3*(verts.length+1)];
		// Triangle ids must lie in 0 to tris.length-1, or the writes below throw
		// ArrayIndexOutOfBoundsException.
		faces = new int[3*tris.length];
		forcedBoundaryEdges = new int[2*boundaryEdges.length];
		// Vertex and triangle ids are used as indices into the flat arrays
		for (int i = 0; i < verts.length; i++) {
			int id = verts[i].id;
			
			points[id * 3] = verts[i].p.x;
			points[id * 3 + 1] = verts[i].p.y;
			points[id * 3 + 2] = verts[i].p.z;
		}

		for (int i = 0; i < tris.length; i++) {
			int id;
			id = tris[i].id;

			faces[id * 3] = tris[i].v[0].id;
			faces[id * 3 + 1] = tris[i].v[1].id;
			faces[id * 3 + 2] = tris[i].v[2].id;
		}
		
		for(int i = 0; i < boundaryEdges.length; i++) {
			forcedBoundaryEdges[2*i] = boundaryEdges[i].v1().id;
			forcedBoundaryEdges[2*i+1] = boundaryEdges[i].v2().id;
		}
	}
	  
	/** 
	 * Finds the path from start to target as tri points and the edges crossed.
	 */
	private Pair<List<TriPoint>,List<TriEdge>> findPath(Point3d start, int startTriId, Point3d target, int targetTriId) {
	    	// Native search time and Java post-processing are accumulated under separate keys.
	    	Engine.TIME_ACCUM.begin("GEO_JNI");
		Point3d[] path = GeodesicsJNI.findPath(start, startTriId, target, targetTriId);
		Engine.TIME_ACCUM.end("GEO_JNI");
		
		this.debugPath = path;
                
                Engine.TIME_ACCUM.begin("GEO_JAVA");
		ArrayList<TriPoint> pointsList = new ArrayList<TriPoint>();
		ArrayList<TriEdge> edgesList = new ArrayList<>();
		
		// Walk the path from its last point back to the first
		for(int i = path.length-2; i >= 0; i--) {
			// Each step handles the segment from prev to next and records next; path[0] is added
			// after the loop, so the lists run in the reverse of the native order.
			Point3d next = path[i+1];
			Point3d prev = path[i];
			WingedEdge sharedEdge = null;
			
			
			// epsilonEquals compares each coordinate within 1e-4, so near-zero-length segments add
			// nothing.
			if (next.epsilonEquals(prev, 1.e-4)) {
				// do not add duplicate
				continue;
			}
			// The triangle containing both endpoints is the one the segment crosses.
			Tri sharedTri = getSharedTri(next, prev);

			// A segment with no common triangle is dropped, so the point list can jump between
			// unconnected triangles.
			if(sharedTri == null) {
				System.out.println("Warning: possible unconnected triangle");
				continue;
			}
            
            if (!pointsList.isEmpty()) {
            	Tri lastTri = pointsList.get(pointsList.size()-1).tri;
            	// When sharedTri is the same triangle as lastTri, this returns its first edge, so
            	// no gap search is run.
            	sharedEdge = trianglesConnected(lastTri, sharedTri);
				if (sharedEdge == null) {
					// Segment goes through more than one tri
					ArrayList<Tri> triSubPath = getTriPath(lastTri, sharedTri);
					// The searched path includes both lastTri and sharedTri, so each gets a point
					// at next here, and sharedTri gets another at the end of the step.
					for (Tri t : triSubPath) {
						// Add segment point
						pointsList.add(new TriPoint(t, next));
						// Add segment edges
						ArrayList<TriEdge> adjEdges = getAdjacentEdges(t, next);
						for (TriEdge e : adjEdges) {
							addCheckLast(edgesList, e);
						}
					}
				}
			}
            
			// isVertex uses exact coordinate equality. A point lying on an edge records that edge,
			// while a vertex point records the edge shared with the previous triangle, if any.
			if(!isVertex(next)) {
				WingedEdge e0 = getEdge(next);
				if(e0 != null) {
					addCheckLast(edgesList, new TriEdge(sharedTri, e0));
				}
			}
			else if(sharedEdge != null) {
				addCheckLast(edgesList, new TriEdge(sharedTri, sharedEdge));
			}

			pointsList.add(new TriPoint(sharedTri, next));
			
		}
		// The first native point gets the triangle the mesh reports for it and the edge it lies
		// on, if any.
		Tri lastTri = mesh.getTri(path[0]);
		pointsList.add(new TriPoint(lastTri, path[0]));
		
		WingedEdge lastEdge = getEdge(path[0]);
		if(lastEdge != null) {
			addCheckLast(edgesList, new TriEdge(lastTri, lastEdge));
		}

		Pair<List<TriPoint>,List<TriEdge>> ret = new Pair<List<TriPoint>, List<TriEdge>>(pointsList, edgesList);
		Engine.TIME_ACCUM.end("GEO_JAVA");
		return ret;
	}
	
	/**
	 * Skips boundary edges and an edge with the same id as the last one recorded; a repeat
	 * separated by another edge is still added.
	 */
	private void addCheckLast(ArrayList<TriEdge> list, TriEdge element) {
		if (!element.edge.isBoundary()
			&& (list.isEmpty() 
			|| list.get(list.size()-1).edge.id != element.edge.id)) 
		{
			list.add(element);
		}
	}
	
	
	/**
	 * A point at a triangle corner lies on two of the triangle's edges, so both are returned.
	 */
	private ArrayList<TriEdge> getAdjacentEdges(Tri t, Point3d p) {
		ArrayList<TriEdge> ret = new ArrayList<TriEdge>();
		WingedEdgeUse[] weu = t.eu;
		for (WingedEdgeUse eu : weu) {
			WingedEdge w = eu.wedge;
			if (isPointOnEdge(p, w)) {
				ret.add(new TriEdge(t, w));
			}
		}
		
		return ret;
	}
	
	/**
	 * Compares edge ids pairwise and returns the first match; passing the same triangle twice
	 * returns its first edge.
	 */
	private WingedEdge trianglesConnected(Tri tri1, Tri tri2) {
		if(tri1 == null || tri2 == null) {
			return null;
		}
		
		WingedEdgeUse[] weu1 = tri1.eu;
		WingedEdgeUse[] weu2 = tri2.eu;
		
		for(WingedEdgeUse eu1: weu1) {
			WingedEdge e1 = eu1.wedge;
			for(WingedEdgeUse eu2: weu2) {
				WingedEdge e2 = eu2.wedge;
				if(e1.id == e2.id) {
					return e1;
				}
			}
		}
		return null;
	}
	
	/**
	 * True as soon as two vertex-id matches are counted.
	 */
	private boolean trianglesConnected2(Tri tri1, Tri tri2) {
		Vertex[] v1s = tri1.v;
		Vertex[] v2s = tri2.v;
		int sameCount = 0;
		for(Vertex v1: v1s) {
			for(Vertex v2: v2s) {
				if(v1.id == v2.id) {
					sameCount++;
					if(sameCount == 2) return true;
				}
			}
		}
		return false;
	}
	
	/** Returns the triangle shared by both points or null if no triangle shared */
	private Tri getSharedTri(Point3d p0, Point3d p1) {
		// Returns the first triangle in p0's list that p1's list contains, so when both points lie
		// on a shared edge, the mesh's list order decides between the two triangles.
		List<Tri> tris0 = mesh.getTris(p0, 1.e-6);
		List<Tri> tris1 = mesh.getTris(p1, 1.e-6);
		for (Tri t : tris0) {
			if (tris1.contains(t)) {
				return t;
			}
		}
		
		System.out.println("Error: no shared tri: "+p0+", "+p1);
		return null;
	}
	
	private boolean isVertex(Point3d p) {
		for (Vertex v: mesh.getVerts()) {
			if (v.p.equals(p)) {
				return true;
			}
		}
		return false;
	}
	
	/** Returns the edge which this point lies on, or null if it lies on no edge */
	private WingedEdge getEdge(Point3d p) {
		List<Tri> tris0 = mesh.getTris(p, 1.e-6);
		for (Tri t : tris0) {
			ArrayList<TriEdge> adj = getAdjacentEdges(t, p);
			if (!adj.isEmpty()) {
				return adj.get(0).edge;
			}
		}
		return null;
	}
	
	private boolean isPointOnEdge(Point3d p, WingedEdge w) {
		final double epsilon = 1e-10d;
		Point3d p1 = w.v1().p;
		Point3d p2 = w.v2().p;
		// This excess over the edge length is zero only on the segment itself. With p1=(0,0,0),
		// p2=(2,0,0) and p=(1,0.001,0), it is about 1e-6, so that point is rejected.
		double distance = p1.distance(p) + p.distance(p2) -
				p1.distance(p2);
		return distance < epsilon;
	}
	
	/**
	 * Returns null for a null pair or null edge, otherwise the average of the edge's two
	 * endpoints.
	 */
	private Point3d getMidpoint(Pair<WingedEdge, DoorDir> pair) {
		if (pair == null || pair.v1 == null) {
			return null;
		}
		Point3d p1 = pair.v1.p1();
		Point3d p2 = pair.v1.p2();
		Point3d mid = new Point3d(p1);
		mid.add(p2);
		mid.scale(0.5);
		return mid;
	}
	
	public Pair<List<TriPoint>, List<TriEdge>> getPath(Point3d start, int startTriId, Point3d target, int targetTriId) {
		Pair<List<TriPoint>, List<TriEdge>> path = findPath(start,startTriId, target, targetTriId);
		
		return path;
	}
	

	
	/**
	 * True when the edges share any endpoint id; an edge compared with itself gives true.
	 */
	public static boolean edgesGoThroughtVertex(WingedEdge edge, WingedEdge edge2) {
		return 
		edge.v1().id == edge2.v1().id||
		edge.v1().id == edge2.v2().id||
		edge.v2().id == edge2.v1().id||
		edge.v2().id == edge2.v2().id;
	}
	
	/**
	 * Breadth-first search over triangles adjacent through edges, returning the triangles from
	 * start to target. If start equals target, the target is found as its own neighbour, giving
	 * [start, start].
	 */
	private ArrayList<Tri> getTriPath(Tri start, Tri target) {
		
		ArrayList<Tri> path = new ArrayList<Tri>();
		
		LinkedList<Tri> queue = new LinkedList<Tri>();
		HashSet<Tri> closed = new HashSet<Tri>();
		HashMap<Tri,Tri> parents = new HashMap<Tri, Tri>();
		
		queue.add(start);
		closed.add(start);

		boolean found = false;
		
		while(!queue.isEmpty() && !found) {
			Tri currentTri = queue.poll();
			WingedEdgeUse[] eu = currentTri.eu;
			for(WingedEdgeUse weu: eu) {
				if(found) break;
				
				WingedEdge e = weu.wedge;
				Tri[] tris = e.getAdjTris();
				for(Tri t: tris) {
					// Edges may report null adjacent triangles, and these are skipped.
					if(t == null) continue;
					// The target is accepted when first seen as a neighbour, and its parent is set
					// at once, before it would be queued.
					if(t.id == target.id) {
						found = true;
						parents.put(target, currentTri);
						break;
					}
					else if(t.id != currentTri.id && !closed.contains(t)) {
						queue.add(t);
						closed.add(t);
						parents.put(t, currentTri);
					}
				}
				
			}
		}
		// Walk the parents back from target to start, prepending each tri
		
		
		boolean pathExtracted = false;
		Tri currentTri = target;
		
		path.add(0, target);
		
		while(!pathExtracted) {
			currentTri = parents.get(currentTri);
			
			// An unreachable target has no parent, so the result is just [target].
			if(currentTri == null) break;
			
			path.add(0, currentTri);
			if(currentTri.id == start.id) {
				pathExtracted = true;
				break;
			}
				
			
		}
			
		return path;
	}

	
	
}

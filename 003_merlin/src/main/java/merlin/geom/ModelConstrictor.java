/*
 * Finds short cross-cuts ("constrictions") between boundary features of a model, measured in the
 * XY plane. A vertex qualifies when the boundary turns through more than half a turn there, or
 * when its corner cannot be resolved and it is treated as a full turn. Such a vertex is paired
 * with nearby boundary edges or other qualifying vertices whose faces connect to its own without
 * crossing a boundary edge. For each pair, a line is traced face by face from the vertex to the
 * target to produce a polyline. The public entry classifies vertices, builds the face groups, runs
 * either a distance-limited or a whole-model search, and finally drops polylines that cross
 * shorter ones. The caller's IEdgeClassifier decides at every stage which edges are boundary,
 * internal or splittable.
 */
package merlin.geom;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.AABoxTest;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.GeomConstants;
import melvotra.geometry.Inter2D;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.RTree;
import melvotra.geometry.Util;
import melvotra.geometry.Util2D;
import melvotra.geometry.Util3D;
import melvotra.geometry.nmt.Edge;
import melvotra.geometry.nmt.EdgeUse;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.FaceLoop;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.nmt.Vertex;
import melvotra.geometry.search.CollResult;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Pair;
import melvotra.util.theUtil;

/**
 * All members are static and nothing is stored between calls, so each call to the public method
 * works only on its arguments.
 */
public class ModelConstrictor {
	
	
	/**
	 * Returns an empty list when searchDist is exactly zero or when no vertex qualifies. Otherwise
	 * each polyline runs from its target point back to the constriction vertex.
	 */
	public static List<List<Point3d>> findConstrictionEdges(Model model, IEdgeClassifier ecfr,
			double searchDist)
	{
		if (searchDist == 0.0)
			return Collections.emptyList();
		
		
		// The linked map keeps the model's vertex order, so the order of the output follows it.
		Map<Vertex,EdgeUse[]> constEdges = new LinkedIdentityHashMap<Vertex, EdgeUse[]>();
		for(Vertex v : model.getVerts()) {
			
			// Null means the vertex is not a constriction. An empty array means a constriction
			// whose corner angle is unknown. Two entries are the outgoing and incoming boundary
			// edge uses that form the reflex corner.
			EdgeUse[] constriction = getConstrictionEdges(v, ecfr);
			if (constriction != null) {
				constEdges.put(v, constriction);
			}
		}
		
		
		if (constEdges.isEmpty())
			return Collections.emptyList();
		
		// Maps each face to the shared set of faces reachable from it without crossing a boundary
		// edge.
		Map<Face,Set<Face>> faceAdjMap = constructAdjacencyMap(model, ecfr);
		
		// Search for constriction edges either within the search distance
		// or, when the search distance exceeds the model extents, from
		// all boundary edges
		
		List<List<Point3d>> constrictionEdges = null;
		// The extents are the bounding box diagonal; for a box from (0,0,0) to (3,4,0) that is 5,
		// so a searchDist of 6 switches to the whole-model search.
		if (searchDist > getExtents(model.getBoundingBox())) {
			
			// Use full model search
			constrictionEdges = findMaxConstrictionEdges(model, faceAdjMap, constEdges, ecfr);
		} else {
			
			// Use search dist
			constrictionEdges = findConstrictionEdges(model, faceAdjMap, constEdges, searchDist, ecfr);
		}
		
		// Shorter polylines win wherever two of them cross.
		constrictionEdges = cullLineSegs(constrictionEdges);
		
		return constrictionEdges;
	}
	
	
	private static double getExtents(AABox bounds) {
		return bounds.getMin().distance(bounds.getMax());
	}
	
	
	/**
	 * Unordered pair of endpoints, used to avoid tracing the same vertex-to-point line twice;
	 * equality allows 1e-9 in either endpoint order.
	 */
	private static class Trace {
		
		public final Point3d p1, p2;
		
		
		public Trace(Point3d p1, Point3d p2) {
			
			this.p1 = p1;
			this.p2 = p2;
		}
		
		
		@Override public boolean equals(Object obj) {
			
			if (!(obj instanceof Trace))
				return false;
			
			Trace trace = (Trace)obj;
			return (p1.epsilonEquals(trace.p1, 1e-9) &&
					p2.epsilonEquals(trace.p2, 1e-9)) ||
					(p1.epsilonEquals(trace.p2, 1e-9) &&
							p2.epsilonEquals(trace.p1, 1e-9));
		}
		
		
		@Override public int hashCode() {
			
			// XOR is symmetric, so (a,b) and (b,a) hash alike, matching the order-free equals.
			return Util3D.round(p1, 6).hashCode() ^
			Util3D.round(p2, 6).hashCode();
		}
	}
	
	
	
	/**
	 * Distance-limited search: for each constriction vertex, only edges and constriction vertices
	 * within a box around it are candidates, and each must also lie within searchDist in XY.
	 */
	private static List<List<Point3d>> findConstrictionEdges(Model model, Map<Face,Set<Face>> faceAdjMap,
			Map<Vertex,EdgeUse[]> constVerts, double searchDist, IEdgeClassifier ecfr)
	{
		double searchDistSq = searchDist * searchDist;
		
		// The box's z half-height must reach as far as any face can climb within searchDist
		// horizontally; otherwise connected geometry on slopes would be missed.
		double zSearchDist = calcMaxZSearchDist(model.getFaces(), searchDist);
		
		Set<Trace> traces = new HashSet<Trace>();
		List<List<Point3d>> constrictionEdges = new ArrayList<List<Point3d>>();
		for(Vertex v : constVerts.keySet()) {
			
			AABox bb = new AABox(
					v.loc.x - searchDist, v.loc.y - searchDist, v.loc.z - zSearchDist,
					v.loc.x + searchDist, v.loc.y + searchDist, v.loc.z + zSearchDist);
			List<Edge> nearEdges = model.findEdges(bb);
			List<Vertex> nearVerts = model.findVerts(bb);
			
			if (nearEdges.isEmpty() && nearVerts.isEmpty())
				continue;
			
			boolean is360;
			EdgeUse[] edges = constVerts.get(v);
			// An empty edge array means the corner is unknown, so it is treated as a full turn and
			// no angular filter is applied.
			is360 = edges.length == 0;
			
			if (!is360)
			{
				// Both tangents point away from v: along eu1 from its start and back along eu2
				// from its end. If they match, the corner is a full turn.
				Vector2d tan1 = getXYTangent(edges[0], 0.0);
				Vector2d tan2 = getXYTangent(edges[1], 1.0);
				is360 = tan1.epsilonEquals(tan2, 1e-9);
			}
			
			// Check nearest edges
			Point2d v2d = to2d(v.loc);
			for (Edge edge : nearEdges) {
				
				if (!ecfr.isBoundary(edge))
					continue;
				
				// Skip this edge if it's one of the ones attached to the vertex
				if ((edges.length > 0) && ((edge == edges[0].edge) || (edge == edges[1].edge)))
					continue;
				
				// Verify the edge is connected
				if (!areConnected(edge, v, faceAdjMap))
					continue;
				
				// Edge must have an extent in the x or y direction
				if (theUtil.eq(edge.v1.loc.x, edge.v2.loc.x, 1e-9) &&
						theUtil.eq(edge.v1.loc.y, edge.v2.loc.y, 1e-9))
					continue; // No tangent to work with
				
				Point3d start = edge.curve.get(0.0);
				Vector3d dir = Util3D.vector(edge.v1.loc, edge.v2.loc);
				
				// Parameter of the point on the edge's infinite XY line nearest to v. The clamp
				// limits it to [0,1]; a NaN result skips the edge.
				double neart = Inter2D.nearestTOnLine(to2d(start),
						new Vector2d(dir.x, dir.y), v2d);
				neart = Util.clampTIfValid(neart, 0.0, 1.0, 1e-9);
				
				if (Double.isNaN(neart))
					continue;
				
				Point3d p = Util3D.linePoint(start, dir, neart);
				
				// Squared XY distance against searchDistSq; for example, v at (0,0) and p at (3,4)
				// give 25, which passes when searchDist is 5.
				double dist2d = length2dsq(Arrays.asList(v.loc, p));
				if (!theUtil.le(dist2d, searchDistSq, 1e-6))
					continue;
				
				// Check that p lies within the angle formed at v
				if (!is360 && !isBetween(v, edges[0], edges[1], p))
					continue;
				
				Trace trace = new Trace(v.loc, p);
				// A vertex-to-vertex pair is met from both ends; the set lets only the first one
				// be traced.
				if (!traces.add(trace))
					continue;
				
				// Passing the edge makes the trace finish when it crosses that edge.
				List<Point3d> linesegs = traceToBoundary(model, v, edge, p, ecfr);
				if (!linesegs.isEmpty()) {
					constrictionEdges.add(linesegs);
				}
			}
			
			
			for (Vertex vert : nearVerts) {
				
				// Only other constriction vertices are vertex targets.
				if (vert == v || !constVerts.containsKey(vert))
					continue;
				
				// Verify the vertex is on the same surface
				if (!areConnected(v, vert, faceAdjMap))
					continue;
				
				double dist2d = length2dsq(Arrays.asList(v.loc, vert.loc));
				if (!theUtil.le(dist2d, searchDistSq, 1e-6))
					continue;
				
				// Check that the vertex lies within the angle formed at v
				if (!is360 && !isBetween(v, edges[0], edges[1], vert.loc))
					continue;
				
				Trace trace = new Trace(v.loc, vert.loc);
				if (!traces.add(trace))
					continue;
				
				// With no edge given, the trace finishes at a crossing whose location equals the
				// target vertex.
				List<Point3d> linesegs = traceToBoundary(model, v, null, vert.loc, ecfr);
				if (!linesegs.isEmpty()) {
					constrictionEdges.add(linesegs);
				}
			}
		}
		
		return constrictionEdges;
	}
	
	
	/**
	 * On a sloped face with normal n, moving d in XY changes z by d·|n_xy|/n_z; for example,
	 * normal (0.6,0,0.8) and d = 10 give 7.5. The result is the largest such value over all faces,
	 * starting from 0.
	 */
	private static double calcMaxZSearchDist(Collection<Face> faces, double xySearchDist) {
		
		double maxZDist = 0.0;
		for(Face face : faces) {
			
			Vector3d normal = face.plane.getNormal();
			double dist;
			// A zero z component marks a vertical face, where the slope formula would divide by
			// zero.
			if (theUtil.eq0(normal.z, 1e-9)) {
				dist = calcVerticalZSearchDist(face);
			} else {
				dist = xySearchDist * Math.sqrt(normal.x * normal.x + normal.y * normal.y) / normal.z;
			}
			if (dist > maxZDist)
				maxZDist = dist;
		}
		
		return maxZDist;
	}
	
	
	/** Calculates the z extent of the vertical faces connected to the given face */
	private static double calcVerticalZSearchDist(Face vertFace) {
		
		Deque<Face> open = new ArrayDeque<Face>();
		Set<Face> closed = new IdentityHashSet<Face>();
		
		// Depth-first walk through vertical faces that share edges. Faces are marked closed before
		// the vertical check, so a non-vertical neighbour is visited once and never expanded.
		open.push(vertFace);
		closed.add(vertFace);
		double minZ = Double.MAX_VALUE;
		double maxZ = -Double.MAX_VALUE;
		while(!open.isEmpty()) {
			
			Face f = open.pop();
			
			AABox bounds = f.getBounds();
			if (bounds.getMinZ() < minZ)
				minZ = bounds.getMinZ();
			if (bounds.getMaxZ() > maxZ)
				maxZ = bounds.getMaxZ();
			
			
			for(FaceLoop loop: f.edgeLoops) {
				
				for(EdgeUse eu : loop.edges) {
					for(Face adjFace : eu.edge.faces) {
						if (closed.add(adjFace) &&
								theUtil.eq0(adjFace.plane.z, 1e-9)) {
							open.push(adjFace);
						}
					}
				}
			}
		}
		
		// Returns 0 when the gathered faces have no z extent.
		return (minZ < maxZ) ? (maxZ - minZ) : 0.0;
	}
	
	
	
	/**
	 * Whole-model search with no distance limit. For each boundary edge it finds the constriction
	 * vertices that project onto the edge in XY, groups the hits by vertex, then traces each pair.
	 */
	private static List<List<Point3d>> findMaxConstrictionEdges(Model model, Map<Face,Set<Face>> faceAdjMap,
			Map<Vertex,EdgeUse[]> constrictionVerts, IEdgeClassifier ecfr)
	{
		// Construct search tree for constrictionVerts
		RTree<Vertex> constVertTree = new RTree<Vertex>();
		for(Vertex v : constrictionVerts.keySet())
			constVertTree.insert(new AABox(v.loc), v);
		
		List<Vertex> foundVerts = new ArrayList<Vertex>();
		IResult<Vertex> findResult = new CollResult<Vertex, Vertex>(foundVerts, Vertex.class);
		
		// For all edges, find nearby constriction vertices
		Map<Vertex,List<Edge>> vertNearEdgeMap = new LinkedIdentityHashMap<Vertex, List<Edge>>();
		for(Edge edge : model.getEdges()) {
			
			if (!ecfr.isBoundary(edge))
				continue;
			
			double dx = edge.v2.loc.x - edge.v1.loc.x;
			double dy = edge.v2.loc.y - edge.v1.loc.y;
			boolean dx0 = theUtil.eq0(dx, 1e-9);
			boolean dy0 = theUtil.eq0(dy, 1e-9);
			
			if (dx0 && dy0)
				continue;
			
			ITest<AABox> test;
			// An edge parallel to an axis gets a box covering its own range along that axis and
			// the model's full range on the other axes. For example, an edge with constant x
			// spanning y 2..5 tests the box y ∈ [2,5] over all x and z.
			if (dx0 || dy0) {
				
				
				AABox testbb;
				AABox modelbb = model.getBoundingBox();
				if (dx0) {
					
					testbb = new AABox(
							modelbb.getMinX(), Math.min(edge.v1.loc.y, edge.v2.loc.y), modelbb.getMinZ(),
							modelbb.getMaxX(), Math.max(edge.v1.loc.y, edge.v2.loc.y), modelbb.getMaxZ());
				} else {
					testbb = new AABox(
							Math.min(edge.v1.loc.x, edge.v2.loc.x), modelbb.getMinY(), modelbb.getMinZ(),
							Math.max(edge.v1.loc.x, edge.v2.loc.x), modelbb.getMaxY(), modelbb.getMaxZ());
				}
				test = new AABoxTest(testbb, 1e-6);
			} else {
				
				// Construct Test
				Vector3d vec = new Vector3d(-dx, -dy, 0.0);
				vec.normalize();
				Vector3d tolvec = new Vector3d(vec.x * 1e-9, vec.y * 1e-9, 0.0);
				Plane3d plane1 = new Plane3d(vec, Util3D.add(edge.v1.loc, tolvec));
				
				vec.negate(); tolvec.negate();
				Plane3d plane2 = new Plane3d(vec, Util3D.add(edge.v2.loc, tolvec));
				
				test = new ConvexHull(new Plane3d[] { plane1, plane2 });
			}
			
			// Perform search
			foundVerts.clear();
			constVertTree.find(test, findResult);
			
			for(Vertex vert : foundVerts) {
				
				// A vertex counts only if its faces share a face group with the edge's faces.
				if (areConnected(edge, vert, faceAdjMap)) {
					
					List<Edge> nearEdges = vertNearEdgeMap.get(vert);
					if (nearEdges == null) {
						nearEdges = new ArrayList<Edge>(2);
						vertNearEdgeMap.put(vert, nearEdges);
					}
					
					nearEdges.add(edge);
				}
			}
		}
		
		List<List<Point3d>> constrictionEdges = new ArrayList<List<Point3d>>();
		for(Map.Entry<Vertex,List<Edge>> entry : vertNearEdgeMap.entrySet()) {
			
			Vertex v = entry.getKey();
			List<Edge> nearEdges = entry.getValue();
			
			boolean is360;
			EdgeUse[] edges = constrictionVerts.get(v);
			is360 = edges.length == 0;
			
			if (!is360)
			{
				Vector2d tan1 = getXYTangent(edges[0], 0.0);
				Vector2d tan2 = getXYTangent(edges[1], 1.0);
				is360 = tan1.epsilonEquals(tan2, 1e-9);
			}
			
			Point2d v2d = to2d(v.loc);
			for(Edge edge : nearEdges) {
				
				Point3d start = edge.curve.get(0.0);
				// No clamp or distance check here, because the slab test already limited vertices
				// to those projecting within the edge.
				Vector3d dir = edge.curve.getTangent(0.0);
				double neart = Inter2D.nearestTOnLine(to2d(start),
						new Vector2d(dir.x, dir.y), v2d);
				Point3d p = Util3D.linePoint(start, dir, neart);
				
				
				// Check that p lies within the angle formed at v
				if (!is360 && !isBetween(v, edges[0], edges[1], p))
					continue;
				
				List<Point3d> linesegs = traceToBoundary(model, v, edge, p, ecfr);
				if (!linesegs.isEmpty()) {
					constrictionEdges.add(linesegs);
				}
			}
		}
		
		
		return constrictionEdges;
	}
	
	
	/**
	 * True if some face of the edge is a face of one of the vertex's edges, or is in the same face
	 * group as one.
	 */
	private static boolean areConnected(Edge edge, Vertex vert, Map<Face,Set<Face>> adjMap) {
		
		for(Face face1 : edge.faces) {
			
			Set<Face> adjFaces = adjMap.get(face1);
			for(Edge e2 : vert.edges) {
				for(Face face2 : e2.faces) {
					if (face1 == face2 || adjFaces.contains(face2))
						return true;
				}
			}
		}
		
		return false;
	}
	
	
	
	/**
	 * Connected if any edge at vert1 connects to vert2 under the edge–vertex rule.
	 */
	private static boolean areConnected(Vertex vert1, Vertex vert2, Map<Face,Set<Face>> adjMap) {
		
		for(Edge e1 : vert1.edges) {
			if (areConnected(e1, vert2, adjMap))
				return true;
		}
		return false;
	}
	
	
	/**
	 * Flood fill across non-boundary edges. Every face in one group maps to the same set object,
	 * and an empty model gives an empty map.
	 */
	private static Map<Face,Set<Face>> constructAdjacencyMap(Model model, IEdgeClassifier ecfr) {
		
		if (model.getFaces().isEmpty())
			return Collections.emptyMap();
		
		Map<Face,Set<Face>> result = new LinkedIdentityHashMap<Face, Set<Face>>();
		for(Face face : model.getFaces()) {
			
			// A face already placed in a group by an earlier fill is skipped.
			if (result.containsKey(face))
				continue;
			
			Deque<Face> open = new ArrayDeque<Face>();
			Set<Face> closed = new LinkedIdentityHashSet<Face>();
			
			open.push(face); closed.add(face);
			while(!open.isEmpty()) {
				
				Face curr = open.pop();
				
				for(FaceLoop loop : curr.edgeLoops) {
					for(EdgeUse eu : loop.edges) {
						
						if (ecfr.isBoundary(eu.edge))
							continue;
						
						for(Face adj : eu.edge.faces) {
							if (!closed.add(adj))
								continue; // already visited
							open.push(adj);
						}
					}
				}
			}
			
			// Add adjacencies to result
			for(Face closedFace : closed) {
				result.put(closedFace, closed);
			}
		}
		
		
		return result;
	}
	
	
	/**
	 * Sorts polylines by squared XY distance between their ends, ascending. Each kept polyline
	 * then culls every other polyline that crosses it, so the shorter of two crossing polylines
	 * survives. Arrays.sort on objects is stable, so ties keep their input order.
	 */
	private static List<List<Point3d>> cullLineSegs(List<List<Point3d>> allLineSegs) {
		
		// Build a search tree of all line segs
		RTree<List<Point3d>> lsTree = new RTree<List<Point3d>>();
		for(List<Point3d> ls : allLineSegs) {
			
			AABox bounds = bounds(ls);
			lsTree.insert(bounds, ls);
		}
		
		List<List<Point3d>> lsSearchList = new ArrayList<List<Point3d>>();
		IResult<List<Point3d>> searchResult = new CollResult(lsSearchList, List.class);
		
		@SuppressWarnings("unchecked")
		Pair<Double,List<Point3d>>[] sortedLines = new Pair[allLineSegs.size()];
		for(int i=0;i<allLineSegs.size();i++) {
			
			double len = length2dsq(allLineSegs.get(i));
			sortedLines[i] = new Pair<Double, List<Point3d>>(len, allLineSegs.get(i));
		}
		
		// Sort List
		Arrays.sort(sortedLines, new Comparator<Pair<Double,List<Point3d>>>() {

			@Override
			public int compare(Pair<Double, List<Point3d>> o1,
					Pair<Double, List<Point3d>> o2) {
				
				return o1.v1.compareTo(o2.v1);
			}});
		
		Set<List<Point3d>> culledLS = new IdentityHashSet<List<Point3d>>();
		List<List<Point3d>> result = new ArrayList<List<Point3d>>(allLineSegs.size());
		for (int i=0;i<sortedLines.length;i++) {
			
			Pair<Double,List<Point3d>> ls1 = sortedLines[i];
			// The culled set also marks processed entries: if the add fails, a shorter crossing
			// polyline already removed this one.
			if (!culledLS.add(ls1.v2))
				continue;
			
			lsSearchList.clear();
			// The box query with 1e-6 tolerance narrows the candidates before the exact segment
			// test.
			lsTree.find(new AABoxTest(bounds(ls1.v2), 1e-6), searchResult);
			
			for(List<Point3d> ls2 : lsSearchList) {
				
				if (ls2 != ls1.v2) {
					if (intersect(ls1.v2, ls2)) {
						// Cull ls2
						culledLS.add(ls2);
					}
				}
			}
			
			result.add(ls1.v2);
		}
		
		return result;
	}
	
	
	private static AABox bounds(List<Point3d> ls) {
		
		AABox bounds = new AABox();
		for(int i=0;i<ls.size();i++) {
			bounds.add(ls.get(i));
		}
		return bounds;
	}
	
	
	/**
	 * Tests every segment pair for a crossing, but ignores hits at a polyline's own start or end.
	 * Polylines that only share an endpoint, such as two traces from one vertex, therefore do not
	 * cull each other.
	 */
	private static boolean intersect(List<Point3d> ls1, List<Point3d> ls2) {
		
		for(int i=0;i<ls1.size()-1;i++) {
			Point3d l1a = ls1.get(i);
			Point3d l1b = ls1.get(i+1);
			for(int j=0;j<ls2.size()-1;j++) {
				
				Point3d l2a = ls2.get(j);
				Point3d l2b = ls2.get(j+1);

				double[] isect = Inter3D.getLineSegLineSegIntersection(
						l1a, l1b, l2a, l2b, 1e-6, 1e-6);
				
				if (isect != null) {
					
					if ((i == 0) && theUtil.eq0(isect[0], 1e-6))
						continue; // Ignore border intersection
					if ((i == ls1.size()-2) && theUtil.eq(isect[0], 1.0, 1e-6))
						continue;
					if ((j == 0) && theUtil.eq0(isect[1], 1e-6))
						continue; // Ignore border intersection
					if ((j == ls2.size()-2) && theUtil.eq(isect[1], 1.0, 1e-6))
						continue;
					
					return true;
				}
			}
		}
		
		return false;
	}
	
	
	/**
	 * Uses only the first and last points; for example, (0,0,5) and (3,4,0) give 25, and z is
	 * ignored.
	 */
	private static double length2dsq(List<Point3d> ls) {
		
		if (ls.size() < 2)
			return 0.0;
		
		Point3d p1 = ls.get(0);
		Point3d p2 = ls.get(ls.size()-1);
		double dx = p2.x - p1.x;
		double dy = p2.y - p1.y;
		return dx*dx + dy*dy;
	}
	
	
	/**
	 * Measures angles from tan1, the direction leaving v along eu1, turning the same way as sAngle
	 * and normalised into [0, 2π). p is inside when its angle is above zero and below the angle to
	 * tan2. For example, with tan2 at 3π/2, p at π/2 is accepted and p at exactly 0 is rejected.
	 */
	private static boolean isBetween(Vertex v, EdgeUse eu1, EdgeUse eu2, Point3d p) {
		
		double dx = p.x - v.loc.x;
		double dy = p.y - v.loc.y;
		
		Vector2d tan1 = getXYTangent(eu1, 0.0);
		double angle1 = Util2D.sAngle(tan1.x, tan1.y, dx, dy);
		if (angle1 < 0.0)
			angle1 += 2.0 * Math.PI;
		
		if (theUtil.eq0(angle1, 1e-9))
			return false;
		
		Vector2d tan2 = getXYTangent(eu2, 1.0);
		double angle2 = Util2D.sAngle(tan1.x, tan1.y, tan2.x, tan2.y);
		if (angle2 < 0.0)
			angle2 += 2.0 * Math.PI;
		
		return theUtil.lt(angle1, angle2, 1e-9);
	}
	
	
	private static Vector2d getXYTangent(EdgeUse eu, double t) {
		
		Vector3d tan = eu.getTangent(t);
		// At t = 1 the tangent is reversed, so an edge use that ends at v yields the direction
		// leaving v.
		if (t == 1.0) {
			tan.negate();
		}
		
		return new Vector2d(tan.x, tan.y);
	}
	
	
	/**
	 * Formats the edge uses as start->end pairs, separated by commas and enclosed in braces.
	 */
	private static String toString(EdgeUse[] edgeUses) {
		
		String result = "{";
		for(int i=0;i < edgeUses.length;i++) {
			
			result += "EdgeUse: " + edgeUses[i].v1().toString() + "->" + edgeUses[i].v2().toString();
			if (i != edgeUses.length-1)
				result += ", ";
		}
		
		result += "}";
		return result;
	}
	
	
	/**
	 * Returns null when v has no boundary edge, has only vertical faces, or has no reflex corner.
	 * Returns an empty array when v mixes vertical and sloped faces or when its boundary edge uses
	 * cannot be paired. Returns {outgoing, incoming} for the first reflex corner found.
	 */
	private static EdgeUse[] getConstrictionEdges(Vertex v, IEdgeClassifier ecfr) {
		
		// Verify that there's at least one boundary edge
		if (!isBoundaryVert(v, ecfr))
			return null;
		
		boolean verticalFaces = false;
		boolean planarFaces = false;
		for(Edge edge : v.edges) {
			
			for(Face f : edge.faces) {
				// Track vertical and non-vertical faces
				if (theUtil.eq0(f.plane.z, 1e-9)) {
					
					verticalFaces = true;
				} else {
					
					planarFaces = true;
				}
				
				// Stops as soon as both kinds of face have been seen, since only their presence
				// matters.
				if (verticalFaces && planarFaces)
					break;
			}
			
			if (verticalFaces && planarFaces)
				break;
		}
		
		if (!planarFaces)
			return null; // Only vertical faces
		if (verticalFaces)
			return new EdgeUse[0]; // Can't really handle this right now
		
		// Collect the edge uses of all boundary edges
		List<EdgeUse> eus = new ArrayList<EdgeUse>();
		for(Edge edge : v.edges) {
			
			if (!ecfr.isBoundary(edge))
				continue;
			
			for(Face f : edge.faces) {
				// An edge shared by two faces contributes one use from each face.
				getEdgeUses(f, edge, eus);
			}
		}
		
		// Verify the number of boundary edge uses is even
		if ((eus.size() % 2) != 0)
			return new EdgeUse[0]; // Can't handle
		
		List<Pair<EdgeUse,Double>> posEdgeAngles = new ArrayList<Pair<EdgeUse,Double>>(eus.size() / 2);
		List<Pair<EdgeUse,Double>> negEdgeAngles = new ArrayList<Pair<EdgeUse,Double>>(eus.size() / 2);
		for(EdgeUse eu : eus) {
			
			EdgeUse testeu = eu;
			// Incoming uses are reversed so that every angle describes a direction leaving v.
			if (eu.v2() == v)
				testeu = eu.reverse();
			
			Vector3d dir = testeu.getTangent(0.0);
			
			// sAngle gives values in (−π, π], which is why the differences below wrap.
			double xAngle = Util2D.sAngle(1.0, 0.0, dir.x, dir.y);
			
			Pair<EdgeUse,Double> edgeAngle = new Pair<EdgeUse, Double>(eu, xAngle);
			if (eu.v1() == v)
				posEdgeAngles.add(edgeAngle); // Pos dir
			else
				negEdgeAngles.add(edgeAngle); // Neg dir
		}
		
		// Verify there are the same number of positive and negative angled
		// edges
		if (posEdgeAngles.size() != negEdgeAngles.size())
			return new EdgeUse[0];
		
		
		// For each positive edge angle, look for a negative edge
		// that forms a reversed angle (> 180 degrees)
		for(Pair<EdgeUse,Double> posEdge : posEdgeAngles) {
			
			EdgeUse eu1 = posEdge.v1;
			EdgeUse eu2 = null;
			
			double angle1 = posEdge.v2;
			
			double minDiff = Double.MAX_VALUE;
			for(Pair<EdgeUse,Double> negEdge : negEdgeAngles) {
				
				double angle2 = negEdge.v2;
				// For example, angle1 = 0 and angle2 = −π/2 wrap to a gap of 3π/2, which is more
				// than π, so the pair forms a reflex corner.
				double diff = angle2 - angle1;
				if (theUtil.lt0(diff, 1e-9))
					diff += 2.0 * Math.PI; // Handle -180/180 wrap
				
				// Matching directions count as a full turn of 2π, so they still qualify.
				if (theUtil.eq0(diff, 1e-9))
					diff = 2.0 * Math.PI; //treat this as a full revolution
				
				if (diff < minDiff) {
					
					minDiff = diff;
					eu2 = negEdge.v1;
				}
			}
			
			// The nearest incoming edge in the turning direction sets the gap, and the first
			// outgoing edge whose gap exceeds π wins.
			if (theUtil.gt(minDiff, Math.PI, 1e-9) && (eu2 != null)) {
				return new EdgeUse[] { eu1, eu2 };
			}
		}
		
		return null;
	}
	
	
	
	private static void getEdgeUses(Face f, Edge edge, List<EdgeUse> eus) {
		
		for(FaceLoop loop : f.edgeLoops) {
			for(EdgeUse eu : loop.edges) {
				if (eu.edge == edge)
					eus.add(eu);
			}
		}
	}
	
	
	private static boolean isBoundaryVert(Vertex v, IEdgeClassifier ecfr) {
		
		for(Edge edge : v.edges) {
			if (ecfr.isBoundary(edge))
				return true;
		}
		
		return false;
	}
	
	
	/**
	 * Depth-first walk along the XY line from v to pOnEdge, one face at a time. Each node records
	 * its face, its entry point and the line parameter where it was entered. The first path that
	 * reaches the target is returned as points from the target back to v.loc. If no path reaches
	 * it, or if the trace would cross an edge that cannot be split, the result is an empty list.
	 */
	private static List<Point3d> traceToBoundary(Model model, Vertex v, Edge bedge, Point3d pOnEdge,
			IEdgeClassifier ecfr)
	{
		// Define line to ray trace along
		Vector3d dir = new Vector3d(pOnEdge.x - v.loc.x, pOnEdge.y - v.loc.y, 0.0);
		Point2d p12d = to2d(v.loc);
		Point2d p22d = to2d(pOnEdge);
		
		Deque<TraceNode> open = new ArrayDeque<TraceNode>();
		Set<Face> closed = new IdentityHashSet<Face>();
		Set<Edge> closedEdges = new IdentityHashSet<Edge>();
		
		// Every face around v is seeded at t = 0, because the faces the line actually enters are
		// not known yet.
		for(Edge edge : v.edges) {
			for(Face face : edge.faces) {
				if (closed.add(face))
					open.push(new TraceNode(null, face, v.loc, 0.0));
			}
		}
		
		Point2d e1 = new Point2d();
		Point2d e2 = new Point2d();
		EdgeTreeTest test = new EdgeTreeTest();
		while(!open.isEmpty()) {
			
			TraceNode node = open.pop();
			Face face = node.face;
			
			Collection<Edge> potEdges;
			// For a vertical face the spatial query is not used; every edge in its loops is a
			// candidate.
			if (theUtil.eq0(face.plane.z, 1e-9)) {
				
				potEdges = new LinkedIdentityHashSet<Edge>();
				for(FaceLoop loop : face.edgeLoops) {
					for(EdgeUse eu : loop.edges)
						potEdges.add(eu.edge);
				}
			} else {
				
				// Clip the trace line to the face bounds
				if (!test.set(face, node.p, pOnEdge))
					continue;
				
				// The test object is clipped to this face, and only edges that belong to the face
				// are kept.
				List<Edge> edges = model.findEdge(test);
				
				potEdges = new ArrayList<Edge>();
				for(Edge e : edges) {
					if (e.faces.contains(face))
						potEdges.add(e);
				}
			}
			
			
			double earlyIsect = 1.0;
			List<Pair<Edge,Double>> isects = new ArrayList<Pair<Edge,Double>>();
			for(Edge edge : potEdges) {
				
				// Internal edges with fewer than two faces are skipped.
				if (ecfr.isInternal(edge) && (edge.faces.size() < 2))
					continue;
				
				// Each edge is tested only once during the whole trace, not once per face.
				if (!closedEdges.add(edge))
					continue;;
				
				boolean isBoundary = ecfr.isBoundary(edge);
				
				to2d(edge.curve.get(0.0), e1);
				to2d(edge.curve.get(1.0), e2);
				
				// st[0] is the parameter along the trace line and st[1] the parameter along the
				// edge.
				double[] st = isect(p12d, p22d, e1, e2);
				
				// Rejects a hit that does not exist, lies at or before the start of the line, lies
				// before this node's entry parameter, or lies beyond the earliest hit so far.
				if ((st == null) || !theUtil.gt(st[0], 0.0, 1e-9) ||
						!theUtil.ge(st[0], node.t, 1e-9) || !theUtil.le(st[0], earlyIsect, 1e-9))
					continue; // No intersection
				
				
				// A hit exactly at the entry parameter on a non-boundary edge of a sloped face is
				// a touch. The trace passes into the neighbouring faces with the same point and t.
				if (theUtil.eq(st[0], node.t, 1e-9) && !isBoundary && !theUtil.eq0(face.plane.z, 1e-9)) {
					
					// Just touching the edge, continue onto adjacent faces
					for(Face adjFace : edge.faces) {
						if (closed.add(adjFace))
							open.push(new TraceNode(node, adjFace, node.p, node.t));
					}
				} else {
					
					// A strictly earlier hit discards the ties collected so far, while equal hits
					// accumulate; for example, hits at 0.4, 0.4 and then 0.3 leave only the 0.3
					// hit.
					if (theUtil.lt(st[0], earlyIsect, 1e-9))
						isects.clear();
					
					earlyIsect = st[0];
					isects.add(new Pair<Edge,Double>(edge, st[1]));
				}
			}
			
			if (!isects.isEmpty()) {
				
				// For a first step from v, the midpoint of the line up to the first crossing must
				// lie on the face. For example, a crossing at 0.6 is checked at 0.3, which
				// discards seeded faces that the line does not enter.
				if (node.parent == null) {
					
					// Verify that a point along the line is actually
					// inside the face
					
					Point3d mid = Util3D.linePoint(v.loc, dir, earlyIsect * 0.5);
					projectAlongZ(mid, mid, face.plane);
					if (model.testPointOnFace(face, mid).outside)
						continue;
				}
				
				// Get all linking edges
				for(Pair<Edge,Double> isect : isects) {
					
					Point3d isectLoc = isect.v1.curve.get(isect.v2);
					// The target has been reached when the trace crosses the target edge or, with
					// no target edge, meets the target point.
					if ((bedge != null && isect.v1 == bedge) ||
							(bedge == null && pOnEdge.epsilonEquals(isectLoc, 1e-9))) {
						
						TraceNode finalNode = new TraceNode(node, face, pOnEdge, 1.0);
						return finalNode.toList();
					}
					
					// Crossing any other boundary edge ends this branch.
					if (ecfr.isBoundary(isect.v1))
						continue;
					
					// A crossing strictly inside an edge that may not be split abandons the whole
					// trace, not just this branch.
					if (theUtil.gt0(isect.v2, 1e-9) &&
							theUtil.lt(isect.v2, 1.0, 1e-9) &&
							!ecfr.canSplit(isect.v1))
					{
						return Collections.emptyList();
					}
					
					for(Face adjFace : isect.v1.faces) {
						if (closed.add(adjFace)) {
							open.push(new TraceNode(node, adjFace, isectLoc, earlyIsect));
						}
					}
				}
			}
		}
		return Collections.emptyList();
	}
	
	
	/**
	 * Intersects two XY segments and returns {parameter on l1, parameter on l2}, or null. For
	 * collinear segments it returns the start of the overlap. For example, l1 (0,0)→(10,0) and l2
	 * (6,0)→(2,0) give {0.2, 1.0}.
	 */
	private static double[] isect(Point2d l1a, Point2d l1b, Point2d l2a, Point2d l2b) {
		
		double[] st = Inter2D.isectLineLine(l1a, Util2D.vector(l1a, l1b),
				l2a, Util2D.vector(l2a, l2b), 1e-12);
		
		if (st == null) {
			
			// Is l2 in-line with l1?
			double vx = l1b.x - l1a.x;
			double vy = l1b.y - l1a.y;
			double distsq = Inter2D.distSqToNearestPtOnLine(l1a.x, l1a.y, vx, vy, l2a.x, l2a.y);
			if (theUtil.eq0(distsq, 1e-9)) {
				
				double t1 = Inter2D.nearestTOnLine(l1a.x, l1a.y, vx, vy, l2a.x, l2a.y);
				double t2 = Inter2D.nearestTOnLine(l1a.x, l1a.y, vx, vy, l2b.x, l2b.y);
				
				double t1l2 = 0.0;
				if (t2 < t1) {
					// Swap
					double temp = t2;
					t2 = t1;
					t1 = temp;
					
					t1l2 = 1.0;
				}
				
				if (theUtil.le(t1, 1.0, 1e-9) && theUtil.ge0(t2, 1e-9))
					return new double[] { Math.max(0.0, t1), t1l2 };
			}
			
			return null;
		}
		// A result outside [0,1] beyond tolerance means the segments miss each other.
		if (!Util.clampTIfValid(st, 0.0, 1.0, 1e-9))
			return null;
		
		return st;
	}
	
	
	/**
	 * Reusable spatial query for the edge search; set must be called before each query to load a
	 * segment clipped to a face.
	 */
	private static class EdgeTreeTest implements ITest<AABox> {
		
		public AABox bounds;
		public Point3d p1, p2;
		public Vector3d dir;
		
		
		public EdgeTreeTest() {
			
		}
		
		
		/**
		 * Projects both points onto the face plane along z and clips the line to the face's
		 * bounding box. Returns false when the line misses that box.
		 */
		public boolean set(Face face, Point3d p1, Point3d p2) {
			
			AABox fbounds = face.getBounds();
			
			p1 = new Point3d(p1);
			projectAlongZ(p1, p1, face.plane);
			
			p2 = new Point3d(p2);
			projectAlongZ(p2, p2, face.plane);
			
			Vector3d dir = Util3D.vector(p1, p2);
			
			double[] isect = Inter3D.lineAABoxIsect(p1, dir, fbounds.getMin(), fbounds.getMax(), 1e-9);
			if (isect == null)
				return false;
			
			double mint = Math.max(0.0, isect[0]);
			double maxt = Math.min(1.0, isect[1]);
			
			this.p1 = Util3D.linePoint(p1, dir, mint);
			this.p2 = Util3D.linePoint(p1, dir, maxt);
			
			this.dir = Util3D.vector(this.p1, this.p2);

			// A segment that has collapsed to a point is tested as a point box.
			if (this.p1.epsilonEquals(this.p2, 1e-9)) {
				this.bounds = new AABox(p1);
			} else {
				Vector3d testVec = Util3D.normalize(this.dir);
				
				// A direction within 0.001 of an axis is tested through the segment's bounding box
				// rather than by line intersection.
				if (theUtil.eq(Math.abs(testVec.dot(GeomConstants.VEC3D_XPOS)), 1.0, 0.001) ||
					theUtil.eq(Math.abs(testVec.dot(GeomConstants.VEC3D_YPOS)), 1.0, 0.001) ||
					theUtil.eq(Math.abs(testVec.dot(GeomConstants.VEC3D_ZPOS)), 1.0, 0.001))
				{
					// Axis-aligned direction: test against the segment's bounding box
					this.bounds = new AABox();
					this.bounds.add(new Point3d[] { this.p1, this.p2 });
				} else {
					this.bounds = null; // line testing is fine
				}
			}
			
			return true;
		}


		@Override
		public Containment test(AABox bb) {
			
			if (this.bounds != null) {
				return this.bounds.test(bb, 1e-9);
			}
			
			// Search for first entry/exit points
			double[] isect = Inter3D.lineAABoxIsect(p1, dir, bb.getMin(), bb.getMax(), 1e-9);
			
			if (isect == null)
				return Containment.OUTSIDE;
			
			return (theUtil.le(isect[0], 1.0, 1e-9) && theUtil.ge0(isect[1], 1e-9)) ?
					Containment.INTERSECTS : Containment.OUTSIDE;
		}
	}
	
	
	/**
	 * Node in the chain of faces crossed by a trace, linked back to the seed node at v.
	 */
	private static class TraceNode {
		
		public final TraceNode parent;
		public final Face face;
		public final Point3d p;
		public final double t; // Offset into this line segment (1.0 if this is the end)
		
		
		public TraceNode(TraceNode parent, Face face, Point3d p, double t) {
			
			this.parent = parent;
			this.p = p;
			this.face = face;
			this.t = t;
		}
		
		
		/**
		 * Walks from this node up to the root, so the points run from the end of the trace back to
		 * v.loc.
		 */
		public List<Point3d> toList() {
			
			ArrayList<Point3d> points = new ArrayList<Point3d>();
			TraceNode node = this;
			while(node != null) {
				
				points.add(node.p);
				node = node.parent;
			}
			return points;
		}
	}
	
	
	/**
	 * Solves the plane equation ax + by + cz + w = 0 for z at the input's x and y. For example, a
	 * = b = 0, c = 1 and w = −5 give z = 5. A vertical plane copies the point unchanged, and pOut
	 * may be the same object as pIn.
	 */
	private static void projectAlongZ(Point3d pOut, Point3d pIn, Plane3d plane) {
		
		if (plane.z == 0.0) {
			pOut.set(pIn);
			return;
		}
		
		double newz = -(plane.w + plane.x * pIn.x + plane.y * pIn.y) / plane.z;
		pOut.set(pIn.x, pIn.y, newz);
	}
	
	
	private static void to2d(Point3d p, Point2d p2d) {
		
		p2d.set(p.x, p.y);
	}
	
	
	private static Point2d to2d(Point3d p) {
		
		return new Point2d(p.x, p.y);
	}
	
	
	/**
	 * isBoundary edges bound the face groups and stop traces. isInternal edges with fewer than two
	 * faces are ignored while tracing. canSplit decides whether a trace may cross an edge's
	 * interior.
	 */
	public interface IEdgeClassifier {
		
		public boolean isBoundary(Edge e);
		public boolean isInternal(Edge e);
		public boolean canSplit(Edge e);
	}
}

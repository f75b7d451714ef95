/*
 * Holds a triangle mesh with winged-edge adjacency and answers spatial and movement queries on it.
 * An R-tree of tri bounding boxes serves point location and box searches. Flood searches over tri
 * adjacency find nearby edges, swept-shape wall hits, straight-line edge crossings and path
 * obstructions, with PathChange or edge filters deciding which edges may be crossed. Per-radius
 * travellable edge ranges (SplitEdge) are built by shrinkInternalEdgesFromBoundary(Collection) and
 * must exist before getShortenedEdges and the methods that call it are used. Serialization writes
 * vertex and tri adjacency after the default fields and rebuilds the transient R-tree on read.
 */
package inferno.data2;

import inferno.geom.Inter;
import inferno.geom.PreciseGeom;
import inferno.geom.Util;
import inferno.sim.Engine;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathFilters;
import inferno.util.IdSet;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.DoubleSupplier;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple2d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.Inter2D;
import melvotra.geometry.Inter3D;
import melvotra.geometry.RTree;
import melvotra.geometry.Util2D;
import melvotra.geometry.Util3D;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.util.Filters;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.ListMap;
import melvotra.util.Pair;
import melvotra.util.Predicates;
import melvotra.util.theUtil;

public class Mesh implements java.io.Serializable {
	static final long serialVersionUID = 1;

	private static final Logger LOGGER = Logger.getLogger(Mesh.class.getName());
	
	/**
	 * Vertices gathered from the edges and tris passed to the constructor, deduplicated by
	 * identity and sorted by ascending id.
	 */
	private final Vertex[] d_verts;
	private final WingedEdge[] d_edges;
	private final Tri[] d_tris;
	
	/**
	 * Edges whose isBoundary() was true at construction time; getBoundaryEdges returns this same
	 * array, not a copy.
	 */
	private final WingedEdge[] d_boundaryEdges;
	/**
	 * Maps a cached radius to an array indexed by edge id that holds each edge's travellable t
	 * ranges for that radius; lookups take the smallest key at or above the requested radius.
	 * Empty until shrinkInternalEdgesFromBoundary(Collection) fills it.
	 */
	private NavigableMap<Double,SplitEdge[]> d_trimmedMeshes;
	
	
	/**
	 * Spatial index over tri bounding boxes; it is transient, so readObject rebuilds it through
	 * generateTriFinder.
	 */
	private transient RTree<Tri> d_triFinder;

	/**
	 * Distance between the min and max corners of the R-tree's overall box, i.e. the diagonal of
	 * the whole mesh; getCrossedEdgesImpl scales it to bound an unlimited trace.
	 */
	private transient Double d_cachedModelExtents = null;

	/**
	 * Builds the vertex list from both edge endpoints and tri corners, so a vertex used by only
	 * one of them still appears; the edge and tri arrays keep the collections' iteration order.
	 */
	public Mesh(Collection<WingedEdge> edges, Collection<Tri> tris) {
		LinkedIdentityHashSet<Vertex> verts = new LinkedIdentityHashSet<>();
		for (WingedEdge edge : edges) {
			verts.add(edge.base.n1);
			verts.add(edge.base.n2);
		}
		for (Tri tri : tris) {
			for (int m=0; m<3; m++) {
				verts.add(tri.v[m]);
			}
		}
		d_verts = verts.toArray(new Vertex[verts.size()]);
		Arrays.sort(d_verts, Comparator.comparing(v -> v.id));

		d_edges = edges.toArray(new WingedEdge[edges.size()]);
		d_tris = tris.toArray(new Tri[tris.size()]);

		ArrayList<WingedEdge> boundaryEdges = new ArrayList<>(d_edges.length);
		for (WingedEdge edge : d_edges) {
			if (edge.isBoundary()) {
				boundaryEdges.add(edge);
			}
		}
		d_boundaryEdges = boundaryEdges.toArray(new WingedEdge[boundaryEdges.size()]);

		// The R-tree and cached extents must be ready before any point query; the trimmed-edge map
		// starts empty.
		generateTriFinder();
		
		d_trimmedMeshes = new TreeMap<>();
	}

	/**
	 * Rebuilds the tri index and recomputes the model diagonal; used at construction and after
	 * deserialization because both fields are transient.
	 */
	private void generateTriFinder() {
		d_triFinder = new RTree<>();
		for (Tri tri : d_tris) {
			d_triFinder.insert(tri.getBoundingBox(), tri);
		}
		AABox modelBounds = d_triFinder.getBoundingBox();
		d_cachedModelExtents = modelBounds.getMin().distance(modelBounds.getMax());
	}
	
	/**
	 * Adjacency is written after the default field data, vertices before tris; readObject reads in
	 * the same order, so the two loops must stay in matching order.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		//Verts & tris must be written to stream first, others will refresh their pointers in their readObject()
		out.defaultWriteObject();

		for (Vertex v : d_verts) {
			v.writeAdjacency(out);
		}
		for (Tri t : d_tris) {
			t.writeAdjacency(out);
		}
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();

		for (Vertex v : d_verts) {
			v.readAdjacency(in);
		}
		for (Tri t : d_tris) {
			t.readAdjacency(in);
		}
		
		// The R-tree is not in the stream, so it is rebuilt only after adjacency has been
		// restored.
		generateTriFinder();
	}
	
	public double dtModified() {
		return 0;
	}


	public WingedEdge[] getBoundaryEdges() {
		return d_boundaryEdges;
	}

	/**
	 * Sets bit 0x2 on every tri whose normal z fails theUtil.ge0 with tolerance 1e-12, then for
	 * each such tri floods outward on a worker thread, setting bit 0x1 on the tris reached within
	 * the search distance. The supplier is called at most once, and only when at least one such
	 * tri exists; the method blocks until all floods finish.
	 */
	public void initTriFlags(DoubleSupplier getMaxInverseTriSearchDist) {
		// One-element array so the value captured by the lambdas can be filled lazily; it stays
		// NaN when no tri qualifies.
		double[] searchDistSq = {Double.NaN};
		
		ExecutorService es = null;
		for (Tri tri : d_tris) {
			if (!theUtil.ge0(tri.normal.z, 1e-12)) {
				// Flags are updated under the tri's monitor because flood tasks on other threads
				// may set bit 0x1 on the same tri at the same time.
				synchronized(tri) {
					tri.flags |= 0x2;
				}
				
				if (Double.isNaN(searchDistSq[0])) {
					searchDistSq[0] = getMaxInverseTriSearchDist.getAsDouble();
					// Squared once here so every flood compares squared distances; a supplied
					// distance of 3 gives a threshold of 9.
					searchDistSq[0] *= searchDistSq[0];
				}
				
				//Execute mark in a thread
				if (es == null) {
					// The pool is created only on the first qualifying tri, so a mesh with none
					// starts no threads.
					es = Executors.newFixedThreadPool(Engine.getNumProcThreads());
				}
				es.submit(() -> {
					markTrisNearInverseTri(tri, searchDistSq[0]);
				});
			}
		}

		if (es != null) {
			// shutdown lets queued floods run to completion; the wait has no practical time limit,
			// so this returns only after every flood completes or the thread is interrupted.
			es.shutdown();
			try {
				es.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Depth-first flood from seedTri across edge-adjacent tris. Each visited tri, the seed
	 * included, gets bit 0x1. A neighbour is entered only if the shared edge lies within the
	 * squared search distance of the seed tri in 2D, which keeps the flood local on large
	 * connected meshes. The closed set is filled before the distance test, so a neighbour rejected
	 * once is never re-tested through another edge.
	 */
	private static void markTrisNearInverseTri(Tri seedTri, double searchDistSq) {
		//Flood out from the inverted tri, flagging every tri reached within the search distance
		Set<Tri> closed = new IdentityHashSet<>();
		closed.add(seedTri);
		Deque<Tri> open = new ArrayDeque<>();
		open.push(seedTri);
		while (!open.isEmpty()) {
			Tri tri = open.pop();
			
			synchronized(tri) {
				tri.flags |= 0x1;
			}

			for (int m=0; m<3; m++) {
				WingedEdge edge = tri.eu[m].wedge;
				Tri adjTri = edge.getAdjTri(tri);
				if (adjTri != null && closed.add(adjTri)) {
					//Check dist
					double distsq = distSqToTri(edge, seedTri);
					if (distsq <= searchDistSq) {
						open.push(adjTri);
					}
				}
			}
		}
	}
	
	/**
	 * Smallest squared 2D distance between edge and any of tri's three edges, ignoring z. Returns
	 * 0 at once when edge is itself one of tri's edges, which holds for every edge of the seed tri
	 * in the flood's first step.
	 */
	private static double distSqToTri(WingedEdge edge, Tri tri) {
		double minDistSq = Double.MAX_VALUE;
		
		double[] st = new double[2];
		for (int m=0; m<3; m++) {
			WingedEdge tedge = tri.eu[m].wedge;
			if (tedge == edge) {
				return 0;
			}
			
			//Find closest pts between edge and tedge:
			Inter3D.getNearestTLinesegLineSeg(edge.p1().x, edge.p1().y, 0,  edge.p2().x, edge.p2().y, 0,
				tedge.p1().x, tedge.p1().y, 0,  tedge.p2().x, tedge.p2().y, 0, 1e-9, st);
			// Both segments were flattened to z=0 for the nearest-parameter search, so st holds
			// parameters along edge and tedge; the points are evaluated on the real edges and then
			// compared in 2D only.
			Point3d pedge = edge.get(st[0]);
			Point3d ptedge = tedge.get(st[1]);
			double distSq = Util2D.distanceSq(pedge.x, pedge.y, ptedge.x, ptedge.y);
			if (distSq < minDistSq) {
				minDistSq = distSq;
			}
		}
		
		return minDistSq;
	}

	/**
	 * Scans every tri linearly instead of using the R-tree, intersecting the line through l1
	 * towards l2 with each tri's plane and keeping hits inside the tri. Hits are keyed by squared
	 * distance from l1, so the TreeMap's first value is the nearest; two hits at exactly the same
	 * distance keep the later one. Writes the hit into isect, and returns null with isect
	 * untouched when nothing is hit.
	 */
	public Tri getTri(Point3d isect, Point3d l1, Point3d l2) {
		//Return tri nearest to source point (if multiple intersections parallel to line) 
		TreeMap<Double,TriPoint> isects = new TreeMap<>();
		Vector3d lineDir = Inter.normalize(Inter.vector(l1, l2));
		for (Tri tri : d_tris) {
			Point3d isectResult = lineTriIntersection(l1, lineDir, tri);
			if (isectResult != null) {
				TriPoint p = new TriPoint(tri, isectResult);
				isects.put(l1.distanceSquared(isectResult), p);
			}
		}
		
		if (isects.isEmpty()) {
			return null;
		}
		
		TriPoint result = isects.values().iterator().next();
		isect.set(result.p);
		return result.tri;
	}
	
	public List<Tri> findTris(ITest<AABox> test) {
		return findTris(test, Filters.acceptAll(Tri.class));
	}
	
	/**
	 * Collects tris whose boxes the R-tree reports for the test, dropping those the filter
	 * rejects; order follows the R-tree traversal.
	 */
	public List<Tri> findTris(ITest<AABox> test, Predicate<Tri> filter) {
		List<Tri> result = new ArrayList<>();
		d_triFinder.find(test, new IResult<Tri>() {
			@Override public void mark(Tri obj, Containment ctmt) {
				if (!filter.test(obj)) {
					return;
				}
				result.add(obj);
			}
		});

		return result;
	}
	
	public Collection<WingedEdge> findEdges(ITest<AABox> test) {
		return findEdges(test, Filters.acceptAll(WingedEdge.class));
	}
	
	/**
	 * Candidate edges come only from tris the box test finds; an edge is kept when the filter
	 * accepts it and the box spanned by its two endpoints also passes the test. The identity set
	 * drops edges shared by two found tris.
	 */
	public Collection<WingedEdge> findEdges(ITest<AABox> test, Predicate<WingedEdge> filter) {
		List<Tri> tris = findTris(test);
		Set<WingedEdge> edges = new IdentityHashSet<>();

		//TODO handle case of edge that intersects test but with both endpts outside
		AABox bounds = new AABox();
		for (Tri tri : tris) {
			for (int m=0; m<3; m++) {
				WingedEdge edge = tri.eu[m].wedge;
				if (!edges.contains(edge) && filter.test(edge)) {
					// One AABox is reused for every edge, so it must be reset before the endpoints
					// are added.
					bounds.reset();
					bounds.add(edge.p1());
					bounds.add(edge.p2());
					if (test.test(bounds).positive) {
						edges.add(edge);
					}
				}
			}
		}
		
		return edges;
	}

	/**
	 * Returns the first tri whose box contains p within 1e-6, whose plane value at p is within
	 * 1e-6 of zero and which contains p exactly. Throwing CancellationException from the callback
	 * stops the R-tree walk early; it is caught below, so null means no tri matched.
	 */
	public Tri getTri(final Point3d p) {
		final Tri[] result = new Tri[] {null};
		try {
			d_triFinder.find(new ITest<AABox>() {
				@Override public Containment test(AABox bb) {
					return bb.contains(p, 1e-6) ? Containment.INTERSECTS : Containment.OUTSIDE;
				}
			}, new IResult<Tri>() {
				@Override public void mark(Tri obj, Containment ctmt) {
					// The box test only answers INTERSECTS or OUTSIDE, so the R-tree is expected
					// never to report INSIDE here.
					assert ctmt != Containment.INSIDE;
					double pDist = obj.plane.dot(p);
					if (Math.abs(pDist) <= 1e-6 && obj.containsExact(p)) {
						result[0] = obj;
						throw new CancellationException();
					}
				}
			});
		}
		catch (CancellationException e) { }

		return result[0];
	}
	
	/**
	 * Find tris adjacent to this point (multiple containers result from the point being directly
	 * on a shared edge or vertex). Tolerance is 1e-6
	 */
	public List<Tri> getTris(final Point3d p) {
		// Sized for two, the usual count when p is on an edge shared by two tris; a point on a
		// vertex can match more.
		final List<Tri> tris = new ArrayList<>(2);
		d_triFinder.find(new ITest<AABox>() {
			@Override public Containment test(AABox bb) {
				return bb.contains(p, 1e-6) ? Containment.INTERSECTS : Containment.OUTSIDE;
			}
		}, new IResult<Tri>() {
			@Override public void mark(Tri obj, Containment ctmt) {
				assert ctmt != Containment.INSIDE;
				double pDist = obj.plane.dot(p);
				if (Math.abs(pDist) <= 1e-6 && obj.containsExact(p)) {
					tris.add(obj);
				}
			}
		});
		return tris;
	}
	
	/**
	 * Same search as getTris(Point3d), but the in-tri check uses Tri.test with the caller's
	 * tolerance and accepts any result other than OUTSIDE; the box and plane checks still use the
	 * fixed 1e-6.
	 */
	public List<Tri> getTris(final Point3d p, final double tolerance) {
		final List<Tri> tris = new ArrayList<>(2);
		d_triFinder.find(new ITest<AABox>() {
			@Override public Containment test(AABox bb) {
				return bb.contains(p, 1e-6) ? Containment.INTERSECTS : Containment.OUTSIDE;
			}
		}, new IResult<Tri>() {
			@Override public void mark(Tri obj, Containment ctmt) {
				assert ctmt != Containment.INSIDE;
				double pDist = obj.plane.dot(p);
				if (Math.abs(pDist) <= 1e-6) {
					//Check if p interior or strictly boundary
					if (!obj.test(p, tolerance).equals(Tri.PointTest.OUTSIDE)) {
						tris.add(obj);
					}
				}
			}
		});
		return tris;
	}

	/**
	 * True when two vertices coincide in x and y within 1e-6, whatever their z.
	 */
	private static boolean eq2d(Vertex v1, Vertex v2) {
		return theUtil.eq(v1.p.x, v2.p.x, 1e-6) && theUtil.eq(v1.p.y, v2.p.y, 1e-6);
	}

	/**
	 * z component of the 3D cross product of two 2D vectors: positive when v2 turns
	 * counterclockwise from v1, e.g. (1,0) and (0,1) give 1.
	 */
	private static double cross2d(double v1x, double v1y, double v2x, double v2y) {
		return v1x*v2y - v2x*v1y;
	}
	
	/**
	 * Pairs an edge with its squared 2D distance from a query point; ordering is by that distance,
	 * so sorting puts the nearest edge first.
	 */
	public static final class EdgeDist implements Comparable<EdgeDist> {
		public final WingedEdge edge;
		public final double distSq;

		public EdgeDist(WingedEdge edge, double distSq) {
			this.edge = edge;
			this.distSq = distSq;
		}

		@Override public int compareTo(EdgeDist o) {
			return Double.compare(this.distSq, o.distSq);
		}
	}

	//Can return enclosing edges
	public List<EdgeDist> getCloseBoundaries(Tri tri, Point3d pt, ANode currNode, double maxRadius, Predicate<PathChange> edgeCrossFilter) {
		return getCloseBoundaries(tri, pt, currNode, maxRadius, maxRadius, edgeCrossFilter);
	}
	
	/**
	 * Keeps an edge exactly when the combination of EdgeFilters.rejectAllBoundaries() and
	 * edgeCrossFilter rejects it, so boundary edges and edges the crossing filter refuses are
	 * gathered by getCloseEdges.
	 */
	public List<EdgeDist> getCloseBoundaries(Tri tri, Point3d pt, ANode currNode, double maxRadius, double maxSearchRadius, Predicate<PathChange> edgeCrossFilter) {
		Predicate<PathChange> includeFilter = rejectBoundaries(edgeCrossFilter).negate();
		return getCloseEdges(tri, pt, currNode, maxRadius, maxSearchRadius, includeFilter);
	}

	/**
	 * Returns all edges combinatorially within maxRadius of tri and the nearest distance is calculated as the nearest distance of the pt to the edge in 2D.
	 */
	public List<EdgeDist> getCloseEdges(Tri tri, Point3d pt, ANode currNode, double maxRadius, Predicate<PathChange> includeFilter) {
		return getCloseEdges(tri, pt, currNode, maxRadius, maxRadius, includeFilter);
	}

	/**
	 * Breadth-first walk over tris from tri, collecting edges whose 2D distance to pt is within
	 * maxRadius and that includeFilter accepts, while maxSearchRadius bounds how far the walk
	 * spreads. Vertical edges (stacked endpoints) and boundary edges may be reported but are never
	 * walked through. Vertices that touch a vertical edge act as pivots: an edge seen from a
	 * different side of a pivot than its parent branch recorded is dropped, so the walk cannot
	 * wrap around vertical walls. The result is sorted nearest first.
	 */
	public List<EdgeDist> getCloseEdges(Tri tri, Point3d pt, ANode currNode, double maxRadius, double maxSearchRadius, Predicate<PathChange> includeFilter) {
		// A zero radius returns at once, before the start tri is examined.
		if (maxRadius == 0) {
			return Collections.emptyList();
		}
		
		// Immutable empty list until the first hit, so searches that find nothing allocate no
		// list.
		List<EdgeDist> closeEdges = Collections.emptyList(); //its ok we never modify this
		double maxSearchDistSq = maxSearchRadius * maxSearchRadius;
		double maxDistSq = maxRadius * maxRadius;
		Set<Tri> closed = new IdSet<>();
		Deque<CloseEdgeNode> open = new ArrayDeque<>();
		open.add(new CloseEdgeNode(null, tri, 0, Collections.emptyMap()));
		PathChange pc = new PathChange();

		// Pivot direction per 2D vertex position, shared across the whole walk so each pivot's
		// direction from pt is computed once.
		Map<EPoint2d,Vector2d> pivotThresholds = new ListMap<>();
		EPoint2d tempPt2d = new EPoint2d();
		// Per-tri scratch: pivots[m] is vertex m's pivot direction, or null when the vertex is out
		// of search range or is not a pivot.
		Vector2d[] pivots = new Vector2d[3];
		while (!open.isEmpty()) {
			// Taken from the head while children are added at the tail, so tris are expanded in
			// breadth-first order.
			CloseEdgeNode node = open.remove();

			for (int m=0; m<3; m++) {
				Vertex v = node.tri.v[m];
				double distsq = distsq2d(v.p, pt);
				if (distsq > maxSearchDistSq) {
					pivots[m] = null;
				}
				else {
					//check if vertex is pivot, if so check against threshold
					tempPt2d.set(v.p.x, v.p.y);
					Vector2d threshold = pivotThresholds.get(tempPt2d);
					// Non-pivot vertices get no entry, so isPivotVert is re-evaluated each time
					// they are met. The threshold is the unit 2D direction from pt to the pivot;
					// pt (0,0) and pivot (3,4) give (0.6,0.8).
					if (threshold == null && isPivotVert(v)) {
						threshold = new Vector2d(v.p.x - pt.x, v.p.y - pt.y);
						Util2D.safeNormalize(threshold, 1e-9);
						pivotThresholds.put(new EPoint2d(tempPt2d), threshold);
					}
					pivots[m] = threshold;
				}
			}

			for (int m=0; m<3; m++) {
				Tri adjTri = node.tri.t[m];
				WingedEdgeUse eu = node.tri.eu[m];
				WingedEdge edge = eu.wedge;
				// Skips the edge the walk came in through and edges leading into tris already
				// expanded.
				if (edge == node.edge || (adjTri != null && closed.contains(adjTri))) {
					continue;
				}

				double distSq = nearestDistToEdgeSq(pt, edge);
				if (distSq > maxSearchDistSq) {
					continue;
				}

				// Vertical edges have no 2D extent, so neither the pivot test nor the side test
				// can apply to them.
				boolean vertical = isVertical(edge);

				Map<EPoint2d,PivotVert> pivotSides = Collections.emptyMap();
				if (!vertical) {
					//Test if edge on other side of pivots, if so reject, else accept pt
					Vector2d pivotThreshold1 = pivots[m];
					Vector2d pivotThreshold2 = pivots[(m+1)%3];

					if (pivotThreshold1 != null || pivotThreshold2 != null) {
						//updated values for child 2d points
						pivotSides = new ListMap<>();
						
						// Each call treats one endpoint as the pivot and checks the other
						// endpoint's side; either failing drops this edge and stops the walk from
						// passing through it.
						if (!testPivot(node.pivotSides, pivotSides, pt, pivotThreshold1, edge, eu.n1(), eu.n2().p, tempPt2d)) {
							continue;
						}
						if (!testPivot(node.pivotSides, pivotSides, pt, pivotThreshold2, edge, eu.n2(), eu.n1().p, tempPt2d)) {
							continue;
						}
					}
				}

				//TODO doorways don't exist for physically open doors?
				Tri side = !vertical ? whichSide(edge, pt) : null;
				boolean reject;
				if (side != null) {
					pc.set(edge.getAdjTri(side), edge);
					reject = !includeFilter.test(pc);
				}
				else {
					//Side undetermined (vertical edge or pt on the edge line)
					Tri crossTri;
					if (edge.isInternal()) {
						// Uses the tri being expanded, node.tri, as the reference for which
						// neighbour the crossing leads into.
						crossTri = edge.getAdjTri(node.tri);
					}
					else {
						//this covers vertical edges handling crossing tri (edge could also be boundary)
						ANode adjNode = edge.getAdjNode(currNode);
						crossTri = edge.getTri(adjNode);
					}
					
					pc.set(crossTri, edge);
					reject = !includeFilter.test(pc);
				}

				// A rejected edge is not reported, but the walk still continues past it below;
				// only maxRadius, not maxSearchRadius, limits what is reported.
				if (!reject && distSq <= maxDistSq) {
					if (closeEdges.isEmpty()) {
						closeEdges = new ArrayList<>();
					}
					closeEdges.add(new EdgeDist(edge, distSq));
				}
				
				// Children carry the pivot sides recorded for this edge, so the next tri is tested
				// against them.
				if (adjTri != null && !vertical && !edge.isBoundary()) {
					open.add(new CloseEdgeNode(edge, adjTri, distSq, pivotSides));
				}
			}
			// A tri is marked closed only after its three edges are handled, so it can be queued
			// more than once before it is expanded.
			closed.add(node.tri);
		}

		if (!closeEdges.isEmpty()) {
			Collections.sort(closeEdges);
		}
		return closeEdges;
	}
	
	/**
	 * Point2d whose equals matches any Tuple2d within 1e-9 per component, used as a key so nearly
	 * coincident vertices share one pivot record.
	 */
	private static class EPoint2d extends Point2d {
		public EPoint2d() { }
		public EPoint2d(double x, double y) { super(x, y); }
		public EPoint2d(Tuple2d p) { super(p); }

		@Override public boolean equals(Object obj) {
			return obj == this || obj instanceof Tuple2d && super.epsilonEquals((Tuple2d)obj, 1e-9);
		}
	}
	
	/**
	 * Walk state for getCloseEdges: the edge crossed to reach tri, that edge's squared 2D
	 * distance, and the pivot sides recorded along this branch.
	 */
	private static class CloseEdgeNode {
		public final WingedEdge edge;
		public final Tri tri;
		public final double distsq;
		public final Map<EPoint2d,PivotVert> pivotSides;
		public CloseEdgeNode(WingedEdge edge, Tri tri, double distsq, Map<EPoint2d,PivotVert> pivotSides) {
			this.edge = edge;
			this.tri = tri;
			this.distsq = distsq;
			this.pivotSides = pivotSides;
		}
	}
	
	/**
	 * Side of a pivot's ray recorded for a 2D point, with the vertex the side was first recorded
	 * against; dir true means the positive side.
	 */
	private static class PivotVert {
		public final Vertex vert;
		public final boolean dir;
		public PivotVert(Vertex vert, boolean dir) {
			this.vert = vert;
			this.dir = dir;
		}
	}
	
	/**
	 * True when any edge of any tri around v has v as an endpoint and is vertical in 2D.
	 */
	private static boolean isPivotVert(Vertex v) {
		for (Tri tri : v.t) {
			for (int m=0; m<3; m++) {
				WingedEdge edge = tri.eu[m].wedge;
				if ((edge.v1() == v || edge.v2() == v) && isVertical(edge)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Endpoints coincide in x and y within a squared tolerance of 1e-9; an edge from (1,1,0) to
	 * (1,1,5) qualifies.
	 */
	private static boolean isVertical(WingedEdge edge) {
		Point3d l1 = edge.p1();
		Point3d l2 = edge.p2();
		double dx = l2.x - l1.x;
		double dy = l2.y - l1.y;
		return theUtil.eq0(dx*dx + dy*dy, 1e-9);
	}

	/**
	 * Checks one endpoint of an edge acting as a pivot. With no pivot direction it records nothing
	 * and passes. Otherwise it finds on which side of the ray from thresholdPt along thresholdDir
	 * the other endpoint lies. A clear side disagreeing with the parent's record at this 2D point
	 * fails only when that record came from a different pivot vertex; for the same vertex the old
	 * side is kept. A side near zero inherits the parent's. The resulting side and its originating
	 * vertex go into currSides.
	 */
	private static boolean testPivot(Map<EPoint2d,PivotVert> prevSides, Map<EPoint2d,PivotVert> currSides,
			Point3d thresholdPt, Vector2d thresholdDir, WingedEdge edge, Vertex pivotPt, Point3d otherEdgePt, EPoint2d tempPt2d) {
		if (thresholdDir != null) {
			tempPt2d.set(pivotPt.p.x, pivotPt.p.y);
			PivotVert prevSide = prevSides.get(tempPt2d);
			Boolean newSide = null;
			double newSideV = whichSide(thresholdPt, thresholdDir, otherEdgePt);
			if (!theUtil.eq0(newSideV, 1e-9)) {
				newSide = (newSideV > 0);
				if (prevSide != null && newSide != prevSide.dir) {
					if (prevSide.vert != pivotPt) {
						return false; //transitive pivot invalidates
					}
					newSide = prevSide.dir;
				}
			}
			else {
				newSide = prevSide != null ? prevSide.dir : null;
			}
			
			if (newSide != null) {
				Vertex vert = prevSide != null ? prevSide.vert : pivotPt;
				currSides.put(new EPoint2d(tempPt2d), new PivotVert(vert, newSide));
			}
		}
		return true;
	}

	/**
	 * Sine of the angle from lDir to the direction of p from l1, since lDir is unit and the offset
	 * is normalised; lDir (1,0) and offset (0,2) give 1. An offset shorter than the tolerance is
	 * left unnormalised and yields a value near zero.
	 */
	private static double whichSide(Point3d l1, Vector2d lDir, Point3d p) {
		//dir is unit vector, p is pt to side test
		double dx = p.x - l1.x;
		double dy = p.y - l1.y;
		double lensq = dx*dx + dy*dy;
		if (theUtil.gt0(lensq, 1e-9)) {
			double ilen = 1d / Math.sqrt(lensq);
			dx *= ilen;
			dy *= ilen;
		}
		return Util2D.cross(lDir.x, lDir.y, dx, dy);
	}

	private static double distsq2d(Point3d p1, Point3d p2) {
		double dx = p2.x - p1.x;
		double dy = p2.y - p1.y;
		return dx*dx + dy*dy;
	}

	/**
	 * Tri on the side of edge where p lies, or null when p is on the edge's line within 1e-6. An
	 * edge with only one tri returns that tri whatever p is.
	 */
	private static Tri whichSide(WingedEdge edge, Point3d p) {
		//Tri can be null along vertical boundary edges
		if (edge.t1 == null) {
			return edge.t2;
		}
		if (edge.t2 == null) {
			return edge.t1;
		}
		double side = edge.whichSide(p, 1e-6);
		if (side == 0) {
			return null;
		}
		return side > 0 ? edge.t1 : edge.t2;
	}

	/**
	 * Squared 2D distance from the point to the nearest point of the edge segment; z is ignored.
	 */
	private static double nearestDistToEdgeSq(Point3d testPoint, WingedEdge edge) {
		Point3d p1 = edge.base.n1.p;
		Point3d p2 = edge.base.n2.p;
		return Inter2D.distSqToNearestPtOnLineSeg(
			p1.x, p1.y, p2.x, p2.y, testPoint.x, testPoint.y);
	}

	/**
	 * One step of a straight trace across the mesh: the edge crossed, where and into which tri,
	 * the trace time and the velocity inside that tri. Each crossing links back to the previous
	 * one through parent, so the last crossing holds the whole chain.
	 */
	public static class EdgeCrossing implements Comparable<EdgeCrossing> {
		public EdgeCrossing parent;
		public final WingedEdge edge;
		public final TriPoint enterLoc;
		public final Vector3d tangentVel;
		public final Point3d destPt;
		/**
		 * Trace parameter at which the edge is crossed, in multiples of the trace direction
		 * vector.
		 */
		public final double t;
		public final Type type;
		
		public enum Type {
			BOUNDARY(true),
			EXIT(true),
			CROSS(false);
			
			/**
			 * A terminal crossing ends the trace: BOUNDARY and EXIT are terminal, CROSS is not.
			 */
			public final boolean terminal;
			
			Type(boolean terminal) { this.terminal = terminal; }
		}

		public EdgeCrossing(EdgeCrossing parent, WingedEdge edge, Point3d loc, Tri dstTri, Point3d dstPt,
				Vector3d tangentVel, double t, Type type) {
			this.parent = parent;
			this.enterLoc = new TriPoint(dstTri, loc);
			this.destPt = dstPt;
			this.edge = edge;
			this.t = t;
			this.tangentVel = tangentVel;
			this.type = type;
		}
		
		@Override public int compareTo(EdgeCrossing o) {
			return Double.compare(t, o.t);
		}
		
		/**
		 * Position at absolute time t, passing the time elapsed since this crossing to the
		 * single-triangle traversal.
		 */
		public TriPoint traverseInTriangle(double t) {
			return Util.traverseSingleTriangle(enterLoc, tangentVel, t - this.t);
		}

		/**
		 * Walks back from lastCrossing to the latest crossing strictly before t; with none, traces
		 * from start inside its own tri. Otherwise moves from that crossing's entry point along
		 * its tangent velocity for the remaining time: a crossing at t=2 entering at (4,0,0) with
		 * velocity (1,0,0) gives (5,0,0) at t=3. finalizeCrossings must have run so the velocities
		 * follow the path.
		 */
		public static TriPoint find(TriPoint start, Vector3d startDir, EdgeCrossing lastCrossing, double t) {
			//Skip any crossings forward in time further than t, then return the first whose t is less than t AND the traveled position
			for (; lastCrossing != null; lastCrossing = lastCrossing.parent) {
				if (t > lastCrossing.t) {
					break;
				}
			}
			
			if (lastCrossing == null) {
				return Util.traceInTri(start.tri, start.p, startDir, t);
			}

			return new TriPoint(lastCrossing.enterLoc.tri, Util3D.linePoint(lastCrossing.enterLoc.p, lastCrossing.tangentVel, t - lastCrossing.t));
		}
		
		/**
		 * Returns the chain from the first crossing to this one; addFirst while walking parents
		 * reverses the order.
		 */
		public List<EdgeCrossing> flatten() {
			Deque<EdgeCrossing> queue = new ArrayDeque<>();
			for (EdgeCrossing currcross = this; currcross != null; currcross = currcross.parent) {
				queue.addFirst(currcross);
			}
			
			return new ArrayList<>(queue);
		}

		/**
		 * Called on the last crossing of a chain. Projects the final destination and last velocity
		 * onto the last tri's plane along z, then sets each earlier crossing's velocity to the
		 * displacement to the next entry point divided by the time between them: entries (0,0,0)
		 * at t=1 and (2,0,0) at t=2 give (2,0,0). Velocities change in place, so each crossing
		 * needs its own vector.
		 */
		public void finalizeCrossings() {
			//Inplace projection along z of vel at end of crossing and tangentVel of all prior crossings
			EdgeCrossing crossing = this;
			
			Util.projectAlongZ(crossing.destPt, crossing.destPt, crossing.enterLoc.tri.plane);
			Util.projectAlongZEq(crossing.enterLoc.tri.plane, crossing.tangentVel);
			EdgeCrossing nextCrossing = crossing;
			for (crossing = crossing.parent; crossing != null; crossing = crossing.parent) {
				//TODO should finalize crossing vels along XY surface of hybrid edges, not tris
				//TODO might also just calculate vels by dist & time instead of velocity
				double tdiff = nextCrossing.t - crossing.t;
				if (theUtil.gt0(tdiff, 1e-6)) {
					crossing.tangentVel.sub(nextCrossing.enterLoc.p, crossing.enterLoc.p);
					crossing.tangentVel.scale(1d / tdiff);
				}
				else { //Edge case of only two colinear edge crossings at same location (invalid but results in 0,0,0 vel)
					crossing.tangentVel.set(0, 0, 0); // could also wrap whole loop in if != 0
				}
				nextCrossing = crossing;
			}
		}
	}

	/**
	 * Stack entry for getCrossedEdgesImpl: the tri to expand and the crossing that led into it,
	 * null for the start tri.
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
	 * Decides whether crossing edge at the given entry time stops motion. With radius 0, crossings
	 * behind the source never count; at time zero the tri entered is taken from the side dir
	 * points to, and the hit is a boundary edge or one the filter refuses. With a positive radius,
	 * a non-boundary edge the filter accepts is crossable; otherwise the wall normal at p decides,
	 * and only motion into the wall counts as a hit.
	 */
	private static boolean isBoundaryHit(WingedEdge edge, Predicate<PathChange> pathFilter, PathChange pc,
			Tri enterTri, Point3d p, Vector3d dir, double radius, double edgeEnterT) {
		if (radius == 0) {
			if (theUtil.lt0(edgeEnterT, 1e-6)) {
				return false;
			}
			if (theUtil.eq0(edgeEnterT, 1e-6)) {
				double side = edge.whichSide(dir, 1e-9);
				if (side != 0) {
					enterTri = edge.getTri(side);
				}
			}
			return edge.isBoundary() || !pathFilter.test(pc.set(enterTri, edge));
		}
		else {
			// side comes from dir, not from p, so it tells which tri the motion enters.
			double side = edge.whichSide(dir, 1e-9);
			if (side == 0) {
				//Collinear vertical marking true even if only one direction is faulty
				//(worst case is it slightly biases paths to stay within their current 
				//region even if they could take a shortcut)
				if (!edge.isBoundary() && pathFilter.test(pc.set(null, edge))) {
					return false;
				}
			}
			else {
				enterTri = edge.getTri(side);
				if (!edge.isBoundary() && pathFilter.test(pc.set(enterTri, edge))) {
					return false;
				}
			}

			Pair<Vector3d,Point3d> norm = Util.getWallNorm(edge, p);
			if (norm == null) { //Point on horiz edge? - treat as open door
				// With no wall normal, a hit is reported only when dir had a definite side of the
				// edge.
				return side != 0;
			}
			Vector3d wallNorm = norm.v1;
			double dot = wallNorm.x*dir.x + wallNorm.y*dir.y;
			// Wall normal (1,0,0) and dir (-1,0,0) give a dot of -1, a hit; moving along or away
			// from the wall is not one.
			return theUtil.lt0(dot, 1e-6);
		}
	}
	
	

	/**
	 * Unboxes the diagonal cached by generateTriFinder.
	 */
	public double getModelExtents() {
		return d_cachedModelExtents;
	}

	/**
	 * Priority queue entry ordered by ascending criteria, so the tri reached through the nearest
	 * edge is expanded first.
	 */
	private static class QueuedTri implements Comparable<QueuedTri> {
		public final Tri tri;
		public final double criteria;
		
		public QueuedTri(Tri tri, double criteria) {
			this.tri = tri;
			this.criteria = criteria;
		}

		@Override public int compareTo(QueuedTri o) {
			return Double.compare(this.criteria, o.criteria);
		}
	}

	/**
	 * Best-first search for the first edge that stops the shape moving from source along dir
	 * before maxT. Each edge of an expanded tri is swept against a circle of the shape's enclosing
	 * radius, and for PolygonShape also against the polygon; the enter and exit times then filter
	 * edges. Stopping edges keep the earliest enter time; other edges open their adjacent tri
	 * unless the edge is an exit. Returns a BOUNDARY crossing with only edge and time set, or
	 * null.
	 */
	public EdgeCrossing getBoundaryHit(Tri tri, Point3d source, Vector3d dir, Predicate<PathChange> pathFilter,
			double maxT, IAgentBodyShape shape) {
		double radius = shape.getEnclosingRadius();

		double[] st = new double[2];

		Set<Tri> traversedTris = new IdentityHashSet<>();
		PriorityQueue<QueuedTri> open = new PriorityQueue<>();
		WingedEdge bcrossEdge = null;
		double bcrossT = Double.MAX_VALUE;
		
		open.add(new QueuedTri(tri, 0));
		traversedTris.add(tri);
		
		// Converts a 1e-6 distance tolerance into trace-time units; |dir| = 2 gives 5e-7.
		double ttol = 1e-6 / dir.length();

		PathChange pc = new PathChange();

		boolean isVehicle = shape instanceof PolygonShape;
		while (!open.isEmpty()) {
			QueuedTri front = open.remove();
			tri = front.tri;

			for (int m=0; m<3; m++) {
				Tri adjTri = tri.t[m];
				// add returns false for a tri already queued, so each tri is queued once; edges
				// with no adjacent tri are always tested.
				if (adjTri != null && !traversedTris.add(adjTri)) {
					continue;
				}
				
				WingedEdgeUse eu = tri.eu[m];
				
				if (!isVehicle) {
					if (!movingSphereLineSegIsect2d(source, radius, dir, 
						eu.wedge.base.n1.p, eu.wedge.base.n2.p, st, 1e-6)) {
						continue;
					}
				}
				else { //isVehicle
					//TODO just a concept, can optimize & shorten amount of 2d/3d math rearrangement
					//This isn't a full moving cpolygon line seg isect but it is holding the edge pt
					//within the collision radius of a big stationary cpoly
					double[] tempSt = new double[] {st[0], st[1]};
					if (!movingSphereLineSegIsect2d(source, radius, dir, 
						eu.wedge.base.n1.p, eu.wedge.base.n2.p, tempSt, 1e-6)) {
						continue;
					}
					if (!movingPolygonLineSegIsect2d(eu.wedge, (PolygonShape)shape, dir, st, 1e-6)) {
						continue;
					}
				}
				
				double edgeEnterT = st[0];
				double edgeExitT = st[1];
				// Skips edges entered at or after maxT, left before time 0, or left exactly at
				// time 0 with a positive radius; with a zero radius an exit at 0 is kept and
				// judged by isBoundaryHit.
				if (theUtil.ge(edgeEnterT, maxT, ttol) || theUtil.lt0(edgeExitT, ttol) || theUtil.eq0(edgeExitT, ttol) && radius != 0) {
					//Note: if radius==0, then treat edge exit == 0 the same as edge enter == 0
					continue;
				}
				
				if (isBoundaryHit(eu.wedge, pathFilter, pc, adjTri, source, dir, radius, edgeEnterT)) {
					if (edgeEnterT < bcrossT) {
						// Clamped to 0 so a shape already overlapping a wall reports an immediate
						// hit instead of a negative time.
						bcrossT = Math.max(0, edgeEnterT);
						bcrossEdge = eu.wedge;
						if (bcrossT < maxT) {
							// Lowering maxT makes later edges fail the enter-time check above, so
							// expansion stops reaching past the nearest hit.
							maxT = bcrossT; //Optimization to reduce overall amount of expanded edges
						}
					}
				}
				else if (adjTri != null && !eu.wedge.isExit()) {
					//Prioritize closer edges by squared distance to the edge
					open.add(new QueuedTri(adjTri, nearestDistToEdgeSq(source, eu.wedge)));
				}
			}
		}

		if (bcrossEdge == null || bcrossT > maxT) {
			return null;
		}
		
		return new EdgeCrossing(null, bcrossEdge, null, null, null, null, bcrossT, EdgeCrossing.Type.BOUNDARY);
	}

	/**
	 * Sweeps the shape's polygon along dir against the edge's two endpoints treated as a two-point
	 * polygon; times go into t.
	 */
	public static boolean movingPolygonLineSegIsect2d(WingedEdge wedge, PolygonShape shape, Vector3d dir, double[] t, double tol) {
		Point3d[] edgePoints = new Point3d[] {wedge.p1(), wedge.p2()};
		return Inter.movingCPolyCPoly2d(shape.getPoints(), dir, edgePoints, t, tol);
	}
	
	/**
	 * Sweeps a circle in the xy plane against a segment, writing entry and exit times, in
	 * multiples of sphereVel, to t; times may be negative. Radius 0 becomes a ray-segment test
	 * with equal entry and exit times. Otherwise the segment becomes a capsule centred at its
	 * midpoint with a unit axis along it and length capLen. A zero-length segment gets a z axis of
	 * length 1, which in the z=0 plane acts as a circle around the point. A touch whose times
	 * agree within epsilon is not a hit.
	 */
	public static boolean movingSphereLineSegIsect2d(Point3d sphereCenter, double sphereRadius, Vector3d sphereVel, Point3d l1, Point3d l2, double[] t, double epsilon) {
		//Much more robust & cleaner to solve this as a capsule intersection rather than multiple special case ray intersections
		//Calculated with Util3D so will return t values in terms of vec size and ts can be negative
		if (sphereRadius == 0) {
			Point3d isect = Inter.copRayLineSeg(new Point3d(sphereCenter.x, sphereCenter.y, 0), new Vector3d(sphereVel.x, sphereVel.y, 0),
				new Point3d(l1.x, l1.y, 0), new Point3d(l2.x, l2.y, 0), t, epsilon);
			if (isect != null) {
				t[1] = t[0];
			}
			return isect != null;
		}
		
		// Segment (0,0)-(2,0) gives centre (1,0), axis (1,0,0) and capLen 2.
		double cx = (l1.x + l2.x) * 0.5;
		double cy = (l1.y + l2.y) * 0.5;
		double ax = l2.x - l1.x;
		double ay = l2.y - l1.y;
		double az = 0;
		double capLen = Math.sqrt(ax*ax + ay*ay);
		if (capLen != 0) {
			double icaplen = 1d / capLen;
			ax *= icaplen;
			ay *= icaplen;
		}
		else {
			ax = ay = 0;
			az = 1;
			capLen = 1;
		}
		boolean isected = Inter3D.rayCapsuleIsect(sphereCenter.x, sphereCenter.y, 0, sphereVel.x, sphereVel.y, 0, cx, cy, 0, ax, ay, az, capLen, sphereRadius, t, epsilon);
		if (!isected) {
			return false;
		}
		
		return !theUtil.eq(t[0], t[1], epsilon);
	}


	/**
	 * Parameters along l1→l2, clamped to [0,1], of the part of that segment within r of segment
	 * c1-c2 in 2D; null when they do not meet or the overlap shrinks to a point after clamping.
	 * The full l1→l2 vector is the velocity, so times are segment parameters; [0.25,0.6] means
	 * that stretch lies within r.
	 */
	private static double[] lineSegCapsuleIsect2d(Point3d l1, Point3d l2, Point3d c1, Point3d c2, double r, double epsilon) {
		Vector3d ldir = Inter.vector(l1, l2);

		double[] t = new double[2];
		boolean result = movingSphereLineSegIsect2d(l1, r, ldir, c1, c2, t, epsilon);
		if (!result) {
			return null;
		}
		
		melvotra.geometry.Util.clampTs(t, 0, 1);
		
		if (theUtil.eq(t[0], t[1], epsilon)) {
			return null;
		}
		
		assert t[0] < t[1];
		return t;
	}
	
	private static double distSq2d(Point3d p1, Point3d p2) {
		double dx = p2.x - p1.x;
		double dy = p2.y - p1.y;
		return dx*dx + dy*dy;
	}

	/**
	 * Thrown when the edge-crossing traversal runs out of tris before reaching a terminal edge or
	 * the destination.
	 */
	public static class CrossedEdgesException extends Exception {
		@Override public String getLocalizedMessage() {
			return "Could not finish edge crossing";
		}
	}

	/**
	 * Logs the failure at SEVERE before rethrowing, so callers that catch it still leave a record.
	 */
	public EdgeCrossing getCrossedEdges(final Tri tri, final Point3d source, final Vector3d dir,
			final Predicate<PathChange> pathFilter, double maxT) throws CrossedEdgesException {
		try {
			return getCrossedEdgesImpl(tri, source, dir, pathFilter, maxT);
		}
		catch (CrossedEdgesException e) {
			LOGGER.log(Level.SEVERE, e.toString(), e);
			throw e;
		}
	}

	/**
	 * Traces a straight segment from source to source + dir*maxT across tris by depth-first
	 * search, chaining EdgeCrossings. Returns null when the destination lies in the start tri;
	 * otherwise returns, after finalizeCrossings, the first terminal crossing or the crossing
	 * whose next tri holds the destination. Throws when the search runs dry.
	 */
	private EdgeCrossing getCrossedEdgesImpl(Tri tri, final Point3d source, final Vector3d dir,
			final Predicate<PathChange> pathFilter, double maxT) throws CrossedEdgesException {
		if (maxT == Double.MAX_VALUE) {
			// Unbounded traces are capped at 1.5 times the model diagonal; a diagonal of 100 and
			// |dir| of 2 give maxT 75.
			double extent = getModelExtents() * 1.5; //should depend on accuracy of point to tri finder (which is seeded slightly into the tri)
			maxT = extent / dir.length();
		}
		Point3d dest = Util3D.linePoint(source, dir, maxT);

		if (tri.containsExact(dest)) { //avoids unnecessary loops that exactly reaches dest
			return null;
		}

		double[] st = new double[2];

		Set<Tri> traversedTris = new IdentityHashSet<>();
		Deque<EdgeCrossNode> open = new ArrayDeque<>();
		open.add(new EdgeCrossNode(tri, null));
		PathChange pc = new PathChange();

		while (!open.isEmpty()) {
			EdgeCrossNode node = open.pop();
			tri = node.tri;
			
			// A tri can be pushed more than once through different edges, so duplicates are
			// dropped when popped.
			if (!traversedTris.add(tri)) {
				continue;
			}

			//TODO only check right side edges?
			//track parent travel direction and current dir and modify direction if current dir runs parallel to save 2/3 total edge checks
			//try exhaustive 3 vs 1 edge algorithm
			for (int m=0; m<3; m++) {
				Tri adjTri = tri.t[m];
				if (adjTri != null && traversedTris.contains(adjTri)) {
					continue;
				}
				
				WingedEdgeUse eu = tri.eu[m];
				
				Util.CopLineLine isectTest;
				// The start tri uses a segment-segment test; later tris test the whole line
				// through source and dest against each edge.
				if (node.crossing == null) {
					isectTest = Util.copLineSegLineSegExact(source, dest, eu.wedge.base.n1.p, eu.wedge.base.n2.p, st);
				}
				else {
					isectTest = Util.copLineLineSegExact(source, dest, eu.wedge.base.n1.p, eu.wedge.base.n2.p, st);
				}

				if (isectTest == Util.CopLineLine.INTERSECT) {
					// st[0] is the fraction along source→dest, so multiplying by maxT turns it
					// into trace time; st[0] of 0.4 with maxT 75 gives 30. Values behind the
					// source are clamped to 0.
					double dirCrossT = st[0] * maxT;
					if (dirCrossT < 0) {
						dirCrossT = 0;
					}
					double edgeCrossT = st[1]; 
					
					Point3d crossLoc = Util3D.linesegPoint(eu.wedge.base.n1.p, eu.wedge.base.n2.p, edgeCrossT);
					// Radius 0 here, so only the edge itself and the filter decide whether the
					// line stops.
					boolean boundary = isBoundaryHit(eu.wedge, pathFilter, pc, adjTri, source, dir, 0, dirCrossT);
					EdgeCrossing.Type ctype; 
					if (boundary) {
						ctype = EdgeCrossing.Type.BOUNDARY;
					}
					else if (eu.wedge.isExit()) {
						ctype = EdgeCrossing.Type.EXIT;
					}
					else {
						ctype = EdgeCrossing.Type.CROSS;
					}
					// With no adjacent tri the crossing is recorded as entering the current tri.
					Tri crossedTri = adjTri == null ? tri : adjTri;
					// dir is copied because finalizeCrossings rewrites each crossing's velocity in
					// place.
					EdgeCrossing crossing = new EdgeCrossing(node.crossing, eu.wedge, crossLoc, crossedTri, dest, new Vector3d(dir), dirCrossT, ctype);
					if (ctype.terminal || adjTri.containsExact(dest)) {
						crossing.finalizeCrossings();
						return crossing;
					}
					
					//TODO can blow up if zero-length initial cross edge or other ~line segs cross path (100km tri)
					//or line seg (non tangent) runs parallel with path and then goes into the interior
					
					if (node.crossing == null && st[0] == 0) {
						Point3d l1 = eu.n1().p;
						Point3d l2 = eu.n2().p;
						double orient = PreciseGeom.orient2d(l1.x, l1.y, l2.x, l2.y, dest.x, dest.y);
						if (orient > 0) {
							continue;
						}
					}
					
					EdgeCrossNode newNode = new EdgeCrossNode(adjTri, crossing);
					
					open.push(newNode);
				}
				else if (isectTest == Util.CopLineLine.COLINEAR) {
					// A collinear edge is never crossed; its neighbour is marked traversed so the
					// search does not enter it from here.
					traversedTris.add(adjTri);
				}
			}
		}

		throw new CrossedEdgesException();
	}

	/**
	 * Hit point of the line through l1 with tri's plane, kept only when it lies inside the tri;
	 * null otherwise.
	 */
	private static Point3d lineTriIntersection(Point3d l1, Vector3d lineDir, Tri tri) {
		Point3d isect = Inter.linePlane(l1, lineDir, tri.plane, 0);
		if (isect == null) {
			return null;
		}
		return tri.containsExact(isect) ? isect : null;
	}

	/**
	 * Both the boundary-rejecting edge filter and filter must accept for the result to accept.
	 */
	private static Predicate<PathChange> rejectBoundaries(Predicate<PathChange> filter) {
		Predicate<WingedEdge> edgeFilter = EdgeFilters.rejectAllBoundaries();
		return Predicates.and(PathFilters.filterEdges(edgeFilter), filter);
	}

	public boolean isPathObstructed(TriPoint source, TriPoint dest, double minRadius, Predicate<WingedEdge> edgeCrossFilter) {
		return isPathObstructed(source.tri, source.p, dest.tri, dest.p, minRadius, edgeCrossFilter);
	}

	public double getPathObstructionDist(TriPoint source, TriPoint dest, double radius, Predicate<WingedEdge> edgeCrossFilter) {
		return getPathObstructionDist(source.tri, source.p, dest.tri, dest.p, radius, edgeCrossFilter);
	}

	/**
	 * Tri of edge that dir points into, or null when dir runs along the edge within tol.
	 */
	public static Tri whichSide(WingedEdge edge, Vector3d dir, double tol) {
		double side = edge.whichSide(dir, tol);
		if (side == 0) {
			return null;
		}
		
		return side > 0 ? edge.t1 : edge.t2;
	}

	/**
	 * Obstructed exactly when getPathObstructionDist returns a finite distance.
	 */
	public boolean isPathObstructed(Tri srcTri, Point3d source, Tri dstTri, Point3d dest, double radius, Predicate<WingedEdge> edgeCrossFilter) {
		return Double.isFinite(getPathObstructionDist(srcTri, source, dstTri, dest, radius, edgeCrossFilter));
	}

	/**
	 * Returns the distance along the projected source→dest direction at which a shape of the given
	 * radius is first stopped, or positive infinity when the way is clear. The direction is unit,
	 * so times are lengths in the source tri's plane. Tris are explored depth-first through edges
	 * the swept circle touches: crossable edges open their neighbour, blocking edges lower
	 * maxDist, and reaching the destination tri records dest's distance.
	 */
	public double getPathObstructionDist(Tri srcTri, Point3d source, Tri dstTri, Point3d dest, double radius, Predicate<WingedEdge> edgeCrossFilter) {
		if (srcTri == null) { //Point on edge or outside of bounds
			return Double.POSITIVE_INFINITY; //Should edge count as obstructed? or tri only successes?
		}

		double[] st = new double[2];
		Set<Tri> traversedTris = new IdentityHashSet<>();
		Vector3d vec = Util3D.vector(source, dest);
		// Projected along z onto the source tri's plane before normalising, so the walk follows
		// the surface slope.
		Util.projectAlongZEq(srcTri.plane, vec);
		
		// A zero return from safeNormalize is treated as source and dest coinciding in the plane.
		if (Util.safeNormalize(vec, 1e-9) == 0) {
			//tris for src & dest only intersect if both are within the same tri (or over same vert/edge)
			//If so only need to check if an edge exists between them 
			if (srcTri != dstTri && dstTri != null) {
				WingedEdge sharedEdge = Util.getSharedEdge(srcTri, dstTri);

				if (sharedEdge == null) {
					return Double.POSITIVE_INFINITY;
				}

				// A shared edge blocks (distance 0) when it is a boundary or the filter refuses
				// it; tris sharing no edge return infinity.
				return !sharedEdge.isBoundary() && edgeCrossFilter.test(sharedEdge) ? Double.POSITIVE_INFINITY : 0;
			}
			else {
				return Double.POSITIVE_INFINITY;
			}
		}

		Tri endTri = null;
		double maxDist = Double.POSITIVE_INFINITY;
		Stack<Tri> open = new Stack<>();

		open.add(srcTri);
		PathChange pc = new PathChange();

		while (!open.isEmpty()) {
			srcTri = open.pop();
			traversedTris.add(srcTri);
			
			boolean inFinalTri;
			if (dstTri != null) {
				inFinalTri = srcTri == dstTri;
			}
			else {
				// Without a given destination tri, each tri is tested for containing dest within
				// 1e-6.
				inFinalTri = Inter.pointOnPoly(dest, srcTri.plane, 1e-6, srcTri.v[0].p, srcTri.v[1].p, srcTri.v[2].p);
			}

			if (inFinalTri) {
				// Distance of dest along the unit direction; it replaces maxDist only when
				// smaller.
				double dist = Util3D.tOnLine(source, vec, dest);
				if (dist < maxDist) {
					endTri = srcTri;
					maxDist = dist;
				}
			}

			for (int m=0; m<3; m++) {
				Tri adjTri = srcTri.t[m];
				WingedEdgeUse eu = srcTri.eu[m];
				// Exit edges are neither crossed nor treated as obstacles here.
				if (adjTri != null && traversedTris.contains(adjTri) || eu.wedge.isExit()) {
					continue;
				}

				if (!movingSphereLineSegIsect2d(source, radius, vec, eu.wedge.base.n1.p, eu.wedge.base.n2.p, st, 1e-6)) {
					continue;
				}

				double edgeEnterDist = st[0];
				double edgeExitDist = st[1];
				
				if (theUtil.ge(edgeEnterDist, maxDist, 1e-6) || theUtil.lt0(edgeExitDist, 1e-6) || theUtil.eq0(edgeExitDist, 1e-6) && radius != 0) { //Exit dist <= 0
					continue;
				}

				// Non-boundary edges the filter accepts are walked through. Once a destination tri
				// is known, a non-boundary edge whose midpoint time equals the destination
				// distance is walked through too, even if the filter refuses it.
				if (!eu.wedge.isBoundary() && (edgeCrossFilter.test(eu.wedge) || endTri != null && theUtil.eq((edgeEnterDist + edgeExitDist)*0.5, maxDist, 1e-6))) {
					//Allow segment intersection on terminal tris (but only if an edge has already been discovered that is not terminal)
					assert adjTri != null;
					open.push(adjTri);
					continue;
				}
				else if (edgeEnterDist < maxDist) {
					// Blocking is judged with a filter that accepts everything, so only boundary
					// status and the wall normal matter; a hit clears any recorded arrival and
					// caps maxDist at the edge's entry distance.
					if (isBoundaryHit(eu.wedge, Filters.acceptAll(PathChange.class), pc, adjTri, source, vec, radius, edgeEnterDist)) {
						endTri = null;
						maxDist = edgeEnterDist;
					}
				}
			}
		}
		
		// A recorded arrival that no later block cleared means clear and returns infinity;
		// otherwise maxDist is returned, the nearest block distance or infinity when nothing
		// blocked.
		if (dstTri != null && endTri == null) {
			return maxDist;
		}
		else if (endTri != null) {
			return Double.POSITIVE_INFINITY;
		}
		else {
			return maxDist;
		}
	}

	/**
	 * Result of traceMovingShape: final location and time, with the wall edge hit or the exit edge
	 * reached; at most one of the two is set.
	 */
	public static class ShapeTrace  implements Serializable {
		public final TriPoint loc;
		public final double t;
		public final WingedEdge boundary, exit;
		
		public ShapeTrace(TriPoint loc, double t, WingedEdge boundary, WingedEdge exit) {
			this.loc = loc;
			this.t = t;
			this.boundary = boundary;
			this.exit = exit;
		}
	}
	
	/**
	 * First traces the straight line with getCrossedEdges; a terminal crossing limits maxT. Then
	 * sweeps the real shape with getBoundaryHit up to that time. Without a wall hit the result is
	 * the line's end and any exit edge; with one it is the position at the wall time along the
	 * crossing chain. Returns null when the line trace fails.
	 */
	public ShapeTrace traceMovingShape(TriPoint source, Vector3d vec, Predicate<PathChange> pathFilter,
			double maxT, IAgentBodyShape shape) {
		EdgeCrossing crossing;
		//TODO this recurses into candidates for the entire edge travel and discard the first N
		//TODO possibly - can prevent this by checking if a cross if it is adjacent to a path's src tri
		//then check if the cross's tri is where the route travels and discard anything before that
		try {
			crossing = getCrossedEdges(source.tri, source.p, vec, pathFilter, maxT);
		}
		catch (CrossedEdgesException e) {
			return null;
		}

		// Only a terminal crossing limits the time; a chain ending at the destination keeps maxT.
		if (crossing != null && crossing.type.terminal) {
			maxT = crossing.t;
		}
		EdgeCrossing wallHit = getBoundaryHit(source.tri, source.p, vec, pathFilter, maxT, shape);
		if (wallHit == null) {
			TriPoint loc;
			WingedEdge exit;
			if (crossing == null) {
				loc = Util.traceInTri(source.tri, source.p, vec, maxT);
				exit = null;
			}
			else {
				loc = new TriPoint(crossing.enterLoc.tri, crossing.destPt);
				exit = crossing.type == EdgeCrossing.Type.EXIT ? crossing.edge : null;
			}
			return new ShapeTrace(loc, maxT, null, exit);
		}
		else {
			// find places the hit in the right tri of the chain from its time.
			TriPoint result = EdgeCrossing.find(source, vec, crossing, wallHit.t);
			return new ShapeTrace(result, wallHit.t, wallHit.edge, null);
		}
	}

	/**
	 * An edge with no SplitEdge at the cached radius is fully travellable; one with an empty split
	 * array is fully blocked.
	 */
	public boolean isEdgeTravellable(WingedEdge edge, double radius) {
		SplitEdge[] shortenedEdges = getShortenedEdges(radius);
		assert shortenedEdges != null;
		
		SplitEdge sedge = shortenedEdges[edge.id];
		return sedge == null ? true : sedge.splits.length > 0;
	}

	/**
	 * Moves a point on edge to the nearest travellable part at radius r; unchanged when the edge
	 * is untrimmed or already inside a range, null when the edge is fully blocked.
	 */
	public TriPoint getUnobstructedPointOnEdge(double r, TriPoint edgePt, WingedEdge edge) {
		SplitEdge sedge = getShortenedEdge(r, edge);
		if (sedge == null) {
			return edgePt;
		}

		Point3d closest = sedge.findClosest(edgePt.p);
		return closest == null ? null : new TriPoint(edgePt.tri, closest);
	}

	public SplitEdge getShortenedEdge(double r, WingedEdge edge) {
		SplitEdge[] shortenedEdges = getShortenedEdges(r);
		assert shortenedEdges != null;
		
		return shortenedEdges[edge.id];
	}
	
	/**
	 * Finds the tri at or below pt by dropping a line along -z through tris whose xy box covers
	 * pt, choosing the nearest hit in z. A non-vertical result is returned directly. A vertical
	 * one starts a flood through neighbouring vertical tris to the non-vertical tris around them,
	 * picks the non-boundary edge nearest pt in 2D within 0.01, and nudges the point onto that
	 * tri. Logs a warning and returns null when no location is found.
	 */
	public TriPoint projectToMesh(final Point3d pt) {
		ITest<AABox> test = new PtBBIntersectTest(pt);
		PtBBIntersectResult result = new PtBBIntersectResult(pt);
		try {
			d_triFinder.find(test, result);
		}
		catch (CancellationException e) { }
		
		if (result.ptMap.isEmpty()) {
			LOGGER.log(Level.WARNING, "projectToMesh failed for " + pt);
			return null;
		}
		
		// ptMap is keyed by |dz|, so its first value is the vertically closest hit.
		TriPoint loc = result.ptMap.values().iterator().next();
		if (!theUtil.eq0(loc.tri.plane.getNormal().z, 1e-6)) {
			return loc;
		}
		
		//Not sticking to boundary if point intersects boundary exactly
		double closestDistSq = 0.0001;
		Tri closestTri = null;
		int closestEdge = -1;
		double closestEdgeT = Double.NaN;
		
		//Recursively handle enclosing vertical tris
		Deque<Tri> open = new ArrayDeque<>();
		IdSet<Tri> closed = new IdSet<>();
		
		open.push(loc.tri);
		closed.add(loc.tri);

		while (!open.isEmpty()) {
			Tri tri = open.pop();
			
			for (int m=0; m<3; m++) {
				Tri adjTri = tri.eu[m].wedge.getAdjTri(tri);
				if (adjTri != null && closed.add(adjTri)) {
					// Vertical neighbours are walked through without checking their edges; only
					// edges of non-vertical neighbours are candidates.
					if (theUtil.eq0(adjTri.plane.getNormal().z, 1e-6)) { //Vertical edges or point on discrete boundary (lower sub mesh)
						open.push(adjTri);
						continue;
					}

					for (int n=0; n<3; n++) {
						WingedEdgeUse eu = adjTri.eu[n];
						if (eu.wedge.isBoundary()) {
							continue;
						}
						
						Point3d l1 = eu.n1().p;
						Point3d l2 = eu.n2().p;
						double distsq = Inter2D.distSqToNearestPtOnLineSeg(l1.x, l1.y, l2.x, l2.y, pt.x, pt.y);
						if (distsq < closestDistSq) {
							closestDistSq = distsq;
							closestTri = adjTri;
							closestEdge = n;
							closestEdgeT = Inter2D.nearestTOnLineSeg(pt.x, pt.y, l1.x, l1.y, l2.x, l2.y);
						}
					}
				}
			}
		}

		if (closestTri == null) {
			return null;
		}
		
		Point3d closestPt = closestTri.eu[closestEdge].get(closestEdgeT);
		if (closestTri.containsExact(closestPt)) {
			return new TriPoint(closestTri, closestPt);
		}
		
		//2 different methods depending if vertical tri middle or edges vs. 2 vertical tris around a vert (corner points)
		Vector3d adjustDir; 
		// A point inside the edge is nudged along normal × edge direction; a point at either end
		// is nudged along the bisector of the two edges meeting at that corner.
		if (!theUtil.eq0(closestEdgeT, 1e-6) && !theUtil.eq(closestEdgeT, 1, 1e-6)) {
			WingedEdgeUse eu = closestTri.eu[closestEdge];
			Vector3d edir = Util3D.vector(eu.n1().p, eu.n2().p);
			adjustDir = Util3D.cross(closestTri.normal, edir);
			adjustDir.normalize();
		}
		else {
			//Test if point inside both vertical tris leading into the corner
			int sharedVertIx = theUtil.eq0(closestEdgeT, 1e-6) ? closestEdge : (closestEdge + 1) % 3;
			WingedEdgeUse eu1 = closestTri.eu[(sharedVertIx + 2) % 3];
			WingedEdgeUse eu2 = closestTri.eu[sharedVertIx];
			
			// With edge use m running from vertex m to vertex m+1, both vectors point away from
			// the corner, so their sum points into the tri.
			Vector3d v1 = Util3D.vector(eu1.n2().p, eu1.n1().p);
			Vector3d v2 = Util3D.vector(eu2.n1().p, eu2.n2().p);
			adjustDir = Util3D.add(v1, v2);
			adjustDir.normalize();
		}

		// Tries steps from 1e-8 to 9e-8 along the nudge direction, returning the first point the
		// tri contains exactly.
		for (int m=1; m<10; m++) {
			double movet = m*1e-8; //very small time to estimate a small direction move
			Point3d p = Util3D.linePoint(closestPt, adjustDir, movet);
			if (closestTri.containsExact(p)) {
				return new TriPoint(closestTri, p);
			}
		}

		LOGGER.log(Level.WARNING, "projectToMesh failed for " + pt);
		return null;
	}

	/**
	 * Box test on x and y only, with 1e-6 slack, so boxes at any height pass.
	 */
	private static class PtBBIntersectTest implements ITest<AABox> {
		private final Point3d d_pt;
		
		public PtBBIntersectTest(Point3d pt) {
			d_pt = pt;
		}
		
		@Override public Containment test(AABox bb) {
			Point3d max = bb.getMax();
			Point3d min = bb.getMin();
			
			//TODO pretty certain this is unnecessary since the recursive search already checks this
			if (theUtil.ge(d_pt.x, min.x, 1e-6) && theUtil.le(d_pt.x, max.x, 1e-6) &&
					theUtil.ge(d_pt.y, min.y, 1e-6) && theUtil.le(d_pt.y, max.y, 1e-6)) {
				return Containment.INTERSECTS;
			}
			else {
				return Containment.OUTSIDE;
			}
		}
	}
	
	private static final Vector3d Z_NEG = new Vector3d(0, 0, -1);
	private static class PtBBIntersectResult implements IResult<Tri> {
		private final Point3d d_pt;
		public final NavigableMap<Double,TriPoint> ptMap;
		
		public PtBBIntersectResult(Point3d pt) {
			d_pt = pt;
			ptMap = new TreeMap<>();
		}
		
		/**
		 * Records each tri the -z line through pt hits, keyed by |dz|; a hit within 1e-6
		 * vertically cancels the search. Equal keys overwrite earlier entries.
		 */
		@Override public void mark(Tri mt, Containment ctmt) {
			assert ctmt != Containment.INSIDE;
			Point3d ptTri = lineTriIntersection(d_pt, Z_NEG, mt);
			if (ptTri != null) {
				double zDist = Math.abs(ptTri.z - d_pt.z);
				ptMap.put(zDist, new TriPoint(mt, ptTri));
				if (zDist <= 1e-6) {
					throw new CancellationException();
				}
			}
		}
	}

	/**
	 * Vector toward pOnPath whose length is the total route length via pOnPath and then cToGoal;
	 * origin (0,0,0), pOnPath (3,4,0) and cToGoal of length 5 give (6,8,0).
	 */
	private static Vector3d addToGoalDir(Point3d pOrigin, Point3d pOnPath, Vector3d cToGoal) {
		Vector3d pToC = Inter.vector(pOrigin, pOnPath);
		double pcDist = pToC.length();
		double cgDist = cToGoal.length();
		double dist = pcDist + cgDist;

		Vector3d dir = new Vector3d(pToC);
		dir.normalize();
		dir.scale(dist);
		return dir;
	}

	/**
	 * Points toward the top waypoint, with length equal to origin→first waypoint plus the polyline
	 * through the rest in pop order. Empties the stack.
	 */
	private static Vector3d calcGoalDir(Point3d pOrigin, Stack<Point3d> wayPoints) {
		assert !wayPoints.isEmpty();
		
		Point3d lastPoint = wayPoints.pop();

		Vector3d dir = new Vector3d();
		dir.sub(lastPoint, pOrigin);
		double totalLen = dir.length();
		while (!wayPoints.isEmpty()) {
			Point3d wayPoint = wayPoints.pop();
			totalLen += lastPoint.distance(wayPoint);
			lastPoint = wayPoint;
		}
		dir.normalize();
		dir.scale(totalLen);
		return dir;
	}
	
	private static final Point3d ZERO_PT = new Point3d(0, 0, 0);

	/**
	 * Chooses a move direction from p toward a goal reached through the edge e1p-e2p, where e1d
	 * and e2d are vectors from each endpoint to its goal and a zero vector means that endpoint is
	 * the goal. In each branch the returned vector's length equals the length of the chosen route.
	 */
	private static Vector3d dirToGoalThroughEdge(Point3d p, Point3d e1p, Point3d e2p, Vector3d e1d, Vector3d e2d, double parallelTol) {
		// Compares the vectors with the zero point by components, detecting zero vectors.
		boolean e1goal = e1d.equals(ZERO_PT);
		boolean e2goal = e2d.equals(ZERO_PT);

		//TODO also check colinear
		if (e1goal && e2goal) {
			//Seek closest point on edge then
			Point3d closest = Inter.nearPointOnLineSeg(p, e1p, e2p);
			Vector3d dir = new Vector3d(); //fwd movement alignment not necessary since it's a goal
			dir.sub(closest, p);
			return dir;
		}
		else if (e1goal) {
			Vector3d dir = new Vector3d();
			dir.sub(e1p, p);
			return dir;
		}
		else if (e2goal) {
			Vector3d dir = new Vector3d();
			dir.sub(e2p, p);
			return dir;
		}

		// Both goal vectors are expected to point no more than 90 degrees apart.
		assert e1d.dot(e2d) >= 0;
		
		Point3d goal1 = new Point3d();
		goal1.add(e1p, e1d);
		Point3d goal2 = new Point3d();
		goal2.add(e2p, e2d);

		//CASES: 2 pts vs. colinear (parallel line)
		Stack<Point3d> wayPoints = new Stack<>();
		if (goal1.equals(goal2)) {
			wayPoints.push(goal1);
		}
		else {
			Point3d goalDirIsect = new Point3d();
			
			// Tolerance scales with the squared edge length; parallelTol 1e-6 and an edge of
			// length 10 give 1e-4.
			double tol = parallelTol*e1p.distanceSquared(e2p); //TODO might be too tight since square length of two edges doesn't equal minimal intersecting distance between end points
			
			//getting colinear path edge handling works but causes jittering (stop/go on edge traversal boundary)
			if (!Inter.lineLineProximity(e1p, e1d, e2p, e2d, goalDirIsect, null, tol)) {
				wayPoints.push(Inter.nearPointOnLineSeg(p, goal1, goal2));
			}
			else {
				double e1pGoalDist = e1p.distance(goalDirIsect);
				double e1dLen = e1d.length();
				// When the goal lines meet within e1d's length of e1p, the route is the meeting
				// point and then goal1, pushed in reverse so the meeting point pops first;
				// otherwise the nearest point on goal1-goal2 is the single waypoint.
				if (e1pGoalDist <= e1dLen) {
					wayPoints.push(goal1);
					wayPoints.push(goalDirIsect);
				}
				else {
					wayPoints.push(Inter.nearPointOnLineSeg(p, goal1, goal2));
				}
			}
		}

		//Test first that a line segment from p to nearest goal point does not intersect edge
		//then add this point to the list and treat it as a near goal pt
		Point3d nearesetGoal = wayPoints.peek();
		Point3d closestOnEdge = new Point3d();
		// If the segment from p to the first waypoint meets the edge, the point where it meets
		// becomes the first waypoint.
		if (Inter.lineSegLineSegProximity(e1p, e2p, p, nearesetGoal, closestOnEdge, null, 0)) {
			wayPoints.push(closestOnEdge);
			return calcGoalDir(p, wayPoints);
		}
		
		//Return whichever total segment distance is shorter
		Vector3d e1Vec = addToGoalDir(p, e1p, e1d);
		Vector3d e2Vec = addToGoalDir(p, e2p, e2d);
		return e1Vec.lengthSquared() <= e2Vec.lengthSquared() ? e1Vec : e2Vec;
	}
	
	private static final Vector3d ZERO_VEC = new Vector3d(0, 0, 0);
	/**
	 * True when no boundary edge among vert's tris has vert as an endpoint.
	 */
	private static boolean isEdgeMergeableVert(Vertex vert) {
		for (Tri adjTri : vert.t) {
			for (WingedEdgeUse weu : adjTri.eu) {
				if ((weu.wedge.base.n1 == vert || weu.wedge.base.n2 == vert) && weu.wedge.isBoundary()) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Acts as a boundary if the edge is a mesh boundary, an exit whose node allowedExitFilter
	 * rejects, or a physically closed door whose node closedDoorFilter accepts.
	 */
	public static boolean isBoundary(WingedEdge edge, Predicate<ANode> allowedExitFilter, Predicate<ANode> closedDoorFilter) {
		return edge.isBoundary() || edge.isExit() && !allowedExitFilter.test(edge.data.node) ||
			edge.isDoor() && edge.data.node.isPhysicallyClosed() && closedDoorFilter.test(edge.data.node);
	}

	/**
	 * Joins two two-vertex edges sharing a vertex into the edge between their far ends; null
	 * unless they share a vertex, it touches no boundary edge, and |dot| of their directions is 1
	 * within 1e-9. Edges a-b and b-c on one line give {a, c}.
	 */
	private static Vertex[] mergeEdges(Vertex[] e1, Vertex[] e2) {
		Vertex shared;
		if (e1[0] == e2[0] || e1[0] == e2[1]) {
			shared = e1[0];
		}
		else if (e1[1] == e2[0] || e1[1] == e2[1]) {
			shared = e1[1];
		}
		else {
			return null;
		}

		if (!isEdgeMergeableVert(shared)) {
			return null;
		}

		Vector3d dir1 = Inter.normalize(Util3D.vectorN(e1[0].p, e1[1].p));
		Vector3d dir2 = Inter.normalize(Util3D.vectorN(e2[0].p, e2[1].p));
		double dot = dir1.dot(dir2);

		if (theUtil.eq(Math.abs(dot), 1, 1e-9)) {
			Vertex oppPoint1 = shared == e1[0] ? e1[1] : e1[0];
			Vertex oppPoint2 = shared == e2[0] ? e2[1] : e2[0];
			return new Vertex[] {oppPoint1, oppPoint2};
		}
		
		return null;
	}

	public List<WingedEdge> getGoalEdges(ANode filter) {
		List<WingedEdge> edges = new ArrayList<>();
		for (WingedEdge e : d_edges) {
			EdgeData ed = e.data;
			// Only edges whose data type equals 3 are collected; a null filter accepts every node.
			if ((filter == null || filter == ed.node) && ed.type == 3) {
				edges.add(e);
			}
		}
		return edges;
	}

	/**
	 * Reuses the caller's list, replacing its contents.
	 */
	private void getGoalEdges(List<WingedEdge> edges, ANode filter) {
		edges.clear();
		edges.addAll(getGoalEdges(filter));
	}

	/**
	 * Tris touching p near triHint: all tris of a vertex p matches within 1e-6 per component, both
	 * tris of an edge within 1e-6 of p, else triHint alone. The vertex case returns the vertex's
	 * own tri array.
	 */
	public Tri[] getTouchingTris(Tri triHint, Point3d p) {
		for (Vertex v : triHint.v) {
			if (p.epsilonEquals(v.p, 1e-6)) {
				return v.t;
			}
		}
		for (int m=0; m<3; m++) {
			WingedEdge edge = triHint.eu[m].wedge;
			double edgeDist = Inter.nearDistToLineSeg(p, edge.base.n1.p, edge.base.n2.p);
			if (edgeDist < 1e-6) {
				Tri mateTri = edge.getAdjTri(triHint);
				if (mateTri != null) {
					return new Tri[] {triHint, mateTri};
				}
				else {
					return new Tri[] {triHint};
				}
			}
		}
		return new Tri[] {triHint};
	}
	
	/**
	 * Each tri touching p paired with an edge, based on the given vertex, else the given edge,
	 * else the nearest vertex or edge of triHint within 1e-6. An edge replaces a vertex only when
	 * strictly closer, so a point on a vertex picks the vertex. Returns an empty array when
	 * nothing is that close.
	 */
	public static TriEdge[] getTouchingEdges(Tri triHint, WingedEdge startEdge, Vertex startVertex, Point3d p) {
		Object nearestElem = null;
		if (startVertex != null) {
			nearestElem = startVertex; //0 dist
		}
		else if (startEdge != null) {
			nearestElem = startEdge;  //0 dist
		}
		else {
			double nearestDistSq = Double.POSITIVE_INFINITY;
			
			for (Vertex v : triHint.v) {
				double distSq = p.distanceSquared(v.p);
				if (distSq <= 1e-12 && distSq < nearestDistSq) {
					nearestDistSq = distSq;
					nearestElem = v;
				}
			}
			
			for (int m=0; m<3; m++) {
				WingedEdge edge = triHint.eu[m].wedge;

				double edgeDistSq = Inter3D.distSqToNearestPtOnLineSeg(edge.base.n1.p, edge.base.n2.p, p);
				if (edgeDistSq <= 1e-12 && edgeDistSq < nearestDistSq) {
					nearestDistSq = edgeDistSq;
					nearestElem = edge;
				}
			}
		}
		
		//return all touching tris in order
		if (nearestElem instanceof Vertex) {
			Vertex v = (Vertex)nearestElem;
			TriEdge[] edges = new TriEdge[v.t.length];
			for (int n=0; n<v.t.length; n++) {
				Tri vertTri = v.t[n];
				WingedEdge triEdge;
				// Each tri is paired with the edge use at v's index in that tri.
				if (v == vertTri.v[0]) {
					triEdge = vertTri.eu[0].wedge;
				}
				else if (v == vertTri.v[1]) {
					triEdge = vertTri.eu[1].wedge;
				}
				else {
					triEdge = vertTri.eu[2].wedge;
				}
				edges[n] = new TriEdge(vertTri, triEdge);
			}
			return edges;
		}
		else if (nearestElem instanceof WingedEdge) {
			WingedEdge edge = (WingedEdge)nearestElem;
			Tri mateTri = edge.getAdjTri(triHint);
			TriEdge e1 = new TriEdge(triHint, edge);
			if (mateTri != null) {
				TriEdge e2 = new TriEdge(mateTri, edge);
				return new TriEdge[] {e1, e2};
			}
			else {
				return new TriEdge[] {e1};
			}
		}
		else {
			return new TriEdge[0]; //TODO this should throw since a nearest element of void can only occur in regions with no walkable mesh
		}
	}

	/**
	 * Distinct nodes of the touching tris in first-seen order; duplicates are detected with
	 * equals.
	 */
	public ANode[] getTouchingNodes(Tri triHint, Point3d p) {
		Tri[] touchingTris = getTouchingTris(triHint, p);
		ArrayList<ANode> nodes = new ArrayList<>();
		for (Tri tri : touchingTris) {
			if (!nodes.contains(tri.node)) {
				nodes.add(tri.node);
			}
		}
		return nodes.toArray(new ANode[nodes.size()]);
	}

	/**
	 * Getters return the internal arrays themselves, so writes to them change the mesh.
	 */
	public Vertex[] getVerts() {
		return d_verts;
	}
	
	public WingedEdge[] getEdges() {
		return d_edges;
	}
	
	public Tri[] getTris() {
		return d_tris;
	}
	
	/**
	 * Travellable parts of an edge for one radius, as sorted t values in pairs [start, end, start,
	 * end, ...] along n1→n2. An empty array means no part is travellable.
	 */
	public static class SplitEdge implements java.io.Serializable {
		static final long serialVersionUID = 1;

		public final WingedEdge wedge;
		public final double[] splits;

		public SplitEdge(WingedEdge wedge, double[] splits) {
			this.wedge = wedge;
			this.splits = splits;
		}
		
		public Point3d get(double t) {
			return Util3D.linesegPoint(wedge.base.n1.p, wedge.base.n2.p, t);
		}
		
		public double get(Point3d p) {
			return Util3D.tOnLineSeg(wedge.base.n1.p, wedge.base.n2.p, p);
		}

		public boolean isTravellable() {
			return splits.length > 0;
		}
		
		/**
		 * A value equal to a split counts as inside; otherwise an odd insertion index means tloc
		 * lies between a start and its end. With splits [0.2,0.4,0.6,0.9], 0.3 inserts at 1 and is
		 * crossable; 0.5 inserts at 2 and is not.
		 */
		public boolean isCrossable(double tloc) {
			int findix = Arrays.binarySearch(splits, tloc);
			if (findix >= 0) { //Pt in list, allow traversal if within a travellable region
				return true;
			}
			
			int insertix = -1 - findix;
			return insertix % 2 != 0;
		}
		
		public TriPoint findClosest(TriPoint tp) {
			Point3d closest = findClosest(tp.p);
			// findClosest(Point3d) returns the same object when nothing moved, so the reference
			// check reuses tp.
			return closest == null ? null : tp.p == closest ? tp : new TriPoint(tp.tri, closest);
		}

		/**
		 * Index of the start value of the range holding tloc, or of the nearest range when tloc is
		 * in a gap or outside all ranges. With [0.2,0.4,0.6,0.9], tloc 0.45 is 0.05 from 0.4 and
		 * 0.15 from 0.6, giving 0; tloc 0.1 gives 0 and 0.95 gives 2.
		 */
		private int findSegment(double tloc) {
			int findix = Arrays.binarySearch(splits, tloc);
			if (findix >= 0) {
				return findix % 2 == 0 ? findix : findix - 1;
			}
			else {
				int insertix = -1 - findix;
				
				if (insertix % 2 != 0) {
					return insertix - 1;
				}
				
				if (insertix == 0) {
					return 0;
				}
				else if (insertix == splits.length) {
					return splits.length - 2;
				}
				
				double t1 = splits[insertix - 1];
				double t2 = splits[insertix];
				
				//Pt in a non-travellable region, pick the nearer neighbouring segment
				return tloc - t1 <= t2 - tloc ? insertix - 2 : insertix;
			}
		}
		
		/**
		 * Endpoints of the range nearest p; a single range skips projecting p. Null when fully
		 * blocked.
		 */
		public Point3d[] findSegment(Point3d p) { //(end pts for segment containing closest pt)
			if (splits.length == 0) {
				return null;
			}

			final int segment;
			if (splits.length == 2) {
				segment = 0;
			}
			else {
				double tloc = get(p);
				segment = findSegment(tloc);
			}
			return new Point3d[] {get(splits[segment]), get(splits[segment + 1])};
		}

		/**
		 * Projects p to its edge parameter and snaps it into a travellable range; returns p itself
		 * when already inside, null when no range exists.
		 */
		public Point3d findClosest(Point3d p) {
			if (splits.length == 0) {
				return null;
			}

			//TODO this using project to line seg
			double tloc = get(p);
			
			double result = findClosest(tloc);
			if (result == tloc) { //The split edge didn't move any point
				return p;
			}
			if (Double.isNaN(result)) {
				return null;
			}
			
			return get(result);
		}
			
		public double findClosest(double tloc) {
			return findClosest(tloc, DEF_RESOLVER);
		}
		
		/**
		 * A single range clamps. Otherwise tloc inside a range is kept, a value before the first
		 * or after the last range snaps to the outermost split, and a gap is settled by the
		 * resolver; with [0.2,0.4,0.6,0.9] and tloc 0.45 it gets t1 0.4 and t2 0.6.
		 */
		public double findClosest(double tloc, ILocResolver resolver) {
			if (splits.length == 0) {
				return Double.NaN;
			}
			else if (splits.length == 2) {
				if (tloc < splits[0]) {
					return splits[0];
				}
				else if (tloc > splits[1]) {
					return splits[1];
				}
				else {
					return tloc;
				}
			}

			int findix = Arrays.binarySearch(splits, tloc);
			if (findix >= 0) { //Pt in list, allow traversal if within a travellable region
				return tloc;
			}
			
			int insertix = -1 - findix;
			if (insertix % 2 != 0) {
				return tloc;
			}
			
			double t;
			if (insertix == 0) {
				t = splits[0];
			}
			else if (insertix == splits.length) {
				t = splits[splits.length - 1];
			}
			else {
				double t1 = splits[insertix - 1];
				double t2 = splits[insertix];
				t = resolver.resolve(this, t1, t2, tloc);
			}

			return t;
		}

		public static interface ILocResolver {
			public double resolve(SplitEdge sedge, double t1, double t2, double t);
		}
		
		public static final ILocResolver DEF_RESOLVER = new ILocResolver() {
			@Override public double resolve(SplitEdge sedge, double t1, double t2, double t) {
				// Picks the nearer gap end, 0.4 in that example.
				return t - t1 <= t2 - t ? t1 : t2; //Return first split if tie 
			}
		};
	}

	/**
	 * Uses the smallest cached radius at or above the request, so a larger cached radius answers a
	 * smaller query. Entries are indexed by edge id and are null for boundary and untrimmed edges.
	 * The cache must hold a radius at least this large.
	 */
	public SplitEdge[] getShortenedEdges(double radius) {
		Map.Entry<Double,SplitEdge[]> entry = d_trimmedMeshes.ceilingEntry(radius);
		SplitEdge[] shortened = entry.getValue();
		return shortened;
	}
	
	/**
	 * Same lookup, falling back to the largest cached radius when none is large enough.
	 */
	public double getCachedRadius(double radius) {
		Map.Entry<Double,SplitEdge[]> entry = d_trimmedMeshes.ceilingEntry(radius);
		return entry != null ? entry.getKey() : d_trimmedMeshes.lastEntry().getKey();
	}
	
	/**
	 * Endpoints of the travellable stretch of edge nearest seekPt, or the whole edge when it is
	 * untrimmed.
	 */
	public Point3d[] getEdgeSegment(WingedEdge edge, Point3d seekPt, double radius) {
		SplitEdge se = getShortenedEdges(radius)[edge.id];
		if (se == null) {
			return new Point3d[] {edge.base.n1.p, edge.base.n2.p};
		}
		
		return se.findSegment(seekPt);
	}

	/**
	 * Computes and caches trimmed edges for each radius; a repeated radius replaces its earlier
	 * entry.
	 */
	public void shrinkInternalEdgesFromBoundary(Collection<Double> radii) {
		for (Double radius : radii) {
			SplitEdge[] trimmedMesh = shrinkInternalEdgesFromBoundary(radius.doubleValue());
			d_trimmedMeshes.put(radius, trimmedMesh);
		}
	}

	/**
	 * Indexed by edge id, so ids must lie in [0, edge count); boundary edges stay null.
	 */
	private SplitEdge[] shrinkInternalEdgesFromBoundary(double radius) {
		SplitEdge[] shortenedTs = new SplitEdge[d_edges.length];

		for (WingedEdge wedge : d_edges) {
			//TODO doors probably can be crossed onboarding & offboarding if border ray can be shot across
			if (!wedge.isBoundary()) {
				shortenedTs[wedge.id] = shrinkInternalEdgeFromBoundary(wedge, radius);
			}
		}
		
		return shortenedTs;
	}
	
	private static Point3d pOnEdge(WingedEdge edge, double t) {
		return Util3D.linesegPoint(edge.base.n1.p, edge.base.n2.p, t);
	}
	
	/**
	 * Floods from internalEdge's tris through edges within radius of it. Each boundary edge found
	 * marks the stretch of internalEdge within radius of it as a hole. Holes touching either end
	 * shrink the stretch tested afterwards, moving t1 or t2 inward, and if they meet the edge is
	 * fully blocked. Otherwise convertToSplitEdge turns the holes into ranges, or returns null
	 * when there are none.
	 */
	private SplitEdge shrinkInternalEdgeFromBoundary(WingedEdge internalEdge, double radius) {
		Map<Double,List<WingedEdge>> edgeHoles = new TreeMap<>();
		double t1 = 0, t2 = 1;
		Point3d pedge1 = internalEdge.base.n1.p;
		Point3d pedge2 = internalEdge.base.n2.p;

		Stack<Tri> open = new Stack<>();
		Set<WingedEdge> closedEdges = new IdentityHashSet<>();
		Set<Tri> closedTris = new IdentityHashSet<>();
		if (internalEdge.t1 != null) open.add(internalEdge.t1);
		if (internalEdge.t2 != null) open.add(internalEdge.t2);
		while (!open.isEmpty()) {
			Tri tri = open.pop();
			if (!closedTris.add(tri)) {
				continue;
			}
			
			for (int m=0; m<3; m++) {
				WingedEdge wedge = tri.eu[m].wedge;
				if (wedge == internalEdge || !closedEdges.add(wedge)) {
					continue;
				}
				
				double[] wholeEdgeIsect = lineSegCapsuleIsect2d(
					pedge1, pedge2, wedge.base.n1.p, wedge.base.n2.p, radius, 1e-6);
				// Edges farther than radius are neither marked nor walked through, which keeps the
				// flood local.
				if (wholeEdgeIsect == null) {
					continue;
				}
				
				if (wedge.isBoundary()) {
					//Set t range markers in list w/ first and last slots marked as boundary markers
					double isect0 = wholeEdgeIsect[0] * (t2 - t1) + t1;
					double isect1 = wholeEdgeIsect[1] * (t2 - t1) + t1;
					
					if (wholeEdgeIsect[0] == 0) {
						isect0 = 0; //Force eps of 0 to be exactly 0
					}
					if (wholeEdgeIsect[1] == 1) {
						isect1 = 1; //Force eps of 1 to be exactly 1
					}

					addShrinkMarkers(edgeHoles, wedge, isect0, isect1);
					if (wholeEdgeIsect[0] == 0) {
						// A hole from the start end raises t1 to its far side; a hole [0,0.3]
						// moves t1 to 0.3.
						t1 = wholeEdgeIsect[1] * (t2 - t1) + t1;
						pedge1 = pOnEdge(internalEdge, t1);
					}
					if (wholeEdgeIsect[1] == 1) {
						t2 = wholeEdgeIsect[0] * (t2 - t1) + t1;
						pedge2 = pOnEdge(internalEdge, t2);
					}

					//Whole edge blocked
					if (t1 >= t2) {
						return new SplitEdge(internalEdge, new double[0]);
					}
				}
				
				//Always test other side if exists
				Tri adjTri = tri.t[m];
				if (adjTri != null) {
					open.push(adjTri);
				}
			}
		}
		
		return convertToSplitEdge(internalEdge, edgeHoles);
	}
	
	/**
	 * Records marker at both ends of its hole, so each boundary edge appears under its start key
	 * and its end key.
	 */
	private static void addShrinkMarkers(Map<Double, List<WingedEdge>> edgeHoles, WingedEdge marker, double isect0, double isect1) {
		List<WingedEdge> markers1 = edgeHoles.get(isect0);
		if (markers1 == null) {
			markers1 = new LinkedList<>();
			edgeHoles.put(isect0, markers1);
		}
		markers1.add(marker);
		List<WingedEdge> markers2 = edgeHoles.get(isect1);
		if (markers2 == null) {
			markers2 = new LinkedList<>();
			edgeHoles.put(isect1, markers2);
		}
		markers2.add(marker);
	}

	private static double length2d(WingedEdge edge) {
		Point3d p1 = edge.base.n1.p;
		Point3d p2 = edge.base.n2.p;
		double dx = p1.x - p2.x;
		double dy = p1.y - p2.y;
		return Math.sqrt(dx*dx + dy*dy);
	}
	
	/**
	 * [t1, t2] after pulling in each end at a boundary vertex by radius over the 2D length; length
	 * 10 and radius 2 at both ends give [0.2, 0.8]. Null when nothing remains.
	 */
	private static double[] preShrinkEdge(WingedEdge edge, double radius) {
		boolean shrinkv1 = isBoundaryVert(edge.base.n1);
		boolean shrinkv2 = isBoundaryVert(edge.base.n2);
		double length = length2d(edge);

		if (!shrinkv1 && !shrinkv2) {
			return new double[] {0, 1};
		}

		double t1 = 0, t2 = 1;
		double tadjust = radius / length;
		if (shrinkv1) {
			t1 += tadjust;
		}
		if (shrinkv2) {
			t2 -= tadjust;
		}

		if (t1 >= t2) {
			return null;
		}

		return new double[] {t1, t2};
	}
	
	/**
	 * True when v is an endpoint of a boundary edge of any of its tris.
	 */
	private static boolean isBoundaryVert(Vertex v) {
		for (Tri tri : v.t) {
			for (WingedEdgeUse eu : tri.eu) {
				if (eu.wedge.isBoundary() && (eu.wedge.base.n1 == v || eu.wedge.base.n2 == v)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Turns hole markers into travellable ranges. Walking keys in order toggles each boundary edge
	 * open then closed; a key reached with a hole already open that still leaves one open is
	 * removed, so only the outer start and end of overlapping holes remain. The gaps between
	 * holes, plus any stretch before the first or after the last, become ranges. Returns null when
	 * the result is the whole [0,1].
	 */
	private static SplitEdge convertToSplitEdge(WingedEdge wedge, Map<Double, List<WingedEdge>> holeMarkers) {
		if (holeMarkers.isEmpty()) {
			return null;
		}
		
		//Merge overlapping holes: drop markers that fall inside an already open hole
		Iterator<Map.Entry<Double,List<WingedEdge>>> holeMarkerIt = holeMarkers.entrySet().iterator();
		Set<WingedEdge> holeOpen = new IdentityHashSet<>();
		while (holeMarkerIt.hasNext()) {
			boolean isStartMarker = holeOpen.isEmpty();
			for (WingedEdge holeMarker : holeMarkerIt.next().getValue()) {
				if (!holeOpen.add(holeMarker)) {
					holeOpen.remove(holeMarker);
				}
			}
			// Holes A [0,0.2], B [0.1,0.4] and C [0.7,1] drop keys 0.1 and 0.2, leaving 0, 0.4,
			// 0.7 and 1, so the travellable range is [0.4,0.7].
			if (!isStartMarker && !holeOpen.isEmpty()) {
				holeMarkerIt.remove();
			}
		}
		assert holeOpen.isEmpty();
		
		List<Double> nonHoles = new ArrayList<>();
		double[] holeTs = theUtil.toDoubleArray(holeMarkers.keySet());

		//Place hits between 0 and first marker
		if (holeTs[0] != 0) {
			nonHoles.add(0d);
			nonHoles.add(holeTs[0]);
		}
		
		//Gaps between consecutive holes are travellable
		for (int m=1; m<holeTs.length - 1; m+=2) {
			nonHoles.add(holeTs[m]);
			nonHoles.add(holeTs[m+1]);
		}
		
		if (holeTs[holeTs.length - 1] != 1) {
			nonHoles.add(holeTs[holeTs.length - 1]);
			nonHoles.add(1d);
		}

		double[] ts = theUtil.toDoubleArray(nonHoles);
		if (ts.length == 2 && ts[0] == 0 && ts[1] == 1) {
			return null;
		}
		
		return new SplitEdge(wedge, ts);
	}

	/**
	 * A tri bordering both edges, checking e1's first tri before its second; null, with an enabled
	 * assertion failing, when none.
	 */
	public static Tri getSharedTri(WingedEdge e1, WingedEdge e2) {
		if (e1.t1 != null && (e1.t1 == e2.t1 || e1.t1 == e2.t2)) {
			return e1.t1;
		}
		else if (e1.t2 != null && (e1.t2 == e2.t1 || e1.t2 == e2.t2)) {
			return e1.t2;
		}
		else {
			assert false : "Edges do not share a triangle: " + e1 + ", " + e2;
			return null;
		}
	}
}

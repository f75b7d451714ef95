package inferno.geom;

import inferno.data2.ANode;
import inferno.data2.Mesh;
import inferno.data2.Tri;
import inferno.data2.TriEdge;
import inferno.data2.TriPoint;
import inferno.data2.Vertex;
import inferno.data2.WingedEdge;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathFilters;
import inferno.sim.path.PathGen;
import inferno.sim.path.TriFilters;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import melvotra.geometry.Util3D;
import melvotra.util.Filters;

/*
 * Path distance from each vertex of a node's mesh to a goal edge, interpolated
 * linearly inside triangles.
 */
public class DistanceField implements Serializable, IValueField<Double> {

	// Vertex id -> path distance to the goal edge
	private Map<Integer, Double> d_values;

	// Computes an A* path and its string-pulled length from every vertex of the node's mesh to the goal edge
	public DistanceField(Mesh m, ANode n, WingedEdge goal) {
		// With assertions off, a null node leaves d_values null and getValue fails.
		assert n != null;
		if (n == null) {
			return;
		}
		
		System.out.printf("creating distance field for n=%s -> goal=%s%n", n.name, goal.data.node.name);
		
		d_values = new HashMap<>();
		
		// Restrict the search to triangles of this node
		Predicate<PathChange> pathFilter = PathFilters.filterTriangles(true,
			TriFilters.filterNodes(Filters.accept(n)));
		long avgA = 0;
		long avgB = 0;
		int nverts = 0;
		for (Tri t : n.getMesh()) {
			for (Vertex v : t.v) {
					if (!d_values.containsKey(v.id)) {
						// Seed the goal edge vertices with 0
						if (v == goal.base.n1 || v == goal.base.n2)
							d_values.put(v.id, 0.0);
						
						long nanos = System.nanoTime();
						PathGen.IPathGoal pathGoal = new PathGen.EdgeGoal(goal);
						// Each vertex runs its own A* restricted to node triangles; this result
						// overwrites the 0 seeded for goal vertices.
						PathGen.IAStarResult astar = PathGen.getPathAStarDetailed(m, t, null, v, v.p, pathGoal, 0, Double.MAX_VALUE, pathFilter);
						
						long tA = System.nanoTime() - nanos;
						long tB = 0;
						if (astar instanceof PathGen.AStarFailure) {
							// Unreachable vertices get infinity, which spreads into interpolated
							// values.
							d_values.put(v.id, Double.POSITIVE_INFINITY);
						} else {
							/*
							 * Do a basic string pull from the starting point
							 */
							nanos = System.nanoTime();
							PathGen.AStarSuccess astarSuccess = (PathGen.AStarSuccess)astar;
							ArrayList<TriEdge> pathEdges = PathGen.getPathEdgePoints(astarSuccess.node);

							List<TriPoint> pts = PathGen.stringPullSlidingEndPoints(m, pathEdges, pathGoal, astarSuccess.goalReached, 0, Double.MAX_VALUE);
							assert pts != null && !pts.isEmpty();
							
							d_values.put(v.id, PathGen.getPathLength(pts));
							tB = System.nanoTime() - nanos;
						}

						avgA += tA;
						avgB += tB;
						nverts++;
					}
				}
		}
		// Divides by nverts, so an empty mesh prints NaN or infinity averages.
		System.out.printf("done TIME(%.2f ms) VERTS(%d) AVG(%.2f us) AVG-A(%.2f us) AVG-B(%.2f us)%n", (avgA+avgB)/1e6, nverts, (avgA+avgB)/nverts/1000.0, avgA/nverts/1000.0, avgB/nverts/1000.0);
	}


	@Override
	public Double getValue(TriPoint tp) {
		// Every vertex of tp.tri must have a value; a triangle outside the node's mesh gives a
		// null that fails on unboxing.
		Vertex[] v = tp.tri.v;
		return Util3D.interpolateTriValues(v[0].p, v[1].p, v[2].p, 
			d_values.get(v[0].id), d_values.get(v[1].id), d_values.get(v[2].id), tp.p);
	}
}

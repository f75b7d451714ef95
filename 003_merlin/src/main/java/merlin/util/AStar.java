/*
 * A generic best-first path search. getPath takes nodes from a priority queue ordered by f = g +
 * h, and the caller supplies neighbours, step costs, a heuristic and a goal test. Each node
 * reached is wrapped in an ANode linked to its parent, so a success result carries the whole path
 * back to the start. A node enters the closed set when it is first queued rather than when it is
 * expanded, so only the first route found to each node is kept.
 */
package merlin.util;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToDoubleBiFunction;
import java.util.function.ToDoubleFunction;

public class AStar {
	public static interface IAStarResult {}
	public static class AStarSuccess implements IAStarResult {
		public final ANode<?> node;
		public AStarSuccess(ANode<?> node) {
			this.node= node;
		}
	}
	public static class AStarFailure implements IAStarResult {
		public static final int BOUNDARY= 1;
		public static final int EDGE_FILTERED= 4;
		
		public final int types;
		public AStarFailure(int types) {
			this.types= types;
		}
		
		public boolean test(int type) {
			// Every bit of type must be present. For example, types 5 passes both test(1) and
			// test(4).
			return (types & type)==type;
		}
		
		public boolean testBoundary() {
			return test(BOUNDARY);
		}
		
		public boolean testEdgeFiltered() {
			return test(EDGE_FILTERED);
		}
	}
	public static class ANode<NodeT> implements Comparable<ANode<NodeT>> {
		public final ANode<NodeT> parent;
		public final NodeT node;
		public final double g, f;
		public ANode(ANode<NodeT> parent, NodeT node, double g, double h) {
			this.parent= parent;
			this.node= node;
			this.g= g;
			this.f= g+h;
		}
		public int getPathCount() {
			// Counts this node plus each ancestor, so a start node gives 1 and its direct
			// neighbour gives 2.
			int count= 1;
			ANode<NodeT> node= parent;
			while (node!=null) {
				++count;
				node= node.parent;
			}
			return count;
		}
		@Override
		public int compareTo(ANode<NodeT> o) {
			int result= Double.compare(f, o.f);
			if (result==0) {
				// Only truly equal nodes return 0 here. Unequal nodes with the same f fall through
				// to a comparison of path lengths.
				if (equals(o))
					return 0;
				// Prefer shorter paths if they have equal f values
				// (where f = distance traveled + estimated distance from 'here' to the goal)
				int count1= getPathCount();
				int count2= o.getPathCount();
				return Integer.signum(count1-count2);
			} else {
				return result;
			}
		}
		
		@Override
		public boolean equals(Object obj) {
			if (obj==this)
				return true;
			else if (!(obj instanceof ANode))
				return false;
			else {
				@SuppressWarnings("unchecked")
				ANode<NodeT> node= (ANode<NodeT>) obj;
				// The parent check recurses up the chain, so equality compares whole paths back to
				// the start.
				boolean result= g==node.g && f==node.f && Objects.equals(this.node, node.node)
						&& Objects.equals(this.parent, node.parent);
				return result;
			}
		}
	}

	public static <NodeT> IAStarResult getPath(
			NodeT start,
			Function<NodeT,? extends Collection<? extends NodeT>> getAdjacentNodes,
			ToDoubleFunction<NodeT> heuristic,
			ToDoubleBiFunction<NodeT, NodeT> cost,
			Predicate<NodeT> goalReached) {
		final double startH= heuristic.applyAsDouble(start);

		final PriorityQueue<ANode<NodeT>> open= new PriorityQueue<ANode<NodeT>>();
		final Set<NodeT> closed= new HashSet<NodeT>();
		int failures= 0;
		ANode<NodeT> goalNode= null;
		final ANode<NodeT> startNode= new ANode<NodeT>(null, start, 0.0, startH);
		open.add(startNode);
		// Closing the start node keeps neighbours that lead back to it from being queued again.
		closed.add(startNode.node);
		while (!open.isEmpty()) {
			final ANode<NodeT> anode= open.remove();
			NodeT node= anode.node;
			if (goalReached.test(node)) {
				// goal
				goalNode= anode;
				break;
			}
			Collection<? extends NodeT> adjNodes= getAdjacentNodes.apply(node);
			for (NodeT adjNode : adjNodes) {
				// Set.add returns false for a node already seen, so each node is queued at most
				// once, with the cost of the first route that reached it.
				if (!closed.add(adjNode))
					continue;
				double h= heuristic.applyAsDouble(adjNode);
				// g holds the cost of this step added to the costs of the earlier steps, so
				// f includes the distance traveled.
				double g= anode.g + cost.applyAsDouble(node, adjNode);
				ANode<NodeT> nextANode= new ANode<NodeT>(anode, adjNode, g, h);
				open.add(nextANode);
			}
		}
		if (goalNode!=null) {
			return new AStarSuccess(goalNode);
		} else {
			return new AStarFailure(failures);
		}
	}

}

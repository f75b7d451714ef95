package merlin.util;

import java.awt.Color;
import java.util.AbstractCollection;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;
import java.util.Stack;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToDoubleBiFunction;
import java.util.function.ToDoubleFunction;

import javax.vecmath.Point3d;

import merlin.EntryPointFactory;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.AEgressComp;
import merlin.geom.Geometry;
import merlin.unitsystem.UnitSystem;

import org.jscience.physics.units.Unit;

import melvotra.units.IUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.Filters;
import melvotra.util.Global;
import melvotra.util.IdentityHashSet;
import melvotra.util.Pair;
import melvotra.util.theUtil;

/**
 * Connectivity searches skip disabled egress components both in the A* and the brute force search.
 */
public class MerlinUtil extends theUtil {

	/**
	 * A flag to specify whether or not the A* search should be used instead
	 * of the brute force search.
	 */
	public static final boolean USE_ASTAR_SEARCH = false;

	/**
	 * Converts a point from the geometry length unit to the current display
	 * length unit.
	 *
	 * @param p
	 *            the point to convert
	 * @return the converted point
	 */
	public static UnitPoint3D getUPoint3D(final Point3d p)
	{
	final UnitSystem uSys = MerlinApp.getApp().getUnitSystem();
	final Unit curlu = uSys.getLength();
	return UnitPoint3D.convert(p, Geometry.LENGTH_UNIT, curlu);
	}

	/**
	 * Formats a number of a specific unit based on the identified display names
	 * of the unit.
	 *
	 * @param v
	 *            the value being converted
	 * @param from
	 *            the unit to convert from
	 * @param to
	 *            the unit to convert to
	 * @return the converted string value
	 */
	public static String format(final double v, final Unit from, final Unit to) {
		return Global.format(UnitDouble.convert(v, from, to), to);
	}

	/**
	 * see javadocs for format(double, Unit, Unit)
	 *
	 * This method converts to the unit given by the unit source.
	 *
	 * @param v
	 *            the value being converted
	 * @param from
	 *            the unit to convert from
	 * @param unitType
	 *            the source of the unit to convert to
	 * @return the converted string value
	 */
	public static String format(final double v, final Unit from, final IUnitSrc unitType) {
		return MerlinUtil.format(v, from, unitType.getUnit());
	}

	/**
	 * see javadocs for format(double, Unit, Unit)
	 *
	 * This method automatically converts to the display unit type using
	 * MerlinApp.getApp().getUnitSystem.
	 *
	 * @param v
	 *            the value being converted
	 * @param from
	 *            the unit to convert from
	 * @param unitType
	 *            the unit type to use
	 * @return the converted string value
	 */
	public static String format(final double v, final Unit from, final int unitType) {
		return MerlinUtil.format(v, from, MerlinApp.getApp().getUnitSystem().getUnit(unitType));
	}

	/**
	 * see javadocs for format(double, Unit, Unit)
	 *
	 * This method automatically converts from the unit used in the
	 * unitdouble
	 *
	 * @param v
	 *            the value being converted
	 * @param to
	 *            the unit to convert to
	 * @return the converted string value
	 */
	public static String format(final UnitDouble v, final Unit to) {
		return MerlinUtil.format(v.getValueNoUnit(), v.getUnit(), to);
	}

	/**
	 * see javadocs for format(double, Unit, IUnitSrc)
	 *
	 * This method converts from the unit used in the unitdouble to the unit
	 * given by the unit source.
	 *
	 * @param v
	 *            the value being converted
	 * @param unitType
	 *            the source of the unit to convert to
	 * @return the converted string value
	 */
	public static String format(final UnitDouble v, final IUnitSrc unitType) {
		return MerlinUtil.format(v.getValueNoUnit(), v.getUnit(), unitType.getUnit());
	}

	/**
	 * see javadocs for format(double, Unit, int)
	 *
	 * This method automatically converts from the unit used in the
	 * unitdouble
	 *
	 * @param v
	 *            the value being converted
	 * @param unitType
	 *            the unit type to use
	 * @return the converted string value
	 */
	public static String format(final UnitDouble v, final int unitType) {
		return MerlinUtil.format(v.getValueNoUnit(), v.getUnit(), unitType);
	}

	/**
	 * Returns the name of any object implementing {@link IMerlinObj}.
	 */
	public static String getName(final IMerlinObj obj) {
		return EntryPointFactory.get(obj).tvEntryPoint.getName(MerlinApp.getApp().getData(), obj);
	}

	/**
	 * A generic flattening utility. Given a filter, we will find all objects
	 * are "flattenable".
	 *
	 * @param <T>
	 *            the type of object to find.
	 */
	public static class DeepCollection<T> extends AbstractCollection<T> {
		/**
		 * The size is cached on the first call, so later changes to the underlying objects are not
		 * reflected in size().
		 */
		private int d_size = -1; // the size of the collection (-1 is unknown)
		private final Class<T> d_typeFilter; // the type to return
		private final Predicate<? super T> d_filter; // the additional Predicate
														// to filter
		private final Collection<? extends IMerlinObj> d_objs;

		public DeepCollection(final IMerlinObj root, final Class<T> typeFilter, final Predicate<? super T> filter) {
			this(Arrays.asList(root), typeFilter, filter);
		}

		public DeepCollection(final Collection<? extends IMerlinObj> objs, final Class<T> typeFilter, final Predicate<? super T> filter) {
			d_typeFilter = typeFilter;
			d_filter = filter;
			d_objs = objs;
		}

		@Override
		public Iterator<T> iterator() {
			return new DeepIterator<T>(d_objs, d_typeFilter, d_filter);
		}

		@Override
		public int size() {
			// Counting walks the whole tree once, costing a full traversal on the first call.
			if (d_size == -1) {
				d_size = 0;
				for (final Iterator<T> it = iterator(); it.hasNext(); ++d_size) {
					it.next();
				}
			}
			return d_size;
		}

		@Override
		public boolean isEmpty() {
			// A fresh iterator is made on each call; no cache is used, since the constructor
			// already prefetches the first match.
			final Iterator<T> it = iterator();
			return !it.hasNext();
		}
	}

	/**
	 * An iterator designed to enable deep flattening given a filter.
	 *
	 * @param <T>
	 *            the type of object to return
	 */
	private static class DeepIterator<T> implements Iterator<T> {
		private final Class<T> d_typeFilter; // the type to return
		private final Predicate<? super T> d_filter; // the additional Predicate
														// to filter
		@SuppressWarnings("rawtypes")
		private final Stack<Iterator<? extends IMerlinObj>> d_iteratorStack;
		private T d_nextObj;

		@SuppressWarnings("unchecked")
		public DeepIterator(final Collection<? extends IMerlinObj> objs, final Class<T> typeFilter, final Predicate<? super T> filter) {
			d_typeFilter = typeFilter;
			d_filter = filter;
			d_iteratorStack = new Stack<Iterator<? extends IMerlinObj>>();
			d_iteratorStack.push(objs.iterator());
			// The first match is fetched up front so hasNext can answer from the stack state
			// alone.
			prefetchNext();
		}

		/**
		 * Basically, we start with a set of IMerlinObjs to go through. For each,
		 * we get the "inner" IMerlinObjs and walk those, too.
		 */
		@SuppressWarnings("unchecked")
		private void prefetchNext() {
			while (!d_iteratorStack.isEmpty()) {
				// The iterator may be replaced by a child iterator inside the loop, so the walk
				// goes depth first: children of an object are visited before its later siblings.
				Iterator<? extends IMerlinObj> curIt = d_iteratorStack.peek();
				while (curIt.hasNext()) {
					boolean found = false;
					final IMerlinObj next = curIt.next();
					// children are walked whether or not the object matches
					if (d_typeFilter.isInstance(next) && d_filter.test((T) next)) {
						d_nextObj = (T) next; // this is definitely a "T"
						found = true;
					}
					final Collection<? extends IMerlinObj> children = next.getChildren();
					// Children are pushed before returning a match, so the next call continues
					// inside that object's subtree.
					if (!children.isEmpty()) {
						curIt = children.iterator();
						d_iteratorStack.push(curIt);
					}
					if (found) {
						return;
					}
				}
				// Only an exhausted iterator is popped; an empty stack means no further match
				// exists.
				d_iteratorStack.pop();
			}
		}

		@Override
		public boolean hasNext() {
			// The stack is non-empty exactly while a prefetched match is pending, because
			// prefetchNext only returns early after finding one.
			return !d_iteratorStack.isEmpty();
		}

		@Override
		public T next() {
			// The pending match is saved before prefetching, which overwrites it.
			final T next = d_nextObj;
			prefetchNext();
			return next;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Converts the collection of objects into a flattened set of objects
	 * descending to the leaf nodes.
	 *
	 * @param <T>
	 *            the type of object to filter for
	 * @param objs
	 *            the collection of objects to start flattening
	 * @param type
	 *            only objects of this type will be returned
	 * @return a collection containing elements of the given type
	 */
	@SuppressWarnings("unchecked")
	public static <T> Collection<T> flatten(final Collection<? extends IMerlinObj> objs, final Class<T> type) {
		return new DeepCollection<T>(objs, type, Filters.acceptAll());
	}

	/**
	 * Converts the collection of objects into a flattened set of objects
	 * descending to the leaf nodes, applying the given filter.
	 *
	 * @param <T>
	 *            the type of object to filter for
	 * @param objs
	 *            the collection of objects to start flattening
	 * @param type
	 *            only objects of this type will be returned
	 * @param filter
	 *            the additional filter the returned objects must pass
	 * @return a collection containing elements of the given type and for which
	 *         the filter test passes
	 */
	public static <T> Collection<T> flatten(final Collection<? extends IMerlinObj> objs, final Class<T> type, final Predicate<? super T> filter) {
		return new DeepCollection<T>(objs, type, filter);
	}

	/**
	 * Flatten the specified collection of objects to a collection of
	 * {@link ICompElement}s that are not {@link Composite}s. Composites are
	 * still traversed into.
	 *
	 * @param objs
	 *            the objects to flatten
	 * @return the objects flattened to a collection of {@link ICompElement}s
	 */
	@SuppressWarnings("unchecked")
	public static Collection<ICompElement> flattenComposites(final Collection<? extends IMerlinObj> objs) {
		// Composites are filtered out of the result but still descended into, because the walk
		// visits children whether or not an object matches.
		return flatten(objs, ICompElement.class, CompositeFilter.INSTANCE);
	}

	/**
	 * A filter class to filter out "Composite"s.
	 *
	 * @param <T>
	 *            the type of object to filter for
	 */
	public static class CompositeFilter<T> implements Predicate<T> {
		public static final CompositeFilter<Object> INSTANCE = new CompositeFilter<Object>();

		@Override
		public boolean test(final T o) {
			return !(o instanceof Composite);
		}
	}

	/**
	 * A generic utility function that will test whether or not a bit is on.
	 * This is a redundant (but I think a little more clear) utility function
	 * for doing "(bits & flag) == flag"
	 *
	 * @param options
	 *            the options to test
	 * @param option
	 *            the option to test for
	 *
	 * @return whether or not that bit is on
	 */
	public static boolean test(final int options, final int option) {
		// With a multi-bit option every bit must be set; for example options 0b0110 and option
		// 0b0110 is true, but option 0b0111 is false. An option of 0 is always true.
		return (options & option) == option;
	}

	/**
	 * determines whether or not the source is connected to any of the targets;
	 * e.g. via doors, path bends, etc.
	 *
	 * @param source
	 *            the object to test
	 * @param targets
	 *            the connector objects it's being tested against
	 * @return true if there is a chain between them, else false
	 */
	public static boolean isConnected(final IEgressObj source, final IEgressObj... targets) {
		return isConnected(source, Arrays.asList(targets));
	}

	/**
	 * determines whether or not the source is connected to any of the targets;
	 * e.g. via doors, path bends, etc.
	 *
	 * @param source
	 *            the object to test
	 * @param targets
	 *            the connector objects it's being tested against
	 * @return true if there is a chain between them, else false
	 */
	public static boolean isConnected(final IEgressObj source, final Collection<? extends IEgressObj> targets) {
		// The brute force search is used as long as this constant stays false.
		if (USE_ASTAR_SEARCH) {
			return isConnectedAStar(source, targets);
		} else {
			return isConnectedBruteForce(source, targets);
		}
	}

	/**
	 * determines whether or not the source is connected to any of the targets;
	 * e.g. via doors, path bends, etc.
	 *
	 * @param source
	 *            the object to test
	 * @param targets
	 *            the connector objects it's being tested against
	 * @return true if there is a chain between them, else false
	 */
	private static boolean isConnectedAStar(final IEgressObj source, final Collection<? extends IEgressObj> targets) {
		for (final IEgressObj target : targets) {
			// Each target is searched separately so the heuristic aims at one target, at the cost
			// of one search per target.
			if (isConnectedAStarImpl(source, Collections.singleton(target))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * determines whether or not the source is connected to any of the targets;
	 * e.g. via doors, path bends, etc.
	 *
	 * @param source
	 *            the object to test
	 * @param targets
	 *            the connector objects it's being tested against
	 * @return true if there is a chain between them, else false
	 */
	private static boolean isConnectedAStarImpl(final IEgressObj source, final Collection<? extends IEgressObj> targets) {
		// The set of targets is built once so the goal test is a lookup, not a scan.
		Set<? extends IEgressObj> targetsSet = toSet(targets);

		// the start node that indicates the initial point
		final AStarNode start = new AStarNode(source, source.astarGetTestPoint());
		// a function that maps a node to all adjacent nodes
		final Function<AStarNode, ? extends Collection<? extends AStarNode>> getAdjNodes = (final AStarNode node) -> {
			Collection<? extends IEgressObj> adj = node.v1.getConnections();
			// we need to make sure they're enabled
			adj = theUtil.filter(adj, (final IEgressObj tadj) -> {
				if (tadj instanceof AEgressComp) {
					return ((AEgressComp) tadj).isEnabled();
				}
				return true;
			});
			// now convert to the candidate based on shared points
			return theUtil.map((Collection<IEgressObj>)adj, (final IEgressObj tadj) -> new AStarNode(tadj, tadj.astarGetSharedPt(node.v1)));
		};
		// a function that will get a distance heuristic: the smallest Euclidean
		// distance from the node's point to its projection onto any target
		final ToDoubleFunction<AStarNode> heuristic = (final AStarNode node) -> {
			double minDistSq = Double.POSITIVE_INFINITY;
			for (final IEgressObj target : targets) {
				final Point3d p = target.astarProject(node.v1, node.v2);
				final double distsq = node.v2.distanceSquared(p);
				if (distsq < minDistSq) {
					minDistSq = distsq;
				}
			}
			// With no targets, infinity is returned since the square root is not needed for it.
			return Double.isInfinite(minDistSq) ? minDistSq : Math.sqrt(minDistSq);
		};
		// a function that will evaluate a cost
		final ToDoubleBiFunction<AStarNode, AStarNode> cost = (final AStarNode nsource, final AStarNode ntarget) -> nsource.v2.distance(ntarget.v2);
		// a function to evaluate whether or not we've reached the goal
		final Predicate<AStarNode> goalReached = (final AStarNode node) -> targetsSet.contains(node.v1);
		// use A* to find a path
		final AStar.IAStarResult result = AStar.getPath(start, getAdjNodes, heuristic, cost, goalReached);
		// we're connected if we found a path
		return result instanceof AStar.AStarSuccess;
	}

	/**
	 * Converts the specified collection of objects to a set (that is optimal in
	 * size). Automatically determines if we can avoid creating a new set.
	 *
	 * @param objs
	 *            the objects to convert to a set
	 * @return the objs as a set
	 */
	private static Set<? extends IEgressObj> toSet(final Collection<? extends IEgressObj> objs) {
		// An incoming Set is reused as is, so its own equality rules apply to the goal test.
		if (objs instanceof Set<?>) {
			return (Set<? extends IEgressObj>) objs;
		} else if (objs.isEmpty()) {
			return Collections.emptySet();
		} else if (objs.size() == 1) {
			return Collections.singleton(objs.iterator().next());
		} else {
			// Larger lists are copied into an identity set, so duplicates collapse by reference.
			return new IdentityHashSet<IEgressObj>(objs);
		}
	}

	/**
	 * Nodes are equal when their objects are equal, whatever the point, so an object is reached
	 * only once no matter where it was entered from.
	 */
	private static class AStarNode extends Pair<IEgressObj, Point3d> {
		/**
		 * creates a node
		 *
		 * @param obj
		 *            the egress object
		 * @param pt
		 *            the point on the object
		 */
		public AStarNode(final IEgressObj obj, final Point3d pt) {
			super(obj, pt);
		}

		@Override
		public int hashCode() {
			return 0x3298FA ^ v1.hashCode(); // don't care about pt
		}

		@Override
		public boolean equals(final Object obj) {
			// don't care about pt
			return obj == this || ((obj instanceof AStarNode) ? ((AStarNode) obj).v1.equals(v1) : false);
		}
	}

	/**
	 * determines whether or not the object is connected to any of the targets;
	 * e.g. via doors, path bends, etc.
	 *
	 * @param targets
	 *            the connector objects it's being tested against
	 * @return true if there is a chain between them, else false
	 */
	private static boolean isConnectedBruteForce(final IEgressObj obj1, final Collection<? extends IEgressObj> targets) {
		for (final IEgressObj target : targets) {
			if (isConnectedBruteForce(obj1, target)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * determines whether or not the two objects are connected; e.g. via doors,
	 * path bends, etc.
	 *
	 * @param obj2
	 *            the connector object it's being tested against
	 * @return true if there is a chain between them, else false
	 */
	private static boolean isConnectedBruteForce(final IEgressObj obj1, final IEgressObj obj2) {
		// An object counts as connected to itself even without connections.
		if (obj1 == obj2) {
			return true;
		}
		final Set<IEgressObj> closed = new IdentityHashSet<IEgressObj>();
		final Deque<IEgressObj> open = new ArrayDeque<IEgressObj>();

		open.push(obj1);
		closed.add(obj1);
		while (!open.isEmpty()) {
			final IEgressObj comp = open.pop();
			for (final IEgressObj adj : comp.getConnections()) {
				// only enabled items can be used
				if (adj instanceof AEgressComp && !((AEgressComp) adj).isEnabled()) {
					continue;
				}
				// stop processing as soon as we find the target we're testing
				// against
				if (adj == obj2) {
					return true;
				}
				// Objects already seen are not pushed again, which ends the walk on cyclic
				// connections.
				if (!closed.add(adj)) {
					continue;
				}
				open.push(adj);
			}
		}

		return false;
	}

	/**
	 * Gets a new random color using the standard {@link Random} constructor.
	 *
	 * @return the random Color
	 */
	public static Color newRandomOccColor() {
		return newRandomOccColor(new Random());
	}

	/**
	 * Gets a new random color
	 *
	 */
	public static Color newRandomOccColor(final Random r) {
		// Each channel is taken from 0 to 255 inclusive, as nextInt's bound is exclusive.
		return new Color(r.nextInt(256), r.nextInt(256), r.nextInt(256));
	}
}

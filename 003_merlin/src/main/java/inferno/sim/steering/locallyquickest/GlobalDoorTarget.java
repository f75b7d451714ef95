package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.data2.Tri;
import inferno.data2.WingedEdge;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.Estimate;
import inferno.sim.path.PathGen;
import inferno.sim.path.TriFilters;
import inferno.util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.function.Predicate;

import melvotra.util.Filters;
import melvotra.util.LinkedIdentityHashSet;

/**
 * A global target made of a set of doors. Any of the doors that belong to the current room become
 * local targets.
 */
public class GlobalDoorTarget implements IGlobalTarget, Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * The set of doors to optimize against with this global target.
	 */
	public final Set<WingedEdge> doors;

	/**
	 * Lazily created goal for the doors, see {@link #getGoal()}.
	 */
	private transient PathGen.IPathGoal d_goal;

	public GlobalDoorTarget(Collection<WingedEdge> doors)
	{
		// The doors must come in a stable iteration order, since getLocalTargets and toString
		// report them in that order.
		assert Util.isOrdered(doors);
		// An empty door set would give a goal nothing can reach.
		assert !doors.isEmpty();

		// Wrap collections that aren't sets in an identity-based set.
		this.doors = doors instanceof Set ? (Set<WingedEdge>) doors : new LinkedIdentityHashSet<>(
				doors);
	}

	// There's no need to invalidate this target.
	@Override
	public void invalidate()
	{
	}

	@Override
	public boolean isStatic(KB kb)
	{
		// The doors never change, so this target is always static.
		return true;
	}

	@Override
	public int update(KB kb, OccAgent agent)
	{
		// This target never needs updating.
		return 0;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Equality follows the door sets, so two targets built from the same doors compare equal
		// even when they are separate objects.
		return obj == this || obj instanceof GlobalDoorTarget
				&& ((GlobalDoorTarget) obj).doors.equals(doors);
	}

	@Override
	public int hashCode()
	{
		// The constant keeps this hash apart from a bare set of the same doors.
		return 0xf323fa3 ^ doors.hashCode();
	}

	@Override
	public Future<Estimate.DoorToGoalValue> getDistFromLocalTarget(final KB kb, final OccAgent agent,
			LocalDoorTarget localDoor, ANode currentRoom)
	{
		// No node is rejected as dangerous here, so the door-to-goal estimate is not cut short by
		// hazards.
		Predicate<Tri> triFilter = TriFilters.filterDangerous(
				Filters.<ANode> rejectAll(ANode.class), false);
		return kb.getPathEstimates().doorToGoalDistance(localDoor.door, getGoal(), currentRoom,
				agent.generatePathFilter(kb, triFilter, EdgeFilters.acceptAll(),
						OccAgent.PathFilterType.DOOR_TO_GOAL));
	}

	protected PathGen.IPathGoal getGoal()
	{
		// The goal is transient, so it is rebuilt here after deserialization instead of being
		// saved.
		if( d_goal == null )
			d_goal = PathGen.newEdgeGoal(doors);
		return d_goal;
	}

	@Override
	public Collection<? extends ILocalTarget> getLocalTargets(KB kb, OccAgent agent,
			ANode currentRoom)
	{
		// The shared empty list stays in use until a door matches; rooms with no matching door
		// allocate nothing.
		Collection<ILocalTarget> ltargets = Collections.<ILocalTarget> emptyList();

		// Make a local target for each door that belongs to currentRoom.
		for( WingedEdge door : doors )
		{
			if( currentRoom.getDoorEdges().contains(door) )
			{
				// Swap in a mutable list on the first match, because the empty list cannot be
				// added to.
				if( ltargets.isEmpty() )
					ltargets = new ArrayList<>();
				ltargets.add(new LocalDoorTarget(door));
			}
		}

		return ltargets;
	}

	@Override
	public boolean isLocalTarget(ILocalTarget target)
	{
		return target instanceof LocalDoorTarget
				&& doors.contains(((LocalDoorTarget) target).door);
	}

	@Override
	public String toString()
	{
		StringBuilder name = new StringBuilder();
		name.append('[');

		for( WingedEdge door : doors )
		{
			// Anything past the opening bracket means an earlier name was written, so a separator
			// is needed.
			if( name.length() > 1 )
				name.append(", ");

			name.append(door.data.node.name);
		}

		name.append(']');
		return name.toString();
	}
}

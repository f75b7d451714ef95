/*
 * Contract for a goal that agents reach through local targets: an implementation lists the local
 * targets in the current room, recognises its own, and gives a door-to-goal estimate as a Future.
 */
package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.Estimate;

import java.util.Collection;
import java.util.concurrent.Future;

/**
 * A global target that local targets are chosen to reach.
 */
public interface IGlobalTarget
{
	/**
	 * These are distinct single-bit flags, 1 and 2, so both can be combined into one int with
	 * bitwise OR.
	 */
	public final static int CHANGE_NODE = 1;
	public final static int CHANGE_LOCATION = 1 << 1;

	boolean isStatic(KB kb);

	int update(KB kb, OccAgent agent);

	Collection<? extends ILocalTarget> getLocalTargets(KB kb, OccAgent agent, ANode currentRoom);

	boolean isLocalTarget(ILocalTarget target);

	Future<Estimate.DoorToGoalValue> getDistFromLocalTarget(KB kb, OccAgent agent,
			LocalDoorTarget localDoor, ANode currentRoom);

	void invalidate();
}

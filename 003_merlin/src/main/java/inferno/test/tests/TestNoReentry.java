package inferno.test.tests;

import inferno.data2.ANode;
import inferno.data2.Occupant;
import inferno.sim.KB;

import java.util.HashMap;
import java.util.Map;

/**
 * Fails when an occupant of the given group (its behavior or profile name) enters the given room
 * again after it has left it.
 */
public class TestNoReentry implements IIntervalTest {

	private final String d_group;
	private final String d_room;
	/** Per occupant id: true once it has been in the room and left it. */
	private final Map<Integer, Boolean> d_left = new HashMap<>();
	private String d_expl = "";

	public TestNoReentry(String group, String room) {
		d_group = group;
		d_room = room;
	}

	/**
	 * Matches the behavior name or the parent profile's name. An occupant with no parent profile
	 * is matched by behavior only.
	 */
	private boolean inGroup(Occupant occ) {
		return d_group.equals(occ.behavior.name)
				|| (occ.parentProfile != null && d_group.equals(occ.parentProfile.getName()));
	}

	@Override
	public boolean evalInterval(KB kb) {
		for (Occupant occ : kb.getOccs()) {
			if (!inGroup(occ)) continue;
			// The room is checked only at each interval. An occupant that leaves and comes back
			// between two checks looks as if it never left.
			ANode node = occ.curNode;
			boolean inRoom = node != null && d_room.equals(node.name);
			// Null means the occupant has not been seen in the room yet, so being outside it does
			// not count as having left.
			Boolean left = d_left.get(occ.id);
			if (inRoom) {
				if (Boolean.TRUE.equals(left)) {
					d_expl = String.format("occupant %s of %s entered %s again at t=%.2f", occ.name, d_group, d_room, kb.getCurrentSimTime());
					return false;
				}
				// False marks the occupant as inside. It stays false for as long as the occupant
				// is seen in the room.
				d_left.put(occ.id, false);
			}
			else if (left != null) {
				d_left.put(occ.id, true);
			}
		}
		return true;
	}

	@Override
	public String explain() {
		return d_expl;
	}
}

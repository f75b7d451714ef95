package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.Tweaks;
import inferno.test.tests.TestNoReentry;
import inferno.test.tests.TestUtil;

import java.util.Arrays;
import java.util.Collection;

/**
 * Occupants visit the last room before leaving and never enter the first room again.
 * Model: inputfiles/waypoint_vis.txt.
 */
public class WaypointVis {

	public static Collection<Prob> getTestProbs() {
		// The same model is run in SFPE mode and in steering mode. Each run fails as soon as a
		// Rebel occupant is found in Room00 after having left it.
		return Arrays.asList(
				new Prob("waypoint_vis.txt", 60, Tweaks.SFPE_MODE)
				.setIntervalTests(new TestNoReentry("Rebel", "Room00"))
				.setFinalTests(new TestUtil.AllExitedTest(0.0, 300.0)),
				new Prob("waypoint_vis.txt", 60, Tweaks.STEERING_MODE)
				.setIntervalTests(new TestNoReentry("Rebel", "Room00"))
				.setFinalTests(new TestUtil.AllExitedTest(0.0, 300.0)));
	}
}

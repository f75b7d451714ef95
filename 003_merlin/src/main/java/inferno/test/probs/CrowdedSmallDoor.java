/*
 * Supplies the narrow-exit crowd model as two problems, SFPE and steering, each passing if
 * AllExitedTest with 0.0 and 300.0 holds.
 */
package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.Tweaks;
import inferno.test.tests.TestUtil;

import java.util.Arrays;
import java.util.Collection;

/**
 * A crowd leaving through a 0.6 m exit.
 * Model: inputfiles/crowded_small_door.txt.
 */
public class CrowdedSmallDoor {

	public static Collection<Prob> getTestProbs() {
		// The 120 passed here matches ComponentCapacity and Counterflow rather than the usual 60,
		// and the returned list is fixed-size.
		return Arrays.asList(
				new Prob("crowded_small_door.txt", 120, Tweaks.SFPE_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(0.0, 300.0)),
				new Prob("crowded_small_door.txt", 120, Tweaks.STEERING_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(0.0, 300.0)));
	}
}

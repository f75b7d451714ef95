/*
 * Pairs narrow_door.txt with SFPE and steering modes under a 60 s time limit.
 */
package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.Tweaks;
import inferno.test.tests.TestUtil;

import java.util.Arrays;
import java.util.Collection;

/**
 * A 0.5 m internal door.
 * Model: inputfiles/narrow_door.txt.
 */
public class NarrowDoor {

	public static Collection<Prob> getTestProbs() {
		// Both problems require every occupant to have finished, the last no later than 300 s.
		return Arrays.asList(
				new Prob("narrow_door.txt", 60, Tweaks.SFPE_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(0.0, 300.0)),
				new Prob("narrow_door.txt", 60, Tweaks.STEERING_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(0.0, 300.0)));
	}
}

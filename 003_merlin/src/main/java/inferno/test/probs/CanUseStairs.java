/*
 * Supplies the stair model as two test problems, one per movement mode, each judged only on
 * whether every occupant has exited.
 */
package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.Tweaks;
import inferno.test.tests.TestUtil;

import java.util.Arrays;
import java.util.Collection;

/**
 * Occupants walk down a stair to the exit level.
 * Model: inputfiles/can_use_stairs.txt.
 */
public class CanUseStairs {

	public static Collection<Prob> getTestProbs() {
		// Arrays.asList gives a fixed-size list, so callers cannot add problems to it.
		return Arrays.asList(
				new Prob("can_use_stairs.txt", 60, Tweaks.SFPE_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(0.0, 300.0)),
				new Prob("can_use_stairs.txt", 60, Tweaks.STEERING_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(0.0, 300.0)));
	}
}

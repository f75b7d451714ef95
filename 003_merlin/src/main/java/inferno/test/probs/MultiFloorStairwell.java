/*
 * Runs multi_floor_stairwell.txt in SFPE and steering modes, each with a 120 s time limit.
 */
package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.Tweaks;
import inferno.test.tests.TestUtil;

import java.util.Arrays;
import java.util.Collection;

/**
 * Occupants of two upper levels walk down a stairwell.
 * Model: inputfiles/multi_floor_stairwell.txt.
 */
public class MultiFloorStairwell {

	public static Collection<Prob> getTestProbs() {
		// Each problem passes when every occupant finished: a last finish at 150 s passes, while
		// one unfinished occupant fails.
		return Arrays.asList(
				new Prob("multi_floor_stairwell.txt", 120, Tweaks.SFPE_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(0.0, 300.0)),
				new Prob("multi_floor_stairwell.txt", 120, Tweaks.STEERING_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(0.0, 300.0)));
	}
}

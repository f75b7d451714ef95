/*
 * Pairs movement_groups.txt with SFPE and steering modes at a 60 s time limit.
 */
package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.Tweaks;
import inferno.test.tests.TestUtil;

import java.util.Arrays;
import java.util.Collection;

/**
 * Occupants moving from two rooms to a common exit.
 * Model: inputfiles/movement_groups.txt.
 */
public class MovementGroups {

	public static Collection<Prob> getTestProbs() {
		// NaN finish times are skipped when taking the maximum, but any occupant not done fails
		// the test outright.
		return Arrays.asList(
				new Prob("movement_groups.txt", 60, Tweaks.SFPE_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(0.0, 300.0)),
				new Prob("movement_groups.txt", 60, Tweaks.STEERING_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(0.0, 300.0)));
	}
}

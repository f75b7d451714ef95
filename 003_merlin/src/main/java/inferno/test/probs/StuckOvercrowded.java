/*
 * Pairs stuck_overcrowded.txt with SFPE and steering modes under a 120 s time limit.
 */
package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.Tweaks;
import inferno.test.tests.TestUtil;

import java.util.Arrays;
import java.util.Collection;

/**
 * A densely packed room must empty.
 * Model: inputfiles/stuck_overcrowded.txt.
 */
public class StuckOvercrowded {

	public static Collection<Prob> getTestProbs() {
		// The only check is that everyone finished and the last did so by 300 s; an unfinished
		// occupant gives infinite time and fails.
		return Arrays.asList(
				new Prob("stuck_overcrowded.txt", 120, Tweaks.SFPE_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(0.0, 300.0)),
				new Prob("stuck_overcrowded.txt", 120, Tweaks.STEERING_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(0.0, 300.0)));
	}
}

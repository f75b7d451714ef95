/*
 * Pairs sources.txt with SFPE and steering modes under a 60 s time limit.
 */
package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.Tweaks;
import inferno.test.tests.TestUtil;

import java.util.Arrays;
import java.util.Collection;

/**
 * Occupants starting in two rooms.
 * Model: inputfiles/sources.txt.
 */
public class Sources {

	public static Collection<Prob> getTestProbs() {
		// Both problems pass only when all occupants finished, with the last finish between 0 and
		// 300 s.
		return Arrays.asList(
				new Prob("sources.txt", 60, Tweaks.SFPE_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(0.0, 300.0)),
				new Prob("sources.txt", 60, Tweaks.STEERING_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(0.0, 300.0)));
	}
}

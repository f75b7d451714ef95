/*
 * Runs two_options.txt in SFPE and steering modes, each with a 60 s time limit.
 */
package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.Tweaks;
import inferno.test.tests.TestUtil;

import java.util.Arrays;
import java.util.Collection;

/**
 * Two equal exits: both get used.
 * Model: inputfiles/two_options.txt.
 */
public class TwoOptions {

	public static Collection<Prob> getTestProbs() {
		// Only total evacuation is checked, between 0 and 300 s; no test here inspects which exit
		// was used.
		return Arrays.asList(
				new Prob("two_options.txt", 60, Tweaks.SFPE_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(0.0, 300.0)),
				new Prob("two_options.txt", 60, Tweaks.STEERING_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(0.0, 300.0)));
	}
}

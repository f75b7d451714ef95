/*
 * Runs speed_modifier.txt in SFPE and steering modes with a 60 s limit and a nonzero lower bound
 * on the evacuation time.
 */
package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.Tweaks;
import inferno.test.tests.TestUtil;

import java.util.Arrays;
import java.util.Collection;

/**
 * The corridor halves the walking speed.
 * Model: inputfiles/speed_modifier.txt.
 */
public class SpeedModifier {

	public static Collection<Prob> getTestProbs() {
		// A last finish before 12 s fails as too fast and one after 120 s as too slow; for
		// example, 10 s fails.
		return Arrays.asList(
				new Prob("speed_modifier.txt", 60, Tweaks.SFPE_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(12.0, 120.0)),
				new Prob("speed_modifier.txt", 60, Tweaks.STEERING_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(12.0, 120.0)));
	}
}

/*
 * Runs imo_08.txt in SFPE and in steering mode, each with a 120 s time limit rather than 60 s.
 */
package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.Tweaks;
import inferno.test.tests.TestUtil;

import java.util.Arrays;
import java.util.Collection;

/**
 * IMO test 8: counterflow in a corridor.
 * Model: inputfiles/imo_08.txt.
 */
public class IMO_08 {

	public static Collection<Prob> getTestProbs() {
		// Both problems share one final check: all occupants finished, the last within 300 s.
		return Arrays.asList(
				new Prob("imo_08.txt", 120, Tweaks.SFPE_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(0.0, 300.0)),
				new Prob("imo_08.txt", 120, Tweaks.STEERING_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(0.0, 300.0)));
	}
}

/*
 * Runs the joel.txt model in SFPE and steering modes with a 60 s time limit each.
 */
package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.Tweaks;
import inferno.test.tests.TestUtil;

import java.util.Arrays;
import java.util.Collection;

/**
 * Two rooms with a few occupants.
 * Model: inputfiles/joel.txt.
 */
public class Joel {

	public static Collection<Prob> getTestProbs() {
		// The failure text reads "not all occupants finished", or gives the evacuation time
		// against the 0 to 300 s bounds.
		return Arrays.asList(
				new Prob("joel.txt", 60, Tweaks.SFPE_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(0.0, 300.0)),
				new Prob("joel.txt", 60, Tweaks.STEERING_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(0.0, 300.0)));
	}
}

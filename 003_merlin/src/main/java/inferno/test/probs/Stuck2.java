package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.Tweaks;
import inferno.test.tests.TestUtil;

import java.util.Arrays;
import java.util.Collection;

/**
 * Occupants pushing through a door in both directions must not get stuck.
 * Model: inputfiles/stuck2.txt.
 */
public class Stuck2 {

	/**
	 * Only the steering mode is run for this model, with the usual 0.0 to 300.0 window.
	 */
	public static Collection<Prob> getTestProbs() {
		return Arrays.asList(
				new Prob("stuck2.txt", 120, Tweaks.STEERING_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(0.0, 300.0)));
	}
}

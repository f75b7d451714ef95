package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.Tweaks;
import inferno.test.tests.TestUtil;

import java.util.Arrays;
import java.util.Collection;

/**
 * A crowd in a small room with a narrow exit must not get stuck.
 * Model: inputfiles/stuck3.txt.
 */
public class Stuck3 {

	/**
	 * Only the steering mode is run for this model, with the usual window.
	 */
	public static Collection<Prob> getTestProbs() {
		return Arrays.asList(
				new Prob("stuck3.txt", 60, Tweaks.STEERING_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(0.0, 300.0)));
	}
}

/*
 * Supplies the four-room model as two problems, SFPE mode then steering mode, each passing the
 * same 0.0 and 300.0 arguments to AllExitedTest.
 */
package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.Tweaks;
import inferno.test.tests.TestUtil;

import java.util.Arrays;
import java.util.Collection;

/**
 * Occupants spread over four rooms with one exit.
 * Model: inputfiles/case49213.txt.
 */
public class Case49213 {

	public static Collection<Prob> getTestProbs() {
		// The returned list is fixed-size, with SFPE first and steering second.
		return Arrays.asList(
				new Prob("case49213.txt", 60, Tweaks.SFPE_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(0.0, 300.0)),
				new Prob("case49213.txt", 60, Tweaks.STEERING_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(0.0, 300.0)));
	}
}

package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.Tweaks;
import inferno.test.tests.TestUtil;

import java.util.Arrays;
import java.util.Collection;

/**
 * Two occupants meet head on in a narrow corridor.
 * Model: inputfiles/encounter.txt.
 */
public class Encounter {

	/**
	 * Only the steering mode is run for this model, with the usual 0.0 to 300.0 window.
	 */
	public static Collection<Prob> getTestProbs() {
		return Arrays.asList(
				new Prob("encounter.txt", 60, Tweaks.STEERING_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(0.0, 300.0)));
	}
}

package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.Tweaks;
import inferno.test.tests.TestUtil;

import java.util.Arrays;
import java.util.Collection;

/**
 * A stair moving at 0.5 m/s carries the occupants up.
 * Model: inputfiles/escalators.txt.
 */
public class Escalators {

	/**
	 * Both entries run the same model and final test and differ only in mode, so a change to one
	 * should usually go to the other.
	 */
	public static Collection<Prob> getTestProbs() {
		return Arrays.asList(
				new Prob("escalators.txt", 60, Tweaks.SFPE_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(0.0, 300.0)),
				new Prob("escalators.txt", 60, Tweaks.STEERING_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(0.0, 300.0)));
	}
}

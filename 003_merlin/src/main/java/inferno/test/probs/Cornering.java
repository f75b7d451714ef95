package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.Tweaks;
import inferno.test.tests.TestUtil;

import java.util.Arrays;
import java.util.Collection;

/**
 * Doors at opposite sides of the rooms make the occupants turn.
 * Model: inputfiles/cornering.txt.
 */
public class Cornering {

	/**
	 * Both entries run the same model and final test and differ only in mode, so a change to one
	 * should usually go to the other.
	 */
	public static Collection<Prob> getTestProbs() {
		return Arrays.asList(
				new Prob("cornering.txt", 60, Tweaks.SFPE_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(0.0, 300.0)),
				new Prob("cornering.txt", 60, Tweaks.STEERING_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(0.0, 300.0)));
	}
}

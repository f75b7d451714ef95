package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.Tweaks;
import inferno.test.tests.TestUtil;

import java.util.Arrays;
import java.util.Collection;

/**
 * IMO test 5: occupants start moving after a 10 s delay.
 * Model: inputfiles/imo_05.txt.
 */
public class IMO_05 {

	/**
	 * The 10.0 passed first matches the 10 s delay before moving, so change both together.
	 */
	public static Collection<Prob> getTestProbs() {
		return Arrays.asList(
				new Prob("imo_05.txt", 60, Tweaks.SFPE_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(10.0, 200.0)),
				new Prob("imo_05.txt", 60, Tweaks.STEERING_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(10.0, 200.0)));
	}
}

package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.Tweaks;
import inferno.test.tests.TestUtil;

import java.util.Arrays;
import java.util.Collection;

/**
 * A behavior that visits the next room before turning back to the exit.
 * Model: inputfiles/paths.txt.
 */
public class Paths {

	/**
	 * The 4.0 passed first is shared by both modes, so a change to one should go to both.
	 */
	public static Collection<Prob> getTestProbs() {
		return Arrays.asList(
				new Prob("paths.txt", 60, Tweaks.SFPE_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(4.0, 200.0)),
				new Prob("paths.txt", 60, Tweaks.STEERING_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(4.0, 200.0)));
	}
}

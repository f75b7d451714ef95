package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.Tweaks;
import inferno.test.tests.TestUtil;

import java.util.Arrays;
import java.util.Collection;

/**
 * A crowd in a long room steering to a single exit.
 * Model: inputfiles/steering.txt.
 */
public class Steering {

	/**
	 * This model runs the steering and steering plus modes, not the SFPE mode, with the same exit
	 * window.
	 */
	public static Collection<Prob> getTestProbs() {
		return Arrays.asList(
				new Prob("steering.txt", 60, Tweaks.STEERING_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(0.0, 300.0)),
				new Prob("steering.txt", 60, Tweaks.STEERING_PLUS_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(0.0, 300.0)));
	}
}

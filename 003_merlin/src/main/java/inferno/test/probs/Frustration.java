/*
 * Supplies the closed-exit model as an SFPE and a steering problem, each checked only by
 * AllExitedTest.
 */
package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.Tweaks;
import inferno.test.tests.TestUtil;

import java.util.Arrays;
import java.util.Collection;

/**
 * The only exit stays closed for 20 s.
 * Model: inputfiles/frustration.txt.
 */
public class Frustration {

	public static Collection<Prob> getTestProbs() {
		// The first AllExitedTest argument, 20.0, equals the 20 s closure in the class comment,
		// just as DoorActivation pairs 10.0 with its 10 s opening.
		return Arrays.asList(
				new Prob("frustration.txt", 60, Tweaks.SFPE_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(20.0, 200.0)),
				new Prob("frustration.txt", 60, Tweaks.STEERING_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(20.0, 200.0)));
	}
}

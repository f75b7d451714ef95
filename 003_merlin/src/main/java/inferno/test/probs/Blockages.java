package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.Tweaks;
import inferno.test.tests.TestUtil;

import java.util.Arrays;
import java.util.Collection;

/**
 * One of two exits is blocked for good: nobody uses it.
 * Model: inputfiles/blockages.txt.
 */
public class Blockages {

	public static Collection<Prob> getTestProbs() {
		// The name Exit00 must match the blocked exit in the model file, or this check tests
		// another door.
		return Arrays.asList(
				new Prob("blockages.txt", 60, Tweaks.SFPE_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(0.0, 300.0), new TestUtil.DoorUnusedTest("Exit00")),
				new Prob("blockages.txt", 60, Tweaks.STEERING_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(0.0, 300.0), new TestUtil.DoorUnusedTest("Exit00")));
	}
}

package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.Tweaks;
import inferno.test.tests.TestUtil;

import java.util.Arrays;
import java.util.Collection;

/**
 * The exit is closed at the start and opens at 10 s: nobody leaves before it opens.
 * Model: inputfiles/door_activation.txt.
 */
public class DoorActivation {

	/**
	 * The 10.0 passed first matches the 10 s opening time in the class comment, so change both if
	 * the model changes.
	 */
	public static Collection<Prob> getTestProbs() {
		return Arrays.asList(
				new Prob("door_activation.txt", 60, Tweaks.SFPE_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(10.0, 120.0)),
				new Prob("door_activation.txt", 60, Tweaks.STEERING_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(10.0, 120.0)));
	}
}

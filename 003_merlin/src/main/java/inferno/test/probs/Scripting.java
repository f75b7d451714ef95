package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.Tweaks;
import inferno.test.tests.TestUtil;

import java.util.Arrays;
import java.util.Collection;

/**
 * A behavior that waits 5 s before heading for the exit.
 * Model: inputfiles/scripting.txt.
 */
public class Scripting {

	/**
	 * The 5.0 passed first matches the 5 s wait of the behavior, so change both together.
	 */
	public static Collection<Prob> getTestProbs() {
		return Arrays.asList(
				new Prob("scripting.txt", 60, Tweaks.SFPE_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(5.0, 120.0)),
				new Prob("scripting.txt", 60, Tweaks.STEERING_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(5.0, 120.0)));
	}
}

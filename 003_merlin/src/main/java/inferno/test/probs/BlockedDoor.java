package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.Tweaks;
import inferno.test.tests.TestUtil;

import java.util.Arrays;
import java.util.Collection;

/**
 * One of two exits closes for good at 3 s.
 * Model: inputfiles/blocked_door.txt.
 */
public class BlockedDoor {

	public static Collection<Prob> getTestProbs() {
		// Both modes share one model and one final check; change them together to keep the modes
		// comparable.
		return Arrays.asList(
				new Prob("blocked_door.txt", 60, Tweaks.SFPE_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(0.0, 300.0)),
				new Prob("blocked_door.txt", 60, Tweaks.STEERING_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(0.0, 300.0)));
	}
}

package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.Tweaks;
import inferno.test.tests.TestUtil;

import java.util.Arrays;
import java.util.Collection;

/**
 * After waiting 2 s the occupants change to a behavior that leaves through the exit.
 * Model: inputfiles/change_behavior_tests.txt.
 */
public class ChangeBehaviorTests {

	public static Collection<Prob> getTestProbs() {
		// Both modes share this check, whose first value is 2.0 rather than the 0.0 most problems
		// use.
		return Arrays.asList(
				new Prob("change_behavior_tests.txt", 60, Tweaks.SFPE_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(2.0, 200.0)),
				new Prob("change_behavior_tests.txt", 60, Tweaks.STEERING_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(2.0, 200.0)));
	}
}

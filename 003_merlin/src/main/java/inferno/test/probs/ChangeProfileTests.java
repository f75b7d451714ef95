package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.Tweaks;
import inferno.test.tests.TestUtil;

import java.util.Arrays;
import java.util.Collection;

/**
 * In the second room the occupants change to a profile walking at 0.5 m/s.
 * Model: inputfiles/change_profile_tests.txt.
 */
public class ChangeProfileTests {

	public static Collection<Prob> getTestProbs() {
		// Both modes share this check, whose first value is 12.0 rather than the 0.0 most problems
		// use.
		return Arrays.asList(
				new Prob("change_profile_tests.txt", 60, Tweaks.SFPE_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(12.0, 300.0)),
				new Prob("change_profile_tests.txt", 60, Tweaks.STEERING_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(12.0, 300.0)));
	}
}

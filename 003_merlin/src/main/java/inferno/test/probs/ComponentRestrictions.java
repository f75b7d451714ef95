package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.Tweaks;
import inferno.test.tests.TestUtil;

import java.util.Arrays;
import java.util.Collection;

/**
 * A one-way door restricts which way the occupants can use it.
 * Model: inputfiles/component_restrictions.txt.
 */
public class ComponentRestrictions {

	public static Collection<Prob> getTestProbs() {
		// Both modes run the same model and check, so the one-way rule is exercised under each.
		return Arrays.asList(
				new Prob("component_restrictions.txt", 60, Tweaks.SFPE_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(0.0, 300.0)),
				new Prob("component_restrictions.txt", 60, Tweaks.STEERING_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(0.0, 300.0)));
	}
}

/*
 * Supplies the capacity-limited model as two problems, SFPE and steering, checked only by
 * AllExitedTest with 0.0 and 300.0.
 */
package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.Tweaks;
import inferno.test.tests.TestUtil;

import java.util.Arrays;
import java.util.Collection;

/**
 * A middle room that holds at most 5 occupants.
 * Model: inputfiles/component_capacity.txt.
 */
public class ComponentCapacity {

	public static Collection<Prob> getTestProbs() {
		// Both problems pass 120 rather than the 60 most of these classes use, and no test here
		// checks the 5-occupant limit directly.
		return Arrays.asList(
				new Prob("component_capacity.txt", 120, Tweaks.SFPE_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(0.0, 300.0)),
				new Prob("component_capacity.txt", 120, Tweaks.STEERING_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(0.0, 300.0)));
	}
}

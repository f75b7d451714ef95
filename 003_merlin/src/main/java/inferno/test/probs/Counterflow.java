/*
 * Supplies the two-way corridor model as an SFPE problem and a steering problem, each checked only
 * by AllExitedTest with 0.0 and 300.0.
 */
package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.Tweaks;
import inferno.test.tests.TestUtil;

import java.util.Arrays;
import java.util.Collection;

/**
 * Two groups cross a corridor in opposite directions.
 * Model: inputfiles/counterflow.txt.
 */
public class Counterflow {

	public static Collection<Prob> getTestProbs() {
		// Both problems pass 120, twice the 60 used by most of these classes.
		return Arrays.asList(
				new Prob("counterflow.txt", 120, Tweaks.SFPE_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(0.0, 300.0)),
				new Prob("counterflow.txt", 120, Tweaks.STEERING_MODE)
				.setFinalTests(new TestUtil.AllExitedTest(0.0, 300.0)));
	}
}
